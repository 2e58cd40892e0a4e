package org.evdevia.optional.sec;

/**
 * About the same as the {@link RandomGenerator} but adds some capabilities on 
 * seeding of the generator.
 *
 */
public interface SeededRandomGenerator extends RandomGenerator {
	/**
	 * Add more seed material to the generator.
	 * 
	 * @param seed the seed material.
	 */
	public void addSeedMaterial(byte[] seed);

	/**
	 * Add more seed material to the generator.
	 * 
	 * @param seed the seed material.
	 */
	public void addSeedMaterial(long seed);
}
