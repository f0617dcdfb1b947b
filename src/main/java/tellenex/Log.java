/*
 * Wraps a java.util.logging logger named thelog. Loading the class attaches a console handler, and
 * EnableFileLogging adds a rotating file handler in the logs folder. Plain messages are logged at
 * INFO; exceptions are logged with their stack trace at WARNING.
 */
package tellenex;

import java.io.IOException;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

import tellenex.logging.LogFormatter;

public class Log {

	public static Logger logger;

	public static int FILE_SIZE = 1024 * 1024 * 5; // 5 MiB

	static {
		logger = Logger.getLogger("thelog");
		logger.setUseParentHandlers(false);
		ConsoleHandler fh = new ConsoleHandler();
		fh.setFormatter(new LogFormatter());

		logger.addHandler(fh);
	}

	public static void EnableFileLogging() throws SecurityException, IOException {
		logger = Logger.getLogger("thelog");
		String path = StringFunc.pathCombine(Common.logsFolder, "log.txt");
		// Rotates through up to 5 files of about 5 MiB each, and appends to existing files instead
		// of truncating them.
		FileHandler fh = new FileHandler(path, FILE_SIZE, 5, true);
		fh.setFormatter(new LogFormatter());

		logger.addHandler(fh);
		logger.setUseParentHandlers(false);
	}

	public static long newTime(String v) {
		if (v != null) {
			write(v);
		}
		return System.currentTimeMillis();
	}

	/**
	 * Returns the current time so that calls can be chained: t = Log.newTime(null); step one; t =
	 * Log.writeTiming("step one", t).
	 */
	public static long writeTiming(String v, long startTime) {
		v += " in " + (System.currentTimeMillis() - startTime) + " ms";
		write(v);
		return System.currentTimeMillis();
	}

	public static void write(String v) {
		logger.info(v);
	}

	public static void write(Exception ex) {
		write("", ex);
	}

	public static void write(String v, Exception ex) {
		logger.log(Level.WARNING, v, ex);
	}
}
