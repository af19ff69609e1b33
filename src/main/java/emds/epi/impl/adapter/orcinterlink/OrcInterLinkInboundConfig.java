package emds.epi.impl.adapter.orcinterlink;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.impl.adapter.http.inbound.HttpAdapterConfigBase;
import emds.util.type.Parameter;
import emds.util.type.TypeHelper;

import java.util.List;

/**
 * Configuration of the OrcInterLink inbound channel, holding the
 * declared parameters in addition to the common HTTP adapter settings.
 */
public class OrcInterLinkInboundConfig extends HttpAdapterConfigBase 
{
	
	/** declared parameters */
	private List<Parameter> parameters;
	
   /**
	 * Creates a new configuration instance
	 */
	public OrcInterLinkInboundConfig(String processScenarioID, long ID) {
		super(processScenarioID,ID);
	}
	
	/**
	 * supports clone operations
	 */
	public boolean supportsCopy() {
		return true;
	}
	
	/**
	 * Copies the configuration fields to the target channel.
	 * 
	 * @param scenario parent scenario this configuration is build for.
	 * @param target target element of the same channel class
	 *                whose configuration have to be copied to.
 	 */
	@Override
	public void copyState( ProcessScenario scenario, Channel target)  throws EpiBaseException {
		OrcInterLinkInboundConfig targetConfig= (OrcInterLinkInboundConfig) target;
		super.copyState( scenario, targetConfig);
		targetConfig.parameters=TypeHelper.cloneParameterList(this.parameters);
	}	

	/**
	 * @return the parameters
	 */
	public List<Parameter> getParameters() {
		return parameters;
	}

	/**
	 * @param parameters the parameters to set
	 */
	public void setParameters(List<Parameter> parameters) {
		this.parameters = parameters;
	}

}
