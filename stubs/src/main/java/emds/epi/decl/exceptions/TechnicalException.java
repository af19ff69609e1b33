/* Stand-in for the integration server's technical exception (host API, not part of the adapters): a technical
 * failure that may be transient (retry allowed) or final. */
package emds.epi.decl.exceptions;

/**
 * Technical failure (I/O, timeouts, parse and configuration errors). The retry flag says whether the
 * failure is transient, so the caller may try again later.
 */
public class TechnicalException extends EpiBaseException {

	private static final long serialVersionUID = 1L;

	/** true when the failure is transient and the operation may be retried */
	private final boolean retry;

	public TechnicalException(String message, boolean retry) {
		super(message);
		this.retry = retry;
	}

	public TechnicalException(Throwable cause, boolean retry) {
		super(cause);
		this.retry = retry;
	}

	public TechnicalException(String message, Throwable cause, boolean retry) {
		super(message, cause);
		this.retry = retry;
	}

	/**
	 * @return true when the operation may be retried
	 */
	public boolean isRetry() {
		return retry;
	}
}
