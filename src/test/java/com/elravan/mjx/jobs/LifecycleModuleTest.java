package com.elravan.mjx.jobs;

import static com.elravan.mjx.jobs.LifecycleKit.after;
import static com.elravan.mjx.jobs.LifecycleKit.count;
import static com.elravan.mjx.jobs.LifecycleKit.requests;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elravan.mjx.Harness;
import com.elravan.mjx.core.Moblet;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Job 4: a module loaded with load() and its own gateway replaces the layers, its exit() brings the main
 * moblet back from the cache with the JAD's gateway (a module's errors are reported at its URL), the
 * main moblet's exit() runs onExit and ends the MIDlet (last). Job 10's upgrade with
 * MJX-User-Agent "WTK Emulator" and MJX-Upgrade-Url only logs.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LifecycleModuleTest {
    static Harness h;

    @BeforeClass
    public static void start() throws Exception {
        h = Harness.withListing(LifecycleKit.expand("new 'Screen' 0|store 's'|load 's'|str 'mainscr'|set 'id'"
            + "|cmd Mod|cmd Root|cmd Up|cmd Exit|load 's'|gcall 'show' 1|func bye|store 'onExit'"
            + "|str 'main run '|load 'MJX-Gateway-Url'|add|print|end"
            + "|Mod:|str 'mod.mjx'|true|load 'MJX-Secure-Gateway-Url'|gcall 'load' 3|ret"
            + "|Root:|str '/root.mjx'|true|gcall 'load' 2|ret|Up:|gcall 'upgradeMRE' 0|ret|Exit:|gcall 'exit' 0|ret|bye:|str 'bye'|print|ret"))
            .file("mod.mjx", LifecycleKit.expand("new 'Screen' 0|store 's'|load 's'|str 'modscr'|set 'id'"
            + "|cmd Back|cmd Err|load 's'|gcall 'show' 1|str 'mod run'|print|end|Back:|gcall 'exit' 0|ret"
            + "|Err:|load 'nothing'|call 'boom' 0|ret"))
            .file("root.mjx", LifecycleKit.expand("new 'HttpRequest' 0|store 'r'|load 'r'|str 'GET'|str 'd.txt'|false"
            + "|call 'open' 3|load 'r'|call 'send' 0|str 'root mod '|load 'r'|get 'responseText'|add|print|gcall 'exit' 0|end"))
            .file("d.txt", "d");
        h.start("MJX-User-Agent: WTK Emulator", "MJX-Upgrade-Url: http://127.0.0.1:1/upgrade", "MJX-Debug-Metadata: true");
        h.waitFor("main run");
    }

    @Test
    public void a04ModuleReplacesTheLayersAndItsExitReturnsToMain() {
        h.command("Mod");
        h.waitFor("mod run");
        assertEquals(1, h.layers());
        assertEquals("modscr", Moblet.getInstance().getTopLayer().getId());
        assertEquals(1, requests(h, "/mod.mjx override=application/x-mojax -> 200"));
        h.command("Err"); // the module was loaded by a relative URL: its error is reported next to it
        h.waitUntil("the error report", () -> requests(h, "RUNTIME-ERROR /mod.mjx errorOffset=") == 1);

        int m = h.console.size();
        h.command("Back");
        // back in the main moblet the JAD's gateway applies again, not the module's
        assertEquals("main run " + h.standIn.gatewayUrl(), h.console.get(after(h, m, "main run")));
        assertEquals(1, h.layers());
        assertEquals("mainscr", Moblet.getInstance().getTopLayer().getId());
        assertEquals(1, requests(h, "/main.mjx override=application/x-mojax -> 200"));
        assertEquals(0, count(h, 0, "bye"));
    }

    @Test
    public void b10UpgradeOnTheWtkOnlyLogsTheUpgradeUrl() {
        h.command("Up");
        h.waitFor("Upgrade called: http://127.0.0.1:1/upgrade");
        assertEquals(0, count(h, 0, "Message: info: MIDlet requests"));
    }

    @Test
    public void c04MainExitRunsOnExitAndEndsTheMidlet() {
        h.command("Exit");
        h.waitFor("bye");
        assertTrue(Moblet.getInstance().isDestroyed());
        assertEquals(1, count(h, 0, "bye"));
    }

    @Test
    public void b04ModuleByARootLevelPathRunsAndReadsNextToIt() {
        int m = h.console.size();
        h.command("Root");
        after(h, m, "root mod d");
        after(h, m, "main run");
    }
}
