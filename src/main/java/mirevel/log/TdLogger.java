/*
 * Writes each log entry as one line to a PrintStream: a prefix with timestamp, level and current
 * thread name, then the message built by String.format. error with a Throwable also prints its
 * stack trace, ignore logs at DEBUG, and closeQuietly logs a failed close instead of throwing.
 */
package mirevel.log;

import java.io.Closeable;
import java.io.IOException;
import java.io.PrintStream;

public class TdLogger implements ILog {
	private final PrintStream out;

	public TdLogger(PrintStream out) {
		this.out = out;
	}

	@Override
	public void log(long time, TdLoggerLevel level, String format, Object... args) {
		out.println(String.format("%tF %<tT.%<tL [%s] [%s] ", time, level, Thread.currentThread().getName())
				+ String.format(format, args));
	}

	@Override
	public void info(String format, Object... args) {
		log(System.currentTimeMillis(), TdLoggerLevel.INFO, format, args);
	}

	@Override
	public void error(String format, Object... args) {
		log(System.currentTimeMillis(), TdLoggerLevel.ERROR, format, args);
	}

	@Override
	public void error(Throwable e, String format, Object... args) {
		error(format, args);
		e.printStackTrace(out);
	}

	@Override
	public void ignore(Throwable e) {
		log(System.currentTimeMillis(), TdLoggerLevel.DEBUG, "忽略异常:%s", e);
	}

	@Override
	public void closeQuietly(Closeable c) {
		try {
			if (c != null)
				c.close();
		} catch (IOException e) {
			ignore(e);
		}
	}
}
