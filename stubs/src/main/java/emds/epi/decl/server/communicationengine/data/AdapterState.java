/* Stand-in for the integration server's adapter state (host API, not part of the adapters). */
package emds.epi.decl.server.communicationengine.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Monitoring state of a channel: 1 running, 0 stopped, the last error and the details.
 */
public class AdapterState implements Serializable {

	private static final long serialVersionUID = 1L;

	private int adapterState;
	private String lastError;
	private List<AdapterDetailInfo> detailInfo = new ArrayList<>();

	public AdapterState() {
	}

	public void setAdapterState(int adapterState) {
		this.adapterState = adapterState;
	}

	/**
	 * @return 1 running, 0 stopped
	 */
	public int getAdapterState() {
		return adapterState;
	}

	public void setLastError(String lastError) {
		this.lastError = lastError;
	}

	public void setDetailInfo(List<AdapterDetailInfo> detailInfo) {
		this.detailInfo = detailInfo != null ? new ArrayList<>(detailInfo) : new ArrayList<>();
	}

	public List<AdapterDetailInfo> getDetailInfo() {
		return Collections.unmodifiableList(detailInfo);
	}

	/**
	 * @return the value of the first detail with that name, null if there is none
	 */
	public Object getDetail(String name) {
		for (AdapterDetailInfo info : detailInfo) {
			if (info.getName().equals(name)) {
				return info.getValue();
			}
		}
		return null;
	}

	@Override
	public String toString() {
		return "AdapterState[" + (adapterState == 1 ? "running" : "stopped") + (lastError != null ? ", error=" + lastError : "")
				+ ", " + detailInfo + "]";
	}
}
