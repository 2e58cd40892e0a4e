/*
 * Wraps the runtime's SHA-256 MessageDigest in the Digest interface. The update methods feed the
 * wrapped digest, and doFinal copies out the 32-byte result. MessageDigest.digest() resets the
 * digest, so it is ready for new input afterwards.
 */
package org.evdevia.optional.sec;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A {@link Digest} for SHA-256 that internally just delegates to {@link MessageDigest}.
 */
public class SHA256Digest implements Digest {

	private static final int DIGEST_SIZE = 32;
	/**
	 * SHA-256's input block size in bytes, which getByteLength returns.
	 */
	private static final int BYTE_LENGTH = 64;

	private final MessageDigest messageDigest;

	public SHA256Digest() {
		try {
			messageDigest = MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e) {
			// A runtime without SHA-256 fails at construction with an unchecked exception.
			throw new IllegalStateException(e.getMessage());
		}
	}

	/**
	 * Used only by cloneState, to wrap a copy of the running digest.
	 */
	private SHA256Digest(final MessageDigest messageDigest) {
		this.messageDigest = messageDigest;
	}

	@Override
	public String getAlgorithmName() {
		return "SHA-256";
	}

	@Override
	public int getDigestSize() {
		return DIGEST_SIZE;
	}

	@Override
	public Digest cloneState() {
		try {
			// The clone carries the input hashed so far, so it can be finished without changing
			// this digest; a provider that cannot clone causes an IllegalStateException.
			return new SHA256Digest((MessageDigest) messageDigest.clone());
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e.getMessage());
		}
	}

	@Override
	public int getByteLength() {
		return BYTE_LENGTH;
	}

	@Override
	public int doFinal(final byte[] out, final int outOff) {
		// out needs 32 free bytes from outOff.
		System.arraycopy(messageDigest.digest(), 0, out, outOff, DIGEST_SIZE);
		return DIGEST_SIZE;
	}

	@Override
	public void reset() {
		messageDigest.reset();
	}

	@Override
	public void update(final byte in) {
		messageDigest.update(in);
	}

	@Override
	public void update(final byte[] in, final int inOff, final int len) {
		messageDigest.update(in, inOff, len);
	}

}
