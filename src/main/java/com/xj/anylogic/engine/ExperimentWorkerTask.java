/*
 * A unit of work for the worker pool. Its number records submission order and drives comparison in
 * the pool's sorted set. The worker sets engine only while the task runs. Hooks do nothing by
 * default, and the two flags tell the worker whether to call the synchronized hooks.
 */
package com.xj.anylogic.engine;

import java.io.Serializable;

abstract class ExperimentWorkerTask implements Serializable, Comparable<ExperimentWorkerTask> {

	private static final long serialVersionUID = 3471884133844121179L;

	final boolean hasPrepareSynchronized;
	final boolean hasFinishSynchronized;
	
	int number;
	Engine engine;


	@Override
	public final int compareTo(ExperimentWorkerTask other) {
		return number < other.number ? -1 : number > other.number ? 1 : 0;
	}

	public ExperimentWorkerTask(boolean hasPrepareSynchronized, boolean hasFinishSynchronized) {
		this.hasPrepareSynchronized = hasPrepareSynchronized;
		this.hasFinishSynchronized = hasFinishSynchronized;
	}

	abstract void run();
	
	void prepareSynchronized() {
		
	}

	void finishSynchronized() {
		
	}

	/**
	 * Returning true makes the worker run prepare, run and finish again on the same engine.
	 */
	boolean shouldRepeat() {
		return false;
	}
	
	void postFinish() {
		
	}
	
	boolean isLastTask() {
		return false;
	}
	
}
