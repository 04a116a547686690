/*
 * Runs one moblet that records its runs through a Cache entry, with its record store on disk under
 * a temporary user.home. The listing prints run plus Cache's k and then sets k to x, prints
 * installed from onInstall, and offers Restart, Reload and Reinstall commands. The tests run in
 * name order on one harness. The first start downloads and installs, a second JVM started on the
 * same JAD and home sees the cached code and x, and the commands reload from the cache or download
 * again, counted by gateway GET lines.
 */
package com.elravan.mjx.jobs;

import static com.elravan.mjx.jobs.LifecycleKit.after;
import static com.elravan.mjx.jobs.LifecycleKit.count;
import static com.elravan.mjx.jobs.LifecycleKit.requests;
import static org.junit.Assert.assertEquals;

import com.elravan.mjx.Harness;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 2 and 3 with RecordStores on disk (MicroEmulator keeps them in ~/.microemulator, here a
 * temporary user.home): the first start installs, a second start in a JVM of its own runs the
 * cached code; restart and reinstall(false) reload from the cache, reinstall(true) downloads again.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LifecycleCacheTest {
    /**
     * Each cmd names a command whose code follows the label of the same name, and inst is stored
     * as onInstall.
     */
    static final String LISTING = LifecycleKit.expand("func inst|store 'onInstall'"
        + "|new 'Screen' 0|store 's'|cmd Restart|cmd Reload|cmd Reinstall|load 's'|gcall 'show' 1"
        + "|str 'run '|load 'Cache'|get 'k'|add|print|load 'Cache'|str 'x'|set 'k'|end"
        + "|inst:|str 'installed'|print|ret|Restart:|gcall 'restart' 0|ret"
        + "|Reload:|false|gcall 'reinstall' 1|ret|Reinstall:|true|gcall 'reinstall' 1|ret");
    static final String GET = "GATEWAY GET http://127.0.0.1:";

    static File home;
    static Harness h;

    @BeforeClass
    public static void start() throws Exception {
        home = Files.createTempDirectory("mjx-home").toFile();
        // user.home has to point at the temporary home before the host starts, because the
        // emulator keeps its on-disk stores under it.
        System.setProperty("user.home", home.getPath());
        // false selects the file record store, so the records survive for the second JVM in j02b.
        h = Harness.withListing(LISTING).start("main.mjx", false);
        h.waitFor("run ");
    }

    @AfterClass
    public static void clean() throws Exception {
        // Reverse order puts the deepest paths first, so files are deleted before their
        // directories.
        Files.walk(home.toPath()).sorted(Collections.reverseOrder()).forEach(p -> p.toFile().delete());
    }

    @Test
    public void j02aFirstStartDownloadsAndRunsOnInstall() {
        h.waitFor("installed");
        assertEquals(1, requests(h, GET));
        // The Cache has no k on the first run, so run Undefined is printed exactly once.
        assertEquals(1, count(h, 0, "run Undefined"));
        // Polling waits for the emulator to write the cache to disk instead of racing that write.
        h.waitUntil("the store on disk", () -> new File(home, ".microemulator/suite-null/MJX_CACHE.rs").isFile());
    }

    @Test
    public void j02bSecondStartRunsTheCachedCodeWithoutInstall() throws Exception {
        // The second start runs in a new JVM, because only one MIDlet runs per JVM, and it uses
        // the same classpath, JAD, home and file record store.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
            "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"), "org.microemu.app.Headless",
            "--rms", "file", "--appclassloader", "system", "--propertiesjad", new File(h.root, "mjx.jad").getPath(),
            "com.elravan.mjx.core.MJXMIDlet").redirectErrorStream(true).start();
        final List<String> out = Collections.synchronizedList(new ArrayList<String>());
        // A reader thread copies the child's merged output into out, so waitUntil can poll it and
        // the child never blocks on a full pipe.
        Thread reader = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                for (String line; (line = r.readLine()) != null; ) {
                    out.add(line.trim());
                }
            } catch (Exception e) {
                // the process ended
            }
        });
        reader.start();
        try {
            // run x shows that the Cache value written by the first start was read back from disk.
            h.waitUntil("the second start's run", () -> out.contains("run x"));
            // The extra second gives a late installed line time to appear before the check that
            // there is none.
            Harness.sleep(1000);
            assertEquals(out.toString(), false, out.contains("installed"));
            assertEquals(1, requests(h, GET));
        } finally {
            // The child is killed and the reader is given up to five seconds to finish, even when
            // an assertion has failed.
            p.destroy();
            reader.join(5000);
        }
    }

    @Test
    public void j03RestartAndReinstallFalseReloadFromCacheReinstallTrueDownloads() {
        // The console size serves as a mark, so that earlier run x lines do not count for after.
        int m = h.console.size();
        h.command("Restart");
        after(h, m, "run x");
        m = h.console.size();
        h.command("Reload");
        after(h, m, "run x");
        // Reload calls reinstall(false), and the request count stays at 1.
        assertEquals(1, requests(h, GET));
        // m is not moved here, so this after finds run Undefined, a line that only the reinstall
        // can print.
        h.command("Reinstall");
        after(h, m, "run Undefined"); // Cache emptied with the code
        assertEquals(2, requests(h, GET));
        // onInstall ran only at the first start, and the reinstall downloaded again without
        // printing installed.
        assertEquals(1, count(h, 0, "installed"));
    }

    @Test(timeout = 60000) // hung: renderFrame's flush waited for a splash paint waiting for renderFrame
    public void j03bRestartsWhileTheSplashRepaintsDoNotHang() {
        // A painter thread keeps calling repaint and renderFrame from another thread while twenty
        // restarts run, and all of them must finish within the one-minute limit.
        Thread painter = new Thread(() -> {
            while (!Thread.interrupted()) {
                // as DebugLog does while the splash is up, and as timers and commands do
                app.layout.MainCanvas.getInstance().repaint();
                app.layout.MainCanvas.getInstance().renderFrame();
            }
        });
        painter.start();
        try {
            for (int i = 0; i < 20; i++) {
                int m = h.console.size();
                h.command("Restart");
                after(h, m, "run x");
                // Each round waits for the single screen to come back before the next restart.
                h.waitUntil("the screen", () -> h.layers() == 1);
            }
        } finally {
            // The interrupt ends the painter's loop, also when a round fails.
            painter.interrupt();
        }
    }
}
