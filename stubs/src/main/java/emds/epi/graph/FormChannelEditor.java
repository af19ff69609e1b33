/* Stand-in for the integration server's designer (host API, not part of the adapters): the base of the channel
 * editors, a JGoodies form filled row by row. */
package emds.epi.graph;

import java.awt.Component;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.border.EmptyBorder;

import com.jgoodies.forms.layout.FormLayout;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.server.baseservices.EditorService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.util.swing.JFormPane;

/**
 * Base of the form based channel editors. Life cycle (driven by {@link #open}): the no-arg constructor, then
 * {@link #createComponents()}, the panel from {@link #createFromLayout()} filled by {@link #layoutComponents()},
 * then {@link #readChannelState(boolean)}; on OK/apply {@link #writeChannelState()} writes the widgets into the
 * edited channel (the host stores the channel afterwards).
 */
public abstract class FormChannelEditor {

	/** Logger of the designer. */
	protected static final Logger logger = Logger.getLogger("emds.designer");

	/** The scenario that owns the edited channel. */
	protected ProcessScenario scenario;

	/** The channel configuration being edited (edited in place by writeChannelState). */
	protected Channel channel;

	/** The root panel, built on first open. */
	private JFormPane panel;

	/**
	 * Creates the editor; the components are created later by {@link #open}.
	 */
	public FormChannelEditor() {
	}

	/**
	 * Host entry: builds the form on first use, then shows the channel's state.
	 * @param scenario the scenario that owns the channel
	 * @param channel the channel to edit
	 * @param onInit true only for a channel just created (after onCreation), false for a stored one
	 * @return the editor panel
	 */
	public JComponent open(ProcessScenario scenario, Channel channel, boolean onInit) {
		this.scenario = scenario;
		this.channel = channel;
		EditorService editorService = ServiceRegistry.getServiceInstance("EditorService", EditorService.class);
		if (editorService instanceof SimpleEditorService) {
			((SimpleEditorService) editorService).setCurrentProcessScenario(scenario);
		}
		if (panel == null) {
			createComponents();
			panel = new JFormPane(createFromLayout());
			panel.setBorder(new EmptyBorder(6, 6, 6, 6));
			layoutComponents();
		}
		readChannelState(onInit);
		return panel;
	}

	/**
	 * Host entry: writes the edits into the channel. On an exception the host shows it and keeps the editor open.
	 * @throws EpiBaseException when the state could not be written (e.g. the interface could not be prepared)
	 */
	public void apply() throws EpiBaseException {
		if (panel == null) {
			throw new IllegalStateException("editor not opened");
		}
		writeChannelState();
	}

	/**
	 * Creates the form layout of the root panel: label, gap, field; rows are added by the appends.
	 * @return the layout
	 */
	protected FormLayout createFromLayout() {
		return new FormLayout("right:pref, 4dlu, fill:pref:grow", "");
	}

	/**
	 * Creates the widgets. Subclasses call super first.
	 */
	protected void createComponents() {
	}

	/**
	 * Appends the widgets to the panel. Subclasses call super first.
	 */
	protected void layoutComponents() {
	}

	/**
	 * Copies the channel's state into the widgets. Subclasses call super first.
	 * @param onInit true for a channel that was just created
	 */
	protected void readChannelState(boolean onInit) {
	}

	/**
	 * Writes the widgets into the channel. Subclasses call super first.
	 * @throws EpiBaseException when the state cannot be written
	 */
	protected void writeChannelState() throws EpiBaseException {
	}

	/**
	 * Appends a row: label and component ("" for no label).
	 * @param label the label
	 * @param comp the component
	 */
	protected void appendComponent(String label, Component comp) {
		panel.appendComponent(label, comp);
	}

	/**
	 * Appends a gap row.
	 */
	protected void appendGap() {
		panel.appendGap();
	}

	/**
	 * Appends a titled separator row.
	 * @param title the title
	 */
	protected void appendSeparator(String title) {
		panel.appendSeparator(title);
	}

	/**
	 * @return the root panel of the editor (null before {@link #open})
	 */
	public JComponent getPanel() {
		return panel;
	}
}
