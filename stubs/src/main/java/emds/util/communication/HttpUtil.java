/* Stand-in for the integration server's HTTP helper library (host API, not part of the adapters). */
package emds.util.communication;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import emds.epi.decl.server.landscape.entries.ProxyData;

/**
 * Small HTTP helpers: proxy connections and the request-header map of inbound requests.
 */
public class HttpUtil {

	private HttpUtil() {
	}

	/**
	 * Opens a connection to url through the landscape proxy (null: direct). A proxy login is
	 * answered when the proxy asks for it, or sent right away as Proxy-Authorization with
	 * usePreemptiveAuthorization.
	 */
	public static URLConnection prepareProxyConnection(URL url, ProxyData proxy, boolean usePreemptiveAuthorization)
			throws IOException {
		if (proxy == null || proxy.getHost() == null) {
			return url.openConnection();
		}
		Proxy p = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxy.getHost(), proxy.getPort() > 0 ? proxy.getPort() : 8080));
		URLConnection connection = url.openConnection(p);
		if (proxy.getUser() != null) {
			if (connection instanceof HttpURLConnection) {
				((HttpURLConnection) connection).setAuthenticator(createAuthenticator(null, null, proxy));
			}
			if (usePreemptiveAuthorization) {
				connection.setRequestProperty("Proxy-Authorization", basic(proxy.getUser(), proxy.getPassword()));
			}
		}
		return connection;
	}

	/** "Basic " and the Base64 of user:password. */
	static String basic(String user, String password) {
		String pair = (user != null ? user : "") + ':' + (password != null ? password : "");
		return "Basic " + Base64.getEncoder().encodeToString(pair.getBytes(StandardCharsets.UTF_8));
	}

	/** Answers server challenges with user/password and proxy challenges with the proxy login (either may be absent). */
	static Authenticator createAuthenticator(final String user, final String password, final ProxyData proxy) {
		return new Authenticator() {
			@Override
			protected PasswordAuthentication getPasswordAuthentication() {
				if (getRequestorType() == RequestorType.PROXY) {
					if (proxy != null && proxy.getUser() != null) {
						String pw = proxy.getPassword() != null ? proxy.getPassword() : "";
						return new PasswordAuthentication(proxy.getUser(), pw.toCharArray());
					}
					return null;
				}
				if (user != null) {
					return new PasswordAuthentication(user, (password != null ? password : "").toCharArray());
				}
				return null;
			}
		};
	}

	/**
	 * The request headers as name to value (repeated headers joined with ","), plus the query and
	 * form parameters (values joined with ",") when wantParameters is true. The map is mutable.
	 */
	public static Map<String, String> createRequestProperties(HttpServletRequest req, boolean wantParameters) {
		Map<String, String> result = new LinkedHashMap<String, String>();
		Enumeration<?> names = req.getHeaderNames();
		while (names != null && names.hasMoreElements()) {
			String name = (String) names.nextElement();
			StringBuilder value = new StringBuilder();
			Enumeration<?> values = req.getHeaders(name);
			while (values != null && values.hasMoreElements()) {
				if (value.length() > 0) {
					value.append(',');
				}
				value.append(values.nextElement());
			}
			result.put(name, value.toString());
		}
		if (req.getContentType() != null && !containsIgnoreCase(result, "Content-Type")) {
			result.put("Content-Type", req.getContentType());
		}
		if (wantParameters) {
			Map<?, ?> params = req.getParameterMap();
			for (Map.Entry<?, ?> entry : params.entrySet()) {
				Object v = entry.getValue();
				String value = v instanceof String[] ? String.join(",", (String[]) v) : String.valueOf(v);
				result.put(String.valueOf(entry.getKey()), value);
			}
		}
		return result;
	}

	private static boolean containsIgnoreCase(Map<String, String> map, String key) {
		for (String k : map.keySet()) {
			if (k.equalsIgnoreCase(key)) {
				return true;
			}
		}
		return false;
	}
}
