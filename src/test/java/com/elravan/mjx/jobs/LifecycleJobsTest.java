package com.elravan.mjx.jobs;

import static com.elravan.mjx.jobs.LifecycleKit.after;
import static com.elravan.mjx.jobs.LifecycleKit.alert;
import static com.elravan.mjx.jobs.LifecycleKit.count;
import static com.elravan.mjx.jobs.LifecycleKit.requests;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.layout.RecordStoreCache;
import com.elravan.mjx.Harness;
import com.elravan.mjx.core.Moblet;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 1 and 5-13 on one start: a screen whose softkey commands run each job's calls. The JAD turns on
 * error reports (MJX-Debug-Metadata) and the remote log. The tests run in name order: onError is
 * defined only by the Handle command in j06.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LifecycleJobsTest {
    /**
     * Each cmd label's code follows the label of the same name, and boom loads a name that is
     * never stored and calls a method on it, the failure that Err, Handle and BadTimers rely on.
     */
    static final String LISTING = LifecycleKit.expand(""
        + "func boom|store 'boom'"
        + "|func bz|store 'onBusy'|func iz|store 'onIdle'|func su|store 'onSuspend'|func re|store 'onResume'"
        + "|new 'Screen' 0|store 's'|load 's'|str 'sid'|set 'id'"
        + "|load 's'|str 'hi'|new 'TextBox' 1|dup|str 'tb'|set 'id'|call 'push' 1"
        + "|cmd Fetch|cmd Alert|cmd Err|cmd Handle|cmd Running|cmd Timeout|cmd BadTimeout|cmd BadTimers"
        + "|cmd Wake|cmd NoWake|cmd Upgrade|cmd Dev|cmd BadSound|cmd Utils|cmd Rearm|cmd Once|cmd OnceRunning"
        + "|load 's'|gcall 'show' 1|int 0|store 'n'"
        + "|new 'Timer' 0|store 't'|load 't'|int 50|set 'interval'|load 't'|int 3|set 'count'"
        + "|load 't'|func tk|set 'run'|load 't'|call 'start' 0|func Fetch|store 'fetch'|gcall 'fetch' 0"
        + "|str 'ready'|print|end"
        + "|bz:|str 'busy'|print|ret|iz:|str 'idle'|print|ret"
        + "|su:|str 'suspended'|print|ret|re:|new 'Style' 0|store 'rs'|rs.backgroundColor='#00ff00'|s.style=@rs|str 'resumed'|print|ret"
        + "|tk:|load 'n'|addk 1|store 'n'|str 'tick '|load 'n'|add|print|ret"
        + "|boom:|load 'nothing'|call 'boom' 0|ret"
        + "|Fetch:|new 'HttpRequest' 0|store 'r'|load 'r'|str 'GET'|str 'data.txt'|true|call 'open' 3"
        + "|load 'r'|func ld|set 'onLoaded'|load 'r'|call 'send' 0|ret|ld:|str 'loaded'|print|ret"
        + "|Alert:|str 'hi there'|gcall 'alert' 1|ret"
        + "|Err:|gcall 'boom' 0|ret"
        + "|Handle:|func oe|store 'onError'|gcall 'boom' 0|ret"
        + "|oe:|args|int 0|getidx|store 'ev'|str 'onError '|load 'ev'|get 'label'|add|str ' / '|add"
        + "|load 'ev'|get 'error'|add|print|ret"
        + "|Running:|str 'running '|load 't'|call 'isRunning' 0|add|print|ret"
        + "|Timeout:|func to|int 300|gcall 'startTimeout' 2|ret|to:|str 'timed out'|print|ret"
        + "|BadTimeout:|func to|gcall 'startTimeout' 1|ret"
        + "|Rearm:|func ra|int 100|gcall 'startTimeout' 2|ret|ra:|func to|int 100|gcall 'startTimeout' 2|ret"
        + "|Once:|new 'Timer' 0|store 'ot'|load 'ot'|int 50|set 'delay'|load 'ot'|func on|set 'run'"
        + "|load 'ot'|call 'start' 0|ret|on:|str 'one-shot ran'|print|ret"
        + "|OnceRunning:|str 'one-shot '|load 'ot'|call 'isRunning' 0|add|print|ret"
        + "|BadTimers:|new 'Timer' 0|store 'b'|load 'b'|func boom|set 'run'|load 'b'|call 'start' 0"
        + "|func boom|int 10|gcall 'startTimeout' 2|ret"
        + "|Wake:|int 60000|gcall 'scheduleWakeup' 1|ret|NoWake:|gcall 'scheduleWakeup' 0|ret"
        + "|Upgrade:|gcall 'upgradeMRE' 0|ret"
        + "|Dev:|str 'dev '|load 'Device'|get 'microedition.platform'|add|sep"
        + "|load 'Device'|call 'freeMemory' 0|int 0|gt|add|sep|load 'Device'|call 'totalMemory' 0|int 0|gt|add"
        + "|load 'Device'|str 'alarm'|call 'playSound' 1|load 'Device'|int 200|call 'vibrate' 1"
        + "|load 'Device'|call 'flash' 0|load 'Device'|call 'gc' 0"
        + "|load 'Device'|str 'http://127.0.0.1:1/call'|call 'platformRequest' 1|print|ret"
        + "|BadSound:|load 'Device'|call 'playSound' 0|ret"
        + "|Utils:|str 'u '|str 'a b&c/'|gcall 'escape' 1|add|sep|str '<a&b>'|gcall 'escapeXML' 1|add|sep"
        + "|str '42x'|gcall 'parseInt' 1|add|sep|str 'ff'|int 16|gcall 'parseInt' 2|add|sep"
        + "|str 'zz'|gcall 'parseInt' 1|add|sep|str '-42'|gcall 'parseInt' 1|add|sep|str '09'|int 10|gcall 'parseInt' 2"
        + "|add|sep|str 'tb'|gcall 'getElementById' 1|get 'id'|add|sep"
        + "|load 'Moblet'|get 'layers'|get 'length'|add|sep|load 'Moblet'|get 'current'|get 'id'|add|sep"
        + "|load 'runtime'|get 'version'|add|sep|load 'MJX-From'|add|sep"
        + "|func f|int 5|gcall 'millisecondsToRun' 2|int 0|ge|add|sep"
        + "|str 'Thing'|str 'com.elravan.mjx.core.types.JSObject'|gcall 'addComponent' 2|new 'Thing' 0|add|sep"
        + "|new 'HttpRequest' 0|store 'z'|load 'z'|str 'GET'|str 'z.bin'|false|call 'open' 3|load 'z'|call 'send' 0"
        + "|load 'z'|get 'response'|gcall 'inflate' 1|get 'length'|add|print|gcall 'repaint' 0"
        + "|gcall 'updateCommands' 0|ret|f:|str 'f got '|args|int 0|getidx|add|print|ret");

    /**
     * Served as z.bin for Utils, where inflating the response gives the length 11 checked at the
     * end of j13.
     */
    static final byte[] GZIP = {31, -117, 8, 0, -44, 18, 36, 107, 2, -1, -53, 72, -51, -55, -55, 87, 40, -49, 47, -54,
        73, 1, 0, -123, 17, 74, 13, 11, 0, 0, 0}; // "hello world"

    static Harness h;

    @BeforeClass
    public static void start() throws Exception {
        // data.txt answers the Fetch requests and z.bin answers the one in Utils.
        h = Harness.withListing(LISTING).file("data.txt", "data").file("z.bin", GZIP);
        // MJX-From is read back as a global in Utils, and the remote log URL points at the origin,
        // whose log j12 checks.
        h.start("MJX-Debug-Metadata: true", "MJX-From: me@here",
            "MJX-Remote-Log-URL: " + h.standIn.originUrl() + "/log");
        // The top-level script prints ready last, so every command exists once this line appears.
        h.waitFor("ready");
    }

    /**
     * The console size before a command; the lines from this index on belong to what the test does
     * next.
     */
    private int mark() {
        return h.console.size();
    }

    @Test
    public void j01StartFetchesThroughTheGatewayCachesAndShows() {
        // the splash's loading lines (DebugLog levels 4/8), then the moblet's print
        for (String line : new String[] {"Loading ...", "Preparing to Connect", "Downloading ...", "Saving "}) {
            h.waitFor(line);
        }
        // Exactly one gateway GET fetched main.mjx, and the cache then holds it under its origin
        // URL.
        assertEquals(1, requests(h, "GATEWAY GET " + h.standIn.originUrl() + "/main.mjx override=application/x-mojax -> 200"));
        assertNotNull(RecordStoreCache.getInstance().get(h.standIn.originUrl() + "/main.mjx"));
        assertEquals(1, h.layers());
        // The top layer is the screen whose id the script set to sid.
        assertEquals("sid", Moblet.getInstance().getTopLayer().getId());
    }

    @Test
    public void j05PauseRunsOnSuspendAndResumeOnResume() throws Exception {
        int m = mark();
        // The lifecycle calls go through reflection on the running MIDlet instance, and onSuspend
        // and onResume print their words.
        h.midlet().getClass().getMethod("pauseApp").invoke(h.midlet());
        after(h, m, "suspended");
        h.midlet().getClass().getMethod("startApp").invoke(h.midlet());
        after(h, m, "resumed");
        assertEquals(1, h.layers());
        assertEquals(0x00FF00, h.pixel(170, 100)); // what onResume changed is drawn
    }

    @Test
    public void j06ErrorShowsAlertAndIsReportedThenReachesOnError() {
        // Err calls boom while onError is still undefined, so the error goes to an Alert and to
        // the reports.
        h.command("Err");
        Alert a = alert(h);
        assertEquals(AlertType.ERROR, a.getType());
        assertTrue(a.getString(), a.getString().matches("(?s)\\[\\d+\\] null is not a Scriptable type\n\n"
            + "Refer to the development environment for detailed information."));
        assertEquals(1, requests(h, "RUNTIME-ERROR /main.mjx errorOffset="));
        assertEquals(1, requests(h, "GATEWAY POST " + h.standIn.originUrl() + "/Metadata/RuntimeErrorOccurred/main.mjx"));

        int m = mark();
        h.command("Handle");
        // after returns the index of the matching line, and that line holds the first line of the
        // event's label.
        String line = h.console.get(after(h, m, "onError "));
        assertTrue(line, line.matches("onError \\[\\d+\\] null is not a Scriptable type"));
        // The label contains the Alert text's blank line and hint, so it spans several console
        // lines; its last line ends in information. and is followed by the error field, which
        // starts with a bracket.
        after(h, m, "information. / [");
    }

    @Test
    public void j07AlertShowsInfoAlertOverTheCanvas() {
        h.command("Alert");
        Alert a = alert(h);
        assertEquals(AlertType.INFO, a.getType());
        assertEquals("hi there", a.getString());
        // The alert is shown over the canvas without adding a layer.
        assertEquals(1, h.layers());
    }

    @Test
    public void j08TimersCountAndTimeoutWaitsForKeysToStop() {
        // The timer runs three times at 50 ms intervals, so after the third tick it reports that
        // it is not running and no fourth tick appears.
        h.waitFor("tick 3");
        int m = mark();
        h.command("Running");
        after(h, m, "running false");
        assertEquals(0, count(h, 0, "tick 4"));

        h.command("Timeout");
        for (int i = 0; i < 6; i++) {
            Harness.sleep(100);
            h.key(-2); // each key press restarts the countdown
        }
        // After 600 ms of key presses no timeout has fired, although a countdown that ignored keys
        // would have fired after 300 ms.
        assertEquals(0, count(h, 0, "timed out"));
        after(h, m, "timed out");

        m = mark();
        // BadTimeout passes only the callback, so startTimeout rejects it and the error goes to
        // onError with this message.
        h.command("BadTimeout");
        after(h, m, "onError [");
        after(h, m, "Timeout requires that both 'timeout' and 'onTimeout' defined");
    }

    @Test
    public void j08TimersOneShotStopsRunningOnceItRan() {
        int m = mark();
        h.command("Once"); // interval 0, delay 50
        after(h, m, "one-shot ran");
        h.command("OnceRunning");
        // After its single run the one-shot timer reports that it is not running.
        after(h, m, "one-shot false");
    }

    @Test
    public void j08TimersTimeoutRearmedInItsCallbackFires() {
        int m = mark();
        // Rearm's callback starts a new timeout from inside the first timeout's callback, and that
        // second timeout must still fire.
        h.command("Rearm");
        after(h, m, "timed out");
    }

    @Test
    public void j08TimersTimeoutResetBeforeItsWaitRunsOnePeriod() {
        int m = mark();
        long t;
        synchronized (Moblet.getInstance().timeout) { // the countdown thread cannot reach its wait yet
            // Holding the lock makes the key press land after the timeout starts but before the
            // countdown begins waiting.
            h.command("Timeout");
            h.key(-2);
            t = System.currentTimeMillis();
        }
        h.waitUntil("timed out", () -> count(h, m, "timed out") == 1);
        long took = System.currentTimeMillis() - t;
        assertTrue(took + " ms", took < 550); // 300 ms, not two periods
    }

    @Test
    public void j08TimerThreadErrorsReachOnError() {
        int m = mark();
        h.command("BadTimers"); // a Timer's run and a startTimeout callback that fail
        // Each failure, one from the Timer's thread and one from the timeout's, must print its own
        // onError line.
        h.waitUntil("two errors", () -> count(h, m, "onError [") == 2);
    }

    @Test
    public void j09BusyWhilePoolsWorkIdleWhenDone() {
        // the top-level script (the moblet's pool) sent a request (the request pool): idle once it loaded
        h.waitUntil("the script's request", () -> count(h, 0, "loaded") == 1);
        // Counting from the first idle line finds no loaded, so the runtime stayed busy until the
        // script's request had finished.
        assertEquals(0, count(h, after(h, 0, "idle"), "loaded"));
        int m = mark();
        h.command("Fetch"); // an async request: the request pool starts work
        after(h, m, "busy");
        // Fetch's async request prints busy, then loaded, and idle only after loaded.
        after(h, after(h, m, "loaded"), "idle");
    }

    @Test
    public void j10WakeupGoesToPushRegistryUpgradeToPlatformRequest() {
        int m = mark();
        h.command("Wake"); // MicroEmulator's registerAlarm throws ConnectionNotFoundException
        after(h, m, "Failed to schedule wakeup cause by >> javax.microedition.io.ConnectionNotFoundException");
        h.command("NoWake");
        // scheduleWakeup with no argument is rejected with this message.
        after(h, m, "Invalid args for function scheduleWakeup()");
        h.command("Upgrade");
        // upgradeMRE asks the host to open the origin's /build/mojax, with a loopback URL escaped
        // as its url parameter.
        after(h, m, "MIDlet requests that the device handle the following URL: " + h.standIn.originUrl()
            + "/build/mojax?url=http%3A%2F%2F127.0.0.1%3A");
    }

    @Test
    public void j11DeviceReadsPropertiesAndCallsTheHost() {
        int m = mark();
        h.command("Dev");
        // The platform property reads the emulator's own value and both memory figures are
        // positive; playSound, vibrate, flash and gc only have to run without an error.
        after(h, m, "dev MicroEmulator-2.0,true,true");
        // platformRequest hands the given URL to the host, which logs it.
        after(h, m, "device handle the following URL: http://127.0.0.1:1/call");
        h.command("BadSound");
        // playSound with no argument is rejected with this message.
        after(h, m, "Invalid args for Device.playSound()");
    }

    @Test
    public void j12PrintReachesConsoleAndRemoteLog() {
        // ready, printed at startup, reaches the origin's log exactly once.
        h.waitUntil("remote log", () -> requests(h, "LOG ready") == 1);
    }

    @Test
    public void j13Utilities() {
        int m = mark();
        h.command("Utils");
        // millisecondsToRun calls f with 5, which prints this line before the summary line.
        after(h, m, "f got 5");
        // In order: escape, escapeXML, parseInt on 42x, ff in base 16, zz, -42 and 09 in base 10,
        // the id of the TextBox found by getElementById, the layer count, the current screen's id,
        // the runtime version, MJX-From, whether millisecondsToRun gave a non-negative time, the
        // added JSObject component, and the inflated length.
        after(h, m, "u a+b%26c%2F,&lt;a&amp;b&gt;,42,255,NaN,-42,9,tb,1,sid,0.23.4339,me@here,true,JSObject{},11");
    }
}
