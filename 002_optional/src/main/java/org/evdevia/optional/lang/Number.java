package org.evdevia.optional.lang;

/**
 * Our own class for extending the {@link java.lang.Number} class.
 *
 */
public abstract class Number extends java.lang.Number {

	/**
	 * Fixed so serialized subclasses keep a stable class identity.
	 */
	private static final long serialVersionUID = 8204301023339972833L;

}
