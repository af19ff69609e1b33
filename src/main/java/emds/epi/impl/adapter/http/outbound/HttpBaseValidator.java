/*
 * Checks the common settings of an http-out channel and hands each rule to ValidationHelper, which
 * records its outcome in the given ValidationResult.
 */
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
    public void validateChannel(ProcessScenarioReader scenario, Channel channel, ValidationResult validationResult) {

        // The cast assumes the channel is an HttpOutboundConfig; any other Channel type fails here
        // with a ClassCastException.
        HttpOutboundConfig httpConfig = (HttpOutboundConfig) channel;
        ValidationHelper.checkNullString(channel, httpConfig.getName(), LocalizedStringRepository.get("exception.adapter_name_not_specified"), validationResult);
        // A fixed URL reference is only required when the endpoint is not dynamic, because a
        // dynamic endpoint can take its URL from the call properties instead.
        if (!httpConfig.isDynamicEndpoint()) {
            ValidationHelper.checkNullObject(channel, httpConfig.getUrlReference(), "target URL not specified", validationResult);
        }
        if (httpConfig.getAuthMode() != HttpOutboundConfig.HttpAuth.AUTH_NONE) {
            ValidationHelper.checkBooleanVal(channel, httpConfig.getUserCredentials() != null, "User-credentials not set", validationResult);
        }
        // The cipher list is only required in certificate mode with cipher checking switched on,
        // the same condition under which init builds a CertificateCipherCheck.
        if (httpConfig.getAuthMode() == HttpOutboundConfig.HttpAuth.AUTH_CERTIFICATE) {
            if (httpConfig.isCheckCiphers()) {
                ValidationHelper.checkNullString(channel, httpConfig.getCiphers(), LocalizedStringRepository.get("exception.allowed_ciphers_not_set"), validationResult);
            }
        }

    }


}
