/* Stand-in for the integration server's resource helper (host internals, not part of the adapters). */
package emds.epi.impl.util;

import emds.epi.decl.server.message.ContentRepresentation;
import emds.util.LogHelper;

/** Quiet, null-safe closing for finally blocks. */
public final class ResourceHelper {

	private ResourceHelper() {
	}

	/** Closes the resource if not null; failures are logged, never thrown. */
	public static void close(AutoCloseable resource) {
		if (resource == null) {
			return;
		}
		try {
			resource.close();
		}
		catch (Exception e) {
			LogHelper.logWarning("Failed to close resource", e);
		}
	}

	/** Closes the content representation if not null; failures are logged, never thrown. */
	public static void close(ContentRepresentation resource) {
		if (resource == null) {
			return;
		}
		try {
			resource.close();
		}
		catch (Exception e) {
			LogHelper.logWarning("Failed to close content representation", e);
		}
	}
}
