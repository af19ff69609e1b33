/* Stand-in for the integration server's SSL library (host API, not part of the adapters): allowed cipher suites. */
package emds.util.ssl;

import java.util.ArrayList;
import java.util.List;

/**
 * The allowed cipher suites, configured as regular expressions separated by white space, commas
 * or semicolons (e.g. "TLS_AES_.* TLS_ECDHE_.*_GCM_.*").
 */
public class CertificateCipherCheck {

	private final String[] ciphers;

	public CertificateCipherCheck(String ciphers) {
		List<String> list = new ArrayList<String>();
		if (ciphers != null) {
			for (String s : ciphers.split("[\\s,;]+")) {
				if (s.length() > 0) {
					list.add(s);
				}
			}
		}
		this.ciphers = list.isEmpty() ? null : list.toArray(new String[0]);
	}

	/** The patterns of the allowed suites, or null for the defaults. */
	public String[] getCiphers() {
		return ciphers == null ? null : ciphers.clone();
	}
}
