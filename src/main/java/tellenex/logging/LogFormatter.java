package tellenex.logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

import tellenex.Common;

/**
 * One line per record: time, the logging thread's name and the message, then the stack trace of a
 * logged exception. Handlers publish on the logging thread, so the current thread is the one that
 * logs.
 */
public class LogFormatter extends Formatter {

	@Override
	public String format(LogRecord record) {
		StringBuilder sb = new StringBuilder();
		sb.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(record.getMillis())));
		sb.append(" [").append(Thread.currentThread().getName()).append("] ");
		sb.append(formatMessage(record)).append(Common.nl);
		if (record.getThrown() != null) {
			StringWriter sw = new StringWriter();
			record.getThrown().printStackTrace(new PrintWriter(sw));
			sb.append(sw);
		}
		return sb.toString();
	}
}
