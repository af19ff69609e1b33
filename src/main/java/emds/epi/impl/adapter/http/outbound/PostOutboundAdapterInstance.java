package emds.epi.impl.adapter.http.outbound;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.MessageSerializationConfig;
import emds.epi.decl.server.communicationengine.MessageDeSerializer;
import emds.epi.decl.server.communicationengine.MessageSerializer;
import emds.epi.decl.server.message.Message;
import emds.epi.impl.adapter.comon.MessageSerializerFactoryImpl;
import emds.util.MimeHelper;
import emds.util.ssl.CertificateCheckException;
import emds.util.type.Parameter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import javax.mail.internet.ContentType;

/**
 * Outbound adapter, that sends the body of the message via POST
 * 
 * 
 */
public class PostOutboundAdapterInstance extends HttpOutboundBase {
    /**
     * Reference to the configuration of this module
     */
    private PostOutboundChannel configuration = null;

    /**
     * Initialization ot the Adapter
     */
    @Override
    public void init(Channel baseconfiguration) throws EpiBaseException {
        super.init(baseconfiguration);
        // The channel must be a PostOutboundChannel.
        this.configuration = (PostOutboundChannel) baseconfiguration;
    }

    /**
     * Get a reference to the configuration object *
     */
    @Override
    protected HttpOutboundConfig getConfiguration() {
        return this.configuration;
    }

    /**
     * Set output flags
     */
    @Override
    public void setOutputFlags(HttpURLConnection connection) {
        // A body is always written, whatever the configured parameters.
        connection.setDoOutput(true);

    }

    /**
     * Insert the parameters in http header
     */
    @Override
    protected void handleRequestParameter(HttpURLConnection httpConnection, Map<String, Object> requestProperties) throws EpiBaseException, IOException,
            CertificateCheckException {
        // Configured parameters are sent as HTTP headers, not in the body. Each value must be a
        // String or the cast throws, and a missing value becomes an empty header.
        if (this.configuration.getParameters() != null) {
            for (Parameter parameter : this.configuration.getParameters()) {
                String name = parameter.getName();

                String value = (String) requestProperties.get(name);

                httpConnection.setRequestProperty(name, value != null ? value : "");
            }
        }
        // now set the body of the message
        Message msgToSend = (Message) requestProperties.get("MSG");
        MessageSerializer messageSerializer = this.getMessageSerializer();

        // The body is serialized fully into memory so Content-Length is known before any byte is
        // sent.
        ByteArrayOutputStream bout = new ByteArrayOutputStream();

        messageSerializer.serializeMessage(msgToSend, bout, requestProperties);
        bout.close();
        byte[] data = bout.toByteArray();
        httpConnection.setRequestProperty("Content-Length", String.valueOf(data.length));

        ContentType contentType = MimeHelper.inferContentType(msgToSend, messageSerializer.getContentType(), messageSerializer.getCharsetName());

        // If no content type can be inferred, no Content-Type header is set.
        if (contentType != null) {
            httpConnection.setRequestProperty("Content-Type", contentType.toString());
        }

        // All headers are set by now; they cannot be changed once the output stream is opened.
        OutputStream out = httpConnection.getOutputStream();
        out.write(data);
        out.close();
    }

    /**
     * Error handling: for HTTP code 500 the content of the error stream is read
     * into a message using the error deserializer and stored as result message.
     * All other codes are handled by the base class.
     * 
     * @param resultProperties
     * @throws EpiBaseException
     */
    @Override
    protected void handleServerError(int httpStatusCode, HttpURLConnection httpConn, Map<String, Object> resultProperties) throws EpiBaseException {
        // Only 500 has its body turned into a message; every other code takes the base class path.
        if (httpStatusCode != HttpURLConnection.HTTP_INTERNAL_ERROR) {
            super.handleServerError(httpStatusCode, httpConn, resultProperties);
            return;
        }

        Map<String, String> msgProps = new HashMap<String, String>();
        // The result message records this channel's qualified name as its originator.
        msgProps.put("ORIGINATOR", this.getConfiguration().getQualifiedName().toString());
        MessageDeSerializer errorDeSerializer = this.getErrorDeSerializer();
        // The error stream is read with the error deserializer, not the inbound one, and replaces
        // "MSG" in the result.
        Message msg = errorDeSerializer.createMessageFromStream(httpConn.getErrorStream(), msgProps, false);
        resultProperties.put("MSG", msg);
    }

    /**
     * Create an instance of the inbound deserializer
     * 
     * @return the deserializer
     * @throws EpiBaseException
     */
    @Override
    protected MessageDeSerializer getMessageDeSerializer() throws EpiBaseException {
        // Three separate configs are used: inbound for normal responses, error for 500 bodies and
        // outbound for the request body.
        MessageSerializationConfig deSerializerConfig = this.configuration.getInboundSerializer();
        return MessageSerializerFactoryImpl.getInstance().createMessageDeSerializer(this.configuration.getProcessScenarioID(), deSerializerConfig);
    }

    /**
     * Create an Errorserializer
     * 
     * @return the error deserializer
     * @throws EpiBaseException
     */
    protected MessageDeSerializer getErrorDeSerializer() throws EpiBaseException {
        MessageSerializationConfig deSerializerConfig = this.configuration.getErrorSerializer();
        return MessageSerializerFactoryImpl.getInstance().createMessageDeSerializer(this.configuration.getProcessScenarioID(), deSerializerConfig);
    }

    /**
     * Create an outbound Messageserializer
     * 
     * @return the serializer
     * @throws EpiBaseException
     */
    protected MessageSerializer getMessageSerializer() throws EpiBaseException {
        MessageSerializationConfig serializerConfig = this.configuration.getOutboundSerializer();
        return MessageSerializerFactoryImpl.getInstance().createMessageSerializer(this.configuration.getProcessScenarioID(), serializerConfig);
    }

}
