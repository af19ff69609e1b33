/* Stand-in for the integration server's service interface helper (host API, not part of the adapters):
 * creates and updates a channel's operation (ServiceInterface) in a process scenario. */
package emds.util;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ServiceExchangePattern;
import emds.epi.decl.modell.ServiceInterface;
import emds.util.type.Parameter;
import emds.util.type.TypeHelper;

import java.util.List;

/** Creates and updates service interfaces of one process scenario. */
public class ServiceInterfaceUtil {

	private final ProcessScenario scenario;

	public ServiceInterfaceUtil(ProcessScenario scenario) {
		this.scenario = scenario;
	}

	/**
	 * Gives the channel its default operation: a service interface with this name, exchange pattern
	 * and parameters. If the channel already has an operation in the scenario, that one is updated
	 * and stored; otherwise a new one is added and set as the channel's default operation.
	 *
	 * @param synchronous true when the caller waits for a response; only used when pattern is null
	 *        (then REQUEST_RESPONSE, else REQUEST)
	 * @param params the parameters (copied; null means none)
	 */
	public void createDefaultServiceInterface(Channel channel, ServiceExchangePattern pattern, String name, boolean synchronous,
			List<Parameter> params) throws EpiBaseException {
		if (scenario == null) {
			throw new TechnicalException("No process scenario to create the service interface " + name + " in", false);
		}
		ServiceExchangePattern p = pattern != null ? pattern
				: (synchronous ? ServiceExchangePattern.REQUEST_RESPONSE : ServiceExchangePattern.REQUEST);
		List<Parameter> copy = TypeHelper.cloneParameterList(params);

		ServiceInterface existing = channel.getDefaultOperation() != null ? scenario.load(channel.getDefaultOperation()) : null;
		if (existing != null) {
			existing.setName(name);
			existing.setExchangePattern(p);
			existing.setParameter(copy);
			scenario.store(existing);
			return;
		}
		Reference<ServiceInterface> ref = scenario.add(new ServiceInterface(name, p, copy));
		channel.setDefaultOperation(ref);
	}

	/**
	 * Replaces the parameter list of the referenced operation and stores it.
	 *
	 * @param params the new parameters (copied; null means none)
	 * @throws EpiBaseException when the operation is not in the scenario
	 */
	public void prepareInterface(Reference<ServiceInterface> operation, List<Parameter> params) throws EpiBaseException {
		ServiceInterface si = scenario != null && operation != null ? scenario.load(operation) : null;
		if (si == null) {
			throw new TechnicalException("Service interface " + operation + " not found in the process scenario", false);
		}
		si.setParameter(TypeHelper.cloneParameterList(params));
		scenario.store(si);
	}
}
