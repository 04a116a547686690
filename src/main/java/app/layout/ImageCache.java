/*
 * Keeps a Hashtable that also tracks the total dataLength and the count of the AnimatedImage
 * values it holds; values of other types are stored but not counted. The byte and count limits are
 * read once from Moblet properties. get stamps an image's lastUpdated time. put adjusts the totals
 * and then evicts the least recently read images until both limits hold again, sparing the key
 * just added. remove takes an image back out of the totals.
 */
package app.layout;

import com.elravan.mjx.core.Moblet;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final
class ImageCache
  extends Hashtable
{
  //---
  static
  {
    // An absent or non-numeric property leaves the limit at 0, which isOverLimit treats as no
    // limit for that measure.
    try {
      final String value;
      if ((value = (String)Moblet.getInstance().get("MJX-Max-Image-Count")) != null) {
        maxImageCount = Integer.parseInt(value);
      }
    } catch (Exception e) { }
    try {
      final String value;
      if ((value = (String)Moblet.getInstance().get("MJX-Max-Image-Bytes")) != null) {
        maxImageBytes = Integer.parseInt(value);
      }
    } catch (Exception e) { }
  }

  //---
  private static int maxImageCount;
  private static int maxImageBytes;

  //---
  private int imageBytes;
  private int imageCount;

  //---
  public final synchronized void
  clear()
  {
    super.clear();
    imageBytes = 0;
    imageCount = 0;
  }

  //---
  public final synchronized Object
  get(final Object key)
  {
    final Object item = super.get(key);
    if (item instanceof AnimatedImage) {
      AnimatedImage image = (AnimatedImage)item;
      // This stamp decides eviction order: images read most recently are evicted last.
      image.lastUpdated = System.currentTimeMillis();
    }
    return item;
  }

  //---
  public final synchronized Object
  put(final Object key, final Object value)
  {
    // Hashtable.put returns the value it replaced, so replacing a 300-byte image with a 500-byte
    // one nets +200 bytes with the count unchanged.
    final Object result = super.put(key, value);
    if (result instanceof AnimatedImage) {
      // the replaced image leaves the totals
      imageBytes -= ((AnimatedImage)result).dataLength;
      imageCount--;
    }
    if (value instanceof AnimatedImage) {
      final AnimatedImage image = (AnimatedImage)value;
      imageBytes += image.dataLength;
      imageCount++;
      evictIfNeeded(key);
    }
    return result;
  }

  //---
  public final synchronized Object
  remove(final Object key)
  {
    final Object item = super.remove(key);
    if (item instanceof AnimatedImage) {
      final AnimatedImage image = (AnimatedImage)item;
      imageBytes -= image.dataLength;
      imageCount--;
    }
    return item;
  }

  //---- If we are over the vm limit, lets get rid of some!
  private void
  evictIfNeeded(final Object key)
  {
    if (isOverLimit()) {
      // first create sorted list (by last access time) of existing elements
      Vector vector = sortedEntries();
      // remove entries until we're under limit
      while (isOverLimit() && vector.size() > 0) {
        final MapEntry me = (MapEntry)vector.elementAt(0);
        vector.removeElementAt(0);

        // don't remove what we just added
        if (!me.key.equals(key)) {
          // This goes through this class's remove, which lowers the totals that isOverLimit checks
          // again.
          remove(me.key);
        }
      }
    }
  }

  //---
  private Vector
  sortedEntries()
  {
    Vector vector = new Vector(size()); // assume most all are images
    for (Enumeration e = keys(); e.hasMoreElements(); ) {
      MapEntry newEntry;
      Object key = e.nextElement();
      // read without touching the access time we sort on
      Object obj = super.get(key);
      if (obj instanceof AnimatedImage) {
        AnimatedImage image = (AnimatedImage)obj;
        newEntry = new MapEntry(key, image);
      } else {
        continue;
      }

      // binary search for insertion point on lastUpdated
      int idx = 0;
      int upper = vector.size() - 1;
      int lower = 0;
      while (lower <= upper)
      {
        idx = (lower + upper) >> 1;
        MapEntry me = (MapEntry)vector.elementAt(idx);
        int comp = (int)(me.image.lastUpdated - newEntry.image.lastUpdated);
        if (comp < 0) {
          lower = idx + 1;
        }
        else if (comp > 0) {
          upper = idx - 1;
        }
        else {
          // found one already, set equal
          break;
        }
      }

      // insert in sort order
      vector.insertElementAt(newEntry, lower);
    }
    return vector;
  }

  //---
  private boolean isOverLimit()
  {
    // A limit of zero or below turns that check off.
    if ((maxImageBytes > 0 && imageBytes > maxImageBytes) ||
        (maxImageCount > 0 && imageCount > maxImageCount))
    {
       return true;
    }
    return false;
  }

  private final
  class MapEntry
  {
    public MapEntry(Object key, AnimatedImage image)
    {
      this.key = key;
      this.image = image;
    }

    public Object key;
    public AnimatedImage image;
  }
}
