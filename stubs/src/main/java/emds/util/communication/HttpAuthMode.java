/* Stand-in for the integration server's HTTP client library (host API, not part of the adapters): authentication modes. */
package emds.util.communication;

/**
 * How an outbound HTTP call authenticates. The order is a contract: the channel configurations map
 * their own auth enums to this one by ordinal.
 */
public enum HttpAuthMode {
	/** no authentication */
	AUTH_NONE,
	/** user name and password (HTTP Basic, optionally preemptive) */
	AUTH_PWD,
	/** TLS client certificate */
	AUTH_CERTIFICATE
}
