/* Stand-in for the integration server's adapter monitoring row (host API, not part of the adapters). */
package emds.epi.decl.server.communicationengine.data;

import java.io.Serializable;

/**
 * One monitoring detail of a channel: group, name and value.
 */
public class AdapterDetailInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String group;
	private final String name;
	private final Object value;

	public AdapterDetailInfo(String group, String name, Object value) {
		this.group = group;
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public Object getValue() {
		return value;
	}

	@Override
	public String toString() {
		return group + "/" + name + "=" + value;
	}
}
