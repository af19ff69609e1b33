/* Stand-in for the integration server's process error (host API, not part of the adapters). */
package emds.epi.decl.server.processengine;

import java.io.Serializable;

/**
 * Error a process reports: code and message.
 */
public class ErrorObject implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String errorCode;
	private final String errorMessage;

	/** Empty error (no code, no message). */
	public ErrorObject() {
		this(null, null);
	}

	public ErrorObject(String errorCode, String errorMessage) {
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	@Override
	public String toString() {
		if (errorCode == null && errorMessage == null) {
			return "Process error";
		}
		return "Process error [" + (errorCode != null ? errorCode : "") + "]: " + (errorMessage != null ? errorMessage : "");
	}
}
