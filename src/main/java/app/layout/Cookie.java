package app.layout;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One cookie. Stored cookies are records of the "MOJAX_COOKIES" store; a record starts with the
 * expiry as a big-endian long, so it can be read without decoding the rest.
 */
public final class Cookie
{
   public String host;
   public String path;
   public String name;
   public String value;
   public boolean secure = false;
   // -1 marks a session cookie
   public long expires = -1;
   // The record id of a stored cookie, -1 when there is none
   public int recordId = -1;

   public final byte[] toBytes() throws IOException
   {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);

      out.writeLong(expires);
      out.writeBoolean(secure);
      out.writeUTF(host == null ? "" : host);
      out.writeUTF(path == null ? "" : path);
      out.writeUTF(name == null ? "" : name);
      out.writeUTF(value == null ? "" : value);
      out.close();
      return bytes.toByteArray();
   }

   public final void readFrom(byte[] record) throws IOException
   {
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));

      expires = in.readLong();
      secure = in.readBoolean();
      host = in.readUTF();
      path = in.readUTF();
      name = in.readUTF();
      value = in.readUTF();
   }

   public static long bytesToLong(byte[] record)
   {
      long result = 0;

      for (int i = 0; i < 8; i++)
         result = (result << 8) | (record[i] & 0xff);
      return result;
   }

   /**
    * The RecordFilter's test: a record that cannot be read never matches.
    */
   public static boolean matchesBytes(byte[] record, Url url)
   {
      try
      {
         Cookie cookie = new Cookie();

         cookie.readFrom(record);
         return cookie.matches(url);
      }
      catch (Exception e)
      {
         return false;
      }
   }

   /**
    * Secure cookies go only over https; the host must be the cookie's domain or lie within it, the
    * cookie's path must start the URL's path, and the cookie must not have expired.
    */
   public final boolean matches(Url url)
   {
      if (secure && !"https".equals(url.getScheme()))
         return false;
      if (host == null || url.host == null)
         return false;

      String h = url.host.toLowerCase();
      String d = host.toLowerCase();

      if (d.startsWith("."))
         d = d.substring(1);
      if (!h.equals(d) && !h.endsWith("." + d))
         return false;

      String p = (url.path == null || url.path.length() == 0) ? "/" : url.path;

      if (path != null && !p.startsWith(path))
         return false;
      return expires == -1 || System.currentTimeMillis() < expires;
   }

   public final void appendHeader(StringBuffer buffer)
   {
      buffer.append(name).append('=').append(value).append(';');
   }
}
