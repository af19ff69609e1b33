/* Stand-in for the integration server's alias resolver (host API, not part of the adapters): turns name
 * based references into the references of the scenario elements they name. */
package emds.epi.impl.modell;

import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;

import java.util.List;
import java.util.Set;

/**
 * Resolves {@link NamedReference}s into the {@link Reference}s of the scenario's elements of that type
 * and name.
 */
public class AliasResolver {

	private AliasResolver() {
	}

	/**
	 * Appends the references of all elements of the type whose name is the reference's name. A null
	 * reference or a reference to another scenario adds nothing.
	 */
	public static <T> void resolveAlias(ProcessScenarioReader scenario, Class<T> type, NamedReference<T> ref,
			List<Reference<?>> referenceList) {
		if (scenario == null || ref == null || ref.getName() == null) {
			return;
		}
		if (ref.getScenarioID() != null && !ref.getScenarioID().equals(scenario.getID())) {
			return;
		}
		for (Reference<T> element : scenario.getElements(type)) {
			if (ref.getName().equals(element.getName())) {
				referenceList.add(element);
			}
		}
	}

	/**
	 * {@link #resolveAlias} for every reference of the set (null adds nothing).
	 */
	public static <T> void resolveAliases(ProcessScenarioReader scenario, Class<T> type, Set<NamedReference<T>> refs,
			List<Reference<?>> referenceList) {
		if (refs == null) {
			return;
		}
		for (NamedReference<T> ref : refs) {
			resolveAlias(scenario, type, ref, referenceList);
		}
	}
}
