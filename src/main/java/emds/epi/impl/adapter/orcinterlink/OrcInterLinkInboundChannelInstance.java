/*
 * Handles HTTP POST calls of the OrcInterLink protocol for one configured channel, overriding
 * hooks of HttpAdapterBase. init must run first: it stores the configuration and splits the
 * declared parameters into the input and output lists that the data hooks read. Incoming bodies
 * are unmarshalled into a temporary map and checked into the variable container. Results are
 * reduced to the output parameters and marshalled back, while timeouts, errors, asynchronous
 * acceptance and repeated transactions are answered by status codes and headers only.
 */
package emds.epi.impl.adapter.orcinterlink;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.http.HTTP_OPERATION;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.business.BusinessTransaction;
import emds.epi.decl.server.business.TransactionState;
import emds.epi.decl.server.processengine.ErrorObject;
import emds.epi.decl.server.processengine.ProcessSignal;
import emds.epi.decl.server.processengine.ProcessSignalType;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.impl.adapter.comon.SignalContainer;
import emds.epi.impl.adapter.http.inbound.HttpAdapterBase;
import emds.epi.impl.messagestore.MessageUtils;
import emds.util.type.Parameter;
import emds.util.type.TypeHelper;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/*
 * Inbound HTTP channel receiving OrcInterLink calls
 */
public class OrcInterLinkInboundChannelInstance extends HttpAdapterBase {

	/**
	 * channel configuration
	 */
	private OrcInterLinkInboundConfig config;
	
	/** input parameters of the configuration */
	private List<Parameter> inputParams;
	
	/** output parameters of the configuration */
	private List<Parameter> outputParams;


	/**
	 * Creates a new instance of the channel.
	 * The {@code init(Channel channelConfig)} method has to be called afterwards 
	 */
	public OrcInterLinkInboundChannelInstance() {
		super(HTTP_OPERATION.HTTP_POST );
	}

	/**
	 * @return configuration of channel
	 */
	@Override
	public OrcInterLinkInboundConfig getConfiguration() {
		return config;
	}

	/**
	 * A request is skippable only when it carries the OrcTransactionIdentifier header and the
	 * business transaction service reports that ID as AVAILABLE for this channel's reference; a
	 * request without the header is always processed.
	 */
	@Override
	public boolean canSkipRequest(HttpServletRequest req) throws EpiBaseException, IOException {
		BusinessTransaction businessTransaction=ServiceRegistry.getServiceInstance("BusinessTransaction",BusinessTransaction.class);
		String transactionID= req.getHeader("OrcTransactionIdentifier");
		if (transactionID==null) { return false; }
		if (businessTransaction.checkBusinessTransaction(config.getReference(),transactionID)==TransactionState.AVAILABLE)
		{
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Answers a skipped request with the already-executed status and no body.
	 */
	@Override
	public void generateSkipResponse(HttpServletResponse resp) throws IOException 
	{
		resp.setContentType("APPLICATION/ORCHESTRACCOMM");
		resp.setStatus(OrcLinkConstants.OK_ALREADY_EXECUTED);
	}
	

	/*
	 * Reads the marshalled input data of the request, checks it against the
	 * declared input parameters and stores it in the variable container.
	 */
	@Override
	public void handleIngoingData( HttpServletRequest req, 
								   VariableContainer data ) throws EpiBaseException, IOException {
		// Unmarshalling into a fresh map first means undeclared input keys never reach the
		// container, since only declared input parameters are copied over.
		Map<String,Object> inputVars= new HashMap<String,Object>();
		UnMarshalling.unMarshall( req.getInputStream(), inputVars );
		CheckVariableMapping.mapPropertiesToContainerAndCheck(inputVars, inputParams, data.getProperties());
		// With PERSISTENT quality of service, taken from the inherited qosLevel, the container's
		// properties are made persistent inline after the check.
		if (qosLevel.getQos()==QualityOfService.PERSISTENT)
		{
			MessageUtils.makePersistentInline(data.getProperties());
		}
	}

	/**
	 * response for asynchronous processing
	 */
	@Override
	public void generateStandardResult(HttpServletResponse resp) throws IOException 
	{	
		resp.setContentType("APPLICATION/ORCHESTRACCOMM");
		resp.setStatus(OrcLinkConstants.OK_ASYNCHRONOUS);
	}
	
	/**
	 * writes the result of the processed request to the response
	 * @param  result signal and data of the processing
	 * @param  resp HttpServletResponse
	 */
	@Override
	public void handleOutgoingData( SignalContainer result,
									HttpServletResponse resp) throws EpiBaseException, IOException 
	{
		// Timeout is tested before the signal type, so a timeout gets its own status whatever its
		// signal type is.
		if( result.getProcessSignal()==ProcessSignal.TIMEOUT)
		{	
			resp.setContentType("APPLICATION/ORCINTERLINK");
			resp.setStatus(OrcLinkConstants.OK_TIMEOUT_OCCURRED);
		} 
		else
		if( result.getProcessSignal().getSignalType()==ProcessSignalType.ERROR)
		{
			ErrorObject errorObject;
			// When there is no data or no default error, a generic ORCERR error is used instead,
			// so both ERRORCODE and ERRORTEXT headers are set on every error response.
			if (result.getData()!=null && result.getData().getDefaultError()!=null)
			{			
			  errorObject=result.getData().getDefaultError();
			} else {
			  errorObject= new ErrorObject("ORCERR", "Undefined error occured");		
			}
			
			resp.setContentType("APPLICATION/ORCINTERLINK");
			resp.setStatus(OrcLinkConstants.EXEC_WITH_ERROR);
			resp.setHeader("ERRORCODE", errorObject.getErrorCode() );
			resp.setHeader("ERRORTEXT", errorObject.getErrorMessage());
		}
		else
		{
		  Map<String,Object> container= result.getData().getProperties();
		  Map<String,Object>  resultMap=new HashMap<String,Object>();
		  
		  for (Parameter parameter: outputParams )
		  {
			  String name=parameter.getName();			
				// An output parameter missing from the container is left out of the response map,
				// while a key present with a null value is sent as null.
				if (container.containsKey(name))
				{
				    resultMap.put(name, container.get(name));
				}
		  }
		  
		  // serialize result data
		  MarshallingService.marshall(resp.getOutputStream(), resultMap);
		}
	}
		
	/** initialize adapter */
	@Override
	public void init(Channel channelConfig) throws EpiBaseException {
	  super.init(channelConfig);
	  this.config= (OrcInterLinkInboundConfig) channelConfig;
	  // Input and output lists come from the same declared parameters through TypeHelper's input
	  // and output filters; both data hooks read these lists, so they are null until init has run.
	  inputParams=TypeHelper.filterParameters(config.getParameters(), TypeHelper.INPUT_FILTER, false);
	  outputParams=TypeHelper.filterParameters(config.getParameters(), TypeHelper.OUTPUT_FILTER, false);
	} 
	
	/**
	 * These accessors pass the anonymous-access and certificate settings of the configuration
	 * through unchanged, so they also need init to have run.
	 */
	public boolean grantAccessToAnonymousCertificate() {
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
