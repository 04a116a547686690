/*
 * Starts the example moblet from the stubs directory through Harness, with its data file and image
 * served by the origin. It checks that one screen shows, that the label took its text from
 * data.xml, that the gateway served main.mjx, and that the label's background reaches the canvas.
 */
package com.elravan.mjx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.layout.MainCanvas;
import app.layout.TextBox2;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** The README's example moblet starts from an empty cache, through the gateway, and shows. */
public class ExampleStartTest {
    @Test
    public void exampleIsFetchedThroughTheGatewayAndShown() throws Exception {
        File www = new File("stubs/www");
        Harness h = Harness.withListing(new String(Files.readAllBytes(new File(www, "example.mjx").toPath()), "UTF-8"));
        h.file("data.xml", Files.readAllBytes(new File(www, "data.xml").toPath()));
        h.file("dot.png", Files.readAllBytes(new File(www, "dot.png").toPath()));
        h.start();

        h.waitFor("example shown");
        h.waitFor("data.xml read");
        assertEquals(1, h.layers());
        assertEquals("Hello from data.xml", ((TextBox2) h.global("label")).text);
        assertTrue(h.standIn.log().toString(),
            h.standIn.log().toString().contains("/main.mjx override=application/x-mojax -> 200"));

        // The label's background colour (#204080) is on the canvas
        MainCanvas.getInstance().renderFrame();
        // Every fourth column of the top-left 60 by 60 square is sampled, and a single pixel in
        // the label colour is enough to pass.
        int found = 0;
        for (int y = 0; y < 60; y++) {
            for (int x = 0; x < 60; x += 4) {
                if (h.pixel(x, y) == 0x204080) found++;
            }
        }
        assertTrue("label background not drawn", found > 0);
    }
}
