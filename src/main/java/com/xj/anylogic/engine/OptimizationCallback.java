package com.xj.anylogic.engine;

import com.opttek.optquest.COptQuestOptimization;
import com.opttek.optquest.COptQuestSolution;

/**
 * The interface to specify optimization callbacks 
 * 
 */
public abstract class OptimizationCallback
{
	/** Performs a single optimization evaluation */
	public abstract void evaluate(COptQuestOptimization optm, COptQuestSolution soln, Engine engine);
	
	/**
	 * Monitors the optimization status. Does nothing by default; it
	 * is not necessary to override this method if no monitoring is needed.
	 */
	public void monitorStatus(COptQuestOptimization optm, COptQuestSolution soln, Engine engine)
	{
	}
}
