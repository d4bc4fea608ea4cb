/*
 * Small replacement of the optimizer (com.opttek.optquest), which no registry serves: a solution, i.e. values of the
 * variables, with the objective and requirement values that the model reports for each of its
 * replications. Written from the runtime's calls only.
 */
package com.opttek.optquest;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class COptQuestSolution {

	private final COptQuestOptimization optimization;
	final Map<COptQuestVariable, Double> values = new LinkedHashMap<COptQuestVariable, Double>();
	int iteration;
	/** The replication being evaluated, from 1; 0 before the first */
	int replication;
	/** The objective values of the finished replications */
	double[] objectiveValues = new double[0];
	int finishedReplications;
	/** The objective value reported in the current replication */
	private double objectiveValue = Double.NaN;
	/** The sum and count of the values of each requirement over the replications */
	private final Map<COptQuestRequirement, double[]> requirementSums = new HashMap<COptQuestRequirement, double[]>();
	boolean complete;
	/** Whether the solution is being evaluated and its replication hasn't been reported finished */
	boolean inEvaluation;

	COptQuestSolution(COptQuestOptimization optimization) {
		this.optimization = optimization;
	}

	public int GetIteration() {
		return iteration;
	}

	public int GetReplication() throws COptQuestException {
		return replication;
	}

	public void SetVariableValue(COptQuestVariable variable, double value) throws COptQuestException {
		optimization.checkVariable(variable);
		values.put(variable, variable.fit(value));
	}

	public double GetVariableValue(COptQuestVariable variable) throws COptQuestException {
		optimization.checkVariable(variable);
		return values.get(variable);
	}

	public void SetObjectiveValue(COptQuestUserControlledObjective objective, double value) {
		objectiveValue = value;
	}

	/**
	 * Returns the mean objective value of the finished replications, or the value of the current
	 * one before any finished.
	 */
	public double GetObjectiveValue() throws COptQuestException {
		if (finishedReplications == 0)
			return objectiveValue;
		double sum = 0;
		for (int i = 0; i < finishedReplications; i++)
			sum += objectiveValues[i];
		return sum / finishedReplications;
	}

	public void SetRequirementValue(COptQuestRequirement requirement, double value) throws COptQuestException {
		optimization.checkRequirement(requirement);
		double[] sum = requirementSums.computeIfAbsent(requirement, r -> new double[2]);
		sum[0] += value;
		sum[1]++;
	}

	/**
	 * Returns true if the solution meets the constraints and the mean values of the requirements
	 * are within their bounds.
	 */
	public boolean IsFeasible() throws COptQuestException {
		if (!optimization.meetsConstraints(this, true))
			return false;
		for (COptQuestRequirement r : optimization.requirements) {
			double[] sum = requirementSums.get(r);
			if (sum == null || !r.isMet(sum[0] / sum[1]))
				return false;
		}
		return true;
	}

	/**
	 * Returns true if the current replication is the last one that the solution gets.
	 */
	public boolean IsLastReplication() throws COptQuestException {
		return complete || replication >= optimization.getMaximumReplications();
	}

	/**
	 * Records the objective value of the current replication as finished.
	 */
	void finishReplication() {
		objectiveValues = Arrays.copyOf(objectiveValues, finishedReplications + 1);
		objectiveValues[finishedReplications++] = objectiveValue;
		objectiveValue = Double.NaN;
	}
}
