/* Stand-in for the integration server's process engine (host API, not part of the adapters): a "process"
 * that records every event and answers synchronous ones by echoing the event's variables. */
package emds.epi.impl.processengine;

import emds.epi.decl.server.communicationengine.ChannelQOSLevel;
import emds.epi.decl.server.communicationengine.InboundChannel;
import emds.epi.decl.server.processengine.ErrorObject;
import emds.epi.decl.server.processengine.ProcessSignal;
import emds.epi.decl.server.processengine.ProcessSignalType;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.decl.server.processengine.dispatcher.EventPublisher;
import emds.epi.decl.server.processengine.dispatcher.FiredEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * EventPublisher of one inbound channel. Every event is recorded (and logged). An event that
 * expects a response is answered on another thread through the channel's onResponseMessage with
 * the event's context object: by default SUCESS with the event's own variables (echo).
 * {@link #setAnswer} switches to ERROR (the error as the data's default error), TIMEOUT, or no
 * answer at all (the channel then runs into its timeout).
 */
public class SimpleEventPublisher implements EventPublisher {

	private static final Logger LOG = Logger.getLogger("emds.runtime");

	private final InboundChannel channel;
	private final List<FiredEvent> events = new ArrayList<>();
	private ProcessSignalType answerType = ProcessSignalType.SUCESS;
	private ErrorObject answerError;

	/**
	 * @param channel the channel to answer (the host also calls channel.assignEventPublisher(this))
	 */
	public SimpleEventPublisher(InboundChannel channel) {
		this.channel = channel;
	}

	/**
	 * Sets how synchronous events are answered.
	 *
	 * @param type SUCESS (echo), ERROR, TIMEOUT, or null for no answer
	 * @param error the error for ERROR (null: the data has no default error)
	 */
	public synchronized void setAnswer(ProcessSignalType type, ErrorObject error) {
		this.answerType = type;
		this.answerError = error;
	}

	@Override
	public void publishEvent(FiredEvent event, ChannelQOSLevel qos) {
		ProcessSignalType type;
		ErrorObject error;
		synchronized (this) {
			events.add(event);
			type = answerType;
			error = answerError;
		}
		LOG.log(Level.INFO, "event published: " + event);
		if (!event.isResponseExpected() || type == null) {
			return;
		}
		VariableContainer data = event.getEventProperties();
		if (type == ProcessSignalType.ERROR) {
			// a copy of the variables that carries the error, so the recorded event stays as it was
			VariableContainer errorData = new VariableContainer();
			errorData.getProperties().putAll(data.getProperties());
			errorData.setDefaultError(error);
			data = errorData;
		}
		VariableContainer answerData = data;
		ProcessSignal signal = ProcessSignal.of(type);
		Thread answer = new Thread(() -> {
			try {
				channel.onResponseMessage(signal, answerData, event.getContextObject());
			} catch (RuntimeException e) {
				LOG.log(Level.SEVERE, "answering the event failed", e);
			}
		}, "process-" + event.getContextObject());
		answer.setDaemon(true);
		answer.start();
	}

	/**
	 * @return the events published so far, oldest first (a copy)
	 */
	public synchronized List<FiredEvent> getPublishedEvents() {
		return new ArrayList<>(events);
	}
}
