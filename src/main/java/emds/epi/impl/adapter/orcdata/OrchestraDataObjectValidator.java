/*
 * Validates the channel only by checking that its name is set, reporting a missing name into
 * validationResult. The channel must be an OrchestraDataObjectConfig, or the cast fails.
 */
package emds.epi.impl.adapter.orcdata;

import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.validation.ChannelValidator;
import emds.epi.decl.validation.ValidationResult;
import emds.epi.impl.validation.ValidationHelper;
import emds.util.LocalizedStringRepository;

public class OrchestraDataObjectValidator implements ChannelValidator {

   public void validateChannel(ProcessScenarioReader scenario, Channel channel, ValidationResult validationResult) {
      OrchestraDataObjectConfig adapter = (OrchestraDataObjectConfig)channel;
      ValidationHelper.checkNullString(channel, adapter.getName(), LocalizedStringRepository.get("exception.adapter_name_not_specified"), validationResult);
   }

   public boolean needNullReferenceValidation(Channel element) {
      // Null-reference validation is requested for every channel.
      return true;
   }

}
