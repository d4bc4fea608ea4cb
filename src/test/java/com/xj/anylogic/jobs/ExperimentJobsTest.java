package com.xj.anylogic.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.opttek.optquest.COptQuestConstraint;
import com.opttek.optquest.COptQuestException;
import com.opttek.optquest.COptQuestOptimization;
import com.opttek.optquest.COptQuestRequirement;
import com.opttek.optquest.COptQuestSolution;
import com.opttek.optquest.COptQuestUserControlledObjective;
import com.opttek.optquest.COptQuestVariable;
import com.xj.anylogic.engine.ActiveObject;
import com.xj.anylogic.engine.Engine;
import com.xj.anylogic.engine.EventTimeout;
import com.xj.anylogic.engine.Experiment;
import com.xj.anylogic.engine.ExperimentCompareRuns;
import com.xj.anylogic.engine.ExperimentCustom;
import com.xj.anylogic.engine.ExperimentOptimization;
import com.xj.anylogic.engine.ExperimentParamVariation;
import com.xj.anylogic.engine.ExperimentSimulation;
import com.xj.anylogic.engine.OptimizationCallback;
import com.xj.anylogic.engine.internal.Messages;
import com.xj.anylogic.engine.internal.SnapshotInputStream;
import com.xj.anylogic.engine.internal.SnapshotVersion;
import com.xj.anylogic.testing.ChildJvm;
import com.xj.anylogic.testing.Engines;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The experiments' jobs, through their own classes as a model's experiment subclasses use them.
 * Every run of an experiment goes through a licence check that ends the process a moment later;
 * those runs are made in a child JVM, which prints what the run computed before that moment.
 */
public class ExperimentJobsTest {

	/** A root whose one event, at time 1, computes (a - 3)^2 + 2 (b - 1)^2 */
	public static class Model extends ActiveObject {
		final EventTimeout done = new EventTimeout(this);
		public double a, b, result = Double.NaN;

		public Model(Engine engine) {
			super(engine, null, null);
		}

		@Override
		public void start() {
			done.start();
		}

		@Override
		public String getNameOf(EventTimeout e) {
			return "done";
		}

		@Override
		public int getModeOf(EventTimeout e) {
			return EVENT_TIMEOUT_MODE_ONCE;
		}

		@Override
		public double getFirstOccurrenceTime(EventTimeout e) {
			return 1;
		}

		@Override
		public void executeActionOf(EventTimeout e) {
			result = (a - 3) * (a - 3) + 2 * (b - 1) * (b - 1);
		}
	}

	public static class Simulation extends ExperimentSimulation<Model> {
		@Override
		public Model createRoot(Engine engine) {
			return new Model(engine);
		}

		@Override
		public void setupRootParameters(Model root, boolean loadedFromSnapshot) {
			root.a = 2;
			root.b = 1;
		}

		@Override
		public void setupEngine(Engine engine) {
			engine.setStopTime(2);
		}
	}

	/** Varies a over 2 values and b over 3; records each replication and each iteration */
	public static class Variation extends ExperimentParamVariation<Model> {
		final List<String> log = new ArrayList<String>();
		boolean failing;

		public Variation(boolean allowParallel) {
			super(allowParallel);
		}

		@Override
		public Model createRoot(Engine engine) {
			return new Model(engine);
		}

		@Override
		public void setupEngine(Engine engine) {
			engine.setStopTime(2);
		}

		@Override
		public int getRangeParametersNumber() {
			return 2;
		}

		@Override
		public int[] calculateRangeParameterValuesNumbers() {
			return new int[] { 2, 3 };
		}

		@Override
		public void setupRangeVariedParameter(Model root, int paramNumber, int index, boolean restoring) {
			if (paramNumber == 0)
				root.a = index;
			else
				root.b = index;
		}

		@Override
		public double getValueForConfidenceComputation(Model root) {
			return root.result;
		}

		@Override
		public boolean evaluateStopConditions(Model root) {
			if (failing)
				throw new IllegalStateException("stop condition failed");
			log.add(root.result + "");
			return false;
		}

		@Override
		public void onAfterIteration() {
			log.add("iteration done");
		}
	}

	/** Minimizes the model's result over a and b in 0..5 with a + b <= 3 and the requirement a <= 2.5 */
	public static class Optimization extends ExperimentOptimization<Model> {
		final COptQuestVariable a = new COptQuestVariable(), b = new COptQuestVariable();
		final COptQuestRequirement aAtMost = new COptQuestRequirement();
		final List<String> log = new ArrayList<String>();

		public Optimization() {
			super(false);
		}

		@Override
		public Model createRoot(Engine engine) {
			return new Model(engine);
		}

		@Override
		public void setupEngine(Engine engine) {
			engine.setStopTime(2);
		}

		@Override
		public void reset() {
			setObjectiveMinimize();
			for (COptQuestVariable v : new COptQuestVariable[] { a, b }) {
				setParameterVariableLowerBound(v, 0);
				setParameterVariableUpperBound(v, 5);
				setParameterVariableStepSize(v, 1);
				addParameterVariable(v);
			}
			COptQuestConstraint sum = new COptQuestConstraint();
			addLinearConstraintVariable(sum, a, 1);
			addLinearConstraintVariable(sum, b, 1);
			setLinearConstraintRHS(sum, 3);
			addConstraint(sum);
			setRequirementUpperBound(aAtMost, 2.5);
			addRequirement(aAtMost);
			setParameterVariableSuggestedValue(a, 0);
			setParameterVariableSuggestedValue(b, 0);
			addSuggestedSolution();
			setMaximumIterations(20);
		}

		@Override
		public void setupRootParameters(Model root, boolean wasSnapshotLoaded) {
			root.a = getCurrentParamValue(a);
			root.b = getCurrentParamValue(b);
		}

		@Override
		public void onEngineFinished() {
			Model root = (Model) getEngine().getRoot();
			setCurrentObjectiveValue(root.result);
			setCurrentRequirementValue_xjal(aAtMost, root.a);
		}

		@Override
		public void onAfterIteration() {
			log.add(getCurrentIteration() + ": " + getCurrentObjectiveValue());
		}
	}

	public static class CompareRuns extends ExperimentCompareRuns<Model> {
		@Override
		public Model createRoot(Engine engine) {
			return new Model(engine);
		}

		@Override
		public void setupRootParameters(Model root, boolean loadParamsFromLastLaunch) {
		}
	}

	/** Starts a run of the experiment named by the argument, which the licence check refuses */
	public static class RunProbe {
		public static void main(String[] args) throws Exception {
			String refusal = Messages.protectionError; // loads the messages before the check starts its timer
			Experiment<?> experiment = args[0].equals("simulation") ? new Simulation()
					: args[0].equals("variation") ? new Variation(false) : new Optimization();
			try {
				experiment.run();
			} catch (RuntimeException e) {
				System.out.println(args[0] + ": " + e.getMessage() + ", state " + experiment.getState());
			}
			Thread.sleep(10000);
			System.exit(0);
		}
	}

	@Test
	void eachExperimentsRunIsRefusedWithoutALicence() throws Exception {
		for (String experiment : new String[] { "simulation", "variation", "optimization" }) {
			ChildJvm.Result result = ChildJvm.run(RunProbe.class, experiment);
			assertTrue(result.output.contains(experiment + ": " + Messages.protectionError + ", state "), result.output);
			assertNotEquals(0, result.exitCode);
		}
	}

	/**
	 * Finishes the replications of an iteration as a worker does once each run has ended: the root is
	 * created and run behind the checks, with the value of a given for each replication (the last
	 * one repeated); returns the number of replications.
	 */
	static int replicate(Variation experiment, double... a) throws Exception {
		Class<?> taskClass = Class.forName(ExperimentParamVariation.class.getName() + "$IterationTask");
		Constructor<?> constructor = taskClass.getDeclaredConstructor(ExperimentParamVariation.class, int.class);
		constructor.setAccessible(true);
		Object task = constructor.newInstance(experiment, 0);
		Field engineField = taskClass.getSuperclass().getDeclaredField("engine");
		engineField.setAccessible(true);
		Method finish = taskClass.getDeclaredMethod("finishSynchronized"), repeat = taskClass.getDeclaredMethod("shouldRepeat");
		finish.setAccessible(true);
		repeat.setAccessible(true);
		int replications = 0;
		do {
			Engine engine = new Engine();
			Model root = experiment.createRoot(engine);
			experiment.setupRootParameters(root, 0, false);
			root.a = a[Math.min(replications++, a.length - 1)];
			Engines.runToEnd(engine, root, 2);
			engineField.set(task, engine);
			finish.invoke(task);
		} while ((Boolean) repeat.invoke(task));
		return replications;
	}

	@Test
	void simulationExperimentFollowsTheToolbarCommands() throws Exception {
		Simulation experiment = new Simulation();
		Engine engine = experiment.getEngine();
		assertEquals(Experiment.IDLE, experiment.getState());
		assertTrue(experiment.isCommandEnabled(Experiment.RUN));
		assertFalse(experiment.isCommandEnabled(Experiment.STOP));
		// what the experiment's start does once its licence check has passed
		Model root = experiment.createRoot(engine);
		experiment.setupRootParameters(root, false);
		engine.start(root);
		assertEquals(Experiment.PAUSED, experiment.getState());
		assertTrue(experiment.isCommandEnabled(Experiment.STEP));
		assertFalse(experiment.isCommandEnabled(Experiment.PAUSE));
		assertFalse(experiment.isCommandEnabled(Experiment.SAVE_RESULTS));
		assertEquals(0, experiment.getProgress());
		Engines.runTo(engine, 1);
		assertEquals(0.5, experiment.getProgress());
		while (Engines.atomicStep(engine)) {
		}
		assertEquals(Experiment.FINISHED, experiment.getState());
		assertEquals(1, root.result);
		assertFalse(experiment.isCommandEnabled(Experiment.RUN));
		experiment.pause(); // not running: ignored
		assertEquals(Experiment.FINISHED, experiment.getState());
		experiment.stop();
		assertEquals(Experiment.IDLE, experiment.getState());
		assertThrows(RuntimeException.class, () -> experiment.isCommandEnabled(42));
	}

	@Test
	void parameterVariationDecodesEachIterationsParameters() throws Exception {
		Variation experiment = new Variation(false);
		assertEquals(6, experiment.getMaximumIterations());
		Field iteration = ExperimentParamVariation.class.getDeclaredField("iteration");
		iteration.setAccessible(true);
		List<String> parameters = new ArrayList<String>();
		for (int i = 0; i < 6; i++) {
			iteration.set(experiment, i); // as the run advances it
			Model root = experiment.createRoot(new Engine());
			experiment.setupRootParameters(root, i, false);
			parameters.add(root.a + "," + root.b);
		}
		assertEquals(List.of("0.0,0.0", "1.0,0.0", "0.0,1.0", "1.0,1.0", "0.0,2.0", "1.0,2.0"), parameters);
	}

	@Test
	void iterationsRepeatTheirReplicationsByTheStopRules() throws Exception {
		Variation fixed = new Variation(false);
		fixed.setFixedReplicationsNumber(3);
		fixed.setUseReplications(true);
		assertEquals(3, replicate(fixed, 0, 1));
		assertEquals(List.of("11.0", "6.0", "6.0", "iteration done"), fixed.log);

		Variation variable = new Variation(false);
		variable.setVariableReplicationsNumber(2, 5, Variation.CONFIDENCE_LEVEL_95, 0.1);
		variable.setUseReplications(true);
		assertEquals(2, replicate(variable, 0)); // equal values: confident at the minimum
		variable.log.clear();
		assertEquals(5, replicate(variable, 0, 1, 0)); // spread values: not confident until the maximum
		assertEquals(6, variable.log.size());

		Variation single = new Variation(false);
		single.setFixedReplicationsNumber(3);
		assertEquals(1, replicate(single, 0)); // replications off

		Variation failing = new Variation(false);
		failing.setFixedReplicationsNumber(3);
		failing.setUseReplications(true);
		failing.failing = true;
		assertEquals(1, replicate(failing, 0)); // the error ends the iteration, not the worker
		assertEquals(List.of(), failing.log);
	}

	@Test
	void parameterVariationSettingsAreCheckedAndASerialOneStaysSerialInASnapshot() throws Exception {
		Variation experiment = new Variation(false);
		assertEquals(Messages.ExperimentParamVariation_errorIvalidMinMaxReplications,
				assertThrows(RuntimeException.class, () -> experiment.setVariableReplicationsNumber(3, 2, 3, 0.1)).getMessage());
		assertEquals(Messages.ExperimentParamVariation_errorIvalidConfidenceLevel,
				assertThrows(RuntimeException.class, () -> experiment.setVariableReplicationsNumber(2, 3, 7, 0.1)).getMessage());
		assertEquals(Messages.ExperimentParamVariation_errorIvalidErrorPercent,
				assertThrows(RuntimeException.class, () -> experiment.setVariableReplicationsNumber(2, 3, 3, 1)).getMessage());

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(experiment);
		}
		SnapshotInputStream in = new SnapshotInputStream(new ByteArrayInputStream(bytes.toByteArray()), SnapshotVersion.CURRENT_VER);
		in.setEngine(new Engine());
		assertEquals(1, ((Variation) in.readObject()).getParallelEvaluatorsCount());
	}

	@Test
	void optimizationTakesItsProblemFromTheExperimentAndAFailingFinishEndsOnlyItsTask() throws Exception {
		Optimization experiment = new Optimization();
		assertFalse(experiment.doesOptimizationExist());
		Method start = ExperimentOptimization.class.getDeclaredMethod("start");
		start.setAccessible(true);
		start.invoke(experiment); // creates the optimization; reset() states the problem
		assertEquals(20, experiment.getMaximumIterations());
		assertEquals(-1, experiment.getBestIteration());
		experiment.setFixedReplicationsNumber(3);
		experiment.setFixedReplicationsNumber(8); // a larger fixed count: the minimum is set before the maximum

		// a run that paused itself: its finish calls onEngineFinished, which fails with no solution,
		// once itself and once more through the stop of the paused engine
		Engine engine = experiment.getEngine();
		engine.start(experiment.createRoot(engine));
		Field optimization = ExperimentOptimization.class.getDeclaredField("optimization");
		optimization.setAccessible(true);
		Class<?> taskClass = Class.forName(ExperimentOptimization.class.getName() + "$WorkerTask");
		Constructor<?> constructor = taskClass.getDeclaredConstructors()[0];
		constructor.setAccessible(true);
		Object task = constructor.newInstance(experiment, optimization.get(experiment), null);
		Field engineField = taskClass.getSuperclass().getDeclaredField("engine");
		engineField.setAccessible(true);
		engineField.set(task, engine);
		Method finish = taskClass.getDeclaredMethod("finishSynchronized");
		finish.setAccessible(true);
		finish.invoke(task); // records the error instead of ending the worker
	}

	@Test
	void optimizationWithACallbackEvaluatesEachSolutionOnTheEngine() throws Exception {
		Engine engine = new Engine();
		COptQuestVariable a = new COptQuestVariable();
		COptQuestUserControlledObjective objective = new COptQuestUserControlledObjective();
		List<Double> monitored = new ArrayList<Double>();
		COptQuestOptimization optimization = ExperimentOptimization.createOptimization(engine, new OptimizationCallback() {
			@Override
			public void evaluate(COptQuestOptimization optm, COptQuestSolution solution, Engine e) {
				try {
					Model root = new Model(e);
					root.a = solution.GetVariableValue(a);
					root.b = 1;
					Engines.runToEnd(e, root, 2);
					solution.SetObjectiveValue(objective, root.result);
					e.stop();
				} catch (COptQuestException x) {
					throw new AssertionError(x);
				}
			}

			@Override
			public void monitorStatus(COptQuestOptimization optm, COptQuestSolution solution, Engine e) {
				assertSame(engine, e);
				try {
					monitored.add(solution.GetObjectiveValue());
				} catch (COptQuestException x) {
					throw new AssertionError(x);
				}
			}
		});
		a.SetLowerBound(0);
		a.SetUpperBound(5);
		a.SetStepSize(1);
		optimization.AddVariable(a);
		optimization.AddObjective(objective);
		optimization.SetMaximumIterations(15);
		optimization.Optimize();
		assertEquals(15, monitored.size());
		assertEquals(0, optimization.GetBestSolution().GetObjectiveValue());
		assertEquals(3, optimization.GetBestSolution().GetVariableValue(a));
	}

	@Test
	void runFastExperimentsDisableTheirCommands() throws Exception {
		Variation experiment = new Variation(false);
		assertEquals(0, experiment.getProgress());
		assertTrue(experiment.isCommandEnabled(Experiment.RUN));
		assertFalse(experiment.isCommandEnabled(Experiment.STOP));
		assertTrue(experiment.isCommandEnabled(Experiment.SAVE_SNAPSHOT));
		assertFalse(new Optimization().isCommandEnabled(Experiment.SAVE_SNAPSHOT));
	}

	@Test
	void compareRunsAndCustomExperimentsAreRefusedInThisEdition() {
		assertEquals(Messages.extendedExperimentsArePro, assertThrows(RuntimeException.class, CompareRuns::new).getMessage());
		List<Engine> setUp = new ArrayList<Engine>();
		ExperimentCustom custom = new ExperimentCustom(null) {
			@Override
			public void setupEngine_xjal(Engine engine) {
				setUp.add(engine);
			}

			@Override
			public void run() {
			}
		};
		assertEquals(Messages.extendedExperimentsArePro, assertThrows(RuntimeException.class, custom::createEngine).getMessage());
		assertEquals(Engine.IDLE, setUp.get(0).getState()); // the engine was set up before the check
	}
}
