/*
 * Validates an outbound HTTP parameter channel configuration: it runs the inherited HTTP checks,
 * requires a channel name, and reports any configured parameter named MSG, because that name is
 * reserved.
 */
package emds.epi.impl.adapter.http.outbound;

import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.validation.ChannelValidator;
import emds.epi.decl.validation.ValidationResult;
import emds.epi.impl.validation.ValidationHelper;
import emds.util.LocalizedStringRepository;
import emds.util.type.Parameter;

import java.util.List;

public class ValidatorParameter extends HttpBaseValidator implements ChannelValidator {

	@Override
	public void validateChannel(ProcessScenarioReader scenario, Channel element,
								ValidationResult result) {
		super.validateChannel(scenario, element, result);
		// Any Channel that is not an HttpOutboundParameterConfig throws ClassCastException here.
		final HttpOutboundParameterConfig config = (HttpOutboundParameterConfig) element;
		ValidationHelper.checkNullString(element, config.getName(),
				LocalizedStringRepository.get("exception.name_of_channel_not_set"), result);

		List<Parameter> params = config.getParameters();
		// A null parameter list counts as no parameters.
		if (params != null) {
			for(Parameter param : params) {
				// The name match is exact and case-sensitive, so msg or Msg pass; each MSG entry
				// hands the helper a constant false together with the reserved-word message.
				if (param.getName().equals("MSG")) {
					ValidationHelper.checkBooleanVal(element, false,
							"Parameter MSG not allowed as optional parameter. MSG is a reserved key word", result);
				}
			}
		}
	}

	public boolean needNullReferenceValidation(Channel element) {
		return true;
	}



}
