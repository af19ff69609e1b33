/* Stand-in for the integration server's WSDL library (host API, not part of the adapters): the SOAP port of a generated service. */
package emds.util.wsdl;

/**
 * Where the generated SOAP service is reached (the soap:address of its port).
 */
public class SOAPPortData {

	private String serviceURL;

	public SOAPPortData() {
	}

	public String getServiceURL() {
		return serviceURL;
	}

	public void setServiceURL(String serviceURL) {
		this.serviceURL = serviceURL;
	}
}
