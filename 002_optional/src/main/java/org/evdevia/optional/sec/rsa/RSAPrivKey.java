/*
 * Holds an RSA private key and writes it to a stream or reads it back, encrypted under a pass
 * phrase with AES-GCM. encode writes a version, salt, AAD, nonce and ciphertext in that order, and
 * decode reads them back in the same order. The fields of encodeEncryptedParts form the plaintext.
 * Any bytes left after the three base values make decode return an RSACrtPrivKey instead.
 */
package org.evdevia.optional.sec.rsa;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.evdevia.optional.lang.BigInt;
import org.evdevia.optional.sec.AESCipher;
import org.evdevia.optional.sec.GCMCipher;
import org.evdevia.optional.sec.RandomGenerator;
import org.evdevia.optional.sec.SHA256Digest;

public class RSAPrivKey {

	private final BigInt privExponent;
	private final BigInt modulus;
	private final BigInt pubExponent;

	private static final int SERIALIZATION_VERSION_LEGACY = 1;
	private static final int SERIALIZATION_VERSION = 2;

	public RSAPrivKey(final BigInt modulus, final BigInt pubExponent, final BigInt privExponent) {
		this.modulus = modulus;
		this.pubExponent = pubExponent;
		this.privExponent = privExponent;
	}

	public BigInt getModulus() {
		return modulus;
	}

	public BigInt getPubExponent() {
		return pubExponent;
	}

	public RSAPubKey getPubKey() {
		return new RSAPubKey(modulus, pubExponent);
	}
	
	/**
	 * Legacy data stores a count from 1 to 128 and then that many ints, which are read as a
	 * positive magnitude. Newer data uses the BigInt's own format.
	 */
	protected static BigInt decodeBigInt(final DataInputStream dis, final boolean legacy) throws IOException {
		if (legacy) {
			final int l = dis.readInt();
			if (l < 1 || l > 128)
				throw new IOException("Invalid length of RSA part.");
			int[] dwords = new int[l];
			for (int i = 0; i < l; ++i)
				dwords[i] = dis.readInt();
			return new BigInt(1, dwords);
		}
		else {
			return BigInt.readDataInstance(dis);
		}
	}
	
	/**
	 * The order modulus, public exponent, private exponent must match decode. Subclasses append
	 * their fields after these.
	 */
	protected void encodeEncryptedParts(final DataOutputStream dos) throws IOException {
		modulus.writeData(dos);
		pubExponent.writeData(dos);
		privExponent.writeData(dos);
	}

	/**
	 * The pass phrase must be at least 8 bytes long, and random provides both the salt and the
	 * nonce.
	 */
	public void encode(final OutputStream os, final byte[] passPhrase, final RandomGenerator random) throws IOException {
		if (passPhrase == null || passPhrase.length < 8)
			throw new SecurityException("RSA pass phrase is whorter than 8 bytes.");

		// The key is SHA-256(salt || passPhrase), so a fresh salt gives a new key on every encode.
		final SHA256Digest sha256 = new SHA256Digest();
		
		final byte[] salt = new byte[32];
		random.nextBytes(salt);
		sha256.update(salt, 0, salt.length);
		sha256.update(passPhrase, 0, passPhrase.length);
		final byte[] key = new byte[32];
		sha256.doFinal(key, 0);
		
		// The AAD is the current time in milliseconds as eight big-endian bytes. It is stored in
		// clear, and the GCM tag covers it.
		final byte[] aad = new byte[8];
		final long now = System.currentTimeMillis();
		aad[0] = (byte) (now >>> 56);
		aad[1] = (byte) (now >>> 48);
		aad[2] = (byte) (now >>> 40);
		aad[3] = (byte) (now >>> 32);
		aad[4] = (byte) (now >>> 24);
		aad[5] = (byte) (now >>> 16);
		aad[6] = (byte) (now >>> 8);
		aad[7] = (byte) now;
		final byte[] nonce = new byte[12];
		random.nextBytes(nonce);
		
		final GCMCipher cipher = new GCMCipher(new AESCipher());
		// The AES key is set on the underlying cipher before the GCM init, and decode repeats this
		// same sequence.
		cipher.getUnderlyingCipher().init(key, true);
		cipher.init(aad, 112, nonce, true);

		final DataOutputStream dos = new DataOutputStream(os);
		dos.writeInt(SERIALIZATION_VERSION);
		dos.write(salt);
		dos.write(aad);
		dos.write(nonce);
		final ByteArrayOutputStream bos = new ByteArrayOutputStream();
		final DataOutputStream dose = new DataOutputStream(bos);
		encodeEncryptedParts(dose);
		dose.flush();
		final byte[] plain = bos.toByteArray();
		
		// getOutputSize leaves room for the tag that doFinal appends. nenc counts the bytes
		// actually produced.
		final byte[] encrypted = new byte[cipher.getOutputSize(plain.length)];
		int nenc = cipher.processBytes(plain, 0, plain.length, encrypted, 0);
		nenc += cipher.doFinal(encrypted, nenc);
		dos.writeInt(nenc);
		dos.write(encrypted, 0, nenc);
		dos.flush();
	}
	
	public static RSAPrivKey decode(final InputStream is, final byte[] passPhrase) throws IOException {
		if (passPhrase == null || passPhrase.length < 8)
			throw new SecurityException("RSA pass phrase is whorter than 8 bytes.");

		final SHA256Digest sha256 = new SHA256Digest();
		
		final byte[] salt = new byte[32];
		final byte[] aad = new byte[8];
		final byte[] nonce = new byte[12];
		
		final DataInputStream dis = new DataInputStream(is);
		
		// Version 1 and version 2 are both accepted, and the version selects how the BigInts are
		// parsed.
		int v = dis.readInt();
		if (v != SERIALIZATION_VERSION && v != SERIALIZATION_VERSION_LEGACY)
			throw new IOException("Invalid serialization format [" + v + "] specified.");

		dis.readFully(salt);
		dis.readFully(aad);
		dis.readFully(nonce);

		sha256.update(salt, 0, salt.length);
		sha256.update(passPhrase, 0, passPhrase.length);
		final byte[] key = new byte[32];
		sha256.doFinal(key, 0);
		
		final GCMCipher cipher = new GCMCipher(new AESCipher());
		cipher.getUnderlyingCipher().init(key, true);
		cipher.init(aad, 112, nonce, false);			
		
		int nenc = dis.readInt();
		// Caps the ciphertext length before allocating, so a corrupt length field can't request a
		// huge array.
		if (nenc < 0 || nenc > 16384)
			throw new IOException("Cipher text for RSA key exceeds 16k.");
		
		final byte[] encrypted = new byte[nenc];
		dis.readFully(encrypted);
		
		final byte[] plain = new byte[cipher.getOutputSize(encrypted.length)];
		int nplain = cipher.processBytes(encrypted, 0, encrypted.length, plain, 0);
		// doFinal checks the tag here, so a wrong pass phrase or altered AAD or ciphertext fails
		// before any key material is parsed.
		nplain += cipher.doFinal(plain, nplain);
		
		final ByteArrayInputStream bis = new ByteArrayInputStream(plain, 0, nplain);
		final DataInputStream bise = new DataInputStream(bis);
		boolean legacy = v == SERIALIZATION_VERSION_LEGACY;
		final BigInt modulus = decodeBigInt(bise, legacy);
		final BigInt pubExponent = decodeBigInt(bise, legacy);
		final BigInt privExponent = decodeBigInt(bise, legacy);
		// Anything left after the three base values has to be exactly five CRT values, and further
		// bytes are rejected.
		if (bise.available() > 0) {
			final BigInt p = decodeBigInt(bise, legacy);
			final BigInt q = decodeBigInt(bise, legacy);
			final BigInt dp = decodeBigInt(bise, legacy);
			final BigInt dq = decodeBigInt(bise, legacy);
			final BigInt qi = decodeBigInt(bise, legacy);
			if (bise.available() > 0)
				throw new IOException("Extra information at end of encrypted RSA information.");
			return new RSACrtPrivKey(modulus, pubExponent, privExponent, p, q, dp, dq, qi);
		}
		else {
			return new RSAPrivKey(modulus, pubExponent, privExponent);
		}
	}
	
	/**
	 * Raw m = x^d mod n with no padding check, which OAEP.decrypt performs afterwards.
	 */
	public BigInt decryptPlain(BigInt x) {
		return x.powMod(privExponent, modulus);
	}

}
