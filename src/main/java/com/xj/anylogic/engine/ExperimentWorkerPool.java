/*
 * Runs experiment tasks on a set of low-priority daemon worker threads, each owning its own
 * engine. add numbers each task and appends it to a shared FIFO queue guarded by that queue's
 * lock, and workers take tasks from its head. A worker binds its engine to the task and runs it,
 * holding the owner's write and read mutexes around the optional prepare and finish steps, then
 * calls postFinish. With preserveOrder, finished tasks wait in a sorted set so that postFinish
 * follows submission order. A worker that finds the queue empty for the idle timeout exits, and
 * the next add replaces it. waitForCompletion waits for the queue to drain, then for every busy
 * flag to clear, with signals passed through the workers array's monitor.
 */
package com.xj.anylogic.engine;

import com.xj.anylogic.engine.internal.ExperimentParallelWorkerThread;
import com.xj.anylogic.engine.internal.Messages;
import com.xj.anylogic.engine.internal.Utils;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.SortedSet;
import java.util.TreeSet;

class ExperimentWorkerPool {

	private final ExperimentMultipleRuns<?> owner;
	
	private int newTaskNumber = 0;
	private final LinkedList<ExperimentWorkerTask> inQueue = new LinkedList<ExperimentWorkerTask>();
	
	private final boolean preserveOrder;
	private final SortedSet<ExperimentWorkerTask> outQueuePendingFinish;
	private int nextOutTaskNumber = 0;
	
	final Worker[] workers;
	
	ExperimentWorkerPool(ExperimentMultipleRuns<?> owner, boolean preserveOrder) {
		this.owner = owner;
		this.preserveOrder = preserveOrder;
		// The set exists only when order must be kept, and workers touch it only when
		// preserveOrder is true.
		this.outQueuePendingFinish = preserveOrder ? new TreeSet<ExperimentWorkerTask>() : null;
		
		// Threads are only built here; start() launches them.
		workers = new Worker[Utils.getPerformanceParallelWorkersCount()];
		for (int i = 0; i < workers.length; i++) {
			workers[i] = new Worker(i);
		}
	}
	
	void add(ExperimentWorkerTask item) {
		synchronized (inQueue) {
			// A finished Thread cannot be restarted, so a worker that exited after idling is
			// replaced by a new thread that reuses its number and engine.
			for (int i = 0; i < workers.length; i++) {
				if (workers[i].destroyed) {
					Worker w = workers[i];
					w = new Worker(w);
					workers[i] = w;
					w.start();
				}
			}

			// Numbers start at 0 and rise by one, matching nextOutTaskNumber, so ordered posting
			// begins with the first task added.
			item.number = newTaskNumber++;
			inQueue.add(item);
			inQueue.notifyAll();
		}
	}

	/** POTENTIALLY UNSAFE! */ /** SAFETY ON USE: use on main thread or synchronize on workers only */
	public Worker[] getWorkers() {
		return workers;
	}

	public void start() {
		for (Worker w : workers) {
			if (w.getState() == Thread.State.NEW) {
				w.start();
			}
		}
	}
	
	/**
	 * This can return while the last tasks are still running, and an interrupt ends the wait
	 * quietly.
	 */
	public void waitForEmptyQueue() {
		try {
			while (true) {
				synchronized (inQueue) {
					if (inQueue.isEmpty()) {
						break;
					} else {
						inQueue.wait();
					}
				}
			}
		} catch (InterruptedException e) {
		}
	}

	public void waitForCompletion() {
		waitForEmptyQueue();
		
		try {
			synchronized (workers) {
				while (isAnybodyBusy()) {
					workers.wait();
				}
			}
		} catch (InterruptedException e) {
		}
	}
	
	private boolean isAnybodyBusy() {
		synchronized (workers) {
			for (Worker w : workers) {
				if (w.busyState) {
					return true;
				}
			}
		}
		return false;
	}
	
	public boolean isIdleUnsafe() {
		for (Worker w : workers) {
			if (w.busyState) {
				return false;
			}
		}
		return true;
	}
	
	class Worker extends ExperimentParallelWorkerThread {

		private static final long IDLE_TIMEOUT_TO_DESTROY = 20000;
		
		private final int number;
		private final Engine engine;
		
		private boolean busyState = false;
		private volatile ExperimentWorkerTask currentTask;
		
		private boolean destroyed = false;
		
		Worker(Worker template) {
			this(template.number, template.engine);
		}
		
		Worker(int number) {
			this(number, owner.createEngineInstance());
		}

		private Worker(int number, Engine engine) {
			this.number = number;
			this.engine = engine;
			setName(Messages.Engine_modelThreadName + " " + number); //$NON-NLS-1$
			setDaemon(true);
			setPriority(Thread.MIN_PRIORITY);
		}
		
		
		@Override
		public void run() {
			try {
				while (true) {
					final ExperimentWorkerTask task;
					
					synchronized (inQueue) {
						// notifyAll can wake the worker early, so the elapsed time is checked
						// again on each pass. The worker exits only once the queue has been empty
						// for 20000 ms in total.
						final long tStartIdle = System.currentTimeMillis();
						while (inQueue.isEmpty()) {
							if (System.currentTimeMillis() - tStartIdle >= IDLE_TIMEOUT_TO_DESTROY) {
								destroyed = true;
								return; // no more tasks, destroy worker
							}
							inQueue.wait(IDLE_TIMEOUT_TO_DESTROY);
						}

						synchronized (workers) {
							// The busy flag is set before the task leaves the queue, under the
							// same lock, so waitForCompletion never sees an empty queue and no
							// busy worker while a task is in flight.
							busyState = true;
						}
						task = currentTask = inQueue.removeFirst();
						// This wakes waitForEmptyQueue, which waits on the same monitor.
						inQueue.notifyAll();
					}
					
					task.engine = engine;
					try {
						do {
							// Both synchronized blocks take the write mutex before the read mutex.
							if (task.hasPrepareSynchronized) {
								synchronized(owner.getMutexWrite_xjal()) {
									synchronized(owner.getMutexRead_xjal()) {
										task.prepareSynchronized();
									}
								}
							}
							task.run();
							if (task.hasFinishSynchronized) {
								synchronized(owner.getMutexWrite_xjal()) {
									synchronized(owner.getMutexRead_xjal()) {
										task.finishSynchronized();
									}
								}
							}
						} while (task.shouldRepeat());
					} finally {
						task.engine = null;
					}

					currentTask = null;
					if (preserveOrder) {
						synchronized (outQueuePendingFinish) {
							outQueuePendingFinish.add(task);

							Iterator<ExperimentWorkerTask> pendingIterator = outQueuePendingFinish.iterator();
							while (pendingIterator.hasNext()) {
								ExperimentWorkerTask pending = pendingIterator.next();
								// Example: tasks 1 and 2 finish before task 0 and wait here. When
								// 0 finishes, postFinish runs for 0, 1 and 2 in turn, and
								// nextOutTaskNumber becomes 3.
								if (pending.number == nextOutTaskNumber) {
									pending.postFinish();
									pendingIterator.remove();
									nextOutTaskNumber++;
								} else if (pending.number < nextOutTaskNumber) {
									throw new IllegalStateException();
								} else {
									break;
								}
								
							}
						}
					} else {
						task.postFinish();
					}
					
					synchronized (workers) {
						// The flag is cleared only after postFinish, so waitForCompletion returns
						// after results are posted.
						busyState = false;
						workers.notifyAll();
					}
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	
		ExperimentWorkerTask getCurrentTask() {
			return currentTask;
		}
		
		@Override
		public Engine getEngine() {
			return engine;
		}
		
	}
	
}
