/* Stand-in for the integration server's security service (host API, not part of the adapters):
 * users with passwords and roles, and password and certificate credentials, kept in memory. */
package emds.epi.impl.security;

import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.security.AuthenticationType;
import emds.epi.decl.modell.security.Credential;
import emds.epi.decl.modell.security.CredentialType;
import emds.epi.decl.modell.security.PasswordAuthentication;
import emds.epi.decl.server.security.SecurityService;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * In-memory SecurityService. Users (name, password, role names) are checked by the servlet engine
 * with {@link #authenticate}; password credentials are what outbound channels log in with.
 */
public class SimpleSecurityService implements SecurityService {

	private static final class User {
		final String password;
		final Set<String> roles;

		User(String password, Set<String> roles) {
			this.password = password;
			this.roles = roles;
		}
	}

	private static final class StoredCredential {
		final Credential credential;
		final PasswordAuthentication password;
		final Object keyData;

		StoredCredential(Credential credential, PasswordAuthentication password, Object keyData) {
			this.credential = credential;
			this.password = password;
			this.keyData = keyData;
		}
	}

	private final Map<String, User> users = new ConcurrentHashMap<>();
	private final Map<NamedReference<Credential>, StoredCredential> credentials = new ConcurrentHashMap<>();

	/**
	 * Adds (or replaces) a user.
	 */
	public void addUser(String name, String password, String... roleNames) {
		Set<String> roles = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(roleNames)));
		users.put(name, new User(password, roles));
	}

	/**
	 * @return the user's role names, null when the user is unknown or the password is wrong
	 */
	public Set<String> authenticate(String name, String password) {
		User user = name == null ? null : users.get(name);
		if (user == null || password == null || !password.equals(user.password)) {
			return null;
		}
		return user.roles;
	}

	/**
	 * Adds (or replaces) a password credential (a technical login) under the reference.
	 *
	 * @return the credential
	 */
	public Credential addPasswordCredential(NamedReference<Credential> ref, String user, String password) {
		Credential credential = new Credential(ref.getScenarioID(), ref.getName(), CredentialType.TECHNICAL_LOGIN);
		credentials.put(ref, new StoredCredential(credential, new PasswordAuthentication(user, password), null));
		return credential;
	}

	/**
	 * Adds (or replaces) a certificate credential: keyData is a KeyStore.PrivateKeyEntry (a client
	 * key) or an X509Certificate (a trusted server or signer), answered for CERTIFICATE.
	 *
	 * @return the credential
	 */
	public Credential addCertificateCredential(NamedReference<Credential> ref, CredentialType type, Object keyData) {
		Credential credential = new Credential(ref.getScenarioID(), ref.getName(), type);
		credentials.put(ref, new StoredCredential(credential, null, keyData));
		return credential;
	}

	@Override
	public Credential lookupCredential(NamedReference<Credential> ref) {
		StoredCredential stored = find(ref);
		return stored == null ? null : stored.credential;
	}

	@Override
	public Object getAuthenticationData(AuthenticationType type, NamedReference<Credential> ref) {
		StoredCredential stored = find(ref);
		if (stored == null) {
			return null;
		}
		return type == AuthenticationType.PASSWORD ? stored.password : stored.keyData;
	}

	/**
	 * Exact reference first, then the only credential with that name (a name used across scenarios).
	 */
	private StoredCredential find(NamedReference<Credential> ref) {
		if (ref == null) {
			return null;
		}
		StoredCredential stored = credentials.get(ref);
		if (stored != null) {
			return stored;
		}
		StoredCredential byName = null;
		for (Map.Entry<NamedReference<Credential>, StoredCredential> e : credentials.entrySet()) {
			if (e.getKey().getName() != null && e.getKey().getName().equals(ref.getName())) {
				if (byName != null) {
					return null;
				}
				byName = e.getValue();
			}
		}
		return byName;
	}
}
