package emds.epi.impl.adapter.comon;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.StreamStepConfig;
import emds.epi.decl.server.communicationengine.MessageDeSerializer;
import emds.epi.decl.server.message.Message;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * Reads a message from a stream: the configured filter steps decode the data (in configured
 * order), then the de-serializer turns it into a message.
 */
public class InboundStreamChain {

	/**
	 * creates the message
	 */
	private final MessageDeSerializer deSerializer;

	/**
	 * decoding steps, in order
	 */
	private final List<StreamSteps.Kind> steps;

	/**
	 * channel the chain belongs to
	 */
	private final Channel channel;

	/**
	 * @param deSerializer
	 *            creates the message
	 * @param steps
	 *            filter steps, may be null (none)
	 * @param channel
	 *            channel the chain belongs to
	 * @throws EpiBaseException
	 *             if no de-serializer is given or a step is empty
	 */
	public InboundStreamChain(MessageDeSerializer deSerializer, List<StreamStepConfig> steps, Channel channel)
			throws EpiBaseException {
		if (deSerializer == null) {
			throw new TechnicalException("No de-serializer for channel " + StreamSteps.name(channel), false);
		}
		this.deSerializer = deSerializer;
		this.steps = StreamSteps.resolve(steps, channel);
		this.channel = channel;
	}

	/**
	 * @param in
	 *            data to read, may be null (then there is no message)
	 * @param messageProperties
	 *            properties of the message (e.g. HTTP headers)
	 * @param controlProperties
	 *            properties shared with the other chains of the same call, may be null
	 * @return the message, null if there is no input
	 */
	public Message readMessageFromStream(InputStream in, Map<String, String> messageProperties,
			boolean optimizeForMassData, Map<String, Object> controlProperties) throws EpiBaseException, IOException {
		if (in == null) {
			return null;
		}
		InputStream data = StreamSteps.wrapInput(in, steps);
		return deSerializer.createMessageFromStream(data, messageProperties, optimizeForMassData);
	}

	@Override
	public String toString() {
		return "InboundStreamChain[" + StreamSteps.name(channel) + ", " + steps + ", "
				+ deSerializer.getClass().getSimpleName() + "]";
	}
}
