package org.evdevia.optional.io;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * An abstract class to prevent instantiation of this class. It declares some
 * static methods useful for de- and encoding binary data.
 *
 */
public abstract class DataCodingHelper {

	/**
	 * Writes the low 24 bits big-endian; higher bits are dropped, so the caller must keep x in
	 * 0..16777215.
	 */
	public static void writeUInt3(final DataOutput out, final int x) throws IOException {
		 out.write(x >>> 16);
		 out.writeShort(x);
	}

	/**
	 * Reads the counterpart of writeUInt3; the result is always in 0..16777215.
	 */
	public static int readUInt3(final DataInput in) throws IOException {
		  return (in.readUnsignedByte() << 16) | (in.readUnsignedShort());
	}
	
	/**
	 * Reads 4 bytes from a DataInput, converts them to a long in the range
	 * 0..2**32-1.
	 * 
	 * @param in      An input strea to read from, must not be <code>null</code>.
	 * @return        A long between 0 and 2**32-1, never negative.
	 * @throws IOException If reading from the stream fails.
	 */
	public static long readUInt4(final DataInput in) throws IOException {
		return ((long)in.readInt()) & 0xFFFFFFFFL;
	}

	/**
	 * A zero length returns null, so an empty array and null both read back as null.
	 */
	public static byte[] readDynamicOpaque(final DataInput in, final int maxSize) throws IOException {
		final int length = readArrayLength(in, maxSize);
		if (length <= 0)
			return null;
		final byte[] ret = new byte[length];
		in.readFully(ret);
		return ret;
	}

	/**
	 * Reads the array length of an dynamic opaque data field and makes some
	 * sanity tests.
	 * @param in The data input to read from.
	 * @param maxSize The maximal size that the dynamic array may have.
	 * @return The length of the dynamic array that follows, always >= 0.
	 * @throws IOException On error reading from the data input.
	 */
	private static int readArrayLength(final DataInput in, final int maxSize) throws IOException {
		// The width of the length prefix comes from maxSize: 1 byte below 256, 2 below 65536, 3
		// below 16777216, else 4. A negative maxSize means no limit. Reader and writer must pass
		// the same maxSize.
		int length = 0;
		if (maxSize >= 0 && maxSize < 256)
			length = in.readUnsignedByte();
		else if (maxSize >= 0 && maxSize < 65536)
			length = in.readUnsignedShort();
		else if (maxSize >= 0 && maxSize < 16777216)
			length = readUInt3(in);			
		else 
			length = in.readInt();
		
		// Only the 4-byte form can yield a negative length.
		if (length < 0 || (maxSize >= 0 && length > maxSize))
			throw new IOException("Size of array filed exceeds maximal allowed size.");
		return length;
	}

	/**
	 * Writes the array length of an dynamic opaque data field and makes some
	 * sanity tests.
	 * @param out The data output to write to.
	 * @param length The length of the dynamic array that follows.
	 * @param maxSize The maximal size that the dynamic array may have.
	 * @throws IOException On error writing to the data output.
	 */
	private static void writeArrayLength(final DataOutput out, final int length, final int maxSize) throws IOException {
		// A negative maxSize skips this check.
		if (maxSize >= 0 && length > maxSize)
			throw new IOException("Size of array filed exceeds maximal allowed size.");
		
		if (maxSize >= 0 && maxSize < 256)
			out.write(length);
		else if (maxSize >= 0 && maxSize < 65536)
			out.writeShort(length);
		else if (maxSize >= 0 && maxSize < 16777216)
			writeUInt3(out, length);
		else 
			out.writeInt(length);
	}

	public static void writeDynamicOpaque(final DataOutput out, final int maxSize, final byte[] opaque) throws IOException {
		// null is written as length 0 with no payload.
		if (opaque == null)
			writeArrayLength(out, 0, maxSize);
		else {
			writeArrayLength(out, opaque.length, maxSize);
			out.write(opaque);
		}
	}

	public static int[] readDynamicIntArray(final DataInput in, final int maxSize) throws IOException {
		final int length = readArrayLength(in, maxSize);
		if (length <= 0)
			return null;
		final int[] ret = new int[length];
		for (int i = 0; i < length; ++i)
			ret[i] = in.readInt();
		return ret;
	}

	/**
	 * A null array is written the same way as an empty one.
	 */
	public static void writeDynamicIntArray(final DataOutput out, final int maxSize, final int[] arr) throws IOException {
		final int n;
		if (arr == null)
			n = 0;
		else
			n = arr.length;
		writeArrayLength(out, n, maxSize);
		for (int i = 0; i < n; ++i)
			out.writeInt(arr[i]);
	}

}
