/*
 * Provides the Swing form that edits a WebDAVConfig channel. createComponents builds the widgets,
 * and layoutComponents arranges them into sections for authentication, options, naming,
 * sub-directories and the three collapsible HTML-template panes. readChannelState copies the
 * config into the widgets, and on first initialisation it fills the template areas with default
 * markup. writeChannelState copies every widget value back into the config. The sub-directory
 * table is backed by a DirectoryTableModell whose role column is edited through a combo box of the
 * scenario's roles.
 */
package emds.epi.impl.adapter.http.webdav;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.security.Role;
import emds.epi.graph.FormChannelEditor;
import emds.util.LocalizedStringRepository;
import emds.util.swing.AuthenticationPanel;
import emds.util.swing.EmptyCellRenderer;
import emds.util.swing.JXFormTaskPane;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import org.jdesktop.swingx.JXTable;

public class WebDAVEditor extends FormChannelEditor {

    private JXFormTaskPane htmlHeaderPane;

    private JTextArea htmlHeader;

    private JScrollPane headerScroll;

    private JCheckBox enableWebDav;

    private JCheckBox allowNotification;

    private JCheckBox allowSuperUser;

    private JTextField collectionName;

    private JXFormTaskPane htmlFooterPane;

    private JTextArea htmlFooter;

    private JScrollPane footerScroll;

    private JXFormTaskPane htmlLinePane;

    private JTextArea lineEntryHtml;

    private JScrollPane entryScroll;

    private JTextArea collEntryHtml;

    private JScrollPane collEntryScroll;

    private JXTable directoryTable;

    /**
     * Receives the config's directory list in readChannelState and hands its list back in
     * writeChannelState.
     */
    private DirectoryTableModell directoryModell;

    private AuthenticationPanel authPanel;

    /**
     * Shared editor for the role column, and its items are replaced by initSecurityRoles on every
     * state read.
     */
    private JComboBox comboBox;

    private JComboBox basePathBox;

    @Override
    protected void createComponents() {
        super.createComponents();
        enableWebDav = new JCheckBox(LocalizedStringRepository
                .get("container.enable_webdav_protocol"));
        allowNotification = new JCheckBox(LocalizedStringRepository
                .get("container.send_process_event_on_client_operation"));
        allowSuperUser = new JCheckBox(LocalizedStringRepository
                .get("container.allow_super_user_access_at_runtime"));

        htmlHeaderPane = new JXFormTaskPane();

        htmlFooterPane = new JXFormTaskPane();
        htmlLinePane = new JXFormTaskPane();

        collectionName = new JTextField(10);

        directoryModell = new DirectoryTableModell();
        directoryTable = new JXTable(directoryModell);
        // Single selection means the Delete key always acts on exactly one row.
        directoryTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        directoryTable.setVisibleRowCount(5);
        directoryTable.setHorizontalScrollEnabled(true);

        htmlHeader = new JTextArea(8, 10);
        headerScroll = new JScrollPane(htmlHeader);
        lineEntryHtml = new JTextArea(2, 10);
        entryScroll = new JScrollPane(lineEntryHtml);
        htmlFooter = new JTextArea(8, 10);
        footerScroll = new JScrollPane(htmlFooter);
        collEntryHtml = new JTextArea(2, 10);
        collEntryScroll = new JScrollPane(collEntryHtml);
        comboBox = new JComboBox();
        TableColumnModel columnModel = directoryTable.getColumnModel();
        // Column 0 gets an EmptyCellRenderer, and column 1 is edited with the role combo box.
        columnModel.getColumn(0).setCellRenderer(new EmptyCellRenderer());
        TableColumn roleColumn = columnModel.getColumn(1);
        roleColumn.setCellEditor(new DefaultCellEditor(comboBox));

        authPanel = new AuthenticationPanel();
        
        // Offers every URISettings constant, and writeChannelState casts the selected item back to
        // URISettings.
        basePathBox = new JComboBox(URISettings.values());
    }

    /**
     * Loads each Role reference of the current scenario into a full Role object, so the combo box
     * shows Role instances rather than references. It needs the scenario field, which is why it
     * runs at the end of readChannelState.
     */
    private void initSecurityRoles() {
        List<Role> allRoles = new ArrayList<Role>();
        for (Reference<Role> roleRef : scenario.getElements(Role.class)) {
            allRoles.add(scenario.<Role>load(roleRef));
        }

        comboBox.setModel(new DefaultComboBoxModel(allRoles.toArray()));
    }

    @Override
    protected void layoutComponents() {
        super.layoutComponents();
        // Puts the three checkboxes on one row, separated by 10-pixel struts.
        Box box = Box.createHorizontalBox();
        this.appendComponent(LocalizedStringRepository.get("description.authentication_and_authorization"),
                authPanel);
        box.add(enableWebDav);
        box.add(Box.createHorizontalStrut(10));
        box.add(allowNotification);
        box.add(Box.createHorizontalStrut(10));

        box.add(allowSuperUser);

        appendComponent("", box);
        appendSeparator(LocalizedStringRepository.get("description.messagelist_settings"));
        appendComponent(LocalizedStringRepository.get("description.name"), collectionName);
        appendComponent(LocalizedStringRepository.get("description.basepath"), basePathBox);
        appendSeparator(LocalizedStringRepository.get("description.sub_directories"));

        appendComponent("", new JScrollPane(directoryTable));

        appendSeparator(LocalizedStringRepository.get("description.directory_listing"));
        htmlHeaderPane.setTitle(LocalizedStringRepository
                .get("description.html-header_(describe_the_header_of_the_generated_dictionary)"));
        htmlHeaderPane.appendComponent(LocalizedStringRepository.get("description.header"),
                headerScroll);
        htmlHeaderPane.setCollapsed(true);

        htmlLinePane.setTitle(LocalizedStringRepository.get("description.entry_(describe_on_line_per_member)"));
        htmlLinePane.appendComponent(LocalizedStringRepository.get("description.file_entry"),
                entryScroll);
        htmlLinePane.setCollapsed(true);
        htmlLinePane.appendComponent(LocalizedStringRepository.get("description.directory_entry"),
                collEntryScroll);

        htmlFooterPane.setTitle(LocalizedStringRepository
                .get("description.html-footer_(describe_the_footer_of_the_generated_dictionary"));
        htmlFooterPane
                .appendComponent(LocalizedStringRepository.get("description.footer"), footerScroll);
        htmlFooterPane.setCollapsed(true);

        // Keeps the role column between 60 and 240 pixels wide, preferring 120.
        directoryTable.getColumn(1).setMaxWidth(240);
        directoryTable.getColumn(1).setPreferredWidth(120);
        directoryTable.getColumn(1).setMinWidth(60);

        // Fixes columns 2 to 5 at 60 pixels. This assumes the model has at least six columns.
        for (int i = 2; i < 6; i++) {
            directoryTable.getColumn(i).setMaxWidth(60);
            directoryTable.getColumn(i).setMinWidth(60);
        }
        // With sorting off, view rows match model rows, so deleteCurrentDirectory can pass the
        // selected view index straight to the model.
        directoryTable.setSortable(false);

        appendComponent("", htmlHeaderPane);
        appendComponent("", htmlLinePane);
        appendComponent("", htmlFooterPane);

        directoryTable.addKeyListener(new KeyAdapter() {

            @Override
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_DELETE) {
                    // Consuming the event stops the table from handling the Delete key any
                    // further.
                    deleteCurrentDirectory();
                    e.consume();
                }
            }

        });

    }

    private void deleteCurrentDirectory() {
        // Row 0 can never be deleted. No selection returns -1, so that case is ignored as well.
        if (directoryTable.getSelectedRow() >= 1) {
            directoryModell.deleteEntry(directoryTable.getSelectedRow());
        }
    }

    @Override
    protected void readChannelState(boolean onInit) {
        super.readChannelState(onInit);
        WebDAVConfig webDav = (WebDAVConfig) channel;

        if (onInit) {
            // On first initialisation the template areas get the same text the config getters
            // return for null. The WebDAV checkbox is left unchanged in this case.
            htmlHeader
                    .setText("<HTML>\n<HEAD>\n  <TITLE>Index of $(URI)</TITLE>\n</HEAD>\n<BODY>\n<H1>Index of $(URI)</H1>\n<PRE>\nName                                               Last modified                Size              Delete\n\n<HR>\n");
            lineEntryHtml
                    .setText("<A HREF=\"$(ENTRY.URI)\">$(ENTRY.NAME)</A> $(ENTRY.DATE) $(ENTRY.SIZE)   <A "
                            + "HREF=\"$(ENTRY.URI)?DEL\">Delete</A>\n");
            htmlFooter.setText("</PRE>\n</BODY>\n</HTML>\n");
            collEntryHtml.setText("<A HREF=\"$(ENTRY.URI)\">$(ENTRY.NAME)</A>\n");
        } else {
            htmlHeader.setText(webDav.getHtmlHeader());

            lineEntryHtml.setText(webDav.getMemberLine());
            htmlFooter.setText(webDav.getHtmlFooter());
            enableWebDav.setSelected(webDav.isSupportWebDAV());
            collEntryHtml.setText(webDav.getDirectoryLine());
        }
        // When no collection name is stored, the channel name is shown, and writeChannelState then
        // saves it as the collection name.
        String directoryName = webDav.getWebdavCollection();
        if (directoryName != null) {
            collectionName.setText(webDav.getWebdavCollection());
        } else {
            collectionName.setText(channel.getName());
        }
        // The model receives the config's list as returned, which may be null.
        directoryModell.setDataList(webDav.getDirectories());
        allowNotification.setSelected(webDav.isSendNotification());

        // Passes the authentication settings of the base config to the panel in one call.
        authPanel.init(webDav.getAuthMethod(), scenario, webDav.getRoles(), webDav
                .getTrustedSigner(), webDav.isCheckSignersAgainstTrustStore(), webDav
                .isAllowAnonymousAccess(), webDav.isCheckCertificateValidity(), webDav
                .isCheckCertificateChain());
        allowSuperUser.setSelected(webDav.isAllowSuperUser());
        basePathBox.setSelectedItem(webDav.getBasePathSetting());
        initSecurityRoles();
    }

    @Override
    protected void writeChannelState() throws EpiBaseException {
        super.writeChannelState();
        WebDAVConfig webDav = (WebDAVConfig) channel;
        webDav.setHtmlFooter(htmlFooter.getText());
        webDav.setHtmlHeader(htmlHeader.getText());
        webDav.setMemberLine(lineEntryHtml.getText());
        webDav.setSupportWebDAV(enableWebDav.isSelected());
        // The field text is stored as-is, including an empty string.
        webDav.setWebdavCollection(collectionName.getText());
        webDav.setSendNotification(allowNotification.isSelected());
        // Stores the model's current list, including any rows deleted with the Delete key.
        webDav.setDirectories(directoryModell.getDataList());

        webDav.setDirectoryLine(collEntryHtml.getText());
        webDav.setAuthMethod(authPanel.getAuthMethod());
        webDav.setTrustedSigner(authPanel.getTrustedSigner());
        webDav.setCheckSignersAgainstTrustStore(authPanel.isCheckSignesAgainstTrustStore());
        webDav.setAllowAnonymousAccess(authPanel.isAnonymousAccess());
        webDav.setCheckCertificateChain(authPanel.isCheckCertificateChain());
        webDav.setCheckCertificateValidity(authPanel.isCheckCertificateValidity());
        // Roles are taken from the users selected in the authentication panel and resolved against
        // the scenario.
        webDav.setRoles(scenario, authPanel.getSelectedUsers());
        webDav.setAllowSuperUser(allowSuperUser.isSelected());
        webDav.setBasePathSetting((URISettings) basePathBox.getSelectedItem());
    }

}
