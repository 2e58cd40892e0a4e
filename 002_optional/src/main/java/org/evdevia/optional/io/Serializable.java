package org.evdevia.optional.io;

/**
 * An interface used to mark classes that may be transferred over a network or saved to disk.
 *
 */
public interface Serializable extends java.io.Serializable {

}
