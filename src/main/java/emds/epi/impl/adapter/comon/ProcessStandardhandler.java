package emds.epi.impl.adapter.comon;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.communicationengine.ChannelQOSLevel;
import emds.epi.decl.server.processengine.ErrorObject;
import emds.epi.decl.server.processengine.ProcessSignal;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.decl.server.processengine.dispatcher.EventPublisher;
import emds.epi.decl.server.processengine.dispatcher.FiredEvent;
import emds.epi.impl.context.RuntimeContextHandle;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Bridge of one inbound channel to the process engine. Asynchronous calls just publish the event;
 * synchronous calls publish it with a correlation id as context object and wait until the
 * process answers through {@link #signalReceivedData(ProcessSignal, String, VariableContainer)},
 * the timeout passes or the channel stops.
 */
public class ProcessStandardhandler {

	private static final Logger LOG = Logger.getLogger("emds.runtime");

	/**
	 * error code of the answer a waiting request gets when its channel stops
	 */
	public static final String ERROR_CHANNEL_STOPPED = "CHANNEL_STOPPED";

	/**
	 * name of the channel (logging and correlation ids)
	 */
	private final String channelName;

	/**
	 * true: the handler commits and closes the runtime context it is handed
	 */
	private final boolean manageContext;

	/**
	 * process engine dispatcher, assigned by the host
	 */
	private volatile EventPublisher publisher;

	/**
	 * synchronous calls waiting for their answer, by correlation id
	 */
	private final Map<String, Waiter> waiters = new ConcurrentHashMap<>();

	/**
	 * makes correlation ids unique within this handler
	 */
	private final AtomicLong sequence = new AtomicLong();

	/**
	 * makes correlation ids unique across handlers and restarts
	 */
	private final String instanceId = UUID.randomUUID().toString();

	/**
	 * @param channelName
	 *            name of the channel
	 * @param manageContext
	 *            true if the handler commits and closes the runtime context handed to the signal
	 *            methods (after publishing the event)
	 */
	public ProcessStandardhandler(String channelName, boolean manageContext) {
		this.channelName = channelName;
		this.manageContext = manageContext;
	}

	/**
	 * Assigns the dispatcher that starts processes for the events of this channel.
	 */
	public void assignEventPublisher(EventPublisher publisher) {
		this.publisher = publisher;
	}

	/**
	 * Publishes the event and returns; the process gives no answer.
	 *
	 * @param ctx
	 *            runtime context of the request, committed and closed after publishing
	 * @throws EpiBaseException
	 *             if no publisher is assigned or publishing fails (ctx is then left to the caller)
	 */
	public void signalAsynchronousMessage(RuntimeContextHandle ctx, FiredEvent event, ChannelQOSLevel qos)
			throws EpiBaseException {
		EventPublisher eventPublisher = getPublisher();
		event.setResponseExpected(false);
		eventPublisher.publishEvent(event, qos);
		finishContext(ctx);
	}

	/**
	 * Publishes the event as a synchronous call and waits for the process's answer.
	 *
	 * @param ctx
	 *            runtime context of the request, committed and closed after publishing (before
	 *            waiting, so the event is dispatched)
	 * @param timeoutMillis
	 *            maximum wait in ms; 0 (or less) waits until the answer comes or the channel stops
	 * @return the answer; ProcessSignal.TIMEOUT with empty data if none came in time
	 * @throws EpiBaseException
	 *             if no publisher is assigned, publishing fails or the wait is interrupted
	 */
	public SignalContainer signalSynchronousMessage(RuntimeContextHandle ctx, FiredEvent event, long timeoutMillis,
			ChannelQOSLevel qos) throws EpiBaseException {
		EventPublisher eventPublisher = getPublisher();
		String correlationId = channelName + "#" + instanceId + "#" + sequence.incrementAndGet();
		Waiter waiter = new Waiter();
		// registered before publishing: the answer may come before publishEvent returns
		waiters.put(correlationId, waiter);
		try {
			event.setContextObject(correlationId);
			event.setResponseExpected(true);
			eventPublisher.publishEvent(event, qos);
			finishContext(ctx);
		} catch (EpiBaseException | RuntimeException e) {
			waiters.remove(correlationId);
			throw e;
		}
		try {
			SignalContainer answer = waiter.await(timeoutMillis);
			if (answer == null) {
				LOG.log(Level.FINE, "channel {0}: no answer for {1} within {2} ms",
						new Object[] { channelName, correlationId, timeoutMillis });
				return new SignalContainer(ProcessSignal.TIMEOUT, new VariableContainer());
			}
			return answer;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new TechnicalException("Waiting for the process answer was interrupted (channel " + channelName + ")", e,
					true);
		} finally {
			waiters.remove(correlationId);
		}
	}

	/**
	 * Hands the answer of a process to the synchronous call waiting for it. An unknown or expired
	 * id is ignored.
	 *
	 * @param signal
	 *            the process's signal
	 * @param contextId
	 *            correlation id the event carried
	 * @param data
	 *            the process's variables
	 */
	public void signalReceivedData(ProcessSignal signal, String contextId, VariableContainer data) {
		Waiter waiter = contextId != null ? waiters.remove(contextId) : null;
		if (waiter == null) {
			LOG.log(Level.FINE, "channel {0}: answer {1} for unknown or expired call {2} ignored",
					new Object[] { channelName, signal, contextId });
			return;
		}
		waiter.release(new SignalContainer(signal, data));
	}

	/**
	 * Releases every waiting synchronous call with an ERROR answer (the channel stops) and clears
	 * the registry. Answers arriving later are ignored.
	 */
	public void signalStopOfInboundChannels() {
		List<Waiter> pending = new ArrayList<>();
		for (String id : new ArrayList<>(waiters.keySet())) {
			Waiter waiter = waiters.remove(id);
			if (waiter != null) {
				pending.add(waiter);
			}
		}
		for (Waiter waiter : pending) {
			VariableContainer data = new VariableContainer();
			data.setDefaultError(new ErrorObject(ERROR_CHANNEL_STOPPED, "Channel " + channelName
					+ " was stopped while waiting for the process"));
			waiter.release(new SignalContainer(ProcessSignal.ERROR, data));
		}
		if (!pending.isEmpty()) {
			LOG.log(Level.INFO, "channel {0} stopped: {1} waiting call(s) released",
					new Object[] { channelName, pending.size() });
		}
	}

	private EventPublisher getPublisher() throws TechnicalException {
		EventPublisher eventPublisher = publisher;
		if (eventPublisher == null) {
			throw new TechnicalException("No event publisher assigned to channel " + channelName, false);
		}
		return eventPublisher;
	}

	/**
	 * Commits and closes the context handed in (it is used only once).
	 */
	private void finishContext(RuntimeContextHandle ctx) throws EpiBaseException {
		if (manageContext && ctx != null) {
			ctx.commit();
			ctx.close();
		}
	}

	/**
	 * One waiting synchronous call.
	 */
	private static final class Waiter {

		private final CountDownLatch latch = new CountDownLatch(1);

		private volatile SignalContainer answer;

		void release(SignalContainer result) {
			answer = result;
			latch.countDown();
		}

		/**
		 * @return the answer, null on timeout
		 */
		SignalContainer await(long timeoutMillis) throws InterruptedException {
			if (timeoutMillis <= 0) {
				latch.await();
			} else if (!latch.await(timeoutMillis, TimeUnit.MILLISECONDS)) {
				return null;
			}
			return answer;
		}
	}
}
