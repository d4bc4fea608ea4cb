/*
 * Small replacement of the optimizer (com.opttek.optquest), which no registry serves: a requirement on a value that
 * the model reports for each solution, within bounds. Written from the runtime's calls only.
 */
package com.opttek.optquest;

public class COptQuestRequirement {

	private double lowerBound = Double.NEGATIVE_INFINITY, upperBound = Double.POSITIVE_INFINITY;

	public void SetLowerBound(double bound) {
		lowerBound = bound;
	}

	public void SetUpperBound(double bound) {
		upperBound = bound;
	}

	boolean isMet(double value) {
		return value >= lowerBound && value <= upperBound;
	}
}
