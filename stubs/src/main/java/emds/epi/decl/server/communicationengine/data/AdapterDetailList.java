/* Stand-in for the integration server's adapter detail collector (host API, not part of the adapters). */
package emds.epi.decl.server.communicationengine.data;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects monitoring details in insertion order (names may repeat, e.g. "URL").
 */
public class AdapterDetailList {

	private final List<AdapterDetailInfo> data = new ArrayList<>();

	public AdapterDetailList() {
	}

	public void addAdapterDetail(String group, String name, Object value) {
		data.add(new AdapterDetailInfo(group, name, value));
	}

	/**
	 * @return the details collected (live list)
	 */
	public List<AdapterDetailInfo> getData() {
		return data;
	}
}
