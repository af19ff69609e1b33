/* Stand-in for the integration server's designer library (host API, not part of the adapters): a JGoodies form panel
 * that is filled like a row cursor. */
package emds.util.swing;

import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import com.jgoodies.forms.factories.DefaultComponentFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;

/**
 * A form panel on a JGoodies {@link FormLayout} that is filled row by row. The appends first fill the rows
 * predefined in the row specification, in order; when these are used up (or none were given) new rows are added.
 * Labels go into the first column, components into the third (the usual "label, gap, field" columns); a
 * component without label text stays in the field column, separators span all columns.
 */
public class JFormPane extends JPanel {

	private static final long serialVersionUID = 1L;

	/** Row spec of an added component row. */
	private static final String COMPONENT_ROW = "fill:pref";

	/** Row spec of an added gap row. */
	private static final String GAP_ROW = "4dlu";

	/** Small gap put between two added rows. */
	private static final String LINE_GAP_ROW = "2dlu";

	private final FormLayout layout;

	/** The next row to fill (1-based). */
	private int nextRow = 1;

	/** Whether the last filled row was a gap. */
	private boolean lastWasGap = true;

	/**
	 * Creates the pane.
	 * @param columnSpec JGoodies column specification, e.g. "right:pref, 4dlu, fill:pref:grow"
	 * @param rowSpec JGoodies row specification of the predefined rows, may be ""
	 */
	public JFormPane(String columnSpec, String rowSpec) {
		this(new FormLayout(columnSpec, rowSpec == null ? "" : rowSpec));
	}

	/**
	 * Creates the pane on a given layout (its rows are the predefined rows).
	 * @param layout the form layout
	 */
	public JFormPane(FormLayout layout) {
		super(layout);
		this.layout = layout;
		setOpaque(false);
	}

	/**
	 * Appends a row with a label and a component. An empty or null label leaves the label cell empty.
	 * @param label the label text
	 * @param comp the component
	 */
	public void appendComponent(String label, Component comp) {
		int row = takeRow(COMPONENT_ROW, true);
		int columns = layout.getColumnCount();
		int fieldColumn = Math.min(3, columns);
		if (label != null && label.length() > 0 && fieldColumn > 1) {
			JLabel jl = new JLabel(label);
			if (comp instanceof JComponent) {
				jl.setLabelFor(comp);
			}
			add(jl, new CellConstraints().xy(1, row, CellConstraints.DEFAULT, CellConstraints.TOP));
		}
		add(comp, new CellConstraints().xyw(fieldColumn, row, columns - fieldColumn + 1));
		revalidate();
	}

	/**
	 * Appends a component that spans all columns.
	 * @param comp the component
	 */
	public void appendComponent(Component comp) {
		int row = takeRow(COMPONENT_ROW, true);
		add(comp, new CellConstraints().xyw(1, row, layout.getColumnCount()));
		revalidate();
	}

	/**
	 * Appends a gap row.
	 */
	public void appendGap() {
		takeRow(GAP_ROW, false);
		lastWasGap = true;
	}

	/**
	 * Appends a titled separator that spans all columns.
	 * @param title the separator title
	 */
	public void appendSeparator(String title) {
		int row = takeRow("pref", true);
		JComponent sep = DefaultComponentFactory.getInstance().createSeparator(title == null ? "" : title);
		add(sep, new CellConstraints().xyw(1, row, layout.getColumnCount()));
		revalidate();
	}

	/**
	 * Takes the next predefined row, or adds one.
	 * @param spec the spec of a row to add
	 * @param content whether the row gets content (then a small gap is put before an added row)
	 * @return the row index
	 */
	private int takeRow(String spec, boolean content) {
		if (nextRow > layout.getRowCount()) {
			if (content && !lastWasGap) {
				layout.appendRow(RowSpec.decode(LINE_GAP_ROW));
				nextRow++;
			}
			layout.appendRow(RowSpec.decode(spec));
		}
		lastWasGap = !content;
		return nextRow++;
	}
}
