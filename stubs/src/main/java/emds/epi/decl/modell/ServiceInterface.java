/* Stand-in for the integration server's service interface element (host API, not part of the adapters): an
 * operation's parameter list and exchange pattern. */
package emds.epi.decl.modell;

import emds.util.type.Parameter;

import java.util.ArrayList;
import java.util.List;

/**
 * Operation of a channel: its parameters and its exchange pattern.
 */
public class ServiceInterface extends ModelElement {

	private static final long serialVersionUID = 1L;

	private ServiceExchangePattern exchangePattern = ServiceExchangePattern.REQUEST_RESPONSE;

	private List<Parameter> parameter = new ArrayList<>();

	public ServiceInterface() {
	}

	/**
	 * @param name name of the operation
	 * @param pattern exchange pattern
	 * @param parameters parameters (null means none)
	 */
	public ServiceInterface(String name, ServiceExchangePattern pattern, List<Parameter> parameters) {
		this.name = name;
		this.exchangePattern = pattern;
		setParameter(parameters);
	}

	/**
	 * @return the live, mutable parameter list
	 */
	public List<Parameter> getParameter() {
		return parameter;
	}

	/**
	 * Replaces the whole parameter list (null means none).
	 */
	public void setParameter(List<Parameter> parameters) {
		this.parameter = parameters == null ? new ArrayList<>() : new ArrayList<>(parameters);
	}

	public ServiceExchangePattern getExchangePattern() {
		return exchangePattern;
	}

	public void setExchangePattern(ServiceExchangePattern exchangePattern) {
		this.exchangePattern = exchangePattern;
	}
}
