/* Stand-in for the integration server's inbound stream filter step (host API, not part of the adapters). */
package emds.epi.decl.server.communicationengine;

/**
 * A filter step applied to an inbound stream (the adapters pass empty lists).
 */
public interface InboundStreamStep {
}
