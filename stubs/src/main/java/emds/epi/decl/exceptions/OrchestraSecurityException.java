/* Stand-in for the integration server's security exception (host API, not part of the adapters): access
 * was denied. */
package emds.epi.decl.exceptions;

/**
 * Thrown when the current user is not allowed to do an operation.
 */
public class OrchestraSecurityException extends EpiBaseException {

	private static final long serialVersionUID = 1L;

	public OrchestraSecurityException(String message) {
		super(message);
	}
}
