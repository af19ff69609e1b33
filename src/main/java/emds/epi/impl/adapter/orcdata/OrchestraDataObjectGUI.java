/*
 * Editor form for the Orchestra data channel. It shows an authentication panel, a synchronous or
 * asynchronous mode chooser, and a parameter table limited to ALLOWED_TYPES, laid out as label and
 * component rows. readChannelState copies the config into these controls. writeChannelState copies
 * them back and prepares the default operation's interface from the edited parameters.
 * layoutComponents, readChannelState and writeChannelState all use the fields createComponents
 * sets, so it has to run before them.
 */
package emds.epi.impl.adapter.orcdata;

import com.jgoodies.forms.layout.FormLayout;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.graph.FormChannelEditor;
import emds.epi.graph.dialogs.PropertiesPanelDescriptor;
import emds.util.LocalizedStringRepository;
import emds.util.ServiceInterfaceUtil;
import emds.util.swing.AuthenticationPanel;
import emds.util.swing.JStringComboBox;
import emds.util.type.BaseType;
import emds.util.type.PropertyTypes;

public class OrchestraDataObjectGUI extends FormChannelEditor {

   private PropertiesPanelDescriptor propPanel;
   private AuthenticationPanel authPanel;
   private JStringComboBox synchronous;
   
   static final String MODE_SYNCHRON = "synchron";
   static final String MODE_ASYNCHRON = "asynchron";
   
   /**
    * These are the only property types the parameter table offers for channel parameters.
    */
   static final BaseType[] ALLOWED_TYPES = {
      PropertyTypes.BOOLEAN,
      PropertyTypes.STRING,
      PropertyTypes.MESSAGE,
      PropertyTypes.INT,
      PropertyTypes.LONG,
      PropertyTypes.DATE,
      PropertyTypes.DATETIME,
      PropertyTypes.DURATION,
      PropertyTypes.FLOAT,
      PropertyTypes.DOUBLE
   };
   
   
   protected FormLayout createFromLayout() {
      // The columns are a right-aligned label, a 4dlu gap, and a field that takes the spare width.
      // There are no fixed rows, because appendComponent adds them.
      return new FormLayout("right:pref, 4dlu, fill:pref:grow", "");
   }

   @Override
   protected void layoutComponents() {
      super.layoutComponents();
      appendComponent(LocalizedStringRepository.get("description.authentication_and_authorization"), authPanel);
      appendGap();
      appendComponent(LocalizedStringRepository.get("description.mode"), synchronous);
      appendGap();
      // The parameter table gets an empty label so it sits in the field column under the other
      // rows.
      appendComponent("", propPanel.getPanelComponent());
      appendGap();
   }

   @Override
   protected void createComponents() {
      super.createComponents();
      propPanel = new PropertiesPanelDescriptor(null, ALLOWED_TYPES, null, true);
      authPanel = new AuthenticationPanel();
      // The asynchronous mode is listed first.
      synchronous = new JStringComboBox(new String[] {MODE_ASYNCHRON, MODE_SYNCHRON});
   }

   @Override
   protected void readChannelState(boolean onInit) {
      super.readChannelState(onInit);
      OrchestraDataObjectConfig config = (OrchestraDataObjectConfig)channel;
      propPanel.setProperties(config.getParameters());
      authPanel.init(config.getAuthMethod(), scenario, config.getRoles(), config.getTrustedSigner(), 
            config.isCheckSignersAgainstTrustStore(), config.isAllowAnonymousAccess(), 
            config.isCheckCertificateValidity(), config.isCheckCertificateChain());
      // A boolean flag in the config maps onto one of the two mode strings.
      synchronous.setSelectedItem(config.isSynchronous() ? MODE_SYNCHRON : MODE_ASYNCHRON);
   }
   
   @Override
   protected void writeChannelState() throws EpiBaseException {
      super.writeChannelState();
      OrchestraDataObjectConfig config = (OrchestraDataObjectConfig)channel;
      // The edited parameter list replaces the configured one. It is the list the channel filters
      // in init.
      config.setParameters(propPanel.getProperties());
      config.setRoles(scenario, authPanel.getSelectedUsers());
      config.setAuthMethod(authPanel.getAuthMethod());
      config.setTrustedSigner(authPanel.getTrustedSigner());
      config.setCheckSignersAgainstTrustStore(authPanel.isCheckSignesAgainstTrustStore());
      config.setAllowAnonymousAccess(authPanel.isAnonymousAccess());
      config.setCheckCertificateChain(authPanel.isCheckCertificateChain());
      config.setCheckCertificateValidity(authPanel.isCheckCertificateValidity());
      config.setSynchronous(synchronous.getSelectedItem() == MODE_SYNCHRON);

      // fill initial abstract operation
      ServiceInterfaceUtil util = new ServiceInterfaceUtil(scenario);
      // The default operation is rebuilt from the same edited properties on every save.
      util.prepareInterface(config.getDefaultOperation(), propPanel.getProperties());
   }
}
