/*
 * Formats date properties for Microsoft clients as RFC 1123 dates in GMT, marked by a b:dt
 * attribute naming the dateTime.rfc1123 type. The value is parsed as an XML Schema dateTime,
 * turned into a calendar and formatted through one static formatter.
 */
package emds.epi.impl.adapter.http.webdav;

import emds.util.type.SimpleTypes;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.datatype.XMLGregorianCalendar;

import org.w3c.dom.Element;

public class MSDateFromatter implements PropertyFromatter {

	public static final String RFC1123_PATTERN = "EEE, dd MMM yyyy HH:mm:ss Z";
	
	public MSDateFromatter () {
		// Each new instance resets the shared formatter to GMT; the static field is already set at
		// class load, before any constructor runs.
		rfc1123Format.setTimeZone(TimeZone.getTimeZone("GMT"));
	}
	
	public static final DateFormat  rfc1123Format = new SimpleDateFormat(RFC1123_PATTERN, Locale.US);
	
	
	@Override
	public void formatProperty(MultiStatusResponse response, String name, String value) {
		// A null value writes no element at all.
		if (value == null) {
			return;
		}
		XMLGregorianCalendar castDatetime = SimpleTypes.castDatetime(value);
		GregorianCalendar calendar = castDatetime.toGregorianCalendar();
		// The formatter is shared by all requests and is not thread-safe.
		synchronized (rfc1123Format) {
			value = rfc1123Format.format(calendar.getTime());
		}
		Element element = response.createSimpleElement(name, value);
		element.setAttribute("xmlns:b", "urn:uuid:c2f41010-65b3-11d1-a29f-00aa00c14882/");
		element.setAttribute("b:dt", "dateTime.rfc1123");
	}

}
