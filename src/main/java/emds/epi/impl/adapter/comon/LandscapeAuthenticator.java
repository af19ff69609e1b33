package emds.epi.impl.adapter.comon;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.security.AuthenticationType;
import emds.epi.decl.modell.security.Credential;
import emds.epi.decl.modell.security.PasswordAuthentication;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.security.SecurityService;
import emds.util.LocalizedStringRepository;

import java.net.Authenticator;

/**
 * Lets the JDK HTTP client answer authentication challenges (401/407: Basic, Digest, NTLM) with
 * the user and password of a landscape credential. The credential is bound to the calling thread
 * for one outbound call, so channels running concurrently or later do not get it, and it answers
 * one challenge only, so a refused login is not offered again.
 */
public final class LandscapeAuthenticator extends Authenticator {

	/**
	 * the authenticator installed as the JDK default
	 */
	private static final LandscapeAuthenticator INSTANCE = new LandscapeAuthenticator();

	/**
	 * user and password of the current thread's outbound call
	 */
	private static final ThreadLocal<java.net.PasswordAuthentication> CURRENT = new ThreadLocal<>();

	private LandscapeAuthenticator() {
	}

	/**
	 * Binds the credential's user and password to the current thread and makes sure this
	 * authenticator is the JDK default.
	 *
	 * @param credential
	 *            credential of the outbound channel
	 * @throws EpiBaseException
	 *             if the credential has no password authentication
	 */
	public static void prepareAuthentication(Credential credential) throws EpiBaseException {
		if (credential == null) {
			throw new TechnicalException(LocalizedStringRepository.get("exception.login_credentials_not_specified"), false);
		}
		SecurityService security = ServiceRegistry.getServiceInstance("SecurityService",
				SecurityService.class);
		PasswordAuthentication passwordData = (PasswordAuthentication) security
				.getAuthenticationData(AuthenticationType.PASSWORD, credential.getNamedReference());
		if (passwordData == null) {
			throw new TechnicalException(LocalizedStringRepository.get(
					"exception.password_authentication_not_set_for_user_{0}", new Object[] { credential.getName() }), false);
		}
		String password = passwordData.getPassword();
		CURRENT.set(new java.net.PasswordAuthentication(passwordData.getUserName(),
				password != null ? password.toCharArray() : new char[0]));
		install();
	}

	/**
	 * Installs this authenticator as JDK default unless it already is.
	 */
	private static synchronized void install() {
		if (Authenticator.getDefault() != INSTANCE) {
			Authenticator.setDefault(INSTANCE);
		}
	}

	/**
	 * Unbinds the current thread's user and password when its outbound call ends.
	 */
	public static void release() {
		CURRENT.remove();
	}

	@Override
	protected java.net.PasswordAuthentication getPasswordAuthentication() {
		java.net.PasswordAuthentication login = CURRENT.get();
		release();
		return login;
	}
}
