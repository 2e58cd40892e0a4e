/*
 * Checks that CheckedInputStream passes every byte it reads to its Checksum, through both
 * single-byte and array reads. The result is compared with java.util.zip.CRC32 run over the same
 * 11 bytes. A separate check expects skip to fail with an IOException.
 */
package org.evdevia.optional.util.zip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.zip.CRC32;

import org.junit.Test;

public class CheckedInputStreamTest
{
   private static final byte[] DATA = "hello world".getBytes();

   /**
    * Adapts the JDK's CRC32 to the project's Checksum interface, with each method delegating to
    * it.
    */
   private static Checksum crc32()
   {
      final CRC32 crc = new CRC32();
      return new Checksum()
      {
         public void update(int b)
         {
            crc.update(b);
         }

         public void update(byte[] b, int off, int len)
         {
            crc.update(b, off, len);
         }

         public long getValue()
         {
            return crc.getValue();
         }

         public void reset()
         {
            crc.reset();
         }
      };
   }

   @Test
   public void everyByteReadReachesTheChecksum() throws IOException
   {
      final CRC32 expected = new CRC32();
      expected.update(DATA);

      CheckedInputStream in = new CheckedInputStream(new ByteArrayInputStream(DATA), crc32());
      // One single-byte read, then reads of up to 3 bytes at offset 1 of a 4-byte buffer. This
      // checks that the offset is honoured: 1 + 3 + 3 + 3 + 1 bytes.
      in.read();
      while (in.read(new byte[4], 1, 3) != -1)
         ;
      assertEquals(expected.getValue(), in.getChecksum().getValue());

      in = new CheckedInputStream(new ByteArrayInputStream(DATA), crc32());
      // A fresh stream tests the read(byte[]) overload.
      while (in.read(new byte[4]) != -1)
         ;
      assertEquals(expected.getValue(), in.getChecksum().getValue());

      try {
         // The stream is at its end, yet skip must still throw instead of returning quietly.
         in.skip(1);
         fail();
      } catch (IOException e) {
      }
   }
}
