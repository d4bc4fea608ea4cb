/*
 * Small replacement of the optimizer (com.opttek.optquest), which no registry serves: a variable of the
 * optimization, with its bounds and step size (0 for a continuous variable). Written from the
 * runtime's calls only.
 */
package com.opttek.optquest;

public class COptQuestVariable {

	String name;
	double lowerBound = Double.NEGATIVE_INFINITY, upperBound = Double.POSITIVE_INFINITY, stepSize = 0;

	public void SetName(String name) {
		this.name = name;
	}

	public void SetLowerBound(double bound) throws COptQuestException {
		if (bound > upperBound)
			throw new COptQuestException(COptQuestException.INVALID_VALUE, "Lower bound " + bound + " is above the upper bound " + upperBound + " of " + name); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		lowerBound = bound;
	}

	public void SetUpperBound(double bound) throws COptQuestException {
		if (bound < lowerBound)
			throw new COptQuestException(COptQuestException.INVALID_VALUE, "Upper bound " + bound + " is below the lower bound " + lowerBound + " of " + name); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		upperBound = bound;
	}

	public void SetStepSize(double step) throws COptQuestException {
		if (!(step >= 0))
			throw new COptQuestException(COptQuestException.INVALID_VALUE, "Invalid step size " + step + " of " + name); //$NON-NLS-1$ //$NON-NLS-2$
		stepSize = step;
	}

	/**
	 * Returns the value within the bounds, on the grid of the step size.
	 */
	double fit(double value) {
		value = Math.max(lowerBound, Math.min(upperBound, value));
		if (stepSize > 0) {
			value = lowerBound + Math.round((value - lowerBound) / stepSize) * stepSize;
			if (value > upperBound)
				value -= stepSize;
		}
		return value;
	}
}
