/*
 * Small replacement of the optimizer (com.opttek.optquest), which no registry serves: a linear constraint, the sum
 * of coefficient times variable is at most the right hand side. Written from the runtime's calls
 * only.
 */
package com.opttek.optquest;

import java.util.LinkedHashMap;
import java.util.Map;

public class COptQuestConstraint {

	private final Map<COptQuestVariable, Double> coefficients = new LinkedHashMap<COptQuestVariable, Double>();
	private double rhs;

	public void AddVariable(COptQuestVariable variable, double coefficient) throws COptQuestException {
		if (variable == null)
			throw new COptQuestException(COptQuestException.UNKNOWN_COMPONENT, "No variable is given"); //$NON-NLS-1$
		coefficients.put(variable, coefficient);
	}

	public void SetRHS(double rhs) {
		this.rhs = rhs;
	}

	boolean isSatisfied(Map<COptQuestVariable, Double> values) {
		double sum = 0;
		for (Map.Entry<COptQuestVariable, Double> c : coefficients.entrySet())
			sum += c.getValue() * values.get(c.getKey());
		return sum <= rhs + 1e-9 * Math.max(1, Math.abs(rhs));
	}
}
