/*
 * Builds a horizontal screen s with three scroll boxes and a fixed-size image box fed by a late
 * image, and a vertical screen t of image boxes that load generated image files. The tests drive
 * focus and scrolling with key and pointer events, read content offsets, sizes and pixels, and
 * show t at level 1 when they need it. Images load off the calling thread, so every image check
 * first waits until getImage returns an image. Method names sort the late-image test first, before
 * any other test renders or lays out s again.
 */
package com.elravan.mjx.jobs;

import static com.elravan.mjx.jobs.UiKit.w;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.layout.ImageBox;
import app.layout.MainCanvas;
import app.layout.ScrollBox;
import app.layout.Screen;
import app.layout.Widget;
import com.elravan.mjx.Harness;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import javax.imageio.ImageIO;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 17 and 19: ScrollBox and ImageBox. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class UiScrollImageTest {
    /**
     * The harness running the listing for all tests, shared through name order.
     */
    static Harness h;

    /** The frame-count byte, then a PNG of one colour per frame, each 20 x 20 (w wide frames). */
    static byte[] img(int w, int... rgb) throws Exception {
        // Frames are laid side by side: the image is w times the frame count wide and 20 tall.
        BufferedImage im = new BufferedImage(w * rgb.length, 20, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < w * rgb.length; x++) {
            for (int y = 0; y < 20; y++) {
                // Column x takes colour x / w, e.g. with w 20 and three colours columns 0 to 19
                // get the first, 20 to 39 the second, 40 to 59 the third.
                im.setRGB(x, y, rgb[x / w]);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // ByteArrayOutputStream.write keeps only the low 8 bits of the count.
        out.write(rgb.length);
        ImageIO.write(im, "png", out);
        return out.toByteArray();
    }

    @BeforeClass
    public static void start() throws Exception {
        // sb holds five focusable text boxes i1 to i5; sc has scrollToFocus off and vScrollMin
        // -25; sd has limitBounds off and is scrolled to -5, -40 before "ready"; pi and pt are
        // created but not pushed.
        h = Harness.withListing(UiKit.expand("func err|store 'onError'|new 'Screen' 0|store 's'|s.layout='horizontal'\n"
            + "new 'ScrollBox' 0|store 'sb'|sb.width=60|sb.height=45|func add|store 'add'\n"
            + "str 'i1'|gcall 'add' 1|str 'i2'|gcall 'add' 1|str 'i3'|gcall 'add' 1|str 'i4'|gcall 'add' 1|str 'i5'|gcall 'add' 1\n"
            + "new 'ScrollBox' 0|store 'sc'|sc.width=50|sc.height=30|sc.scrollToFocus=false|sc.vScrollMin=-25\n"
            + "new 'Style' 0|store 'ss'|ss.backgroundColor='#ffff00'|ss.color='#000000'|sc.style=@ss\n"
            + "load 'sc'|str 'l1 l2 l3 l4 l5 l6 l7 l8 l9 la lb lc ld le lf'|new 'TextBox' 1|call 'push' 1\n"
            + "new 'ScrollBox' 0|store 'sd'|sd.width=50|sd.height=30|sd.limitBounds=false\n"
            + "load 'sd'|str 'x'|new 'TextBox' 1|call 'push' 1|load 's'|load 'sb'|call 'push' 1|load 's'|load 'sc'|call 'push' 1|load 's'|load 'sd'|call 'push' 1\n"
            + "new 'Screen' 0|store 't'|t.layout='vertical'|new 'Style' 0|store 'bs'|bs.borderWidth='1'|bs.borderColor='#000000'\n"
            + "new 'ImageBox' 0|store 'a'|a.url='red.img'|a.style=@bs|load 't'|load 'a'|call 'push' 1\n"
            + "new 'ImageBox' 0|store 'b'|b.url='red.img'|b.width=60|b.height=30|b.transform='stretch'|load 't'|load 'b'|call 'push' 1\n"
            + "new 'ImageBox' 0|store 'c'|c.url='strip.img'|load 't'|load 'c'|call 'push' 1\n"
            + "new 'ImageBox' 0|store 'e'|e.url='red.img'|e.cropX=10|e.cropY=5|e.cropW=10|e.cropH=10|load 't'|load 'e'|call 'push' 1\n"
            + "new 'ImageBox' 0|store 'd'|func ierr|store 'f'|d.onError=@f|d.url='missing.img'|load 't'|load 'd'|call 'push' 1\n"
            + "new 'ImageBox' 0|store 'g'|g.url='gone.img'|load 't'|load 'g'|call 'push' 1\n"
            + "new 'ImageBox' 0|store 'k'|k.url='red.img'|k.width='50%'|k.transform='fit'|load 't'|load 'k'|call 'push' 1\n"
            + "new 'Box' 0|store 'hb'|hb.layout='horizontal'|hb.height=60|load 't'|load 'hb'|call 'push' 1\n"
            + "new 'ImageBox' 0|store 'm'|m.url='red.img'|m.height='50%'|m.transform='fit'|load 'hb'|load 'm'|call 'push' 1\n"
            + "new 'ImageBox' 0|store 'fx'|fx.url='late.img'|fx.width=16|fx.height=10|fx.transform='stretch'|load 's'|load 'fx'|call 'push' 1\n"
            + "new 'ImageBox' 0|store 'pi'|pi.url='red.img'|str 'T2'|new 'TextBox' 1|store 'pt'|new 'Style' 0|store 'es'|pt.style=@es\n"
            + "load 's'|gcall 'show' 1|load 'sd'|int -5|int -40|call 'scrollTo' 2|str 'ready'|print|end\n"
            + "add:|args|int 0|getidx|store 'id'|load 'id'|new 'TextBox' 1|store 'x'|x.id=@id|x.focusable=true|load 'sb'|load 'x'|call 'push' 1|end\n"
            + "ierr:|str 'image error'|print|end\n"
            + "err:|str 'ERR '|args|int 0|getidx|get 'label'|add|print|end"))
            .file("red.img", img(30, 0xFF0000)).file("late.img", img(30, 0xFF0000)).file("strip.img", img(20, 0x00FF00, 0x0000FF, 0xFF00FF)).start();
        // The listing only shows s; t is shown later by job19ImageBox.
        h.waitFor("ready");
    }

    @Test
    public void imageArrivingAfterTheLayoutSizesAFixedImageBox() {
        ImageBox fx = (ImageBox) w(h, "fx"); // runs first: nothing else lays the screen out again
        // fx has a fixed 16 by 10, and its content size must reach those numbers once late.img
        // arrives after the layout.
        h.waitUntil("late image", () -> fx.contentWidth == 16 && fx.contentHeight == 10);
        // the frame that draws it follows the sizing
        h.waitUntil("late image drawn", () -> h.pixel(fx.absoluteX() + 1, fx.absoluteY() + 1) == 0xFF0000);
    }

    @Test
    public void job17ScrollBox() throws Exception {
        Screen s = (Screen) w(h, "s");
        ScrollBox sb = (ScrollBox) w(h, "sb");
        // sb has focus when s is first shown.
        assertSame(sb, s.focus);
        for (int i = 0; i < 4; i++) {
            // Four down presses (key -2) move focus into sb's text boxes down to i4.
            h.key(-2);
        }
        Widget i4 = s.findDescendantById("i4");
        assertSame(i4, s.focus);
        assertTrue(sb.content.top < 0);
        // sb scrolled just far enough that i4's bottom meets sb's 45-pixel height.
        assertEquals(45, i4.offsetY(sb) + i4.getTotalHeight());
        // With limitBounds off, sd keeps the offset from scrollTo, past its content.
        assertEquals(-5 + "," + -40, ((ScrollBox) w(h, "sd")).content.left + "," + ((ScrollBox) w(h, "sd")).content.top);
        // keys scroll a box with no focusable content, by steps of 10, down to vScrollMin
        ScrollBox sc = (ScrollBox) w(h, "sc");
        // A pointer press inside sc gives it the focus.
        h.pointer(sc.absoluteX() + 2, sc.absoluteY() + 2);
        assertSame(sc, s.focus);
        h.key(-2);
        assertEquals(-10, sc.content.top);
        h.key(-2);
        h.key(-2);
        // The third press would reach -30, past vScrollMin -25, and the asserted -20 shows that
        // step is not taken.
        assertEquals(-20, sc.content.top);
        // An up press (key -1) scrolls back 10.
        h.key(-1);
        assertEquals(-10, sc.content.top);
        // The private showScrollbars flag is set through reflection so the bars are drawn in the
        // next frame.
        java.lang.reflect.Field bars = ScrollBox.class.getDeclaredField("showScrollbars");
        bars.setAccessible(true);
        bars.set(sc, true);
        sc.repaint();
        MainCanvas.getInstance().renderFrame();
        // Counts black pixels in the column just right of sc's content across its 30-pixel height;
        // more than 5 shows a drawn thumb.
        int x = sc.absoluteX() + sc.contentWidth, black = 0;
        for (int y = sc.absoluteY(); y < sc.absoluteY() + 30; y++) {
            black += h.pixel(x + 1, y) == 0 ? 1 : 0;
        }
        assertTrue("scrollbar thumb: " + black, black > 5);
    }

    @Test
    public void job19ImageBox() {
        // d's url names a file the harness does not serve, so its onError handler prints "image
        // error".
        h.waitFor("image error");
        ImageBox a = (ImageBox) w(h, "a"), b = (ImageBox) w(h, "b"), c = (ImageBox) w(h, "c"), e = (ImageBox) w(h, "e");
        h.waitUntil("images", () -> a.getImage() != null && c.getImage() != null && e.getImage() != null);
        // t is shown at level 1, and the next frame lays it out and draws it.
        com.elravan.mjx.core.Moblet.getInstance().show(w(h, "t"), 1);
        MainCanvas.getInstance().renderFrame();
        // red.img is 30 by 20, so a takes that natural size.
        assertEquals("30,20", a.contentWidth + "," + a.contentHeight);
        assertEquals(0xFF0000, h.pixel(a.absoluteX() + 1, a.absoluteY() + 1));
        // The pixel just left of a's content is its 1-pixel black border.
        assertEquals(0x000000, h.pixel(a.absoluteX() - 1, a.absoluteY() + 1));
        assertEquals("60,30", b.contentWidth + "," + b.contentHeight);
        // Red near b's far corner shows the 30 by 20 image stretched to fill 60 by 30.
        assertEquals(0xFF0000, h.pixel(b.absoluteX() + 58, b.absoluteY() + 28));
        // strip.img has three 20-pixel frames, so c is one frame wide and shows the green frame
        // first.
        assertEquals("20,20", c.contentWidth + "," + c.contentHeight);
        assertEquals(0x00FF00, h.pixel(c.absoluteX() + 1, c.absoluteY() + 1));
        // nextFrame advances to the blue frame, seen after the next render.
        c.invoke("nextFrame", new com.elravan.mjx.util.List(), null);
        MainCanvas.getInstance().renderFrame();
        assertEquals(0x0000FF, h.pixel(c.absoluteX() + 1, c.absoluteY() + 1));
        // The crop of 10 by 10 sets e's size.
        assertEquals("10,10", e.contentWidth + "," + e.contentHeight);
        assertEquals("88,58", w(h, "k").contentWidth + "," + w(h, "k").contentHeight);
        // m's height is 50% of hb's 60, so 30, and fit keeps red.img's 3:2 ratio, giving width 45.
        assertEquals("45,30", w(h, "m").contentWidth + "," + w(h, "m").contentHeight);
        // g has no onError and gone.img is not served, so it gets the shared placeholder image.
        h.waitUntil("placeholder", () -> ((ImageBox) w(h, "g")).getImage() == app.layout.ImageLoader.getPlaceholderImage());
    }

    @Test
    public void job19PushedIntoTheShownScreenIsDrawnWithItsStyle() {
        Widget t = w(h, "t"), pt = w(h, "pt");
        ImageBox pi = (ImageBox) w(h, "pi");
        h.waitUntil("image", () -> pi.getImage() != null);
        com.elravan.mjx.util.List args = new com.elravan.mjx.util.List();
        // pi and then pt are pushed into t after t is shown, reusing one argument list through
        // set(0, ...).
        args.push(pi);
        t.invoke("push", args, null);
        args.set(0, pt);
        t.invoke("push", args, null);
        MainCanvas.getInstance().renderFrame();
        assertEquals(t.style.color, pt.style.color); // inherited as under show, not white
        assertEquals(0xFF0000, h.pixel(pi.absoluteX() + 1, pi.absoluteY() + 1));
    }

    @Test
    public void job19StripHiddenEndsItsTimerAndTakesANewUrl() {
        ImageBox c = (ImageBox) w(h, "c");
        h.waitUntil("strip", () -> c.getImage() != null);
        // Threads alive before animate are recorded so the timer's thread is found as the new one
        // named Timer.
        java.util.Set<Thread> before = Thread.getAllStackTraces().keySet();
        com.elravan.mjx.util.List args = new com.elravan.mjx.util.List();
        args.push(true);
        c.invoke("animate", args, null);
        Thread timer = Thread.getAllStackTraces().keySet().stream()
            .filter(t -> !before.contains(t) && t.getName().startsWith("Timer")).findFirst().get();
        // Hiding c must stop the animation timer, so its thread ends.
        c.hide();
        h.waitUntil("the timer's thread ends", () -> !timer.isAlive());
        c.set("url", "none.img"); // the 3-frame strip has no image while the new url loads
        h.waitUntil("placeholder", () -> c.getImage() == app.layout.ImageLoader.getPlaceholderImage());
    }
}
