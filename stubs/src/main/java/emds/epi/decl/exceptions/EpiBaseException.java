/* Stand-in for the integration server's base exception (host API, not part of the adapters): the checked
 * exception every host and adapter operation may throw. */
package emds.epi.decl.exceptions;

/**
 * Checked base exception of the server API.
 */
public class EpiBaseException extends Exception {

	private static final long serialVersionUID = 1L;

	public EpiBaseException(String message) {
		super(message);
	}

	public EpiBaseException(Throwable cause) {
		super(cause == null ? null : cause.getMessage(), cause);
	}

	public EpiBaseException(String message, Throwable cause) {
		super(message, cause);
	}
}
