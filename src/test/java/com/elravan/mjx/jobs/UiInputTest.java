/*
 * Starts one UI moblet through UiKit with a vertical screen that holds three focusable text boxes
 * a, b and c, a TextInput ti, and a native input n. It also installs key and softkey handlers and
 * five commands: Go, Drop, Native, Zero and Tick. The tests press keys, point and run commands
 * through the Harness, then check console lines, focus, styles and widget state. They share the
 * screen's focus and commands, so they run in name order. For example, job21 expects focus to
 * start on a, and job23 removes the Go command.
 */
package com.elravan.mjx.jobs;

import static com.elravan.mjx.jobs.UiKit.w;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.layout.FunctionCommand;
import app.layout.Screen;
import app.layout.TextBoxComponent;
import app.layout.TextInput;
import app.layout.Widget;
import com.elravan.mjx.Harness;
import com.elravan.mjx.core.Moblet;
import java.util.Collections;
import javax.microedition.lcdui.Display;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 21-24: focus and keys, pointer, softkey commands, text input. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class UiInputTest {
    /**
     * Started once and shared; the state one test leaves behind is what the next one sees.
     */
    static Harness h;

    @BeforeClass
    public static void start() throws Exception {
        // A pseudo selector makes the focused box red and an element selector makes text boxes
        // grey. add builds each box with its id and focus, blur and click handlers. The
        // constructors F and G take n and ti as prototypes and put what their instances read into
        // the globals clone and clone2.
        h = UiKit.start("func err|store 'onError'|new 'Screen' 0|store 's'|s.layout='vertical'\n"
            + "new 'Style' 0|store 'fs'|fs.backgroundColor='#ff0000'\n"
            + "new 'PsuedoSelector' 0|store 'ps'|ps.style=@fs|load 'Stylesheet'|load 'ps'|call 'push' 1\n"
            + "new 'Style' 0|store 'ns'|ns.backgroundColor='#dddddd'\n"
            + "str 'textbox'|new 'ElementSelector' 1|store 'es'|es.style=@ns|load 'Stylesheet'|load 'es'|call 'push' 1\n"
            + "func foc|store 'fo'|func blu|store 'bl'|func clk|store 'ck'|func add|store 'add'\n"
            + "str 'a'|gcall 'add' 1|str 'b'|gcall 'add' 1|str 'c'|gcall 'add' 1\n"
            + "str 'Name'|str 'abc'|int 10|str 'any'|new 'TextInput' 4|store 'ti'|ti.id='ti'|load 's'|load 'ti'|call 'push' 1\n"
            + "str 'PIN'|str '12'|int 4|str 'numpassword'|new 'NativeTextInput' 4|store 'n'|func done|store 'f'|n.onDone=@f\n"
            + "func ctor|store 'F'|F.prototype=@n|new 'F' 0|store 'n2'\n"
            + "load 'n2'|get 'length'|str ' '|add|load 'n2'|get 'constraint'|add|store 'clone'\n"
            + "func ctor|store 'G'|G.prototype=@ti|new 'G' 0|get 'id'|store 'clone2'\n"
            + "func kp|store 'f'|s.onKeyPressed=@f|func lsk|store 'f'|s.onLeftSoftkey=@f\n"
            + "load 's'|str 'Go'|func go|str 'ok'|int 1|call 'addCommand' 4|load 's'|str 'Drop'|func drop|call 'addCommand' 2\n"
            + "load 's'|str 'Native'|func nat|call 'addCommand' 2|load 's'|str 'Zero'|func zero|call 'addCommand' 2\n"
            + "load 's'|str 'Tick'|func tick|call 'addCommand' 2\n"
            + "load 's'|gcall 'show' 1|str 'ready'|print|end\n"
            + "add:|args|int 0|getidx|store 'id'|load 'id'|new 'TextBox' 1|store 'x'|x.id=@id|x.focusable=true\n"
            + "x.onFocus=@fo|x.onBlur=@bl|x.onClick=@ck|load 's'|load 'x'|call 'push' 1|end\n"
            + "foc:|str 'focus '|this|get 'id'|add|print|end\n"
            + "blu:|str 'blur '|this|get 'id'|add|print|end\n"
            + "clk:|str 'click '|this|get 'id'|add|print|end\n"
            + "kp:|args|int 0|getidx|store 'e'|str 'key '|load 'e'|get 'keyCode'|add|str ' '|add|load 'e'|get 'actionCode'|add\n"
            + "str ' '|add|load 'e'|get 'label'|add|str ' '|add|load 'e'|call 'isNumeric' 0|add|print|end\n"
            + "lsk:|str 'left softkey'|print|end\n"
            + "go:|str 'command Go'|print|end\n"
            + "drop:|load 's'|str 'Go'|call 'removeCommand' 1|gcall 'updateCommands' 0|end\n"
            + "nat:|load 'n'|gcall 'show' 1|end\n"
            + "zero:|n.length=0|end\n"
            + "tick:|new 'Timer' 0|store 'tm'|tm.interval=10|tm.count=200|load 'tm'|call 'start' 0|end\n"
            + "done:|str 'done '|this|get 'value'|add|print|end\n"
            + "err:|str 'ERR '|args|int 0|getidx|get 'label'|add|print|end\n"
            + "ctor:|end");
    }

    /**
     * Looks up the global s and casts it to Screen.
     */
    static Screen screen() {
        return (Screen) w(h, "s");
    }

    @Test
    public void job21FocusAndKeys() {
        // a is the first focusable widget, so it holds focus at start and draws red.
        Widget a = screen().findDescendantById("a"), b = screen().findDescendantById("b");
        assertSame(a, screen().focus);
        assertEquals(0xFF0000, h.pixel(a.absoluteX() + 1, a.absoluteY() + 1));
        // Key -2 moves focus to b; blur a has to print before focus b, and the two styles swap.
        h.key(-2);
        h.waitFor("focus b");
        assertTrue(h.console.indexOf("blur a") < h.console.indexOf("focus b"));
        assertEquals(0xFF0000, b.style.backgroundColor);
        assertEquals(0xDDDDDD, a.style.backgroundColor);
        // Key -5 clicks b before the key handler prints code -5, action 5, label ok, not numeric.
        h.key(-5);
        h.waitFor("key -5 5 ok false");
        assertTrue(h.console.indexOf("click b") < h.console.indexOf("key -5 5 ok false"));
        // A digit key prints action 0, label 55, numeric true; after the pause exactly one such
        // line must exist, so the key is handled once.
        h.key(55);
        h.waitFor("key 55 0 55 true");
        Harness.sleep(300);
        assertEquals(1, Collections.frequency(h.console, "key 55 0 55 true"));
        // focus wraps: up from the first focusable goes to the last
        h.key(-1);
        h.waitFor("focus a");
        // Up again from a wraps focus to ti, the last focusable widget.
        h.key(-1);
        h.waitUntil("focus wrapped to the last", () -> screen().focus == screen().findDescendantById("ti"));
    }

    @Test(timeout = 60000) // hung: a Timer's flush waited for the event thread, which waited to render the key
    public void job21KeysOnTheEventThreadWhileATimerRenders() {
        h.command("Tick"); // a Timer that renders every 10 ms
        // Thirty digit keys are posted onto the event thread while the Tick timer renders; the
        // test passes only when all 30 handler lines appear.
        for (int i = 0; i < 30; i++) {
            Display.getDisplay(h.midlet()).callSerially(() -> h.key(48));
            Harness.sleep(20);
        }
        h.waitUntil("30 keys", () -> Collections.frequency(h.console, "key 48 0 48 true") == 30);
    }

    @Test
    public void job22PointerFocusesAndClicks() {
        // A pointer press inside c both clicks it and moves focus there.
        Widget c = screen().findDescendantById("c");
        h.pointer(c.absoluteX() + 2, c.absoluteY() + 2);
        h.waitFor("click c");
        assertSame(c, screen().focus);
    }

    @Test
    public void job23SoftkeyCommands() {
        // Drop removes Go and refreshes the commands, so no remaining command may carry the label
        // Go.
        h.command("Go");
        h.waitFor("command Go");
        h.key(-6);
        h.waitFor("left softkey");
        h.command("Drop");
        java.util.Enumeration e = screen().getCommands();
        while (e.hasMoreElements()) {
            assertFalse("Go".equals(((FunctionCommand) e.nextElement()).getLabel()));
        }
    }

    @Test
    public void job24TextInput() {
        // The constructor's value abc is the start text; key -5 on the focused input opens an
        // editor titled Name.
        TextInput ti = (TextInput) w(h, "ti");
        assertEquals("abc", ti.text);
        screen().setFocus(ti);
        h.key(-5);
        h.waitUntil("editor", () -> "Name".equals(Display.getDisplay(h.midlet()).getCurrent().getTitle()));
        javax.microedition.lcdui.TextBox editor = (javax.microedition.lcdui.TextBox) Display.getDisplay(h.midlet()).getCurrent();
        editor.setString("xyz");
        // Done copies the editor's string into the text; cancel leaves xyz and puts xyz back into
        // the editor.
        ti.commandAction(TextBoxComponent.doneCommand, null);
        assertEquals("xyz", ti.text);
        editor.setString("zzz");
        ti.commandAction(TextBoxComponent.cancelCommand, null);
        assertEquals("xyz", ti.text);
        assertEquals("xyz", ti.get("value"));
        assertEquals("xyz", editor.getString());
        // The password constraint masks the shown text with one '*' per character, so xyz shows as
        // ***.
        ti.set("constraint", "password");
        assertEquals("***", ti.text);
        // G's instance read id from its prototype ti.
        assertEquals("ti", h.global("clone2"));
    }

    @Test
    public void job24NativeTextInput() {
        // The instance made from n's prototype reads length 4 and constraint pin.
        assertEquals("4 pin", h.global("clone"));
        // Native shows n; done runs its onDone handler, which prints the value 12.
        h.command("Native");
        TextBoxComponent n = (TextBoxComponent) h.global("n");
        h.waitUntil("native", () -> Display.getDisplay(h.midlet()).getCurrent() == n.getDisplayable());
        n.commandAction(TextBoxComponent.doneCommand, null);
        h.waitFor("done 12");
        // Setting the length to 0 raises an error that the onError handler prints with its label.
        h.command("Zero");
        h.waitFor("Length contraint must be greater than zero");
    }

    @Test
    public void job24ValueLongerThanTheFirstMaximum() {
        // A 150-character value with a maximum of 200; both the initialized box and the one
        // initialized from it must keep all 150 characters.
        String v = new String(new char[150]).replace((char) 0, (char) 120);
        com.elravan.mjx.util.List args = new com.elravan.mjx.util.List();
        args.push("T");
        args.push(v);
        args.push(200);
        TextBoxComponent t = new TextBoxComponent(), copy = new TextBoxComponent();
        t.initialize(args);
        copy.initialize(t);
        assertEquals(v, t.get("value"));
        assertEquals(v, copy.get("value"));
    }
}
