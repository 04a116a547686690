/*
 * Registers stylesheet rules through the rule handler, which gives each selector a style with its
 * own background colour, then makes text boxes with an id and a class through tb and checks which
 * colour each one resolves. Boxes with their own colours test inheritance of colour and background
 * down to children. Two commands make style mistakes that must reach onError with a message.
 */
package com.elravan.mjx.jobs;

import static org.junit.Assert.assertEquals;

import app.layout.Screen;
import app.layout.Widget;
import com.elravan.mjx.Harness;
import org.junit.BeforeClass;
import org.junit.Test;

/** Job 20: styles and selectors, priorities, inheritance, a widget's own style. */
public class UiStyleTest {
    /**
     * The harness, started by UiKit.start, which returns once "ready" is printed.
     */
    static Harness h;

    @BeforeClass
    public static void start() throws Exception {
        // tb leaves its last text box in the global x, so the x.style line sets j's own style
        // right after j is made.
        h = UiKit.start("func err|store 'onError'|new 'Screen' 0|store 's'|s.layout='vertical'|func rule|store 'rule'|func tb|store 'tb'\n"
            + "str 'textbox'|new 'ElementSelector' 1|str '#110000'|gcall 'rule' 2\n"
            + "str 'big'|new 'ClassSelector' 1|str '#220000'|gcall 'rule' 2\n"
            + "str 'third'|new 'IDSelector' 1|str '#330000'|gcall 'rule' 2\n"
            + "str 'text'|str 'attr'|false|new 'AttributeSelector' 3|str '#440000'|gcall 'rule' 2\n"
            + "str 'text'|str 'two'|new 'AttributeSelector' 2|str '#550000'|gcall 'rule' 2\n"
            + "new 'CompoundSelector' 0|dup|str 'textbox'|new 'ElementSelector' 1|call 'push' 1|dup|str 'cc'|new 'ClassSelector' 1|call 'push' 1|str '#660000'|gcall 'rule' 2\n"
            + "new 'GroupSelector' 0|dup|str 'nope'|new 'IDSelector' 1|call 'push' 1|dup|str 'gg'|new 'ClassSelector' 1|call 'push' 1|str '#770000'|gcall 'rule' 2\n"
            + "new 'PsuedoSelector' 0|str '#880000'|gcall 'rule' 2\n"
            + "new 'Style' 0|store 'cx'|cx.color='#000066'|new 'ContextSelector' 0|store 'r'|r.style=@cx|load 'Stylesheet'|load 'r'|call 'push' 1\n"
            + "load 'r'|str 'box'|new 'ElementSelector' 1|call 'push' 1|load 'r'|str 'big'|new 'ClassSelector' 1|call 'push' 1\n"
            + "str 'a'|str ''|gcall 'tb' 2|str 'b'|str 'big'|gcall 'tb' 2|str 'third'|str 'big'|gcall 'tb' 2\n"
            + "str 'attr'|str ''|gcall 'tb' 2|str 'two'|str ''|gcall 'tb' 2|str 'h'|str 'cc'|gcall 'tb' 2|str 'i'|str 'gg'|gcall 'tb' 2\n"
            + "new 'Style' 0|store 'own'|own.backgroundColor='#999999'|str 'j'|str 'big'|gcall 'tb' 2|x.style=@own|x.focusable=true\n"
            + "new 'Style' 0|store 'bs'|bs.color='#00aa00'|new 'Box' 0|store 'bx'|bx.style=@bs|bx.layout='vertical'|load 's'|load 'bx'|call 'push' 1\n"
            + "str 'f'|new 'TextBox' 1|store 'f'|f.class='big'|load 'bx'|load 'f'|call 'push' 1\n"
            + "str 'g'|new 'TextBox' 1|store 'g'|load 'bx'|load 'g'|call 'push' 1\n"
            + "new 'Style' 0|store 'gs'|gs.backgroundColor='#00ff00'|new 'Box' 0|store 'gb'|gb.style=@gs|load 's'|load 'gb'|call 'push' 1\n"
            + "new 'Box' 0|store 'mb'|load 'gb'|load 'mb'|call 'push' 1|new 'Style' 0|store 'ks'|ks.backgroundColor=-2|new 'Box' 0|store 'k'|k.style=@ks|load 'mb'|load 'k'|call 'push' 1\n"
            + "load 's'|str 'Pos'|func pos|call 'addCommand' 2|load 's'|str 'Attr'|func attr|call 'addCommand' 2\n"
            + "load 's'|gcall 'show' 1|str 'ready'|print|end\n"
            + "rule:|new 'Style' 0|store 'st'|args|int 1|getidx|store 'v'|st.backgroundColor=@v\n"
            + "args|int 0|getidx|store 'r'|r.style=@st|load 'Stylesheet'|load 'r'|call 'push' 1|end\n"
            + "tb:|args|int 0|getidx|store 'id'|load 'id'|new 'TextBox' 1|store 'x'|x.id=@id|args|int 1|getidx|store 'c'|x.class=@c\n"
            + "load 's'|load 'x'|call 'push' 1|end\n"
            + "pos:|new 'Style' 0|store 'p'|p.backgroundPosition='left'|end\n"
            + "attr:|new 'AttributeSelector' 0|end\n"
            + "err:|str 'ERR '|args|int 0|getidx|get 'label'|add|print|end");
    }

    static int bg(String id) {
        // Looks the widget up on s by id and returns its resolved background colour.
        return ((Screen) h.global("s")).findDescendantById(id).style.backgroundColor;
    }

    @Test
    public void job20SelectorsPrioritiesAndInheritance() {
        // a matches only the element rule; b's class beats the element; third's id beats its class
        // big; attr and two match the attribute rules; h matches the compound textbox.cc; i
        // matches the group through .gg; j's own style beats its class.
        String[] ids = {"a", "b", "third", "attr", "two", "h", "i", "j"};
        int[] bgs = {0x110000, 0x220000, 0x330000, 0x440000, 0x550000, 0x660000, 0x770000, 0x999999};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(ids[i], Integer.toHexString(bgs[i]), Integer.toHexString(bg(ids[i])));
        }
        Widget a = ((Screen) h.global("s")).findDescendantById("a");
        // The resolved background is what is painted inside a's box.
        assertEquals(0x110000, h.pixel(a.absoluteX() + 1, a.absoluteY() + 1));
        Widget f = (Widget) h.global("f"), g = (Widget) h.global("g");
        // f gets colour 0x66 from the context rule for box then .big and background 0x220000 from
        // the class rule.
        assertEquals("66 220000", Integer.toHexString(f.style.color) + " " + Integer.toHexString(f.style.backgroundColor));
        // g has no matching colour rule and inherits bx's green text colour.
        assertEquals(0x00AA00, g.style.color);
        // ks sets background -2, and k ends up with the green of gb two levels up.
        assertEquals(0x00FF00, ((Widget) h.global("k")).style.backgroundColor);   // through a box with none
        Screen s = (Screen) h.global("s");
        // After focus moves to h, its background becomes the PsuedoSelector rule's colour while j
        // keeps its own.
        s.setFocus(s.findDescendantById("h"));
        assertEquals(0x880000, bg("h"));
        assertEquals(0x999999, bg("j"));
    }

    @Test
    public void styleMistakesReachOnError() {
        // Pos sets backgroundPosition to 'left', and the error text names an invalid CSS property.
        h.command("Pos");
        h.waitFor("Invalid CSS property");
        // Attr builds an AttributeSelector with no arguments.
        h.command("Attr");
        h.waitFor("Invalid args for Attribute Selector");
    }
}
