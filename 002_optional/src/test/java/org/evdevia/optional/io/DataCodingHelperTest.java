/*
 * Tests DataCodingHelper's length-prefixed byte and int arrays and its unsigned integer readers
 * and writers. The width of the length prefix must follow the maximum size passed in. Arrays
 * larger than that maximum must be refused when written and when read.
 */
package org.evdevia.optional.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

public class DataCodingHelperTest {

	private static DataInputStream in(final byte[] data) {
		return new DataInputStream(new ByteArrayInputStream(data));
	}

	@Test
	public void lengthPrefixFollowsMaxSize() throws IOException {
		final byte[] opaque = { 1, 2, 3 };
		final int[] ints = { -1, 0, 7 };
		// Each pair is a maximum size and the expected prefix width: up to 255 gives 1 byte, up to
		// 65535 gives 2, up to 16777215 gives 3, and more gives 4. A maximum of -1 also gives 4.
		final int[][] maxSizes = { { 255, 1 }, { 256, 2 }, { 65535, 2 }, { 65536, 3 }, { 16777215, 3 },
				{ 16777216, 4 }, { -1, 4 } };
		for (int[] m : maxSizes) {
			final ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataCodingHelper.writeDynamicOpaque(new DataOutputStream(bos), m[0], opaque);
			// For example, a maximum of 256 gives 2 prefix bytes plus 3 data bytes, so 5.
			assertEquals(m[1] + opaque.length, bos.size());
			// The int array goes into the same stream, so both are read back in order from one
			// input.
			DataCodingHelper.writeDynamicIntArray(new DataOutputStream(bos), m[0], ints);
			final DataInputStream dis = in(bos.toByteArray());
			assertArrayEquals(opaque, DataCodingHelper.readDynamicOpaque(dis, m[0]));
			assertArrayEquals(ints, DataCodingHelper.readDynamicIntArray(dis, m[0]));
		}
	}

	@Test
	public void refusesArraysLongerThanMaxSize() throws IOException {
		try {
			DataCodingHelper.writeDynamicOpaque(new DataOutputStream(new ByteArrayOutputStream()), 2, new byte[3]);
			fail();
		} catch (IOException e) {
		}
		final ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// Three ints are written under a maximum of 200; reading them back with a maximum of 2
		// must fail on the count of 3.
		DataCodingHelper.writeDynamicIntArray(new DataOutputStream(bos), 200, new int[3]);
		try {
			DataCodingHelper.readDynamicIntArray(in(bos.toByteArray()), 2);
			fail();
		} catch (IOException e) {
		}
	}

	@Test
	public void readsUnsignedValues() throws IOException {
		final byte[] ff = { -1, -1, -1, -1 };
		// From four 0xFF bytes, readUInt3 takes three and gives 0xFFFFFF; readUInt4 gives the long
		// 0xFFFFFFFF, not -1.
		assertEquals(0xFFFFFF, DataCodingHelper.readUInt3(in(ff)));
		assertEquals(0xFFFFFFFFL, DataCodingHelper.readUInt4(in(ff)));
		final ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataCodingHelper.writeUInt3(new DataOutputStream(bos), 0xABCDEF);
		assertEquals(0xABCDEF, DataCodingHelper.readUInt3(in(bos.toByteArray())));
	}
}
