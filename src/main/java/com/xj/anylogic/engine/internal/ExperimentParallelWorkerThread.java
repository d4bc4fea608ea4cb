package com.xj.anylogic.engine.internal;

import com.xj.anylogic.engine.Engine;

/**
 * Defines worker thread used in parallel experiment
 */
public abstract class ExperimentParallelWorkerThread extends Thread {

	/**
	 * @return engine used to implement {@link Thread#run()} tasks
	 */
	public abstract Engine getEngine();

}
