package emds.epi.impl.adapter.comon;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.Channel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.namespace.QName;

/**
 * Keeps one {@link KpiChannelManager} per channel (by its qualified name), so the counters
 * survive re-initialisation and reconfiguration.
 */
public final class KpiChannelFactory {

	private static final Map<QName, KpiChannelManager> MANAGERS = new ConcurrentHashMap<>();

	private KpiChannelFactory() {
	}

	/**
	 * @return the manager of the channel, created on first use
	 * @throws EpiBaseException
	 *             if the channel is null or has no qualified name
	 */
	public static KpiChannelManager getOrInit(Channel channel) throws EpiBaseException {
		QName key = channel != null ? channel.getQualifiedName() : null;
		if (key == null) {
			throw new TechnicalException("KPI management needs a channel with a qualified name", false);
		}
		return MANAGERS.computeIfAbsent(key, k -> new KpiChannelManager());
	}
}
