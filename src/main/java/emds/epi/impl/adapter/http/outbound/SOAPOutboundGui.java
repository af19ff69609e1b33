/*
 * Editor panel for a SOAP outbound channel with three sections: style and response message,
 * WS-Security authorization with a credential, and WS-Addressing. readChannelState maps the
 * channel's style index and the serializer config's enum values onto combo selections.
 * writeChannelState maps them back, editing the serializer config object held by the channel in
 * place. layoutComponents places the widgets that createComponents creates, so it must run
 * afterwards.
 */
package emds.epi.impl.adapter.http.outbound;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.MessageType;
import emds.epi.decl.modell.security.CredentialType;
import emds.epi.impl.adapter.stream.SOAPMessageSerializerConfig;
import emds.util.LocalizedStringRepository;
import emds.util.swing.JSecurityComboBox;
import emds.util.swing.JStringComboBox;
import emds.util.swing.ScenarioElementComboBox;

import javax.swing.JComboBox;

public class SOAPOutboundGui extends HttpOutboundGuiBase
{
	private JStringComboBox soapType;
	/**
	 * The order of ENC_DOC and ENC_RPC in the combo decides the stored style: index 0 is document
	 * style and index 1 is RPC style.
	 */
	private final String ENC_DOC="Document style (Message body)";
	private final String ENC_RPC="Rpc style (Whole message)";
	private ScenarioElementComboBox<MessageType> responseMessage;
	private final String WS_NONE=LocalizedStringRepository.get("description.ltdisabledgt");
	private final String WS_AUTH_PWD="Plaintext-Password";
	private final String  WS_AUTH_DIGEST="Passworddigest";
	private JComboBox wsAuthorization;
	private JSecurityComboBox wsUserCredential;

	private final String WSA_NONE=LocalizedStringRepository.get("description.ltdisabledgt");
	private final String  WSA_BASIC="Enable WS-Addressing (MessageID and To)";
	private JStringComboBox wsAddressing;
	
	protected void layoutComponents() 
	{
		super.layoutComponents();
		
		appendSeparator(LocalizedStringRepository.get("description.base_settings"));
		appendComponent(LocalizedStringRepository.get("description.style"),soapType);
		appendComponent(LocalizedStringRepository.get("description.response"),responseMessage);
		
		
		appendSeparator(LocalizedStringRepository.get("description.webservice-security_(application)"));
		appendComponent(LocalizedStringRepository.get("description.authorization"),wsAuthorization);
		appendComponent(LocalizedStringRepository.get("description.user"),wsUserCredential);
		
		
		appendSeparator(LocalizedStringRepository.get("description.webservice-addressing"));
		appendComponent(LocalizedStringRepository.get("description.ws-addressing"),wsAddressing);
	}

	protected void createComponents() 
	{
		super.createComponents();
		wsUserCredential=new JSecurityComboBox(CredentialType.TECHNICAL_LOGIN);
		responseMessage=new ScenarioElementComboBox<MessageType>(MessageType.class);
		soapType=new JStringComboBox(new String[]{ENC_DOC,ENC_RPC});
		wsAuthorization=new JStringComboBox(new String[]{WS_NONE,WS_AUTH_PWD,WS_AUTH_DIGEST});
		wsAddressing=new JStringComboBox(new String[]{WSA_NONE,WSA_BASIC});
	}

	protected void readChannelState(boolean onInit) 
	{
		super.readChannelState(onInit);
		SOAPOutboundChannel config=(SOAPOutboundChannel)channel;
		soapType.setSelectedIndex(config.getSoapStyle());
	
		responseMessage.initialize(scenario,LocalizedStringRepository.get("description.no_response_message"));
		responseMessage.selectByReference(config.getResponseMessage());

		// getSerializerConfig never returns null, so serConfig is read without a check.
		SOAPMessageSerializerConfig serConfig=config.getSerializerConfig();
		setAuthMode(serConfig.getWsAuthMode());
		setWSAMode(serConfig.getWsaMode());
		// The credential combo gets the scenario and the localized not-set text before the stored
		// credential is selected.
		wsUserCredential.initialize(scenario,LocalizedStringRepository.get("description.ltnot_setgt"));
		wsUserCredential.selectByReference(serConfig.getWsUserCredentials());
	}
	
	private SOAPMessageSerializerConfig.WSS_AUTH_MODE getAuthMode()
	{
		// Items are compared by identity with the constants placed in the combo, so anything but
		// the two password entries, including WS_NONE, maps to null.
		if (wsAuthorization.getSelectedItem()==WS_AUTH_PWD)
			return SOAPMessageSerializerConfig.WSS_AUTH_MODE.WS_PWD_PLAIN;
		
		if (wsAuthorization.getSelectedItem()==WS_AUTH_DIGEST)
			return SOAPMessageSerializerConfig.WSS_AUTH_MODE.WS_PWD_DIGEST;
		
		return null;
	}
	
	private SOAPMessageSerializerConfig.WSS_ADRESSING getWSAMode()
	{
		// Only WSA_BASIC maps to an addressing mode; WSA_NONE yields null.
		if (wsAddressing.getSelectedItem()==WSA_BASIC)
			return SOAPMessageSerializerConfig.WSS_ADRESSING.WSA_SIMPLE;
		
		return null;
	}
	
	private void setWSAMode(SOAPMessageSerializerConfig.WSS_ADRESSING wsaMode)
	{
		// A null mode selects WSA_NONE.
		String selectedObject=WSA_NONE;

		if (wsaMode!=null)
		{
			switch (wsaMode)
			{
				case WSA_SIMPLE:
					selectedObject=WSA_BASIC;
						break;
			}
		}
		
		wsAddressing.setSelectedItem(selectedObject);
	}
	
	private void setAuthMode(SOAPMessageSerializerConfig.WSS_AUTH_MODE authMode)
	{
		// A null or unmatched mode leaves selectedObject null, and that null is passed to
		// setSelectedItem.
		String selectedObject=null;
		
		if(authMode!=null)
		{
		
			switch (authMode)
			{
				case WS_PWD_PLAIN:
					selectedObject=WS_AUTH_PWD;
					break;
					
				case WS_PWD_DIGEST:
					selectedObject=WS_AUTH_DIGEST;
					break;
			}
		}
		
		wsAuthorization.setSelectedItem(selectedObject);
	}
	
	protected void writeChannelState() throws EpiBaseException 
	{
		super.writeChannelState();
		SOAPOutboundChannel config=(SOAPOutboundChannel)channel;
		// The selected index is stored directly as the style, so reordering the combo entries
		// changes the meaning of saved values.
		config.setSoapStyle(soapType.getSelectedIndex());
		// SOAP requests are always sent as POST.
		config.setMethod("POST");
		
		config.setResponseMessage(responseMessage.getSelectedReference());
		
		
		SOAPMessageSerializerConfig serConfig=config.getSerializerConfig();
		// These setters change the object the channel holds, because getSerializerConfig returns
		// its field rather than a copy.
		serConfig.setWsAuthMode(getAuthMode());
		serConfig.setWsUserCredentials(wsUserCredential.getSelectedReference());
		serConfig.setWsaMode(getWSAMode());
	}
	

}
