package emds.epi.impl.adapter.comon;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.StreamStepConfig;
import emds.epi.decl.server.communicationengine.MessageSerializer;
import emds.epi.decl.server.message.Message;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

/**
 * Writes a message to a stream: the serializer writes it, then the configured filter steps
 * encode the data (in configured order).
 */
public class OutboundStreamChain {

	/**
	 * writes the message
	 */
	private final MessageSerializer serializer;

	/**
	 * encoding steps, in order
	 */
	private final List<StreamSteps.Kind> steps;

	/**
	 * channel the chain belongs to
	 */
	private final Channel channel;

	/**
	 * @param serializer
	 *            writes the message
	 * @param steps
	 *            filter steps, may be null (none)
	 * @param channel
	 *            channel the chain belongs to
	 * @throws EpiBaseException
	 *             if no serializer is given or a step is empty
	 */
	public OutboundStreamChain(MessageSerializer serializer, List<StreamStepConfig> steps, Channel channel)
			throws EpiBaseException {
		if (serializer == null) {
			throw new TechnicalException("No serializer for channel " + StreamSteps.name(channel), false);
		}
		this.serializer = serializer;
		this.steps = StreamSteps.resolve(steps, channel);
		this.channel = channel;
	}

	/**
	 * Writes the message into {@code out} (which stays open).
	 *
	 * @param requestProperties
	 *            call properties handed to the serializer
	 * @param controlProperties
	 *            properties shared with the other chains of the same call, may be null
	 */
	public void writeMessageToStream(OutputStream out, Message message, Map<String, Object> requestProperties,
			Map<String, Object> controlProperties) throws EpiBaseException, IOException {
		OutputStream data = StreamSteps.wrapOutput(out, steps);
		serializer.serializeMessage(message, data, requestProperties);
		// finishes the encodings (trailers, padding); out itself is not closed
		data.close();
	}

	@Override
	public String toString() {
		return "OutboundStreamChain[" + StreamSteps.name(channel) + ", " + steps + ", "
				+ serializer.getClass().getSimpleName() + "]";
	}
}
