/*
 * Sends formatted log bytes straight to System.err, flushing it on flush and on shutdown.
 */
package org.apache.commons.logging;

public class FallbackLogEngine implements LogEngine {
	public FallbackLogEngine() {
		super();
	}
	public void flush() {
		System.err.flush();
	}
	public void writeBytes(byte[] buf, int off, int len) {
		System.err.write(buf, off, len);
	}
	public void shutdown() {
		System.err.flush();
	}
}
