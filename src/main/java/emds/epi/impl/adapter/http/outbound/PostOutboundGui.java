/*
 * Editor panel for the POST outbound channel. createComponents builds the widgets and
 * layoutComponents places them into request, response and error sections, so it relies on running
 * after createComponents. readChannelState and writeChannelState move values between the widgets
 * and the PostOutboundChannel, each calling its superclass version first so the shared HTTP fields
 * are handled before the POST-specific ones. On save, the header properties also reshape the
 * service interface of the channel's default operation.
 */
package emds.epi.impl.adapter.http.outbound;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.MessageType;
import emds.epi.decl.server.communicationengine.SerializerMode;
import emds.epi.graph.dialogs.PropertiesPanelDescriptor;
import emds.epi.impl.adapter.stream.SerializerConfigComponent;
import emds.util.LocalizedStringRepository;
import emds.util.ServiceInterfaceUtil;
import emds.util.swing.JXFormTaskPane;
import emds.util.swing.ScenarioElementComboBox;
import emds.util.type.BaseType;
import emds.util.type.Parameter;
import emds.util.type.PropertyTypes;

import java.util.ArrayList;
import java.util.List;

public class PostOutboundGui extends HttpOutboundGuiBase
{
	private SerializerConfigComponent serConfigComponentInbound;
	private SerializerConfigComponent serConfigComponentError;
	private SerializerConfigComponent serConfigComponentOutbound;
	/**
	 * Header property editor limited to STRING values with INPUT usage; its panel sits inside the
	 * collapsible task pane.
	 */
	private PropertiesPanelDescriptor propPanel;
	private JXFormTaskPane propTaskPane;
	private ScenarioElementComboBox<MessageType> responseMessage;
	private ScenarioElementComboBox<MessageType> requestMessage;

	

	protected void layoutComponents() 
	{
		super.layoutComponents();
		
		appendSeparator(LocalizedStringRepository.get("description.request_settings"));
		
		appendComponent(LocalizedStringRepository.get("description.request"),requestMessage);

		appendComponent(LocalizedStringRepository.get("description.serializer"),serConfigComponentOutbound);
		
		// The task pane is added with an empty label, and it starts collapsed so the header table
		// stays hidden until the user expands it.
		appendComponent("", propTaskPane);
	
		propTaskPane.setTitle(LocalizedStringRepository.get("description.http-header"));
		propTaskPane.appendComponent(propPanel.getPanelComponent());
		propTaskPane.setCollapsed(true);
		
		
		appendSeparator(LocalizedStringRepository.get("description.response_settings"));
		appendComponent(LocalizedStringRepository.get("description.response"),responseMessage);
		appendComponent(LocalizedStringRepository.get("description.de-serializer"),serConfigComponentInbound);
		
		appendSeparator(LocalizedStringRepository.get("description.error_processing"));
		appendComponent(LocalizedStringRepository.get("description.de-serializer"),serConfigComponentError);
	}

	protected void createComponents() 
	{
		super.createComponents();
		responseMessage=new ScenarioElementComboBox<MessageType>(MessageType.class);
		requestMessage=new ScenarioElementComboBox<MessageType>(MessageType.class);
		serConfigComponentInbound=new SerializerConfigComponent(false, SerializerMode.INGOING,null);
		serConfigComponentOutbound=new SerializerConfigComponent(false, SerializerMode.OUTGOING,null);
		serConfigComponentError=new SerializerConfigComponent(false, SerializerMode.INGOING,null);
		propPanel=new PropertiesPanelDescriptor(null,new BaseType[]{PropertyTypes.STRING},new Parameter.UsagePattern[]{Parameter.UsagePattern.INPUT},true);
		propTaskPane=new JXFormTaskPane();
	}

	protected void readChannelState(boolean onInit) 
	{
		super.readChannelState(onInit);
		PostOutboundChannel config=(PostOutboundChannel)channel;

		// Each combo box is initialized with the scenario before selectByReference picks the
		// stored element; only the response combo gets the localized no-response-message text.
		responseMessage.initialize(scenario,LocalizedStringRepository.get("description.no_response_message"));
		responseMessage.selectByReference(config.getResponseMessage());
		
		requestMessage.initialize(scenario);
		requestMessage.selectByReference(config.getRequestMessage());
		
		serConfigComponentInbound.initialize(scenario);
		serConfigComponentOutbound.initialize(scenario);
		serConfigComponentError.initialize(scenario);

		// The serializer components get the scenario first, then the channel's current configs,
		// any of which may still be null.
		serConfigComponentInbound.setConfig(config.getInboundSerializer());
		serConfigComponentOutbound.setConfig(config.getOutboundSerializer());
		serConfigComponentError.setConfig(config.getErrorSerializer());
		propPanel.setProperties(config.getParameters());
		
		
	}

	// Copies the header parameters and appends the message parameter as IN_OUT
	private List<Parameter> adjustServiceInterface(List<Parameter> params)
	{
		List<Parameter> copy=new ArrayList<Parameter>();
		
		if (params!=null)
		{
			for (Parameter param:params)
			{
				// Every incoming MSG parameter is dropped, so the result holds exactly one:
				// [X-Token, MSG] and [X-Token] both give [X-Token, MSG as MESSAGE/IN_OUT], and a
				// null list gives just [MSG]. The argument list itself is never modified.
				if (param.getName().equals("MSG"))
				{
					continue;
				}
				
				copy.add(param);			
			}
		}
		
		Parameter paramMsg=new Parameter("MSG", PropertyTypes.MESSAGE, Parameter.UsagePattern.IN_OUT);
		copy.add(paramMsg);
		
		return copy;
	}
	
	protected void writeChannelState() throws EpiBaseException 
	{
		super.writeChannelState();
		PostOutboundChannel config=(PostOutboundChannel)channel;
		// The method is forced to POST on every save, whatever the base class wrote.
		config.setMethod("POST");
		config.setResponseMessage(responseMessage.getSelectedReference());
		config.setRequestMessage(requestMessage.getSelectedReference());
		config.setInboundSerializer(serConfigComponentInbound.getConfig());
		config.setOutboundSerializer(serConfigComponentOutbound.getConfig());
		config.setErrorSerializer(serConfigComponentError.getConfig());
		
		ServiceInterfaceUtil serviceHelper=new ServiceInterfaceUtil(scenario);
		// The default operation's interface is prepared from the header properties plus MSG, then
		// adjustInterface runs on the channel; the channel stores only the header properties,
		// since adjustServiceInterface built a separate list.
		serviceHelper.prepareInterface(config.getDefaultOperation(), adjustServiceInterface(propPanel.getProperties()));
		
		config.adjustInterface(scenario);
		config.setParameters(propPanel.getProperties());
	}

}
