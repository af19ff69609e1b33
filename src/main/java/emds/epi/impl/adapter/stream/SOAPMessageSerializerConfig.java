/*
 * Holds the settings for serializing SOAP messages on top of the base serialization config: a
 * named credential reference, an authentication mode and an addressing mode, each a plain field
 * with a getter and setter. It reports text/xml as the default content type.
 */
package emds.epi.impl.adapter.stream;

import emds.epi.decl.modell.MessageSerializationConfig;
import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.security.Credential;

public class SOAPMessageSerializerConfig extends MessageSerializationConfig {

	private static final long serialVersionUID = 1L;

	public static enum WSS_AUTH_MODE {
		WS_PWD_PLAIN, WS_PWD_DIGEST
	}

	public static enum WSS_ADRESSING {
		WSA_SIMPLE
	}

	private NamedReference<Credential> wsUserCredentials;
	/**
	 * No default is assigned, so getWsAuthMode returns null until setWsAuthMode is called.
	 */
	private WSS_AUTH_MODE wsAuthMode;
	private WSS_ADRESSING wsaMode;


	public NamedReference<Credential> getWsUserCredentials() {
		return wsUserCredentials;
	}
	public void setWsUserCredentials(NamedReference<Credential> wsUserCredentials) {
		this.wsUserCredentials = wsUserCredentials;
	}

	public WSS_AUTH_MODE getWsAuthMode() {
		return wsAuthMode;
	}
	public void setWsAuthMode(WSS_AUTH_MODE wsAuthMode) {
		this.wsAuthMode = wsAuthMode;
	}

	public WSS_ADRESSING getWsaMode() {
		return wsaMode;
	}
	public void setWsaMode(WSS_ADRESSING wsaMode) {
		this.wsaMode = wsaMode;
	}

	// ====================================================================================
	//
	// Helpers
	//
	// ====================================================================================


	@Override
	public String getDefaultContentType() {
		// Replaces the base class default content type.
		return "text/xml";
	}
}
