package com.xj.anylogic.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.xj.anylogic.jobs.ExperimentJobsTest.Model;
import com.xj.anylogic.jobs.ExperimentJobsTest.Variation;
import com.xj.anylogic.testing.Engines;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * The pool of a parallel experiment. Its iteration tasks create their roots through the licence
 * check, so the pool runs here tasks that do the rest of an iteration's work: a run of the model
 * on the worker's engine and its stop.
 */
class ExperimentWorkerPoolTest {

	/** A run of the model with a = its number */
	static class ModelRun extends ExperimentWorkerTask {
		private static final long serialVersionUID = 1L;
		final ExperimentMultipleRuns<?> experiment;
		final List<Integer> released;
		Engine ranOn, experimentEngine;
		double result;

		ModelRun(ExperimentMultipleRuns<?> experiment, List<Integer> released) {
			super(false, true);
			this.experiment = experiment;
			this.released = released;
		}

		@Override
		void run() {
			ranOn = engine;
			experimentEngine = experiment.getEngine();
			Model root = new Model(engine);
			root.a = number;
			Engines.runToEnd(engine, root, 2);
			result = root.result;
		}

		@Override
		void finishSynchronized() {
			engine.stop();
		}

		@Override
		void postFinish() {
			released.add(number);
		}
	}

	@Test
	void workersRunTheTasksOnTheirOwnEnginesAndReleaseThemInOrder() {
		Variation experiment = new Variation(true);
		assertEquals(4, experiment.getParallelEvaluatorsCount());
		ExperimentWorkerPool pool = new ExperimentWorkerPool(experiment, true);
		pool.start();
		List<Integer> released = Collections.synchronizedList(new ArrayList<Integer>());
		List<ModelRun> runs = new ArrayList<ModelRun>();
		for (int i = 0; i < 12; i++) {
			runs.add(new ModelRun(experiment, released));
			pool.add(runs.get(i));
		}
		pool.waitForCompletion();
		assertTrue(pool.isIdleUnsafe());
		assertEquals(List.of(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11), released);
		Set<Engine> engines = new HashSet<Engine>();
		for (ModelRun run : runs) {
			assertEquals((run.number - 3) * (run.number - 3) + 2, run.result);
			assertSame(run.ranOn, run.experimentEngine); // the experiment's engine, seen from a worker
			assertNotSame(experiment.getEngine(), run.ranOn);
			assertEquals(Engine.IDLE, run.ranOn.getState());
			engines.add(run.ranOn);
		}
		assertTrue(engines.size() <= 4);
	}
}
