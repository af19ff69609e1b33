/*
 * Copies call input values into a target variable map, one declared parameter at a time, checking
 * each non-null value against the parameter's type and rejecting a missing required parameter.
 * Input keys with no declared parameter are ignored. Any failure, including the type and
 * missing-parameter errors raised here, reaches the caller as one generic TechnicalException that
 * wraps the cause.
 */
package emds.epi.impl.adapter.orcinterlink;

import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.message.Message;
import emds.util.LocalizedStringRepository;
import emds.util.LogHelper;
import emds.util.type.Parameter;
import emds.util.type.PropertyTypes;

import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 
 * Checks if property values fits type and copies them in variable container
 * 
 */

public class CheckVariableMapping {

	private static Logger logger= Logger.getLogger("emds.runtime");
	
	public static void mapPropertiesToContainerAndCheck( Map<String,Object> inputVars,
														 List<Parameter> parameters,
														 Map<String,Object> target) throws TechnicalException
	{
		try {
			for(Parameter parameter: parameters )
			{
				String name=parameter.getName();
				logger.log(Level.FINE,"Reading parameter {0}",new Object[]{name});
				// containsKey rather than a null check separates a key present with null (copied
				// as null, with no type check) from an absent key (skipped unless required).
				if (inputVars.containsKey(name)) {
					Object value=inputVars.get(name);
					if (value!=null) {
						
						// A MESSAGE parameter gets its own check first, so a non-Message value
						// fails with the message-specific text before the general class check
						// runs.
						if (parameter.getType()==PropertyTypes.MESSAGE) {
							if (!(value instanceof Message)) {
								throw new TechnicalException (LocalizedStringRepository.get("exception.wrong_type_for_parameter_{0}_received",new Object[]{parameter.getName()}),false);
							}
						}
						
						if (!parameter.getType().getJavaClass().isAssignableFrom(value.getClass()))
						{
							throw new TechnicalException (LocalizedStringRepository.get("exception.wrong_type_for_parameter_{0}_received._expected_{1}",new Object[]{parameter.getName(),parameter.getType().getTypename()}),false);
						}
						logger.log(Level.FINE,"Received parameter {0} : value [{1}] ",new Object[]{name,value});
					}
					else
					{
						logger.log(Level.FINE,"Received parameter {0} : value [null] ",new Object[]{name});
					}
					
					target.put(name, value);
				}
				else
				{
					// An absent optional parameter leaves target unchanged, so no key is created
					// for it.
					if (parameter.isRequired())
					{
						throw new TechnicalException(LocalizedStringRepository.get("exception.the_required_parameter_[{0}]_is_missing",new Object[]{name}),false);
					}
				}
			}
		} catch (Exception e) {
			// This catch also receives the TechnicalExceptions thrown above, so those are logged
			// and rewrapped as the cause of the failed-to-read exception.
			LogHelper.logError("OrchestraDataObjectChannel: Failed to read ingoing data", e);
			throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_read_data"),e,false);
		}
	}
	
}
