/*
 * Record filter that keeps only the stored cookie records matching a given URL during an
 * enumeration.
 */
package app.layout;

import javax.microedition.rms.RecordFilter;

public final class CookieFilter implements RecordFilter
{
   private Url origin;
   
   public CookieFilter(Url origin)
   {
      this.origin = origin;
   }
   
   public final boolean matches(byte[] bytes)
   {
      return Cookie.matchesBytes(bytes, origin);
   }
}
