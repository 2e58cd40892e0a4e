package org.evdevia.optional.sec;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The AES {@link BlockCipher} with a 16, 24 or 32 byte key, that internally just
 * delegates to the "AES/ECB/NoPadding" {@link Cipher} of the runtime.
 */
public class AESCipher implements BlockCipher {

	/**
	 * AES blocks are 16 bytes whatever the key length.
	 */
	private static final int BLOCK_SIZE = 16;

	private Cipher cipher;

	@Override
	public String getAlgorithmName() {
		return "AES";
	}

	@Override
	public int getBlockSize() {
		return BLOCK_SIZE;
	}

	/**
	 * @throws IllegalArgumentException if the key is not 16, 24 or 32 bytes long.
	 */
	@Override
	public void init(final byte[] key, final boolean forEncryption) {
		try {
			// ECB without padding maps exactly one block per call; chaining and padding belong to
			// modes such as GCMCipher.
			final Cipher c = Cipher.getInstance("AES/ECB/NoPadding");
			c.init(forEncryption ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
			// Assigned only after init succeeds, so a failed init leaves the field as it was.
			cipher = c;
		} catch (GeneralSecurityException e) {
			throw new IllegalArgumentException(e.getMessage());
		}
	}

	@Override
	public int processBlock(final byte[] in, final int inOff, final byte[] out, final int outOff) {
		if (cipher == null)
			throw new IllegalStateException("AES cipher not initialised.");
		try {
			// Always reads exactly 16 bytes from inOff; doFinal leaves the Cipher ready for the
			// next block.
			return cipher.doFinal(in, inOff, BLOCK_SIZE, out, outOff);
		} catch (GeneralSecurityException e) {
			throw new IllegalArgumentException(e.getMessage());
		}
	}

	/**
	 * Each block is processed on its own, so there is no state to reset.
	 */
	@Override
	public void reset() {
	}

	@Override
	public BlockCipher getUnderlyingCipher() {
		// Nothing is wrapped, so this is its own underlying cipher.
		return this;
	}

}
