/*
 * Checks an HTTP channel configuration: the name must be given, and when the authentication method
 * is anything but 0, at least one role must be selected. Failures are added to the given result.
 */
package emds.epi.impl.adapter.http.inbound;

import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.validation.ChannelValidator;
import emds.epi.decl.validation.ValidationResult;
import emds.epi.impl.validation.ValidationHelper;
import emds.util.LocalizedStringRepository;

public class HttpPostXMLValidator implements ChannelValidator {

    public void validateChannel( ProcessScenarioReader scenario, Channel element, ValidationResult result ) {
        HttpAdapterConfigBase config = (HttpAdapterConfigBase) element;
        ValidationHelper.checkNullString(element, config.getName(),
                LocalizedStringRepository.get("exception.adapter_name_not_specified"), result);

        if (config.getAuthMethod() != 0) {
            ValidationHelper.checkBooleanVal(element, config.getRoles().size() > 0,
                    "No role for user login specified. Please select at least on role for the http security", result);
        }
    }

    /**
     * Returns true for every channel, requesting null-reference validation.
     */
    public boolean needNullReferenceValidation(Channel element) {
        return true;
    }
}
