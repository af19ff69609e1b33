/* Stand-in for the integration server's service registry (host API, not part of the adapters):
 * one shared instance per service name, created on first lookup; the well-known names get the
 * in-memory stand-ins of stubs/. */
package emds.epi.decl.server.baseservices;

import java.util.HashMap;
import java.util.Map;

/**
 * Name to service instance.
 */
public final class ServiceRegistry {

	/** default stand-in class (by name) for the well-known services */
	private static final Map<String, String> DEFAULTS = new HashMap<>();
	static {
		DEFAULTS.put("MessageStore", "emds.epi.impl.messagestore.SimpleMessageStore");
		DEFAULTS.put("ServletEngine", "emds.epi.impl.http.SimpleServletEngine");
		DEFAULTS.put("PersistenceService", "emds.epi.impl.baseservices.SimplePersistenceService");
		DEFAULTS.put("LandscapeDirectory", "emds.epi.impl.landscape.SimpleLandscapeDirectory");
		DEFAULTS.put("EnvironmentSettingsService", "emds.epi.impl.baseservices.SimpleEnvironmentSettingsService");
		DEFAULTS.put("SecurityService", "emds.epi.impl.security.SimpleSecurityService");
		DEFAULTS.put("IdentityService", "emds.epi.impl.identityservice.SimpleIdentityService");
		DEFAULTS.put("BusinessTransaction", "emds.epi.impl.business.SimpleBusinessTransaction");
		DEFAULTS.put("EditorService", "emds.epi.graph.SimpleEditorService");
	}

	private static final Map<String, Object> SERVICES = new HashMap<>();

	private ServiceRegistry() {
	}

	/**
	 * Returns the service of the name. On first lookup the default stand-in of a well-known name,
	 * else an instance of defaultImpl, is created and kept.
	 *
	 * @param name service name
	 * @param defaultImpl fallback class (used only for names without a default stand-in)
	 * @return the shared instance
	 * @throws IllegalStateException when nothing is registered and no instance can be created
	 */
	@SuppressWarnings("unchecked")
	public static <T> T getServiceInstance(String name, Class<T> defaultImpl) {
		synchronized (SERVICES) {
			Object service = SERVICES.get(name);
			if (service == null) {
				service = createDefault(name, defaultImpl);
				SERVICES.put(name, service);
			}
			return (T) service;
		}
	}

	private static Object createDefault(String name, Class<?> defaultImpl) {
		String className = DEFAULTS.get(name);
		try {
			if (className != null) {
				return Class.forName(className).getDeclaredConstructor().newInstance();
			}
			if (defaultImpl != null && !defaultImpl.isInterface()
					&& !java.lang.reflect.Modifier.isAbstract(defaultImpl.getModifiers())) {
				return defaultImpl.getDeclaredConstructor().newInstance();
			}
		} catch (ReflectiveOperationException | LinkageError e) {
			throw new IllegalStateException("cannot create service " + name, e);
		}
		throw new IllegalStateException("no service registered under " + name);
	}
}
