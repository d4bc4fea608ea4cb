package com.xj.anylogic.engine.internal;

import java.util.LinkedList;

/**
 * Class with thread which performs queue of actions. <br>
 * Queue is always executed by one worker-thread. If current worker-thread is
 * reserved for this queue when adding new action then the hook for new thread
 * will be reserved and the worker-thread will work again only when all previous
 * only actions are performed (although hook for thread always reserved, the
 * thread itself not necessarily launched while it has no job). Thus the
 * interface implemented by this class always does asynchronous calls (even if
 * called action returns a result, the result should be returned via call-back).
 */
public class ActionQueue {

	/**
	 * This behavior means the worker thread will exit when queue is empty. It
	 * will be restarter later if new queue item appears. Note that in this case
	 * calls to {@link Thread#join()} for worker thread may return before all
	 * actions are performed.
	 */
	public static final int KILL_WORKER_WHEN_IDLE = 0;

	/**
	 * This behavior means the worker thread will keep waiting for new actions
	 * when idle until the queue is {@link #stop(boolean) stopped}.
	 */
	public static final int KEEP_WORKER_WHEN_IDLE = 1;

	/**
	 * This behavior means the worker thread will {@link #KEEP_WORKER_WHEN_IDLE
	 * keep working} for some small amount of time when idle, after that it will
	 * exit in the same way as with {@link #KILL_WORKER_WHEN_IDLE}.
	 */
	public static final int KEEP_WORKER_FOR_10SEC_WHEN_IDLE = 2;

	/**
	 * Create a new queue for actions to be executed
	 * {@link Thread#setPriority(int) ascynchronously}.
	 * 
	 * @param name
	 *            - name of this queue (used as worker-thread name)
	 * @param threadPriority
	 *            - priority for worker-thread.
	 * @param daemon
	 *            - if <code>true</code> the worker thread will be
	 *            {@link Thread#setDaemon(boolean) marked as daemon}.
	 */
	public ActionQueue(String name, int threadPriority, boolean daemon) {
		this(name, threadPriority, daemon, KEEP_WORKER_FOR_10SEC_WHEN_IDLE);
	}

	/**
	 * Create a new queue for actions to be executed
	 * {@link Thread#setPriority(int) ascynchronously}.
	 * 
	 * @param name
	 *            - name of this queue (used as worker-thread name)
	 * @param threadPriority
	 *            - priority for worker-thread.
	 * @param daemon
	 *            - if <code>true</code> the worker thread will be
	 *            {@link Thread#setDaemon(boolean) marked as daemon}.
	 * @param behavior
	 *            - see {@link #KILL_WORKER_WHEN_IDLE},
	 *            {@link #KEEP_WORKER_FOR_10SEC_WHEN_IDLE},
	 *            {@link #KEEP_WORKER_WHEN_IDLE}.
	 */
	public ActionQueue(String name, int threadPriority, boolean daemon, int behavior) {
		// Only the three behavior constants are accepted, so the default branch in the worker loop
		// is never reached.
		if (behavior != KILL_WORKER_WHEN_IDLE && behavior != KEEP_WORKER_WHEN_IDLE
				&& behavior != KEEP_WORKER_FOR_10SEC_WHEN_IDLE)
			throw new IllegalArgumentException(Messages.ActionQueue_incorrectBehavior);
		this.name = name;
		this.threadPriority = threadPriority;
		this.daemon = daemon;
		this.behavior = behavior;
	}

	/**
	 * @param action
	 * @postconditions synchronization with worker-thread is not performed, so
	 *                 stopping worker thread with {@link Thread#join()} for
	 *                 that thread does not guarantee that all actions are done.
	 */
	public void put(Runnable action) {
		// The action is queued even when stopped, so start() can later run it; only the worker
		// launch is skipped.
		synchronized (queue) {
			queue.add(action);
			if (stopped)
				return;
			ensureRunning();
		}
	}

	/**
	 * Launch worker thread if it was not running
	 */
	private void ensureRunning() {
		synchronized (queue) {
			if (worker == null) {
				worker = new WorkerThread();
				worker.setDaemon(daemon);
				worker.setPriority(threadPriority);
				worker.start();
			} else
				queue.notify(); // wake up the waiting worker
		}
	}

	/**
	 * Stop waiting on any queue item when idle
	 * @param releaseWaitingQueues
	 *            - if <code>true</code>, waits until the worker thread exits
	 */
	public void stop(boolean releaseWaitingQueues) {
		// Unsynchronized fast path; the check is repeated under the lock because another thread
		// may change the flag in between.
		if (stopped)
			return;
		synchronized (queue) {
			if (stopped)
				return;
			stopped = true;
			queue.notify(); // perform fast reaction on stopping
			if (releaseWaitingQueues) {
				try {
					// Only returns once the worker has cleared itself; an interrupt ends the wait
					// early with the worker possibly still running.
					while (worker != null)
						queue.wait();
				} catch (InterruptedException e) {
				}	
			}
		}
	}

	public void start() {
		if (!stopped)
			return;
		synchronized (queue) {
			if (!stopped)
				return;
			stopped = false;
			// Restarts the worker only if actions were queued while stopped.
			if (!queue.isEmpty())
				ensureRunning();
		}
	}

	/**
	 * Current worker thread. Run can be restarted if not {@link #stopped}.
	 */
	private Thread worker = null;
	private final LinkedList<Runnable> queue = new LinkedList<Runnable>();
	private final int threadPriority;
	private final boolean daemon;
	private final String name;
	private final int behavior;
	private boolean stopped = false;

	private class WorkerThread extends Thread {

		private WorkerThread() {
			super(ActionQueue.this.name);
			setPriority(threadPriority);
			setDaemon(daemon);
		}

		@Override
		public void run() {
			while (true) {
				final Runnable action;
				synchronized (queue) {
					// Loops rather than tests once because wait() may return spuriously, on
					// interrupt or on the 10 second timeout while the queue is still empty.
					while (queue.isEmpty() && !stopped)
						switch (behavior) {
						case KILL_WORKER_WHEN_IDLE:
							// The worker field is cleared under the queue lock so put() sees null
							// and starts a fresh thread instead of notifying one that is exiting.
							worker = null;
							queue.notify(); // wake up a thread waiting in stop()
							return;
						case KEEP_WORKER_WHEN_IDLE:
							try {
								queue.wait();
							} catch (InterruptedException e) {
							}
							break;
						case KEEP_WORKER_FOR_10SEC_WHEN_IDLE:
							try {
								// Waits at most 10000 ms; if nothing arrived by then the worker
								// clears itself and exits, and the next put() starts a new thread.
								queue.wait(10000);
								if (queue.isEmpty()) {
									worker = null;
									queue.notify(); // wake up a thread waiting
													// in stop()
									return;
								}
							} catch (InterruptedException e) {
							}
							break;
						default:
							throw new IllegalStateException();
						}
					// Stopping wins over pending actions: queued items stay in the list and run
					// only after start().
					if (stopped) {
						worker = null;
						queue.notify(); // wake up a thread waiting in stop()
						return;
					}
					// The action is taken under the lock but run outside it, so put() and stop()
					// are not blocked while an action executes.
					action = queue.removeFirst();
				}
				// Any throwable from an action is reported and the loop goes on, so one failing
				// action does not end the queue.
				try {
					action.run();
				} catch (Throwable e) {
					Utils.processThreadDeath(e);
					System.err.println(String.format(Messages.ActionQueue_error, name));
					e.printStackTrace();
				}
			}
		}
	}

}
