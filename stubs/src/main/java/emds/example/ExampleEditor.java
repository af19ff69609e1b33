/* Stand-in for the integration server's designer (host, not part of the adapters): the example host's
 * `edit <type>` window. It opens a channel type's editor, and on OK writes the edits back, stores the
 * channel, runs the type's validator and prints the config and the validation protocol. */
package emds.example;

import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.security.CredentialType;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.landscape.entries.URLData;
import emds.epi.decl.validation.ChannelValidator;
import emds.epi.graph.FormChannelEditor;
import emds.epi.impl.adapter.http.inbound.*;
import emds.epi.impl.adapter.http.outbound.*;
import emds.epi.impl.adapter.http.webdav.*;
import emds.epi.impl.adapter.orcdata.*;
import emds.epi.impl.adapter.orcinterlink.*;
import emds.epi.impl.landscape.SimpleLandscapeDirectory;
import emds.epi.impl.validation.ValidationHelper;

import java.awt.BorderLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * The designer's channel types: config class, editor and validator of each.
 */
public class ExampleEditor {

	/** One channel type of the designer. */
	public static final class Type {
		public final Class<? extends Channel> config;
		public final Class<? extends FormChannelEditor> editor;
		public final Class<? extends ChannelValidator> validator;

		Type(Class<? extends Channel> config, Class<? extends FormChannelEditor> editor,
				Class<? extends ChannelValidator> validator) {
			this.config = config;
			this.editor = editor;
			this.validator = validator;
		}
	}

	/** the types by name */
	public static final Map<String, Type> TYPES = new LinkedHashMap<>();

	static {
		TYPES.put("xml-in", new Type(HttpAdapterConfigBase.class, XMLInboundEditor.class, HttpPostXMLValidator.class));
		TYPES.put("soap-in", new Type(HttpAdapterSoap.class, SoapInboundEditor.class, ValidationSoap.class));
		TYPES.put("parameter-in", new Type(HttpAdapterParameterConfig.class, HttpInboundAdapterParameterGui.class,
				emds.epi.impl.adapter.http.inbound.ValidatorParameter.class));
		TYPES.put("data-object", new Type(OrchestraDataObjectConfig.class, OrchestraDataObjectGUI.class,
				OrchestraDataObjectValidator.class));
		TYPES.put("interlink-in", new Type(OrcInterLinkInboundConfig.class, OrcInterLinkInboundGUI.class,
				OrcInterLinkInboundValidator.class));
		TYPES.put("interlink-out", new Type(OrcInterlinkOutboundConfig.class, OrcInterLinkOutboundGui.class,
				OrcInterLinkOutboundValidator.class));
		TYPES.put("general-out", new Type(HttpOutboundGeneralChannel.class, HttpOutboundGeneralGui.class,
				HttpOutboundGeneralValidator.class));
		TYPES.put("post-out", new Type(PostOutboundChannel.class, PostOutboundGui.class, PostOutboundValidator.class));
		TYPES.put("soap-out", new Type(SOAPOutboundChannel.class, SOAPOutboundGui.class, SOAPOutboundValidator.class));
		TYPES.put("parameter-out", new Type(HttpOutboundParameterConfig.class, HttpOutboundAdapterParameterGui.class,
				emds.epi.impl.adapter.http.outbound.ValidatorParameter.class));
		TYPES.put("webdav", new Type(WebDAVConfig.class, WebDAVEditor.class, WebDAVValidator.class));
	}

	private ExampleEditor() {
	}

	/**
	 * Opens the editor of a type in a window on the demo scenario's channel named after the type (a new
	 * one when the scenario has none) and waits until the window is closed.
	 */
	public static void edit(DemoScenario demo, String typeName) throws Exception {
		Type type = TYPES.get(typeName);
		if (type == null) {
			throw new IllegalArgumentException("unknown type " + typeName + "; one of " + TYPES.keySet());
		}
		addDesignEntries(demo);
		Channel stored = demo.scenario.findByName(type.config, typeName);
		Channel channel = stored != null ? stored : demo.scenario.createChannel(type.config, typeName);
		FormChannelEditor editor = type.editor.getConstructor().newInstance();
		ChannelValidator validator = type.validator.getConstructor().newInstance();
		CountDownLatch closed = new CountDownLatch(1);
		SwingUtilities.invokeAndWait(() -> {
			JFrame frame = new JFrame(typeName + ": " + type.editor.getSimpleName());
			frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
			frame.addWindowListener(new WindowAdapter() {
				@Override
				public void windowClosed(WindowEvent e) {
					closed.countDown();
				}
			});
			frame.add(new JScrollPane(editor.open(demo.scenario, channel, stored == null)), BorderLayout.CENTER);
			JButton ok = new JButton("OK");
			JButton cancel = new JButton("Cancel");
			ok.addActionListener(e -> {
				try {
					editor.apply();
					demo.scenario.store(channel);
				} catch (Exception ex) {
					JOptionPane.showMessageDialog(frame, ex.toString(), "Cannot write the channel", JOptionPane.ERROR_MESSAGE);
					return;
				}
				System.out.println(describe(channel));
				System.out.println("validation: " + ValidationHelper.validate(validator, demo.scenario, channel));
				frame.dispose();
			});
			cancel.addActionListener(e -> frame.dispose());
			JPanel buttons = new JPanel();
			buttons.add(ok);
			buttons.add(cancel);
			frame.add(buttons, BorderLayout.SOUTH);
			frame.pack();
			frame.setSize(Math.min(frame.getWidth() + 30, 1250), Math.min(frame.getHeight() + 30, 1000));
			frame.setVisible(true);
		});
		closed.await();
	}

	/** Adds what the editors' choosers list besides message types and roles: a URL entry and two credentials. */
	static void addDesignEntries(DemoScenario demo) throws Exception {
		ServiceRegistry.getServiceInstance("LandscapeDirectory", SimpleLandscapeDirectory.class)
				.addURL(demo.scenario.addEntry(URLData.class, "demo-url", null), "http://127.0.0.1:8080/demo");
		demo.scenario.addCredential("demo-login", CredentialType.TECHNICAL_LOGIN);
		demo.scenario.addCredential("demo-server", CredentialType.TRUSTED_SERVER);
	}

	/** The config's properties (its getters from the adapter classes), one per line. */
	static String describe(Channel channel) {
		Map<String, Object> props = new TreeMap<>();
		for (Class<?> c = channel.getClass(); c.getName().startsWith("emds.epi.impl.adapter"); c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				String n = m.getName();
				int skip = n.startsWith("get") ? 3 : n.startsWith("is") ? 2 : 0;
				if (skip == 0 || m.getParameterCount() > 0 || !Modifier.isPublic(m.getModifiers())) {
					continue;
				}
				try {
					Object o = m.invoke(channel);
					if (o != null && o.getClass().getMethod("toString").getDeclaringClass() == Object.class) {
						continue;
					}
					String v = String.valueOf(o).replace("\n", "\\n");
					props.put(n.substring(skip), v.length() > 70 ? v.substring(0, 67) + "..." : v);
				} catch (ReflectiveOperationException | RuntimeException e) {
					props.put(n.substring(skip), "(" + e + ")");
				}
			}
		}
		StringBuilder sb = new StringBuilder(channel.getClass().getSimpleName() + " " + channel.getName());
		props.forEach((k, v) -> sb.append("\n  ").append(k).append(" = ").append(v));
		return sb.toString();
	}
}
