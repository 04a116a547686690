package app.layout;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * AnimatedImage.java
 *
 * This is a container of an image and a few other parameters to be used by the
 * layout engine. The layout engine needs to know how many frames this image
 * has.
 */
public final class AnimatedImage
{
    public Image image;  // underlying animation sprite sheet
    public int frameCount;   // default 1 frame
    public int dataLength; // length of the image data
    public long lastUpdated; // creation time

    /**
     * frames is used as a divisor in drawFrame, so it must not be 0.
     */
    public AnimatedImage( Image image, int frames, int dataLength){
        this.image = image;
        this.frameCount = frames;
        this.dataLength = dataLength;
        this.lastUpdated = System.currentTimeMillis();
    }

    public AnimatedImage(InputStream stream) throws IOException
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte buffer[] = new byte[500];
        int n = -1;

        // Reads the whole stream in 500-byte chunks. The stream is not closed here.
        while((n=stream.read(buffer)) != -1)
        {
            baos.write(buffer, 0, n);
        }

        loadImage(baos.toByteArray());
    }

    // first byte is the frame count, the rest is the image data
    private void loadImage(byte[] data)
    {
        // Only a count of 0 is replaced by 1. Negative counts pass through, unlike in
        // ResourceLoader. An empty stream fails on data[0].
        frameCount = data[0];
        frameCount = (frameCount != 0) ? frameCount : 1;
        dataLength = data.length - 1;
        image = Image.createImage(data, 1, dataLength);
        this.lastUpdated = System.currentTimeMillis();
    }

    public final void drawFrame(final Graphics g, final int frame, final int x, final int y, final int anchor)
    {
        // Frames sit side by side at equal widths. For example, a 300 px sheet with 3 frames gives
        // w = 100, so frame 2 starts at x = 200.
        final int w = image.getWidth() / frameCount;
        final int h = image.getHeight();
        final int frameX = w*frame;

        g.drawRegion(image, frameX, 0, w, h, Sprite.TRANS_NONE, x, y, anchor);
    }
}
