package org.evdevia.optional.sec;

/**
 * The base interface for implementations of message authentication codes (MACs).
 *
 */
public interface Mac {
    /**
     * Initialize the MAC.
     *
     * @param key the key required by the MAC.
     */
    void init(byte[] key);

    /**
     * @return  the name of the MAC.
     */
    String getAlgorithmName();

    /**
     * @return  the size, in bytes, of the MAC.
     */
    int getMacSize();

	/**
	 * add a single byte to the MAC for processing.
	 *
	 * @param in the byte to be processed.
	 */
	void update(byte in);

	/**
	 * @param in the array containing the input.
	 * @param inOff the index in the array the data begins at.
	 * @param len the length of the input starting at inOff.
	 */
	void update(byte[] in, int inOff, int len);

	/**
	 * Compute the final stage of the MAC writing the output to the out
	 * parameter.
	 * <p>
	 * doFinal leaves the MAC in the same state it was after the last init.
	 *
	 * @param out the array the MAC is to be output to.
	 * @param outOff the offset into the out buffer the output is to start at.
	 */
	int doFinal(byte[] out, int outOff);

	/**
	 * Reset the MAC. At the end of resetting the MAC should be in the
	 * in the same state it was after the last init (if there was one). 
	 */
    void reset();
}
