/*
 * Tests GCMCipher over AESCipher against the JDK's AES/GCM, using a random 32-byte key, a 12-byte
 * nonce, 20 bytes of associated text, a 45-byte message and a 112-bit tag. Encryption must match
 * the JDK byte for byte, split decryption must restore the message, and a flipped bit must make
 * doFinal throw. Two smaller tests cover AES used before init and two random draws that must
 * differ.
 */
package org.evdevia.optional.sec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class GCMCipherTest {

	@Test
	public void aesGcmMatchesTheJdkAndChecksTheTag() throws Exception {
		final byte[] key = new byte[32], nonce = new byte[12], aad = new byte[20], plain = new byte[45];
		final NativeRandomGenerator random = new NativeRandomGenerator();
		random.nextBytes(key);
		random.nextBytes(nonce);
		random.nextBytes(aad);
		random.nextBytes(plain);

		final Cipher jdk = Cipher.getInstance("AES/GCM/NoPadding");
		// The tag is 112 bits, or 14 bytes, and the JDK's output is the cipher text followed by
		// the tag: 45 + 14 = 59 bytes.
		jdk.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(112, nonce));
		jdk.updateAAD(aad);
		final byte[] expected = jdk.doFinal(plain);

		final GCMCipher enc = new GCMCipher(new AESCipher());
		// GCMCipher.init encrypts a zero block to get its hash key, so AES must be keyed before
		// it.
		enc.getUnderlyingCipher().init(key, true);
		enc.init(aad, 112, nonce, true);
		// When encrypting, the output size is the input length plus the tag: 45 + 14 = 59.
		final byte[] sealed = new byte[enc.getOutputSize(plain.length)];
		int n = enc.processBytes(plain, 0, plain.length, sealed, 0);
		n += enc.doFinal(sealed, n);
		assertArrayEquals(expected, sealed);
		assertEquals(sealed.length, n);
		// The tag is bytes 45 to 58 of the sealed output.
		assertArrayEquals(Arrays.copyOfRange(sealed, 45, 59), enc.getMac());

		// decrypt in two pieces, the second one inside the tag
		final GCMCipher dec = new GCMCipher(new AESCipher());
		dec.getUnderlyingCipher().init(key, true);
		dec.init(aad, 112, nonce, false);
		// When decrypting, the output size is 0 + 59 - 14 = 45.
		final byte[] opened = new byte[dec.getOutputSize(sealed.length)];
		// Decryption holds back the last 14 bytes it has seen. The first 50 bytes give 36 bytes
		// out; the next 9 push out 9 more, making 45, and leave exactly the tag in the buffer.
		n = dec.processBytes(sealed, 0, 50, opened, 0);
		n += dec.processBytes(sealed, 50, sealed.length - 50, opened, n);
		// When decrypting, doFinal checks the tag and returns 0.
		n += dec.doFinal(opened, n);
		assertArrayEquals(plain, opened);
		assertEquals(plain.length, n);

		// doFinal has reset dec to its state after init, so it can be reused. Flipping bit 0 of
		// byte 7 changes the hash, and the tag check must fail.
		sealed[7] ^= 1;
		n = dec.processBytes(sealed, 0, sealed.length, opened, 0);
		try {
			dec.doFinal(opened, n);
			fail();
		} catch (InvalidCipherTextException e) {
		}
	}

	@Test(expected = IllegalStateException.class)
	public void aesRefusesBlocksBeforeInit() {
		// No key has been set, so processBlock must throw IllegalStateException.
		new AESCipher().processBlock(new byte[16], 0, new byte[16], 0);
	}

	@Test
	public void randomBytesDiffer() {
		final byte[] a = new byte[32], b = new byte[32];
		final NativeRandomGenerator random = new NativeRandomGenerator();
		random.nextBytes(a);
		random.nextBytes(b);
		assertFalse(Arrays.equals(a, b));
	}
}
