package com.xj.anylogic.engine;

import com.xj.anylogic.engine.analysis.StatisticsDiscrete;
import com.xj.anylogic.engine.internal.Messages;
import com.xj.anylogic.engine.internal.Utils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Root class for an experiment that does multiple runs with different values of range type parameters.
 *
 * <pre>
 * {@code getRangeParametersNumber()} returns the number of range parameters.
 * {@code calculateRangeParameterValuesNumbers()} should return the number of values for each range parameter.
 * {@code setupRangeVariedParameter()} should set the given value of a range parameter on the root object.
 * {@code getValueForConfidenceComputation()} should return the value used to check the confidence of replications.
 * </pre>
 *
 * @param <ROOT> the root object type
 */
public abstract class ExperimentParamVariation<ROOT extends ActiveObject> extends ExperimentMultipleRuns<ROOT> {

	/**
	 * Changing this value makes previously serialized experiments unreadable.
	 */
	private static final long serialVersionUID = 3597701752984577672L;

	/* ----- Fields related to parameter variation logic ----- */

	/** Tasks left unfinished after an interruption, resubmitted on continue. */
	private List<IterationTask> incompleteTasks;
	/**
	 * -1 means not yet computed; see getMaximumIterations.
	 */
	private int maximumIterations = -1;
	/** Current iteration number. */
	private volatile int iteration;
	/** See {@link ExperimentMultipleRuns#getNumberOfCompletedIterations()}. */
	private final AtomicInteger numberOfCompletedIterations = new AtomicInteger();

	private int replicationForSerialMode; // current replication number for serial mode
	private boolean useReplications;
	private boolean fixedReplications;
	private int minimumReplications;
	private int maximumReplications;
	private double errorPercent;
	private int confidenceLevel;
	private boolean lastReplicationForSerialMode;

	/**
	 * <code>true</code> means that experiment will not perform new iterations even in the continue mode (as if a final
	 * iteration was done).
	 */
	private volatile boolean terminated;
	/** <code>true</code> means that there are no more iterations left. */
	private boolean noMoreIterations;
	/** Exception caught during an iteration. */
	private transient volatile Throwable terminationError;
	/** Stores replications values for serial mode to determine their number required to get confidence. */
	private StatisticsDiscrete replicationsConfidenceTestingStatisticsForSerialMode = null;
	/** Number of varied values for each range parameter. */
	private int[] rangeParameterValuesNumbers = null;

	/** Students coeffs to determine error and confidence of replications. */
	private static final double STUDENT_COEFF[][] = { { 1.282, 1.645, 1.96, 2.326, 2.576, 3.291 }, { 3.078, 6.314, 12.706, 31.821, 63.657, 636.619 },
			{ 1.886, 2.92, 4.303, 6.965, 9.925, 31.599 }, { 1.638, 2.353, 3.182, 4.541, 5.841, 12.924 },
			{ 1.533, 2.132, 2.776, 3.747, 4.604, 8.61 }, { 1.476, 2.015, 2.571, 3.365, 4.032, 6.869 }, { 1.44, 1.943, 2.447, 3.143, 3.707, 5.959 },
			{ 1.415, 1.895, 2.365, 2.998, 3.499, 5.408 }, { 1.397, 1.86, 2.306, 2.896, 3.355, 5.041 }, { 1.383, 1.833, 2.262, 2.821, 3.25, 4.781 },
			{ 1.372, 1.812, 2.228, 2.764, 3.169, 4.587 }, { 1.363, 1.796, 2.201, 2.718, 3.106, 4.437 }, { 1.356, 1.782, 2.179, 2.681, 3.055, 4.318 },
			{ 1.35, 1.771, 2.16, 2.65, 3.012, 4.221 }, { 1.345, 1.761, 2.145, 2.624, 2.977, 4.14 }, { 1.341, 1.753, 2.131, 2.602, 2.947, 4.073 },
			{ 1.337, 1.746, 2.12, 2.583, 2.921, 4.015 }, { 1.333, 1.74, 2.11, 2.567, 2.898, 3.965 }, { 1.33, 1.734, 2.101, 2.552, 2.878, 3.922 },
			{ 1.328, 1.729, 2.093, 2.539, 2.861, 3.883 }, { 1.325, 1.725, 2.086, 2.528, 2.845, 3.85 }, { 1.323, 1.721, 2.08, 2.518, 2.831, 3.819 },
			{ 1.321, 1.717, 2.074, 2.508, 2.819, 3.792 }, { 1.319, 1.714, 2.069, 2.5, 2.807, 3.768 }, { 1.318, 1.711, 2.064, 2.492, 2.797, 3.745 },
			{ 1.316, 1.708, 2.06, 2.485, 2.787, 3.725 }, { 1.315, 1.706, 2.056, 2.479, 2.779, 3.707 }, { 1.314, 1.703, 2.052, 2.473, 2.771, 3.69 },
			{ 1.313, 1.701, 2.048, 2.467, 2.763, 3.674 }, { 1.311, 1.699, 2.045, 2.462, 2.756, 3.659 },
			{ 1.31, 1.697, 2.043, 2.457, 2.75, 3.646 } };

	/* ----- Constructors ----- */

	/**
	 * Creates a new multiple runs experiment object. The simulation runs between iterations may be multi-threaded to increase performance.
	 */
	public ExperimentParamVariation() {
		// Workers add interrupted tasks to incompleteTasks while perform iterates it under its
		// lock, hence the synchronized list. Serial mode never adds to it, so an empty list is
		// enough there.
		super(Utils.getPerformanceParallelWorkersCount() == 1);
		if (Utils.getPerformanceParallelWorkersCount() > 1) {
			workerPool = new ExperimentWorkerPool(this, false);
			incompleteTasks = Collections.synchronizedList(new ArrayList<IterationTask>());
		} else {
			incompleteTasks = Collections.emptyList();
		}
	}

	/**
	 * Creates a new multiple runs experiment object.
	 *
	 * @param allowParallel whether multi-threading may be applied to increase performance.
	 */
	public ExperimentParamVariation(boolean allowParallel) {
		super(!allowParallel || Utils.getPerformanceParallelWorkersCount() == 1);
		if (allowParallel && Utils.getPerformanceParallelWorkersCount() > 1) {
			workerPool = new ExperimentWorkerPool(this, false);
			incompleteTasks = Collections.synchronizedList(new ArrayList<IterationTask>());
		} else {
			incompleteTasks = Collections.emptyList();
		}
	}

	/* ----- Overrides that manage variable parameters ----- */

	@Override
	public final double getProgress() {
		// && binds tighter than ||. Progress is complete when terminated, or when every iteration
		// was dispatched and none is waiting to resume, and only once no worker is busy.
		if ((terminated || noMoreIterations && incompleteTasks.isEmpty()) && (workerPool == null || workerPool.isIdleUnsafe())) {
			return 1;
		}
		return super.getProgress();
	}

	@Override
	public int getCurrentIteration() {
		IterationTask task = getCurrentTask();
		// One-based. Outside a worker thread this is the iteration counter, which in parallel mode
		// is the next one to be dispatched.
		return 1 + (task != null ? task.iteration : iteration);
	}

	@Override
	public int getNumberOfCompletedIterations() {
		return numberOfCompletedIterations.get();
	}

	@Override
	public int getCurrentReplication() {
		IterationTask task = getCurrentTask();
		return 1 + (task != null ? task.replication : replicationForSerialMode);
	}

	@Override
	public final boolean isUseReplications() {
		return useReplications;
	}

	@Override
	public void setUseReplications(boolean useReplications) {
		this.useReplications = useReplications;
	}

	@Override
	public void setFixedReplicationsNumber(int replications) {
		fixedReplications = true;
		minimumReplications = replications;
		maximumReplications = replications;
		replicationsConfidenceTestingStatisticsForSerialMode = null;
	}

	@Override
	public void setVariableReplicationsNumber(int minReplications, int maxReplications, int confidenceLevel, double accurancyPercent) {
		fixedReplications = false;
		// Rejected before anything is stored.
		if (minReplications < 1 || maxReplications < minReplications) {
			throw new RuntimeException(Messages.ExperimentParamVariation_errorIvalidMinMaxReplications);
		}
		// Each level selects a column of STUDENT_COEFF.
		if (confidenceLevel != 1 && confidenceLevel != 2 && confidenceLevel != 3 && confidenceLevel != 4 && confidenceLevel != 5 && confidenceLevel != 6) {
			throw new RuntimeException(Messages.ExperimentParamVariation_errorIvalidConfidenceLevel);
		}
		minimumReplications = minReplications;
		maximumReplications = maxReplications;
		// A fraction of the value, e.g. 0.05, strictly between 0 and 1.
		if (accurancyPercent <= 0 || accurancyPercent >= 1) {
			throw new RuntimeException(Messages.ExperimentParamVariation_errorIvalidErrorPercent);
		}
		errorPercent = accurancyPercent;
		this.confidenceLevel = confidenceLevel;
		// Serial mode keeps one shared statistic reset per iteration; parallel tasks create their
		// own.
		if (!isParallel() && replicationsConfidenceTestingStatisticsForSerialMode == null) {
			replicationsConfidenceTestingStatisticsForSerialMode = new StatisticsDiscrete();
		}
	}

	/* ----- Utility overrides ----- */

	private IterationTask getCurrentTask() {
		if (isParallel()) {
			Thread current = Thread.currentThread();
			if (current instanceof ExperimentWorkerPool.Worker) {
				ExperimentWorkerTask task = ((ExperimentWorkerPool.Worker) current).getCurrentTask();
				if (IterationTask.class.isInstance(task)) {
					return (IterationTask) task;
				}
			}
		}
		return null;
	}

	/**
	 * Returns <code>true</code> if the current replication is last one.
	 *
	 * @return <code>true</code> if the current replication is the last one
	 */
	@Override
	public final boolean isLastReplication() {
		IterationTask task = getCurrentTask();
		return task != null ? task.lastReplication : lastReplicationForSerialMode;
	}

	/**
	 * Evaluates whether the experiment should terminate additional runs.
	 *
	 * @param root model engine root object
	 * @return <code>true</code> to terminate the experiment, <code>false</code> to continue running
	 */
	public boolean evaluateStopConditions(ROOT root) {
		return false;
	}

	public int getRangeParametersNumber() {
		return 0;
	}

	// Lazily computes the numbers of values of all range parameters.
	private int getRangeParameterValuesNumber(int index) {
		// Filled on first use and never refreshed; index must be below getRangeParametersNumber().
		if (rangeParameterValuesNumbers == null) {
			rangeParameterValuesNumbers = calculateRangeParameterValuesNumbers();
		}
		return rangeParameterValuesNumbers[index];
	}

	public void setupRangeVariedParameter(ROOT root, int paramNumber, int iteration, boolean restoring) {
		assert false;
	}

	/**
	 * Returns the maximum number of iterations to do in the current experiment (1 for simple simulation and number of possible parameters combinations
	 * for parameter variation).
	 *
	 * @return number of possible parameter combinations (maximum number of iterations)
	 */
	@SuppressWarnings("all")
	@Override
	public int getMaximumIterations() {
		// Computed once and cached, as are the per-parameter value counts, so later changes to the
		// ranges are not seen. With no range parameters the result is 1; with counts {3, 4} it is
		// 12.
		if (maximumIterations < 0) {
			maximumIterations = 1;
			int numParams = getRangeParametersNumber();
			for (int i = 0; i < numParams; ++i) {
				maximumIterations *= getRangeParameterValuesNumber(i);
			}
		}
		return maximumIterations;
	}

	public void setupRootParameters(ROOT root, int iteration, boolean restoring) {
		int numParams = getRangeParametersNumber();
		// Decodes the zero-based iteration as a mixed-radix number, first parameter varying
		// fastest. With value counts {3, 4}, iteration 7 gives index 7 - 2*3 = 1 for parameter 0
		// and index 2 for parameter 1. In a worker thread getCurrentIteration reads the task's
		// iteration.
		int currentIteration = getCurrentIteration() - 1; // zero-based
		for (int i = 0; i < numParams; ++i) {
			int range = getRangeParameterValuesNumber(i);
			int nextIteration = currentIteration / range;
			int index = currentIteration - nextIteration * range;
			setupRangeVariedParameter(root, i, index, restoring);
			currentIteration = nextIteration;
		}
	}

	public double getValueForConfidenceComputation(ROOT root) {
		assert false;
		return Double.NaN;
	}

	public int[] calculateRangeParameterValuesNumbers() {
		assert false;
		return null;
	}

	@SuppressWarnings("all")
	private double getStudentCoeff(int numberOfSamples) {
		// Row index is the degrees of freedom (samples - 1; row 0 holds the normal values) and
		// column is confidenceLevel - 1, so confidenceLevel must be 1..6. Degrees past the last row
		// fall back to row 0.
		int degreesOfFreedom = numberOfSamples - 1;
		if (degreesOfFreedom >= STUDENT_COEFF.length) {
			return STUDENT_COEFF[0][confidenceLevel - 1];
		}
		return STUDENT_COEFF[degreesOfFreedom][confidenceLevel - 1];
	}

	@SuppressWarnings("all")
	private double getReplicationsMeanConfidence(StatisticsDiscrete stats) {
		// Half-width of the mean's confidence interval, t * s / sqrt(n). For example, a
		// coefficient of 2.0, deviation 1.0 and 4 samples give 1.0. An empty statistic gives 0.
		int numberOfSamples = stats.count();
		if (numberOfSamples == 0) {
			return 0;
		}
		return getStudentCoeff(numberOfSamples) * stats.deviation() / Math.sqrt(numberOfSamples);
	}

	@Override
	String getThreadName() {
		return Messages.ExperimentParamVariation_threadName;
	}

	@SuppressWarnings("all")
	@Override
	final int perform(boolean resetState) {
		if (!isParallel()) {
			return performSerial(resetState);
		}
		boolean canCreateNewTask = true;

		// reset/adjust state
		if (resetState) {
			iteration = 0;
			numberOfCompletedIterations.set(0);
			incompleteTasks.clear();
			terminated = false;
			noMoreIterations = false;
			terminationError = null;
		} else {
			// resubmit incomplete tasks (only one of them when interrupted)
			synchronized (incompleteTasks) {
				if (!incompleteTasks.isEmpty()) {
					if (!isInterrupted()) {
						for (final IterationTask task : incompleteTasks) {
							workerPool.add(task);
						}
						incompleteTasks.clear();
					} else {
						canCreateNewTask = false;
						IterationTask task = incompleteTasks.remove(incompleteTasks.size() - 1);
						workerPool.add(task);
					}
				}
			}
		}
		validateLicense();

		// create iteration tasks until there are no more iterations
		final int maxIterations = getMaximumIterations();
		getEngine().validateLicense();
		// Waiting for an empty queue before each add keeps at most one task queued, so iterations
		// are dispatched in order as workers free up.
		while (canCreateNewTask && !noMoreIterations) {
			// wait until the queue is empty and check if terminated
			workerPool.waitForEmptyQueue();
			if (terminated) {
				break;
			}
			// create new iteration tasks
			workerPool.add(new IterationTask(iteration));

			// advance iterations counter
			if (iteration + 1 < maxIterations) {
				iteration++;
			} else {
				noMoreIterations = true;
			}

			// handle launch stopping commands (interrupt or pause)
			if (isInterrupted()) {
				break;
			}
		}

		// wait for all tasks to complete when interrupted/paused or complete
		workerPool.waitForCompletion();

		// process error
		if (terminationError != null) {
			terminated = true;
			throw Utils.getRuntimeException(terminationError);
		}

		// return status result
		return terminated || noMoreIterations && incompleteTasks.isEmpty() ? 4 : 1;
	}

	@SuppressWarnings("all")
	private int performSerial(boolean resetState) {
		// reset/adjust state
		if (resetState) {
			// Reset is needed for a fresh run; without it perform continues from the stored
			// iteration and replication.
			iteration = 0;
			numberOfCompletedIterations.set(0);
			replicationForSerialMode = 0;
			lastReplicationForSerialMode = false;
			terminated = false;
			noMoreIterations = false;
			terminationError = null;
			if (replicationsConfidenceTestingStatisticsForSerialMode != null) {
				replicationsConfidenceTestingStatisticsForSerialMode.reset();
			}
		}
		validateLicense();

		// run iterations until there are no more of them
		final int maxIterations = getMaximumIterations();
		final Engine engine = getEngine();
		engine.validateLicense();
		while (!terminated && !noMoreIterations) {
			boolean needRepeat;
			do {
				// run replications.
				stepsDone.addAndGet(engine.getStep());
				engine.resetBeforeStart();
				ROOT root = (ROOT) internalCreateRoot(engine);
				setupRootParameters(root, iteration, isLoadRootFromSnapshot());
				onBeforeSimulationRun(root);
				if (engine.getState() == Engine.IDLE) {
					engine.start(root);
				}
				try {
					engine.runFast();
					if (engine.getState() == Engine.ERROR) {
						throw new RuntimeException(String.format(Messages.ExperimentMultipleRuns_errDuringIteration, getCurrentIteration()));
					} else if (engine.getState() == Engine.PAUSED) {
						throw new RuntimeException(String.format(Messages.ExperimentMultipleRuns_errModelPausedItself, getCurrentIteration()));
					}
				} catch (Throwable t) {
					Utils.processThreadDeath(t);
					terminationError = t;
					terminated = true;
				}
				// process iteration results
				terminated |= evaluateStopConditions(root);
				double confidenceValue = 0;
				if (useReplications && replicationsConfidenceTestingStatisticsForSerialMode != null) {
					confidenceValue = getValueForConfidenceComputation(root);
					replicationsConfidenceTestingStatisticsForSerialMode.add(confidenceValue);
				}
				// check repeating conditions
				if (terminated || !useReplications || replicationForSerialMode + 1 == maximumReplications) {
					lastReplicationForSerialMode = true;
				} else if (!fixedReplications && replicationForSerialMode + 1 >= minimumReplications) {
					// Between minimum and maximum, replications stop once the half-width is within
					// errorPercent of the latest value, or when the latest value lies outside the
					// interval around the mean.
					double confidence = getReplicationsMeanConfidence(replicationsConfidenceTestingStatisticsForSerialMode);
					if (confidence <= errorPercent * Math.abs(confidenceValue)) {
						lastReplicationForSerialMode = true;
					}
					if (!lastReplicationForSerialMode && Math.abs(replicationsConfidenceTestingStatisticsForSerialMode.mean() - confidenceValue) > confidence) {
						lastReplicationForSerialMode = true;
					}
				}

				// finish simulation run
				try {
					engine.stop();
					if (engine.getState() == Engine.ERROR) {
						throw new RuntimeException(String.format(Messages.ExperimentMultipleRuns_errDuringIteration, getCurrentIteration()));
					}
				} catch (Throwable t) {
					Utils.processThreadDeath(t);
					terminationError = t;
					terminated = true;
				}
				needRepeat = !lastReplicationForSerialMode;

				if (lastReplicationForSerialMode) {
					// call result functions
					onAfterIteration();
					numberOfCompletedIterations.incrementAndGet();
	
					// advance iterations counter
					if (!terminated) {
						if (iteration + 1 < maxIterations) {
							iteration++;
							replicationForSerialMode = 0;
							lastReplicationForSerialMode = false;
							if (replicationsConfidenceTestingStatisticsForSerialMode != null) {
								replicationsConfidenceTestingStatisticsForSerialMode.reset();
							}
						} else {
							noMoreIterations = true;
						}
					}
				} else {
					replicationForSerialMode++;
				}

				// process error
				if (terminationError != null) {
					terminated = true;
					throw Utils.getRuntimeException(terminationError);
				}
	
				// handle launch stopping commands (interrupt or pause)
				if (isInterrupted()) {
					// Returning here keeps the iteration and replication counters, so the next
					// perform(false) resumes the same run.
					return terminated || noMoreIterations ? 4 : 1;
				}
			} while (needRepeat);

		}

		// return status result
		return terminated || noMoreIterations ? 4 : 1;
	}

	/* ----- Serialization ----- */

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		// The pool is rebuilt and started after deserialization when more than one worker is
		// configured and the experiment was parallel (a serial one keeps the shared empty list).
		if (Utils.getPerformanceParallelWorkersCount() > 1 && incompleteTasks != Collections.<IterationTask>emptyList()) {
			workerPool = new ExperimentWorkerPool(this, false);
			workerPool.start();
		}
	}

	/**
	 * Iteration task for a multi-threaded run of repeated launches.
	 */
	private class IterationTask extends ExperimentWorkerTask {

		/**
		 * Changing this value makes previously serialized tasks unreadable.
		 */
		private static final long serialVersionUID = 1041899025923861316L;

		/** Iteration number. */
		private final int iteration;
		/** Replication number. */
		private int replication = 0;
		/** <code>true</code> for the last replication of the iteration. */
		private boolean lastReplication = false;
		/**
		 * Stores replications values for parallel mode to determine their number required to get confidence. Not used for fixed replications
		 * number.
		 */
		private final StatisticsDiscrete replicationsConfidenceTestingStatistics;

		private boolean shouldRepeat;

		/**
		 * Creates a new iteration task.
		 *
		 * @param iteration iteration index to handle
		 */
		private IterationTask(int iteration) {
			super(true, true);
			this.iteration = iteration;
			// Each task keeps its own statistic because iterations run concurrently; fixed
			// replication counts need none.
			replicationsConfidenceTestingStatistics = useReplications && !fixedReplications ? new StatisticsDiscrete() : null;
		}

		@Override
		void prepareSynchronized() {
			engine.callExperimentOnFinish = false;
			stepsDone.addAndGet(engine.getStep());
			try {
				engine.resetBeforeStart();
				@SuppressWarnings("unchecked")
				ROOT root = (ROOT) internalCreateRoot(engine);
				setupRootParameters(root, iteration, isLoadRootFromSnapshot());
				onBeforeSimulationRun(root);
				if (engine.getState() == Engine.IDLE) {
					engine.start(root);
				}
			} catch (Throwable t) {
				Utils.processThreadDeath(t);
				terminationError = t;
				terminated = true;
			}
		}

		@Override
		void run() {
			// run replication
			try {
				engine.runFast();
				if (engine.getState() == Engine.ERROR) {
					throw new RuntimeException(String.format(Messages.ExperimentMultipleRuns_errDuringIteration, getCurrentIteration()));
				} else if (engine.getState() == Engine.PAUSED) {
					throw new RuntimeException(String.format(Messages.ExperimentMultipleRuns_errModelPausedItself, getCurrentIteration()));
				}
			} catch (Throwable t) {
				Utils.processThreadDeath(t);
				terminationError = t;
				terminated = true;
			}
		}

		@Override
		void finishSynchronized() {
			// An error of a callback ends the experiment instead of the worker, which would stay busy
			try {
				finishIteration();
			} catch (Throwable t) {
				Utils.processThreadDeath(t);
				terminationError = t;
				terminated = true;
				shouldRepeat = false;
			}
		}

		private void finishIteration() {
			// call onEngineFinished for the assigned engine
			try {
				onEngineFinished();
			} catch (Throwable t) {
				Utils.processThreadDeath(t);
				terminationError = t;
				terminated = true;
			}
			// process iteration results
			@SuppressWarnings("unchecked")
			ROOT root = (ROOT) engine.getRoot();
			if (evaluateStopConditions(root)) {
				terminated = true;
			}
			// check repeating conditions
			double confidenceValue = 0;
			if (replicationsConfidenceTestingStatistics != null) {
				confidenceValue = getValueForConfidenceComputation(root);
				replicationsConfidenceTestingStatistics.add(confidenceValue);
			}
			// Same stopping rules as the serial loop, applied to this task's replication counter
			// and statistic.
			if (terminated || !useReplications || replication + 1 == maximumReplications) {
				lastReplication = true;
			} else if (!fixedReplications && replication + 1 >= minimumReplications) {
				double confidence = getReplicationsMeanConfidence(replicationsConfidenceTestingStatistics);
				if (confidence <= errorPercent * Math.abs(confidenceValue)) {
					lastReplication = true;
				}
				if (!lastReplication && Math.abs(replicationsConfidenceTestingStatistics.mean() - confidenceValue) > confidence) {
					lastReplication = true;
				}
			}

			// finish repeated run:
			engine.stop();
			shouldRepeat = !lastReplication;
			if (lastReplication) {
				// call result functions
				onAfterIteration();
				numberOfCompletedIterations.incrementAndGet();
			} else {
				++replication;
			}

			// handle launch stopping commands (interrupt or pause)
			if (isInterrupted()) {
				shouldRepeat = false;
				if (!lastReplication) {
					incompleteTasks.add(this);
				}
			}
		}

		@Override
		boolean shouldRepeat() {
			return shouldRepeat;
		}
	}
}
