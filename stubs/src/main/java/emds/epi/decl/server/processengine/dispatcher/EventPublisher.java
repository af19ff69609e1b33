/* Stand-in for the integration server's event dispatcher (host API, not part of the adapters). */
package emds.epi.decl.server.processengine.dispatcher;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.communicationengine.ChannelQOSLevel;

/**
 * Starts processes for the events an inbound channel fires.
 */
public interface EventPublisher {

	/**
	 * Starts a process for the event. When the event expects a response, the process answers
	 * later through the channel's onResponseMessage with the event's context object.
	 */
	void publishEvent(FiredEvent event, ChannelQOSLevel qos) throws EpiBaseException;
}
