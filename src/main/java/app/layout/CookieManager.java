/*
 * Keeps cookies for the app. setCookie parses a semicolon-separated cookie string against the
 * request URL: cookies with an expiry go to the MOJAX_COOKIES record store, and the rest go to a
 * static in-memory list. getCookies builds a string for a URL from both kinds through findCookies,
 * which first calls purgeExpired to delete stored records whose expiry has passed. All state is
 * static: the lazily opened store, the session list and nextExpiry. nextExpiry lets purgeExpired
 * skip scanning the store until the earliest known expiry is reached.
 */
package app.layout;

import com.elravan.mjx.core.CoreException;
import com.elravan.mjx.util.StringTokenizer;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class CookieManager
{
   /**
    * The index in this array is the Calendar.MONTH value, with JAN at 0, so indexOfMonth's result
    * can be set on the calendar directly.
    */
   private static final String[] MONTHS = new String[]
   {
      "JAN", "FEB", "MAR", "APR", "MAY", "JUN",
      "JUL", "AUG", "SEP", "OCT", "NOV", "DEC"
   };
   
   // Cookies without an expiry date are only kept in memory
   private static final Vector sessionCookies = new Vector(10);
   // Earliest known expiry time of a stored cookie, 0 when unknown
   private static long nextExpiry;
   private static RecordStore store;
   
   /**
    * Starts from the URL's host and path, then lets attributes override them. For 'id=42;
    * path=/app; secure' the tokens give name 'id', value '42', path '/app' and secure set.
    */
   public static void setCookie(String url, String value)
   {
      Url uri = new Url(url);
      Cookie cookie = new Cookie();
      cookie.host = uri.host;
      cookie.path = uri.path;
      
      StringTokenizer tokenizer = new StringTokenizer(value, ";");
      while (tokenizer.hasMoreElements())
      {
         String token = tokenizer.nextToken();
         
         if (token.trim().toLowerCase().equals("secure"))
            cookie.secure = true;
         else 
         {
            int pos = token.indexOf('=');
   
            // A token with no '=', or one that starts with '=', is ignored. Attribute names are
            // trimmed and matched case-insensitively, but values keep any spaces after '='.
            if (pos > 0)
            {
               String name = token.substring(0, pos).trim();
               String itemValue = token.substring(pos + 1);
               
               if (name.toLowerCase().equals("domain"))
               {
                  // A domain attribute is taken only when the request host lies in that domain;
                  // otherwise the URL's host stays.
                  if (domainMatches(uri.host, itemValue))
                     cookie.host = itemValue;
               }
               else if (name.toLowerCase().equals("path"))
                  cookie.path = itemValue;
               else if (name.toLowerCase().equals("expires"))
                  cookie.expires = parseExpires(itemValue).getTime();
               else
               {
                  // Any other pair becomes the cookie's name and value, so if several appear the
                  // last one wins.
                  cookie.name = name;
                  cookie.value = itemValue;
               } 
            } 
         } 
      } 
      
      if (cookie.expires != -1)
         saveCookie(uri, cookie);
      else
      {
         // A session cookie of the same name for this URL is replaced, as saveCookie does.
         for (int i = sessionCookies.size() - 1; i >= 0; --i)
         {
            // Walking from the end means a removal only shifts elements already checked.
            // String.valueOf turns a null stored name into text, so equals does not throw.
            Cookie entry = (Cookie)sessionCookies.elementAt(i);
            if (String.valueOf(entry.name).equals(cookie.name) && entry.matches(uri))
               sessionCookies.removeElementAt(i);
         }
         sessionCookies.addElement(cookie);
      }
   }
   
   private static boolean domainMatches(String host, String domain)
   {
      if (host == null || domain == null)
         return false;
      
      String h = host.toLowerCase();
      String d = domain.trim().toLowerCase();
      
      if (d.startsWith("."))
         d = d.substring(1);
      
      if (d.length() == 0)
         return false;
      
      return h.equals(d) || h.endsWith("." + d);
   }
   
   /**
    * Expects 'weekday, day-MON-year hh:mm:ss' or 'weekday, day MON year hh:mm:ss' and reads it as
    * GMT; anything after the time is ignored. Absent parts keep the current date and time,
    * milliseconds included.
    */
   private static Date parseExpires(String string)
   {
      TimeZone gmt = TimeZone.getTimeZone("GMT");
      Calendar calendar = Calendar.getInstance(gmt);
      // Everything up to and including the comma, the weekday, is dropped.
      int index = string.indexOf(',');
      
      if (index != -1)
         string = string.substring(index + 1).trim();
      
      StringTokenizer tokenizer = new StringTokenizer(string, " ");
         
      if (tokenizer.hasMoreTokens())
      {
         String date = tokenizer.nextToken();
         
         // 'day MON year' has spaces where 'day-MON-year' has dashes.
         if (date.indexOf('-') == -1)
            for (int ii = 0; ii < 2 && tokenizer.hasMoreTokens(); ++ii)
               date = date + "-" + tokenizer.nextToken();
         // Joining up to two following tokens turns 'd MON y hh:mm:ss' into the date 'd-MON-y' and
         // leaves the time as the next token.
         parseDateParts(calendar, date);
      }
         
      // Only the token after the date is read as the time, so a trailing zone name is never looked
      // at.
      if (tokenizer.hasMoreTokens())
         parseTimeParts(calendar, tokenizer.nextToken());
         
      return calendar.getTime();
   }
   
   /**
    * Fills day, month and year in that order from '-'-separated parts. An unrecognised month name
    * leaves the month as it was, and a missing part leaves its field unchanged.
    */
   private static void parseDateParts(Calendar calendar, String string)
   {
      StringTokenizer tokenizer = new StringTokenizer(string, "-");
      
      setCalendarField(calendar, Calendar.DAY_OF_MONTH, tokenizer);
      
      if (tokenizer.hasMoreTokens())
      {
         int index = indexOfMonth(MONTHS, tokenizer.nextToken());
         
         if (index != -1)
            calendar.set(Calendar.MONTH, index);
      } 
      
      setCalendarField(calendar, Calendar.YEAR, tokenizer);
   }
   
   private static void parseTimeParts(Calendar calendar, String string)
   {
      StringTokenizer tokenizer = new StringTokenizer(string, ":");
      
      setCalendarField(calendar, Calendar.HOUR_OF_DAY, tokenizer);
      setCalendarField(calendar, Calendar.MINUTE, tokenizer);
      setCalendarField(calendar, Calendar.SECOND, tokenizer);
   }
   
   /**
    * Consumes one token if present. A non-numeric token makes Integer.parseInt throw
    * NumberFormatException, which nothing here catches, so it reaches the caller of setCookie.
    */
   private static void setCalendarField(
      Calendar calendar,
      int field,
      StringTokenizer tokenizer
   )
   {
      if (tokenizer.hasMoreTokens())
         calendar.set(field, Integer.parseInt(tokenizer.nextToken()));
   }
   
   /**
    * Returns the appendHeader output of every matching cookie, stored ones first and session ones
    * after, or an empty string when none match.
    */
   public static String getCookies(String url)
   {
      StringBuffer buffer = new StringBuffer();
      
      try
      {
         Vector cookies = findCookies(new Url(url));
         
         for (Enumeration list = cookies.elements(); list.hasMoreElements();)
            ((Cookie)list.nextElement()).appendHeader(buffer);
      }
      catch (RecordStoreFullException e)
      {
         throw new CoreException("Failed to get cookie, RMS Full");
      }
      catch (RecordStoreNotFoundException e)
      {
      }
      catch (RecordStoreException e)
      {
         throw new CoreException("Failed to get cookie, Unknown Error", e);
      }
      catch (IOException e)
      {
         throw new CoreException("Failed to get cookie, Unknown Error", e);
      } 
         
      return buffer.toString();
   }
   
   /**
    * Each stored cookie keeps its recordId so saveCookie can overwrite that record. Session
    * cookies are added afterwards, each tested with Cookie.matches.
    */
   private static Vector findCookies(Url url)
      throws 
         RecordStoreFullException, 
         RecordStoreException, 
         IOException
   {
      Vector results = new Vector();
      
      // Purging first keeps expired records out of the result.
      purgeExpired();
      
      RecordStore rs = openStore();
            
      if (rs != null)
      {
         RecordEnumeration enumeration = 
            rs.enumerateRecords(new CookieFilter(url), null, false);

         while (enumeration.hasNextElement())
         {
            int id = enumeration.nextRecordId();
            Cookie cookie = new Cookie();
            cookie.recordId = id;
            cookie.readFrom(rs.getRecord(id));
            results.addElement(cookie);
         } 
      } 
      
      for (Enumeration list = sessionCookies.elements(); list.hasMoreElements();)
      {
         Cookie cookie = (Cookie)list.nextElement();

         if (cookie.matches(url))
            results.addElement(cookie);
      } 

      return results;
   } 
   
   /**
    * Overwrites the stored cookie with the same name among those matching the URL, or else adds a
    * new record, then lowers nextExpiry if this cookie expires sooner. Store failures are rethrown
    * as CoreException.
    */
   private static void saveCookie(Url url, Cookie cookie)
   {
      try
      {
         int recordId = -1;

         purgeExpired();
         
         Vector cookies = findCookies(url);
         
         for( Enumeration list = cookies.elements(); list.hasMoreElements();)
         {
            Cookie entry = (Cookie)list.nextElement();
            
            // If several entries share the name, the last one's record id is used.
            if (entry.name.equals(cookie.name))
               recordId = entry.recordId;
         } 
      
         RecordStore rs = openStore();
         
         if (rs != null)
         {
            byte[] data = cookie.toBytes();
         
            if (recordId != -1)
               rs.setRecord(recordId, data, 0, data.length);
            else
               rs.addRecord(data, 0, data.length);
         } 
         
         if (nextExpiry == 0 || cookie.expires < nextExpiry)
            nextExpiry = cookie.expires;
      }
      catch (RecordStoreFullException e)
      {
         throw new CoreException("Failed to store cookie, RMS Full");
      }
      catch (RecordStoreNotFoundException e)
      {
         throw new CoreException("Failed to store cookie, RecordStore not found");
      }
      catch (RecordStoreException e)
      {
         throw new CoreException("Failed to store cookie, Unknown Error", e);
      }
      catch (IOException e)
      {
         throw new CoreException("Failed to store cookie, Unknown Error", e);
      } 
   } 
   
   private static void purgeExpired()
      throws RecordStoreFullException, RecordStoreException
   {
      // The full scan runs when no expiry is known or the earliest known one has passed. It
      // deletes each record whose expiry, read from its bytes by Cookie.bytesToLong, has been
      // reached, and lowers nextExpiry to any earlier one still live.
      if (nextExpiry == 0 || System.currentTimeMillis() >= nextExpiry)
      {
         RecordStore rs = openStore();
         RecordEnumeration enumeration = rs.enumerateRecords(null, null, false);

         while (enumeration.hasNextElement())
         {
            int id = enumeration.nextRecordId();
            long expiry = Cookie.bytesToLong(rs.getRecord(id));
            
            if (System.currentTimeMillis() >= expiry)
               rs.deleteRecord(id);
            else if (nextExpiry == 0 || expiry < nextExpiry)
               nextExpiry = expiry;
         } 
      } 
   } 
   
   private static RecordStore openStore()
      throws RecordStoreFullException, RecordStoreException
   {
      // Opened once with create set to true, so the first call creates the store and later calls
      // reuse the same handle.
      if (store == null)
         store = RecordStore.openRecordStore("MOJAX_COOKIES", true);
         
      return store;
   }
   
   /**
    * Case-insensitive: 'Nov' is uppercased to 'NOV' and returns 10; -1 when no entry matches.
    */
   private static int indexOfMonth(String[] list, String text)
   {
      String value = text.toUpperCase();
      int result = -1;

      for (int ii = 0; ii < list.length; ++ii)
         if (list[ii].equals(value))
         {
            result = ii;
            break;
         }

      return result;
   } 
}
