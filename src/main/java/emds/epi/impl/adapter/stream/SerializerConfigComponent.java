package emds.epi.impl.adapter.stream;

import java.awt.BorderLayout;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JPanel;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.MessageSerializationConfig;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.server.communicationengine.SerializerMode;
import emds.epi.impl.modell.OrchestraModelImpl;
import emds.util.LocalizedStringRepository;
import emds.util.swing.JErrorDialog;
import emds.util.swing.JFormPane;

/**
 * Chooses the (de-)serializer of one direction. INGOING lists the de-serializer types
 * ("in.*"), OUTGOING the serializer types ("out.*"). Unless the choice is mandatory, the first entry is the empty
 * entry: no serializer configured (getConfig() returns null, the channel then uses its standard behaviour).
 * Choosing a type creates a fresh config of that type. The component edits a copy: the config given to
 * setConfig is not changed.
 */
public class SerializerConfigComponent extends JPanel {

	private static final long serialVersionUID = 1L;

	/** The direction. */
	protected final SerializerMode mode;

	/** Whether a serializer must be chosen (no empty entry). */
	private final boolean mandatory;

	/** The text of the empty entry. */
	private final String emptyText;

	private final JComboBox<Object> typeBox = new JComboBox<>();

	/** The form the subclass can add rows to. */
	protected final JFormPane form = new JFormPane("right:pref, 4dlu, fill:pref:grow", "");

	/** The config being edited (a copy), null for none. */
	private MessageSerializationConfig config;

	/** Set while the type list is changed in code, so the change creates no config. */
	private boolean updating;

	/**
	 * Creates the component.
	 * @param mandatory true when a serializer must be chosen (then the list has no empty entry)
	 * @param mode INGOING for de-serializers, OUTGOING for serializers
	 * @param emptyText the text of the empty entry, null for the default text
	 */
	public SerializerConfigComponent(boolean mandatory, SerializerMode mode, String emptyText) {
		super(new BorderLayout());
		this.mandatory = mandatory;
		this.mode = mode;
		this.emptyText = emptyText != null ? emptyText : LocalizedStringRepository.get("description.ltemptygt");
		setOpaque(false);
		form.appendComponent(typeBox);
		add(form, BorderLayout.CENTER);
		fillTypes();
		typeBox.addActionListener(e -> typeChosen());
	}

	/**
	 * Loads the choices (the serializer types known to the model) for the scenario.
	 * @param scenario the scenario of the edited channel
	 */
	public void initialize(ProcessScenario scenario) {
		fillTypes();
		showConfig();
	}

	/**
	 * Shows a config (a copy of it is edited).
	 * @param cfg the config, null for none
	 */
	public void setConfig(MessageSerializationConfig cfg) {
		config = cfg != null ? cfg.clone() : null;
		showConfig();
	}

	/**
	 * @return the edited config, null when the empty entry is chosen
	 */
	public MessageSerializationConfig getConfig() {
		return config;
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		typeBox.setEnabled(enabled);
	}

	/** Fills the type list: the empty entry (unless mandatory), then the type ids of this direction. */
	private void fillTypes() {
		updating = true;
		try {
			DefaultComboBoxModel<Object> model = new DefaultComboBoxModel<>();
			if (!mandatory) {
				model.addElement(new TypeEntry(null, emptyText));
			}
			List<String> types = OrchestraModelImpl.getInstance().getSerializerTypeNames(mode == SerializerMode.INGOING);
			for (String t : types) {
				model.addElement(new TypeEntry(t, t));
			}
			typeBox.setModel(model);
		} finally {
			updating = false;
		}
	}

	/** Selects the entry of the current config (adding one for a type the list does not hold). */
	private void showConfig() {
		updating = true;
		try {
			if (config == null) {
				typeBox.setSelectedIndex(mandatory ? -1 : 0);
			} else {
				String type = config.getSerializerTypeName();
				TypeEntry found = null;
				for (int i = 0; i < typeBox.getItemCount(); i++) {
					TypeEntry e = (TypeEntry) typeBox.getItemAt(i);
					if (type.equals(e.typeName)) {
						found = e;
						break;
					}
				}
				if (found == null) {
					found = new TypeEntry(type, type);
					typeBox.addItem(found);
				}
				typeBox.setSelectedItem(found);
			}
		} finally {
			updating = false;
		}
	}

	/** Creates a fresh config when the user chose another type. */
	private void typeChosen() {
		if (updating) {
			return;
		}
		Object sel = typeBox.getSelectedItem();
		String type = sel instanceof TypeEntry ? ((TypeEntry) sel).typeName : null;
		if (type == null) {
			config = null;
		} else if (config == null || !type.equals(config.getSerializerTypeName())) {
			try {
				config = OrchestraModelImpl.getInstance().newSerializer(type);
			} catch (EpiBaseException e) {
				JErrorDialog.showErrorDialog("Designer", "Serializer " + type + " cannot be created", e);
				showConfig();
			}
		}
	}

	/** An entry of the type list: a type id (null for the empty entry) and its text. */
	private static final class TypeEntry {

		final String typeName;

		final String label;

		TypeEntry(String typeName, String label) {
			this.typeName = typeName;
			this.label = label;
		}

		@Override
		public String toString() {
			return label;
		}
	}
}
