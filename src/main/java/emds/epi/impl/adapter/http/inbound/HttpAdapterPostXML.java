/*
 * Handles plain XML POST requests. The request body is read into the MSG variable with the binary
 * message deserializer, and on success the result's MSG variable is written back as text/xml. Any
 * other signal is answered through sendError with status 500 and the error text, without an XML
 * body.
 */
package emds.epi.impl.adapter.http.inbound;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.communicationengine.MessageDeSerializer;
import emds.epi.decl.server.communicationengine.MessageSerializer;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.processengine.ErrorObject;
import emds.epi.decl.server.processengine.ProcessSignalType;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.impl.adapter.comon.SignalContainer;
import emds.epi.impl.adapter.stream.BinaryMessageDeSerializer;
import emds.epi.impl.adapter.stream.XMLSerializer;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class HttpAdapterPostXML extends HttpAdapterPostBase {

    private MessageDeSerializer messageDeSerializer;

    private MessageSerializer messageSerializer;

    /**
     * Both serializers are created once and reused for every request this instance handles.
     */
    public HttpAdapterPostXML() {
        super();
        messageDeSerializer = new BinaryMessageDeSerializer();
        messageSerializer = new XMLSerializer();
    }


    @Override
    public void handleIngoingData(HttpServletRequest req, VariableContainer data) throws EpiBaseException, IOException {
        data.setVariable("MSG", messageDeSerializer.createMessageFromStream(req.getInputStream(),
                createRequestProperties(req, false), qosLevel.isOptimizeForMassdata()));
    }

    @Override
    public void handleOutgoingData(SignalContainer result, HttpServletResponse resp) throws EpiBaseException, IOException {
        if (result.getProcessSignal().getSignalType() == ProcessSignalType.SUCESS) {
            resp.setStatus(HttpServletResponse.SC_OK);
            resp.setContentType("text/xml");
            messageSerializer.serializeMessage((Message) result.getData().getVariable("MSG"), resp.getOutputStream(), null);
            resp.getOutputStream().flush();
        } else {
            // Falls back to a fresh ErrorObject when the result has no data or no default error,
            // so the error text is never read from null.
            ErrorObject error = new ErrorObject();
            if (result.getData() != null) {
                ErrorObject errorDetail = result.getData().getDefaultError();
                if (errorDetail != null) {
                    error = errorDetail;
                }
            }
            resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, error.toString());
        }
    }
}
