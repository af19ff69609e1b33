/* Stand-in for the integration server's channel instance contract (host API, not part of the adapters). */
package emds.epi.decl.server.communicationengine;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.server.communicationengine.data.AdapterState;

import javax.xml.namespace.QName;

/**
 * Runtime instance of a channel. The host calls setName, init, start, then uses it, and stop.
 */
public interface AdapterInstance {

	/** Called right after creation. */
	void setName(QName name);

	QName getName();

	void init(Channel channelConfig) throws EpiBaseException;

	void start() throws EpiBaseException;

	void stop() throws EpiBaseException;

	void reConfigure(Channel channelConfig) throws EpiBaseException;

	/** Clears the counters. */
	void resetAdapterState();

	/** @return the monitoring state */
	AdapterState getState();
}
