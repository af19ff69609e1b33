/* Stand-in for the integration server's scenario persistence (host API, not part of the adapters): an
 * in-memory process scenario holding its elements by reference; the example host and tests fill it. */
package emds.epi.impl.modell;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.MessageType;
import emds.epi.decl.modell.ModelElement;
import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.security.Credential;
import emds.epi.decl.modell.security.CredentialType;
import emds.epi.decl.modell.security.Role;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * In-memory process scenario. Elements (channels, message types, service interfaces, roles,
 * credentials) and other entries (e.g. landscape URL entries, see {@link #addEntry}) are kept in insertion order under their reference; IDs are unique in the scenario
 * and start at 1. {@link #load(Reference)} returns the stored object itself.
 */
public class SimpleProcessScenario implements ProcessScenario {

	private final String id;
	private final String name;
	private final Map<Reference<?>, ModelElement> elements = new LinkedHashMap<>();
	/** entries that are no model elements (e.g. landscape URL entries), with their types */
	private final Map<Reference<?>, Object> entries = new LinkedHashMap<>();
	private final Map<Reference<?>, Class<?>> entryTypes = new LinkedHashMap<>();
	private final Map<Reference<?>, Reference<?>> refsByKey = new LinkedHashMap<>();
	private long lastID;

	/**
	 * @param id ID of the scenario (used in references and channel paths)
	 * @param name display name of the scenario
	 */
	public SimpleProcessScenario(String id, String name) {
		this.id = id;
		this.name = name;
	}

	@Override
	public String getID() {
		return id;
	}

	@Override
	public String getName() {
		return name;
	}

	/**
	 * @return a new element ID of this scenario
	 */
	public synchronized long nextID() {
		return ++lastID;
	}

	@SuppressWarnings("unchecked")
	@Override
	public synchronized <T extends ModelElement> Reference<T> add(T element) {
		if (element.getProcessScenarioID() == null || element.getID() <= 0) {
			element.setIdentity(id, nextID());
		} else if (!id.equals(element.getProcessScenarioID())) {
			throw new IllegalArgumentException("Element " + element + " belongs to scenario " + element.getProcessScenarioID());
		} else {
			lastID = Math.max(lastID, element.getID());
		}
		Reference<T> ref = (Reference<T>) element.getReference();
		elements.put(key(ref), element);
		return ref;
	}

	@Override
	public synchronized void store(ModelElement element) throws EpiBaseException {
		if (element == null || !id.equals(element.getProcessScenarioID())) {
			throw new TechnicalException("Element " + element + " is not part of scenario " + id, false);
		}
		Reference<?> key = key(element.getReference());
		if (!elements.containsKey(key)) {
			throw new TechnicalException("Element " + element + " was never added to scenario " + id, false);
		}
		elements.put(key, element);
	}

	/**
	 * Adds an entry that is no model element (e.g. a landscape URLData) under a new ID. It is listed by
	 * {@link #getElements(Class)} and loaded by {@link #load(Reference)}.
	 *
	 * @param type type of the entry (its simple name is the reference's type name)
	 * @param entryName display name
	 * @param value the entry (may be null; load then gives null)
	 */
	public <T> Reference<T> addEntry(Class<T> type, String entryName, T value) {
		return addEntry(type, nextID(), entryName, value);
	}

	/**
	 * Adds an entry that is no model element under the given ID (from {@link #nextID()}).
	 */
	public synchronized <T> Reference<T> addEntry(Class<T> type, long entryID, String entryName, T value) {
		lastID = Math.max(lastID, entryID);
		Reference<T> ref = new Reference<>(id, type.getSimpleName(), entryID, entryName);
		entries.put(key(ref), value);
		entryTypes.put(key(ref), type);
		refsByKey.put(key(ref), ref);
		return ref;
	}

	@SuppressWarnings("unchecked")
	@Override
	public synchronized <T> T load(Reference<T> ref) {
		if (ref == null || !id.equals(ref.getProcessScenarioID())) {
			return null;
		}
		if (!ref.isByName()) {
			Reference<?> key = key(ref);
			return (T) (elements.containsKey(key) ? elements.get(key) : entries.get(key));
		}
		for (ModelElement e : elements.values()) {
			if (e.getElementType().getSimpleName().equals(ref.getTypeName()) && ref.getName() != null
					&& ref.getName().equals(e.getName())) {
				return (T) e;
			}
		}
		for (Map.Entry<Reference<?>, Reference<?>> e : refsByKey.entrySet()) {
			Reference<?> r = e.getValue();
			if (r.getTypeName().equals(ref.getTypeName()) && ref.getName() != null && ref.getName().equals(r.getName())) {
				return (T) entries.get(e.getKey());
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	@Override
	public synchronized <T> List<Reference<T>> getElements(Class<T> type) {
		List<Reference<T>> list = new ArrayList<>();
		for (ModelElement e : elements.values()) {
			if (type.isInstance(e)) {
				list.add((Reference<T>) e.getReference());
			}
		}
		for (Map.Entry<Reference<?>, Class<?>> e : entryTypes.entrySet()) {
			if (type.isAssignableFrom(e.getValue())) {
				list.add((Reference<T>) refsByKey.get(e.getKey()));
			}
		}
		return list;
	}

	/**
	 * Finds an element of a type by name.
	 *
	 * @return the first element of that type and name, or null
	 */
	public synchronized <T> T findByName(Class<T> type, String elementName) {
		for (ModelElement e : elements.values()) {
			if (type.isInstance(e) && elementName != null && elementName.equals(e.getName())) {
				return type.cast(e);
			}
		}
		return null;
	}

	/**
	 * Adds a message type.
	 *
	 * @param typeName display name
	 * @param rootName QName of the message's root element
	 * @param elementNames names of the root's child elements (optional)
	 */
	public Reference<MessageType> addMessageType(String typeName, QName rootName, String... elementNames) {
		return add(new MessageType(typeName, rootName, elementNames));
	}

	/**
	 * Adds a role.
	 *
	 * @return the name based reference channels use for it
	 */
	public NamedReference<Role> addRole(String roleName) {
		Role role = new Role(roleName);
		add(role);
		return role.getNamedReference();
	}

	/**
	 * Adds a credential (its secret is registered with the security service).
	 *
	 * @return the name based reference channels use for it
	 */
	public NamedReference<Credential> addCredential(String credentialName, CredentialType type) {
		Credential credential = new Credential(credentialName, type);
		add(credential);
		return credential.getNamedReference();
	}

	/**
	 * Creates a new channel the way the host does: constructs it with (scenario ID, new ID), sets its
	 * name, adds it and calls {@link Channel#onCreation(ProcessScenario)}.
	 */
	public <C extends Channel> C createChannel(Class<C> type, String channelName) throws EpiBaseException {
		C channel;
		try {
			channel = type.getConstructor(String.class, long.class).newInstance(id, nextID());
		} catch (ReflectiveOperationException e) {
			throw new TechnicalException("Cannot create channel of " + type.getName(), e, false);
		}
		channel.setName(channelName);
		add(channel);
		channel.onCreation(this);
		return channel;
	}

	private static Reference<?> key(Reference<?> ref) {
		return new Reference<Object>(ref.getProcessScenarioID(), ref.getTypeName(), ref.getID(), null);
	}

	@Override
	public String toString() {
		return name + " (" + id + ", " + elements.size() + " elements)";
	}
}
