/*
 * Configuration for the Orchestra data channel. It adds a parameter list to the HTTP adapter base
 * settings and declares that it supports copying. copyState copies the base state and then gives
 * the target a list built by TypeHelper.cloneParameterList.
 */
package emds.epi.impl.adapter.orcdata;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.impl.adapter.http.inbound.HttpAdapterConfigBase;
import emds.util.type.Parameter;
import emds.util.type.TypeHelper;

import java.util.List;

public class OrchestraDataObjectConfig extends HttpAdapterConfigBase {

   private List<Parameter> parameters;
   
   public OrchestraDataObjectConfig(String processScenarioID, long id) {
      super(processScenarioID, id);
   }

   public boolean supportsCopy() {
      return true;
   }
   
   @Override
   public void copyState(ProcessScenario serviceInstance, Channel target) throws EpiBaseException {
      // The target must be an OrchestraDataObjectConfig, or this cast throws ClassCastException.
      OrchestraDataObjectConfig config = (OrchestraDataObjectConfig)target;
      super.copyState(serviceInstance, config);
      config.parameters = TypeHelper.cloneParameterList(this.parameters);
   }

   public List<Parameter> getParameters() {
      return parameters;
   }

   public void setParameters(List<Parameter> parameters) {
      // The list is stored as given. The channel filters it into input and output parameters in
      // init.
      this.parameters = parameters;
   }

   
}
