package app.layout;

import com.elravan.mjx.core.CoreException;
import com.elravan.mjx.core.Moblet;
import com.elravan.mjx.core.types.JSUndefined;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Loads images and keeps them in a cache.
 */
public final class ImageLoader
{
  // Cached container
  public static final ImageCache cacheLock = new ImageCache();
  /**
   * Created lazily on the first call to getPlaceholderImage.
   */
  public static Image placeholderImage = null;

  /**
   * Loads an image from url and puts it into the
   * cache keyed with the url.
   *
   * @param url
   *            refers to the image location
   */
  public static AnimatedImage loadImage(String url, Widget handler,
    boolean forceReload, boolean async)
  {
    return loadImageScaled(url, handler, forceReload, async, null, null);
  }

  private static AnimatedImage loadImageScaled(String url, Widget handler,
    boolean forceReload, boolean async, String scalew, String scaleh)
  {
    return loadImageWithOptions(url, handler, forceReload, async,
      scalew, scaleh, null);
  }

  public static AnimatedImage loadImageWithOptions(String url, Widget handler,
    boolean forceReload, boolean async, String scalew, String scaleh,
    Object onError)
  {
    AnimatedImage raw = null;

    // A cache entry holds either a loaded AnimatedImage or the ResourceLoader still fetching it.
    if (url != null && !url.equals(JSUndefined.getInstance().toString())) {
      // Convert url to absolute path if needed
      Url nurl = new Url(url);
      // Relative urls are resolved against the base url, so the cache is keyed by absolute url.
      if (nurl.isRelative()) {
        // Join the base and relative url
        Url nurl2 = Moblet.getInstance().getParsedBaseUrl().resolve(nurl);
        url = nurl2.assemble();
      }

      // Read once: another thread may remove the entry between a key check and a read
      Object draft = cacheLock.get(url);
      if (draft != null) {
        // Element is already in cache
        if (draft != null && draft instanceof AnimatedImage) {
          raw = (AnimatedImage) draft;
        } else {
          // A second request while the image is still loading only adds its handler, and null is
          // returned.
          ResourceLoader wrap = (ResourceLoader) draft;
          // Register the handler with the pending loader
          wrap.addCallback(handler);
        }
      } else {
        // Access the cache table
        RecordStoreCache cache = RecordStoreCache.getInstance();
        // Bytes that are not in the persistent store are downloaded.
        byte[] bin = (byte[]) cache.get(url);
        // Byte-array of the image
        if (bin == null) {
          try {
            DebugLog.log(4,
              "Downloading Image");
            // Open an HTTP request to load the image
            HttpRequest task = new HttpRequest();
            ResourceLoader wrap = new ResourceLoader(task, cacheLock,
              forceReload, async);
            // Register the handler with the pending loader
            wrap.addCallback(handler);
            // Keep the pending loader in the cache
            cacheLock.put(url, wrap);
            task.url = url;
            task.async = true;
            task.onDone = wrap;
            // Errors go to the loader unless the caller passes its own handler.
            task.onError =
              (onError == null) ? wrap
              : onError;
            task.open();
            // Add scale request if set
            if (scalew != null) {
              task.setRequestHeader2("SCALEW", scalew);
            }
            if (scaleh != null) {
              task.setRequestHeader2("SCALEH", scaleh);
            }
            task.send((Object) null);
          } catch (Throwable byt) {
            // Any failure while setting up the request drops the pending loader and is rethrown as a
            // CoreException.
            cacheLock.remove(url);
            throw new CoreException("Failed to call MediaService", byt);
          }
        } else {
          DebugLog.logInfo("Loading " + url + " from cache ...");
          // Leading byte is passed on; the image data follows it
          byte mtype = bin[0];
          // The first byte is a type value, and 0 or less becomes 1. The image data starts at
          // offset 1, so its length is bin.length - 1.
          if (mtype <= 0) {
            mtype = 1;
          }
          // Create a new in-memory image instance.
          Image img =
            Image.createImage(bin, 1, bin.length - 1);
          // Wrap it for the cache
          raw = new AnimatedImage(img, mtype,
            bin.length - 1);
          cacheLock.put(url, raw);
        }
      }
    }

    // null while the image is still downloading. The registered handler is called when it arrives.
    return raw;
  }

  /**
   * Returns a no-image place holder.
   *
   * @return the place holder image
   */
  public static Image getPlaceholderImage()
  {
    DebugLog.log(8,
      "Loading no-Image");

    if (placeholderImage == null) {
      // Drawn once, then reused
      placeholderImage = Image.createImage(16, 16);
      Graphics g = placeholderImage.getGraphics();
      g.setColor(0xff0000);
      // fillRect(0, 0, 15, 15) fills 15 by 15 pixels, while drawRect covers 16 by 16, outlining
      // the whole image.
      g.fillRect(0, 0, 15, 15);
      g.setColor(0x000000);
      g.drawRect(0, 0, 15, 15);
    }
    return placeholderImage;
  }

}
