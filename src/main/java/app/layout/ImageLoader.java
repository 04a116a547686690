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
  public static final ImageCache cache = new ImageCache();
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
    boolean deferCallbacks, boolean savePersistentCache)
  {
    return loadImageScaled(url, handler, deferCallbacks, savePersistentCache, null, null);
  }

  private static AnimatedImage loadImageScaled(String url, Widget handler,
    boolean deferCallbacks, boolean savePersistentCache, String scalew, String scaleh)
  {
    return loadImageWithOptions(url, handler, deferCallbacks, savePersistentCache,
      scalew, scaleh, null);
  }

  public static AnimatedImage loadImageWithOptions(String url, Widget handler,
    boolean deferCallbacks, boolean savePersistentCache, String scalew, String scaleh,
    Object onError)
  {
    AnimatedImage image = null;

    // A cache entry holds either a loaded AnimatedImage or the ResourceLoader still fetching it.
    if (url != null && !url.equals(JSUndefined.getInstance().toString())) {
      // Convert url to absolute path if needed
      Url parsedUrl = new Url(url);
      // Relative urls are resolved against the base url, so the cache is keyed by absolute url.
      if (parsedUrl.isRelative()) {
        // Join the base and relative url
        url = Moblet.getInstance().getParsedBaseUrl().resolve(parsedUrl).assemble();
      }

      // Read once: another thread may remove the entry between a key check and a read
      Object cached = cache.get(url);
      if (cached != null) {
        // Element is already in cache
        if (cached != null && cached instanceof AnimatedImage) {
          image = (AnimatedImage) cached;
        } else {
          // A second request while the image is still loading only adds its handler, and null is
          // returned.
          ResourceLoader loader = (ResourceLoader) cached;
          // Register the handler with the pending loader
          loader.addCallback(handler);
        }
      } else {
        // Access the cache table
        RecordStoreCache store = RecordStoreCache.getInstance();
        // Bytes that are not in the persistent store are downloaded.
        byte[] bin = (byte[]) store.get(url);
        // Byte-array of the image
        if (bin == null) {
          try {
            DebugLog.log(4,
              "Downloading Image");
            // Open an HTTP request to load the image
            HttpRequest request = new HttpRequest();
            ResourceLoader loader = new ResourceLoader(request, cache,
              deferCallbacks, savePersistentCache);
            // Register the handler with the pending loader
            loader.addCallback(handler);
            // Keep the pending loader in the cache
            cache.put(url, loader);
            request.url = url;
            request.async = true;
            request.onDone = loader;
            // Errors go to the loader unless the caller passes its own handler.
            request.onError =
              (onError == null) ? loader
              : onError;
            request.open();
            // Add scale request if set
            if (scalew != null) {
              request.setRequestHeader("SCALEW", scalew);
            }
            if (scaleh != null) {
              request.setRequestHeader("SCALEH", scaleh);
            }
            request.send(null);
          } catch (Throwable e) {
            // Any failure while setting up the request drops the pending loader and is rethrown as a
            // CoreException.
            cache.remove(url);
            throw new CoreException("Failed to call MediaService", e);
          }
        } else {
          DebugLog.logInfo("Loading " + url + " from cache ...");
          // Leading byte is passed on; the image data follows it
          byte frames = bin[0];
          // The first byte is the frame count, and 0 or less becomes 1. The image data starts at
          // offset 1, so its length is bin.length - 1.
          if (frames <= 0) {
            frames = 1;
          }
          // Create a new in-memory image instance.
          Image img =
            Image.createImage(bin, 1, bin.length - 1);
          // Wrap it for the cache
          image = new AnimatedImage(img, frames,
            bin.length - 1);
          cache.put(url, image);
        }
      }
    }

    // null while the image is still downloading. The registered handler is called when it arrives.
    return image;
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
