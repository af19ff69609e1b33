/* Stand-in for the integration server's landscape proxy entry (host API, not part of the adapters):
 * the HTTP proxy a URLData entry goes through, with optional proxy login. */
package emds.epi.decl.server.landscape.entries;

import java.io.Serializable;
import java.net.InetSocketAddress;
import java.net.Proxy;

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
	 * Proxy without login.
	 */
	public ProxyData(String host, int port) {
		this(host, port, null, null);
	}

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

	/**
	 * @return the JDK proxy for URL.openConnection(Proxy)
	 */
	public Proxy toProxy() {
		return new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, port));
	}

	/**
	 * @return the proxy as URI text "http://[user:password@]host:port" (the form HttpUtil reads)
	 */
	@Override
	public String toString() {
		return "http://" + (user != null ? user + ":" + (password != null ? password : "") + "@" : "") + host + ":" + port;
	}
}
