package com.xj.anylogic.engine;

import com.xj.anylogic.engine.internal.Messages;
import com.xj.anylogic.engine.internal.SnapshotInputStream;
import com.xj.anylogic.engine.internal.Utils;
import com.xj.anylogic.engine.presentation.Presentation;

import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Base class of experiments that execute their simulation in a separate
 * low-priority thread.
 * 
 * @param <ROOT>
 *            base type of the top-level active object in the simulation
 *            hierarchy
 */
abstract class ExperimentRunFast<ROOT extends ActiveObject> extends
		Experiment<ROOT> {

	private static final long serialVersionUID = -4736019522965827625L;

	private transient Engine engine; // not null

	private int state; // experiment state code

	/**
	 * True if the simulation should stop its execution.
	 */
	private volatile boolean interrupted;

	/**
	 * System time when the current run or step began.
	 */
	private long beginTimeMillis;

	/**
	 * Total running time of the simulation.
	 */
	private long runTimeMillis;

	public ExperimentRunFast(boolean register) {
		super();
		this.state = IDLE;
		this.interrupted = false;
		this.beginTimeMillis = 0;
		this.runTimeMillis = 0;
		this.engine = createEngineInstance();
	}

	/**
	 * Creates and properly initializes an engine instance that executes
	 * simulation of this experiment, but does not start running it.
	 * 
	 * 
	 * @return new engine instance that executes simulation of this experiment.
	 */
	Engine createEngineInstance() {
		final Engine result = new Engine();
		result.setExperiment(this);
		initDefaultRandomNumberGenerator(result);
		setupEngine(result);
		return result;
	}

	@Override
	public Engine getEngine() {
		return engine;
	}

	@Override
	public final int getState() {
		return state;
	}

	@Override
	public double getProgress() {
		if (state == IDLE) {
			return 0;
		}
		if (state == FINISHED || state == ERROR) {
			return 1;
		}
		// Progress is not tracked while running or paused, so a fixed 0.1 is reported.
		return 0.1;
	}

	@Override
	public final double getRunTimeSeconds() {
		double runTimeMillisLoc;
		if (state == RUNNING) {
			// While running, the time since the current run began is added; e.g. 3000 ms stored
			// plus 1500 ms live gives 4.5 s.
			runTimeMillisLoc = runTimeMillis
					+ (System.currentTimeMillis() - beginTimeMillis);
		} else {
			runTimeMillisLoc = runTimeMillis;
		}
		return runTimeMillisLoc / 1000.0;
	}

	@Override
	public final void run() {
		if (!isCommandEnabled(RUN)) {
			return;
		}

		final boolean continueFromPause;
		if (state == IDLE) {
			// The state is set to PLEASE_WAIT before start() so that a reset cannot observe a fresh
			// IDLE partway through the transition.
			state = PLEASE_WAIT;
			start();
			continueFromPause = false;
		} else {
			continueFromPause = true;
		}

		validateLicense();

		interrupted = false;
		beginTimeMillis = System.currentTimeMillis();
		state = RUNNING;
		
		final ComputationalThread workerThread = new ComputationalThread(continueFromPause, getThreadName());
		workerThread.start();
		// Blocks until the worker has stored itself in thread, so a pause or stop issued right
		// after run() returns can join it instead of finding null.
		workerThread.ensureStarted();
	}

	final boolean isInterrupted() {
		return interrupted;
	}

	abstract String getThreadName();

	@Override
	public final void step() {
		if (!isCommandEnabled(STEP)) {
			return;
		}

		final boolean start = state == IDLE;
		state = PLEASE_WAIT;
		if (start) {
			start();
		}

		// The interrupt flag is set before a single step, so perform runs only one unit of work
		// rather than looping like a full run.
		interrupted = true;
		beginTimeMillis = System.currentTimeMillis();

		Throwable throwable = null;
		try {
			state = perform(start);
		} catch (Throwable t) {
			Utils.processThreadDeath(t);
			state = ERROR;
			throwable = t;
		}
		// Elapsed time is added even when perform throws, keeping getRunTimeSeconds in step with
		// wall-clock time.
		runTimeMillis += (System.currentTimeMillis() - beginTimeMillis);
		if (throwable != null) {
			getExperiment().getPresentation().showErrorDialog(
					Utils.toStringWithCauses(throwable),
					Messages.error_DialogTitle);
		}
	}

	@Override
	public final void pause() {
		if (!isCommandEnabled(PAUSE)) {
			return;
		}
		// Joining the worker while holding a model mutex could deadlock if the worker needs that
		// mutex to finish, so in that case the command is queued for later.
		if (!Thread.holdsLock(getMutexRead_xjal()) && !Thread.holdsLock(getMutexWrite_xjal())) {
			state = PLEASE_WAIT;
			interrupted = true;
			// The interrupt flag is set before the join so perform sees it and returns; otherwise
			// the join would wait for the whole run.
			waitForThreadToTerminate();
			state = PAUSED;
		} else {
			modelExecutionCommandQueue.put(new Runnable() {
				@Override
				public void run() {
					pause();
				}
			});
		}
	}

	@Override
	public final void stop() {
		// Stop is accepted while RUNNING even if the command check says no.
		if (!isCommandEnabled(STOP)
				&& !(getState() == RUNNING)) {
			return;
		}
		if (!Thread.holdsLock(getMutexRead_xjal()) && !Thread.holdsLock(getMutexWrite_xjal())) {
			state = PLEASE_WAIT;
			interrupted = true;
			waitForThreadToTerminate();
			state = IDLE;
			System.gc();
		} else {
			modelExecutionCommandQueue.put(new Runnable() {
				@Override
				public void run() {
					stop();
				}
			});
		}
	}

	/**
	 * Implements execution of the experiment after transition to the running
	 * state has been made.
	 * 
	 * @param start
	 *            true if the execution should be started from the beginning of
	 *            the simulation, false if it continues from the point when it
	 *            was paused before
	 * @return the resulting state of the experiment
	 */
	abstract int perform(boolean start) throws Throwable;

	private void waitForThreadToTerminate() {
		Thread t = this.thread;
		// Skips the join when called from the worker itself, since a thread joining itself would
		// never return.
		if (t != null && Thread.currentThread() != t) {
			try {
				t.join();
			} catch (InterruptedException e) {
				// An interrupted join is rethrown unchecked, so the caller's state update after it
				// is skipped.
				throw new RuntimeException(e);
			}
		}
	}

	void start() {
		reset();
		runTimeMillis = 0;
	}

	private void readObject(java.io.ObjectInputStream in) throws IOException,
			ClassNotFoundException {
		in.defaultReadObject();
		// The engine is transient and is taken from the snapshot stream instead of being
		// serialized with the experiment.
		this.engine = SnapshotInputStream.getEngine(in);
	}

	
	
	@Override
	public void registerPresentation_xjal(Presentation sim) {
		super.registerPresentation_xjal(sim);
		engine.setPresentation(sim);
	}

	private transient Thread thread;
	
	private class ComputationalThread extends Thread {

		private boolean started = false;
		private final Object startedMutex = new Object();
		private final boolean resume;
		
		public ComputationalThread(boolean resume, String name) {
			this.resume = resume;
			setName(name);
			setDaemon(true);
			setPriority(Thread.MIN_PRIORITY);
		}

		@Override
		public void run() {
			// The field is set before started is signalled, so ensureStarted guarantees thread is
			// non-null when run() returns.
			thread = Thread.currentThread();
			
			synchronized (startedMutex) {
				started = true;
				startedMutex.notify();
			}

			validateLicense(); // last check before running the simulation
			
			Throwable throwable = null;
			try {
				state = perform(!resume);
			} catch (Throwable ex) {
				Utils.processThreadDeath(ex);
				throwable = ex;
				state = ERROR;
			}

			runTimeMillis += (System.currentTimeMillis() - beginTimeMillis);

			getExperiment().getPresentation().refresh();
			// Cleared before the error is shown, so a later pause or stop does not join a finished
			// thread.
			thread = null;

			if (throwable != null && getEngine() != null) {
				getEngine().displayException(throwable, null);
			}
		}

		public synchronized void ensureStarted() {
			synchronized (startedMutex) {
				while (!started) {
					try {
						startedMutex.wait();
					} catch (InterruptedException e) {
						// An interrupt does not end the wait; the loop keeps waiting until started
						// is true.
						e.printStackTrace();
					}
				}
			}
		}
	}
	
}
