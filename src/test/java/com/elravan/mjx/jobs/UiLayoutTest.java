/*
 * Builds one shown screen of boxes, grids and text boxes from a compact listing, then checks each
 * widget's computed box, font and pixels by fetching it through its global name. The listing runs
 * once in start and prints "ready" only after the screen is shown and the job-25 query string is
 * stored, so every test sees a laid-out tree. The harness h and the font height fh are shared by
 * all tests. Several tests change shared widgets (clearing b, growing n, adding cells to g2, new
 * texts, a canvas resize), and the class sets no method order.
 */
package com.elravan.mjx.jobs;

import static com.elravan.mjx.jobs.UiKit.box;
import static com.elravan.mjx.jobs.UiKit.w;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.layout.Box;
import app.layout.MainCanvas;
import app.layout.TextBox2;
import app.layout.Widget;
import com.elravan.mjx.Harness;
import com.elravan.mjx.core.types.JSNumber;
import javax.microedition.lcdui.Font;
import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 15, 16, 18 and 25: Box, GridBox and TextBox layout, widget queries and resize. */
public class UiLayoutTest {
    static Harness h;
    /**
     * Default font height in pixels; every expected text line, box height and pixel row below is
     * counted in it.
     */
    static int fh;

    @BeforeClass
    public static void start() throws Exception {
        // The query string is built inside the listing before "ready", so it records the first
        // layout even if another test later clears c from b or resizes the canvas.
        h = UiKit.start(
            "new 'Screen' 0|store 's'|s.layout='vertical'|s.id='scr'\n"
            // 15: a vertical box with padding and border; a 50% child with a left margin
            + "new 'Style' 0|store 'bs'|bs.backgroundColor='#ffff00'|bs.borderWidth='2'|bs.borderColor='#0000ff'|bs.padding='4'\n"
            + "new 'Box' 0|store 'b'|b.layout='vertical'|b.width=120|b.style=@bs\n"
            + "load 'b'|str 'one'|new 'TextBox' 1|call 'push' 1\n"
            + "new 'Style' 0|store 'cs'|cs.backgroundColor='#ff0000'|cs.marginLeft='3'\n"
            + "new 'Box' 0|store 'c'|c.id='c1'|c.width='50%'|c.height=20|c.style=@cs\n"
            + "load 'b'|load 'c'|call 'push' 1|load 's'|load 'b'|call 'push' 1|load 'b'|get 'c1'|store 'byId'\n"
            // no layout, a margined child; a stylesheet-style 50% width
            + "new 'Box' 0|store 'n'|n.width=100|n.height=20\n"
            + "new 'Style' 0|store 'ms'|ms.marginLeft='5'|ms.marginTop='7'\n"
            + "new 'Box' 0|store 'm'|m.width=10|m.height=10|m.style=@ms|load 'n'|load 'm'|call 'push' 1|load 's'|load 'n'|call 'push' 1\n"
            + "new 'Style' 0|store 'ps'|ps.width='50%'|new 'Box' 0|store 'p'|p.height=4|p.style=@ps|load 's'|load 'p'|call 'push' 1\n"
            // 16: a 3 x 2 grid of 150 x 60
            + "new 'GridBox' 0|store 'g'|g.cols=3|g.rows=2|g.width=150|g.height=60\n"
            + "load 'g'|str 'a'|new 'TextBox' 1|call 'push' 1|load 'g'|str 'b'|new 'TextBox' 1|call 'push' 1\n"
            + "load 'g'|str 'c'|new 'TextBox' 1|call 'push' 1|load 'g'|str 'd'|new 'TextBox' 1|dup|store 'gd'|call 'push' 1\n"
            + "load 'g'|str 'e'|new 'TextBox' 1|call 'push' 1|load 'g'|str 'f'|new 'TextBox' 1|dup|store 'gf'|call 'push' 1\n"
            + "load 's'|load 'g'|call 'push' 1|load 'g'|int 1|int 0|call 'getChild' 2|store 'cell'\n"
            // 18: TextBox in a vertical box, a horizontal box (width 40), a 50% width and a grid cell
            + "new 'Style' 0|store 'ts'|ts.color='#0000ff'|ts.halign='right'|ts.fontWeight='bold'|ts.fontStyle='italic'\n"
            + "new 'Box' 0|store 'u'|u.layout='vertical'|u.width=80|load 's'|load 'u'|call 'push' 1\n"
            + "load 'u'|str 'one two three four five'|new 'TextBox' 1|dup|store 't1'|call 'push' 1\n"
            + "new 'Box' 0|store 'v'|v.layout='horizontal'|v.width=176|load 'v'|str 'x'|new 'TextBox' 1|dup|store 'tx'|call 'push' 1\n"
            + "load 'v'|str 'abcdefghijklmnopqrstuvwxyz'|new 'TextBox' 1|dup|store 't2'|call 'push' 1|t2.width=40|t2.style=@ts\n"
            + "load 's'|load 'v'|call 'push' 1\n"
            + "new 'Box' 0|store 'q'|q.layout='vertical'|q.width=150\n"
            + "load 'q'|str 'half of the box width wraps here'|new 'TextBox' 1|dup|store 't4'|call 'push' 1|t4.width='50%'\n"
            + "load 'q'|str 'next'|new 'TextBox' 1|dup|store 't6'|call 'push' 1|load 's'|load 'q'|call 'push' 1\n"
            // 16: a grid by rows only, without height, its last cell taller; 15: percents past 100
            + "new 'GridBox' 0|store 'g2'|g2.rows=2|g2.width=100|new 'Box' 0|store 'k3'|k3.height=30|new 'Box' 0|store 'k2'|k2.height=10\n"
            + "load 'g2'|new 'Box' 0|dup|int 10|set 'height'|call 'push' 1|load 'g2'|new 'Box' 0|dup|int 10|set 'height'|call 'push' 1\n"
            + "load 'g2'|load 'k2'|call 'push' 1|load 'g2'|load 'k3'|call 'push' 1|load 'g2'|int 1|int 0|call 'getChild' 2|store 'cell2'|load 's'|load 'g2'|call 'push' 1\n"
            + "new 'Box' 0|store 'hb'|hb.layout='horizontal'|hb.width=100|hb.height=6|load 's'|load 'hb'|call 'push' 1\n"
            + "new 'Box' 0|store 'p1'|p1.width='100%'|p1.height=5|load 'hb'|load 'p1'|call 'push' 1|load 'hb'|new 'Box' 0|dup|store 'p2'|call 'push' 1|p2.width='1%'\n"
            + "load 's'|gcall 'show' 1\n"
            // 25: queries
            + "load 'c'|get 'x'|str ','|add|load 'c'|get 'y'|add|str ','|add|load 'c'|get 'w'|add|str ','|add|load 'c'|get 'h'|add\n"
            + "str ','|add|load 'c'|get 'exteriorWidth'|add|str ','|add|load 'c'|call 'getAbsoluteX' 0|add|str ','|add|load 'c'|call 'getAbsoluteY' 0|add\n"
            + "str ','|add|load 'c'|call 'getExternalWidth' 0|add|str ','|add|load 'c'|get 'visible'|add|str ','|add|load 'c'|call 'hasFocus' 0|add\n"
            + "str ','|add|load 'c'|str 'scr'|call 'getParentById' 1|get 'id'|add|str ','|add|load 'c'|get 'parent'|load 'b'|eq|add|store 'query'\n"
            + "str 'ready'|print|end");
        fh = Font.getDefaultFont().getHeight();
    }

    @Test
    public void job15BoxLayout() {
        // b sits at 6,6 because 2 pixels of border plus 4 of padding come before its content; its
        // content height is one text line plus c's 20.
        Widget b = w(h, "b"), c = w(h, "c");
        assertEquals("6,6,120," + (fh + 20), box(b));
        // c's left 3 is its margin and its top fh sits under the text line; its width 57 is half
        // of b's 120 less that 3-pixel margin.
        assertEquals("3," + fh + ",57,20", box(c));
        // The listing's get 'c1' on b found c through its id.
        assertSame(c, h.global("byId"));
        assertEquals(0x0000FF, h.pixel(0, 10));          // border
        assertEquals(0xFFFF00, h.pixel(3, fh + 10));     // padding
        // b's content starts at x 6, so c's red begins at 6 + 3 = 9; row fh + 8 lies inside c,
        // which starts at 6 + fh and is 20 tall.
        assertEquals(0xFF0000, h.pixel(10, fh + 8));     // the child, 6 + 3 in
        assertEquals(0xFFFF00, h.pixel(8, fh + 8));      // its margin
        // clear is called the way a script calls it, with an empty argument list; the frame
        // rendered next repaints b without c.
        b.invoke("clear", new com.elravan.mjx.util.List(), null);
        MainCanvas.getInstance().renderFrame();
        assertTrue(h.pixel(10, fh + 8) != 0xFF0000);     // the cleared child is gone from the screen
        // hb is 100 wide and its two children ask for 100% and 1%, 101% in all; the 100% child is
        // expected at 99.
        assertEquals(99, w(h, "p1").contentWidth);      // 100% and 1% scaled to fit
    }

    @Test
    public void placedChildStaysAndStylePercentIsPercent() {
        Widget m = w(h, "m"), n = w(h, "n");
        // m lies in n, which has no layout, at its own margins 5 and 7.
        assertEquals("5,7,10,10", box(m));
        // Changing n's height makes the next frame lay n out again; m must keep the same box
        // afterwards.
        n.set("height", new JSNumber(22));
        MainCanvas.getInstance().renderFrame();
        assertEquals("5,7,10,10", box(m));
        // A 50% width given through a style, not the width property, resolves to half the canvas
        // width.
        assertEquals(MainCanvas.getInstance().getWidth() / 2, w(h, "p").contentWidth);
    }

    @Test
    public void job16GridCells() {
        Box g = (Box) w(h, "g");
        // g is 150 by 60 with 3 columns and 2 rows, so each cell is 50 by 30; child i lands at
        // column i % 3 and row i / 3, e.g. child 4 at 50,30.
        String[] at = {"0,0", "50,0", "100,0", "0,30", "50,30", "100,30"};
        for (int i = 0; i < 6; i++) {
            Widget cell = (Widget) ((com.elravan.mjx.util.List) g.get("children")).get(i);
            assertEquals("cell " + i, at[i], cell.left + "," + cell.top);
        }
        // getChild with 1, 0 returned the fourth child, gd: row 1, column 0.
        assertSame(w(h, "gd"), h.global("cell"));
        // g2 has 2 rows and 4 children, so two cells a row; row 1, column 0 is the third child,
        // k2.
        assertSame(w(h, "k2"), h.global("cell2"));
        assertEquals(30, w(h, "k2").contentHeight);     // the row takes its taller cell's height
        Box g2 = (Box) w(h, "g2");                       // filled after it was shown: 3 cells a row
        // Two more boxes make 6 children in 2 rows, 3 a row, which moves k3, the fourth child, to
        // the start of row 1.
        g2.addChild(new Box());
        g2.addChild(new Box());
        MainCanvas.getInstance().renderFrame();
        assertEquals(0, w(h, "k3").left);
    }

    @Test
    public void job18TextWrapsInLayouts() {
        TextBox2 t1 = (TextBox2) w(h, "t1"), t2 = (TextBox2) w(h, "t2"), t4 = (TextBox2) w(h, "t4");
        // In the 80-wide vertical box the five words wrap to two lines.
        assertEquals(2 * fh, t1.contentHeight);
        // The alphabet has no spaces, so at a fixed width of 40 it is cut inside the word and
        // needs at least four lines.
        assertTrue("cut at 40: " + t2.baseWidth, t2.baseWidth <= 40 && t2.contentHeight >= 4 * fh);
        // In the horizontal box t2 starts right after tx's content width.
        assertEquals(w(h, "tx").contentWidth, t2.left);
        // 50% of q's 150 gives 75, and at that width the text wraps to three lines.
        assertEquals(75, t4.contentWidth);
        assertEquals(3 * fh, t4.contentHeight);
        assertEquals(t4.contentHeight + fh, t4.parent.contentHeight);   // the box grew around it
        // t6 follows directly under t4's three lines.
        assertEquals(3 * fh, w(h, "t6").top);
        // Bold and italic come from the style ts given to t2 in the listing.
        assertTrue(t2.style.createFont().isBold() && t2.style.createFont().isItalic());
        // Counts pixels of ts's blue in t2's first text line across its 40-pixel width; more than
        // 10 shows the text is drawn in the style colour.
        int ay = t2.absoluteY(), blue = 0;
        for (int x = t2.left; x < t2.left + 40; x++) {
            for (int y = ay; y < ay + fh; y++) {
                blue += h.pixel(x, y) == 0x0000FF ? 1 : 0;
            }
        }
        assertTrue(blue > 10);
        assertEquals("one two three four five", t1.get("value"));
        TextBox2 t6 = (TextBox2) w(h, "t6"); // a second child: its parent reads 0 wide while laid out again
        // The new text for t6 must wrap to two lines even though its parent reads 0 wide during
        // the relayout.
        t6.set("value", "a longer text for the second child, on two lines");
        MainCanvas.getInstance().renderFrame();
        assertEquals(2 * fh, t6.contentHeight);
        assertEquals(t6.get("value"), t6.get("text"));
        // The console is searched for StackOverflowError, which would show the relayout of the
        // second child recursing without end.
        assertTrue(!String.join("\n", h.console).contains("StackOverflowError"));
        // Setting text on t1 rewraps it at width 80, giving three lines.
        t1.set("text", "one two three one two three one");
        MainCanvas.getInstance().renderFrame();
        assertEquals(3 * fh, t1.contentHeight);
    }

    @Test
    public void job25QueriesAndResize() {
        String a = (String) h.global("query").toString();
        // Fields in order: x 3, y fh, w 57, h 20, exteriorWidth 57, absolute x 9 (b's 6 plus
        // margin 3), absolute y 6 + fh, external width 60 (57 plus margin 3), visible, no focus,
        // the id scr found by getParentById, and parent equal to b.
        assertEquals("3," + fh + ",57,20,57," + 9 + "," + (6 + fh) + ",60,true,false,scr,true", a);
        Widget s = w(h, "s");
        // Only the height changes, to 150, and the script-visible global height must follow it.
        MainCanvas.getInstance().sizeChanged(MainCanvas.getInstance().getWidth(), 150);
        assertEquals(150, ((JSNumber) h.global("height")).value);
    }
}
