package com.elravan.mjx.scratch;

import com.elravan.mjx.Harness;
import org.junit.Test;
import java.io.File;
import java.nio.file.Files;
import javax.microedition.lcdui.*;

// i5's temporary variant of ScratchTest: -Ddir (main.mjx + files), -Djad=a|b, -Dpersist, -Dacts=pause,resume,key:-5,sleep:500. Deleted before the end.
public class I5ScratchTest {
    @Test
    public void run() throws Exception {
        org.junit.Assume.assumeTrue(System.getProperty("dir") != null);
        File dir = new File(System.getProperty("dir"));
        Harness h = Harness.withListing(new String(Files.readAllBytes(new File(dir, "main.mjx").toPath())));
        for (File f : dir.listFiles()) if (!f.getName().equals("main.mjx")) h.file(f.getName(), Files.readAllBytes(f.toPath()));
        h.file("main.mjx", new String(Files.readAllBytes(new File(dir, "main.mjx").toPath())).replace("@ORIGIN@", h.standIn.originUrl()));
        String jad = System.getProperty("jad", "").replace("@ORIGIN@", h.standIn.originUrl());
        h.start(System.getProperty("moblet", "main.mjx"), System.getProperty("persist") == null, jad.isEmpty() ? new String[0] : jad.split("\\|"));
        Harness.sleep(Long.getLong("wait", 3000));
        for (String a : System.getProperty("acts", "").split(",")) {
            if (a.isEmpty()) continue;
            System.err.println("ACT " + a);
            if (a.equals("pause")) h.midlet().getClass().getMethod("pauseApp").invoke(h.midlet());
            else if (a.equals("resume")) h.midlet().getClass().getMethod("startApp").invoke(h.midlet());
            else if (a.startsWith("key:")) h.key(Integer.parseInt(a.substring(4)));
            else if (a.startsWith("sleep:")) Harness.sleep(Long.parseLong(a.substring(6)));
            dump(h);
        }
        Harness.sleep(500);
        dump(h);
        System.err.println("RMS " + org.microemu.MIDletBridge.getMicroEmulator().getClass() + " " + org.microemu.app.Config.getRecordStoreManagerClassName() + " " + org.microemu.MIDletBridge.getRecordStoreManager().getClass() + " " + org.microemu.app.Config.getConfigPath());
        for (String l : h.standIn.log()) System.err.println("LOG " + l);
    }
    static void dump(Harness h) {
        try {
            Displayable d = Display.getDisplay(h.midlet()).getCurrent();
            String s = d == null ? "null" : d.getClass().getName();
            if (d instanceof Alert) s += " title=" + ((Alert) d).getTitle() + " type=" + ((Alert) d).getType() + " text=" + ((Alert) d).getString();
            System.err.println("CURRENT " + s + " LAYERS " + h.layers());
        } catch (Throwable t) { System.err.println("DUMP " + t); }
    }
}
