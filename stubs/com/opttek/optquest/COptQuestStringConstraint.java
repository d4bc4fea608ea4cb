/*
 * Small replacement of the optimizer (com.opttek.optquest), which no registry serves: a constraint written as an
 * equation of the variables' names, e.g. "x + 2 * y <= 10", evaluated by Apache Commons JEXL.
 * Written from the runtime's calls only.
 */
package com.opttek.optquest;

import java.util.Map;

import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.JexlException;
import org.apache.commons.jexl3.JexlExpression;
import org.apache.commons.jexl3.MapContext;

public class COptQuestStringConstraint {

	private static final JexlEngine JEXL = new JexlBuilder().strict(true).silent(false).create();

	private String equation;
	private JexlExpression expression;

	public void SetEquation(String equation) {
		this.equation = equation;
		expression = null;
	}

	/**
	 * Parses the equation.
	 */
	void parse() throws COptQuestException {
		try {
			expression = JEXL.createExpression(equation);
		} catch (JexlException | NullPointerException e) {
			throw new COptQuestException(COptQuestException.INVALID_EQUATION, "Invalid constraint " + equation); //$NON-NLS-1$
		}
	}

	boolean isSatisfied(Map<COptQuestVariable, Double> values) throws COptQuestException {
		MapContext context = new MapContext();
		for (Map.Entry<COptQuestVariable, Double> v : values.entrySet())
			if (v.getKey().name != null)
				context.set(v.getKey().name, v.getValue());
		try {
			return Boolean.TRUE.equals(expression.evaluate(context));
		} catch (JexlException e) {
			throw new COptQuestException(COptQuestException.INVALID_EQUATION, "Invalid constraint " + equation + ": " + e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
}
