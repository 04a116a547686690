package com.elravan.mjx.scratch;

import com.elravan.mjx.Harness;
import org.junit.Test;

public class ScratchTest {
    @Test
    public void hello() throws Exception {
        org.junit.Assume.assumeTrue(System.getProperty("listing") != null);
        String listing = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(System.getProperty("listing", "/tmp/hello.mjx"))));
        Harness h = Harness.withListing(listing).start();
        Harness.sleep(Long.getLong("wait", 4000));
        System.err.println("LAYERS " + h.layers());
        for (java.util.Map.Entry<Thread,StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) { if (System.getProperty("dump")==null) break; System.err.println("THREAD " + e.getKey().getName()); for (StackTraceElement t : e.getValue()) System.err.println("   " + t); }
        for (String l : h.standIn.log()) System.err.println("LOG " + l);
    }
}
