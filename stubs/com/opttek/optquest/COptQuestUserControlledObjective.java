/*
 * Small replacement of the optimizer (com.opttek.optquest), which no registry serves: the objective whose value the
 * model reports for each solution, to minimize or maximize; with replication confidence, a
 * solution's replications stop once the mean is known precisely enough. Written from the runtime's
 * calls only.
 */
package com.opttek.optquest;

public class COptQuestUserControlledObjective {

	/** Two-sided normal quantiles of the confidence levels 1 to 6: 80, 90, 95, 98, 99 and 99.9 % */
	private static final double[] QUANTILES = { 1.282, 1.645, 1.96, 2.326, 2.576, 3.291 };

	boolean maximize;
	private boolean useConfidence;
	private double quantile, precision;

	public COptQuestUserControlledObjective() {
	}

	public void SetMinimize() {
		maximize = false;
	}

	public void SetMaximize() {
		maximize = true;
	}

	/**
	 * Sets whether (use: 1) replications of a solution stop when the confidence interval of the mean
	 * at the level (1 to 6) is within the precision (a fraction of the mean).
	 */
	public void SetReplicationConfidence(int use, int confidenceLevel, double precision) throws COptQuestException {
		if (use != 0 && (confidenceLevel < 1 || confidenceLevel > QUANTILES.length || !(precision > 0)))
			throw new COptQuestException(COptQuestException.INVALID_VALUE, "Invalid confidence level " + confidenceLevel + " or precision " + precision); //$NON-NLS-1$ //$NON-NLS-2$
		useConfidence = use != 0;
		quantile = use != 0 ? QUANTILES[confidenceLevel - 1] : 0;
		this.precision = precision;
	}

	/**
	 * Returns true when the replication values determine the mean precisely enough.
	 */
	boolean isConfident(double[] values, int n) {
		if (!useConfidence || n < 2)
			return false;
		double mean = 0, ss = 0;
		for (int i = 0; i < n; i++)
			mean += values[i] / n;
		for (int i = 0; i < n; i++)
			ss += (values[i] - mean) * (values[i] - mean);
		return quantile * Math.sqrt(ss / (n - 1) / n) <= precision * Math.abs(mean);
	}
}
