package app.layout;

import com.elravan.mjx.core.Moblet;

import javax.microedition.lcdui.Image;

public final class ImageUtil {

  // Gets the pixels of the image's clipped area in 0xAARRGGBB ARGB format (8 bits of alpha).
  public static int[] getPixels (Image image, int x, int y, int w, int h) {
    // A negative w * h throws here, outside the try.
    int[] buf = new int[w * h];

    try {
      // On failure the warning is shown and the zero-filled buffer is still returned.
      image.getRGB(buf, 0, w, x, y, w, h);
    } 
    catch (Exception e) {
      Moblet.getInstance().confirm(e.getClass().getName() + " getPixels failed x:" + x + " y:" + y + " w:" + w + " h:" + h);
    }

    return buf;
  }

  // Apply alpha to ARGB image pixels.
  public static void applyAlpha (int[] imgdata, int alpha/*0-255*/) {
    if (imgdata == null) return;

    int l = imgdata.length;

    for (int i=0; i < l; ++i) {
      if ((imgdata[i] >> 24 & 0xff) <= 0) continue; // a transparent pixel stays transparent.

      imgdata[i] &= 0x00ffffff;  // strip the original alpha
      // alpha is meant to be 0-255; 0 leaves the pixel fully transparent.
      if (alpha > 0) imgdata[i] += (alpha << 24); 
    }
  }
}
