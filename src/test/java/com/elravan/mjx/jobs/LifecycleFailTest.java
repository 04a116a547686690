/*
 * Starts a harness on missing.mjx, which the document root does not hold, and checks that
 * installing ends in an error Alert that carries the 404, with no screen shown.
 */
package com.elravan.mjx.jobs;

import static org.junit.Assert.assertEquals;

import com.elravan.mjx.Harness;

import javax.microedition.lcdui.AlertType;

import org.junit.Test;

/** Job 1's mistake: a moblet URL that answers 404 ends the splash with an error Alert. */
public class LifecycleFailTest {
    @Test
    public void missingMobletReachesMobletErrorFromTheLoadThread() throws Exception {
        Harness h = Harness.withListing("end");
        h.start("missing.mjx", true);
        h.waitUntil("the install error", () -> LifecycleKit.alert(h) != null
            && LifecycleKit.alert(h).getString().startsWith("[-1] Failed to Install"));
        assertEquals(AlertType.ERROR, LifecycleKit.alert(h).getType());
        assertEquals("[-1] Failed to Install, Error [404]: Not Found", LifecycleKit.alert(h).getString());
        assertEquals(0, h.layers());
    }
}
