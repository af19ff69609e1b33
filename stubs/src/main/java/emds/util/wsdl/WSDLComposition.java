/* Stand-in for the integration server's WSDL library (host API, not part of the adapters): the WSDLs of one service. */
package emds.util.wsdl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.namespace.QName;

/**
 * The WSDLs a service is described by: the main WSDL (with the service) and one WSDL per foreign
 * schema namespace, each addressable by its identifier.
 */
public class WSDLComposition {

	private final List<WSDL> wsdls = new ArrayList<WSDL>();

	public WSDLComposition() {
	}

	/** Adds a WSDL (once). */
	void addWSDL(WSDL wsdl) {
		if (!wsdls.contains(wsdl)) {
			wsdls.add(wsdl);
		}
	}

	/** The WSDL that defines the service with this name, or null. */
	public WSDL getWSLD(QName serviceName) {
		for (WSDL wsdl : wsdls) {
			if (wsdl.getServiceName() != null && wsdl.getServiceName().equals(serviceName)) {
				return wsdl;
			}
		}
		return null;
	}

	/** The WSDL with this target namespace, or null. */
	WSDL getWSDLByNamespace(String namespace) {
		for (WSDL wsdl : wsdls) {
			if (wsdl.getTargetNamespace().equals(namespace)) {
				return wsdl;
			}
		}
		return null;
	}

	/** All WSDLs, the main one included. */
	public List<WSDL> getAllWSDLS() {
		return Collections.unmodifiableList(wsdls);
	}

	/** The WSDL with this identifier, or null. */
	public WSDL getWSDLByID(String id) {
		for (WSDL wsdl : wsdls) {
			if (wsdl.getIdentifier() != null && wsdl.getIdentifier().equals(id)) {
				return wsdl;
			}
		}
		return null;
	}
}
