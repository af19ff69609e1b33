/* Stand-in for the integration server's landscape proxy entry (host API, not part of the adapters):
 * the HTTP proxy a URLData entry goes through, with optional proxy login. */
package emds.epi.decl.server.landscape.entries;

import java.io.Serializable;

/**
 * HTTP proxy settings of a landscape URL entry.
 */
public class ProxyData implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String host;
	private final int port;
	private final String user;
	private final String password;

	/**
	 * Proxy with login (user null means none).
	 */
	public ProxyData(String host, int port, String user, String password) {
		this.host = host;
		this.port = port;
		this.user = user;
		this.password = password;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	/**
	 * @return proxy login user, null when the proxy needs no login
	 */
	public String getUser() {
		return user;
	}

	public String getPassword() {
		return password;
	}
}
