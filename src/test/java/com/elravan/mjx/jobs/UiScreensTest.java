/*
 * Runs a listing that creates screens A, B and C with onShow, onHide and build handlers and gives
 * A and B a set of commands, then shows A and shows B at level 1 with a 150-step wipe-left. Each
 * test fires one command through h.command and waits for the handler's prints or for layer counts
 * on the Moblet. Tests run in name order because they share the layer stack and console, and the
 * final hide counts add up prints from the earlier tests. The err handler prints "ERR " and the
 * error's label, which the last d_ test counts.
 */
package com.elravan.mjx.jobs;

import static com.elravan.mjx.jobs.UiKit.w;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.layout.Screen;
import com.elravan.mjx.Harness;
import com.elravan.mjx.core.Moblet;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import javax.microedition.lcdui.Display;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 14: screens, layers and transitions. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class UiScreensTest {
    static Harness h;
    /**
     * Distinct values of b.left seen during its in-transition; a_ expects more than three.
     */
    static Set<Integer> lefts = new HashSet<Integer>();

    @BeforeClass
    public static void start() throws Exception {
        // Only A and B get the commands; C and the module's screen have none.
        h = Harness.withListing(UiKit.expand(
            "load 'current'|store 'cur0'|func err|store 'onError'\n"
            + "func onsh|store 'fs'|func onhi|store 'fh'\n"
            + "new 'Screen' 0|store 'a'|a.id='A'|a.onShow=@fs|a.onHide=@fh\n"
            + "new 'Style' 0|store 'rs'|rs.backgroundColor='#ff0000'\n"
            + "new 'Screen' 0|store 'b'|b.id='B'|b.style=@rs|b.onShow=@fs|b.onHide=@fh|func build|store 'f'|b.build=@f\n"
            + "new 'Screen' 0|store 'c'|c.id='C'|c.onHide=@fh|c.autoReset=false|c.build=@f\n"
            + "func cmds|store 'cmds'|load 'a'|gcall 'cmds' 1|load 'b'|gcall 'cmds' 1\n"
            + "load 'a'|gcall 'show' 1|load 'b'|int 1|str 'wipe-left'|int 150|gcall 'show' 4\n"
            + "str 'ready'|print|end\n"
            + "cmds:|args|int 0|getidx|store 'sc'|load 'sc'|str 'HideB'|func hideb|call 'addCommand' 2\n"
            + "load 'sc'|str 'HideC'|func hidec|call 'addCommand' 2|load 'sc'|str 'Stack'|func stack|call 'addCommand' 2\n"
            + "load 'sc'|str 'Bad'|func bad|call 'addCommand' 2|load 'sc'|str 'Load'|func mod|call 'addCommand' 2\n"
            + "load 'sc'|str 'HideC2'|func hidec2|call 'addCommand' 2|load 'sc'|str 'Long'|func long|call 'addCommand' 2\n"
            + "load 'sc'|str 'Again'|func again|call 'addCommand' 2|load 'sc'|str 'HideShow'|func hideshow|call 'addCommand' 2|end\n"
            + "onsh:|str 'show '|this|get 'id'|add|print|end\n"
            + "onhi:|str 'hide '|this|get 'id'|add|print|end\n"
            + "build:|this|str 'built'|new 'TextBox' 1|call 'push' 1|str 'build '|this|get 'id'|add|print|end\n"
            + "err:|str 'ERR '|args|int 0|getidx|get 'label'|add|print|end\n"
            + "hideb:|load 'b'|str 'wipe-down'|gcall 'hide' 2|end\n"
            + "hidec:|load 'c'|int 1|gcall 'show' 2|str 'shown C'|print|load 'c'|str 'wipe-right'|gcall 'hide' 2|end\n"
            + "hidec2:|load 'c'|int 1|gcall 'show' 2|load 'c'|str 'wipe-up'|call 'setHideTransition' 1|load 'c'|gcall 'hide' 1|end\n"
            + "again:|load 'b'|int 0|str 'wipe-left'|int 40|gcall 'show' 4|str 'again'|print|end\n"
            + "hideshow:|load 'b'|str 'wipe-right'|gcall 'hide' 2|load 'b'|int 0|str 'wipe-left'|int 40|gcall 'show' 4|str 'hideshow'|print|end\n"
            + "long:|new 'Timer' 0|store 'lt'|lt.delay=10|func wipe|store 'f'|lt.run=@f|load 'lt'|call 'start' 0|end\n"
            + "wipe:|new 'Screen' 0|store 'd'|func kp|store 'f'|d.onKeyPressed=@f|load 'd'|gcall 'cmds' 1|load 'd'|int 1|str 'wipe-left'|int 2000|gcall 'show' 4|end\n"
            + "kp:|str 'key'|print|end\n"
            + "stack:|load 'a'|gcall 'hide' 1|load 'c'|int 2|gcall 'show' 2|load 'layers'|int 1|getidx|store 'slot1'\n"
            + "str 'zz'|gcall 'getElementById' 1|pop|str 'C'|gcall 'getElementById' 1|store 'found'\n"
            + "load 'b'|gcall 'show' 1|str 'stacked'|print|end\n"
            + "bad:|str 'nonscreen'|gcall 'show' 1|end\n"
            + "mod:|load 'a'|int 1|gcall 'show' 2|load 'c'|int 2|gcall 'show' 2\n"
            + "str 'mod.mjx'|true|load 'MJX-Gateway-Url'|gcall 'load' 3|end\n"))
            .file("mod.mjx", UiKit.expand("new 'Screen' 0|store 'm'|load 'm'|int 0|gcall 'show' 2|str 'module shown'|print|end"))
            .start();
        // The in-transition runs on the render thread: sample b's left while it moves.
        long end = System.currentTimeMillis() + Harness.TIMEOUT;
        Object b = null;
        // The loop polls the script global b until it is a Screen whose inTransitionStep reached
        // 150, the step count given to show, or until TIMEOUT passes.
        while (System.currentTimeMillis() < end && !(b instanceof Screen && ((Screen) b).inTransitionStep == 150)) {
            b = Moblet.getInstance().get("b");
            if (b instanceof Screen) {
                // A HashSet keeps each left offset once, so the size counts distinct positions
                // rather than samples.
                lefts.add(((Screen) b).left);
            }
        }
        // "ready" is printed by the listing after both show calls.
        h.waitFor("ready");
    }

    @Test
    public void a_job14ShowWithTransition() {
        Screen b = (Screen) w(h, "b");
        // A sits at the base and B at level 1.
        assertEquals(2, h.layers());
        assertSame(b, Moblet.getInstance().getTopLayer());
        // The global 'current' was read before any show and held null.
        assertNull(h.global("cur0"));
        h.waitFor("show A");
        h.waitFor("build B");
        h.waitFor("show B");
        // After the wipe ends, b rests at left 0 with its step counter at 150.
        assertEquals(0, b.left);
        assertEquals(150, b.inTransitionStep);
        assertTrue("steps seen: " + lefts, lefts.size() > 3);
        // B's style paints its background red.
        assertEquals(0xFF0000, h.pixel(100, 100));
    }

    @Test
    public void b_hideWithTransitionEndsAndRunsOnHide() {
        // HideB hides B with wipe-down; the wait needs its onHide print, then B gone from the
        // layers.
        h.command("HideB");
        h.waitFor("hide B");
        h.waitUntil("B removed", () -> h.layers() == 1);
        assertEquals(0xFFFFFF, h.pixel(100, 100));
        // HideC shows C at level 1, prints "shown C" and hides C with wipe-right; the wait needs
        // the onHide print and one layer left.
        h.command("HideC");
        h.waitUntil("C hidden", () -> h.console.contains("hide C") && h.layers() == 1);
        // HideC2 sets wipe-up through setHideTransition and hides C with one argument, giving the
        // second "hide C".
        h.command("HideC2");
        h.waitUntil("C hidden twice", () -> Collections.frequency(h.console, "hide C") == 2);
        assertEquals(1, h.layers());
        // C's build handler printed nothing across both shows.
        assertTrue(!h.console.contains("build C"));
    }

    @Test
    public void c_showWithOneArgumentOverEmptySlots() {
        // Stack hides A, shows C at level 2 over an empty level 1, stores layers[1], looks up 'zz'
        // and 'C' by id, then shows B with one argument.
        h.command("Stack");
        h.waitFor("stacked");
        assertSame(w(h, "c"), h.global("found"));
        // Level 1 held nothing when it was read.
        assertNull(h.global("slot1"));
        // After B is shown with one argument, it is the only layer left.
        assertEquals(1, h.layers());
        assertSame(w(h, "b"), Moblet.getInstance().getTopLayer());
    }

    @Test
    public void c_topScreenShownAgainWithATransitionStaysOnTop() {
        Screen b = (Screen) w(h, "b");
        // Again shows B at level 0 with a 40-step wipe-left; HideShow hides B with wipe-right and
        // at once shows it again the same way.
        for (String cmd : new String[] {"Again", "HideShow"}) {
            h.command(cmd);
            h.waitFor(cmd.toLowerCase());
            h.waitUntil(cmd + ": the wipe ends", () -> b.inTransitionStep == 40);
            // The pause gives any pending hide time to act before B's place on top is checked.
            Harness.sleep(500);
            assertSame(cmd, b, Moblet.getInstance().getTopLayer());
            assertEquals(0, b.left);
        }
        // The single "hide B" comes from HideB in b_; the hide inside HideShow added none.
        assertEquals(1, Collections.frequency(h.console, "hide B"));
    }

    @Test(timeout = 60000)
    public void d_longTransitionFromATimerRunsToItsEndWhileKeysAreAnswered() {
        // Long starts a timer with delay 10 whose run creates screen d with a key handler and
        // shows it at level 1 with a 2000-step wipe-left; w waits until d exists.
        h.command("Long");
        Screen d = (Screen) w(h, "d");
        for (int i = 0; i < 30; i++) {
            // Each key press (code 53) is posted through callSerially, 20 ms apart, while the long
            // wipe runs.
            Display.getDisplay(h.midlet()).callSerially(() -> h.key(53));
            Harness.sleep(20);
        }
        // Passes only when all 30 keys printed "key" and the wipe reached its last step.
        h.waitUntil("30 keys and the end of the wipe", () -> Collections.frequency(h.console, "key") == 30
            && d.inTransitionStep == 2000);
        assertSame(d, Moblet.getInstance().getTopLayer());
        assertEquals(0, d.left);
    }

    @Test
    public void d_showNonScreen() {
        h.command("Bad");
        // Bad passes a string to show; the error text names that value.
        h.waitFor("Cannot show screen nonscreen");
    }

    @Test
    public void e_loadRemovesAllLayersWithOnHide() {
        // Load shows A at level 1 and C at level 2, then loads mod.mjx, whose screen is shown at
        // level 0 and prints "module shown".
        h.command("Load");
        h.waitFor("module shown");
        // Each count adds one hide from the load to those of earlier tests.
        assertEquals(2, Collections.frequency(h.console, "hide A"));
        assertEquals(2, Collections.frequency(h.console, "hide B"));
        assertEquals(3, Collections.frequency(h.console, "hide C"));
    }

    @Test
    public void d_wipeOverAnEmptyLevelAndAHidingScreenWithoutItsTransition() {
        Moblet m = Moblet.getInstance();
        Screen p = new Screen(), q = new Screen(), r = new Screen();
        // Counts ERR lines beforehand, so only errors raised by the calls below can fail the test.
        long errs = h.console.stream().filter(l -> l.startsWith("ERR")).count();
        // Screens are shown through the Java API: p at level 3, r at 5, then q at 3 with a wipe of
        // 100000 steps.
        m.show(p, 3);
        m.show(r, 5);
        m.show(q, 3, "wipe-left", 100000); // level 2 is empty
        com.elravan.mjx.util.List args = new com.elravan.mjx.util.List();
        args.push("none");
        // setHideTransition is called like a script call, with "none" as its argument list.
        p.invoke("setHideTransition", args, null);
        m.hide(q, "none"); // level 3 now holds only p, hiding with no transition
        // The pause lets the render thread run over the changed level 3 before r is hidden.
        Harness.sleep(300);
        m.hide(r, "none");
        assertEquals(errs, h.console.stream().filter(l -> l.startsWith("ERR")).count());
    }
}
