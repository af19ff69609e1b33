package emds.epi.impl.adapter.stream;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import emds.epi.decl.modell.MessageSerializationConfig;
import emds.epi.decl.modell.StreamStepConfig;
import emds.epi.decl.server.communicationengine.SerializerMode;

/**
 * {@link SerializerConfigComponent} plus the ordered list of stream steps (filters) of the same direction: on the
 * way out the steps wrap the serializer's output in list order, on the way in they decode the stream before the
 * de-serializer. Steps are added by type name, removed, moved up and down. The component edits copies of the
 * given steps.
 */
public class SerializerConfigComponent2 extends SerializerConfigComponent {

	private static final long serialVersionUID = 1L;

	/** The step types the stream chains apply (comon.StreamSteps); other names can be typed in. */
	static final String[] STEP_TYPES = { "gzip", "deflate", "base64" };

	private final DefaultListModel<StreamStepConfig> steps = new DefaultListModel<>();

	private final JList<StreamStepConfig> stepList = new JList<>(steps);

	private final JComboBox<String> stepType = new JComboBox<>(STEP_TYPES);

	private final JButton add = new JButton("Add");

	private final JButton remove = new JButton("Remove");

	private final JButton up = new JButton("Up");

	private final JButton down = new JButton("Down");

	/**
	 * Creates the component; the empty serializer entry is always offered.
	 * @param mode INGOING for de-serializer and decoding steps, OUTGOING for serializer and encoding steps
	 * @param emptyText the text of the empty entry, null for the default text
	 */
	public SerializerConfigComponent2(SerializerMode mode, String emptyText) {
		super(false, mode, emptyText);
		stepType.setEditable(true);
		stepList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		stepList.setVisibleRowCount(3);

		JPanel addRow = new JPanel(new BorderLayout(4, 0));
		addRow.setOpaque(false);
		addRow.add(stepType, BorderLayout.CENTER);
		addRow.add(add, BorderLayout.EAST);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 2));
		buttons.setOpaque(false);
		buttons.add(remove);
		buttons.add(up);
		buttons.add(down);
		JPanel listPanel = new JPanel(new BorderLayout());
		listPanel.setOpaque(false);
		listPanel.add(new JScrollPane(stepList), BorderLayout.CENTER);
		listPanel.add(buttons, BorderLayout.SOUTH);

		form.appendSeparator("Stream steps");
		form.appendComponent("New step", addRow);
		form.appendComponent("Steps", listPanel);

		add.addActionListener(e -> addStep());
		remove.addActionListener(e -> removeStep());
		up.addActionListener(e -> moveStep(-1));
		down.addActionListener(e -> moveStep(1));
		stepList.addListSelectionListener(e -> {
			if (!e.getValueIsAdjusting()) {
				updateEnabled();
			}
		});
		updateEnabled();
	}

	/**
	 * Shows a config and its steps (copies are edited).
	 * @param cfg the serializer config, null for none
	 * @param filterSteps the steps in order, may be null
	 */
	public void setConfig(MessageSerializationConfig cfg, List<StreamStepConfig> filterSteps) {
		setConfig(cfg);
		steps.clear();
		if (filterSteps != null) {
			for (StreamStepConfig s : filterSteps) {
				if (s != null) {
					steps.addElement(s.clone());
				}
			}
		}
		stepList.clearSelection();
		updateEnabled();
	}

	/**
	 * @return a new list of the edited steps in order (empty when there are none)
	 */
	public List<StreamStepConfig> getFilterSteps() {
		List<StreamStepConfig> result = new ArrayList<>();
		for (int i = 0; i < steps.size(); i++) {
			result.add(steps.get(i));
		}
		return result;
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// the fields are created after the super constructor ran
		if (stepList != null) {
			updateEnabled();
		}
	}

	private void addStep() {
		Object item = stepType.getEditor().getItem();
		String type = item == null ? "" : item.toString().trim();
		if (type.isEmpty()) {
			return;
		}
		steps.addElement(new StreamStepConfig(type));
		stepList.setSelectedIndex(steps.size() - 1);
		updateEnabled();
	}

	private void removeStep() {
		int index = stepList.getSelectedIndex();
		if (index >= 0) {
			steps.remove(index);
			stepList.setSelectedIndex(Math.min(index, steps.size() - 1));
			updateEnabled();
		}
	}

	private void moveStep(int delta) {
		int index = stepList.getSelectedIndex();
		int target = index + delta;
		if (index < 0 || target < 0 || target >= steps.size()) {
			return;
		}
		StreamStepConfig step = steps.remove(index);
		steps.add(target, step);
		stepList.setSelectedIndex(target);
	}

	private void updateEnabled() {
		boolean on = isEnabled();
		boolean selected = stepList.getSelectedIndex() >= 0;
		stepType.setEnabled(on);
		add.setEnabled(on);
		stepList.setEnabled(on);
		remove.setEnabled(on && selected);
		up.setEnabled(on && stepList.getSelectedIndex() > 0);
		down.setEnabled(on && selected && stepList.getSelectedIndex() < steps.size() - 1);
	}
}
