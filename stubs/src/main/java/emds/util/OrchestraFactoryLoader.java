/* Stand-in for the integration server's factory loader (host API, not part of the adapters):
 * creates SAAJ factories with the class loader that holds the SAAJ implementation. */
package emds.util;

import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPConstants;
import javax.xml.soap.SOAPException;

/** Creates factories of pluggable XML APIs independent of the calling thread's context class loader. */
public final class OrchestraFactoryLoader {

	private OrchestraFactoryLoader() {
	}

	/** A new SOAP 1.1 SAAJ message factory. */
	public static MessageFactory newSOAPMessageFactory() throws SOAPException {
		Thread thread = Thread.currentThread();
		ClassLoader previous = thread.getContextClassLoader();
		try {
			thread.setContextClassLoader(MessageFactory.class.getClassLoader() != null
				? MessageFactory.class.getClassLoader() : OrchestraFactoryLoader.class.getClassLoader());
			return MessageFactory.newInstance(SOAPConstants.SOAP_1_1_PROTOCOL);
		}
		finally {
			thread.setContextClassLoader(previous);
		}
	}
}
