/*
 * Per-context logger whose convenience methods map onto six numbered levels and hand each message
 * to the shared static formatter. LogFactory creates loggers and sets the formatter, the default
 * level and the optional shared instance under the Log class lock.
 */
package org.apache.commons.logging;

public class Log {
	public static final int LEVEL_FATAL = 0;
	public static final int LEVEL_ERROR = 1;
	public static final int LEVEL_WARN = 2;
	public static final int LEVEL_INFO = 3;
	public static final int LEVEL_DEBUG = 4;
	public static final int LEVEL_TRACE = 5;

	/**
	 * Indexed by the LEVEL_ constants, so their values must stay 0 to 5 in this order.
	 */
	private static final String[] levelStrings = new String[] { "FATAL",
			"ERROR", "WARN", "INFO", "DEBUG", "TRACE" };

	protected static LogFormatter FORMATTER;
	protected static Log NULL_LOGGER;
	/**
	 * Default level for new loggers.
	 */
	protected static int LEVEL = LEVEL_INFO;

	/**
	 * Read only by the isXEnabled queries; the log methods write at any level.
	 */
	private int level;
	/**
	 * Short class name printed before each message; null for the shared instance, and the
	 * formatter then prints no context.
	 */
	private final String ctxt;

	protected Log(String baseName, int defaultLevel) {
		super();
		this.ctxt = baseName;
		this.level = defaultLevel;
	}

	public void debug(Object message, Throwable t) {
		log(LEVEL_DEBUG, message, t);
	}

	public void debug(Object message) {
		log(LEVEL_DEBUG, message);
	}

	public void error(Object message, Throwable t) {
		log(LEVEL_ERROR, message, t);
	}

	public void error(Object message) {
		log(LEVEL_ERROR, message);
	}

	public void fatal(Object message, Throwable t) {
		log(LEVEL_FATAL, message, t);
	}

	public void fatal(Object message) {
		log(LEVEL_FATAL, message);
	}

	public void info(Object message, Throwable t) {
		log(LEVEL_INFO, message, t);
	}

	public void info(Object message) {
		log(LEVEL_INFO, message);
	}

	public boolean isDebugEnabled() {
		return level >= LEVEL_DEBUG;
	}

	public boolean isErrorEnabled() {
		return level >= LEVEL_ERROR;
	}

	public boolean isFatalEnabled() {
		return level >= LEVEL_FATAL;
	}

	public boolean isInfoEnabled() {
		return level >= LEVEL_INFO;
	}

	public boolean isTraceEnabled() {
		return level >= LEVEL_TRACE;
	}

	public boolean isWarnEnabled() {
		return level >= LEVEL_WARN;
	}

	/**
	 * An out-of-range level fails on the array lookup; a null message or throwable is printed as
	 * the text null, since String.valueOf is used.
	 */
	public void log(int level, Object message, Throwable e)
			throws IllegalArgumentException {
		FORMATTER.pushLine(levelStrings[level], ctxt, String.valueOf(message),
				String.valueOf(e));
	}

	public void log(int level, Object message) throws IllegalArgumentException {
		FORMATTER.pushLine(levelStrings[level], ctxt, String.valueOf(message),
				null);
	}

	public void setLevel(int level) throws IllegalArgumentException {
		this.level = level;
	}

	public void trace(Object message, Throwable t) {
		log(LEVEL_TRACE, message, t);
	}

	public void trace(Object message) {
		log(LEVEL_TRACE, message);
	}

	public void warn(Object message, Throwable t) {
		log(LEVEL_WARN, message, t);
	}

	public void warn(Object message) {
		log(LEVEL_WARN, message);
	}
}
