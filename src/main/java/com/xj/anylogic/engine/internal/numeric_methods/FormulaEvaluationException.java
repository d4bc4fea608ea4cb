package com.xj.anylogic.engine.internal.numeric_methods;

/**
 * Wraps the exception that a model formula threw while a solver evaluated the equations, so that
 * the solvers can tell it from their own failures and throw it on to the model.
 */
public class FormulaEvaluationException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public FormulaEvaluationException(RuntimeException cause) {
		super(cause);
	}

	@Override
	public RuntimeException getCause() {
		// The cast always holds: the only constructor takes a RuntimeException, and a cause set
		// there can't be replaced.
		return (RuntimeException) super.getCause();
	}
}
