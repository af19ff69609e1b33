/* Stand-in for the integration server's fired event (host API, not part of the adapters). */
package emds.epi.decl.server.processengine.dispatcher;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.server.processengine.VariableContainer;

import java.io.Serializable;

import javax.xml.namespace.QName;

/**
 * Event an inbound channel fires to start a process.
 */
public class FiredEvent implements Serializable {

	private static final long serialVersionUID = 1L;

	private final QName channelName;
	private final QualityOfService qualityOfService;
	private final VariableContainer eventProperties = new VariableContainer();
	private Serializable contextObject;
	private boolean responseExpected;

	/**
	 * @param channelName the firing channel
	 * @param qos quality of service of the event
	 * @param scenarioRef the channel's configuration reference (not kept: nothing here asks for it)
	 */
	public FiredEvent(QName channelName, QualityOfService qos, Reference<?> scenarioRef) {
		this.channelName = channelName;
		this.qualityOfService = qos;
	}

	/**
	 * @return the event's variables (always the same container)
	 */
	public VariableContainer getEventProperties() {
		return eventProperties;
	}

	/** Correlation id the answer carries back (synchronous calls). */
	public void setContextObject(Serializable contextObject) {
		this.contextObject = contextObject;
	}

	public Serializable getContextObject() {
		return contextObject;
	}

	public void setResponseExpected(boolean responseExpected) {
		this.responseExpected = responseExpected;
	}

	public boolean isResponseExpected() {
		return responseExpected;
	}

	@Override
	public String toString() {
		return "FiredEvent[" + channelName + ", " + qualityOfService + (responseExpected ? ", sync " + contextObject : "") + ", "
				+ eventProperties + "]";
	}
}
