package org.evdevia.optional.io;

import java.io.DataOutput;
import java.io.IOException;

/**
 * Interface defining a type that can write itself to a data output.
 * @see DataOutput
 * @see java.io.DataInput
 * @see java.io.DataOutputStream
 * @see java.io.DataInputStream
 */
public interface DataCodeable {
	/**
	 * Writes this object to a data output. This does not add any information
	 * about length or similar so the internal structure of this blob is not
	 * easily readable.
	 * @param dataOutput The data output to write to.
	 * @throws IOException On syntax error or exception from underlying data
	 *                     output.
	 */
	void writeData(final DataOutput dataOutput) throws IOException;
}
