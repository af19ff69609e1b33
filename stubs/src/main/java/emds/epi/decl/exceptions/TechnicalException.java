/* Stand-in for the integration server's technical exception (host API, not part of the adapters): a technical
 * failure that may be transient (retry allowed) or final. */
package emds.epi.decl.exceptions;

/**
 * Technical failure (I/O, timeouts, parse and configuration errors). The retry flag (whether the
 * failure is transient) is not kept: nothing here asks for it.
 */
public class TechnicalException extends EpiBaseException {

	private static final long serialVersionUID = 1L;

	public TechnicalException(String message, boolean retry) {
		super(message);
	}

	public TechnicalException(Throwable cause, boolean retry) {
		super(cause);
	}

	public TechnicalException(String message, Throwable cause, boolean retry) {
		super(message, cause);
	}
}
