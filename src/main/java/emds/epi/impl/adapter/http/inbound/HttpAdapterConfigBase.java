/*
 * Holds the per-channel settings that HttpAdapterBase reads through getConfiguration(): the
 * synchronous flag and its timeout, the reply text, allowed roles, trusted signer, auth method and
 * several security flags. It extends Channel, adds its role references to the scenario's reference
 * lists and copies its state onto another instance of this type in copyState. onCreation gives a
 * newly created channel a default request-response service interface. The base and context paths
 * it returns are what the adapter hands out when it is registered with the servlet engine.
 */
package emds.epi.impl.adapter.http.inbound;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ServiceExchangePattern;
import emds.epi.decl.modell.security.Credential;
import emds.epi.decl.modell.security.Role;
import emds.epi.impl.modell.AliasResolver;
import emds.util.Duration;
import emds.util.ServiceInterfaceUtil;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Base class for HTTP adapters.
 *
 */
public class HttpAdapterConfigBase extends Channel {

	/**
	 * URL of inbound adapter
	 */
	private String contextPath;

	
	/**
	 * Is HTTP call synchronous ?
	 */
	private boolean isSynchronous;

	/**
	 * standard result for connector call
	 */
	private String standardResult;

	/**
	 * roles which can access this channel
	 */
	private Set<NamedReference<Role>> users;

	/**
	 * trusted Signer (if used for this channel)
	 */
	private NamedReference<Credential> trustedSigner;
	
	/**
	 * auth method to use
	 */
	private int authMethod;

	/**
	 * timeout for synchronous calls
	 */
	private Duration synchronousTimeout;

	/**
	 * user with role "admin" is allowed to call this channel
	 */
	private boolean allowSuperUser;
	
	/**
	 * check signer if available in trust store
	 */
	private boolean checkSignersAgainstTrustStore;

	/**
	 * allow anonymous access
	 */
	private boolean allowAnonymousAccess;

	/**
	 * check certificate chain if available in trust store
	 */
	private boolean checkCertificateChain;

	/**
	 * check certificate validity
	 */
	private boolean checkCertificateValidity;

	/**
	 * The Channel references are added first, then the role set, which can be null, is passed to
	 * AliasResolver to resolve Role aliases into the same list.
	 */
	@Override
	public void getReferenceElements(ProcessScenarioReader scenario, List<Reference<?>> referenceList) {
		
		super.getReferenceElements(scenario, referenceList);
		AliasResolver.<Role>resolveAliases(scenario, Role.class, users, referenceList);
	}
	
	/**
	 * Appends the role references themselves, unchanged; a null role set adds nothing.
	 */
	public void getNamedReferences(ProcessScenarioReader scenario, List<NamedReference<?>> referenceList) {
		if (users!= null) {
			referenceList.addAll(users);
		}
	}

	public HttpAdapterConfigBase(String processScenarioID, long ID) {
		super(processScenarioID, ID);
	}

	public void onCreation(ProcessScenario scenario) throws EpiBaseException {
		
		// create service interface
		ServiceInterfaceUtil interfaceUtil = new ServiceInterfaceUtil(scenario);
		// The interface is created for this channel in the given scenario with a request-response
		// exchange pattern.
		interfaceUtil.createDefaultServiceInterface(this,ServiceExchangePattern.REQUEST_RESPONSE , "DEFAULT_INTERFACE", true, null);						
	}
	
	
	
	@Override
	public void copyState(ProcessScenario scenario, Channel target) throws EpiBaseException {
		// target must be an HttpAdapterConfigBase or a subclass, otherwise the cast throws
		// ClassCastException.
		HttpAdapterConfigBase targetConfig = (HttpAdapterConfigBase)target;

		super.copyState(scenario, targetConfig);

		targetConfig.isSynchronous = isSynchronous;
		targetConfig.standardResult = standardResult;

		// The target gets a new set holding the same role references, so later adds or removes on
		// one set do not change the other; with a null source set the target's own set is left as
		// it was.
		if (users!=null) {
			targetConfig.users = new HashSet<>();			
			for (NamedReference<Role> role : users) {
				targetConfig.users.add(role);
			}
		}
		targetConfig.trustedSigner = trustedSigner;
		targetConfig.authMethod = authMethod;
		
		// A null timeout leaves the target's value as it was instead of clearing it; otherwise the
		// target gets a new Duration built from this one.
		if (synchronousTimeout!=null) {
			targetConfig.synchronousTimeout = new Duration(synchronousTimeout);
		}
		
		targetConfig.allowSuperUser = allowSuperUser;
	}

	public String getBasePath() {
		// Built from scenario ID and channel ID, e.g. scenario "S1" and ID 7 give "/S1/7".
		return "/" + getProcessScenarioID() + "/" + getID();
	}

	public String getContextPath() {
		// Returns the name field inherited from Channel as the context path.
		return name;
	}

	/**
	 * When true, HttpAdapterBase.onProcess waits for the process result and lets the adapter write
	 * the response; when false it signals asynchronously and replies with the standard result.
	 */
	public boolean isSynchronous() {
		return isSynchronous;
	}

	public void setSynchronous(boolean isSynchronous) {
		this.isSynchronous = isSynchronous;
	}

	/**
	 * Null makes onProcess fall back to the "Http.synchronous.timeout" environment parameter
	 * ("infinite" gives 0), or to 250000 ms when that parameter is absent, empty or not a number.
	 */
	public Duration getSynchronousTimeout() {
		return synchronousTimeout;
	}

	public void setSynchronousTimeout(Duration synchronousTimeout) {
		this.synchronousTimeout = synchronousTimeout;
	}

	
	/**
	 * Null makes generateStandardResult write "Data received." inside its HTML body.
	 */
	public String getStandardResult() {
		return standardResult;
	}

	public void setStandardResult(String standardResult) {
		this.standardResult = standardResult;
	}

	public Set<NamedReference<Role>> getRoles() {
		return users;
	}

	/**
	 * The scenario argument is not used; the set is stored as given, not copied.
	 */
	public void setRoles(ProcessScenario processScenario, Set<NamedReference<Role>> users) {		
		this.users = users;		
	}

	public int getAuthMethod() {
		return authMethod;
	}

	public void setAuthMethod(int authMethod) {
		this.authMethod = authMethod;
	}

	public boolean isAllowSuperUser() {
		return allowSuperUser;
	}

	public void setAllowSuperUser(boolean allowSuperUser) {
		this.allowSuperUser = allowSuperUser;
	}

	public NamedReference<Credential> getTrustedSigner() {
		return trustedSigner;
	}

	public void setTrustedSigner(NamedReference<Credential> trustedSigner) {
		this.trustedSigner = trustedSigner;
	}

	public boolean isCheckSignersAgainstTrustStore() {
		return checkSignersAgainstTrustStore;
	}

	public void setCheckSignersAgainstTrustStore(boolean checkSignersAgainstTrustStore) {
		this.checkSignersAgainstTrustStore = checkSignersAgainstTrustStore;
	}

	public boolean isAllowAnonymousAccess() {
		return allowAnonymousAccess;
	}

	public void setAllowAnonymousAccess(boolean allowAnonymousAccess) {
		this.allowAnonymousAccess = allowAnonymousAccess;
	}

	public boolean isCheckCertificateChain() {
		return checkCertificateChain;
	}

	public void setCheckCertificateChain(boolean checkCertificateChain) {
		this.checkCertificateChain = checkCertificateChain;
	}

	public boolean isCheckCertificateValidity() {
		return checkCertificateValidity;
	}

	public void setCheckCertificateValidity(boolean checkCertificateValidity) {
		this.checkCertificateValidity = checkCertificateValidity;
	}

}
