/* Stand-in for the integration server's channel configuration base (host API, not part of the adapters):
 * identity, name, default operation and the copy/reference contract of every channel configuration. */
package emds.epi.decl.modell;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.util.type.TypeHelper;

import java.util.List;

import javax.xml.namespace.QName;

/**
 * Base of all channel configurations. The host creates a configuration with (scenario ID, ID), sets
 * its name, calls {@link #onCreation(ProcessScenario)} once for a new channel, and uses
 * {@link #copyState(ProcessScenario, Channel)} to copy it when {@link #supportsCopy()} is true.
 */
public abstract class Channel extends ModelElement {

	private static final long serialVersionUID = 1L;

	/** name of the operation every new channel gets */
	public static final String DEFAULT_INTERFACE = "DEFAULT_INTERFACE";

	/** the channel's default operation (its service interface) */
	private Reference<ServiceInterface> defaultOperation;

	/**
	 * @param processScenarioID ID of the process scenario owning this channel
	 * @param ID ID of the channel
	 */
	public Channel(String processScenarioID, long ID) {
		super(processScenarioID, ID);
	}

	/**
	 * References name the element type "Channel" for every channel class.
	 */
	@Override
	public Class<?> getElementType() {
		return Channel.class;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Reference<Channel> getReference() {
		return (Reference<Channel>) super.getReference();
	}

	/**
	 * Unique, stable name of the channel: namespace = scenario ID, local part = channel name (or
	 * "channel" + ID while it has no name).
	 */
	public QName getQualifiedName() {
		String local = name != null && name.length() > 0 ? name : "channel" + getID();
		return new QName(getProcessScenarioID() == null ? "" : getProcessScenarioID(), local);
	}

	/**
	 * @return the reference to the channel's default operation, or null before onCreation
	 */
	public Reference<ServiceInterface> getDefaultOperation() {
		return defaultOperation;
	}

	public void setDefaultOperation(Reference<ServiceInterface> defaultOperation) {
		this.defaultOperation = defaultOperation;
	}

	/**
	 * @return the display name of the channel type
	 */
	public String getChannelTypeName() {
		return getClass().getSimpleName();
	}

	/**
	 * Adds every model reference of this channel to the list. The base adds its default operation.
	 * Subclasses call super first, then add their own (possibly null) references.
	 */
	public void getReferenceElements(ProcessScenarioReader scenario, List<Reference<?>> referenceList) {
		if (defaultOperation != null) {
			referenceList.add(defaultOperation);
		}
	}

	/**
	 * Adds every named reference (roles, credentials) of this channel to the list. The base has none.
	 */
	public void getNamedReferences(ProcessScenarioReader scenario, List<NamedReference<?>> referenceList) {
	}

	/**
	 * Called once when a new channel is created in a scenario. The base gives the channel an empty
	 * request/response operation "DEFAULT_INTERFACE" if it has none.
	 */
	public void onCreation(ProcessScenario scenario) throws EpiBaseException {
		if (defaultOperation == null) {
			defaultOperation = scenario.add(new ServiceInterface(DEFAULT_INTERFACE,
					ServiceExchangePattern.REQUEST_RESPONSE, null));
		}
	}

	/**
	 * Adapts the default operation to the channel's settings. The base does nothing.
	 */
	public void adjustInterface(ProcessScenario scenario) throws EpiBaseException {
	}

	/**
	 * @return true when the channel supports {@link #copyState(ProcessScenario, Channel)}
	 */
	public boolean supportsCopy() {
		return false;
	}

	/**
	 * Copies this channel's state into an already constructed target of the same class. Identity
	 * (scenario ID, ID) of the target is kept. The base copies the name; the default
	 * operation is shared when the target has none, and otherwise its parameters and pattern are
	 * copied into the target's own operation.
	 */
	public void copyState(ProcessScenario scenario, Channel target) throws EpiBaseException {
		target.name = name;
		if (defaultOperation == null || defaultOperation.equals(target.defaultOperation)) {
			return;
		}
		if (target.defaultOperation == null || scenario == null) {
			if (target.defaultOperation == null) {
				target.defaultOperation = defaultOperation;
			}
			return;
		}
		ServiceInterface source = scenario.load(defaultOperation);
		ServiceInterface dest = scenario.load(target.defaultOperation);
		if (source != null && dest != null) {
			dest.setExchangePattern(source.getExchangePattern());
			dest.setParameter(TypeHelper.cloneParameterList(source.getParameter()));
			scenario.store(dest);
		}
	}

	@Override
	public String toString() {
		return getChannelTypeName() + " " + getQualifiedName();
	}
}
