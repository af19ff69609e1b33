/* Stand-in for the integration server's logging helper (host API, not part of the adapters):
 * writes to java.util.logging ("emds.runtime"). */
package emds.util;

import java.util.logging.Level;
import java.util.logging.Logger;

/** Static logging shortcuts; never throw. */
public final class LogHelper {

	private static final Logger LOGGER = Logger.getLogger("emds.runtime");

	private LogHelper() {
	}

	/** Logs at SEVERE with the stack trace. */
	public static void logError(String msg, Throwable t) {
		log(Level.SEVERE, msg, t);
	}

	/** Logs at WARNING with the stack trace. */
	public static void logWarning(String msg, Throwable t) {
		log(Level.WARNING, msg, t);
	}

	private static void log(Level level, String msg, Throwable t) {
		try {
			LOGGER.log(level, msg, t);
		}
		catch (RuntimeException ignored) {
			// logging must never disturb the caller
		}
	}
}
