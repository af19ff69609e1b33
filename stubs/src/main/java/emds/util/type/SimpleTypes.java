/* Stand-in for the integration server's XML simple type helper (host API, not part of the adapters). */
package emds.util.type;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

/** Conversions to the XML Schema date/time types. */
public final class SimpleTypes {

	private static volatile DatatypeFactory factory;

	private SimpleTypes() {
	}

	/** The shared DatatypeFactory. */
	public static DatatypeFactory getFactory() {
		DatatypeFactory f = factory;
		if (f == null) {
			try {
				f = DatatypeFactory.newInstance();
			}
			catch (DatatypeConfigurationException e) {
				throw new IllegalStateException("No XML DatatypeFactory available", e);
			}
			factory = f;
		}
		return f;
	}

	/**
	 * Converts a value to an xs:dateTime calendar: a lexical xs:dateTime/xs:date String (the timezone
	 * may be missing), an XMLGregorianCalendar (returned as is), a Calendar or a Date.
	 *
	 * @return the calendar, or null for null
	 * @throws IllegalArgumentException for a value that is no date/time
	 */
	public static XMLGregorianCalendar castDatetime(Object value) {
		if (value == null) {
			return null;
		}
		if (value instanceof XMLGregorianCalendar) {
			return (XMLGregorianCalendar)value;
		}
		if (value instanceof GregorianCalendar) {
			return getFactory().newXMLGregorianCalendar((GregorianCalendar)value);
		}
		if (value instanceof Calendar) {
			GregorianCalendar cal = new GregorianCalendar(((Calendar)value).getTimeZone());
			cal.setTimeInMillis(((Calendar)value).getTimeInMillis());
			return getFactory().newXMLGregorianCalendar(cal);
		}
		if (value instanceof Date) {
			GregorianCalendar cal = new GregorianCalendar();
			cal.setTime((Date)value);
			return getFactory().newXMLGregorianCalendar(cal);
		}
		return getFactory().newXMLGregorianCalendar(value.toString().trim());
	}
}
