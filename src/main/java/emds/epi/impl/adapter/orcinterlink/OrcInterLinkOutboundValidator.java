/*
 * Checks a saved OrcInterLink outbound configuration and adds each problem to the ValidationResult
 * rather than throwing.
 */
package emds.epi.impl.adapter.orcinterlink;

import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.validation.ChannelValidator;
import emds.epi.decl.validation.ValidationResult;
import emds.epi.impl.validation.ValidationHelper;
import emds.util.LocalizedStringRepository;

/**
 * Validates the OrcInterLink outbound adapter
 */
public class OrcInterLinkOutboundValidator implements ChannelValidator {

    public void validateChannel(ProcessScenarioReader scenario, Channel element, ValidationResult result) {
	OrcInterlinkOutboundConfig config = (OrcInterlinkOutboundConfig) element;
	ValidationHelper.checkNullString( element, config.getName(), LocalizedStringRepository.get("exception.adapter_name_not_specified"), result);	
	
	// A target URL reference is required only for static endpoints, since dynamic ones receive
	// their URL with each call.
	if (!config.isDynamicEndpoint() ) {
	    ValidationHelper.checkNullObject(element, config.getUrlReference(), "target URL not specified", result);	    
	}
	// Every mode except none, whether password or certificate, requires user credentials.
	if (config.getAuthMode() != OrcInterlinkOutboundConfig.HttpAuth.AUTH_NONE) {
	    ValidationHelper.checkBooleanVal(element , config.getUserCredentials() != null, "User-credentials not set", result);	    	    
	}
	
	if (config.getAuthMode() == OrcInterlinkOutboundConfig.HttpAuth.AUTH_CERTIFICATE ) {
	    // A cipher list is required only when certificate authentication and cipher checking are
	    // both enabled.
	    if( config.isCheckCiphers() ) {
		ValidationHelper.checkNullString(element, config.getCiphers(), LocalizedStringRepository.get("exception.allowed_ciphers_not_set"), result);
	    }
	    
	}
	
    }

    public boolean needNullReferenceValidation(Channel element) {
	return true;
    }

}
