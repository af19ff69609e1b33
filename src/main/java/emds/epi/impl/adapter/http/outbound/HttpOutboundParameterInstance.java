package emds.epi.impl.adapter.http.outbound;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.MessageSerializationConfig;
import emds.epi.decl.server.communicationengine.MessageDeSerializer;
import emds.epi.decl.server.message.DOMRepresentation;
import emds.epi.decl.server.message.Message;
import emds.epi.impl.adapter.comon.MessageSerializerFactoryImpl;
import emds.epi.impl.util.ResourceHelper;
import emds.epi.impl.util.XMLHelper;
import emds.util.LogHelper;
import emds.util.ssl.CertificateCheckException;
import emds.util.type.Parameter;
import emds.util.type.PropertyTypes;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Runtime side of HttpOutboundParameterConfig. Parameters go into the query string for GET and
 * into a form-encoded body for POST.
 */
public class HttpOutboundParameterInstance extends HttpOutboundBase {
    /**
     * this reference binds the configuration object with the runtime object
     */
    HttpOutboundParameterConfig configuration = null;


    @Override
    protected MessageDeSerializer getMessageDeSerializer() throws EpiBaseException, IOException {
        MessageSerializationConfig deSerializerConfig = this.configuration.getSerializationConfig();
        return MessageSerializerFactoryImpl.getInstance().createMessageDeSerializer(this.configuration.getProcessScenarioID(),
                deSerializerConfig);
    }

    /**
     * Init: binds the given configuration to this instance
     * 
     * 
     */
    @Override
    public void init(Channel configuration) throws EpiBaseException {
        super.init(configuration);
        // The channel must be an HttpOutboundParameterConfig.
        this.configuration = (HttpOutboundParameterConfig) configuration;
    }

    /**
     * Return the configuration instance
     */
    @Override
    protected HttpOutboundConfig getConfiguration() {
        return this.configuration;
    }

    /**
     * Handle the service interface, if no message-based interface shall be used
     * 
     * @param requestProperties
     * @param listener
     * @throws EpiBaseException
     * @throws IOException
     */
    protected void handleServiceInterface(Map<String, Object> requestProperties, ParameterListener listener) throws EpiBaseException, IOException {

        HttpOutboundParameterConfig configuration = (HttpOutboundParameterConfig) this.getConfiguration();

        // The configured parameter list must not be null (a message-based interface has none and
        // does not come here). A parameter whose name is not a key in requestProperties is never
        // sent, even if it is required.
        for (Parameter parameter : configuration.getParameters()) {
            if (requestProperties.containsKey(parameter.getName())) {
                String content = null;
                // A MESSAGE parameter is sent as its DOM serialized to a UTF-8 XML string.
                if (parameter.getType() == PropertyTypes.MESSAGE) {
                    Message message = (Message) requestProperties.get(parameter.getName());
                    DOMRepresentation domRepresentation = (DOMRepresentation) message.getContent(DOMRepresentation.class);
                    content = XMLHelper.serialize(domRepresentation.getDocument(), "UTF-8", true);
                    domRepresentation.close();
                } else {
                    Object data = requestProperties.get(parameter.getName());
                    content = data != null ? data.toString() : null;
                }

                // A null value is sent as an empty string only for required parameters; otherwise
                // it is left out.
                if (content != null || parameter.isRequired()) {
                    listener.setParameter(parameter.getName(), content != null ? content : "");
                }
            }
        }
    }

    /**
     * Handle the message-based interface
     * 
     * @param requestProperties
     * @param listener
     * @throws EpiBaseException
     * @throws IOException
     */
    protected void handleMessageInterface(Map<String, Object> requestProperties, ParameterListener listener) throws EpiBaseException, IOException {

        // Without a "MSG" entry, no message-derived parameters are added.
        if (!requestProperties.containsKey("MSG")) {
            return;
        }

        Message message = (Message) requestProperties.get("MSG");

        DOMRepresentation domRepresentation = (DOMRepresentation) message.getContent(DOMRepresentation.class);
        Document document = domRepresentation.getDocument();

        // Each direct child element of the root becomes one parameter named by its tag. For
        // example, <r><a>1</a><b>x</b></r> yields a=1 and b=x, and a child with nested elements is
        // sent as serialized XML.
        Element parameter = XMLHelper.getFirstChildElement(document.getDocumentElement(), "*");

        try {
            while (parameter != null) {
                String parameterName = parameter.getTagName();
                String parameterContent = null;
                if (XMLHelper.isComplexElement(parameter)) {
                    parameterContent = XMLHelper.serialize(parameter, "UTF-8", true);
                } else {
                    parameterContent = XMLHelper.getTextContent(parameter);
                }

                listener.setParameter(parameterName, parameterContent != null ? parameterContent : "");

                parameter = XMLHelper.getNextSiblingElement(parameter, "*");
            }
        } finally {
            // The DOM representation is closed even if the listener throws.
            ResourceHelper.close(domRepresentation);
        }
    }

    /**
     * Parameterlistener to collect the parameters
     * 
     */
    public static interface ParameterListener {
        /**
         * Set a new parameter.
         * 
         * @param name
         * @param content
         */
        public void setParameter(String name, String content);
    }

    /**
     * Parameter builder
     * 
     */
    private class ParameterBuilder implements ParameterListener {
        /**
         * Collects name=value pairs joined by "&", both URL-encoded as UTF-8. For example, ("q","a
         * b") then ("n","1") gives "q=a+b&n=1". Callers never pass a null content, since
         * URLEncoder.encode rejects null.
         */
        StringBuilder queryString = new StringBuilder();

        @Override
        public void setParameter(String name, String content) {
            try {
                if (this.queryString.length() > 0) {
                    this.queryString.append("&");
                }
                this.queryString.append(URLEncoder.encode(name, "UTF-8"));
                this.queryString.append("=");
                this.queryString.append(URLEncoder.encode(content, "UTF-8"));

            } catch (UnsupportedEncodingException e) {
                // UTF-8 is a charset every Java runtime must support, so this branch is not
                // reached in practice.
                LogHelper.logError("HttpOutboundParameter: Invalid encoding", e);
            }
        }

        public String getParameters() {
            return queryString.toString();
        }
    }

    /**
     * Gibt die Url zurück, welche als Parameter für die HttpConnection gebraucht
     * wird.
     * 
     * @param requestProperties Properties, welche die Parameter enthalten, die als Url
     *               Parameter gebraucht werden.
     * @return Url inkl. den Url Parametern.
     * @throws EpiBaseException
     * @throws IOException
     */
    @Override
    protected URL getURL(Map<String, Object> requestProperties) throws EpiBaseException, IOException {
        URL baseURL = super.getURL(requestProperties);

        // The match is exact and case-sensitive: only "GET" builds a query string.
        if (this.configuration.getMethod().equals("GET")) {
            ParameterBuilder builder = new ParameterBuilder();

            // Message-derived parameters come before the configured ones, which a message-based
            // interface leaves out. A name present in both is appended twice.
            this.handleMessageInterface(requestProperties, builder);
            if (!this.configuration.isMessageBasedInterface()) {
                this.handleServiceInterface(requestProperties, builder);
            }

            // "?" is only added when at least one parameter was built.
            if (builder.getParameters().length() > 0) {
                return new URL(baseURL.toExternalForm() + "?" + builder.getParameters());
            }
        }

        return baseURL;
    }

    /**
     * Set the output flag, if it is requested
     */
    @Override
    public void setOutputFlags(HttpURLConnection connection) {

        // Only POST writes a body, so output is only enabled then.
        if (this.configuration.getMethod().equals("POST")) {
            connection.setDoOutput(true);
        }
    }

    /**
     * Handle the input parameters
     */
    @Override
    protected void handleRequestParameter(HttpURLConnection httpConnection, Map<String, Object> requestProperties) throws EpiBaseException, IOException,
            CertificateCheckException {

        HttpOutboundParameterConfig configuration = (HttpOutboundParameterConfig) this.getConfiguration();

        if (configuration.getMethod().equals("POST")) {
            ParameterBuilder builder = new ParameterBuilder();

            this.handleMessageInterface(requestProperties, builder);
            if (!configuration.isMessageBasedInterface()) {
                this.handleServiceInterface(requestProperties, builder);
            }

            // Every character is URL-encoded ASCII, so the byte count equals the string length
            // whatever the default charset.
            byte[] b = builder.getParameters().getBytes();

            // Headers must be set before getOutputStream opens the connection; afterwards
            // setRequestProperty throws IllegalStateException.
            httpConnection.setRequestProperty("Content-Length", String.valueOf(b.length));
            httpConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = httpConnection.getOutputStream();
            out.write(b);
            out.close();
        }
    }
}
