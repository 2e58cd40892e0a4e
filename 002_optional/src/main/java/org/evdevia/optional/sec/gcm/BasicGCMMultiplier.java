package org.evdevia.optional.sec.gcm;

import java.nio.ByteBuffer;

/**
 * A plain bit by bit multiplier in GF(2^128) as given in NIST SP 800-38D,
 * section 6.3, without any precomputed tables.
 */
public class BasicGCMMultiplier implements GCMMultiplier {

	/** The reduction constant R = 11100001 || 0^120, upper half. */
	private static final long R = 0xE100000000000000L;

	private long h0;
	private long h1;

	@Override
	public void init(final byte[] H) {
		// ByteBuffer is big-endian, so bit 0 in GCM's order is the top bit of h0.
		final ByteBuffer bb = ByteBuffer.wrap(H);
		h0 = bb.getLong(0);
		h1 = bb.getLong(8);
	}

	@Override
	public void multiplyH(final byte[] x) {
		final ByteBuffer bb = ByteBuffer.wrap(x);
		final long x0 = bb.getLong(0);
		final long x1 = bb.getLong(8);
		long z0 = 0, z1 = 0;
		long v0 = h0, v1 = h1;
		for (int i = 0; i < 128; ++i) {
			// bit i of x, counted from the most significant bit of x[0]
			if (((i < 64 ? x0 << i : x1 << (i - 64)) & Long.MIN_VALUE) != 0) {
				z0 ^= v0;
				z1 ^= v1;
			}
			// Shifting V right is multiplication by x in GCM's bit order; a bit shifted out of the
			// low end is reduced by XORing R in.
			final boolean lsb = (v1 & 1) != 0;
			v1 = (v1 >>> 1) | (v0 << 63);
			v0 >>>= 1;
			if (lsb)
				v0 ^= R;
		}
		// The product replaces x in place.
		bb.putLong(0, z0);
		bb.putLong(8, z1);
	}

}
