/* Stand-in for the integration server's MIME helper (host API, not part of the adapters). */
package emds.util;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.message.Message;

import java.util.Locale;

import javax.mail.internet.ContentType;
import javax.mail.internet.ParseException;

/** Static MIME utilities. */
public final class MimeHelper {

	private static final String OCTET_STREAM = "application/octet-stream";

	private MimeHelper() {
	}

	/**
	 * Works out the Content-Type to send for a message written by a serializer.
	 * <ul>
	 * <li>A binary message that carries a "Content-Type" property keeps it when the serializer has
	 * no type of its own or only the generic application/octet-stream.</li>
	 * <li>Otherwise the serializer's type is used; for text and XML types a charset parameter is
	 * added from charsetName unless the type already has one.</li>
	 * <li>Without a serializer type, a structured message is text/xml.</li>
	 * </ul>
	 *
	 * @param msg the message, may be null
	 * @param contentType the serializer's content type, may be null
	 * @param charsetName the serializer's charset, may be null
	 * @return the content type, or null when none can be inferred
	 */
	public static ContentType inferContentType(Message msg, String contentType, String charsetName) {
		String type = contentType != null && contentType.trim().length() > 0 ? contentType.trim() : null;

		if (msg != null && (type == null || isOctetStream(type))) {
			String msgType = messageContentType(msg);
			if (msgType != null) {
				ContentType ct = parse(msgType);
				if (ct != null) {
					return ct;
				}
			}
		}
		if (type == null && msg != null && msg.isStructured()) {
			type = "text/xml";
		}
		if (type == null) {
			return null;
		}
		ContentType ct = parse(type);
		if (ct == null) {
			return null;
		}
		if (charsetName != null && charsetName.length() > 0 && ct.getParameter("charset") == null && isTextual(ct)) {
			ct.setParameter("charset", charsetName);
		}
		return ct;
	}

	/** The "Content-Type" property of a binary message, or null. */
	private static String messageContentType(Message msg) {
		if (msg.isStructured()) {
			return null;
		}
		try {
			if (msg.getProperties() != null && msg.getProperties().containsKey("Content-Type")) {
				String value = msg.getProperties().get("Content-Type");
				return value != null && value.trim().length() > 0 ? value.trim() : null;
			}
		}
		catch (EpiBaseException e) {
			LogHelper.logWarning("Failed to read the Content-Type property of a message", e);
		}
		return null;
	}

	private static boolean isOctetStream(String type) {
		ContentType ct = parse(type);
		return ct != null && ct.match(OCTET_STREAM);
	}

	private static boolean isTextual(ContentType ct) {
		String primary = ct.getPrimaryType().toLowerCase(Locale.ROOT);
		String sub = ct.getSubType().toLowerCase(Locale.ROOT);
		return primary.equals("text") || sub.equals("xml") || sub.endsWith("+xml") || sub.equals("json") || sub.endsWith("+json")
			|| sub.equals("x-www-form-urlencoded") || sub.equals("javascript");
	}

	private static ContentType parse(String type) {
		try {
			return new ContentType(type);
		}
		catch (ParseException e) {
			LogHelper.logWarning("Invalid content type " + type, e);
			return null;
		}
	}
}
