/*
 * Serves a SOAP endpoint over HTTP. POST requests go through the inherited processing, which reads
 * a SOAP message with attachments into the MSG and ATTACHMENTS variables and writes the result
 * back as SOAP. GET requests that carry a wsdl parameter return generated WSDL. The WSDL set is
 * built once per instance from the channel configuration and process scenario and then reused,
 * with the main document importing every other document by a query-string identifier. Failed
 * processing is answered with status 500 and a SOAP fault body.
 */
package emds.epi.impl.adapter.http.inbound;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.http.HTTP_OPERATION;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.server.baseservices.PersistenceService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.communicationengine.HeaderCallback;
import emds.epi.decl.server.communicationengine.InboundStreamStep;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageList;
import emds.epi.decl.server.message.MessageListFactory;
import emds.epi.decl.server.message.MessageStore;
import emds.epi.decl.server.processengine.ErrorObject;
import emds.epi.decl.server.processengine.ProcessSignalType;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.impl.adapter.comon.SignalContainer;
import emds.epi.impl.adapter.stream.SOAPMessageDeSerializer;
import emds.epi.impl.adapter.stream.SOAPMessageSerializer;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.RuntimeContextHandle;
import emds.epi.impl.util.XMLHelper;
import emds.util.LocalizedStringRepository;
import emds.util.wsdl.SOAPPortData;
import emds.util.wsdl.WSDL;
import emds.util.wsdl.WSDLComposition;
import emds.util.wsdl.WSDLImport;
import emds.util.wsdl.WSDLSimpleSoapBuilder;
import emds.util.wsdl.xml.WSDLEmitter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.namespace.QName;

public class HttpAdapterPostSOAP extends HttpAdapterPostBase {

    /**
     * Created once in the constructor and reused for every response this instance writes.
     */
    private SOAPMessageSerializer soapMessageSerializer;

    private SOAPMessageDeSerializer soapMessageDeSerializer;

    /**
     * Built lazily by generateWSDL on the first WSDL request and kept for the life of the
     * instance, guarded by that method's lock.
     */
    private WSDLComposition wsdlComposition;

    /**
     * Identifier of the main WSDL document, which is also the document served when the wsdl
     * parameter is empty.
     */
    public final static String SERVICE_MAIN_ID = "serviceMain";

    public HttpAdapterPostSOAP() {
        super(HTTP_OPERATION.HTTP_POST, HTTP_OPERATION.HTTP_GET);
        soapMessageSerializer = new SOAPMessageSerializer(true);
        soapMessageDeSerializer = new SOAPMessageDeSerializer(null);
    }

    @Override
    public void handleIngoingData(HttpServletRequest req, VariableContainer data) throws EpiBaseException, IOException {
        // No inbound stream steps are applied to the SOAP body.
        List<InboundStreamStep> steps = Collections.emptyList();

        MessageStore messageStore = ServiceRegistry.getServiceInstance("MessageStore",
                MessageStore.class);
        MessageListFactory messageListFactory = messageStore.getMessageListFactory();

        List<Message> result = soapMessageDeSerializer.readMessagesFromStream(req.getInputStream(), steps,
                createRequestProperties(req, false), qosLevel.isOptimizeForMassdata());
        data.setVariable("MSG", result.get(0));
        if (result.size() > 0) {
            // Every element after the first is collected into an anonymous list. A result of three
            // messages yields MSG as message 0 and ATTACHMENTS holding messages 1 and 2, while a
            // single message yields an empty list.
            MessageList msgList = messageListFactory.createAnonymousMessageList();
            for( int i = 1; i < result.size(); i++ ) {
                msgList.add(result.get(i));
            }
            data.setVariable("ATTACHMENTS", msgList);
        }
    }

    /**
     * Returns true only when the result properties carry an ATTACHMENTS list with at least one
     * entry; a missing value counts as none.
     */
    private boolean hasAttachments(SignalContainer result) throws EpiBaseException, RuntimeException {
        Map<String, Object> data = result.getData().getProperties();

        if(data.get("ATTACHMENTS") != null){
            MessageList msgList = (MessageList) data.get("ATTACHMENTS");
            return msgList.size() > 0;
        }
        return false;
    }

    @Override
    public void handleOutgoingData(SignalContainer result, HttpServletResponse resp) throws EpiBaseException, IOException {
        if (result.getProcessSignal().getSignalType() == ProcessSignalType.SUCESS) {
            resp.setStatus(HttpServletResponse.SC_OK);
            // Picks the initial content type. The serializer may replace it through the header
            // callback below, which routes Content-Type to setContentType and every other header
            // to setHeader.
            if(hasAttachments(result)){
                resp.setContentType("multipart/related");
            }else{
                resp.setContentType("text/xml");
            }

            soapMessageSerializer.serializeMessage((Message) result.getData().getVariable("MSG"), resp.getOutputStream(),
                    result.getData().getProperties(), new HeaderCallback() {

                        @Override
                        public void setHeader(String key, String value) {
                            if (key.equals("Content-Type")) {
                                resp.setContentType(value);
                            } else {
                                resp.setHeader(key, value);
                            }
                        }
                    });
            resp.getOutputStream().flush();
        } else {
            // For any signal other than SUCESS, the fault string is the default error of the
            // result data, or a fresh ErrorObject when the data or its default error is null.
            resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            ErrorObject error = new ErrorObject();
            if (result.getData() != null) {
                ErrorObject errorDetail = result.getData().getDefaultError();
                if (errorDetail != null) {
                    error = errorDetail;
                }
            }
            soapMessageSerializer.writeSoapFault("Orchestra", "GENERAL:ERROR", error.toString(), resp.getOutputStream());
        }
    }

    @Override
    public void onProcess(HTTP_OPERATION operation, HttpServletRequest req, HttpServletResponse resp) throws EpiBaseException {
        if (operation == HTTP_OPERATION.HTTP_POST) {
            super.onProcess(operation, req, resp);
        } else {
            // Non-POST calls are only accepted as WSDL requests; the wsdl key must be present,
            // though its value may be empty.
            if (!req.getParameterMap().containsKey("wsdl")) {
                throw new TechnicalException(LocalizedStringRepository.get("exception.only_request_parameter_wsdl_is_allowed"),
                        false);
            }
            // The WSDL is written inside a runtime context. The context is committed on success,
            // rolled back when writing fails with an IOException, and closed in every case.
            RuntimeContextHandle contextHandle = RuntimeContext.createContext(false);
            try {
                resp.setContentType("text/xml");
                generateWSDL(new URL(req.getRequestURL().toString()), req, resp.getOutputStream());
                contextHandle.commit();
            } catch (IOException e) {
                contextHandle.rollback();
                throw new TechnicalException(e, true);
            } finally {
                contextHandle.close();
            }
        }
    }

    /**
     * URL-encodes a value as UTF-8, and returns the value unchanged if the charset is reported as
     * unsupported.
     */
    private static String encodeParameter(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    /**
     * Replaces spaces with underscores for the local part of the service QName, so "Order Service"
     * becomes "Order_Service".
     */
    private static String normalize(String name) {
        return name.replace(' ', '_');
    }

    /**
     * Builds the WSDL composition for the given configuration; all non-main WSDLs are imported by the main WSDL via
     * "?wsdl=&lt;identifier&gt;".
     */
    public static WSDLComposition createWSDLComposition( ProcessScenarioReader reader, HttpAdapterConfigBase config, String portURL )
            throws EpiBaseException {

        WSDLSimpleSoapBuilder simpleSoapBuilder = new WSDLSimpleSoapBuilder(reader, "urn:emds:adapter:soap");
        QName serviceName = new QName("urn:emds:adapter:soap", normalize(config.getName()));
        SOAPPortData portData = new SOAPPortData();
        portData.setServiceURL(portURL);
        WSDLComposition wsdlComposition = simpleSoapBuilder.generateWSDL(serviceName, portData, config.getDefaultOperation());
        WSDL main = wsdlComposition.getWSLD(serviceName);
        // Numbering starts at one and advances only for non-main documents. With two extra WSDLs,
        // they become _import_1 and _import_2 in the iteration order of getAllWSDLS, and the main
        // document imports them from ?wsdl=_import_1 and ?wsdl=_import_2.
        int counter = 1;
        main.setIdentifier(SERVICE_MAIN_ID);
        for (WSDL wsdl : wsdlComposition.getAllWSDLS()) {
            if (wsdl != main) {
                wsdl.setIdentifier("_import_" + counter++);
                main.add(new WSDLImport(wsdl.getTargetNamespace(), "?wsdl=" + encodeParameter(wsdl.getIdentifier())));
            }
        }
        return wsdlComposition;
    }

    /**
     * Synchronized so concurrent GET requests build the composition at most once. The port URL
     * inside it comes from the request URL of whichever request builds it first.
     */
    private synchronized void generateWSDL( URL servletURL, HttpServletRequest req, OutputStream out )
            throws EpiBaseException, IOException {
        if (wsdlComposition == null) {
            PersistenceService persistenceService = ServiceRegistry.getServiceInstance("PersistenceService",
                    PersistenceService.class);
            HttpAdapterConfigBase config = getConfiguration();

            ProcessScenarioReader reader = persistenceService.getProcessScenarioReader(config.getProcessScenarioID());

            wsdlComposition = createWSDLComposition(reader, config, servletURL.toExternalForm());
        }

        WSDLEmitter xmlExport = new WSDLEmitter();

        String wsdlParam = req.getParameter("wsdl");
        // A missing or empty wsdl value selects the main document; any other value is looked up as
        // an identifier such as _import_1.
        if (wsdlParam == null || wsdlParam.length() == 0) {
            wsdlParam = SERVICE_MAIN_ID;
        }
        XMLHelper.writeNode(out, xmlExport.exportWSDL(wsdlComposition, wsdlComposition.getWSDLByID(wsdlParam), ""));

    }
}
