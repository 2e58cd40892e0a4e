package org.evdevia.optional.sec.rsa;

import org.evdevia.optional.lang.BigInt;
import org.evdevia.optional.sec.Digest;
import org.evdevia.optional.sec.RandomGenerator;

/**
 * An Optimal Asymetric Encryption Padding (OAEP) implementation.
 * <p>
 * An implementation of the encoding described in <code>RFC8017</code> section 7.1.
 * <p>
 * In an instance of OAEP here the MGF and digest must be choosen and cannot be
 * exchanged afterwards.
 */
public class OAEP {

	private final Digest digest;
	private final MGF mgf;
	private final RandomGenerator randomGenerator;
	
	/**
	 * Create a new instance of OAEP.
	 * @param digest A properly initialized digest used both in the main algorithm as well 
	 * as in the mask generation algorithm. The <code>digest</code> must have the exact same
	 * set of parameters (like the underlying algorithm) as the <code>mgf</code> has.
	 * @param mgf A properly initialized mask generation algorithm. The <code>mgf</code>
	 * must have the exact same set of parameters (like the underlying algorithm) as the 
	 * <code>digest</code>.
	 * @param randomGenerator An underlying random number generator.
	 */
	public OAEP(final Digest digest, final MGF mgf, final RandomGenerator randomGenerator) {
		this.digest = digest;
		this.mgf = mgf;
		this.randomGenerator = randomGenerator;
	}

	/**
	 * Implements the OAEP encryption (or encoding) process (<code>RFC8017</code>, section 7.1).
	 * @param in The input that should be encrypted.
	 * @param inOff The offset into the input array.
	 * @param inLen The length of the input array following the offset.
	 * @param label The label applied to the message.
	 * @param out An output array to receive the encoded message. The 
	 * length of this field defines the length of the resulting message. 
	 * The maximal permissible length of the input is the length of <code>out</code>
	 * minus twice the hash length minus 2. 
	 */
	public void encrypt(final byte[] in, final int inOff, final int inLen, final byte[] label, final byte[] out) {
		
		// k = out.length. With k=256 and hLen=32 db is 223 bytes and at most 190 message bytes
		// fit.
		final int hLen = digest.getDigestSize();
		
		// Room is needed for the leading zero, the masked seed, lHash and the 01 separator.
		if (inLen > out.length - 2 * hLen - 2)
			throw new SecurityException("Message size exceed permissible length [" + (out.length - 2 * hLen - 2) + "].");
		
		// Implement the steps from (covered in rfc8017 7.1.2)
		//  2b – add pad
		//  2c – Generate psLen (pad len) zero bytes (db_mask is initialized 0 anyway)
		//  2e – Generate search message (db_mask is initialized 0 anyway)

		//  2a – apply hash function
		
		final byte[] db = new byte[out.length - 1 - hLen];  // lHash || PS || 01 || M
		// (label default also ok here, no action on null)
		if (label != null)
			digest.update(label, 0, label.length);
		// Writes lHash into db[0..hLen) and leaves the digest reset for the MGF. A null label
		// hashes empty input.
		digest.doFinal(db, 0);

		// The zero bytes between lHash and this 01 form PS. The length check keeps this index at
		// or above hLen.
		db[db.length - inLen - 1] = 0x01;  // 2e ||01

		System.arraycopy(in, inOff, db, db.length - inLen, inLen);  // 2e  ||01||M

		// 2d – generate seed for masking
		final byte[] seed = new byte[hLen];
		randomGenerator.nextBytes(seed);
		
		// The leading zero keeps the encoded integer below the modulus.
		out[0] = 0;
		// dbMask is written straight into the maskedDB slot; xoring db there next yields maskedDB.
		mgf.generateMask(seed, 0, seed.length, out, 1 + hLen, out.length - hLen - 1);

		for (int i = 0; i < out.length - hLen - 1; ++i) {
			out[1 + hLen + i] ^= db[i];
		}
		// seedMask is derived from maskedDB, so the loop above must finish first. Source and
		// target ranges do not overlap.
		mgf.generateMask(out, 1 + hLen, out.length - hLen - 1, out, 1, hLen);

		// out[1..1+hLen) becomes maskedSeed.
		for (int i = 0; i < hLen; ++i) {
				out[1 + i] ^= seed[i];
		}
		
	}

	/**
	 * Implements the OAEP encryption (or encoding) process with subsequent RSA encryption.
	 * @param in The input that should be encrypted.
	 * @param inOff The offset into the input array.
	 * @param inLen The length of the input array following the offset.
	 * @param pubKey The public key to encrypt with.
	 * @param label The label applied to the message.
	 * @return The output array of length (approximately) <code>pubKey.getModulus().getByteLength() </code> to receive 
	 * the encoded and then encrypted message. The maximal permissible length of the input
	 * is the key length minus twice the hash length minus 2. 
	 */
	public byte[] encryptRSA(final byte[] in, final int inOff, final int inLen, final RSAPubKey pubKey, final byte[] label) {
		// The encoded length k equals the modulus length in bytes.
		final byte[] out = new byte[pubKey.getModulus().getByteLength()];
		encrypt(in, inOff, inLen, label, out);
		final BigInt out_bi = new BigInt(1, out);
		final BigInt enc_bi = pubKey.encryptPlain(out_bi);
		return enc_bi.getMsbMagnitude();
	}
	
	/**
	 * Performs the decryption process (or decoding) of a message encoded with the OAEP process.
	 * @param in The data that should be decrypted/decoded.
	 * @param keyLen The length (in bytes) of the key.
	 * @param label The label applied to the message.
	 * @param out An output array to receive the decoded message. The 
	 * maximal permissible length of the output field is the length of <code>in</code> anyway. 
	 * It is the callers responsibility to make the output array large enough.
	 * @param outOff The offset into the output array. 
	 * @return The number of output bytes filled into <code>out</code>.
	 * Remark: The original message <code>M</code> may have inner zero bytes so
	 * you cannot just omit trailing zero bytes in <code>out</code>.
	 * @throws SecurityException If the decryption process fails.
	 */
	public int decrypt(final byte[] in, final int keyLen, final byte[] label, final byte[] out, final int outOff) {
		// in may be shorter than keyLen when leading zero bytes of the integer are missing. The
		// indexing below reads it as if it were left-padded with zeros.
		if (in.length > keyLen)
			throw new SecurityException("Input data is longer than key length.");
		
		final int hLen = digest.getDigestSize();

		// 1. b 1st step
		final byte[] db = new byte[keyLen - 1 + hLen]; // lHash || seed || lHash' || PS || 01 || M

		if (label != null)
				digest.update(label, 0, label.length);
		// The expected lHash is kept in db[0..hLen) for comparison with the decoded lHash' later.
		digest.doFinal(db, 0);

		// 2. a
		mgf.generateMask(in, in.length - (keyLen - hLen - 1), keyLen - hLen - 1, db, hLen, hLen);

		// 2.b + 2.c : db_mask xor (in.mgf_in.maskedDB) = 
		// db output of mgf1 which is of hlen length xored with maskedDB
		// (where db in our case starts with in zero bytes) 

		int i = in.length < keyLen - 1 ? keyLen - 1 - in.length : 0;
		// shift of in relative to the masked seed; negative for inputs shorter than keyLen - 1
		int inOff = in.length < keyLen ? in.length - (keyLen - 1) : 1;
		
		// Example with keyLen=256 and hLen=32. With 256 input bytes, inOff is 1 and in[0] is
		// skipped. With 250 bytes, i starts at 5 and inOff is -5, so reading starts at in[0]. The
		// first five seed bytes stay as seedMask, xored with implicit zeros.
		while (i < hLen) {

			db[hLen + i] ^= in[inOff + i];
			++i;

		}

		// 3.a in now is fully xored from the hlen of masked db (tail part)
		// => db_mask in db is available
		
		mgf.generateMask(db, hLen, hLen, db, 2 * hLen, keyLen - hLen - 1);

		// db output xor db_masked
		for (i = 0; i < keyLen - hLen - 1; ++i) {
			// maskedDB is always the last keyLen-hLen-1 bytes of in.
			db[2 * hLen + i] ^= in[in.length - (keyLen - hLen - 1) + i];
		}

		// byte consumed (inOff) = 1 -> leading zero required
		// otherwise the leading zero byte is not part of in

		boolean ok = inOff <= 0 || in[0] == 0;

		// compare lHash and search the 01 separator after the zero padding

		for (i = 0; i < hLen; ++i) {
			// Failures only clear ok and the checks go on, so every kind of malformed input ends
			// in the same exception.
			if ((db[i] ^ db[2 * hLen + i]) != 0) {
				ok = false;
			}
		}

		// The scan starts just after lHash' inside DB. Zeros are PS, the first 01 ends the scan,
		// and any other byte fails.
		i = hLen;
		while (i < keyLen - hLen - 1) {
			if (db[2 * hLen + i] != 0) {
				if (db[2 * hLen + i] == 1)
					break;
				else
					ok = false;
			}
			++i;
		}

		// Reaching the end means no 01 separator was found.
		if (i >= keyLen - hLen - 1) {
			ok = false;
		}

		if (!ok)
			throw new SecurityException("Malformed padded plaintext.");

		// Skips the 01 byte. n is zero for an empty message.
		i++;

		final int n = db.length - (2 * hLen + i);
		System.arraycopy(db, 2 * hLen + i, out, outOff, n);
		return n;
	}

	/**
	 * Performs the decryption process of the RSA encrypted message with a following 
	 * OAEP decryption of a message encoded with the OAEP process.
	 * @param in The RSA encrypted data that should be decrypted/decoded.
	 * @param privKey The private key to decrypt with.
	 * @param label The label applied to the message.
	 * @param out An output array to receive the decoded and then decrypted message. The 
	 * maximal permissible length of the output field is the length of <code>in</code> anyway. 
	 * It is the callers responsibility to make the output array large enough.
	 * @param outOff The offset into the output array.
	 * @return The number of output bytes filled into <code>out</code>.
	 * Remark: The original message <code>M</code> may have innner zero bytes so
	 * you cannot just omit trailing zero bytes in <code>out</code>.
	 */
	public int decryptRSA(final byte[] in, final RSAPrivKey privKey, final byte[] label, final byte[] out, final int outOff) {
		final BigInt in_bi = new BigInt(1, in);
		final BigInt dec_bi = privKey.decryptPlain(in_bi);
		return decrypt(dec_bi.getMsbMagnitude(), privKey.getModulus().getByteLength(), label, out, outOff);
	}

}
