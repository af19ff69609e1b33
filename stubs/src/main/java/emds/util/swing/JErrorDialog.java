/* Stand-in for the integration server's designer library (host API, not part of the adapters): the error dialog. */
package emds.util.swing;

import java.awt.GraphicsEnvironment;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jdesktop.swingx.JXErrorPane;
import org.jdesktop.swingx.error.ErrorInfo;

/**
 * Shows an error to the user (a SwingX error pane with the details); without a display it logs the error.
 */
public final class JErrorDialog {

	private static final Logger LOG = Logger.getLogger("emds.designer");

	private JErrorDialog() {
	}

	/**
	 * Shows an error dialog.
	 * @param title the dialog title
	 * @param message the message
	 * @param t the cause, may be null
	 */
	public static void showErrorDialog(String title, String message, Throwable t) {
		LOG.log(Level.WARNING, title + ": " + message, t);
		if (GraphicsEnvironment.isHeadless()) {
			return;
		}
		String text = t != null && t.getMessage() != null ? message + ": " + t.getMessage() : message;
		ErrorInfo info = new ErrorInfo(title, text, null, null, t, Level.SEVERE, null);
		JXErrorPane.showDialog(null, info);
	}
}
