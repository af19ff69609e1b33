/* Stand-in for the integration server's HTTP request processor interface (host API, not part of the adapters). */
package emds.epi.decl.http;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.security.Credential;
import emds.epi.decl.modell.security.Role;

import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A receiver of HTTP requests, registered at the {@link ServletEngine}.
 */
public interface HttpInboundProcessor {

	/** Called by the engine when the processor is registered. */
	void onRegister(ServletEngine servletEngine);

	/** true if the operation may be passed to onProcess. */
	boolean supportsOperation(HTTP_OPERATION operation);

	/** Handles one request. */
	void onProcess(HTTP_OPERATION operation, HttpServletRequest req, HttpServletResponse resp) throws EpiBaseException;

	/** true if a request to the bare mount path (no path info) is processed. */
	boolean allowNullPathInfo();

	/** true if this request runs without authentication. */
	boolean executeWithoutSecurity(HttpServletRequest req, HttpServletResponse resp);

	/** Base part of the mount path. */
	String getBasePath();

	/** Context part of the mount path (appended to the base path). */
	String getContextPath();

	/** true if the context path alone is the mount path. */
	boolean overwriteCompleteBasePath();

	/** Authentication method: 0 none, 1 HTTP Basic (user name and password), 2 client certificate. */
	int getAuthMethod();

	/** Roles allowed to call; null or empty means every authenticated user. */
	Set<NamedReference<Role>> getRoles();

	/** Trusted signer for certificate checks; may be null. */
	NamedReference<Credential> getTrustedSigner();

	/** Super-user role; may be null. */
	Reference<Role> getSuperUserRole();

	/** true if a user with role "admin" may call. */
	boolean isAllowSuperUser();

	/** Name shown to users (also the Basic auth realm). */
	String getDisplayName();

	/** ID of the owning process scenario. */
	String getScenario();

	/** Unique name of the processor. */
	String getUniqueName();

	/** Reference of the owning channel; may be null. */
	Reference<?> getScenarioReference();
}
