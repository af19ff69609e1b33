package emds.epi.impl.adapter.http.inbound;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.http.HTTP_OPERATION;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.MessageType;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.server.baseservices.PersistenceService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.communicationengine.MessageSerializer;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageDOMBuilder;
import emds.epi.decl.server.message.MessageStore;
import emds.epi.decl.server.processengine.ErrorObject;
import emds.epi.decl.server.processengine.ProcessSignal;
import emds.epi.decl.server.processengine.ProcessSignalType;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.impl.adapter.comon.MessageSerializerFactoryImpl;
import emds.epi.impl.adapter.comon.SignalContainer;
import emds.epi.impl.util.Base64;
import emds.epi.impl.util.XMLHelper;
import emds.util.MimeHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.mail.internet.ContentType;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.namespace.QName;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * HTTP parameter inbound channel (base of HttpAdapterParameterPost): the request parameters named by the elements of the
 * request message type become a structured message of that type ("MSG"), one element per
 * parameter value below the root, in the order of the message type:
 *
 * <pre>
 * &lt;root&gt;&lt;name&gt;value&lt;/name&gt;&lt;file fileName="a.txt" contentType="text/plain" encoding="base64"&gt;...&lt;/file&gt;&lt;/root&gt;
 * </pre>
 *
 * With a response message type configured the call is synchronous and the process's "MSG" is
 * sent back with the configured serializer (standard: XML for structured, raw bytes for binary
 * messages).
 */
public class HttpAdapterParameter extends HttpAdapterPostBase {

	/**
	 * names of the parameters mapped, in message order (the request message type's elements)
	 */
	protected List<String> parameterNames = Collections.emptyList();

	/**
	 * message type the parameters are mapped to
	 */
	private MessageType requestType;

	/**
	 * serializer of the response message
	 */
	private MessageSerializer responseSerializer;

	/**
	 * @param httpOperation
	 *            supported HTTP operation
	 */
	protected HttpAdapterParameter(HTTP_OPERATION httpOperation) {
		super(httpOperation);
	}

	/**
	 * Reads the request message type (and with it the parameter names) and creates the response
	 * serializer.
	 *
	 * @throws EpiBaseException
	 *             if no request message type is configured or it cannot be loaded
	 */
	@Override
	public void init(Channel channelConfig) throws EpiBaseException {
		super.init(channelConfig);
		HttpAdapterParameterConfig config = (HttpAdapterParameterConfig) configuration;
		if (config.getRequestMessage() == null) {
			throw new TechnicalException("Request message not specified for channel " + config.getName(), false);
		}
		PersistenceService persistence = ServiceRegistry.getServiceInstance("PersistenceService",
				PersistenceService.class);
		ProcessScenarioReader reader = persistence.getProcessScenarioReader(config.getProcessScenarioID());
		MessageType type = reader != null ? reader.load(config.getRequestMessage()) : null;
		if (type == null || type.getMessageTypeRootName() == null) {
			throw new TechnicalException("Request message type " + config.getRequestMessage() + " of channel "
					+ config.getName() + " not found", false);
		}
		List<String> names = new ArrayList<>();
		if (type.getElementNames() != null) {
			names.addAll(type.getElementNames());
		}
		responseSerializer = MessageSerializerFactoryImpl.getInstance()
				.createMessageSerializer(config.getProcessScenarioID(), config.getOutboundSerializer());
		requestType = type;
		parameterNames = Collections.unmodifiableList(names);
	}

	/**
	 * Collects the configured parameters present in the request (query string or url-encoded
	 * form). Absent parameters are left out.
	 *
	 * @return the parameters by name
	 */
	protected Map<String, HttpParameter> parseParameters(HttpServletRequest req) throws EpiBaseException, IOException {
		if (req.getCharacterEncoding() == null) {
			req.setCharacterEncoding("utf-8");
		}
		Map<String, HttpParameter> result = new HashMap<String, HttpParameter>();
		for (String name : parameterNames) {
			String[] values = req.getParameterValues(name);
			if (values != null) {
				result.put(name, new HttpSimpleParameter(name, values));
			}
		}
		return result;
	}

	@Override
	public void handleIngoingData(HttpServletRequest req, VariableContainer data) throws EpiBaseException, IOException {
		Map<String, HttpParameter> parameters = parseParameters(req);
		Document doc = createDocument(parameters);
		MessageStore msgStore = ServiceRegistry.getServiceInstance("MessageStore", MessageStore.class);
		MessageDOMBuilder builder = null;
		try {
			builder = msgStore.getMessageBuilder(requestType.getMessageTypeRootName(), createRequestProperties(req, false),
					MessageDOMBuilder.class, qosLevel.isOptimizeForMassdata());
			builder.buildMessageContentFromDOMSource(doc);
			data.setVariable("MSG", builder.getMessage());
		} finally {
			if (builder != null) {
				builder.close();
			}
		}
	}

	/**
	 * Builds the standard format: the root of the request type, one element per value of each
	 * parameter (files Base64 encoded, with fileName and contentType attributes).
	 */
	private Document createDocument(Map<String, HttpParameter> parameters) throws EpiBaseException {
		Document doc = XMLHelper.getDocumentBuilder().newDocument();
		QName rootName = requestType.getMessageTypeRootName();
		try {
			String namespace = rootName.getNamespaceURI();
			String prefix = rootName.getPrefix();
			String qualifiedName = prefix != null && prefix.length() > 0 ? prefix + ":" + rootName.getLocalPart()
					: rootName.getLocalPart();
			Element root = doc.createElementNS(namespace != null && namespace.length() > 0 ? namespace : null,
					qualifiedName);
			doc.appendChild(root);
			for (String name : parameterNames) {
				HttpParameter parameter = parameters.get(name);
				if (parameter instanceof HttpFileParameter) {
					HttpFileParameter file = (HttpFileParameter) parameter;
					Element element = doc.createElementNS(null, name);
					if (file.getFileName() != null) {
						element.setAttribute("fileName", file.getFileName());
					}
					if (file.getContentType() != null) {
						element.setAttribute("contentType", file.getContentType());
					}
					element.setAttribute("encoding", "base64");
					byte[] content = file.getValues();
					element.setTextContent(Base64.encodeBytes(content != null ? content : new byte[0]));
					root.appendChild(element);
				} else if (parameter instanceof HttpSimpleParameter) {
					String[] values = ((HttpSimpleParameter) parameter).getValues();
					if (values == null) {
						continue;
					}
					for (String value : values) {
						Element element = doc.createElementNS(null, name);
						element.setTextContent(value != null ? value : "");
						root.appendChild(element);
					}
				}
			}
		} catch (DOMException e) {
			throw new TechnicalException("Parameters cannot be mapped to message type " + rootName + ": " + e.getMessage(),
					e, false);
		}
		return doc;
	}

	@Override
	public void handleOutgoingData(SignalContainer container, HttpServletResponse resp)
			throws EpiBaseException, IOException {
		ProcessSignal signal = container.getProcessSignal();
		if (signal.getSignalType() == ProcessSignalType.SUCESS) {
			Message message = (Message) container.getData().getVariable("MSG");
			if (message == null) {
				resp.setStatus(HttpServletResponse.SC_NO_CONTENT);
				return;
			}
			resp.setStatus(HttpServletResponse.SC_OK);
			ContentType contentType = MimeHelper.inferContentType(message, responseSerializer.getContentType(),
					responseSerializer.getCharsetName());
			if (contentType != null) {
				resp.setContentType(contentType.toString());
			}
			responseSerializer.serializeMessage(message, resp.getOutputStream(), null);
			resp.getOutputStream().flush();
		} else {
			ErrorObject error = container.getData() != null ? container.getData().getDefaultError() : null;
			if (error == null) {
				error = signal == ProcessSignal.TIMEOUT
						? new ErrorObject("TIMEOUT", "The process did not answer in time")
						: new ErrorObject();
			}
			resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, error.toString());
		}
	}
}
