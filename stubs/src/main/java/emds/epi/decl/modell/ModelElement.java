/* Stand-in for the integration server's scenario element base (host API, not part of the adapters): an
 * element of a process scenario with scenario ID, ID and name. */
package emds.epi.decl.modell;

import java.io.Serializable;

/**
 * Base of every element of a process scenario (channels, message types, service interfaces, roles,
 * credentials). An element is identified by the ID of its scenario, its element type and its ID.
 */
public abstract class ModelElement implements Serializable {

	private static final long serialVersionUID = 1L;

	/** ID of the process scenario owning this element (null while not added to a scenario) */
	private String processScenarioID;

	/** ID of the element in its scenario */
	private long ID;

	/** display name */
	protected String name;

	/**
	 * Creates an element that gets its identity when it is added to a scenario.
	 */
	protected ModelElement() {
	}

	/**
	 * @param processScenarioID ID of the process scenario owning this element
	 * @param ID ID of the element
	 */
	protected ModelElement(String processScenarioID, long ID) {
		this.processScenarioID = processScenarioID;
		this.ID = ID;
	}

	public String getProcessScenarioID() {
		return processScenarioID;
	}

	public long getID() {
		return ID;
	}

	/**
	 * Sets scenario ID and ID. Called by the scenario when an element without identity is added.
	 */
	public void setIdentity(String processScenarioID, long ID) {
		this.processScenarioID = processScenarioID;
		this.ID = ID;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * The element type a reference names: the class whose simple name is the reference's type name.
	 */
	public Class<?> getElementType() {
		return getClass();
	}

	/**
	 * @return the reference to this element (scenario ID, type name, ID, name)
	 */
	public Reference<?> getReference() {
		return new Reference<Object>(processScenarioID, getElementType().getSimpleName(), ID, name);
	}

	/**
	 * @return the name based reference to this element
	 */
	public NamedReference<?> getNamedReference() {
		return new NamedReference<Object>(processScenarioID, name);
	}

	@Override
	public String toString() {
		return name != null ? name : getElementType().getSimpleName() + "#" + ID;
	}
}
