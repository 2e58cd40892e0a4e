/*
 * Static helpers that convert between hex text and bytes, build and parse zero-terminated strings
 * in a named charset, and join or slice byte arrays.
 */
package org.evdevia.util.lang;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class Util
{
   public static final String CHARSET_UTF8 = "UTF-8";

   public static final String CHARSET_ISO88591 = "ISO-8859-1";

   public static final String CHARSET_ASCII = "US-ASCII";

   /**
    * Spaces and a leading "0x" are removed, and then each pair of digits becomes one byte. For
    * example, "0x ff 01" becomes "ff01" and then {-1, 1}. A trailing odd digit is dropped, and a
    * non-hex pair throws NumberFormatException.
    */
   public static byte[] decodeHexstring(final String s)
   {
      StringBuffer buf = new StringBuffer();
      final int n = s.length();

      for (int i = 0; i < n; i++) {
         final char c = s.charAt(i);
         if (c != ' ')
            buf.append(c);
      }

      String s2 = buf.toString();
      if (s2.startsWith("0x"))
         s2 = s2.substring(2);

      int bal = s2.length() / 2;
      byte[] ba = new byte[bal];

      for (int i = 0; i < bal; ++i) {
         String sub = s2.substring((i * 2), (i * 2) + 2);
         ba[i] = u8ToByte(Short.parseShort(sub, 16));
      }

      return ba;
   }

   /**
    * Maps an unsigned value from 0 to 255 onto a signed byte, and any bits above 0xff are ignored.
    * For example, 200 gives a high bit of 0x80 and a low part of 72, so the result is 72 - 128 =
    * -56.
    */
   public static byte u8ToByte(int u)
   {
      final int high = u & 0x80;
      final int low = u & 0x7f;
      byte b = (byte) low;

      if (high > 0)
         b = (byte) (b - 0x80);

      return b;
   }

   public static String asHex(byte[] buf)
   {
      return asHex(buf, " ");
   }

   /**
    * Each byte becomes two lowercase hex digits, with a leading zero when it is below 0x10. The
    * separator goes only between bytes, and a null separator means none. For example, {1, -1}
    * gives "01 ff".
    */
   public static String asHex(byte[] buf, String sep)
   {
      if (buf == null)
         return "null";

      StringBuffer strbuf = new StringBuffer(buf.length * 2);
      int n = buf.length;

      for (int i = 0; i < n; ++i) {
         if ((buf[i] & 0xff) < 0x10)
            strbuf.append("0");

         strbuf.append(Long.toString(buf[i] & 0xff, 16));
         if (i < buf.length - 1 && sep != null)
            strbuf.append(sep);

      }

      return strbuf.toString();
   }

   /**
    * Returns null when the array is null, has one element or fewer, or the charset is unsupported.
    * Otherwise it decodes up to the first zero byte, or the whole array if there is no zero.
    */
   public static String parseZeroTerminatedString(byte[] ba, String charset)
   {
      String s = null;
      try {
         if (ba != null && ba.length > 1) {
            int zi;
            for (zi = 0; zi < ba.length && ba[zi] != 0; ++zi)
               ;
            s = new String(ba, 0, zi, charset);
         }
      } catch (UnsupportedEncodingException e) {
      }

      return s;
   }

   /**
    * A terminating zero is always written, so a null string gives {0}. An unsupported charset also
    * gives {0}, because the text bytes are skipped.
    */
   public static byte[] createZeroTerminatedString(String s, String charset)
   {
      ByteArrayOutputStream baos = new ByteArrayOutputStream(s == null ? 0 : s.length() + 1);
      try {
         if (s != null)
            baos.write(s.getBytes(charset));
      } catch (UnsupportedEncodingException e) {
      } catch (IOException e) {
         // should never happen
      }
      baos.write(0);
      return baos.toByteArray();
   }

   public static String parseZeroTerminatedString(byte[] ba)
   {
      return parseZeroTerminatedString(ba, CHARSET_ASCII);
   }

   public static byte[] createZeroTerminatedString(String s)
   {
      return createZeroTerminatedString(s, CHARSET_ASCII);
   }

   /**
    * Both arrays must be non-null, and the result holds a's bytes followed by b's bytes.
    */
   public static byte[] concat(byte[] a, byte[] b)
   {
      byte[] result = new byte[a.length + b.length];
      System.arraycopy(a, 0, result, 0, a.length);
      System.arraycopy(b, 0, result, a.length, b.length);
      return result;
   }
   
   /**
    * Throws IndexOutOfBoundsException if offset plus length runs past the end of src.
    */
   public static byte[] subArray (byte[] src, int offset, int length) {
      byte[] result = new byte[length];
      System.arraycopy(src, offset, result, 0, length);
      return result;
   }


}
