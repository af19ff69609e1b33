/* Stand-in for the integration server's designer framework (host API, not part of the adapters): per-class user
 * preferences on java.util.prefs. */
package soffico.ui.framework.impl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.prefs.Preferences;

/**
 * User preferences of one owner class, kept in the user preference tree (java.util.prefs).
 */
public class UserPreferenceService {

	private static final Map<Class<?>, UserPreferenceService> INSTANCES = new ConcurrentHashMap<>();

	private final Preferences node;

	private UserPreferenceService(Class<?> owner) {
		this.node = Preferences.userRoot().node("emds/designer/" + owner.getName().replace('.', '/'));
	}

	/**
	 * @param owner the class the preferences belong to
	 * @return the preference service of that class (one per class)
	 */
	public static UserPreferenceService getInstance(Class<?> owner) {
		return INSTANCES.computeIfAbsent(owner, UserPreferenceService::new);
	}

	/**
	 * Stores a value.
	 * @param key the key
	 * @param value the value; null removes the key
	 */
	public void put(String key, String value) {
		if (value == null) {
			node.remove(key);
		} else {
			node.put(key, value);
		}
	}

	/**
	 * Reads a value.
	 * @param key the key
	 * @param defaultValue returned when the key is not set
	 * @return the value
	 */
	public String get(String key, String defaultValue) {
		return node.get(key, defaultValue);
	}
}
