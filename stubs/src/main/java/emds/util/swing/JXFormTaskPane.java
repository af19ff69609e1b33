/* Stand-in for the integration server's designer library (host API, not part of the adapters): a collapsible form
 * pane. */
package emds.util.swing;

import java.awt.Component;

import org.jdesktop.swingx.JXTaskPane;

/**
 * A collapsible SwingX task pane whose content is a form ("label, gap, field" columns) filled row by row.
 */
public class JXFormTaskPane extends JXTaskPane {

	private static final long serialVersionUID = 1L;

	private final JFormPane form = new JFormPane("right:pref, 4dlu, fill:pref:grow", "");

	/**
	 * Creates an expanded, untitled pane.
	 */
	public JXFormTaskPane() {
		getContentPane().add(form);
		// no animation, so collapsing in code takes effect at once
		setAnimated(false);
	}

	/**
	 * Appends a row with label and component ("" for no label).
	 * @param label the label
	 * @param comp the component
	 */
	public void appendComponent(String label, Component comp) {
		form.appendComponent(label, comp);
	}

	/**
	 * Appends a component over the full width.
	 * @param comp the component
	 */
	public void appendComponent(Component comp) {
		form.appendComponent(comp);
	}
}
