/*
 * An RSA public key made of a modulus and an exponent, usable for raw encryption.
 */
package org.evdevia.optional.sec.rsa;

import org.evdevia.optional.io.Serializable;
import org.evdevia.optional.lang.BigInt;

public class RSAPubKey implements Serializable {

	private static final long serialVersionUID = 7133263230069828013L;
	private final BigInt modulus;
	private final BigInt exponent;
	
	public RSAPubKey(final BigInt modulus, final BigInt exponent) {
		this.modulus = modulus;
		this.exponent = exponent;
	}

	public BigInt getModulus() {
		return modulus;
	}

	public BigInt getExponent() {
		return exponent;
	}
	
	/**
	 * Computes plain^e mod n with no padding. OAEP.encryptRSA pads the message before calling
	 * this.
	 */
	public BigInt encryptPlain(BigInt plain) {
		return plain.powMod(exponent, modulus);
	}
	
}
