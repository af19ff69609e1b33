/* Stand-in for the integration server's inbound channel contract (host API, not part of the adapters). */
package emds.epi.decl.server.communicationengine;

import emds.epi.decl.server.processengine.ProcessSignal;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.decl.server.processengine.dispatcher.EventPublisher;

import java.io.Serializable;

/**
 * A channel that starts processes.
 */
public interface InboundChannel extends AdapterInstance {

	/**
	 * The process engine answers a synchronous event.
	 *
	 * @param contextObject the event's context object (correlation id)
	 */
	void onResponseMessage(ProcessSignal signal, VariableContainer data, Serializable contextObject);

	/** Called before the first event. */
	void assignEventPublisher(EventPublisher publisher);

	/** Adds a required QoS (the channel keeps the maximum). */
	void setRequiredQOS(ChannelQOSLevel qosLevel);
}
