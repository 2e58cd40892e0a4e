package org.evdevia.optional.sec;

/**
 * Base interface for a symmetric key block cipher.
 *
 */
public interface BlockCipher {
	/**
	 * Return the name of the algorithm the cipher implements.
	 *
	 * @return the name of the algorithm the cipher implements.
	 */
	String getAlgorithmName();

	/**
	 * Return the block size for this cipher (in bytes).
	 *
	 * @return the block size for this cipher in bytes.
	 */
	int getBlockSize();

	/**
	 * Initialise the cipher.
	 *
	 * @param key the key for cipher initialisation.
	 * @param forEncryption true if we are setting up for encryption, false otherwise.
	 */
	void init(byte[] key, boolean forEncryption);

	/**
	 * Process one block of input from the array in and write it to 
	 * the out array.
	 *
	 * @param in the array containing the input data.
	 * @param inOff offset into the in array the data starts at.
	 * @param out the array the output data will be copied into.
	 * @param outOff the offset into the out array the output will start at.
	 * @return the number of bytes processed and produced.
	 * 
	 * @throws IllegalStateException if the cipher isn't initialised.
	 */
	int processBlock(byte[] in, int inOff, byte[] out, int outOff);

	/**
	 * Reset the cipher to the same state as it was after the last init 
	 * (if there was one).
	 */
	void reset();
	
	/**
	 * @return the underlying cipher.
	 */
	BlockCipher getUnderlyingCipher();
}
