/* Stand-in for the integration server's text repository (host API, not part of the adapters):
 * one global table of English texts, read from emds/util/LocalizedStrings.properties on the class path. */
package emds.util;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Looks up localized texts by key. Each key maps to one String instance for the life of the class,
 * so callers may compare results with ==; distinct keys never share an instance.
 */
public final class LocalizedStringRepository {

	/** Class path location of the texts. */
	public static final String RESOURCE = "emds/util/LocalizedStrings.properties";

	/** key -> text; each text is its own String instance. */
	private static final Map<String, String> TEXTS = load();

	private LocalizedStringRepository() {
	}

	/**
	 * Returns the text of the key, the same instance on every call. An unknown key comes back as itself.
	 */
	public static String get(String key) {
		if (key == null) {
			return null;
		}
		String text = TEXTS.get(key);
		return text != null ? text : key;
	}

	/**
	 * Returns the text of the key with its {0}, {1}... placeholders filled in (MessageFormat rules).
	 */
	public static String get(String key, Object... args) {
		String pattern = get(key);
		if (pattern == null || args == null || args.length == 0) {
			return pattern;
		}
		try {
			return MessageFormat.format(pattern, args);
		}
		catch (IllegalArgumentException e) {
			return pattern;
		}
	}

	private static Map<String, String> load() {
		Map<String, String> texts = new ConcurrentHashMap<>();
		ClassLoader loader = LocalizedStringRepository.class.getClassLoader();
		InputStream in = loader != null ? loader.getResourceAsStream(RESOURCE) : ClassLoader.getSystemResourceAsStream(RESOURCE);
		if (in == null && Thread.currentThread().getContextClassLoader() != null) {
			in = Thread.currentThread().getContextClassLoader().getResourceAsStream(RESOURCE);
		}
		if (in == null) {
			Logger.getLogger("emds.runtime").warning("Text resource " + RESOURCE + " not found; keys are shown as they are");
			return texts;
		}
		Properties props = new Properties();
		try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
			props.load(reader);
		}
		catch (Exception e) {
			Logger.getLogger("emds.runtime").log(Level.WARNING, "Failed to read " + RESOURCE, e);
		}
		for (String key : props.stringPropertyNames()) {
			// a fresh instance per key, so equal texts of different keys stay non-identical
			texts.put(key, new String(props.getProperty(key)));
		}
		return texts;
	}
}
