package org.evdevia.optional.sec.rsa;

import org.evdevia.optional.lang.BigInt;
import org.evdevia.optional.sec.Digest;
import org.evdevia.optional.sec.RandomGenerator;

/**
 * An implementation of RSA with optimal asymmetric encryption padding
 *
 */
public class OAEP {
	/**
	 * The same digest is reused for each label hash, so calls on one instance must not overlap.
	 */
	private final Digest digest;
	private final MGF mgf;
	private final RandomGenerator randomGenerator;

	public OAEP(Digest digest, MGF mgf, RandomGenerator randomGenerator) {
		super();
		this.digest = digest;
		this.mgf = mgf;
		this.randomGenerator = randomGenerator;
	}

	public void encrypt(byte[] in, int inOff, int inLen, byte[] label, byte[] out) {
		final int hLen = digest.getDigestSize();
		// The encoded block holds a zero byte, the seed, the label hash and a 0x01 marker, so at
		// most out.length - 2*hLen - 2 message bytes fit; with a 128 byte block and a 20 byte
		// digest that is 86.
		if (inLen > out.length - 2 * hLen - 2)
			throw new SecurityException("Message size exceed permissible length [" + (out.length - 2 * hLen - 2) + "].");

		// The label
		final byte[] db = new byte[out.length - hLen - 1];
		if (label != null)
			digest.update(label, 0, label.length);
		// The label hash fills the first hLen bytes of db; a null label hashes the empty input.
		digest.doFinal(db, 0);

		// The padding is already present, just add a terminating byte
		db[db.length - inLen - 1] = 1;
		System.arraycopy(in, inOff, db, db.length - inLen, inLen);

		final byte[] seed = new byte[hLen];
		randomGenerator.nextBytes(seed);
		out[0] = 0;

		// 2.a.
		mgf.generateMask(seed, 0, seed.length, out, hLen + 1, out.length - hLen - 1);
		// 2.b.
		for (int i = 0; i < out.length - hLen - 1; ++i) {
			out[i + hLen + 1] ^= db[i];
		}
		// 2.c.
		mgf.generateMask(out, hLen + 1, out.length - hLen - 1, out, 1, hLen);
		// 2.d.
		for (int i = 0; i < hLen; ++i) {
			out[i + 1] ^= seed[i];
		}
	}

	public byte[] encryptRSA(byte[] in, int inOff, int inLen, RSAPubKey pubKey, byte[] label) {
		// The block size equals the modulus byte length, so the encoded value has a zero leading
		// byte and stays below the modulus.
		final byte[] out = new byte[pubKey.getModulus().getByteLength()];
		encrypt(in, inOff, inLen, label, out);

		final BigInt out_bi = new BigInt(1, out);
		final BigInt enc_bi = pubKey.encryptPlain(out_bi);
		// The result may be shorter than the modulus if the ciphertext has leading zero bytes;
		// decrypt accepts such short input.
		return enc_bi.getMsbMagnitude();
	}

	public int decrypt(byte[] in, int keyLen, byte[] label, byte[] out, int outOff) {
		if (in.length > keyLen)
			throw new SecurityException("Input data is longer than key length.");
		final int hLen = digest.getDigestSize();
		// db holds the label hash in [0, hLen), the seed in [hLen, 2*hLen) and the unmasked data
		// block from 2*hLen.
		final byte[] db = new byte[keyLen - 1 + hLen];

		if (label != null)
			digest.update(label, 0, label.length);
		digest.doFinal(db, 0);

		mgf.generateMask(in, in.length - (keyLen - hLen - 1), keyLen - hLen - 1, db, hLen, hLen);
		// Input of full key length starts with the leading zero byte, which is skipped; shorter
		// input lacks leading zeros.
		int i, inOff = (in.length >= keyLen) ? 1 : 0;
		for (i = (in.length < keyLen - 1) ? (keyLen - 1 - in.length) : 0; i < hLen; ++i)
			db[hLen + i] ^= in[i + inOff];
		mgf.generateMask(db, hLen, hLen, db, hLen + hLen, keyLen - hLen - 1);
		for (i = 0; i < keyLen - hLen - 1; ++i)
			db[2 * hLen + i] ^= in[i + (in.length - (keyLen - hLen - 1))];
		if (inOff > 1 && in[0] != 0)
			throw new SecurityException("Leading byte is not zero.");

		// All checks are collected in one flag and reported as a single error.
		boolean ok = true;
		for (i = 0; i < hLen; i++) {
			if ((db[i] ^ db[2 * hLen + i]) != 0)
				ok = false;
		}
		// Scanning continues after the label hash for the 0x01 marker; any other nonzero byte
		// before it fails.
		for (; i < keyLen - hLen - 1; i++) {
			if (db[2 * hLen + i] != 0) {
				if (db[2 * hLen + i] == 1)
					break;
				ok = false;
			}
		}
		// No marker found means there is no message boundary.
		if (i >= keyLen - hLen - 1)
			ok = false;
		if (!ok)
			throw new SecurityException("Malformed padded plaintext.");
		i++;
		// n counts the bytes after the marker, which is the message length.
		final int n = db.length - (2 * hLen + i);
		System.arraycopy(db, 2 * hLen + i, out, outOff, n);
		return n;
	}

}
