/*
 * Tests Util's hex and zero-terminated string helpers in both directions, plus concat, subArray
 * and u8ToByte.
 */
package org.evdevia.util.lang;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UtilTest
{
   @Test
   public void hexBothWays()
   {
      // An "0x" prefix, spaces and either letter case are accepted; 0xff and 0x80 become the
      // negative bytes -1 and -128.
      assertArrayEquals(new byte[] { 1, -1, -128, 127 }, Util.decodeHexstring("0x01 ff 80 7F"));
      // A trailing single digit is dropped, leaving just 0x1f.
      assertArrayEquals(new byte[] { 0x1f }, Util.decodeHexstring("0x1f 2"));
      // By default the output is lowercase, with bytes separated by one space; the second form
      // uses the given separator.
      assertEquals("01 ff 80 7f", Util.asHex(new byte[] { 1, -1, -128, 127 }));
      assertEquals("0aff", Util.asHex(new byte[] { 10, -1 }, ""));
      // 200 maps to 200 - 256 = -56.
      assertEquals(-56, Util.u8ToByte(200));
   }

   @Test
   public void zeroTerminatedStringsBothWays() throws Exception
   {
      final byte[] utf8 = Util.createZeroTerminatedString("gr\u00fcn", Util.CHARSET_UTF8);
      // The UTF-8 bytes of the string followed by one zero byte, from the one-byte array.
      assertArrayEquals(Util.concat("gr\u00fcn".getBytes("UTF-8"), new byte[1]), utf8);
      assertEquals("gr\u00fcn", Util.parseZeroTerminatedString(utf8, Util.CHARSET_UTF8));
      assertArrayEquals(new byte[] { 'a', 'b', 0 }, Util.createZeroTerminatedString("ab"));
      // Parsing stops at the first zero, so the trailing 'c' is ignored.
      assertEquals("ab", Util.parseZeroTerminatedString(new byte[] { 'a', 'b', 0, 'c' }));
      // Offset 1 and length 2 give 'b' and the zero.
      assertArrayEquals(new byte[] { 'b', 0 }, Util.subArray(new byte[] { 'a', 'b', 0, 'c' }, 1, 2));
   }
}
