/*
 * Tests the fallback used when no log engine is configured: each line goes to System.err as a
 * number, the level, a short logger name and the message. Before each test, every logger is
 * released, single-instance mode is turned off, the default level goes back to INFO, and
 * System.err is redirected into a buffer. Assertions match that buffer as a whole. The original
 * stream is put back once all tests have run.
 */
package org.apache.commons.logging;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;

public class LogFactoryTest {

	/**
	 * Captured when the class loads, before any test replaces System.err, so restoreStderr can put
	 * the real stream back.
	 */
	private static final PrintStream STDERR = System.err;
	private ByteArrayOutputStream err;

	/**
	 * Starts with no engine, and System.err going to err.
	 */
	@Before
	public void noEngine() {
		// Releasing first keeps loggers from an earlier test out of this one. The expected output
		// of the first test begins with the not-configured warning.
		LogFactory.releaseAll();
		LogFactory.setUseSingleInstance(false);
		LogFactory.setDefaultLevel(Log.LEVEL_INFO);
		err = new ByteArrayOutputStream();
		// Autoflush is on, so every line is already in err when assertLines reads it.
		System.setErr(new PrintStream(err, true));
	}

	@AfterClass
	public static void restoreStderr() {
		System.setErr(STDERR);
	}

	private void assertLines(final String regex) {
		final String out = err.toString();
		// String.matches must cover the whole buffer, so any extra or missing line fails; the
		// buffer itself is the failure message.
		assertTrue(out, out.matches(regex));
	}

	@Test
	public void linesGoToSystemErr() {
		final Log log = LogFactory.getLog(LogFactoryTest.class);
		log.info("gr\u00fcn");
		log.error("failed", new IOException("disk"));
		LogFactory.getLog("a.b.Name").warn("plain");
		// The class logger is named by its simple name, and "a.b.Name" is cut to "Name". The
		// non-ASCII character is written as an escape with uppercase hex digits. An exception
		// follows the message as its class name and its own message.
		assertLines("\\d+ WARN LogFactory LogEngine has not been configured, logging to System.err\n"
				+ "\\d+ INFO LogFactoryTest gr\\\\u00FCn\n"
				+ "\\d+ ERROR LogFactoryTest failed java.io.IOException: disk\n"
				+ "\\d+ WARN Name plain\n");
		// After releaseAll, getLog still works and keeps writing to System.err.
		LogFactory.releaseAll();
		LogFactory.getLog("Again").info("after release");
		assertTrue(err.toString().endsWith(" INFO Again after release\n"));
	}

	@Test
	public void defaultLevelAppliesToNewLoggers() {
		final Log before = LogFactory.getLog("Before");
		LogFactory.setDefaultLevel(Log.LEVEL_DEBUG);
		final Log after = LogFactory.getLog("After");
		// The default level is taken when a logger is created, so "Before" stays at INFO while
		// "After" gets DEBUG but not TRACE.
		assertTrue(before.isInfoEnabled());
		assertFalse(before.isDebugEnabled());
		assertTrue(after.isDebugEnabled());
		assertFalse(after.isTraceEnabled());
	}

	@Test
	public void singleInstanceLinesCarryNoClassName() {
		LogFactory.setUseSingleInstance(true);
		final Log log = LogFactory.getLog(LogFactoryTest.class);
		// In single-instance mode, different names return the same object, and its lines carry no
		// name field.
		assertSame(log, LogFactory.getLog("Other"));
		log.fatal("shared");
		assertLines("\\d+ WARN LogFactory [^\n]*\n\\d+ FATAL shared\n");
	}
}
