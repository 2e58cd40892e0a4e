/*
 * Wraps another input stream and passes every byte that a read call returns into a Checksum, so
 * the checksum covers exactly the data the caller has read. The stream never resets the checksum,
 * so callers call getChecksum() after reading to get the result. Mark, reset and skip are refused,
 * and no bytes can reach the caller without going through the checksum.
 */
package org.evdevia.optional.util.zip;

import java.io.IOException;
import java.io.InputStream;

public class CheckedInputStream extends java.io.InputStream
{

   // ---------------- Fields ----------------

   private final InputStream in;

   private final Checksum cksum;


   // ---------------- Constructor(s) ----------------

   public CheckedInputStream(InputStream in, Checksum cksum)
   {
      this.in = in;
      this.cksum = cksum;
   }

   public Checksum getChecksum()
   {
      return cksum;
   }


   // ---------------- InputStream var methods ----------------

   public boolean markSupported()
   {
      return false;
   }

   public void mark(int readlimit)
   {
   }

   public void reset() throws IOException
   {
      // markSupported() returns false and mark() does nothing, so reset() fails on every call.
      throw new IOException("reset() not supported for class: " + this.getClass().getName());
   }


   // ---------------- InputStream methods ----------------

   public int read() throws java.io.IOException
   {
      // A return of -1 means end of stream, and it must not be fed to the checksum as a byte.
      int v = in.read();
      if (v != -1)
         cksum.update(v);
      return v;
   }

   public int read(byte[] b, int off, int len) throws java.io.IOException
   {
      // Only the nRead bytes actually filled are checksummed. For example, with len 100 and nRead
      // 40, only b[off] to b[off+39] are added.
      int nRead = in.read(b, off, len);
      if (nRead != -1)
         cksum.update(b, off, nRead);
      return nRead;
   }

   public int read(byte b[]) throws IOException
   {
      int nRead = in.read(b);
      if (nRead != -1)
         cksum.update(b, 0, nRead);
      return nRead;
   }

   public long skip(long n) throws IOException
   {
      // Skipping is refused because skipped bytes would leave the checksum without ever being
      // read.
      throw new IOException("skip(long n) not supported for class: " + this.getClass().getName());
   }

   public int available() throws IOException
   {
      return in.available();
   }

   public void close() throws IOException
   {
      in.close();
   }

   public String toString()
   {
      return in.toString();
   }

}
