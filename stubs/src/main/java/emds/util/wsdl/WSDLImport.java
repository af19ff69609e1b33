/* Stand-in for the integration server's WSDL library (host API, not part of the adapters): a wsdl:import. */
package emds.util.wsdl;

/**
 * A wsdl:import of another WSDL of the composition: its namespace and location (e.g.
 * "?wsdl=_import_1").
 */
public class WSDLImport {

	private final String namespace;
	private final String location;

	public WSDLImport(String namespace, String location) {
		this.namespace = namespace;
		this.location = location;
	}

	public String getNamespace() {
		return namespace;
	}

	public String getLocation() {
		return location;
	}
}
