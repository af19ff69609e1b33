package emds.epi.impl.adapter.comon;

import emds.epi.decl.server.processengine.ProcessSignal;
import emds.epi.decl.server.processengine.VariableContainer;

/**
 * Result of a synchronous process call: the signal the process answered with (or
 * {@link ProcessSignal#TIMEOUT}) and the process's variables.
 */
public class SignalContainer {

	/**
	 * signal of the process, never null
	 */
	private final ProcessSignal processSignal;

	/**
	 * variables of the process, never null (empty on timeout)
	 */
	private final VariableContainer data;

	/**
	 * @param signal
	 *            signal of the process; null is taken as ERROR
	 * @param data
	 *            variables of the process; null is replaced by an empty container
	 */
	public SignalContainer(ProcessSignal signal, VariableContainer data) {
		this.processSignal = signal != null ? signal : ProcessSignal.ERROR;
		this.data = data != null ? data : new VariableContainer();
	}

	/**
	 * @return the signal the process answered with; the TIMEOUT instance if it did not answer in time
	 */
	public ProcessSignal getProcessSignal() {
		return processSignal;
	}

	/**
	 * @return the process's variables ("MSG", "ATTACHMENTS", output parameters, default error)
	 */
	public VariableContainer getData() {
		return data;
	}

	@Override
	public String toString() {
		return "SignalContainer[" + processSignal + ", " + data + "]";
	}
}
