package org.evdevia.optional.sec.rsa;

import org.evdevia.optional.sec.Digest;

/**
 * Mask generation function as used by OAEP. The mask is written into out, which must hold at least
 * offset + length bytes.
 */
public interface MGF {

	/**
	 * Fills the input array with the generated mask.
	 * 
	 * @param mgfSeed The seed used to generate the mask.
	 * @param mgfSeedOff The offset into the seed.
	 * @param mgfSeedLen The length of the seed starting at the seed offset.
	 * @param out The array filled with the mask.
	 * @param offset The offset into the output field.
	 * @param length The number of bytes to add after the offset.
	 * @return The output parameter for convenience
	 */
	byte[] generateMask(byte[] mgfSeed, int mgfSeedOff, int mgfSeedLen, byte[] out, int offset, int length);

	/**
	 * The underlying digest this MGF uses.
	 * @return the underlying digest this MGF uses.
	 */
	Digest getUnderlyingDigest();

}
