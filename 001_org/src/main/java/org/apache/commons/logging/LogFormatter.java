/*
 * Turns one log entry into a single line of elapsed milliseconds, level, context, message and
 * exception text, and writes it to its engine through a 128-byte buffer. Characters outside
 * printable ASCII are escaped. pushLine holds the formatter lock for the whole line and flushes at
 * its end, so the buffer is empty between lines.
 */
package org.apache.commons.logging;

class LogFormatter {
	private final long time0;
	private final byte[] fmtBuf;
	private int nbuf;
	private final LogEngine engine;

	public LogFormatter(LogEngine engine) {
		super();
		this.time0 = System.currentTimeMillis();
		this.fmtBuf = new byte[128];
		this.engine = engine;
	}

	private void writeByte(int b) {
		fmtBuf[nbuf++] = (byte) b;
		if (nbuf >= fmtBuf.length) {
			engine.writeBytes(fmtBuf, 0, fmtBuf.length);
			nbuf = 0;
		}
	}

	private void flush() {
		if (nbuf > 0) {
			engine.writeBytes(fmtBuf, 0, nbuf);
			nbuf = 0;
		}
		engine.flush();
	}

	/**
	 * Maps 0 to 9 to digits and 10 to 15 to A to F, since '7' plus 10 is 'A'.
	 */
	private void writeHex(int b) {
		if (b < 10) {
			writeByte('0' + b);
		} else {
			writeByte('7' + b);
		}
	}

	private void writeString(String s) {
		for (int i = 0; i < s.length(); ++i) {
			int c = s.charAt(i);
			if (c < 0x20 || c >= 0x80) {
				writeByte('\\');
				writeByte('u');
				writeHex((c >> 12) & 0xf);
				writeHex((c >> 8) & 0xf);
				writeHex((c >> 4) & 0xf);
				writeHex(c & 0xf);
			} else {
				writeByte(c);
			}
		}
	}

	public void pushLine(String level, String ctxt, String msg,
			String excptnInfo) {
		// Any error while formatting or writing is swallowed, so a log call never throws to its
		// caller.
		try {
			long now = System.currentTimeMillis() - time0;
			synchronized (this) {
				// The prefix is built backwards from the buffer end, which is unused because nbuf
				// is zero here; at 1234 ms and level INFO it reads 1234 INFO followed by a space.
				int i = fmtBuf.length;
				fmtBuf[--i] = ' ';
				for (int j = level.length(); --j >= 0;) {
					fmtBuf[--i] = (byte) level.charAt(j);
				}
				fmtBuf[--i] = ' ';
				do {
					fmtBuf[--i] = (byte) ('0' + (now % 10));
					now /= 10;
				} while (now > 0);
				engine.writeBytes(fmtBuf, i, fmtBuf.length - i);
				if (ctxt != null) {
					writeString(ctxt);
					writeByte(' ');
				}
				writeString(msg);
				if (excptnInfo != null) {
					writeByte(' ');
					writeString(excptnInfo);
				}
				writeByte('\n');
				flush();
			}
		} catch (Throwable e) {
		}
	}

	public LogEngine getEngine() {
		return engine;
	}
}
