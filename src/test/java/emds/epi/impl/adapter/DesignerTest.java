/*
 * Drives each channel type's Swing editor and validator against a DemoScenario. Each test creates
 * a channel with create and changes widgets through edit. edit opens the registered editor on the
 * event dispatch thread, runs the callback on the returned panel and applies the result back into
 * the channel. The test then checks the config getters and the exact error list that errors
 * returns. Widgets are found by label text through field and all, and text takes label strings
 * from the localized repository. JUnit builds a new instance per test, so every test gets its own
 * scenario through the instance field.
 */
package emds.epi.impl.adapter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ServiceInterface;
import emds.epi.decl.modell.security.Role;
import emds.epi.decl.server.landscape.entries.URLData;
import emds.epi.graph.FormChannelEditor;
import emds.epi.impl.adapter.http.inbound.HttpAdapterConfigBase;
import emds.epi.impl.adapter.http.inbound.HttpAdapterParameterConfig;
import emds.epi.impl.adapter.http.inbound.HttpAdapterSoap;
import emds.epi.impl.adapter.http.outbound.HttpOutboundGeneralChannel;
import emds.epi.impl.adapter.http.outbound.HttpOutboundParameterConfig;
import emds.epi.impl.adapter.http.outbound.PostOutboundChannel;
import emds.epi.impl.adapter.http.outbound.SOAPOutboundChannel;
import emds.epi.impl.adapter.http.webdav.Directory;
import emds.epi.impl.adapter.http.webdav.WebDAVConfig;
import emds.epi.impl.adapter.orcdata.OrchestraDataObjectConfig;
import emds.epi.impl.adapter.orcinterlink.OrcInterLinkInboundConfig;
import emds.epi.impl.adapter.orcinterlink.OrcInterlinkOutboundConfig;
import emds.epi.impl.adapter.stream.SOAPMessageSerializerConfig;
import emds.epi.impl.validation.ValidationHelper;
import emds.example.DemoScenario;
import emds.example.ExampleEditor;
import emds.util.LocalizedStringRepository;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Designing every channel type: its editor opens on a new channel, an edit made in the window
 * lands in the config, and the type's validator reports a faulty config.
 */
class DesignerTest {

	/**
	 * Exact validator message expected for an xml-in channel with no login role chosen; it is
	 * matched verbatim, so it must change together with the validator text.
	 */
	private static final String NO_ROLE = "No role for user login specified. Please select at least on role for the http security";

	private final DemoScenario demo = new DemoScenario();

	/**
	 * A URL entry named far-end in the scenario; the Service-URL combos are set to this name, and
	 * the channels' URL references must then equal this reference.
	 */
	private final Reference<URLData> url = demo.scenario.addEntry(URLData.class, "far-end", null);

	/** Opens the type's editor on the channel the way the host does (on the EDT), lets edit work the window, applies. */
	private <C extends Channel> C edit(String type, C channel, Consumer<JComponent> edit) throws Exception {
		// The editor class is looked up by type name in ExampleEditor.TYPES and built through its
		// no-arg constructor, so each call works with a fresh editor.
		FormChannelEditor editor = ExampleEditor.TYPES.get(type).editor.getConstructor().newInstance();
		// A one-element array lets the lambda hand an exception out of invokeAndWait, since a
		// lambda cannot assign a local; it is rethrown on the test thread so the test fails with
		// the original cause.
		Exception[] failure = { null };
		SwingUtilities.invokeAndWait(() -> {
			try {
				// open returns the panel the callback works on; apply runs only after the
				// callback, so the edits made inside it are what get written to the channel.
				edit.accept(editor.open(demo.scenario, channel, true));
				editor.apply();
			} catch (Exception e) {
				failure[0] = e;
			}
		});
		if (failure[0] != null) {
			throw failure[0];
		}
		// The same channel object is returned, now holding the applied edits, which lets callers
		// nest edit(type, create(...), ...).
		return channel;
	}

	private <C extends Channel> C create(String type, Class<C> config) throws Exception {
		// Creates the channel in the scenario under the given type name; config picks the channel
		// class.
		return demo.scenario.createChannel(config, type);
	}

	/**
	 * Builds a fresh validator of the type on each call and returns its error messages in order;
	 * an empty list means the channel passes.
	 */
	private List<String> errors(String type, Channel channel) throws Exception {
		return ValidationHelper.validate(ExampleEditor.TYPES.get(type).validator.getConstructor().newInstance(),
				demo.scenario, channel).getErrorMessages();
	}

	/** A strings-file text (never its key). */
	private static String text(String key) {
		// The assertion rejects a result equal to the key, so a test cannot pass by matching a
		// label against a raw key.
		String text = LocalizedStringRepository.get(key);
		assertNotEquals(key, text);
		return text;
	}

	/** The field a label stands for (or the first component of the type inside it). */
	private static <T> T field(Container panel, String label, Class<T> type) {
		// Labels are visited depth-first, and the first one with this text and a labelFor target
		// wins. If the target is not of the wanted type, its first matching descendant is used
		// instead. A target that is not a Container fails with a ClassCastException, and one with
		// no match fails with an IndexOutOfBoundsException.
		for (JLabel l : all(panel, JLabel.class)) {
			if (label.equals(l.getText()) && l.getLabelFor() != null) {
				Component c = l.getLabelFor();
				return type.isInstance(c) ? type.cast(c) : all((Container) c, type).get(0);
			}
		}
		throw new AssertionError("no field labelled " + label);
	}

	/**
	 * Recurses into every nested container but never includes root itself; each match is added
	 * before its own children are searched, so results come in depth-first, parent-before-child
	 * order.
	 */
	private static <T> List<T> all(Container root, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Component c : root.getComponents()) {
			if (type.isInstance(c)) {
				found.add(type.cast(c));
			}
			if (c instanceof Container) {
				found.addAll(all((Container) c, type));
			}
		}
		return found;
	}

	/**
	 * Items are compared through String.valueOf, so model objects match by their toString; the
	 * first match is selected, and an absent item fails the test.
	 */
	private static void select(JComboBox<?> box, String item) {
		for (int i = 0; i < box.getItemCount(); i++) {
			if (item.equals(String.valueOf(box.getItemAt(i)))) {
				box.setSelectedIndex(i);
				return;
			}
		}
		throw new AssertionError(item + " not offered");
	}

	@Test
	void xmlIn() throws Exception {
		// The timeout field is typed in seconds and read back as 30000 ms; index 1 of the Method
		// combo must map to auth method 1.
		HttpAdapterConfigBase c = edit("xml-in", create("xml-in", HttpAdapterConfigBase.class), p -> {
			field(p, text("description.synchronous_timeout"), JTextField.class).setText("30");
			field(p, "Method", JComboBox.class).setSelectedIndex(1);
		});
		assertEquals(30000, c.getSynchronousTimeout().getMillis());
		assertEquals(1, c.getAuthMethod());
		// The missing role is the only error left after this edit.
		assertEquals(List.of(NO_ROLE), errors("xml-in", c));
	}

	@Test
	void soapInAndItsWsdlExport(@TempDir Path dir) throws Exception {
		Path wsdl = dir.resolve("soap.wsdl");
		HttpAdapterSoap c = edit("soap-in", create("soap-in", HttpAdapterSoap.class), p -> {
			select(field(p, text("description.request_message"), JComboBox.class), "Data");
			// Clicking Generate WSDL shows a file chooser dialog. While the dialog waits, this
			// Swing timer fires every 100 ms on the event dispatch thread. It finds the showing
			// chooser, points it at the temp file, approves it and stops itself.
			Timer chooser = new Timer(100, null);
			chooser.addActionListener(e -> {
				for (Window w : Window.getWindows()) {
					// Windows that are not showing are skipped, so a hidden chooser is never used.
					for (JFileChooser fc : w.isShowing() ? all(w, JFileChooser.class) : List.<JFileChooser>of()) {
						chooser.stop();
						fc.setSelectedFile(wsdl.toFile());
						fc.approveSelection();
					}
				}
			});
			chooser.start();
			// The button is found by its localized text; get fails the test when no such button
			// exists.
			all(p, JButton.class).stream().filter(b -> b.getText().equals(text("container.generate_wsdl"))).findFirst()
					.get().doClick();
		});
		assertEquals(demo.xmlType, c.getRequestMessage());
		// Choosing the request message also gave the channel a default operation, whose first
		// parameter must carry the same message type.
		ServiceInterface operation = demo.scenario.load(c.getDefaultOperation());
		assertEquals(demo.xmlType, operation.getParameter().get(0).getMessageType());
		assertEquals(List.of("Response message not specified"), errors("soap-in", c));
		// The written WSDL names its service after the channel; the file content doubles as the
		// failure message.
		assertTrue(Files.readString(wsdl).contains("<wsdl:service name=\"soap-in\">"), Files.readString(wsdl));
	}

	@Test
	void parameterIn() throws Exception {
		HttpAdapterParameterConfig c = edit("parameter-in", create("parameter-in", HttpAdapterParameterConfig.class),
				p -> select(field(p, text("description.response_message"), JComboBox.class), "Form"));
		assertEquals(demo.formType, c.getResponseMessage());
		assertTrue(c.isSynchronous());
		assertEquals(List.of("Request message not specified"), errors("parameter-in", c));
	}

	@Test
	void dataObject() throws Exception {
		OrchestraDataObjectConfig c = edit("data-object", create("data-object", OrchestraDataObjectConfig.class), p -> {
			field(p, text("description.mode"), JComboBox.class).setSelectedIndex(1);
			// getEditorComponent is null unless a cell is being edited, so this relies on Add
			// leaving the new row's cell in edit mode.
			all(p, JButton.class).stream().filter(b -> b.getText().equals("Add")).findFirst().get().doClick();
			((JTextField) all(p, JTable.class).get(0).getEditorComponent()).setText("amount");
		});
		assertTrue(c.isSynchronous());
		assertEquals("amount", c.getParameters().get(0).getName());
		// Blanking the name after editing leaves the missing name as the validator's only
		// complaint.
		c.setName("");
		assertEquals(List.of(text("exception.adapter_name_not_specified")), errors("data-object", c));
	}

	@Test
	void interlinkIn() throws Exception {
		OrcInterLinkInboundConfig c = edit("interlink-in", create("interlink-in", OrcInterLinkInboundConfig.class),
				p -> field(p, text("description.mode"), JComboBox.class).setSelectedIndex(1));
		assertTrue(c.isSynchronous());
		assertEquals(List.of(), errors("interlink-in", c));
	}

	@Test
	void interlinkOut() throws Exception {
		OrcInterlinkOutboundConfig c = create("interlink-out", OrcInterlinkOutboundConfig.class);
		// Validated before and after editing: a new channel lacks its target URL, and choosing
		// far-end clears that error.
		assertEquals(List.of("target URL not specified"), errors("interlink-out", c));
		edit("interlink-out", c, p -> select(field(p, "Service-URL", JComboBox.class), "far-end"));
		assertEquals(url, c.getUrlReference());
		assertEquals(List.of(), errors("interlink-out", c));
	}

	@Test
	void generalOut() throws Exception {
		HttpOutboundGeneralChannel c = edit("general-out", create("general-out", HttpOutboundGeneralChannel.class),
				p -> select(field(p, text("description.standard"), JComboBox.class), "PUT"));
		assertEquals("PUT", c.getMethod());
		assertEquals(List.of("target URL not specified"), errors("general-out", c));
	}

	@Test
	void postOut() throws Exception {
		PostOutboundChannel c = create("post-out", PostOutboundChannel.class);
		assertTrue(errors("post-out", c).contains("Serializer not specified"));
		edit("post-out", c, p -> {
			// The serializer combo lists serializer type names; out.xml is the XMLSerializer type.
			select(field(p, text("description.serializer"), JComboBox.class), "out.xml");
			select(field(p, text("description.request"), JComboBox.class), "Data");
		});
		assertEquals("out.xml", c.getOutboundSerializer().getSerializerTypeName());
		assertEquals(demo.xmlType, c.getRequestMessage());
		// Errors come in the validator's order; both remaining ones concern settings this edit did
		// not touch.
		assertEquals(List.of("target URL not specified", "Error-Serializer not specified"), errors("post-out", c));
	}

	@Test
	void soapOut() throws Exception {
		SOAPOutboundChannel c = edit("soap-out", create("soap-out", SOAPOutboundChannel.class), p -> {
			// Index 1 of the WS-Addressing combo must correspond to WSA_SIMPLE.
			field(p, text("description.ws-addressing"), JComboBox.class).setSelectedIndex(1);
			select(field(p, "Service-URL", JComboBox.class), "far-end");
		});
		assertEquals(SOAPMessageSerializerConfig.WSS_ADRESSING.WSA_SIMPLE, c.getSerializerConfig().getWsaMode());
		assertEquals(url, c.getUrlReference());
	}

	@Test
	void parameterOut() throws Exception {
		HttpOutboundParameterConfig c = edit("parameter-out", create("parameter-out", HttpOutboundParameterConfig.class), p -> {
			// Index 1 of the HTTP method combo must yield POST; the parameter named MSG is then
			// rejected as a reserved word.
			field(p, text("description.http-method"), JComboBox.class).setSelectedIndex(1);
			select(field(p, "Service-URL", JComboBox.class), "far-end");
			all(p, JButton.class).stream().filter(b -> b.getText().equals("Add")).findFirst().get().doClick();
			((JTextField) all(p, JTable.class).get(0).getEditorComponent()).setText("MSG");
		});
		assertEquals("POST", c.getMethod());
		assertEquals(List.of("Parameter MSG not allowed as optional parameter. MSG is a reserved key word"),
				errors("parameter-out", c));
	}

	@Test
	void webdavDirectoriesAreAddedAndDeleted() throws Exception {
		Role role = demo.scenario.findByName(Role.class, "demo-users");
		WebDAVConfig c = edit("webdav", create("webdav", WebDAVConfig.class), p -> {
			field(p, text("description.name"), JTextField.class).setText("files");
			JTable table = all(p, JTable.class).get(0);
			for (String name : new String[] { "inbox", "tmp", "bad-name" }) {
				// Each name is written into the current last row. The assertions rely on every
				// write leaving a new last row for the next name, giving <ROOT>, inbox, tmp and
				// bad-name in rows 0 to 3.
				table.setValueAt(name, table.getRowCount() - 1, 0);
			}
			for (int row = 0; row < 4; row++) {
				table.setValueAt(role, row, 1);
			}
			// Row 2 holds tmp, so deleting the selected row must remove tmp from the directory
			// list.
			table.setRowSelectionInterval(2, 2);
			// The key event goes straight to the table's listeners rather than through keyboard
			// focus, so no window needs focus.
			KeyEvent delete = new KeyEvent(table, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_DELETE, KeyEvent.CHAR_UNDEFINED);
			for (KeyListener l : table.getKeyListeners()) {
				l.keyPressed(delete); // the Delete key on the focused table
			}
		});
		assertEquals("files", c.getWebdavCollection());
		assertEquals(List.of("<ROOT>", "inbox", "bad-name"), c.getDirectories().stream().map(Directory::getName).toList());
		// Index 1 is inbox; its role is stored by name.
		assertEquals("demo-users", c.getDirectories().get(1).getRole());
		// Only the hyphen in bad-name is reported.
		assertEquals(List.of("Directory name contains invalid character(s): -"), errors("webdav", c));
		// a new channel, never opened in the editor, lacks its collection name
		assertEquals(List.of("Name of WebDav-Collection is empty"), errors("webdav", create("webdav", WebDAVConfig.class)));
	}
}
