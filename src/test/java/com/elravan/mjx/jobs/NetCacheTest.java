package com.elravan.mjx.jobs;

import static com.elravan.mjx.jobs.NetKit.l;
import static com.elravan.mjx.jobs.NetKit.logHas;
import static com.elravan.mjx.jobs.NetKit.open;
import static com.elravan.mjx.jobs.NetKit.print;
import static com.elravan.mjx.jobs.NetKit.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import app.layout.ImageBox;
import com.elravan.mjx.Harness;

import java.util.Base64;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 33-34. First run: images, then a key stores Cache.k and restarts; the second run reads it,
 * and a key there reinstalls with the cache cleared, which runs the first part again.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NetCacheTest {
    private static Harness h;

    /**
     * A null Cache entry 'k' selects the first run. Its key handler 'keep' stores k=v1 and
     * restarts. The second run therefore jumps to 'second', prints the stored value and calls
     * clear, and its own key handler reinstalls. gerr is the moblet's onError and prints the first
     * argument's label.
     */
    private static final String LISTING = "func gerr|store 'onError'|load 'Cache'|str 'k'|getidx|jnotnull second|str 'first run'|print|"
        + open("r", "GET", "red.png") + send("r")
        + print("img", "load 'r'|get 'responseImage'|get 'width'", "load 'r'|get 'responseImage'|get 'height'")
        + "str 'blue.png'|true|str '12'|str '10'|gcall 'loadResource' 4|str 'red.png'|gcall 'loadResource' 1|"
        + "str 'nothere.png'|false|str '8'|str '8'|func lerr|gcall 'loadResource' 5|"
        // an image body that is no image; an image request that fails to open, asked for again
        + "new 'ImageBox' 0|store 'ib3'|load 'ib3'|str 'bad.png'|set 'url'|load 'MJX-Gateway-Url'|store 'gw'|"
        + "new 'Timer' 0|store 't1'|t1.delay=100|func nogw|store 'f'|t1.run=@f|load 't1'|call 'start' 0|"
        + "new 'Timer' 0|store 't2'|t2.delay=400|func gwback|store 'f'|t2.run=@f|load 't2'|call 'start' 0|"
        + "func later|int 1500|gcall 'startTimeout' 2|end|"
        + "nogw:|str 'nope://x'|store 'MJX-Gateway-Url'|str 'twice.png'|gcall 'loadResource' 1|end|"
        + "gwback:|load 'gw'|store 'MJX-Gateway-Url'|str 'twice.png'|gcall 'loadResource' 1|end|"
        // an image only the RecordStore holds, and an ImageBox whose url is undefined
        + "later:|" + print("cached", "load 'Cache'|str '@ORIGIN@/blue.png'|getidx|get 'length'",
            "load 'Cache'|str '@ORIGIN@/red.png'|getidx")
        + "load 'Cache'|load 'r'|get 'response'|str '@ORIGIN@/green.png'|setidx|"
        + "new 'Screen' 0|store 's'|new 'ImageBox' 0|store 'ib'|load 'ib'|str 'green.png'|set 'url'|"
        + "new 'ImageBox' 0|store 'ib2'|load 'ib2'|undef|set 'url'|load 's'|load 'ib'|call 'push' 1|"
        + "load 's'|load 'ib2'|call 'push' 1|load 's'|func keep|set 'onKeyPressed'|load 's'|gcall 'show' 1|"
        + "str 'shown'|print|gcall 'loadResource' 0|end|"
        + "keep:|load 'Cache'|str 'v1'|str 'k'|setidx|gcall 'restart' 0|end|"
        + "second:|" + print("second run", "load 'Cache'|str 'k'|getidx")
        + "new 'Screen' 0|store 's'|load 's'|func again|set 'onKeyPressed'|load 's'|gcall 'show' 1|load 'Cache'|call 'clear' 0|end|"
        + "again:|true|gcall 'reinstall' 1|end|"
        + "lerr:|str 'loadResource onError'|print|end|gerr:|" + print("global", "args|int 0|getidx|get 'label'") + "end";

    /**
     * Counts console lines equal to line, holding the console's lock while the stream runs.
     */
    private static int count(String line) {
        synchronized (h.console) {
            return (int) h.console.stream().filter(s -> s.equals(line)).count();
        }
    }

    /**
     * Counts how many times the origin served main.mjx. The restart must not raise this, but the
     * reinstall with a cleared cache raises it by one.
     */
    private static int fetches() {
        synchronized (h.standIn.log()) {
            return (int) h.standIn.log().stream().filter(s -> s.startsWith("ORIGIN GET /main.mjx")).count();
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        // A placeholder listing comes first because the origin URL is only known from h.standIn
        // once the harness exists.
        h = Harness.withListing("end\n");
        Base64.Decoder b64 = Base64.getDecoder();
        // The MJX-URL-Addition value reappears in the gateway log as path=/gateway/add.
        h.file("main.mjx", l(LISTING).replace("@ORIGIN@", h.standIn.originUrl()))
            .file("red.png", b64.decode("iVBORw0KGgoAAAANSUhEUgAAAAQAAAADCAIAAAA7ljmRAAAAEElEQVR4nGP4z8AARww4OQD1MQv1NXv7ggAAAABJRU5ErkJggg=="))
            .file("blue.png", b64.decode("iVBORw0KGgoAAAANSUhEUgAAAAYAAAAFCAIAAADpOgqxAAAAEElEQVR4nGNgYPiPgagnBABuNx3jvvgJ7wAAAABJRU5ErkJggg=="))
            .file("bad.png", "no image").start("MJX-URL-Addition: /add");
    }

    @Test
    public void job33ImagesOverTheNetwork() {
        h.waitFor("img 4 3");
        h.waitFor("loadResource onError");
        // blue.png goes through the gateway with the 12 and 10 scale arguments given to
        // loadResource.
        logHas(h, "GATEWAY GET " + h.standIn.originUrl() + "/blue.png override=null scalew=12 scaleh=10 path=/gateway/add -> 200");
        // The failed nothere.png request is the one whose handler lerr printed above.
        logHas(h, "/nothere.png override=null scalew=8 scaleh=8 path=/gateway/add -> 404");
        // blue.png is in the Cache with 74 bytes, while the red.png key reads Undefined.
        h.waitFor("cached 74 Undefined");
        h.waitFor("shown");
        // The ImageBox for green.png shows the bytes 'r' fetched for red.png, which the listing
        // wrote into the Cache under green.png's URL.
        h.waitUntil("the RecordStore's image shown", () -> h.pixel(1, 1) == 0xFF0000);
        h.waitFor("URL must be specified for loadResource method");
        // No request named green.png and none with Undefined reached the server, so the image came
        // from the cache and the undefined url sent nothing.
        synchronized (h.standIn.log()) {
            assertFalse(h.standIn.log().toString(), h.standIn.log().toString().contains("green.png"));
            assertFalse(h.standIn.log().toString().contains("Undefined"));
        }
    }

    @Test
    public void job34CacheAcrossARestartAndReinstall() {
        h.waitFor("shown");
        // The key press runs 'keep', which stores v1 and restarts.
        h.key(53);
        h.waitFor("second run v1");
        h.waitFor("Cache object does not understand: clear");
        // The restart reused the stored moblet without fetching it again.
        assertEquals(1, fetches());
        // This press runs 'again', and reinstall(true) fetches main.mjx once more and takes the
        // first-run branch.
        h.key(53);
        h.waitUntil("the first run again", () -> count("first run") == 2);
        assertEquals(2, fetches());
    }

    @Test
    public void job33ImageThatFailsOrIsNoImage() {
        ImageBox bad = (ImageBox) h.waitForGlobal("ib3");
        // The body "no image" leaves a placeholder image of width 16 in place of a decoded
        // picture.
        h.waitUntil("the placeholder for a body that is no image", () -> bad.image != null && bad.image.getWidth() == 16);
        h.waitFor("Failed to call MediaService");
        // twice.png reached the gateway on the second try, after gwback restored the saved gateway
        // URL.
        logHas(h, "GATEWAY GET " + h.standIn.originUrl() + "/twice.png ");
    }
}
