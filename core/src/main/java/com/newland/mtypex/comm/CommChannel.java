/*
 * Runs commands over a device link one at a time and matches incoming frames to them. execute
 * sends a command under runLock and waits on stateLock until one of four things happens: dispatch
 * hands over the final answer, a cancel arrives, the link closes, or time runs out. Interim
 * notifications go to the caller's listener and event frames to the event listener. A separate
 * daemon thread checks an idle link through the policy and closes it after too many failed checks
 * in a row.
 */
package com.newland.mtypex.comm;

import com.newland.mtype.DeviceRTException;
import com.newland.mtype.ProcessTimeoutException;
import com.newland.mtypex.command.CancelableCommand;
import com.newland.mtypex.command.CommandResponse;
import com.newland.mtypex.command.DeviceCommand;
import com.newland.mtypex.connector.DeviceConnection;
import com.newland.mtypex.transport.DeviceTransport;

import java.io.IOException;
import java.util.Arrays;

/**
 * Runs one command at a time over a link, as its {@link CommPolicy} says: a reset after the link
 * opens, a link check when the link has been idle, retries of a failed check before the link is
 * given up.
 */
public class CommChannel implements CommController {

	/** Hears the interim notifications of a running command. */
	public interface NotificationListener {
		void onNotification(CommandResponse notification);
	}

	/** Hears the end of the link. */
	public interface CloseListener {
		void onClosed();
	}

	/** Hears the events the device reports while no command runs. */
	public interface EventListener {
		void onDeviceEvent(byte[] data);
	}

	private final DeviceConnection connection;
	private final DeviceTransport transport;
	private final CommPolicy policy;
	/**
	 * Held for a whole command run and for each link check, so only one of them uses the link at a
	 * time.
	 */
	private final Object runLock = new Object();
	/**
	 * Guards running, answer, notificationListener and cancelled, and is the monitor the waiting
	 * execute sleeps on.
	 */
	private final Object stateLock = new Object();
	/**
	 * The command waiting for an answer; null between commands, so frames arriving then are
	 * dropped.
	 */
	private DeviceCommand<?> running;
	/**
	 * The final answer frame set by dispatch; null until it arrives.
	 */
	private DeviceTransport.Frame answer;
	private NotificationListener notificationListener;
	/**
	 * Set by cancelRunning and cleared when a new command is sent.
	 */
	private boolean cancelled;
	private volatile CloseListener closeListener;
	private volatile EventListener eventListener;
	/**
	 * Time of the last frame sent or received; the link check waits until it is older than the
	 * idle timeout.
	 */
	private volatile long lastActive = System.currentTimeMillis();

	public CommChannel(DeviceConnection connection, CommPolicy policy) {
		this.connection = connection;
		this.transport = connection.getTransport();
		this.policy = policy;
		connection.setFrameListener(new DeviceConnection.FrameListener() {
			@Override
			public void onFrame(DeviceTransport.Frame frame) {
				dispatch(frame);
			}

			@Override
			public void onClosed() {
				// Wakes a waiting execute so it sees the closed link and fails instead of waiting
				// out its timeout.
				synchronized (stateLock) {
					stateLock.notifyAll();
				}
				CloseListener l = closeListener;
				if (l != null) {
					l.onClosed();
				}
			}
		});
	}

	/** Resets the device if the policy asks for it and starts the idle link check. */
	public void open() throws Exception {
		// The reset runs before the check thread starts, so the two never overlap.
		if (policy != null && policy.isResetEnabled()) {
			policy.reset(this);
		}
		if (policy != null && policy.isCheckEnabled()) {
			Thread checker = new Thread(new Runnable() {
				@Override
				public void run() {
					checkLoop();
				}
			}, "link-check");
			checker.setDaemon(true);
			checker.start();
		}
	}

	private void checkLoop() {
		int failures = 0;
		while (isAlive()) {
			try {
				// At least 1 ms between polls, even with a zero interval.
				Thread.sleep(Math.max(1, policy.getPollInterval()));
			} catch (InterruptedException e) {
				return;
			}
			if (System.currentTimeMillis() - lastActive < policy.getIdleTimeout()) {
				continue;
			}
			int status;
			synchronized (runLock) {
				// Checked again under runLock, since a command may have run while this thread
				// waited for the lock.
				if (!isAlive() || System.currentTimeMillis() - lastActive < policy.getIdleTimeout()) {
					continue;
				}
				try {
					status = policy.checkConnection(this);
				} catch (Exception e) {
					// A check that throws counts as a failed one.
					status = -1;
				}
			}
			// Only consecutive failures count: with maxRetries 2 the third failure in a row closes
			// the link, and any other status resets the count.
			if (status == -1 && ++failures > policy.getMaxRetries()) {
				close();
				return;
			} else if (status != -1) {
				failures = 0;
			}
		}
	}

	public void setCloseListener(CloseListener closeListener) {
		this.closeListener = closeListener;
	}

	public void setEventListener(EventListener eventListener) {
		this.eventListener = eventListener;
	}

	private void dispatch(DeviceTransport.Frame frame) {
		// Any frame, events included, counts as activity and delays the next link check.
		lastActive = System.currentTimeMillis();
		if (frame.getCode() == DeviceTransport.EVENT_CODE) {
			EventListener l = eventListener;
			if (l != null) {
				l.onDeviceEvent(frame.getData());
			}
			return;
		}
		synchronized (stateLock) {
			// Frames whose code differs from the running command's code are dropped too.
			if (running == null || running.getCode() != frame.getCode()) {
				return; // an answer nobody waits for, e.g. of a cancelled command
			}
			if (isNotification(frame)) { // never the final answer, dropped when nobody listens
				final NotificationListener l = notificationListener;
				try {
					if (l != null) {
						l.onNotification(running.decodeNotification(body(frame)));
					}
				} catch (Exception e) {
					// a notification that cannot be read does not end the command
				}
				return;
			}
			// Only a final answer wakes the waiting execute.
			answer = frame;
			stateLock.notifyAll();
		}
	}

	private static boolean isNotification(DeviceTransport.Frame frame) {
		return DeviceTransport.NOTIFY.equals(answerCode(frame));
	}

	private static String answerCode(DeviceTransport.Frame frame) {
		byte[] d = frame.getData();
		// The first two data bytes read as text give the answer code; shorter data matches no
		// known code and ends as a DeviceRTException with code -1.
		return d.length < 2 ? "" : new String(d, 0, 2);
	}

	private static byte[] body(DeviceTransport.Frame frame) {
		byte[] d = frame.getData();
		// The body is everything after the two-byte code.
		return d.length < 2 ? new byte[0] : Arrays.copyOfRange(d, 2, d.length);
	}

	@Override
	public <R extends CommandResponse> R execute(DeviceCommand<R> command, long timeout) throws Exception {
		return execute(command, timeout, null);
	}

	/**
	 * Sends the command and waits up to timeout milliseconds for its final answer. A cancelled
	 * command gives null, an error answer DeviceRTException, no answer in time
	 * ProcessTimeoutException (the command is cancelled on the device).
	 */
	public <R extends CommandResponse> R execute(DeviceCommand<R> command, long timeout,
			NotificationListener listener) throws Exception {
		synchronized (runLock) {
			// Attached before the cancel check, so a cancel from another thread can reach this
			// channel.
			if (command instanceof CancelableCommand) {
				((CancelableCommand<?>) command).attach(this);
			}
			DeviceTransport.Frame frame;
			try {
				// Checked and sent under the lock, so a cancel is neither lost nor sent ahead of the command.
				synchronized (stateLock) {
					// A command cancelled before it was sent gives null without touching the link.
					if (command instanceof CancelableCommand && ((CancelableCommand<?>) command).isCancelled()) {
						return null;
					}
					running = command;
					answer = null;
					cancelled = false;
					notificationListener = listener;
					// Sent while stateLock is held, so dispatch cannot take the answer before
					// running is set.
					connection.write(transport.pack(command.getCode(), command.encode()));
				}
				lastActive = System.currentTimeMillis();
				// The deadline starts after the send, so time spent writing does not count.
				long deadline = System.currentTimeMillis() + timeout;
				synchronized (stateLock) {
					// Loops because wait can return early or spuriously; each pass recomputes the
					// time left.
					while (answer == null && !cancelled && !connection.isClosed()) {
						long left = deadline - System.currentTimeMillis();
						if (left <= 0) {
							// On timeout the device is sent a cancel before the exception is
							// thrown.
							cancelRunning();
							throw new ProcessTimeoutException("no answer to command "
									+ Integer.toHexString(command.getCode()) + " in " + timeout + " ms");
						}
						stateLock.wait(left);
					}
					// A cancel wins over an answer that came in at the same time.
					if (cancelled) {
						return null;
					}
					// Neither an answer nor a cancel means the link closed.
					if (answer == null) {
						throw new IOException("connection closed");
					}
					frame = answer;
				}
			} finally {
				// Cleared on every exit, so later frames for this command are dropped.
				synchronized (stateLock) {
					running = null;
					notificationListener = null;
				}
				lastActive = System.currentTimeMillis();
			}
			String rc = answerCode(frame);
			// Only answers with the success code are decoded; a device timeout code becomes
			// ProcessTimeoutException and any other code DeviceRTException.
			if (DeviceTransport.TIMEOUT.equals(rc)) {
				throw new ProcessTimeoutException("device timed out on command " + Integer.toHexString(command.getCode()));
			}
			if (!DeviceTransport.SUCCESS.equals(rc)) {
				throw new DeviceRTException(errorCode(rc), "device answered " + rc + " to command "
						+ Integer.toHexString(command.getCode()));
			}
			return command.decode(body(frame));
		}
	}

	private static int errorCode(String rc) {
		try {
			// The code is read as hex, so "1A" gives 26; text that is not hex gives -1.
			return Integer.parseInt(rc, 16);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/** Sends a command without waiting for any answer. */
	public void send(DeviceCommand<?> command) throws IOException, InterruptedException {
		// Nothing is registered as running, so no answer is waited for.
		connection.write(transport.pack(command.getCode(), command.encode()));
		lastActive = System.currentTimeMillis();
	}

	/** Cancels whatever command runs now. */
	public void cancel() {
		synchronized (stateLock) {
			if (running != null) {
				cancelRunning();
			}
		}
	}

	/** Cancels the given command if it is the one that runs now. */
	public void cancel(CancelableCommand<?> command) {
		synchronized (stateLock) {
			// Compared by identity, so a cancel from a finished command cannot hit the next one.
			if (running == command) {
				cancelRunning();
			}
		}
	}

	/** Called holding stateLock. */
	private void cancelRunning() {
		try {
			// The cancel frame has no body.
			connection.write(transport.pack(DeviceTransport.CANCEL_CODE, null));
		} catch (IOException e) {
			// the link is gone; the waiting call ends anyway
		}
		// Set even when the write failed, so the waiting execute returns null.
		cancelled = true;
		stateLock.notifyAll();
	}

	public boolean isAlive() {
		return !connection.isClosed();
	}

	public void close() {
		connection.close();
	}
}
