package org.evdevia.optional.sec.gcm;

/**
 * Interface definition for GCM xor multiplier, also allows precomputing logics if implemented by the multiplier.
 *
 */
public interface GCMMultiplier {
	/**
	 * Init mulitplier when used in GCM, with the oportunity to precompute multipliaction logics. 
	 *
	 * @param H The GCM key data H, using for multiplification.
	 */
	void init(byte[] H);
	
	/**
	 * Multiplies in GF(2^128) the X with the GCM key parameter H
	 * @param x The value to multiply.
	 */
	void multiplyH(byte[] x);
}
