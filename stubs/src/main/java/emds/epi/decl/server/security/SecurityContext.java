/* Stand-in for the integration server's security context (host API, not part of the adapters):
 * the user of the current request thread, set by the servlet engine. */
package emds.epi.decl.server.security;

import emds.epi.decl.exceptions.OrchestraSecurityException;
import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.security.Credential;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The user of the current thread. Without a user the caller is the trusted runtime itself
 * (scenario "RUNTIME"), which has every permission.
 */
public final class SecurityContext {

	/** scenario id of server-level (trusted) users */
	public static final String RUNTIME = "RUNTIME";

	private static final NamedReference<Credential> RUNTIME_USER = new NamedReference<Credential>(RUNTIME, "SYSTEM");

	private static final class User {
		final NamedReference<Credential> id;
		final Set<String> roles;

		User(NamedReference<Credential> id, Set<String> roles) {
			this.id = id;
			this.roles = roles;
		}
	}

	private static final ThreadLocal<User> CURRENT = new ThreadLocal<>();

	private SecurityContext() {
	}

	/**
	 * Sets the user of the current thread.
	 *
	 * @param roleNames the names of the user's roles
	 */
	public static void setCurrentUser(NamedReference<Credential> user, Set<String> roleNames) {
		Set<String> roles = roleNames == null ? Collections.<String>emptySet() : Collections.unmodifiableSet(new HashSet<>(roleNames));
		CURRENT.set(new User(user, roles));
	}

	/** Removes the user of the current thread (back to the trusted runtime). */
	public static void clearCurrentUser() {
		CURRENT.remove();
	}

	/**
	 * @return the current user, never null; scenario "RUNTIME" when no user is set
	 */
	public static NamedReference<Credential> getCurrentUserID() {
		User user = CURRENT.get();
		return user == null || user.id == null ? RUNTIME_USER : user.id;
	}

	/**
	 * @param role role name, null for "no role needed"
	 * @return true when no role is needed, no user is set (trusted runtime) or the user has the role
	 */
	public static boolean hasUserPermission(String role) {
		if (role == null) {
			return true;
		}
		User user = CURRENT.get();
		return user == null || user.roles.contains(role);
	}

	/**
	 * @throws OrchestraSecurityException when the current user lacks the role
	 */
	public static void checkUserPermission(String role) throws OrchestraSecurityException {
		if (!hasUserPermission(role)) {
			throw new OrchestraSecurityException("access forbidden: user " + getCurrentUserID().getName() + " lacks role " + role);
		}
	}
}
