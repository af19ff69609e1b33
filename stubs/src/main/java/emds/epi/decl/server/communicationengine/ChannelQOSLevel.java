/* Stand-in for the integration server's channel quality-of-service level (host API, not part of the adapters). */
package emds.epi.decl.server.communicationengine;

import emds.epi.decl.common.QualityOfService;

import java.io.Serializable;

/**
 * Quality of service a channel has to provide: the maximum of all the levels it was given.
 * A new level is VOLATILE without mass-data optimisation.
 */
public class ChannelQOSLevel implements Serializable {

	private static final long serialVersionUID = 1L;

	private QualityOfService qos = QualityOfService.VOLATILE;
	private boolean optimizeForMassdata;

	public ChannelQOSLevel() {
	}

	/**
	 * Raises this level in place to the maximum of both.
	 */
	public void combine(ChannelQOSLevel other) {
		if (other == null) {
			return;
		}
		synchronized (this) {
			if (rank(other.qos) > rank(qos)) {
				qos = other.qos;
			}
			optimizeForMassdata |= other.optimizeForMassdata;
		}
	}

	private static int rank(QualityOfService q) {
		if (q == null) {
			return -1;
		}
		// PERSISTENT is the strongest level whatever the enum order is
		return q == QualityOfService.PERSISTENT ? Integer.MAX_VALUE : q.ordinal();
	}

	public QualityOfService getQos() {
		return qos;
	}

	public boolean isOptimizeForMassdata() {
		return optimizeForMassdata;
	}

	@Override
	public String toString() {
		return "ChannelQOSLevel[" + qos + (optimizeForMassdata ? ", massdata" : "") + "]";
	}
}
