/* Stand-in for the integration server's designer library (host API, not part of the adapters): a file chooser
 * filter by file name extension. */
package emds.util;

import java.io.File;
import java.util.Locale;

import javax.swing.filechooser.FileFilter;

/**
 * Accepts directories and files with the given extension (case-insensitive).
 */
public class ExtensionFileFilter extends FileFilter {

	private final String extension;

	private final String description;

	/**
	 * @param extension the extension without dot, e.g. "wsdl"
	 * @param description the description shown in the chooser, e.g. "WSDL"
	 */
	public ExtensionFileFilter(String extension, String description) {
		this.extension = extension.startsWith(".") ? extension.substring(1) : extension;
		this.description = description;
	}

	@Override
	public boolean accept(File f) {
		if (f.isDirectory()) {
			return true;
		}
		return f.getName().toLowerCase(Locale.ROOT).endsWith("." + extension.toLowerCase(Locale.ROOT));
	}

	@Override
	public String getDescription() {
		return description + " (*." + extension + ")";
	}
}
