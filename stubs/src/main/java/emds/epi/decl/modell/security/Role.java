/* Stand-in for the integration server's role element (host API, not part of the adapters): a named role of
 * a scenario; users holding a role of that name may call channels that allow it. */
package emds.epi.decl.modell.security;

import emds.epi.decl.modell.ModelElement;
import emds.epi.decl.modell.NamedReference;

/**
 * Role of a scenario. Its name is what the security checks compare.
 */
public class Role extends ModelElement {

	private static final long serialVersionUID = 1L;

	public Role() {
	}

	public Role(String name) {
		this.name = name;
	}

	@SuppressWarnings("unchecked")
	@Override
	public NamedReference<Role> getNamedReference() {
		return (NamedReference<Role>) super.getNamedReference();
	}
}
