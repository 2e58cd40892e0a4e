/*
 * Builds a mask of any length from a seed by hashing the seed with a four-byte big-endian counter
 * that starts at 0. The digest outputs are joined in order, and the last one is cut to fit.
 */
package org.evdevia.optional.sec.rsa;

import org.evdevia.optional.sec.Digest;

public class MGF1 implements MGF {

	private final Digest digest;

	public MGF1(final Digest digest) {
		this.digest = digest;
	}

	@Override
	public byte[] generateMask(final byte[] mgfSeed, final int seedOff, final int seedLen, final byte[] ret, final int off, final int maskLen) {

		final int hLen = digest.getDigestSize();
		int outoff = 0;
		final byte[] tmp = new byte[hLen];
		int counter = 0;
		// Each round reuses tmp, first as the counter buffer and then as the digest output, so
		// hLen must be at least 4. For hLen 32 and maskLen 70 the rounds copy 32, 32 and 6 bytes.
		while (outoff < maskLen) {
			tmp[0] = (byte) (counter >>> 24);
			tmp[1] = (byte) (counter >>> 16);
			tmp[2] = (byte) (counter >>> 8);
			tmp[3] = (byte) counter;
			digest.update(mgfSeed, seedOff, seedLen);
			digest.update(tmp, 0, 4);
			digest.doFinal(tmp, 0);
			final int nout = (hLen > maskLen - outoff) ? maskLen - outoff : hLen;
			System.arraycopy(tmp, 0, ret, off + outoff, nout);
			outoff += nout;
			++counter;
		}

		return ret;

	}

	@Override
	public Digest getUnderlyingDigest() {
		return digest;
	}

}
