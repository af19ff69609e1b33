package emds.epi.impl.adapter.http.outbound;

import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.validation.ChannelValidator;
import emds.epi.decl.validation.ValidationResult;
import emds.epi.impl.validation.ValidationHelper;
import emds.util.LocalizedStringRepository;

/**
 * This class implements a generic http outbound channel validator. It perform
 * basic condition validation.
 */
public class HttpOutboundGeneralValidator extends HttpBaseValidator implements
    ChannelValidator {

    /**
     * Validates the channel, including the configured http method.
     * @param scenario the model scenario to validate
     * @param element the channel to validate
     * @param result target to store the defects
     */
    public void validateChannel(ProcessScenarioReader scenario, Channel element, ValidationResult result) {
        // Base http checks run first. The cast fails for any channel that is not a
        // HttpOutboundGeneralChannel.
        super.validateChannel(scenario, element, result);
        HttpOutboundGeneralChannel outboundChannel = (HttpOutboundGeneralChannel) element;

        // A method is required. It is checked as stored, whether standard or user-defined.
        ValidationHelper.checkNullString(element, outboundChannel.getMethod(),
            LocalizedStringRepository.get("exception.http_method_is_not set"), result);
        
    }

    /**
     * Returns true for every channel, whatever its state.
     */
    public boolean needNullReferenceValidation(Channel element) {
        return true;
    }
}
