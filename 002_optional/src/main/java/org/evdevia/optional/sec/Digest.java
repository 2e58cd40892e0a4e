package org.evdevia.optional.sec;

/**
 * Base interface that a message digest algorithm will conform to.
 *
 */
public interface Digest {

    /**
     * Return the algorithm name.
     *
     * @return the algorithm name
     */
    String getAlgorithmName();

    /**
     * @return the size, in bytes, of the digest produced by this message digest.
     */
    int getDigestSize();

    /**
     * Create a clone of this digest that is preserving the current state.
     */
    Digest cloneState();

    /**
     * @return The internal byte length of the algorithm.
     */
    int getByteLength();

    /**
     * Close the digest, producing the final digest value. The doFinal
     * call leaves the digest reset.
     *
     * @param out the array the digest is to be copied into.
     * @param outOff the offset into the out array the digest is to start at.
     * @return the number of bytes written
     */
    int doFinal(byte[] out, int outOff);

    /*
     * reset the digest back to its initial state.
     */
	void reset();

    /**
     * Update the message digest with a single byte.
     *
     * @param in the input byte to be entered.
     */
    void update(byte in);

    /**
     * Update the message digest with a block of bytes.
     *
     * @param in the byte array containing the data.
     * @param inOff the offset into the byte array where the data starts.
     * @param len the length of the data.
     */
	void update(byte[] in, int inOff, int len);
}
