/* Stand-in for the integration server's Base64 codec (host internals, not part of the adapters):
 * delegates to java.util.Base64. */
package emds.epi.impl.util;

/** Plain Base64 (RFC 4648, no line breaks). */
public final class Base64 {

	private Base64() {
	}

	/** Encodes the bytes without line breaks. */
	public static String encodeBytes(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}
}
