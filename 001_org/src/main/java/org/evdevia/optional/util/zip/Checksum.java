/*
 * A running checksum: update() feeds it bytes, getValue() reads it and reset() starts over.
 */
package org.evdevia.optional.util.zip;

public interface Checksum
{
   public void update(int b);
   
   public void update(byte[] b, int off, int len);
   
   public long getValue();
   
   public void reset();
}
