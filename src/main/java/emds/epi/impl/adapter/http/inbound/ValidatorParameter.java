/*
 * Validates a parameter-style HTTP inbound channel: roles are required when an authentication
 * method is set, the name must be non-empty and a request message must be chosen. Each failure
 * adds an ERROR result to the shared ValidationResult, and no response message is checked.
 */
package emds.epi.impl.adapter.http.inbound;

import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.validation.ChannelValidator;
import emds.epi.decl.validation.ValidationResult;
import emds.epi.decl.validation.ValidationType;
import emds.epi.impl.validation.ValidationHelper;
import emds.util.LocalizedStringRepository;

public class ValidatorParameter implements ChannelValidator {

    public void validateChannel(ProcessScenarioReader scenario, Channel element, ValidationResult result) {
        HttpAdapterParameterConfig config = (HttpAdapterParameterConfig) element;
        if (config.getAuthMethod() != 0) {
            boolean bRolePresent = config.getRoles().size() > 0;
            ValidationHelper.checkBooleanVal(element, bRolePresent, "No role for user login specified. Please select at least on role for the http security", result);
        }
        // Both null and "" count as missing; the result then carries no name, since there is none
        // to show.
        if (config.getName() == null || config.getName().length() == 0) {
            result.addResult(ValidationType.ERROR, element.getReference(), null, null, LocalizedStringRepository.get("exception.name_of_channel_not_set")); //$NON-NLS-1$
        }
        // now check, if the request message is set
        if (config.getRequestMessage() == null) {
            // Unlike the name check, this result carries the channel name so the error can be
            // traced to the channel.
            result.addResult(ValidationType.ERROR, element.getReference(), null, element.getName(), "Request message not specified"); //$NON-NLS-1$
        }
    }

    public boolean needNullReferenceValidation(Channel element) {
        return true;
    }

}
