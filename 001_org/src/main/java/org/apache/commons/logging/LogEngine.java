/*
 * Byte sink that LogFormatter writes finished log lines into.
 */
package org.apache.commons.logging;

public interface LogEngine {
	public void writeBytes(byte[] buf, int off, int len);
	public void flush();
	public void shutdown();
}
