/*
 * An HTTP POST channel. It decodes the Orchestra-encoded request body into a map of named objects
 * and matches each configured input parameter against that map. Accepted values are stored as
 * process variables. On the way out, it copies the configured output parameters from the result
 * into a map and encodes that map into the response. init must run first, because it sets config
 * and splits the configured parameter list into inputParams and outputParams, which both handlers
 * iterate. The certificate and anonymous-access accessors read straight from config.
 */
package emds.epi.impl.adapter.orcdata;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.http.HTTP_OPERATION;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.impl.adapter.comon.SignalContainer;
import emds.epi.impl.adapter.http.inbound.HttpAdapterBase;
import emds.orchestra.marshall.DataDecoding;
import emds.orchestra.marshall.DataEncoding;
import emds.util.LocalizedStringRepository;
import emds.util.LogHelper;
import emds.util.type.Parameter;
import emds.util.type.PropertyTypes;
import emds.util.type.TypeHelper;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

// description:
//   Reads Orchestra encoded input data into the Messages and sends result data encoded in Orchestra format

public class OrchestraDataObjectChannel extends HttpAdapterBase {

   private static Logger logger = Logger.getLogger("emds.runtime");

   private OrchestraDataObjectConfig config;

   private List<Parameter> inputParams;

   private List<Parameter> outputParams;

   /**
    * A single handler instance is reused for every request. It holds no per-request state.
    */
   private MessageStreamHandler streamHandler = new MessageStreamHandler();

   public OrchestraDataObjectChannel() {
      super(HTTP_OPERATION.HTTP_POST);
   }

   @Override
   public OrchestraDataObjectConfig getConfiguration() {
      return config;
   }

   @Override
   public void handleIngoingData(HttpServletRequest req, VariableContainer data) throws EpiBaseException, IOException {
      try {
         // The decoder is given streamHandler, the StreamObjectBuilder that produces Message
         // values from "text/xml" or binary payloads.
         DataDecoding decoder = new DataDecoding(req.getInputStream(), streamHandler);
         Map<String, Object> obj = decoder.readObjects();
         // Only configured input parameters are examined. Extra names in the decoded map are
         // ignored.
         for (Parameter p : inputParams) {
            String pname = p.getName();
            logger.log(Level.FINE, "Reading parameter {0}", new Object[] {pname});
            // containsKey separates an absent name from a name present with a null value. A
            // present null passes without a type check and is stored as null, even for a required
            // parameter.
            if (obj.containsKey(pname)) {
               Object value = obj.get(pname);
               if (value != null) {
                  // check the value for static type 
                  if ((p.getType() == PropertyTypes.MESSAGE) && !(value instanceof Message)) {
                     // A MESSAGE parameter must hold a Message instance, whatever getJavaClass
                     // reports.
                     throw new TechnicalException(LocalizedStringRepository.get("exception.wrong_type_for_parameter_{0}_received", new Object[] {p.getName()}), false);
                  }
                  else if (!p.getType().getJavaClass().isAssignableFrom(value.getClass())) {
                     // The check also runs for MESSAGE parameters that passed the test above. It
                     // accepts any instance of the declared Java class or one of its subclasses.
                     throw new TechnicalException(LocalizedStringRepository.get("exception.wrong_type_for_parameter_{0}_received._expected_{1}", new Object[] {p.getName(),
                           p.getType().getTypename()}), false);
                  }
                  logger.log(Level.FINE, "Received parameter {0} : value [{1}] ", new Object[] {pname, value});
               }
               else {
                  logger.log(Level.FINE, "Received parameter {0} : value [null] ", new Object[] {pname});                 
               }
               // Stored under the parameter's own name, so a variable name equals the encoded key.
               data.setVariable(pname, value);
            }
            else {
               // parameter is missing --> check if it is required
               if (p.isRequired()) {
                  // A missing optional parameter is skipped, so the container keeps whatever
                  // value, if any, it already had.
                  throw new TechnicalException(LocalizedStringRepository.get("exception.the_required_parameter_[{0}]_is_missing", new Object[] {pname}), false);
               }
               // nothing to do here, parameter is not set in VariablesContainer
            }
         }
      }
      catch (Exception e) {
         // This catches every exception, including the TechnicalExceptions thrown above and
         // decoding IOExceptions. Each is logged and replaced by a generic read failure, so the
         // specific reason survives only as the cause.
         LogHelper.logError("OrchestraDataObjectChannel: Failed to read ingoing data", e);
         throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_read_data"), e, false);
      }
   }

   @Override
   public void generateStandardResult(HttpServletResponse resp) throws IOException {
      // Empty map: the standard result is an encoded, empty object set with status 200.
      HashMap<String, Object> result_data = new HashMap<String, Object>();
      
      // The header and status are set before getOutputStream is written to, so they apply before
      // any body bytes go out.
      resp.setContentType("APPLICATION/ORCHESTRA");
      resp.setStatus(HttpServletResponse.SC_OK);
      DataEncoding encoder = new DataEncoding(resp.getOutputStream(), new MessageStreamWriter());
      encoder.writeObjects(result_data);
      // finish is called only after all objects have been written.
      encoder.finish();
   }
   
   @Override
   public void handleOutgoingData(SignalContainer result, HttpServletResponse resp) throws EpiBaseException, IOException {
      HashMap<String, Object> result_data = new HashMap<String, Object>();
      
      Map<String, Object> resultContainer = result.getData().getProperties();
      for (Parameter p : outputParams) {
         String pname = p.getName();
         // Output parameters missing from the result are left out of the response rather than sent
         // as null. Keys that are present are copied even when their value is null.
         if (resultContainer.containsKey(pname)) {
            result_data.put(pname, resultContainer.get(pname));
         }
      }
      
      resp.setContentType("APPLICATION/ORCHESTRA");
      resp.setStatus(HttpServletResponse.SC_OK);
      DataEncoding encoder = new DataEncoding(resp.getOutputStream(), new MessageStreamWriter());
      encoder.writeObjects(result_data);
      encoder.finish();      
   }

   
   @Override
   public void init(Channel config) throws EpiBaseException {
      super.init(config);
      // The base class is initialised first. A Channel of any other class fails this cast with
      // ClassCastException.
      this.config = (OrchestraDataObjectConfig)config;
      // filter input and output parameters from configured parameterList 
      inputParams = TypeHelper.filterParameters(this.config.getParameters(), TypeHelper.INPUT_FILTER, false);
      // Both lists come from the same configured list, filtered with TypeHelper's input and output
      // filters.
      outputParams = TypeHelper.filterParameters(this.config.getParameters(), TypeHelper.OUTPUT_FILTER, false);
   }

   public boolean grantAccessToAnonymousCertificate() {
      // Usable only after init, because config is null until then.
      return config.isAllowAnonymousAccess();
   }
   
   public boolean checkSignersAgainstTrustStore() {
      return config.isCheckSignersAgainstTrustStore();
   }

   public boolean checkCertificateChain() {
      return config.isCheckCertificateChain();
   }

   public boolean checkCertificateValidity() {
      return config.isCheckCertificateValidity();
   }
}
