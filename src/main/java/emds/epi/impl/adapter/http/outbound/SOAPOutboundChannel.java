/*
 * Configuration of a SOAP outbound channel: a SOAP serializer config and a style index on top of
 * the shared HTTP settings. onCreation gives a new channel a request-response default interface.
 * The GUI edits the style and serializer settings, and the adapter instance reads them in init.
 */
package emds.epi.impl.adapter.http.outbound;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.ServiceExchangePattern;
import emds.epi.impl.adapter.stream.SOAPMessageSerializerConfig;
import emds.util.ServiceInterfaceUtil;
import emds.util.type.Parameter;
import emds.util.type.PropertyTypes;

import java.util.ArrayList;
import java.util.List;

public class SOAPOutboundChannel extends HttpOutboundConfig 
{
	private SOAPMessageSerializerConfig serializerConfig;
	/**
	 * 0, the default, is document style; the GUI stores its combo index here, so 1 means RPC
	 * style.
	 */
	private int soapStyle=0;
	
	public boolean supportsCopy() 
	{
		return true;
	}

	public void copyState(ProcessScenario reader, Channel newconfig) throws EpiBaseException
	{
		SOAPOutboundChannel newElement=(SOAPOutboundChannel)newconfig;
		super.copyState(reader, newElement);
		
		if (serializerConfig!=null)
		{
			// The copy gets its own clone of the serializer config rather than the same object;
			// the style is a plain int.
			newElement.serializerConfig=(SOAPMessageSerializerConfig)serializerConfig.clone();
		}

		newElement.soapStyle=soapStyle;	
	}

	
	
	public SOAPOutboundChannel(String processScenarioID, long ID) 
	{
		super(processScenarioID, ID);

		serializerConfig=new SOAPMessageSerializerConfig();
	}
	
	public void onCreation(ProcessScenario container) throws EpiBaseException
	{
		List<Parameter> parameters=new ArrayList<Parameter>();
		
		// SOAPACTION is also the key the adapter instance looks up in the request properties for
		// the SOAPAction header.
		parameters.add(new Parameter("SOAPACTION", PropertyTypes.STRING, Parameter.UsagePattern.INPUT,false,"Soap action to be called"));
		parameters.add(new Parameter("ATTACHMENTS", PropertyTypes.MESSAGELIST, Parameter.UsagePattern.IN_OUT,false,"Soap attachments"));
		
		ServiceInterfaceUtil interfaceUtil=new ServiceInterfaceUtil(container);
		interfaceUtil.createDefaultServiceInterface(this, ServiceExchangePattern.REQUEST_RESPONSE, "DEFAULT_INTERFACE", true, parameters);
	}

	public int getSoapStyle() 
	{
		return soapStyle;
	}

	public void setSoapStyle(int soapStyles) 
	{
		this.soapStyle = soapStyles;
	}

	public SOAPMessageSerializerConfig getSerializerConfig() 
	{
		// Recreated after setSerializerConfig stored null, so this getter never returns null; the
		// GUI edits the returned object in place.
		if (serializerConfig==null)
		{
			serializerConfig=new SOAPMessageSerializerConfig();
		}
		
		return serializerConfig;
	}

	public void setSerializerConfig(SOAPMessageSerializerConfig serializerConfig) 
	{
		this.serializerConfig = serializerConfig;
	}
}
