/*
 * Creates loggers and manages the static state they share: the formatter with its engine, the
 * default level and an optional single shared logger. Every getLog first ensures a formatter
 * exists, falling back to System.err with a warning line.
 */
package org.apache.commons.logging;

public class LogFactory {
	private static Log setup() {
		// All static state changes lock on the Log class object.
		synchronized (Log.class) {
			if (Log.FORMATTER == null) {
				Log.FORMATTER = new LogFormatter(new FallbackLogEngine());
				Log.FORMATTER.pushLine("WARN", "LogFactory",
						"LogEngine has not been configured, logging to System.err", null);
			}
			return Log.NULL_LOGGER;
		}
	}

	/**
	 * Keeps the text after the last dot, so org.x.Foo gives Foo; a name without a dot is returned
	 * whole.
	 */
	private static String getClassContext(String clazzName) {
		final int pos = clazzName.lastIndexOf('.');
		if (pos < 0) {
			return clazzName;
		}
		return clazzName.substring(pos + 1);
	}

	public static Log getLog(Class clazz) {
		final Log log = setup();
		if (log != null) {
			return log;
		}
		return new Log(getClassContext(clazz.getName()), Log.LEVEL);
	}

	public static Log getLog(String clazzName) {
		final Log log = setup();
		if (log != null) {
			return log;
		}
		return new Log(getClassContext(clazzName), Log.LEVEL);
	}

	/**
	 * Shuts down the previous engine before the new one takes over.
	 */
	public static void setLogEngine(LogEngine engine) {
		synchronized (Log.class) {
			if (Log.FORMATTER != null) {
				Log.FORMATTER.getEngine().shutdown();
				Log.FORMATTER = null;
			}
			Log.FORMATTER = new LogFormatter(engine);
		}
	}

	public static void setDefaultLevel(int level) {
		synchronized (Log.class) {
			Log.LEVEL = level;
		}
	}

	/**
	 * The shared logger copies the default level at this moment and has no context, so later
	 * setDefaultLevel calls do not change it.
	 */
	public static void setUseSingleInstance(boolean useSingleInstance) {
		synchronized (Log.class) {
			if (useSingleInstance) {
				Log.NULL_LOGGER = new Log(null, Log.LEVEL);
			} else {
				Log.NULL_LOGGER = null;
			}
		}
	}

	public static void releaseAll() {
		synchronized (Log.class) {
			if (Log.FORMATTER == null) {
				return;
			}
			Log.FORMATTER.getEngine().shutdown();
			Log.FORMATTER = null;
		}
	}
}
