/* Stand-in for the integration server's process signal (host API, not part of the adapters). */
package emds.epi.decl.server.processengine;

import java.io.Serializable;

/**
 * Signal a process sends back to the channel that started it.
 */
public class ProcessSignal implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final ProcessSignal SUCESS = new ProcessSignal(ProcessSignalType.SUCESS);
	public static final ProcessSignal ERROR = new ProcessSignal(ProcessSignalType.ERROR);
	/** the process did not answer in time (compared by identity) */
	public static final ProcessSignal TIMEOUT = new ProcessSignal(ProcessSignalType.TIMEOUT);

	private final ProcessSignalType signalType;

	public ProcessSignal(ProcessSignalType signalType) {
		this.signalType = signalType;
	}

	public ProcessSignalType getSignalType() {
		return signalType;
	}

	/**
	 * @return the shared constant for the type
	 */
	public static ProcessSignal of(ProcessSignalType type) {
		switch (type) {
		case SUCESS:
			return SUCESS;
		case ERROR:
			return ERROR;
		default:
			return TIMEOUT;
		}
	}

	@Override
	public String toString() {
		return String.valueOf(signalType);
	}
}
