/* Stand-in for the integration server's designer settings (host API, not part of the adapters): the user settings
 * the editors read. */
package emds.epi.graph.dialogs;

import soffico.ui.framework.impl.UserPreferenceService;

/**
 * The designer's user settings.
 */
public final class UserSettingsPanel {

	/** Directory where generated WSDL files are written (default: the user's home). */
	public static final PreferenceAttribute PREFF_ATT_WSDL_DIR = new PreferenceAttribute("wsdlDirectory",
			System.getProperty("user.home", "."));

	private UserSettingsPanel() {
	}

	/**
	 * One user setting, kept in the preferences of this class.
	 */
	public static final class PreferenceAttribute {

		private final String key;

		private final String defaultValue;

		PreferenceAttribute(String key, String defaultValue) {
			this.key = key;
			this.defaultValue = defaultValue;
		}

		/**
		 * @return the setting's value, or its default when not set
		 */
		public String getStringValue() {
			return UserPreferenceService.getInstance(UserSettingsPanel.class).get(key, defaultValue);
		}
	}
}
