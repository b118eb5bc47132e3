package mirevel.engine.context;

import mirevel.log.ILog;
import mirevel.log.TdLogger;

/**
 * Static logging shortcuts for step code, writing to standard output through one shared TdLogger.
 */
public class Log {
	private static final ILog LOGGER = new TdLogger(System.out);

	public static void info(String format, Object... args) {
		LOGGER.info(format, args);
	}

	public static void ignore(Throwable e) {
		LOGGER.ignore(e);
	}
}
