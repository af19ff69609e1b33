package emds.epi.impl.adapter.http.outbound;

import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.validation.ValidationResult;
import emds.epi.impl.validation.ValidationHelper;
import emds.util.LocalizedStringRepository;

/**
 *
 * This utility class performs basic validation tasks for the
 * http-out-adapter,
 * used for base configuration and parameter mode specific configuration
 *
 */
public class HttpBaseValidator {



    /**
     * Basic validation for channel mode
     *
     * @param validationResult
     */
    public void validateChannel(ProcessScenarioReader scenario, Channel currentState, ValidationResult validationResult) {

        HttpOutboundConfig httpConfig = (HttpOutboundConfig) currentState;
        ValidationHelper.checkNullString(currentState, httpConfig.getName(), LocalizedStringRepository.get("exception.adapter_name_not_specified"), validationResult);
        if (!httpConfig.isDynamicEndpoint()) {
            ValidationHelper.checkNullObject(currentState, httpConfig.getUrlReference(), "target URL not specified", validationResult);
        }
        if (httpConfig.getAuthMode() != HttpOutboundConfig.HttpAuth.AUTH_NONE) {
            ValidationHelper.checkBooleanVal(currentState, httpConfig.getUserCredentials() != null, "User-credentials not set", validationResult);
        }
        if (httpConfig.getAuthMode() == HttpOutboundConfig.HttpAuth.AUTH_CERTIFICATE) {
            if (httpConfig.isCheckCiphers()) {
                ValidationHelper.checkNullString(currentState, httpConfig.getCiphers(), LocalizedStringRepository.get("exception.allowed_ciphers_not_set"), validationResult);
            }
        }

    }


}
