/*
 * Tests the RSA classes against the JDK. A 1024-bit JDK key is copied into a plain private key, a
 * CRT key with the JDK's primes, and a CRT key whose p is the smaller prime. The tests check raw
 * RSA against BigInteger.modPow, a CRT case where the residue mod q exceeds the one mod p, and
 * OAEP with SHA-256 in both directions with the JDK's OAEP. They also check OAEP rejections and
 * private keys stored under a pass phrase. Values move between BigInt and BigInteger as decimal
 * strings.
 */
package org.evdevia.optional.sec.rsa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.MGF1ParameterSpec;
import java.util.Arrays;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

import org.evdevia.optional.lang.BigInt;
import org.evdevia.optional.sec.InvalidCipherTextException;
import org.evdevia.optional.sec.NativeRandomGenerator;
import org.evdevia.optional.sec.SHA256Digest;
import org.junit.BeforeClass;
import org.junit.Test;

public class RSATest {

	/**
	 * The OAEP label, which must match on decryption. PASS has 9 bytes and is accepted, while the
	 * 5-byte "short" is refused.
	 */
	private static final byte[] LABEL = { 'l', 'a', 'b', 'e', 'l' };
	private static final byte[] PASS = { 'p', 'a', 's', 's', 'w', 'o', 'r', 'd', '!' };

	private static RSAPrivateCrtKey jdkKey;
	private static BigInteger p, q;
	private static RSAPrivKey plainKey;
	private static RSACrtPrivKey crtKey;
	/** The same key with the smaller prime as p. */
	private static RSACrtPrivKey smallPKey;

	private final NativeRandomGenerator random = new NativeRandomGenerator();
	/**
	 * SHA-256 serves both as the label hash and, through MGF1, as the mask generator; the native
	 * generator supplies the random bytes.
	 */
	private final OAEP oaep = new OAEP(new SHA256Digest(), new MGF1(new SHA256Digest()), random);

	private static BigInt big(final BigInteger b) {
		return BigInt.valueOf(b.toString());
	}

	private static BigInteger big(final BigInt b) {
		return new BigInteger(b.toString());
	}

	@BeforeClass
	public static void makeKeys() throws Exception {
		final KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		// A 1024-bit modulus means 128-byte blocks, which the 128-byte buffers below depend on.
		kpg.initialize(1024);
		final RSAPrivateCrtKey k = (RSAPrivateCrtKey) kpg.generateKeyPair().getPrivate();
		final BigInteger d = k.getPrivateExponent();
		jdkKey = k;
		plainKey = new RSAPrivKey(big(k.getModulus()), big(k.getPublicExponent()), big(d));
		crtKey = new RSACrtPrivKey(big(k.getModulus()), big(k.getPublicExponent()), big(d), big(k.getPrimeP()),
				big(k.getPrimeQ()), big(k.getPrimeExponentP()), big(k.getPrimeExponentQ()), big(k.getCrtCoefficient()));
		// With p the smaller prime, dP, dQ and the coefficient q^-1 mod p are recomputed to match.
		p = k.getPrimeP().min(k.getPrimeQ());
		q = k.getPrimeP().max(k.getPrimeQ());
		smallPKey = new RSACrtPrivKey(big(k.getModulus()), big(k.getPublicExponent()), big(d), big(p), big(q),
				big(d.mod(p.subtract(BigInteger.ONE))), big(d.mod(q.subtract(BigInteger.ONE))), big(q.modInverse(p)));
	}

	@Test
	public void rawRsaAgreesWithBigInteger() {
		// 1000 bits stays below the modulus, which is at least 2^1023.
		final BigInteger m = new BigInteger(1000, new Random(7));
		final BigInt c = plainKey.getPubKey().encryptPlain(big(m));
		// encryptPlain must equal m^e mod n.
		assertEquals(m.modPow(jdkKey.getPublicExponent(), jdkKey.getModulus()), big(c));
		assertEquals(m, big(plainKey.decryptPlain(c)));
		assertEquals(m, big(crtKey.decryptPlain(c)));
		assertEquals(m, big(smallPKey.decryptPlain(c)));
	}

	@Test
	public void crtDecryptsWhenTheQPartExceedsThePPart() {
		// 0 mod p and q-1 mod q
		final BigInteger m = p.multiply(q.subtract(BigInteger.ONE).multiply(p.modInverse(q)).mod(q));
		final BigInt c = big(m.modPow(jdkKey.getPublicExponent(), jdkKey.getModulus()));
		assertEquals(m, big(smallPKey.decryptPlain(c)));
	}

	@Test
	public void oaepRoundTrip() {
		final byte[] msg = "attack at dawn".getBytes();
		// encryptRSA pads and encrypts with the public key; decryptRSA decrypts with the CRT key,
		// strips the padding and returns the message length.
		final byte[] enc = oaep.encryptRSA(msg, 0, msg.length, plainKey.getPubKey(), LABEL);
		final byte[] out = new byte[128];
		final int n = oaep.decryptRSA(enc, crtKey, LABEL, out, 0);
		assertArrayEquals(msg, Arrays.copyOf(out, n));
	}

	@Test
	public void oaepInteroperatesWithTheJdk() throws Exception {
		// The parameters mirror the oaep field: SHA-256, MGF1 with SHA-256, and the same label.
		final OAEPParameterSpec spec = new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256,
				new PSource.PSpecified(LABEL));
		final java.security.PublicKey pub = java.security.KeyFactory.getInstance("RSA")
				.generatePublic(new java.security.spec.RSAPublicKeySpec(jdkKey.getModulus(), jdkKey.getPublicExponent()));
		final Cipher jdk = Cipher.getInstance("RSA/ECB/OAEPPadding");
		// 62 bytes is the most that fits: 128 - 2 * 32 - 2 = 62. The next test shows 63 is
		// refused.
		final byte[] msg = new byte[62];
		random.nextBytes(msg);

		jdk.init(Cipher.ENCRYPT_MODE, pub, spec);
		final byte[] out = new byte[128];
		// The JDK encrypts and the plain private key decrypts.
		final int n = oaep.decryptRSA(jdk.doFinal(msg), plainKey, LABEL, out, 0);
		assertArrayEquals(msg, Arrays.copyOf(out, n));

		jdk.init(Cipher.DECRYPT_MODE, jdkKey, spec);
		// The reverse: this code encrypts and the JDK decrypts with its own key.
		assertArrayEquals(msg, jdk.doFinal(oaep.encryptRSA(msg, 0, msg.length, plainKey.getPubKey(), LABEL)));
	}

	@Test
	public void oaepRefusesTooLongMessagesWrongLabelsAndDamagedBlocks() {
		try {
			// encrypt pads without RSA into a 128-byte block; one byte over the 62-byte limit must
			// throw SecurityException.
			oaep.encrypt(new byte[63], 0, 63, LABEL, new byte[128]);
			fail();
		} catch (SecurityException e) {
		}
		final byte[] block = new byte[128];
		oaep.encrypt(new byte[10], 0, 10, LABEL, block);
		try {
			// Decoding with null in place of the label used to encrypt must be refused.
			oaep.decrypt(block, 128, null, new byte[128], 0);
			fail();
		} catch (SecurityException e) {
		}
		// Setting the leading byte, which should be zero, to 1 damages the block.
		block[0] = 1;
		try {
			oaep.decrypt(block, 128, LABEL, new byte[128], 0);
			fail();
		} catch (SecurityException e) {
			// the same message as any other damaged block
			assertEquals("Malformed padded plaintext.", e.getMessage());
		}
	}

	@Test
	public void oaepDecodesInputShorterThanKeyLenMinusOne() {
		final byte[] msg = { 1, 2, 3 };
		final byte[] block = new byte[128];
		// The loop repeats until byte 1 is also zero, so the two leading zero bytes can be cut,
		// leaving 126 bytes that decrypt must accept with a key length of 128.
		do {
			oaep.encrypt(msg, 0, msg.length, LABEL, block);
		} while (block[1] != 0);
		final byte[] out = new byte[128];
		final int n = oaep.decrypt(Arrays.copyOfRange(block, 2, 128), 128, LABEL, out, 0);
		assertArrayEquals(msg, Arrays.copyOf(out, n));
	}

	private byte[] store(final RSAPrivKey key) throws IOException {
		final ByteArrayOutputStream bos = new ByteArrayOutputStream();
		key.encode(bos, PASS, random);
		return bos.toByteArray();
	}

	@Test
	public void storedKeysComeBackUnderThePassPhrase() throws IOException {
		final RSAPrivKey plain = RSAPrivKey.decode(new ByteArrayInputStream(store(plainKey)), PASS);
		final RSAPrivKey crt = RSAPrivKey.decode(new ByteArrayInputStream(store(crtKey)), PASS);
		assertFalse(plain instanceof RSACrtPrivKey);
		assertTrue(crt instanceof RSACrtPrivKey);
		final BigInt c = big(BigInteger.valueOf(123456789));
		assertEquals(plainKey.decryptPlain(c), plain.decryptPlain(c));
		assertEquals(plainKey.decryptPlain(c), crt.decryptPlain(c));
		// a stream that hands out one byte per read
		final RSAPrivKey chunked = RSAPrivKey.decode(new ByteArrayInputStream(store(crtKey)) {
			@Override
			public synchronized int read(final byte[] b, final int off, final int len) {
				return super.read(b, off, Math.min(len, 1));
			}
		}, PASS);
		assertEquals(plainKey.decryptPlain(c), chunked.decryptPlain(c));
	}

	@Test
	public void storedKeysRefuseWrongShortPassPhrasesAndUnknownVersions() throws IOException {
		final byte[] stored = store(crtKey);
		try {
			// A wrong pass phrase must surface as InvalidCipherTextException.
			RSAPrivKey.decode(new ByteArrayInputStream(stored), "wrong pass phrase".getBytes());
			fail();
		} catch (InvalidCipherTextException e) {
		}
		try {
			// A 5-byte pass phrase must be refused with SecurityException by both encode and
			// decode.
			plainKey.encode(new ByteArrayOutputStream(), "short".getBytes(), random);
			fail();
		} catch (SecurityException e) {
		}
		try {
			RSAPrivKey.decode(new ByteArrayInputStream(stored), "short".getBytes());
			fail();
		} catch (SecurityException e) {
		}
		// With byte 3 set to 3, decode must fail with a plain IOException, not
		// InvalidCipherTextException, so the failure is not reported as a wrong pass phrase.
		stored[3] = 3;
		try {
			RSAPrivKey.decode(new ByteArrayInputStream(stored), PASS);
			fail();
		} catch (IOException e) {
			assertFalse(e instanceof InvalidCipherTextException);
		}
	}
}
