/* Stand-in for the integration server's designer library (host API, not part of the adapters): an editor for a
 * duration (amount and time unit). */
package emds.util;

import java.awt.BorderLayout;

import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/**
 * Edits a {@link Duration} as an amount and a {@link TimeUnit}. An empty amount means "not set" (null).
 */
public class JTimingPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	private final JTextField amount = new JTextField(8);

	private final JComboBox<TimeUnit> unit = new JComboBox<>(TimeUnit.values());

	/**
	 * Creates the panel with an empty amount, in seconds.
	 */
	public JTimingPanel() {
		super(new BorderLayout(4, 0));
		setOpaque(false);
		((AbstractDocument) amount.getDocument()).setDocumentFilter(new DigitFilter());
		unit.setSelectedItem(TimeUnit.SECOND);
		add(amount, BorderLayout.CENTER);
		add(unit, BorderLayout.EAST);
	}

	/**
	 * Shows a duration; null shows the default.
	 * @param duration the duration, may be null
	 * @param defaultSeconds the seconds shown when duration is null
	 */
	public void setDuration(Duration duration, int defaultSeconds) {
		if (duration == null) {
			amount.setText(String.valueOf(defaultSeconds));
			unit.setSelectedItem(TimeUnit.SECOND);
		} else {
			setDuration(duration);
		}
	}

	/**
	 * Shows a duration; null leaves the amount empty (not set).
	 * @param duration the duration, may be null
	 */
	public void setDuration(Duration duration) {
		if (duration == null) {
			amount.setText("");
			unit.setSelectedItem(TimeUnit.SECOND);
		} else if (duration.getUnit() == null) {
			amount.setText(String.valueOf(duration.getMillis()));
			unit.setSelectedItem(TimeUnit.MILLISECOND);
		} else {
			amount.setText(String.valueOf(duration.getAmount()));
			unit.setSelectedItem(duration.getUnit());
		}
	}

	/**
	 * @return the entered duration, null when the amount is empty
	 */
	public Duration getDuration() {
		String text = amount.getText().trim();
		if (text.isEmpty()) {
			return null;
		}
		TimeUnit u = (TimeUnit) unit.getSelectedItem();
		return new Duration(Long.parseLong(text), u != null ? u : TimeUnit.SECOND);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		amount.setEnabled(enabled);
		unit.setEnabled(enabled);
	}

	/**
	 * Lets only digits into the field (at most 12).
	 */
	private static final class DigitFilter extends DocumentFilter {

		@Override
		public void insertString(FilterBypass fb, int offset, String text, AttributeSet attr)
				throws BadLocationException {
			replace(fb, offset, 0, text, attr);
		}

		@Override
		public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs)
				throws BadLocationException {
			String t = text == null ? "" : text;
			if (!t.chars().allMatch(Character::isDigit) || fb.getDocument().getLength() - length + t.length() > 12) {
				return;
			}
			super.replace(fb, offset, length, t, attrs);
		}
	}
}
