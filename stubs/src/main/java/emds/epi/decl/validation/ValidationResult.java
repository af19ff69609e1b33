/* Stand-in for the integration server's validation protocol (host API, not part of the adapters): collects
 * the entries the validators report. */
package emds.epi.decl.validation;

import emds.epi.decl.modell.Reference;

import java.util.ArrayList;
import java.util.List;

/**
 * Validation protocol: one entry per reported problem.
 */
public class ValidationResult {

	/**
	 * One protocol entry.
	 */
	public static class Entry {
		private final ValidationType type;
		private final String elementName;
		private final String message;

		public Entry(ValidationType type, String elementName, String message) {
			this.type = type;
			this.elementName = elementName;
			this.message = message;
		}

		public ValidationType getType() {
			return type;
		}

		public String getMessage() {
			return message;
		}

		@Override
		public String toString() {
			return type + (elementName != null && elementName.length() > 0 ? " [" + elementName + "]" : "") + ": " + message;
		}
	}

	private final List<Entry> entries = new ArrayList<>();

	/**
	 * Records one entry.
	 *
	 * @param type severity
	 * @param element reference to the element concerned (not kept)
	 * @param detail part of the element concerned (may be null; not kept)
	 * @param elementName display name of the element (may be null)
	 * @param message the text
	 */
	public synchronized void addResult(ValidationType type, Reference<?> element, Object detail, String elementName,
			String message) {
		entries.add(new Entry(type, elementName, message));
	}

	/**
	 * @return the entries of one severity
	 */
	public synchronized List<Entry> getEntries(ValidationType type) {
		List<Entry> list = new ArrayList<>();
		for (Entry e : entries) {
			if (e.getType() == type) {
				list.add(e);
			}
		}
		return list;
	}

	/**
	 * @return the texts of all ERROR entries
	 */
	public synchronized List<String> getErrorMessages() {
		List<String> list = new ArrayList<>();
		for (Entry e : getEntries(ValidationType.ERROR)) {
			list.add(e.getMessage());
		}
		return list;
	}

	@Override
	public synchronized String toString() {
		if (entries.isEmpty()) {
			return "OK (no entries)";
		}
		StringBuilder sb = new StringBuilder();
		for (Entry e : entries) {
			sb.append(e).append('\n');
		}
		return sb.toString();
	}
}
