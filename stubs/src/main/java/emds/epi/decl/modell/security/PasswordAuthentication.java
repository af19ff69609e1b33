/* Stand-in for the integration server's password authentication data (host API, not part of the adapters). */
package emds.epi.decl.modell.security;

/**
 * User name and password of a credential.
 */
public class PasswordAuthentication {

	private final String userName;
	private final String password;

	public PasswordAuthentication(String userName, String password) {
		this.userName = userName;
		this.password = password;
	}

	public String getUserName() {
		return userName;
	}

	public String getPassword() {
		return password;
	}

	@Override
	public String toString() {
		return userName + ":***";
	}
}
