/*
 * Validates a SOAP inbound channel, adding a result for each broken rule: roles are required when
 * authentication is on, and a name plus both request and response messages must be set.
 */
package emds.epi.impl.adapter.http.inbound;

import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.validation.ChannelValidator;
import emds.epi.decl.validation.ValidationResult;
import emds.epi.impl.validation.ValidationHelper;
import emds.util.LocalizedStringRepository;

public class ValidationSoap implements ChannelValidator {

	public void validateChannel(ProcessScenarioReader scenario, Channel element, ValidationResult result) {
		HttpAdapterSoap config = (HttpAdapterSoap) element;
		// Any authentication method other than 0 requires at least one role.
		if (config.getAuthMethod()!=0){
			boolean bRolePresent =config.getRoles().size()>0;
			ValidationHelper.checkBooleanVal(element, bRolePresent, "No role for user login specified. Please select at least on role for the http security", result);
		}
		ValidationHelper.checkNullString(element, config.getName(), LocalizedStringRepository.get("exception.name_of_channel_not_set"), result); //$NON-NLS-1$
		ValidationHelper.checkNullObject(element, config.getRequestMessage(), "Request message not specified", result); //$NON-NLS-1$
		ValidationHelper.checkNullObject(element, config.getResponseMessage(), "Response message not specified", result); //$NON-NLS-1$
	}

	/**
	 * Returns true for every channel.
	 */
	public boolean needNullReferenceValidation(Channel element) {
		return true;
	}

}
