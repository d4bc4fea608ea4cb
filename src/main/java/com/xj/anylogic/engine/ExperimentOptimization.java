package com.xj.anylogic.engine;

import com.opttek.optquest.COptQuestConstraint;
import com.opttek.optquest.COptQuestException;
import com.opttek.optquest.COptQuestOptimization;
import com.opttek.optquest.COptQuestRequirement;
import com.opttek.optquest.COptQuestSolution;
import com.opttek.optquest.COptQuestStringConstraint;
import com.opttek.optquest.COptQuestUserControlledObjective;
import com.opttek.optquest.COptQuestVariable;
import com.xj.anylogic.engine.internal.Messages;
import com.xj.anylogic.engine.internal.ObfuscatedString;
import com.xj.anylogic.engine.internal.Utils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

/**
 * Experiment that allows to optimize model
 *
 * @param <ROOT> is the type of the top-level agent (that is contained directly by the engine)
 *
 * @api
 *
 */
public abstract class ExperimentOptimization<ROOT extends ActiveObject> extends ExperimentMultipleRuns<ROOT> {

	private static final long serialVersionUID = 1742924454996294018L;

	/**
	 * Whether parallel simulation runs should give reproducible optimization results; currently off.
	 */
	private static final boolean PARALLEL_REPRODUCIBLE_RUNS = false;

	private transient volatile Throwable terminationError;
	private transient AnyLogicOptimization optimization;
	private transient COptQuestUserControlledObjective objective;

	/**
	 * Default constructor
	 *
	 * @api
	 */
	public ExperimentOptimization() {
		this(PARALLEL_REPRODUCIBLE_RUNS);
	}

	/**
	 * @param parallelReproducibleRuns if set to true and more than one parallel worker is available,
	 * iterations are evaluated in parallel by a worker pool; otherwise they are evaluated serially
	 * @api
	 */
	public ExperimentOptimization(boolean parallelReproducibleRuns) {
		// Serial mode is used when reproducible parallel runs are not requested or only one worker
		// exists; the pool is created only in the opposite case, so isParallel() and workerPool !=
		// null agree.
		super(!parallelReproducibleRuns || Utils.getPerformanceParallelWorkersCount() == 1);
		this.workerPool = parallelReproducibleRuns && Utils.getPerformanceParallelWorkersCount() > 1 ? new ExperimentWorkerPool(this, false) : null;
	}

	/**
	 * Specify whether a command is enabled.
	 * @param command the command id
	 * @return true if the command is enabled
	 *
	 */
	@Override
	public boolean isCommandEnabled(int command) {
		switch (command) {
			// OPEN_SNAPSHOT and SAVE_SNAPSHOT are always disabled for this experiment, whatever the
			// superclass allows.
			case OPEN_SNAPSHOT:
			case SAVE_SNAPSHOT:
				return false;
			default:
				return super.isCommandEnabled(command);
		}
	}

	/**
	 * Returns relative completion of the experiment, not greater than 1.0.
	 * @return relative completion of the experiment, not greater than 1.0.
	 *
	 */
	@Override
	public final double getProgress() {
		// OptQuest can report more completed iterations than the maximum, so progress is capped at
		// 1.0.
		return Math.min(super.getProgress(), 1.0);
	}

	/**
	 * Returns <code>true</code> if the OptQuest optimizer exists, <code>false</code> otherwise.
	 * @return <code>true</code> if the OptQuest optimizer exists, <code>false</code> otherwise.
	 * @api
	 */
	public boolean doesOptimizationExist() {
		return optimization != null ? true : false;
	}


	/**
	 * Returns maximum number of iterations allowed.
	 * @return maximum number of iterations allowed.
	 *
	 */
	@Override
	public int getMaximumIterations() {
		return optimization != null ? optimization.GetMaximumIterations() : -1;
	}

	/**
	 * Returns the current iteration number (starting from 1). If in the middle of evaluating a solution, this
	 * returns the iteration number of that solution; otherwise it returns the iteration number of the
	 * last solution reported to the monitor. If there is none, returns -1.
	 * @return current iteration number (starting from 1).
	 * @api
	 * @see #getNumberOfCompletedIterations()
	 */
	@Override
	public int getCurrentIteration() {
		if (optimization == null) {
			return -1;
		}
		// Only parallel mode asks the worker task, because in serial mode getSolutionToEvaluate
		// would return the solution being simulated rather than the last one reported.
		COptQuestSolution s = isParallel() ? optimization.getSolutionToEvaluate() : null;

		// Order of preference: the solution this worker is evaluating, then the last one reported
		// to MonitorStatus, then -1 if neither exists yet.
		return s != null ? s.GetIteration() : optimization.solutionToMonitor != null ? optimization.solutionToMonitor.GetIteration() : -1;
	}

	/**
	 * Returns the number of completed iterations in this run, so far.
	 *
	 * Keep in mind that the number of completed iterations is not the same as the current iteration.
	 * @return the number of completed iterations, returns 0 if can not get access to optimization.
	 * @api
	 * @see #getCurrentIteration()
	 */
	@Override
	public int getNumberOfCompletedIterations() {
		return optimization != null ? optimization.GetNumberofCompletedIterations() : 0;
	}


	/**
	 * Returns true if the current iteration is the best one found so far.
	 * @return true if the current iteration is the best one found so far.
	 * @api
	 */
	public boolean isCurrentSolutionBest() {
		int i = getCurrentIteration();
		// Rejects -1 so that "no current iteration" never matches "no best iteration".
		if (i >= 0 && i == getBestIteration()) {
			return true;
		}
		return false;
	}

	/**
	 * Returns the number of the finished replication for the current iteration.<br>
	 * Replications are numbered in the order they were finished, starting at 1.<br>
	 * <b>Note:</b> Using this method to find out the number of a replication which runs <b>right now</b>
	 * may lead to incorrect results (it may produce a previous number) if several replications run in parallel,
	 * i.e. if you are running on a multicore machine.
	 * @return the number of the completed replications for this iteration
	 * @api
	 */
	@Override
	public int getCurrentReplication() {
		try {
			if (optimization == null) {
				return -1;
			}
			COptQuestSolution s = isParallel() ? optimization.getSolutionToEvaluate() : null;
			return s != null ? s.GetReplication() : optimization.solutionToMonitor != null ? optimization.solutionToMonitor.GetReplication() : -1;
		} catch (final COptQuestException e) {
			throw getRuntimeException(e);
		}
	}

	/**
	 * Returns the value of the objective function for the current iteration. If the optimizer is in
	 * process of evaluating the current iteration, this will be the objective value on the current replication.
	 * @return the value of the objective function for the current iteration.
	 * @api
	 */
	public double getCurrentObjectiveValue() {
		try {
			if (optimization == null) {
				return Double.NaN;
			}
			COptQuestSolution s = isParallel() ? optimization.getSolutionToEvaluate() : null;
			return s != null ? s.GetObjectiveValue() : optimization.solutionToMonitor != null ? optimization.solutionToMonitor.GetObjectiveValue() : Double.NaN;
		} catch (final COptQuestException e) {
			throw getRuntimeException(e);
		}
	}


	/**
	 * Returns the value of the given optimization variable (parameter) for the current iteration.
	 * @param v the optimization parameter variable
	 * @return the value of the given optimization variable (parameter) for the current iteration.
	 * @api
	 */
	public double getCurrentParamValue(COptQuestVariable v) {
		if (optimization == null) {
			return Double.NaN;
		}
		try {
			// Unlike the other getters this also checks the serial solution, so
			// setupRootParameters sees the values of the solution about to be simulated.
			COptQuestSolution s = optimization.getSolutionToEvaluate();
			return s != null ? s.GetVariableValue(v) : optimization.solutionToMonitor != null ? optimization.solutionToMonitor.GetVariableValue(v) : Double.NaN;
		} catch (final COptQuestException e) {
			throw getRuntimeException(e);
		}
	}

	/**
	 * Returns true if the current solution is feasible (i.e., it does not violate any constraints).
	 * @return true if the current solution is feasible (i.e., it does not violate any constraints).
	 *
	 */
	public boolean isCurrentSolutionFeasible() {
		try {
			// optimization is dereferenced without a null check; before start() the
			// NullPointerException is caught and the method returns false (and fails the assertion
			// when assertions are on).
			return optimization.solutionToMonitor != null && optimization.solutionToMonitor.IsFeasible() ? true	: false;
		} catch (final NullPointerException e) {
			assert false: "Optimizer hasn't found any solution yet";
		} catch (final COptQuestException e) {
			throw getRuntimeException(e);
		}
		return false;
	}

	/**
	 * Returns the number of the best iteration found so far. The result does not depend on
	 * whether feasible solutions were found so far or not.
	 * @return the number of the best iteration found so far, returns -1 if can not get access to optimization or the best solution.
	 * @api
	 * @see #getBestFeasibleIteration()
	 * @see #isBestSolutionFeasible()
	 */
	public int getBestIteration() {
		// Throws NullPointerException if called before start() has created the optimization.
		return optimization.GetBestSolution() != null ? optimization.GetBestSolution().GetIteration() : -1;
	}

	/**
	 * Returns the number of replications at the best iteration found. The result does not depend on
	 * whether feasible solutions were found so far or not.
	 * @return the number of replications at best iteration, returns -1 if can not get access to optimization or the best solution.
	 * @api
	 * @see #getBestFeasibleReplicationsNumber()
	 * @see #isBestSolutionFeasible()
	 */
	public int getBestReplicationsNumber() {
		try {
			return optimization.GetBestSolution() != null ? optimization.GetBestSolution().GetReplication() : -1;
		} catch (final COptQuestException e) {
			throw getRuntimeException(e);
		}
	}

	/**
	 * Returns the objective value at the best iteration found. The result does not depend on
	 * whether feasible solutions were found so far or not.
	 * @return the value of the objective function at the best iteration found, returns <code>Double.NaN</code> if can not get access to optimization or the best solution
	 * @api
	 * @see #getBestFeasibleObjectiveValue()
	 * @see #isBestSolutionFeasible()
	 */
	public double getBestObjectiveValue() {
		try {
			return optimization.GetBestSolution() != null ? optimization.GetBestSolution().GetObjectiveValue() : Double.NaN;
		} catch (final COptQuestException e) {
			throw getRuntimeException(e);
		}
	}

	/**
	 * Returns the value of the given optimization variable (parameter) at the best iteration found. The result does not depend on
	 * whether feasible solutions were found so far or not.
	 * @return the value of the given optimization variable (parameter)  at the best iteration found,
	 * returns <code>Double.NaN</code> if can not get access to optimization or the best solution
	 * @api
	 * @see #getBestFeasibleParamValue(COptQuestVariable)
	 * @see #isBestSolutionFeasible()
	 */
	public double getBestParamValue(COptQuestVariable v) {
		try {
			return optimization.GetBestSolution() != null ? optimization.GetBestSolution().GetVariableValue(v) : Double.NaN;
		} catch (final COptQuestException e) {
			throw getRuntimeException(e);
		}
	}

	/**
	 * Returns true if all requirements of the solution at the best iteration found so far are within their range.
	 * @return true if all requirements of the solution at the best iteration found so far are within their range.
	 *
	 * @api
	 */
	public boolean isBestSolutionFeasible() {
		try {
			// Before start() this returns false, and fails the assertion when assertions are on.
			return optimization.GetBestSolution() != null && optimization.GetBestSolution().IsFeasible() ? true : false;
		} catch (NullPointerException e) {
			assert false: "Optimizer hasn't found any solution yet";
		} catch (COptQuestException e) {
			throw getRuntimeException(e);
		}
		return false;
	}

	/**
	 * Returns the number of the best iteration found so far if it is feasible.
	 * @return the number of the best iteration if it is feasible, -1 otherwise
	 * @api
	 * @see #getBestIteration()
	 * @see #isBestSolutionFeasible()
	 */
	@Deprecated
	public int getBestFeasibleIteration() {
		// Relies on isBestSolutionFeasible returning true only when GetBestSolution() is non-null.
		return isBestSolutionFeasible() ? optimization.GetBestSolution().GetIteration() : -1;
	}

	private RuntimeException getRuntimeException(COptQuestException e) {
		return getRuntimeException(e.Description(), e);
	}

	/**
	 * The listed error numbers get an extended message that points to product activation; any
	 * other code keeps the OptQuest description unchanged.
	 */
	private RuntimeException getRuntimeException(String message, COptQuestException e) {
		switch (e.ErrorNumber()) {
			case -15203:
			case -15202:
			case -15201:
			case -15200:
				// demo mode violated, suggest to activate
				message = String.format(Messages.ExperimentOptimization_errDemoModeViolaton,
						message,
						Messages.SecureApplication_aboutALER_menuItem,
						Messages.AboutDialog_activationWizard_hyperlink);
				break;
		}
		return new RuntimeException(message);
	}

	/**
	 * Returns the number of the finished replication for the best iteration found so far and which was
	 * feasible (i.e. satisfied all the constraints).
	 * <b>Note:</b> Using this method to find out the number of a replication which runs <b>right now</b>
	 * may lead to incorrect results (it may produce a previous number) if several replications run in parallel,
	 * i.e. if you are running on a multicore machine.
	 * @return the number of the feasible replications for the best feasible iteration, -1 if no feasible
	 *         solution found or can not get access to optimization or the best feasible solution.
	 * @api
	 * @see #getBestReplicationsNumber()
	 * @see #isBestSolutionFeasible()
	 */
	@Deprecated
	public int getBestFeasibleReplicationsNumber() {
		try {
			return isBestSolutionFeasible() ? optimization.GetBestSolution().GetReplication() : -1;
		} catch (final COptQuestException e) {
			throw getRuntimeException(e);
		}
	}

	/**
	 * Returns the objective value at the best feasible iteration found.
	 * @return the value of the objective function at the best feasible iteration found,
	 *         returns <code>Double.NaN</code> if can not get access to optimization or the best feasible solution.
	 * @api
	 * @see #getBestObjectiveValue()
	 * @see #isBestSolutionFeasible()
	 */
	@Deprecated
	public double getBestFeasibleObjectiveValue() {
		try {
			return isBestSolutionFeasible() ? optimization.GetBestSolution().GetObjectiveValue() : Double.NaN;
		} catch (final COptQuestException e) {
			throw getRuntimeException(e);
		}
	}

	/**
	 * Returns the value of the given optimization variable (parameter) at the best feasible iteration found.
	 * @return the value of the given optimization variable (parameter) at the best feasible iteration found,
	 * returns <code>Double.NaN</code> if can not get access to optimization or the best feasible solution
	 * @api
	 * @see #getBestParamValue(COptQuestVariable)
	 * @see #isBestSolutionFeasible()
	 */
	@Deprecated
	public double getBestFeasibleParamValue(COptQuestVariable v) {
		try {
			return isBestSolutionFeasible() ? optimization.GetBestSolution().GetVariableValue(v) : Double.NaN;
		} catch (final COptQuestException e) {
			throw getRuntimeException(e);
		}
	}

	/**
	 * Selects the n-th best solution found so far, counting from 1 for the best one.<br>
	 * Its data is then available via the getSelectedNthBest...() methods.
	 * @param rank rank of the solution, starting from 1
	 *
	 * @api
	 */
	public void selectNthBestSolution(int rank) {
		try {
			optimization.nthBest = optimization.GetNthBestSolution(rank);
		} catch (final COptQuestException e) {
			throw getRuntimeException(e);
		}
	}

	/**
	 * Returns the number of the best feasible iteration selected by {@link #selectNthBestSolution(int)}.
	 * @return the number of the best feasible iteration selected by {@link #selectNthBestSolution(int)},
	 *         returns -1 if getNthBest...() were not called yet or can not get access to optimization or the best feasible solution
	 * @api
	 * @see #getBestIteration()
	 * @see #getBestFeasibleIteration()
	 *
	 */
	public int getSelectedNthBestIteration() {
		return optimization.nthBest != null ? optimization.nthBest.GetIteration() : -1;
	}

	/**
	 * Returns the number of the replication of the best feasible iteration selected by {@link #selectNthBestSolution(int)}.
	 * @see #getBestReplicationsNumber()
	 * @see #getBestFeasibleReplicationsNumber()
	 * @return the number of the feasible replications for best feasible (nth) iteration selected by {@link #selectNthBestSolution(int)},
	 *         returns -1 if getNthBest...() were not called yet
	 *         or can not get access to optimization or the best feasible solution
	 * @api
	 */
	public int getSelectedNthBestReplicationsNumber() {
		try {
			return optimization.nthBest != null ? optimization.nthBest.GetReplication() : -1;
		} catch (final COptQuestException e) {
			throw getRuntimeException(e);
		}
	}

	/**
	 * Returns the objective value at the best feasible iteration found.
	 * @see #getSelectedNthBestIteration()
	 * @see #getBestFeasibleIteration()
	 * @return the value of the objective function at the best feasible iteration found,
	 *         returns <code>Double.NaN</code> if getNthBest..() were not called yet or can not get access to optimization or the best feasible solution.
	 * @api
	 */
	public double getSelectedNthBestObjectiveValue() {
		try {
			return optimization.nthBest != null ? optimization.nthBest.GetObjectiveValue() : Double.NaN;
		} catch (final COptQuestException e) {
			throw getRuntimeException(e);
		}
	}

	/**
	 * Returns the value of the given optimization variable (parameter) at the best feasible iteration found.
	 * @see #getSelectedNthBestIteration()
	 * @see #getBestFeasibleIteration()
	 * @return the value of the given optimization variable (parameter) at the best feasible iteration found,
	 * returns <code>Double.NaN</code> if getNthBest..() were not called yet or can not get access to optimization or the best feasible solution
	 *
	 * @api
	 */
	public double getSelectedNthBestParamValue(COptQuestVariable v) {
		try {
			return optimization.nthBest != null ? optimization.nthBest.GetVariableValue(v) : Double.NaN;
		} catch (final COptQuestException e) {
			throw getRuntimeException(e);
		}
	}

	/**
	 * Returns true if all requirements of the selected solution are within their range.
	 * Returns false if no solution was selected.
	 * @return true if all requirements of the selected solution are within their range.
	 *
	 * @api
	 */
	public boolean isSelectedNthBestSolutionFeasible() {
		try {
			return optimization.nthBest != null && optimization.nthBest.IsFeasible() ? true : false;
		} catch (COptQuestException e) {
			throw getRuntimeException(e);
		}
	}

	/**
	 * Returns the underlying {@link COptQuestOptimization} object which allows manual calls to its methods.<br>
	 * If you use some methods of this object, some special functioning logic of the classes
	 * ExperimentOptimization and COptQuestOptimization may be disturbed. Please sure that you know what you are doing.<br>
	 * This is low level 'expert' API and is totally AnyLogic-independent but requires understanding
	 * of how OptQuest optimizator works.
	 * @return {@link COptQuestOptimization} object of the underlying engine
	 * @api
	 */
	public COptQuestOptimization getOptimization_xjal() {
		return optimization;
	}

	/**
	 * Changes the objective to be minimized.
	 *
	 */
	public void setObjectiveMinimize() {
		objective.SetMinimize();
	}

	/**
	 * Changes the objective to be maximized.
	 *
	 */
	public void setObjectiveMaximize() {
		objective.SetMaximize();
	}

	/**
	 * Sets name of variable to be optimized.
	 *
	 */
	public void setParameterVariableName(COptQuestVariable COptQuestVariable, String name) {
		COptQuestVariable.SetName(name);
	}

	/**
	 * Sets lower bound of a variable to be optimized.
	 *
	 */
	public void setParameterVariableLowerBound(COptQuestVariable COptQuestVariable, double bound) {
		try {
			COptQuestVariable.SetLowerBound(bound);
		} catch (final COptQuestException e) {
			throw getRuntimeException(e);
		}
	}

	/**
	 * Sets upper bound of a variable to be optimized.
	 *
	 */
	public void setParameterVariableUpperBound(COptQuestVariable COptQuestVariable, double bound) {
		try {
			COptQuestVariable.SetUpperBound(bound);
		} catch (final COptQuestException e) {
			throw getRuntimeException(e);
		}
	}

	/**
	 * Applies a suggested value for given parameter variable in the optimized model.
	 *
	 */
	public void setParameterVariableSuggestedValue(COptQuestVariable COptQuestVariable, double value) {
		try {
			// Values set before addSuggestedSolution accumulate into one solution, which is
			// created on first use.
			if (optimization.suggestedSolution == null) {
				optimization.suggestedSolution = optimization.CreateSolution();
			}
			optimization.suggestedSolution.SetVariableValue(COptQuestVariable, value);
		} catch (final COptQuestException e) {
			throw getRuntimeException(e);
		}
	}

	/**
	 * Sets step size of a variable to be optimized.
	 *
	 */
	public void setParameterVariableStepSize(COptQuestVariable COptQuestVariable, double stepSize) {
		try {
			COptQuestVariable.SetStepSize(stepSize);
		} catch (final COptQuestException e) {
			throw getRuntimeException(e);
		}
	}

	/**
	 * Adds a COptQuestVariable to make it a parameter of optimization.
	 * @param v
	 *
	 */
	public void addParameterVariable(COptQuestVariable v) {
		try {
			optimization.AddVariable(v);
		} catch (final COptQuestException e) {
			throw getRuntimeException(e);
		}
	}

	/**
	 * Adds a suggested solution, set via {@link #setParameterVariableSuggestedValue(COptQuestVariable, double)}.
	 *
	 */
	public void addSuggestedSolution() {
		try {
			optimization.AddSuggestedSolution(optimization.suggestedSolution);
		} catch (final COptQuestException e) {
			throw getRuntimeException(e);
		} finally {
			// Cleared even when adding fails, so the next suggested value starts a new solution.
			optimization.suggestedSolution = null;
		}
	}


	/**
	 * Sets Right Hand Side value for the COptQuestConstraint object
	 *
	 * @param rhs
	 *
	 * @api
	 */
	public void setLinearConstraintRHS(COptQuestConstraint c, double rhs) {
		c.SetRHS(rhs);
	}
	/**
	 * Adds a COptQuestVariable with coefficient to this linear constraint.
	 * @param v
	 * @param coeff
	 *
	 * @api
	 */
	public void addLinearConstraintVariable(COptQuestConstraint c, COptQuestVariable v, double coeff) {
		try {
			c.AddVariable(v, coeff);
		} catch (final COptQuestException e) {
			throw getRuntimeException(e);
		}
	}

	/**
	 * Adds a constraint to the optimization.
	 *
	 * @api
	 */
	public void addConstraint(COptQuestConstraint c) {
		optimization.AddConstraint(c);
	}

	/**
	 * Sets equation for the COptQuestStringConstraint object
	 *
	 *
	 * @api
	 */
	public void setConstraintEquation(COptQuestStringConstraint c, String equation) {
		c.SetEquation(equation);
	}

	/**
	 * Adds a constraint to the optimization.
	 *
	 * @api
	 */
	public void addConstraint(COptQuestStringConstraint c) {
		try {
			optimization.AddConstraint(c);
		} catch (final COptQuestException e) {
			throw getRuntimeException(e);
		}
	}

	/**
	 * Sets low bound for the COptQuestRequirement object
	 *
	 *
	 * @api
	 */
	public void setRequirementLowerBound(COptQuestRequirement r, double bound) {
		// Setting only a lower bound makes the requirement one-sided by widening the upper bound
		// to +infinity.
		r.SetLowerBound(bound);
		r.SetUpperBound(Double.POSITIVE_INFINITY);
	}

	/**
	 * Sets upper bound for the COptQuestRequirement object
	 *
	 * @api
	 */
	public void setRequirementUpperBound(COptQuestRequirement r, double bound) {
		// Setting only an upper bound makes the requirement one-sided by widening the lower bound
		// to -infinity.
		r.SetLowerBound(Double.NEGATIVE_INFINITY);
		r.SetUpperBound(bound);
	}

	/**
	 * Adds a COptQuestRequirement object to make it a new one's requirement constranint
	 *
	 * @api
	 */
	public void addRequirement(COptQuestRequirement r) {
		try {
			optimization.AddRequirement(r);
		} catch (final COptQuestException e) {
			throw getRuntimeException(e);
		}
	}


	/**
	 * Feeds an optimized objective function value into the optimization from a user model.
	 * @param value
	 *
	 * @api
	 */
	public void setCurrentObjectiveValue(double value) {
		// Must be called while a solution is being evaluated; otherwise getSolutionToEvaluate
		// returns null and this throws NullPointerException.
		optimization.getSolutionToEvaluate().SetObjectiveValue(objective, value);
	}


	/**
	 * Feeds a new requirement value from user model to optquest optimization.
	 * @param r
	 * @param value
	 *
	 * @api
	 */
	public void setCurrentRequirementValue_xjal(COptQuestRequirement r, double value) {
		try {
			optimization.getSolutionToEvaluate().SetRequirementValue(r, value);
		} catch (final COptQuestException e) {
			throw getRuntimeException(e);
		}
	}


	/**
	 * Tells the optimization to stop.
	 *
	 * @api
	 */
	public void stopOptimization() {
		optimization.StopOptimization();
	}

	/**
	 * Maintains a number of linear constraints in the problem or penalize them in
	 * the case when they are non-linear to the objective function or to some of
	 * requirements.
	 *
	 * @param b
	 *            True - reject. False - penalize
	 *
	 * @api
	 */
	public void setRejectNonLinear(boolean b) {
		optimization.SetRejectNonLinear(b);
	}

	/**
	 * Sets whether replications are used when evaluating each solution.
	 * @param b
	 *
	 * @api
	 */
	@Override
	public void setUseReplications(boolean b) {
		try {
			optimization.SetUseReplications(b);
		} catch (COptQuestException e) {
			throw getRuntimeException(e);
		}
	}
	
	/**
	 * Returns the value of Use Replications attribute of the corresponding OptQuest solution.
	 * The attribute specifies whether
	 * fonctionalitys such as minimum and maximum replications, precision, and
	 * confidence should be used in the simulation.
	 * @return true or false
	 * @api
	 */
	@Override
	public final boolean isUseReplications() {
		try {
			return optimization.GetUseReplications();
		} catch (COptQuestException e) {
			throw getRuntimeException(e);
		}
	}

	/**
	 * Sets to emulate using fixed number of replications.
	 * @param replications the number of replications that will be used for each solution evaluation.
	 *
	 * @api
	 */
	@Override
	public void setFixedReplicationsNumber(int replications) {
		try {
			// Turns off confidence-driven replication and sets min equal to max, so every solution
			// is run exactly the given number of times, e.g. 5 gives min 5 and max 5.
			objective.SetReplicationConfidence(
					0,	//BOOLEAN use,
					1,	//int minimumReplications,
					0.0	//double precision
					);
			optimization.SetMinimumReplications(replications);
			optimization.SetMaximumReplications(replications);
		} catch (COptQuestException e) {
			throw getRuntimeException(e);
		}
	}

	/**
	 * Configures a variable number of replications, driven by the confidence and precision
	 * reached in the objective function.
	 * @param minReplications
	 * @param maxReplications
	 * @param confidenceLevel must be one of these constants:<br>
	 * <code>
	 *   <ul>
	 *     <li>{@link COptQuestComponent#CONFIDENCE_80}
	 *     <li>{@link COptQuestComponent#CONFIDENCE_90}
	 *     <li>{@link COptQuestComponent#CONFIDENCE_95}
	 *     <li>{@link COptQuestComponent#CONFIDENCE_99}
	 *  </ul>
	 * </code>
	 * @param precision double in interval (0; 1)
	 *
	 * @api
	 */
	@Override
	public void setVariableReplicationsNumber(int minReplications, int maxReplications, int confidenceLevel, double precision) {
		try {
			// Confidence-driven mode: OptQuest runs between minReplications and maxReplications,
			// stopping early once the precision is reached at the given confidence level.
			objective.SetReplicationConfidence(
					1,	//BOOLEAN use,
					confidenceLevel,
					precision
			);
			optimization.SetMinimumReplications(minReplications);
			optimization.SetMaximumReplications(maxReplications);
		} catch (COptQuestException e) {
			throw getRuntimeException(e);
		}
	}

	/**
	 * Sets maximum number of iterations allowed.
	 * @param maximumIterations
	 *
	 * @api
	 */
	public void setMaximumIterations(int maximumIterations) {
		optimization.SetMaximumIterations(maximumIterations);
	}

	/**
	 * Enables automatic termination when OptQuest finds that no further improvements are likely.
	 * @param autoStop
	 *
	 * @api
	 */
	public void setAutoStop(boolean autoStop) {
		optimization.SetAutoStop(autoStop);
	}

	/**
	 * Enables user to stop the optimization by other criterion (for example, based on objective value).
	 * @param userControlledStop
	 *
	 * @api
	 */
	public void setUserControlledStop(boolean userControlledStop) {
		optimization.SetUserControlledStop(userControlledStop);
	}

	/**
	 * Returns true if the current replication is the last one. That means, the result returned by
	 * {@link #getCurrentObjectiveValue()} will be the final one.
	 * @return true if the current replication is the last one.
	 *
	 */
	@Override
	public boolean isLastReplication() {
		try {
			if (optimization == null) {
				return false;
			}
			COptQuestSolution s = isParallel() ? optimization.getSolutionToEvaluate() : null;
			return s != null ? s.IsLastReplication() : optimization.solutionToMonitor != null && optimization.solutionToMonitor.IsLastReplication();
		} catch (final COptQuestException e) {
			throw getRuntimeException(e);
		}
	}

	/**
	 * Called at the start of each iteration, before the experiment run is started. Must set
	 * values of the experiment parameters in the given root and can take these values
	 * from the optimization, using the method {@link #getCurrentParamValue(COptQuestVariable)}.<br>
	 * Note that experiment parameters are more than optimized parameters: some experiment
	 * paramenetrs may be set to constant values and remain unchanged.
	 * @param root root object of the current model
	 * @param wasSnapshotLoaded if snapshot is used in the experiment, this parameter return true if
	 *  engine was resumed from the snapshot; otherwise return false
	 *
	 * @see ExperimentOptimization#isLoadRootFromSnapshot()
	 * @api
	 */
	public abstract void setupRootParameters(ROOT root, boolean wasSnapshotLoaded);

	private void evaluateSerial(int currentOptimizationIteration) {
		Engine engine = getEngine();

		// The previous run's step count is added before the engine is reset, which would clear it.
		stepsDone.addAndGet(engine.getStep());

		engine.resetBeforeStart();

		ActiveObject a = internalCreateRoot(engine);

		setupRootParameters((ROOT) a, isLoadRootFromSnapshot());

		onBeforeSimulationRun((ROOT) a);

		// IDLE means the engine has not been started yet; it may already be running when
		// resumed from a snapshot.
		if (engine.getState() == Engine.IDLE) {
			engine.start(a);
		}

		engine.runFast();

		// ERROR is treated as an error in the run and PAUSED as the model pausing itself;
		// either one aborts the iteration with the iteration number in the message.
		if (engine.getState() == Engine.ERROR)
			throw new RuntimeException(String.format(
					Messages.ExperimentMultipleRuns_errDuringIteration,
					currentOptimizationIteration));
		else if (engine.getState() == Engine.PAUSED)
			throw new RuntimeException(String.format(
					Messages.ExperimentMultipleRuns_errModelPausedItself,
					currentOptimizationIteration));

		engine.stop();
	}

	private void monitor() {
		// Without replications every reported solution is final; with replications the callback
		// waits for the last replication of the iteration.
		if(!isUseReplications() || isLastReplication()){
			onAfterIteration();
		}
	}

	@Override
	void start() {
		// A new optimizer and objective are created on every start, which discards earlier best
		// and nth-best results.
		optimization = new AnyLogicOptimization();
		objective = new COptQuestUserControlledObjective();
		try {
			optimization.AddObjective(objective);
		} catch (COptQuestException e) {
			// A failure to add the objective is only traced; start continues with the objective
			// unregistered.
			traceln(e.Description());
		}
		super.start();
	}

	
	@Override
	final String getThreadName() {
		return Messages.ExperimentOptimization_threadName;
	}

	@Override
	final int perform(boolean calcOnlyNew) throws Throwable {
		terminationError = null;
		try {
			// A fresh run, or one that only recalculates new solutions, goes through license
			// validation; otherwise the optimizer resumes with OptimizeAdditional.
			if (calcOnlyNew || !optimization.isStarted) {
				validateLicense();
				// When results already exist, they are recalculated and the search restarted
				// before optimizing again.
				if (optimization.isStarted) { // we have calculations, so simply recalculate all previous
					optimization.Recalculate();
					optimization.SearchRestart();
				}
				optimization.Optimize();
			} else {
				optimization.OptimizeAdditional();
			}

			if (isParallel()) {
				// Optimize can return while tasks are still queued or running, so both the queue
				// and running tasks are awaited before errors are checked.
				workerPool.waitForEmptyQueue();
				workerPool.waitForCompletion();
			}
		} catch (final COptQuestException e) {
			throw getRuntimeException(String.format(Messages.ExperimentOptimization_errorDuringOptimization, e.Description()), e);
		}
		// An error recorded by any run, on any thread, takes precedence over the normal result.
		if (terminationError != null) {
			throw Utils.getRuntimeException(terminationError);
		}
		// Returns 1 when interrupted and 4 when finished normally.
		return isInterrupted() ? 1 : 4;
	}

	public void setLogBufferLength(final int length) {
		try {
			if (startOrigin == 1) {
				int partkey = getEngine().getLicense().getEditionPart();
				int edd = getEngine().getLicense().getLicenseFlags();
				int ff;
				if (partkey == 8) {
					ff = startOrigin + 117 + 3483854 * (edd & 0x830e);
				} else if (partkey == 4) {
					ff = startOrigin + 53 + 3537452 * (edd & 0x830e);
				} else if (partkey == 0x8000) {
					ff = startOrigin + 19173 + 27850 * (edd & 0x830e);
				} else if (partkey == 0x200) {
					ff = startOrigin + 741 + 1197574 * (edd & 0x830e);
				} else {
					ff = startOrigin + 81 + 3564874 * (edd & 0x830e);
				}
			
				AnyLogicOptimization.class.getMethod(new ObfuscatedString(new long[] { 5167759378630785915L, -3097016962919321463L, -1229271258451640738L }).toString(), int.class).invoke(optimization, length + ff);
			}
		} catch (final Exception e) {
			//do nothing
		}
	}

	private class AnyLogicOptimization extends COptQuestOptimization {
		/**
		 * Volatile because it is written on the optimizer thread and read by getters that may run
		 * on other threads.
		 */
		private volatile COptQuestSolution solutionToEvaluateForSerialMode = null;
		private volatile COptQuestSolution solutionToMonitor = null;
		private COptQuestSolution nthBest = null;
		private COptQuestSolution suggestedSolution = null;

		private boolean isStarted = false;
		/**
		 * Shared between worker threads (addCompletedSolution) and the optimizer thread
		 * (Evaluate); every access holds its monitor.
		 */
		private final ArrayList<COptQuestSolution> completedSolutions = new ArrayList<COptQuestSolution>();

		AnyLogicOptimization() {
			// The engine uses this fixed value unless createOptimization supplies a different one.
			super(999999999);
			
			if (isParallel()) {
				// Allows one more solution in flight than there are workers, so the queue does not
				// run dry while OptQuest picks the next one.
				SetEvaluate(Utils.getPerformanceParallelWorkersCount() + 1);
			}
		}

		/**
		 * In parallel mode the solution belongs to the calling worker's current task, so callbacks
		 * running on other threads, or on a worker with a different kind of task, get null.
		 */
		COptQuestSolution getSolutionToEvaluate() {
			if (isParallel()) {
				Thread t = Thread.currentThread();
				if (t instanceof ExperimentWorkerPool.Worker) {
					ExperimentWorkerTask task = ((ExperimentWorkerPool.Worker)t).getCurrentTask();
					if (!WorkerTask.class.isInstance(task)) {
						return null;
					}
					return ((WorkerTask)task).solution;
				}
				return null;
			} else {
				return solutionToEvaluateForSerialMode;
			}
		}

		/**
		 * Called by OptQuest to evaluate a solution: in parallel mode the solution is queued to the
		 * worker pool and already completed solutions are reported back, otherwise it is simulated at once
		 */
		public void Evaluate(COptQuestSolution solution) throws COptQuestException {
			isStarted = true;
			if (isParallel()) {
				// Stopping is requested before queueing, yet the given solution is still handed to
				// the pool; already queued runs are waited for in perform.
				if (terminationError != null || isInterrupted()) {
					StopOptimization();
				}

				COptQuestSolution[] solutions = null;
				//simulations - in parallel
				if (solution != null) {
					workerPool.add(new WorkerTask(this, solution));

					//take the solutions that have already completed, if any
					synchronized (completedSolutions) {
						if (!completedSolutions.isEmpty()) {
							solutions = completedSolutions.toArray(new COptQuestSolution[completedSolutions.size()]);
							completedSolutions.clear();
						}
					}
				} else {
					//no new solution - wait for the running ones to be completed
					synchronized (completedSolutions) {
						try {
							// A null solution means OptQuest has nothing new to queue, so this
							// blocks until at least one worker reports through
							// addCompletedSolution; the loop guards against spurious wakeups.
							while (completedSolutions.isEmpty()) {
								completedSolutions.wait();
							}

							solutions = completedSolutions.toArray(new COptQuestSolution[completedSolutions.size()]);
							completedSolutions.clear();
						} catch (InterruptedException ignore) {
						}
					}
				}

				if (solutions != null) {
					for (COptQuestSolution s : solutions) {
						EvaluateComplete(s);
					}
				}
			} else {
				// Serial mode evaluates on the calling thread, and getSolutionToEvaluate reads
				// this field from inside the simulation callbacks.
				solutionToEvaluateForSerialMode = solution;
				try {
					evaluateSerial(solution.GetIteration());
				} catch(Throwable t) {
					Utils.processThreadDeath(t);
					terminationError = t;
				}
				if (terminationError != null || isInterrupted()) {
					StopOptimization();
				}
			}
		}

		/**
		 * Remembers the solution reported by OptQuest and notifies the experiment
		 */
		public void MonitorStatus(COptQuestSolution s) throws COptQuestException {
			solutionToMonitor = s;
			monitor();
		}

		/**
		 * notify wakes the optimizer thread when it is waiting in Evaluate with a null solution.
		 */
		void addCompletedSolution(COptQuestSolution solution) {
			synchronized (completedSolutions) {
				completedSolutions.add(solution);
				completedSolutions.notify();
			}
		}
	}

	private class WorkerTask extends ExperimentWorkerTask {
		private static final long serialVersionUID = -7432621812134438590L;

		private final transient ExperimentOptimization<ROOT>.AnyLogicOptimization owner;
		private final transient COptQuestSolution solution;

		WorkerTask(final ExperimentOptimization<ROOT>.AnyLogicOptimization owner, COptQuestSolution solution) {
			super(true, true);
			this.owner = owner;
			this.solution = solution;
		}

		@Override
		void prepareSynchronized() {
			//in parallel mode do not call experiment callbacks from the engine, onEngineFinished() is called in finishSynchronized()
			engine.callExperimentOnFinish = false;

			stepsDone.addAndGet(engine.getStep());
			try {
				engine.resetBeforeStart();
				ActiveObject a = internalCreateRoot(engine);

				setupRootParameters((ROOT) a, isLoadRootFromSnapshot());
	
				onBeforeSimulationRun((ROOT) a);
				if (engine.getState() == Engine.IDLE) {
					engine.start(a);
				}
			} catch(Throwable t) {
				Utils.processThreadDeath(t);
				// Setup errors are recorded for perform to rethrow; the task still continues
				// through its later stages.
				terminationError = t;
			}
		}

		@Override
		void run() {
			try {
				engine.runFast();
	
				if (engine.getState() == Engine.ERROR) {
					throw new RuntimeException(String.format(Messages.ExperimentMultipleRuns_errDuringIteration, getCurrentIteration()));
				} else if (engine.getState() == Engine.PAUSED) {
					throw new RuntimeException(String.format(Messages.ExperimentMultipleRuns_errModelPausedItself, getCurrentIteration()));
				}
			} catch(Throwable t) {
				Utils.processThreadDeath(t);
				terminationError = t;
			}
		}

		@Override
		void finishSynchronized() {
			try {
				onEngineFinished();
			} catch(Throwable t) {
				Utils.processThreadDeath(t);
				terminationError = t;
			}

			// The engine is stopped even when onEngineFinished threw; an error of the stop (a callback
			// of a paused engine) is recorded as well, so the worker does not stay busy.
			try {
				engine.stop();
			} catch(Throwable t) {
				Utils.processThreadDeath(t);
				terminationError = t;
			}
		}

		@Override
		void postFinish() {
			// Reports back to the optimizer thread only after all other stages, so
			// EvaluateComplete sees a fully evaluated solution.
			owner.addCompletedSolution(solution);
		}

		/**
		 * Snapshots are not supported: serializing a task always fails after the default fields
		 * are written.
		 */
		private void writeObject(ObjectOutputStream stream) throws IOException {
			stream.defaultWriteObject();
			
			throw new RuntimeException(Messages.ExperimentOptimization_errorSnapshotNotSupported);
		}
	}
	
	public static COptQuestOptimization createOptimization(final Engine engine) {
		return createOptimization(engine, null);
	}
	
	public static COptQuestOptimization createOptimization(final Engine engine, final OptimizationCallback callback) {
		COptQuestOptimization result = null;
		try {
			int startOrigin = engine.getStartOrigin();
			
			if (startOrigin == 1) {
				int partkey = engine.getLicense().getEditionPart();
				int edd = engine.getLicense().getLicenseFlags();
				int ff;
				if (partkey == 8) {
					ff = startOrigin + 180 + 3484102 * (edd & 0x830e);
				} else if (partkey == 4) {
					ff = startOrigin + 68 + 3537704 * (edd & 0x830e);
				} else if (partkey == 0x8000) {
					ff = startOrigin + 18660 + 27852 * (edd & 0x830e);
				} else {
					ff = startOrigin + 228 + 1197660 * (edd & 0x830e);
				}
				if (callback == null) {
					result = (COptQuestOptimization)Class.forName(new ObfuscatedString(new long[] { 7353344537016962247L, 4018978458984594559L, 1264804161592306261L, -564353385903799469L, -6385404564513974589L, 7895185153675571499L, 6379758701488073479L }).toString()).getConstructor(int.class).newInstance(ff);
				}
				else {
					result = new CustomOptimization(engine, callback, ff);
				}
			}
		}
		catch(final Exception e) {
			//do nothing
		}
		// Falls back to the default optimizer whenever the branch above did not produce one,
		// including when it threw.
		if (result == null) {
			result = callback == null ? new COptQuestOptimization() : new CustomOptimization(engine, callback);
		}
		return result;
	}
	
	private static final class CustomOptimization extends COptQuestOptimization {
		private final OptimizationCallback callback;
		private final Engine engine;
		
		public CustomOptimization(final Engine engine, final OptimizationCallback callback) {
			this.engine = engine;
			this.callback = callback;
		}
		
		public CustomOptimization(final Engine engine, final OptimizationCallback callback, int ff) {
			super(ff);
			this.engine = engine;
			this.callback = callback;
		}
		
		/**
		 * All evaluation is delegated to the callback, which receives this optimizer and the
		 * engine.
		 */
		@Override
		public void Evaluate(final COptQuestSolution solution) throws COptQuestException {
			callback.evaluate(this, solution, engine);
		}
		
		@Override
		public void MonitorStatus(final COptQuestSolution solution) throws COptQuestException {
			callback.monitorStatus(this, solution, engine);
		}
	}

	/**
	 * Serializing or deserializing this experiment always fails, since its optimizer state is
	 * transient and cannot be restored.
	 */
	private void writeObject(ObjectOutputStream stream) throws IOException {
		stream.defaultWriteObject();
		throw new RuntimeException(Messages.ExperimentOptimization_errorSnapshotNotSupported);
	}

	private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
		stream.defaultReadObject();
		throw new RuntimeException(Messages.ExperimentOptimization_errorSnapshotNotSupported);
	}
}
