/*
 * Logging contract: formatted messages at a level, plus helpers that record a swallowed exception
 * or close a resource quietly.
 */
package mirevel.log;

import java.io.Closeable;

public interface ILog {
	void log(long time, TdLoggerLevel level, String format, Object... args);

	void info(String format, Object... args);

	void error(String format, Object... args);

	void error(Throwable e, String format, Object... args);

	void ignore(Throwable e);

	void closeQuietly(Closeable c);
}
