/*
 * Runs one MJXMIDlet inside this JVM for end-to-end tests. A temporary document root is served by
 * a StandIn origin and gateway. start writes a JAD naming their URLs and runs the headless host on
 * a daemon thread, while System.out is copied into console one line at a time so tests can wait
 * for printed text. The other helpers reach into the running Moblet and MainCanvas singletons to
 * read globals and layers, sample pixels, and send keys, pointer presses and commands. Waits poll
 * every 50 ms and fail after TIMEOUT, showing the console so far.
 */
package com.elravan.mjx;

import static org.junit.Assert.fail;

import app.layout.MainCanvas;
import com.elravan.mjx.core.Moblet;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.midlet.MIDlet;

import stubs.StandIn;

/**
 * Runs a moblet the way a user does: the stand-in gateway and origin on free loopback ports, a
 * JAD pointing at them, and MJXMIDlet in MicroEmulator's Headless host, all in this JVM (one MIDlet
 * a JVM: Surefire forks a JVM per test class).
 */
public final class Harness {
    /**
     * The number of milliseconds that waitFor and waitUntil keep polling before they fail.
     */
    public static final long TIMEOUT = 20000;

    public final File root;
    public final StandIn standIn;
    /**
     * Synchronized because printing threads add lines while tests read them; iterating it still
     * needs the list's own lock, which waitFor takes.
     */
    public final List<String> console = Collections.synchronizedList(new ArrayList<String>());

    private Harness(File root) throws Exception {
        this.root = root;
        this.standIn = StandIn.start(root, 0, 0);
        standIn.trustInThisJvm();
    }

    /** A document root holding the main listing as main.mjx; add more files with file(). */
    public static Harness withListing(String listing) throws Exception {
        // Each harness gets its own temporary directory as its document root.
        Harness h = new Harness(Files.createTempDirectory("mjx").toFile());
        h.file("main.mjx", listing);
        return h;
    }

    public Harness file(String name, String text) throws Exception {
        return file(name, text.getBytes(StandardCharsets.UTF_8));
    }

    public Harness file(String name, byte[] bytes) throws Exception {
        File f = new File(root, name);
        // Parent directories are created so that names with subfolders work.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), bytes);
        return this;
    }

    /** Starts the MIDlet with main.mjx; extra JAD lines ("Name: value") may be given. */
    public Harness start(String... jadLines) throws Exception {
        // The default start runs main.mjx with the in-memory record store.
        return start("main.mjx", true, jadLines);
    }

    public Harness start(String moblet, boolean memoryRms, String... jadLines) throws Exception {
        StringBuilder jad = new StringBuilder();
        jad.append("MIDlet-Name: MJX\nMIDlet-Version: 1.0\nMIDlet-Vendor: Elravan\n");
        jad.append("MIDlet-1: MJX, /logo.png, com.elravan.mjx.core.MJXMIDlet\n");
        jad.append("MJX-Moblet-Url: ").append(standIn.originUrl()).append('/').append(moblet).append('\n');
        jad.append("MJX-Gateway-Url: ").append(standIn.gatewayUrl()).append('\n');
        jad.append("MJX-Secure-Gateway-Url: ").append(standIn.secureGatewayUrl()).append('\n');
        for (String line : jadLines) {
            jad.append(line).append('\n');
        }
        File jadFile = new File(root, "mjx.jad");
        Files.write(jadFile.toPath(), jad.toString().getBytes(StandardCharsets.UTF_8));

        // Capture has to begin before the host starts, or the MIDlet's first lines would be
        // missed.
        captureConsole();
        final List<String> args = new ArrayList<String>();
        if (memoryRms) {
            // The file store keeps records on disk, where a later start in another JVM can read
            // them, which LifecycleCacheTest relies on.
            args.add("--rms");
            args.add("memory");
        } else {
            // Headless puts "--rms memory" before the given arguments: ask for the file store.
            args.add("--rms");
            args.add("file");
        }
        Collections.addAll(args, "--appclassloader", "system", "--propertiesjad", jadFile.getPath(),
            "com.elravan.mjx.core.MJXMIDlet");
        // This is set before the host thread starts so that AWT never tries to open a display.
        System.setProperty("java.awt.headless", "true");
        // The host runs on its own daemon thread, so start returns at once and the thread does not
        // keep the JVM alive after the tests.
        Thread host = new Thread(() -> org.microemu.app.Headless.main(args.toArray(new String[0])), "host");
        host.setDaemon(true);
        host.start();
        return this;
    }

    private void captureConsole() {
        final PrintStream out = System.out;
        // The replacement stream still echoes every byte to the real stdout, and it collects bytes
        // up to each newline to add one trimmed UTF-8 line to console.
        System.setOut(new PrintStream(new OutputStream() {
            private final ByteArrayOutputStream line = new ByteArrayOutputStream();

            // synchronized keeps bytes written by different threads from mixing inside the shared
            // line buffer.
            public synchronized void write(int b) {
                out.write(b);
                if (b == '\n') {
                    console.add(new String(line.toByteArray(), StandardCharsets.UTF_8).trim());
                    line.reset();
                } else {
                    line.write(b);
                }
            }
        }, true));
    }

    /** Waits for a console line that contains text, and returns it. */
    public String waitFor(String text) {
        // Every line so far is searched, including lines printed before the call, and the first
        // match is returned.
        long end = System.currentTimeMillis() + TIMEOUT;
        while (System.currentTimeMillis() < end) {
            // Iterating a synchronizedList needs its lock, or an add from a printing thread could
            // throw during the loop.
            synchronized (console) {
                for (String line : console) {
                    if (line.contains(text)) {
                        return line;
                    }
                }
            }
            sleep(50);
        }
        fail("no console line with '" + text + "'; console:\n" + String.join("\n", console));
        // Java requires a return here even though fail always throws.
        return null;
    }

    public void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + TIMEOUT;
        // The condition is checked before the clock, so a condition that is already true returns
        // at once even after the deadline.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + "; console:\n" + String.join("\n", console));
            }
            sleep(50);
        }
    }

    public Object global(String name) {
        // Reads a moblet global by name from the running Moblet singleton; the result is null
        // until the script stores the name, which waitForGlobal polls for.
        return Moblet.getInstance().get(name);
    }

    public Object waitForGlobal(final String name) {
        waitUntil("global " + name, () -> global(name) != null);
        return global(name);
    }

    public int layers() {
        // getTopLayerIndex is -1 when no screen is shown, so layers then gives 0.
        return Moblet.getInstance().getTopLayerIndex() + 1;
    }

    /** The pixel at x, y of what the canvas shows, as 0xRRGGBB. */
    public int pixel(int x, int y) {
        // Each call paints the whole canvas into a new image the size of the screen and reads one
        // pixel; the mask drops the alpha byte.
        MainCanvas canvas = MainCanvas.getInstance();
        javax.microedition.lcdui.Image shown =
            javax.microedition.lcdui.Image.createImage(canvas.getWidth(), canvas.getHeight());
        canvas.paint(shown.getGraphics());
        int[] rgb = new int[1];
        shown.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    public void key(int keyCode) {
        MainCanvas.getInstance().keyPressed(keyCode);
    }

    public void pointer(int x, int y) {
        MainCanvas.getInstance().pointerPressed(x, y);
    }

    /** Chooses the top screen's command with this label, as the host does for a softkey. */
    public void command(String label) {
        // getCommands may be null, and then the loop is skipped and the method goes straight to
        // fail.
        java.util.Enumeration e = Moblet.getInstance().getTopLayer().getCommands();
        while (e != null && e.hasMoreElements()) {
            Command c = (Command) e.nextElement();
            if (label.equals(c.getLabel())) {
                MainCanvas.getInstance().commandAction(c, MainCanvas.getInstance());
                return;
            }
        }
        fail("no command " + label);
    }

    public MIDlet midlet() {
        return Moblet.getInstance().midlet;
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // The interrupt flag is restored so the caller's loop or thread can still see it.
            Thread.currentThread().interrupt();
        }
    }
}
