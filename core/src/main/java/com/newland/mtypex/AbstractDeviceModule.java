/*
 * Gives each device module blocking command calls that pass straight to its owning device, plus a
 * background path. On that path the command runs on a shared pool thread, and its interim
 * notifications and final answer are each converted on a per-call single thread and handed to the
 * listener. A failure in the background is wrapped as a response, so the converter sees it instead
 * of the caller. checkResponse turns that response back into the exception.
 */
package com.newland.mtypex;

import android.os.Handler;

import com.newland.mtype.Module;
import com.newland.mtype.event.DeviceEvent;
import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtypex.comm.CommChannel;
import com.newland.mtypex.command.CommandResponse;
import com.newland.mtypex.command.DeviceCommand;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Base of the device's modules: runs their commands on the owning device, blocking or in the
 * background with the converted answer handed to a listener.
 */
public abstract class AbstractDeviceModule implements Module, CommandInvoker {

	/**
	 * Daemon threads, so pending background commands never keep the process alive.
	 */
	private static final ThreadFactory DAEMON = new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "module-async");
			t.setDaemon(true);
			return t;
		}
	};
	/**
	 * One pool for all modules; idle threads are reused and new ones made as needed.
	 */
	private static final ExecutorService ASYNC = Executors.newCachedThreadPool(DAEMON);

	/** The failure of a command run in the background, handed to the converter. */
	private static class FailedResponse extends CommandResponse {
		/**
		 * Carries the RuntimeException so it can pass through the converter as if it were an
		 * answer.
		 */
		private final RuntimeException error;

		FailedResponse(RuntimeException error) {
			this.error = error;
		}
	}

	private final BaseDevice owner;

	public AbstractDeviceModule(BaseDevice owner) {
		this.owner = owner;
	}

	public BaseDevice getOwner() {
		return owner;
	}

	protected <R extends CommandResponse> R execute(DeviceCommand<R> command) {
		return owner.execute(command);
	}

	protected <R extends CommandResponse> R executeWithTimeout(DeviceCommand<R> command, long timeout, TimeUnit unit) {
		return owner.executeWithTimeout(command, timeout, unit);
	}

	/**
	 * Runs the command off the caller's thread; each interim notification and the final answer
	 * go in order through the converter to the listener, on the listener's UI handler when it
	 * gives one, and never on the link's reader thread.
	 */
	protected <E extends DeviceEvent> void executeAsync(final DeviceCommand<?> command, final long timeout,
			final TimeUnit unit, final DeviceEventListener<E> listener, final EventConverter converter) {
		executeAsync(command, timeout, unit, listener, converter, true);
	}

	/** As above; without notifications only the final answer reaches a converter that takes no other. */
	protected <E extends DeviceEvent> void executeAsync(final DeviceCommand<?> command, final long timeout,
			final TimeUnit unit, final DeviceEventListener<E> listener, final EventConverter converter,
			boolean notifications) {
		// A fresh single-thread executor per call keeps notifications and the final answer in
		// arrival order and off the pool and reader threads.
		final ExecutorService events = Executors.newSingleThreadExecutor(DAEMON);
		// Null tells the channel that nobody listens, so interim frames are dropped there.
		final CommChannel.NotificationListener interim = !notifications ? null : new CommChannel.NotificationListener() {
			@Override
			public void onNotification(CommandResponse notification) {
				convertAndDeliver(events, listener, converter, notification);
			}
		};
		ASYNC.execute(new Runnable() {
			@Override
			public void run() {
				CommandResponse response;
				try {
					// A cancelled command yields null here, and that null is passed on for the
					// converter to report.
					response = owner.executeWithTimeout(command, timeout, unit, interim);
				} catch (RuntimeException e) {
					// A failure is still converted and delivered, so the listener hears of
					// failures too.
					response = new FailedResponse(e);
				}
				convertAndDeliver(events, listener, converter, response);
				// Shutdown lets the queued conversions finish and then ends this call's event
				// thread.
				events.shutdown();
			}
		});
	}

	private static <E extends DeviceEvent> void convertAndDeliver(ExecutorService events,
			final DeviceEventListener<E> listener, final EventConverter converter, final CommandResponse response) {
		events.execute(new Runnable() {
			@Override
			public void run() {
				deliver(listener, converter.toDeviceEvent(response));
			}
		});
	}

	/** Hands the event to the listener, through its UI handler when it gives one. */
	@SuppressWarnings("unchecked")
	public static <E extends DeviceEvent> void deliver(final DeviceEventListener<E> listener, final DeviceEvent event) {
		if (listener == null) {
			return;
		}
		// Without a UI handler the listener runs on the calling thread; with one, the event is
		// posted and the handler passed along.
		final Handler handler = listener.getUIHandler();
		if (handler == null) {
			listener.onEvent((E) event, null);
		} else {
			handler.post(new Runnable() {
				@Override
				public void run() {
					listener.onEvent((E) event, handler);
				}
			});
		}
	}

	/** Throws the failure a background command ended with; otherwise gives the answer back. */
	protected CommandResponse checkResponse(CommandResponse response) {
		// Meant for converters: a background failure is rethrown there, and any other answer, null
		// included, comes back.
		if (response instanceof FailedResponse) {
			throw ((FailedResponse) response).error;
		}
		return response;
	}
}
