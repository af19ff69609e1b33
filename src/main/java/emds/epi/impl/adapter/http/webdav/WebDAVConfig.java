/*
 * Holds the settings of a WebDAV-style HTTP adapter channel: the HTML templates for generated
 * directory listings, the WebDAV, notification and base-path options, a list of sub-directories
 * and a set of roles. The template getters return built-in default markup whenever a template is
 * null. getBasePath picks one of three path schemes from basePathSetting, and the scenario-name
 * scheme reads the scenario through the PersistenceService. onCreation registers the channel's
 * default request interface, and copyState copies the settings onto another WebDAVConfig.
 */
package emds.epi.impl.adapter.http.webdav;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ServiceExchangePattern;
import emds.epi.decl.modell.security.Role;
import emds.epi.decl.server.baseservices.PersistenceService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.impl.adapter.http.inbound.HttpAdapterConfigBase;
import emds.util.LogHelper;
import emds.util.ServiceInterfaceUtil;
import emds.util.type.Parameter;
import emds.util.type.PropertyTypes;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class WebDAVConfig extends HttpAdapterConfigBase {

    static final String ROOT_DIR = "<ROOT>";

    /**
     * Each of the four template fields may be null, and its getter then returns built-in default
     * text, so an unset template still produces a listing.
     */
    private String htmlHeader;

    private String htmlFooter;

    private String memberLine;

    private String directoryLine;

    private boolean supportWebDAV;
    
    private String webdavCollection;

    private boolean sendNotification;

    /**
     * Starts as DEFAULT, so getBasePath uses the scenario-ID path until another setting is chosen.
     */
    private URISettings basePathSetting = URISettings.DEFAULT;

    /**
     * May be null. copyState then leaves the target's list as it was instead of clearing it.
     */
    private List<Directory> directories;

    private Set<Reference<Role>> deleteRole;

    public WebDAVConfig(String processScenarioID, long ID) {
        super(processScenarioID, ID);
        
    }
    
    @Override
    public void onCreation(ProcessScenario scenario) throws EpiBaseException {
        // Declares a default REQUEST interface named DEFAULT_INTERFACE with three INPUT
        // parameters. OPERATION is passed true in the fourth argument and HREF and MSG are passed
        // false.
        ServiceInterfaceUtil interfaceUtil = new ServiceInterfaceUtil(scenario);
        List<Parameter> params = new ArrayList<Parameter>();
        params.add(new Parameter("OPERATION", PropertyTypes.STRING, Parameter.UsagePattern.INPUT, true,
                "Displayname for this message"));
        params.add(new Parameter("HREF", PropertyTypes.STRING, Parameter.UsagePattern.INPUT, false,
                "Referenced Element"));
        params.add(new Parameter("MSG", PropertyTypes.MESSAGE, Parameter.UsagePattern.INPUT,
                false, "Message"));
        interfaceUtil.createDefaultServiceInterface(this,
                ServiceExchangePattern.REQUEST, "DEFAULT_INTERFACE", false, params);

    }

    public boolean supportsCopy() {
        // this can be copied
        return true;
    }

    @Override
    public void copyState(ProcessScenario scenario, Channel target)
            throws EpiBaseException {
        // The cast throws ClassCastException for any other channel type. The base class copies its
        // own state before the fields below are overwritten.
        WebDAVConfig targetConfig = (WebDAVConfig) target;
        super.copyState(scenario, targetConfig);
        targetConfig.htmlHeader = this.htmlHeader;
        targetConfig.htmlFooter = this.htmlFooter;
        targetConfig.memberLine = this.memberLine;
        targetConfig.directoryLine = this.directoryLine;
        targetConfig.supportWebDAV = this.supportWebDAV;
        targetConfig.webdavCollection = this.webdavCollection;
        targetConfig.sendNotification = this.sendNotification;
        targetConfig.basePathSetting = this.basePathSetting;
        // Each Directory is copied through clone() into a new list, so the target does not share
        // element objects with this config.
        if (this.directories != null) {
            targetConfig.directories = new ArrayList<Directory>(directories.size());
            for (Directory dir : directories) {
                targetConfig.directories.add(dir.clone());
            }
        }
    }

    /**
     * @return the htmlHeader
     */
    public String getHtmlHeader() {
        if (htmlHeader == null) {
            // The $(URI) placeholders appear in both the title and the heading. The last line lays
            // out the Name, Last modified, Size and Delete column headings.
            return "<HTML>\n<HEAD>\n  <TITLE>Index of $(URI)</TITLE>\n</HEAD>\n<BODY>\n<H1>Index of $(URI)</H1>\n<PRE>\nName                                               Last modified                Size              Delete\n\n<HR>\n";
        }
        return htmlHeader;
    }

    /**
     * @param htmlHeader
     *            the htmlHeader to set
     */
    public void setHtmlHeader(String htmlHeader) {
        this.htmlHeader = htmlHeader;
    }

    /**
     * @return the htmlFooter
     */
    public String getHtmlFooter() {
        if (htmlFooter == null) {
            return "</PRE>\n</BODY>\n</HTML>\n";
        }
        return htmlFooter;
    }

    /**
     * @param htmlFooter
     *            the htmlFooter to set
     */
    public void setHtmlFooter(String htmlFooter) {
        this.htmlFooter = htmlFooter;
    }

    public Set<Reference<Role>> getDeleteRole() {
        return deleteRole;
    }

    public void setDeleteRole(Set<Reference<Role>> deleteRole) {
        this.deleteRole = deleteRole;
    }

    /**
     * @return the memberLine
     */
    public String getMemberLine() {
        if (memberLine == null) {
            // The $(ENTRY.*) placeholders describe one file entry. The second link reuses the
            // entry URI with ?DEL appended.
            return "<A HREF=\"$(ENTRY.URI)\">$(ENTRY.NAME)</A> $(ENTRY.DATE) $(ENTRY.SIZE)"
                    + "   <A HREF=\"$(ENTRY.URI)?DEL\">Delete</A>\n";
        }
        return memberLine;
    }

    /**
     * @param memberLine
     *            the memberLine to set
     */
    public void setMemberLine(String memberLine) {
        this.memberLine = memberLine;
    }

    /**
     * @return the supportWebDAV
     */
    public boolean isSupportWebDAV() {
        return supportWebDAV;
    }

    /**
     * @param supportWebDAV
     *            the supportWebDAV to set
     */
    public void setSupportWebDAV(boolean supportWebDAV) {
        this.supportWebDAV = supportWebDAV;
    }

    @Override
    public String getBasePath() {
        // Any constant without its own case falls through to the default scenario-ID path.
        switch (basePathSetting) {
        case DEFAULT:
            return getDefaultBasePath();
        case SCENARIONAME:
            return getBasePathFromScenarioName();

        case COLLECTIONNAME:
            return getBasePathFromCollectionName();
        default:
            return getDefaultBasePath();
        }
        
    }

    private String getDefaultBasePath() {
        // Hyphens become underscores and the channel ID is appended. For example, scenario ID
        // "ab-cd" with ID 7 gives "/ab_cd_7".
        return "/" + this.getProcessScenarioID().replace("-", "_") + "_" + this.getID();
    }
    
    

    private String getBasePathFromCollectionName() {
        // Uses the configured collection name as the single path segment.
        return "/" + getWebdavCollection();
    }

    private String getBasePathFromScenarioName() {
        // The default path is computed first, so any failure below still returns a usable path.
        String path = getDefaultBasePath();
        try{
            // The service is looked up and the scenario is read again on every call. Nothing is
            // cached.
            PersistenceService service = ServiceRegistry.getServiceInstance("PersistenceService", PersistenceService.class);
            ProcessScenarioReader scenario = service.getProcessScenarioReader(this.getProcessScenarioID());
            path = "/" + scenario.getName();
        }catch(Exception e){
            LogHelper.logError("Failed to get process scenario", e);
        }
        return path;
    }

    @Override
    public String getContextPath() {
        return "";
    }

    /**
     * @return the webdavCollection
     */
    public String getWebdavCollection() {
        return webdavCollection;
    }

    /**
     * @param directoryName
     *            the webdavCollection to set
     */
    public void setWebdavCollection(String directoryName) {
        this.webdavCollection = directoryName;
    }

    /**
     * @return the sendNotification
     */
    public boolean isSendNotification() {
        return sendNotification;
    }

    /**
     * @param sendNotification
     *            the sendNotification to set
     */
    public void setSendNotification(boolean sendNotification) {
        this.sendNotification = sendNotification;
    }

    /**
     * @return the directories
     */
    public List<Directory> getDirectories() {
        return directories;
    }

    /**
     * @param directories
     *            the directories to set
     */
    public void setDirectories(List<Directory> directories) {
        this.directories = directories;
    }

    /**
     * @param directoryLine
     *            the directoryLine to set
     */
    public void setDirectoryLine(String directoryLine) {
        this.directoryLine = directoryLine;
    }

    /**
     * @return the directoryLine
     */
    public String getDirectoryLine() {
        if (directoryLine == null) {
            // Directory entries show only a link and name, without date, size or delete link.
            return "<A HREF=\"$(ENTRY.URI)\">$(ENTRY.NAME)</A>\n";
        }
        return directoryLine;
    }

    public URISettings getBasePathSetting() {
        return basePathSetting;
    }

    public void setBasePathSetting(URISettings basePathSetting) {
        this.basePathSetting = basePathSetting;
    }

}
