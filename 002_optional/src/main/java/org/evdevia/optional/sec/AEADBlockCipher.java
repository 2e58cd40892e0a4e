package org.evdevia.optional.sec;

/**
 * An Authenticated Encryption with Associated Data (AEAD) block cipher.
 *
 */
public interface AEADBlockCipher extends BlockCipher {

    /**
     * initialize the underlyingcipher.
     *
     * @param associatedText the associated text
     * @param macSize the mac size
     * @param nonce the nonce
     * @param forEncryption the forEncryption flag.
     */
	void init(
		byte[]				associatedText,
		int					macSize,
		byte[]				nonce,
		boolean				forEncryption);
	
	/**
	 * Process a block of bytes.
	 * 
	 * @param in the input byte array.
	 * @param inOff the offset into the in array where the data to be processed starts.
	 * @param len  the number of bytes to be processed.
	 * @param out the outputbuffer the processed bytes go into.
	 * @param outOff the offset into the output byte array the processed data stars at.
	 * 
	 * @return number of bytes produced.
	 * @throws IllegalStateException if the cipher isn't initialized.
	 */
	int processBytes(
			byte[]	in,
			int		inOff,
			int		len,
			byte[]	out,
			int		outOff);

	/**
	 * Finish the operation either appending or verifying the MAC at the end
	 * of the data.
	 *
	 * @param out space for any resulting output data.
	 * @param outOff offset into out to start copying the data at.
	 *
	 * @return number of bytes written into out.
	 * @throws IllegalStateException if the cipher isn't initialized.
	 * @throws InvalidCipherTextException if the MAC fails to match.
	 */
	int doFinal(
			byte[]	out,
			int		outOff)
	throws InvalidCipherTextException;
	
	/**
	 * @return Return the value of the MAC associated with the last stream processed.
	 */
	byte[] getMac();
	
	/**
	 * return the size of the output buffer required for a processBytes
	 * an input of len bytes.
	 * 
	 * @param len the length of the input.
	 *
	 * @return the space required to accommodate a call to processBytes
	 * with len bytes of input.
	 */
	int getOutputSize(int len);
}
