/* Stand-in for the integration server's credential element (host API, not part of the adapters): a named
 * credential of a scenario; the secret itself is kept by the security service. */
package emds.epi.decl.modell.security;

import emds.epi.decl.modell.ModelElement;
import emds.epi.decl.modell.NamedReference;

/**
 * Credential of a scenario (technical login or trusted server), referenced by name.
 */
public class Credential extends ModelElement {

	private static final long serialVersionUID = 1L;

	private CredentialType credentialType;

	public Credential() {
	}

	/**
	 * @param name name of the credential
	 * @param credentialType kind of credential
	 */
	public Credential(String name, CredentialType credentialType) {
		this.name = name;
		this.credentialType = credentialType;
	}

	/**
	 * @param processScenarioID scenario the credential belongs to ("RUNTIME" for server level)
	 * @param name name of the credential
	 * @param credentialType kind of credential
	 */
	public Credential(String processScenarioID, String name, CredentialType credentialType) {
		super(processScenarioID, 0);
		this.name = name;
		this.credentialType = credentialType;
	}

	public CredentialType getCredentialType() {
		return credentialType;
	}

	@SuppressWarnings("unchecked")
	@Override
	public NamedReference<Credential> getNamedReference() {
		return (NamedReference<Credential>) super.getNamedReference();
	}
}
