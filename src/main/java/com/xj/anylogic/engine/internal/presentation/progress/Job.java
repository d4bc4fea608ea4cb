package com.xj.anylogic.engine.internal.presentation.progress;

public abstract class Job<RESULT_VALUE_TYPE> {

	public abstract RESULT_VALUE_TYPE run(ProgressConsumer progressConsumer) throws Throwable;

	/**
	 * Interrupts the job. The default implementation returns null.
	 */
	public RESULT_VALUE_TYPE interrupt() {
		return null;
	}

}
