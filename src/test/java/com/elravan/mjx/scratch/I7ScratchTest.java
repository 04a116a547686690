package com.elravan.mjx.scratch;

import com.elravan.mjx.Harness;
import org.junit.Test;
import java.io.File;
import java.nio.file.Files;

// i7's temporary variant of ScratchTest: serves every file of -Ddir beside main.mjx. Deleted before the end.
public class I7ScratchTest {
    @Test
    public void run() throws Exception {
        org.junit.Assume.assumeTrue(System.getProperty("dir") != null);
        File dir = new File(System.getProperty("dir"));
        Harness h = Harness.withListing("");
        for (File f : dir.listFiles()) h.file(f.getName(), f.getName().endsWith(".png") ? Files.readAllBytes(f.toPath()) : new String(Files.readAllBytes(f.toPath()), "UTF-8").replace("@ORIGIN@", h.standIn.originUrl()).replace("@LOCAL@", h.standIn.originUrl().replace("127.0.0.1", "localhost")).replace("@SECURE@", h.standIn.secureGatewayUrl().replace("/gateway", "")).getBytes("UTF-8"));
        String jad = System.getProperty("jad", "");
        if (System.getProperty("persist") != null) h.start("main.mjx", false, jad.isEmpty() ? new String[0] : jad.split("\\|"));
        else h.start(jad.isEmpty() ? new String[0] : jad.split("\\|"));
        Harness.sleep(Long.getLong("wait", 4000));
        System.err.println("LAYERS " + h.layers());
        for (String l : h.standIn.log()) System.err.println("LOG " + l);
    }
}
