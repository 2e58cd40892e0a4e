package org.evdevia.optional.sec;

import java.io.IOException;

/**
 * Is an IOException, so a MAC mismatch reaches callers through their ordinary I/O error handling.
 */
public class InvalidCipherTextException extends IOException {

	private static final long serialVersionUID = 8173681667998742361L;

	/**
	 * Base constructor.
	 */
	public InvalidCipherTextException() {
		super();
	}

	/**
	 * Create a InvalidCipherTextException with the given message.
	 *
	 * @param message the message to be carried with the exception.
	 */
	public InvalidCipherTextException(String message) {
		super(message);
	}

}
