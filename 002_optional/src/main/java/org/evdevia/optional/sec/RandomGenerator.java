package org.evdevia.optional.sec;

/**
 * The base generator interface for a random source.
 *
 */
public interface RandomGenerator {
	/**
	 * Fills the whole array; its length sets the byte count.
	 */
	void nextBytes(byte[] bytes);
	
	
}
