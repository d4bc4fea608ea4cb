package com.xj.anylogic.engine;

import com.xj.anylogic.engine.presentation.Presentation;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Abstract base for experiments that run simulation
 * multiple times (Monte-Carlo experiments).
 *
 * @param <ROOT> class of root model class
 */
abstract  class ExperimentMultipleRuns<ROOT extends ActiveObject> extends ExperimentRunFast<ROOT> {
	private static final long serialVersionUID = 2450952192867261035L;

	/**
	 * Holds steps from finished work; getStep adds the live engines' steps to it. It is reset to 0
	 * in start.
	 */
	final AtomicLong stepsDone = new AtomicLong();
	/**
	 * Null means sequential mode; see isParallel. readObject does not restore it, so after
	 * deserialization isParallel() is false until it is assigned again.
	 */
	transient ExperimentWorkerPool workerPool;
	/**
	 * Only used in parallel mode, as the base that worker run counts are added to. readObject sets
	 * it from the total that writeObject stored.
	 */
	private transient int baseRunCount = 0;

	public static final int CONFIDENCE_LEVEL_80 = 1;
	public static final int CONFIDENCE_LEVEL_90 = 2;
	public static final int CONFIDENCE_LEVEL_95 = 3;
	public static final int CONFIDENCE_LEVEL_98 = 4;
	public static final int CONFIDENCE_LEVEL_99 = 5;
	public static final int CONFIDENCE_LEVEL_99_9 = 6;

	public ExperimentMultipleRuns(boolean initializeAndAddToEngine) {
		super(initializeAndAddToEngine);
		initializeTransientFields();
	}

	/**
	 * @return engine object executing current iteration
	 */
	public final Engine getEngine() {
		// In parallel mode, a call from a worker thread gets that worker's engine. Calls from any
		// other thread, and every call in sequential mode, get the experiment's own engine.
		if (isParallel()) {
			Thread currentThread = Thread.currentThread();
			if (currentThread instanceof ExperimentWorkerPool.Worker) {
				return ((ExperimentWorkerPool.Worker) currentThread).getEngine();
			}
		}
		return super.getEngine();
	}

	@Override
	public long getStep() {
		// For example, stepsDone 500 with two workers at 30 and 40 steps gives 570.
		long result = stepsDone.get();
		if (isParallel()) {
			for (ExperimentWorkerPool.Worker worker : workerPool.getWorkers()) {
				result += worker.getEngine().getStep();
			}
		} else {
			result += super.getStep();
		}
		return result;
	}

	@Override
	void start() {
		// The superclass start runs before the counter is cleared and before the worker pool
		// starts.
		super.start();
		stepsDone.set(0);
		if (isParallel()) {
			workerPool.start();
		}
	}

	/**
	 * @return ratio of completed iterations
	 */
	public double getProgress() {		
		if (getState() == IDLE) return 0;
		else if ((getState() == FINISHED) || (getState() == ERROR))
			return 1;
		else {
			// Returns -1 when the maximum is non-positive or the completed count is negative. For
			// example, current iteration 4 of 10 means 3 completed, giving 0.3.
			int numIterations = getMaximumIterations();
			if (numIterations <= 0) return -1;			
			int stoppedIterations = getNumberOfCompletedIterations();
			if (stoppedIterations < 0) return -1;
			return ((double)stoppedIterations)/numIterations;
		}
	}
	
	/**
	 * Returns the progress of currently running iterations/runs.
	 * 
	 * @param progress <code>[ref, null, optional]</code> 
	 * an array for the result: each i-th worker engine is associated with the i-th progress ratio. 
	 * If the array is not passed or has a wrong length, a new one is created.
	 * 
	 * @return
	 * an array with the progress of the associated worker engines
	 */
	public double[] getSimulationProgress_xjal(double[] progress) {
		if (isParallel()) {
			// The caller's array is reused only when its length matches the worker count;
			// otherwise a new one is returned. Sequential mode always uses length 1.
			if (progress == null || progress.length != workerPool.getWorkers().length) {
				progress = new double[workerPool.getWorkers().length];
			}
			int index = 0;
			for (ExperimentWorkerPool.Worker worker : workerPool.getWorkers()) {
				progress[index++] = worker.getEngine().getProgress();
			}
		} else {
			if (progress == null || progress.length != 1) {
				progress = new double[1];
			}
			progress[0] = getEngine().getProgress();
		}
		return progress;
	}

	/**
	 * Returns the number of completed iterations
	 */
	public int getNumberOfCompletedIterations() {
		// The current iteration counts the one in progress, so iteration 1 means 0 completed.
		return getCurrentIteration() - 1;
	}

	/**
	 * Returns the number of the runs.
	 */
	public final int getRunCount() {
		if (isParallel()) {
			// The total is the stored base plus each worker engine's own run count.
			int result = baseRunCount;
			for (ExperimentWorkerPool.Worker worker : workerPool.getWorkers()) {
				result += worker.getEngine().getRunCount();
			}
			return result;
		} else
			return super.getRunCount();
	}

	
	/**
	 * Returns the current iteration. 
	 * Can return garbage data if engine is evaluating if the current design point is valid
	 */
	public abstract int getCurrentIteration(); 
	
	/**
	 * Returns number of maximal iterations. If the current search is complete or it is not
	 * possible to get reliable value, a non-positive number is returned.
	 * 
	 * This method can return garbage data if engine is evaluating if the current design point is valid.
	 */
	public abstract int getMaximumIterations();	
	
	  /**
	   * Sets variable replications number of simulation runs for the experiment with iterations.
	   * In this case each iteration will perform simulation run until specified condition is satisfied.
	   * 
	   * The replications number for an iteration is determined by means of {@link #setUseReplications(boolean)}.
	   */
	  @Deprecated
	  public void setVariableReplicationsNumber(int minReps, int maxReps, int interval) {
		// Delegates with a fixed tolerance of 0.5.
		setVariableReplicationsNumber(minReps, maxReps, interval, 0.5);
	}
	  
	 /**
	  * Sets variable replications number of simulation runs.
	  * In this case each iteration will perform simulation run until specified condition is satisfied.
	  * 
	  * The replications number for an iteration is determined by means of {@link #setUseReplications(boolean)}.
	  * @param tolerance tolerance level that guarantees the accuracy of the target fitness value to be chosen.
	  */
	public abstract void setVariableReplicationsNumber(int minReps, int maxReps, int interval, double tolerance); 

	 /**
	  * Sets fixed replications number of simulation runs.
	  * In this case each iteration will perform fixed number of simulation runs.
	  * 
	  * The replications number for an iteration is determined by means of {@link #setUseReplications(boolean)}.
	  */
	public abstract void setFixedReplicationsNumber(int reps); 
			  
	/**
	 * Returns true if current iteration uses replications
	 */
	public abstract boolean isUseReplications();

	/**
	 * Sets current iteration to use replications, or not.
	 */
	public abstract void setUseReplications(boolean use);

	/**
	 * Returns the current replication number. 
	 * Can return garbage data if engine is evaluating if the current design point is valid.
	 */
	public abstract int getCurrentReplication(); 
	
	/**
	 * @return <code>true</code> if current replication is last
	 *  
	 */
	public abstract boolean isLastReplication();

	/**
	 * Called after an iteration is finished.
	 */
	public void onAfterIteration(){
	}

	  @Override
	  public Object getMutexRead_xjal() {
	      return mutexRead;
	  }

	  @Override
	  public Object getMutexWrite_xjal() {
	      return mutexWrite;
	  }
  
	  @Override
	  public void registerPresentation_xjal(Presentation presentation) {
		  super.registerPresentation_xjal(presentation);
		  if (isParallel()) {
			  // Every worker engine gets the same presentation, so parallel runs draw to it as
			  // well.
			  for (ExperimentWorkerPool.Worker worker : workerPool.getWorkers()) {
				  worker.getEngine().setPresentation(presentation);
			  }
		  }		  
	  }	

	  boolean isParallel() {
		  return workerPool != null;
	  }
	  
	  public int getParallelEvaluatorsCount() {
		  return isParallel() ? workerPool.getWorkers().length : 1;
	  }
	  
	  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		  // The reads must mirror writeObject: default fields first, then the extra int.
		  in.defaultReadObject();		
		  baseRunCount = in.readInt();
		  initializeTransientFields();
	  }

	  private void writeObject(ObjectOutputStream out) throws IOException {
		  out.defaultWriteObject();
		  // Storing the total run count means it survives deserialization and becomes baseRunCount
		  // there.
		  out.writeInt(getRunCount());
	  }

	  private void initializeTransientFields() {
		  // super.getEngine() skips the worker-thread lookup, so the mutexes always come from the
		  // experiment's own engine. Private objects are used when it has none. Because the
		  // mutexes are transient, this runs again after deserialization.
		  Engine engine = super.getEngine();
	      mutexRead = engine != null ? engine.mutexModelRead : new Object();
	      mutexWrite = engine != null ? engine.mutexModelWrite : new Object();
	  }	  
	  
	  
	  transient private Object mutexRead;
	  transient private Object mutexWrite;
}
