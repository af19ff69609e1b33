/* Stand-in for the integration server's landscape URL entry (host API, not part of the adapters):
 * a URL (and optional proxy) the outbound channels reach through a Reference<URLData>. */
package emds.epi.decl.server.landscape.entries;

import emds.epi.decl.modell.Reference;

import java.io.Serializable;
import java.net.URL;

/**
 * Landscape entry holding an endpoint URL and its proxy settings.
 */
public class URLData implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String processScenarioId;
	private final long id;
	private URL url;
	private ProxyData proxy;

	/**
	 * Empty entry for the landscape element with this scenario and id.
	 */
	public URLData(String processScenarioId, long id) {
		this.processScenarioId = processScenarioId;
		this.id = id;
	}

	/**
	 * Entry with a URL and no proxy.
	 */
	public URLData(String processScenarioId, long id, URL url) {
		this(processScenarioId, id);
		this.url = url;
	}

	/**
	 * Empty entry for the element the reference points to (same as the constructor).
	 */
	public static URLData createFromReference(Reference<URLData> ref) {
		return new URLData(ref.getProcessScenarioID(), ref.getID());
	}

	public URL getUrl() {
		return url;
	}

	public void setUrl(URL url) {
		this.url = url;
	}

	/**
	 * @return the proxy to go through, null for a direct connection
	 */
	public ProxyData getProxy() {
		return proxy;
	}

	public void setProxy(ProxyData proxy) {
		this.proxy = proxy;
	}

	@Override
	public String toString() {
		return "URLData[" + processScenarioId + "/" + id + ": " + url + (proxy != null ? " via " + proxy.getHost() + ":" + proxy.getPort() : "") + "]";
	}
}
