/* Stand-in for the integration server's servlet engine (host internals, not part of the adapters):
 * embedded Jetty 6 on 127.0.0.1 that dispatches requests to the registered HttpInboundProcessors. */
package emds.epi.impl.http;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.OrchestraSecurityException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.http.HTTP_OPERATION;
import emds.epi.decl.http.HttpInboundProcessor;
import emds.epi.decl.http.ServletEngine;
import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.security.Credential;
import emds.epi.decl.modell.security.Role;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.security.SecurityContext;
import emds.epi.decl.server.security.SecurityService;
import emds.epi.impl.adapter.http.inbound.LogWrapper;
import emds.epi.impl.security.SimpleSecurityService;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.mortbay.jetty.Server;
import org.mortbay.jetty.nio.SelectChannelConnector;
import org.mortbay.jetty.servlet.Context;
import org.mortbay.jetty.servlet.ServletHolder;
import org.mortbay.log.Log;

/**
 * A small HTTP server on embedded Jetty 6, bound to 127.0.0.1. The port comes from the system
 * property {@code epi.http.port} (default 8080, 0 = any free port; {@link #getPort()} gives the real
 * one). One servlet takes every request and hands it to the processor whose path is the longest
 * prefix of the request path. Started lazily by the first registration.
 * <p>
 * Processors are mounted at "/" + base path + "/" + context path (the context path alone when
 * overwriteCompleteBasePath is true). Auth method 0 is none, 1 HTTP Basic against the
 * {@link SimpleSecurityService}, 2 client certificate (never available on this plain-HTTP engine,
 * answered 403). A Basic user needs one of the processor's roles (by name), unless it has none.
 */
public class SimpleServletEngine implements ServletEngine {

	/** auth method: no authentication */
	public static final int AUTH_NONE = 0;
	/** auth method: HTTP Basic (user name and password) */
	public static final int AUTH_BASIC = 1;
	/** auth method: client certificate */
	public static final int AUTH_CERTIFICATE = 2;

	private static final Logger LOG = Logger.getLogger(SimpleServletEngine.class.getName());
	private static final String HOST = "127.0.0.1";

	/** one registered processor */
	private record Registration(HttpInboundProcessor processor, Set<HTTP_OPERATION> operations, String path) {
	}

	private final Map<HttpInboundProcessor, Registration> registrations = new ConcurrentHashMap<>();
	private final Map<String, HttpInboundProcessor> globals = new ConcurrentHashMap<>();
	private Server server;
	private SelectChannelConnector connector;

	/**
	 * Starts Jetty (no-op when running). Jetty's log goes through the project's LogWrapper.
	 */
	public synchronized void start() throws EpiBaseException {
		if (server != null) {
			return;
		}
		if (System.getProperty("org.mortbay.log.class") == null) {
			System.setProperty("org.mortbay.log.class", LogWrapper.class.getName());
		}
		Log.setLog(new LogWrapper());
		Server s = new Server();
		SelectChannelConnector c = new SelectChannelConnector();
		c.setHost(HOST);
		c.setPort(configuredPort());
		s.addConnector(c);
		s.setSendServerVersion(false);
		Context root = new Context(s, "/", Context.NO_SESSIONS);
		root.addServlet(new ServletHolder(new DispatchServlet()), "/*");
		try {
			s.start();
		} catch (Exception e) {
			try {
				s.stop();
			} catch (Exception ignored) {
				// already failed
			}
			throw new TechnicalException("failed to start HTTP server on " + HOST + ":" + configuredPort(), e, false);
		}
		server = s;
		connector = c;
	}

	/**
	 * Stops Jetty; registrations are kept for a later start.
	 */
	public synchronized void stop() throws EpiBaseException {
		if (server == null) {
			return;
		}
		try {
			server.stop();
		} catch (Exception e) {
			throw new TechnicalException("failed to stop HTTP server", e, false);
		} finally {
			server = null;
			connector = null;
		}
	}

	/**
	 * The real port while running, else the configured one.
	 */
	public synchronized int getPort() {
		return connector != null ? connector.getLocalPort() : configuredPort();
	}

	private static int configuredPort() {
		return Integer.parseInt(System.getProperty("epi.http.port", "8080").trim());
	}

	public void registerProcessor(HttpInboundProcessor processor, Set<HTTP_OPERATION> operations) throws EpiBaseException {
		EnumSet<HTTP_OPERATION> ops = EnumSet.noneOf(HTTP_OPERATION.class);
		if (operations != null) {
			ops.addAll(operations);
		}
		register(processor, ops);
	}

	public void registerProcessor(HttpInboundProcessor processor, HTTP_OPERATION[] operations) throws EpiBaseException {
		registerProcessor(processor, operations == null ? null : new HashSet<>(Arrays.asList(operations)));
	}

	/**
	 * Registers a server-wide processor (e.g. the WebDAV master) for every operation under a name
	 * that {@link #lookupGlobalProcessor(Class, String)} finds.
	 */
	public void registerGlobalProcessor(HttpInboundProcessor processor, String name) throws EpiBaseException {
		register(processor, EnumSet.allOf(HTTP_OPERATION.class));
		globals.put(name, processor);
	}

	private synchronized void register(HttpInboundProcessor processor, Set<HTTP_OPERATION> ops) throws EpiBaseException {
		String path = decodedPath(processor);
		for (Registration r : registrations.values()) {
			if (r.processor() != processor && r.path().equals(path)) {
				throw new TechnicalException("path " + getPath(processor) + " is already used by "
						+ r.processor().getUniqueName(), false);
			}
		}
		start();
		// onRegister first: the processor may learn its path there and must not be reached before.
		processor.onRegister(this);
		registrations.put(processor, new Registration(processor, ops, path));
	}

	public synchronized void unRegisterProcessor(HttpInboundProcessor processor) {
		registrations.remove(processor);
		globals.values().remove(processor);
	}

	public HttpInboundProcessor lookupGlobalProcessor(Class<?> type, String name) {
		HttpInboundProcessor p = name == null ? null : globals.get(name);
		return p != null && (type == null || type.isInstance(p)) ? p : null;
	}

	public String getPath(HttpInboundProcessor processor) {
		String path = decodedPath(processor);
		try {
			return new URI(null, null, path, null).toASCIIString();
		} catch (URISyntaxException e) {
			return path;
		}
	}

	public String[] getContextPath(HttpInboundProcessor processor) {
		String path = getPath(processor);
		if (path.isEmpty() || !processor.allowNullPathInfo()) {
			path += "/";
		}
		return new String[] { "http://" + HOST + ":" + getPort() + path };
	}

	/**
	 * Mount path, not URL-encoded: "/a/b" with single slashes, "" for the root.
	 */
	private static String decodedPath(HttpInboundProcessor p) {
		String ctx = p.getContextPath() == null ? "" : p.getContextPath();
		String raw = p.overwriteCompleteBasePath() ? ctx : (p.getBasePath() == null ? "" : p.getBasePath()) + "/" + ctx;
		StringBuilder sb = new StringBuilder();
		for (String part : raw.split("/")) {
			if (!part.isEmpty()) {
				sb.append('/').append(part);
			}
		}
		return sb.toString();
	}

	/** registration with the longest path that is a prefix (by whole segments) of the request path */
	private Registration find(String requestPath) {
		Registration best = null;
		for (Registration r : registrations.values()) {
			String p = r.path();
			boolean match = p.isEmpty() || requestPath.equals(p) || requestPath.startsWith(p + "/");
			if (match && (best == null || p.length() > best.path().length())) {
				best = r;
			}
		}
		return best;
	}

	/** the one servlet: routing, security, error mapping */
	private class DispatchServlet extends HttpServlet {
		private static final long serialVersionUID = 1L;

		@Override
		protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			String requestPath = req.getPathInfo() == null ? "/" : req.getPathInfo();
			Registration reg = find(requestPath);
			if (reg == null) {
				resp.sendError(HttpServletResponse.SC_NOT_FOUND, "no channel at " + req.getRequestURI());
				return;
			}
			HttpInboundProcessor p = reg.processor();
			if (!reg.path().isEmpty() && requestPath.equals(reg.path()) && !p.allowNullPathInfo()) {
				// like a servlet context: the bare path is redirected to path + "/"
				String query = req.getQueryString();
				resp.sendRedirect(req.getRequestURI() + "/" + (query == null ? "" : "?" + query));
				return;
			}
			String method = req.getMethod();
			HTTP_OPERATION op = "GET".equals(method) ? HTTP_OPERATION.HTTP_GET
					: "POST".equals(method) ? HTTP_OPERATION.HTTP_POST : HTTP_OPERATION.HTTP_ANY;
			boolean registered = reg.operations().contains(op) || reg.operations().contains(HTTP_OPERATION.HTTP_ANY);
			if (!registered || !p.supportsOperation(op)) {
				resp.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED, method + " not supported here");
				return;
			}
			try {
				if (!p.executeWithoutSecurity(req, resp) && !authenticate(p, req, resp)) {
					return;
				}
				p.onProcess(op, req, resp);
			} catch (EpiBaseException | RuntimeException e) {
				if (e instanceof OrchestraSecurityException) {
					LOG.info("request " + method + " " + req.getRequestURI() + " denied: " + e.getMessage());
				} else {
					LOG.log(Level.WARNING, "request " + method + " " + req.getRequestURI() + " failed", e);
				}
				if (!resp.isCommitted()) {
					resp.reset();
					resp.sendError(e instanceof OrchestraSecurityException ? HttpServletResponse.SC_FORBIDDEN
							: HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
				}
			} finally {
				SecurityContext.clearCurrentUser();
			}
		}

		/**
		 * Checks the caller per the processor's auth method and sets the SecurityContext user.
		 * Returns false after writing a 401/403 answer.
		 */
		private boolean authenticate(HttpInboundProcessor p, HttpServletRequest req, HttpServletResponse resp) throws IOException {
			int authMethod = p.getAuthMethod();
			if (authMethod == AUTH_NONE) {
				return true;
			}
			if (authMethod == AUTH_CERTIFICATE) {
				resp.sendError(HttpServletResponse.SC_FORBIDDEN, "client certificate required");
				return false;
			}
			String user = null;
			String password = null;
			String header = req.getHeader("Authorization");
			if (header != null && header.regionMatches(true, 0, "Basic ", 0, 6)) {
				try {
					String pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
					int colon = pair.indexOf(':');
					if (colon >= 0) {
						user = pair.substring(0, colon);
						password = pair.substring(colon + 1);
					}
				} catch (IllegalArgumentException e) {
					// malformed: challenged below
				}
			}
			Object service = ServiceRegistry.getServiceInstance("SecurityService", SecurityService.class);
			Set<String> roles = user != null && service instanceof SimpleSecurityService sss
					? sss.authenticate(user, password) : null;
			if (roles == null) {
				String realm = p.getDisplayName() == null ? "channel" : p.getDisplayName().replace("\"", "'");
				resp.setHeader("WWW-Authenticate", "Basic realm=\"" + realm + "\"");
				resp.sendError(HttpServletResponse.SC_UNAUTHORIZED, "authentication required");
				return false;
			}
			Set<NamedReference<Role>> allowed = p.getRoles();
			// With isAllowSuperUser, the super-user role (default "admin") may call as well.
			String superRole = p.getSuperUserRole() != null ? p.getSuperUserRole().getName() : "admin";
			boolean permitted = allowed == null || allowed.isEmpty() || (p.isAllowSuperUser() && roles.contains(superRole));
			if (!permitted) {
				for (NamedReference<Role> role : allowed) {
					if (role != null && roles.contains(role.getName())) {
						permitted = true;
						break;
					}
				}
			}
			if (!permitted) {
				resp.sendError(HttpServletResponse.SC_FORBIDDEN, "user " + user + " lacks a role for " + p.getDisplayName());
				return false;
			}
			// The user belongs to the processor's scenario ("RUNTIME" for server-wide processors).
			SecurityContext.setCurrentUser(new NamedReference<Credential>(p.getScenario(), user), roles);
			return true;
		}
	}
}
