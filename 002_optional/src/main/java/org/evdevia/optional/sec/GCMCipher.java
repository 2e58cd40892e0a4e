package org.evdevia.optional.sec;

import java.security.MessageDigest;
import java.util.Arrays;

import org.evdevia.optional.sec.gcm.BasicGCMMultiplier;
import org.evdevia.optional.sec.gcm.GCMMultiplier;

/**
 * The Galois/Counter Mode (GCM) of NIST SP 800-38D over a block cipher with
 * 16 byte blocks.
 * <p>
 * The caller keys the underlying cipher for encryption, then calls
 * {@link #init(byte[], int, byte[], boolean)}. On decryption the last
 * <code>macSize / 8</code> bytes of the input are the tag: they are held back
 * by {@link #processBytes(byte[], int, int, byte[], int)} and checked by
 * {@link #doFinal(byte[], int)}.
 */
public class GCMCipher implements AEADBlockCipher {

	/**
	 * GCM is only defined for block ciphers with 128-bit blocks.
	 */
	private static final int BLOCK_SIZE = 16;

	private final BlockCipher cipher;
	private final GCMMultiplier multiplier = new BasicGCMMultiplier();

	private boolean forEncryption;
	private byte[] associatedText;
	private byte[] j0;
	private byte[] mac;

	/**
	 * hash is the running GHASH value, counter the current counter block, keyStream its
	 * encryption.
	 */
	private final byte[] hash = new byte[BLOCK_SIZE];
	private final byte[] counter = new byte[BLOCK_SIZE];
	private final byte[] keyStream = new byte[BLOCK_SIZE];
	/** The position in the current block of key stream and cipher text. */
	private int blockPos;
	/** The number of cipher text bytes hashed since the last reset. */
	private long textLen;
	/** On decryption, the last bytes of input, which may be the tag. */
	private byte[] tagBuf;
	private int tagBufLen;

	/**
	 * @param cipher The block cipher to run in counter mode, keyed by the caller
	 * through {@link #getUnderlyingCipher()}.
	 */
	public GCMCipher(final BlockCipher cipher) {
		this.cipher = cipher;
	}

	@Override
	public String getAlgorithmName() {
		return cipher.getAlgorithmName() + "/GCM";
	}

	@Override
	public int getBlockSize() {
		return BLOCK_SIZE;
	}

	/**
	 * Keys the underlying cipher, which GCM only ever runs forward; direction,
	 * nonce and associated text are set by {@link #init(byte[], int, byte[], boolean)}.
	 */
	@Override
	public void init(final byte[] key, final boolean forEncryption) {
		// GCM only ever encrypts counter blocks and the zero block, so the cipher is keyed for
		// encryption whatever the flag says.
		cipher.init(key, true);
	}

	/**
	 * @param macSize the tag size in bits.
	 */
	@Override
	public void init(final byte[] associatedText, final int macSize, final byte[] nonce, final boolean forEncryption) {
		this.forEncryption = forEncryption;
		// Cloned so that later changes to the caller's array do not alter the text hashed again by
		// reset.
		this.associatedText = associatedText == null ? new byte[0] : associatedText.clone();
		// macSize is in bits: 112 gives a 14 byte tag.
		this.tagBuf = new byte[macSize / 8];
		final byte[] h = new byte[BLOCK_SIZE];
		// H, the hash subkey, is the encryption of the all-zero block.
		cipher.processBlock(new byte[BLOCK_SIZE], 0, h, 0);
		multiplier.init(h);
		j0 = new byte[BLOCK_SIZE];
		// A 12 byte nonce gives J0 = nonce || 0^31 || 1; any other length is hashed, zero padded,
		// followed by a length block whose first half is zero.
		if (nonce.length == 12) {
			System.arraycopy(nonce, 0, j0, 0, nonce.length);
			j0[BLOCK_SIZE - 1] = 1;
		} else {
			ghash(j0, nonce);
			ghashLengths(j0, 0, nonce.length * 8L);
		}
		// Must come after j0 is set, since reset does nothing while j0 is null.
		reset();
	}

	@Override
	public int processBlock(final byte[] in, final int inOff, final byte[] out, final int outOff) {
		return processBytes(in, inOff, BLOCK_SIZE, out, outOff);
	}

	@Override
	public int processBytes(final byte[] in, final int inOff, final int len, final byte[] out, final int outOff) {
		if (j0 == null)
			throw new IllegalStateException("GCM cipher not initialised.");
		int n = 0;
		// On decryption the last tag-size bytes seen are held back; each further byte pushes the
		// oldest one out to be decrypted, so output lags input by the tag size across calls.
		for (int i = inOff; i < inOff + len; ++i) {
			byte b = in[i];
			if (!forEncryption) {
				if (tagBufLen < tagBuf.length) {
					tagBuf[tagBufLen++] = b;
					continue;
				}
				final byte oldest = tagBuf[0];
				System.arraycopy(tagBuf, 1, tagBuf, 0, tagBuf.length - 1);
				tagBuf[tagBuf.length - 1] = b;
				b = oldest;
			}
			// n counts only bytes written, which on decryption can be fewer than len.
			out[outOff + n++] = crypt(b);
		}
		return n;
	}

	@Override
	public int doFinal(final byte[] out, final int outOff) throws InvalidCipherTextException {
		if (j0 == null)
			throw new IllegalStateException("GCM cipher not initialised.");
		// Hashes a partly filled last block; its unused bytes were never XORed, which is the zero
		// padding.
		if (blockPos > 0)
			multiplier.multiplyH(hash);
		// The length block holds bit counts, associated text first, then cipher text.
		ghashLengths(hash, associatedText.length * 8L, textLen * 8L);
		// E(J0) masks the hash to form the tag.
		cipher.processBlock(j0, 0, keyStream, 0);
		// The tag is the leftmost tag-size bytes of the masked hash.
		mac = new byte[tagBuf.length];
		for (int i = 0; i < mac.length; ++i)
			mac[i] = (byte) (hash[i] ^ keyStream[i]);
		// Input shorter than the tag fails the check, because the tag buffer was never filled.
		final boolean ok = forEncryption || (tagBufLen == tagBuf.length && MessageDigest.isEqual(mac, tagBuf));
		// Reset before throwing, so after a failure the cipher is back in its state right after
		// init.
		reset();
		if (!ok)
			throw new InvalidCipherTextException("MAC check in GCM failed.");
		if (!forEncryption)
			return 0;
		System.arraycopy(mac, 0, out, outOff, mac.length);
		return mac.length;
	}

	@Override
	public byte[] getMac() {
		return mac;
	}

	@Override
	public int getOutputSize(final int len) {
		// Decryption example: nothing buffered, 59 bytes in and a 14 byte tag give 45.
		if (forEncryption)
			return len + tagBuf.length;
		final int n = tagBufLen + len - tagBuf.length;
		return n < 0 ? 0 : n;
	}

	/**
	 * Goes back to the state after the last {@link #init(byte[], int, byte[], boolean)}:
	 * the first counter block, with only the associated text hashed.
	 */
	@Override
	public void reset() {
		if (j0 == null)
			return;
		System.arraycopy(j0, 0, counter, 0, BLOCK_SIZE);
		Arrays.fill(hash, (byte) 0);
		ghash(hash, associatedText);
		blockPos = 0;
		textLen = 0;
		tagBufLen = 0;
	}

	@Override
	public BlockCipher getUnderlyingCipher() {
		return cipher;
	}

	/**
	 * En- or decrypts one byte with the key stream and hashes the cipher text byte.
	 */
	private byte crypt(final byte in) {
		if (blockPos == 0) {
			// increments the low 32 bits of the counter block
			for (int i = BLOCK_SIZE - 1; i >= BLOCK_SIZE - 4 && ++counter[i] == 0; --i)
				;
			// The counter is incremented before use, so the first key stream block comes from J0 +
			// 1 and J0 is left to mask the tag; only the low four bytes wrap.
			cipher.processBlock(counter, 0, keyStream, 0);
		}
		final byte out = (byte) (in ^ keyStream[blockPos]);
		// The hash always takes the cipher text byte: the output when encrypting, the input when
		// decrypting.
		hash[blockPos] ^= forEncryption ? out : in;
		if (++blockPos == BLOCK_SIZE) {
			multiplier.multiplyH(hash);
			blockPos = 0;
		}
		++textLen;
		return out;
	}

	/**
	 * Hashes data into y, the last block padded with zero bytes.
	 */
	private void ghash(final byte[] y, final byte[] data) {
		for (int i = 0; i < data.length; i += BLOCK_SIZE) {
			// Only the bytes present are XORed, which zero pads a short last block.
			for (int j = 0; j < BLOCK_SIZE && i + j < data.length; ++j)
				y[j] ^= data[i + j];
			multiplier.multiplyH(y);
		}
	}

	/**
	 * Hashes the block of two 64-bit lengths into y.
	 */
	private void ghashLengths(final byte[] y, final long aBits, final long cBits) {
		for (int i = 0; i < 8; ++i) {
			// Both lengths are big-endian 64-bit values: aBits in bytes 0 to 7, cBits in bytes 8
			// to 15.
			y[7 - i] ^= (byte) (aBits >>> (8 * i));
			y[15 - i] ^= (byte) (cBits >>> (8 * i));
		}
		multiplier.multiplyH(y);
	}

}
