/*
 * Small replacement of the optimizer (com.opttek.optquest), which no registry serves: an optimization of
 * variables within bounds and steps, under linear and string constraints and requirements, for a
 * user-controlled objective. It proposes solutions (first the suggested ones, then points near
 * the best one found so far, at a distance that shrinks while no better one is found), has each
 * evaluated, replication by replication, by Evaluate (by several at once after SetEvaluate(n)),
 * and reports each replication to MonitorStatus. Written from the runtime's calls only.
 */
package com.opttek.optquest;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Random;

public class COptQuestOptimization {

	private final List<COptQuestVariable> variables = new ArrayList<COptQuestVariable>();
	private final List<COptQuestConstraint> constraints = new ArrayList<COptQuestConstraint>();
	private final List<COptQuestStringConstraint> stringConstraints = new ArrayList<COptQuestStringConstraint>();
	final List<COptQuestRequirement> requirements = new ArrayList<COptQuestRequirement>();
	private final List<COptQuestSolution> suggested = new ArrayList<COptQuestSolution>();
	/** The solutions evaluated with all their replications, in order of completion */
	private final List<COptQuestSolution> completed = new ArrayList<COptQuestSolution>();
	/** Replications reported finished and not yet processed */
	private final Deque<COptQuestSolution> finished = new ArrayDeque<COptQuestSolution>();
	private COptQuestUserControlledObjective objective = new COptQuestUserControlledObjective();

	private int maximumIterations = 100;
	private int parallelEvaluations = 1;
	private boolean autoStop, userControlledStop, rejectNonLinear = true, useReplications;
	private int minimumReplications = 1, maximumReplications = 1;
	private volatile boolean stopped;

	private final Random random = new Random(1);
	/** The distance of the next proposals from the best solution, as a fraction of the ranges */
	private double radius;
	private int proposed, nextSuggested, iterationsWithoutImprovement;
	private COptQuestSolution best;

	public COptQuestOptimization() {
		SearchRestart();
	}

	/**
	 * Creates the optimization with a key; every part of the optimization is available here, so the
	 * key is not used.
	 */
	public COptQuestOptimization(int key) {
		this();
	}

	// ---------------------------------------------------------------- the problem

	public void AddVariable(COptQuestVariable variable) throws COptQuestException {
		variables.add(variable);
	}

	public void AddConstraint(COptQuestConstraint constraint) {
		constraints.add(constraint);
	}

	public void AddConstraint(COptQuestStringConstraint constraint) throws COptQuestException {
		constraint.parse();
		stringConstraints.add(constraint);
	}

	public void AddRequirement(COptQuestRequirement requirement) throws COptQuestException {
		requirements.add(requirement);
	}

	public void AddObjective(COptQuestUserControlledObjective objective) throws COptQuestException {
		this.objective = objective;
	}

	/**
	 * Creates a solution to suggest; its variables start at their lower bounds (at 0 if unbounded).
	 */
	public COptQuestSolution CreateSolution() throws COptQuestException {
		COptQuestSolution solution = new COptQuestSolution(this);
		for (COptQuestVariable v : variables)
			solution.values.put(v, v.fit(Double.isInfinite(v.lowerBound) ? 0 : v.lowerBound));
		return solution;
	}

	/**
	 * Adds a solution to be evaluated before any other.
	 */
	public void AddSuggestedSolution(COptQuestSolution solution) throws COptQuestException {
		if (solution == null)
			throw new COptQuestException(COptQuestException.INVALID_VALUE, "No solution is given"); //$NON-NLS-1$
		suggested.add(solution);
	}

	void checkVariable(COptQuestVariable variable) throws COptQuestException {
		if (!variables.contains(variable))
			throw new COptQuestException(COptQuestException.UNKNOWN_COMPONENT, "Unknown variable " + (variable != null ? variable.name : null)); //$NON-NLS-1$
	}

	void checkRequirement(COptQuestRequirement requirement) throws COptQuestException {
		if (!requirements.contains(requirement))
			throw new COptQuestException(COptQuestException.UNKNOWN_COMPONENT, "Unknown requirement"); //$NON-NLS-1$
	}

	/**
	 * Returns true if the solution meets the linear constraints and (unless only the linear ones are
	 * checked) the string constraints.
	 */
	boolean meetsConstraints(COptQuestSolution solution, boolean all) throws COptQuestException {
		for (COptQuestConstraint c : constraints)
			if (!c.isSatisfied(solution.values))
				return false;
		if (all)
			for (COptQuestStringConstraint c : stringConstraints)
				if (!c.isSatisfied(solution.values))
					return false;
		return true;
	}

	// ---------------------------------------------------------------- settings

	public void SetMaximumIterations(int iterations) {
		maximumIterations = iterations;
	}

	public int GetMaximumIterations() {
		return maximumIterations;
	}

	/**
	 * Sets how many solutions may be evaluated at once. With more than one, Evaluate only starts an
	 * evaluation; the subclass reports it finished with EvaluateComplete, and an Evaluate(null) call
	 * waits until some is.
	 */
	public void SetEvaluate(int count) {
		parallelEvaluations = Math.max(1, count);
	}

	public void SetAutoStop(boolean autoStop) {
		this.autoStop = autoStop;
	}

	/**
	 * With a user controlled stop, only StopOptimization ends the optimization, not the maximum
	 * number of iterations.
	 */
	public void SetUserControlledStop(boolean userControlledStop) {
		this.userControlledStop = userControlledStop;
	}

	/**
	 * Sets whether solutions that break the string constraints are rejected before they are
	 * evaluated (otherwise they are evaluated, and are infeasible).
	 */
	public void SetRejectNonLinear(boolean reject) {
		rejectNonLinear = reject;
	}

	public void SetUseReplications(boolean use) throws COptQuestException {
		useReplications = use;
	}

	public boolean GetUseReplications() throws COptQuestException {
		return useReplications;
	}

	public void SetMinimumReplications(int replications) throws COptQuestException {
		if (replications < 1)
			throw new COptQuestException(COptQuestException.INVALID_VALUE, "Invalid minimum number of replications " + replications); //$NON-NLS-1$
		minimumReplications = replications;
		maximumReplications = Math.max(maximumReplications, replications);
	}

	public void SetMaximumReplications(int replications) throws COptQuestException {
		if (replications < minimumReplications)
			throw new COptQuestException(COptQuestException.INVALID_VALUE, "The maximum number of replications " + replications + " is below the minimum " + minimumReplications); //$NON-NLS-1$ //$NON-NLS-2$
		maximumReplications = replications;
	}

	int getMaximumReplications() {
		return useReplications ? maximumReplications : 1;
	}

	// ---------------------------------------------------------------- evaluation

	/**
	 * Evaluates the solution: the subclass runs the model, which reports the objective and
	 * requirement values to the solution.
	 */
	public void Evaluate(COptQuestSolution solution) throws COptQuestException {
	}

	/**
	 * Reports the evaluation of the solution's current replication finished, when several
	 * solutions are evaluated at once.
	 */
	public void EvaluateComplete(COptQuestSolution solution) throws COptQuestException {
		if (solution != null && solution.inEvaluation) {
			solution.inEvaluation = false;
			finished.add(solution);
		}
	}

	/**
	 * Called after each finished replication of a solution.
	 */
	public void MonitorStatus(COptQuestSolution solution) throws COptQuestException {
	}

	public void StopOptimization() {
		stopped = true;
	}

	/**
	 * Runs the optimization until the maximum number of iterations is completed, StopOptimization
	 * is called, or (with auto stop) the best solution stops improving.
	 */
	public void Optimize() throws COptQuestException {
		stopped = false;
		int inEvaluation = 0;
		while (true) {
			while (!finished.isEmpty()) {
				inEvaluation--;
				COptQuestSolution solution = finished.poll();
				if (finishReplication(solution))
					inEvaluation++;
			}
			boolean more = !stopped && (userControlledStop || proposed < maximumIterations)
					&& !(autoStop && iterationsWithoutImprovement >= Math.max(20, 10 * variables.size()));
			if (more && inEvaluation < parallelEvaluations) {
				COptQuestSolution solution = propose();
				solution.iteration = ++proposed;
				inEvaluation++;
				evaluate(solution);
			} else if (inEvaluation > 0) {
				Evaluate(null);
			} else {
				return;
			}
		}
	}

	/**
	 * Continues a stopped optimization.
	 */
	public void OptimizeAdditional() throws COptQuestException {
		Optimize();
	}

	/**
	 * Forgets the results: the completed solutions are evaluated again, first, by the next
	 * optimization.
	 */
	public void Recalculate() throws COptQuestException {
		suggested.addAll(nextSuggested, completed);
		completed.clear();
		best = null;
		proposed = 0;
	}

	/**
	 * Restarts the search from the widest distance.
	 */
	public void SearchRestart() {
		radius = 0.5;
		iterationsWithoutImprovement = 0;
	}

	/**
	 * Starts the next replication of the solution; the serial evaluation is finished when Evaluate
	 * returns.
	 */
	private void evaluate(COptQuestSolution solution) throws COptQuestException {
		solution.replication++;
		solution.inEvaluation = true;
		Evaluate(solution);
		if (parallelEvaluations == 1)
			EvaluateComplete(solution);
	}

	/**
	 * Records a finished replication and reports it; returns true if the solution gets another
	 * replication (which is then started).
	 */
	private boolean finishReplication(COptQuestSolution solution) throws COptQuestException {
		solution.finishReplication();
		int n = solution.finishedReplications;
		boolean more = !stopped && n < getMaximumReplications()
				&& (n < minimumReplications || !objective.isConfident(solution.objectiveValues, n));
		if (!more) {
			solution.complete = true;
			completed.add(solution);
			if (best == null || isBetter(solution, best)) {
				best = solution;
				radius = Math.min(0.5, radius * 1.5);
				iterationsWithoutImprovement = 0;
			} else {
				radius = Math.max(1e-6, radius * 0.9);
				iterationsWithoutImprovement++;
			}
		}
		MonitorStatus(solution);
		if (more)
			evaluate(solution);
		return more;
	}

	/**
	 * A feasible solution is better than an infeasible one; among equals the objective decides.
	 */
	private boolean isBetter(COptQuestSolution a, COptQuestSolution b) throws COptQuestException {
		boolean fa = a.IsFeasible(), fb = b.IsFeasible();
		if (fa != fb)
			return fa;
		double va = a.GetObjectiveValue(), vb = b.GetObjectiveValue();
		if (Double.isNaN(vb))
			return !Double.isNaN(va);
		return objective.maximize ? va > vb : va < vb;
	}

	/**
	 * Returns the next solution to evaluate: a suggested one, or one near the best solution (at
	 * random before there is one) that meets the constraints.
	 */
	private COptQuestSolution propose() throws COptQuestException {
		if (nextSuggested < suggested.size()) {
			COptQuestSolution solution = CreateSolution();
			solution.values.putAll(suggested.get(nextSuggested++).values);
			return solution;
		}
		COptQuestSolution solution = null;
		for (int attempt = 0; attempt < 1000; attempt++) {
			solution = CreateSolution();
			for (COptQuestVariable v : variables) {
				double range = v.upperBound - v.lowerBound;
				boolean bounded = range < Double.POSITIVE_INFINITY;
				double value = best != null && attempt < 500
						? best.values.get(v) + random.nextGaussian() * radius * (bounded ? range : Math.max(1, Math.abs(best.values.get(v))))
						: bounded ? v.lowerBound + random.nextDouble() * range : solution.values.get(v) + random.nextGaussian();
				solution.values.put(v, v.fit(value));
			}
			if (meetsConstraints(solution, rejectNonLinear))
				break;
		}
		return solution;
	}

	// ---------------------------------------------------------------- results

	/**
	 * Returns the best solution: the best feasible one, or the best infeasible one while none is
	 * feasible; null before any is completed.
	 */
	public COptQuestSolution GetBestSolution() {
		return best;
	}

	/**
	 * Returns the solution of the given rank (from 1, the best) among the completed ones, or null
	 * if fewer are completed.
	 */
	public COptQuestSolution GetNthBestSolution(int rank) throws COptQuestException {
		if (rank < 1)
			throw new COptQuestException(COptQuestException.INVALID_VALUE, "Invalid rank " + rank); //$NON-NLS-1$
		List<COptQuestSolution> sorted = new ArrayList<COptQuestSolution>(completed);
		for (int i = 1; i < sorted.size(); i++)
			for (int j = i; j > 0 && isBetter(sorted.get(j), sorted.get(j - 1)); j--)
				sorted.set(j, sorted.set(j - 1, sorted.get(j)));
		return rank <= sorted.size() ? sorted.get(rank - 1) : null;
	}

	public int GetNumberofCompletedIterations() {
		return completed.size();
	}
}
