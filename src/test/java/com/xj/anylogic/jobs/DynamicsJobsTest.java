package com.xj.anylogic.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.xj.anylogic.engine.ActiveObject;
import com.xj.anylogic.engine.ActiveObjectIntegrationManager;
import com.xj.anylogic.engine.CustomDistribution;
import com.xj.anylogic.engine.Dimension;
import com.xj.anylogic.engine.Engine;
import com.xj.anylogic.engine.EventTimeout;
import com.xj.anylogic.engine.HyperArray;
import com.xj.anylogic.engine.SDUtilities;
import com.xj.anylogic.engine.Schedule;
import com.xj.anylogic.engine.TableFunction;
import com.xj.anylogic.engine.VariableDelay;
import com.xj.anylogic.testing.Engines;

import java.util.Random;

import org.junit.jupiter.api.Test;

/**
 * System dynamics and numerics: equations, table functions, delays, hyper-arrays, schedules and
 * custom distributions, through the runtime's own classes.
 */
class DynamicsJobsTest {

	/**
	 * An object with equations, as generated model code writes them: the stock s with the flow -k s,
	 * and (with an algebraic variable) x solving x * x = 2 s, or (without a stock) x * x = 2.
	 */
	static class Equations extends ActiveObject {
		/**
		 * Only index 0 of the state and residual arrays is ever read or written, so each count
		 * works as an on/off switch of 0 or 1.
		 */
		final int stocks, algebraic;
		final ActiveObjectIntegrationManager manager;
		double s = 1, k = 1, x = 1, flow;

		Equations(Engine engine, int stocks, int algebraic) {
			super(engine, null, null);
			this.stocks = stocks;
			this.algebraic = algebraic;
			manager = new ActiveObjectIntegrationManager(stocks, algebraic, 0);
		}

		@Override
		public void start() {
			getEngine().registerActiveObjectWithEquations(this);
		}

		@Override
		public ActiveObjectIntegrationManager getIntegrationManager_xjal() {
			return manager;
		}

		@Override
		public void getScalarPhaseVector_xjal(double[] y, double[] z) {
			if (stocks > 0)
				y[0] = s;
			if (algebraic > 0)
				z[0] = x;
		}

		@Override
		public void putScalarPhaseVector_xjal(double[] y, double[] z) {
			if (stocks > 0)
				s = y[0];
			if (algebraic > 0)
				x = z[0];
		}

		@Override
		public void formulasExecute_xjal() {
			// The flow is set here and read by getScalarRightPart_xjal, so the derivative is only
			// current after the formulas have run on the same state.
			flow = -k * s;
		}

		@Override
		public void getScalarRightPart_xjal(double[] derivatives, double[] residuals) {
			if (stocks > 0)
				derivatives[0] = flow;
			if (algebraic > 0)
				residuals[0] = x * x - (stocks > 0 ? 2 * s : 2);
		}
	}

	/**
	 * The solver under test goes only to the kind of system the counts make: ODE for stocks only,
	 * NAE for algebraic only, DAE for both. The other two setters get fixed choices, so no setter
	 * is given a constant of another kind.
	 */
	private static Equations solve(int stocks, int algebraic, int solver, double stopTime) {
		Engine engine = new Engine();
		engine.setSolverODE(stocks > 0 && algebraic == 0 ? solver : Engine.SOLVER_ODE_EULER);
		engine.setSolverNAE(stocks == 0 ? solver : Engine.SOLVER_NAE_MODIFIED_NEWTON);
		engine.setSolverDAE(stocks > 0 && algebraic > 0 ? solver : Engine.SOLVER_DAE_RK45_NEWTON);
		Equations model = new Equations(engine, stocks, algebraic);
		Engines.runToEnd(engine, model, stopTime);
		return model;
	}

	@Test
	void stocksAreIntegratedByEulerAndRungeKutta() {
		// With s' = -s from s = 1, the exact value at time 1 is e^-1 ≈ 0.36788.
		assertEquals(Math.exp(-1), solve(1, 0, Engine.SOLVER_ODE_EULER, 1).s, 2e-3); // first order: about 0.0018 off
		assertEquals(Math.exp(-1), solve(1, 0, Engine.SOLVER_ODE_RK4, 1).s, 1e-9);
	}

	@Test
	void aStepNotAboveTheTimeToleranceIsNotSkipped() {
		Engine engine = new Engine();
		engine.setSolverODE(Engine.SOLVER_ODE_RK4);
		engine.setHTOL(0.001); // as TTOL
		Equations model = new Equations(engine, 1, 0);
		// With k = 0.01 over 120 time units, s ends at e^-1.2 ≈ 0.3012. Losing any step of the
		// length of the tolerance would leave s far more than 1e-9 off.
		model.k = 0.01;
		Engines.runToEnd(engine, model, 120);
		assertEquals(Math.exp(-1.2), model.s, 1e-9);
	}

	@Test
	void algebraicLoopsAreSolvedByEachNewton() {
		// The residual x * x - 2 does not depend on time, so a short run of 0.1 is enough to solve
		// it.
		for (int solver : new int[] { Engine.SOLVER_NAE_MODIFIED_NEWTON, Engine.SOLVER_NAE_FAST_NEWTON, Engine.SOLVER_NAE_CLASSIC_NEWTON })
			assertEquals(Math.sqrt(2), solve(0, 1, solver, 0.1).x, 1e-6, "solver " + solver);
	}

	@Test
	void mixedSystemsAreSolvedByDormandPrinceAndEulerWithNewton() {
		Equations dp = solve(1, 1, Engine.SOLVER_DAE_RK45_NEWTON, 1);
		assertEquals(Math.exp(-1), dp.s, 1e-6);
		assertEquals(Math.sqrt(2 * dp.s), dp.x, 1e-6);
		Equations euler = solve(1, 1, Engine.SOLVER_DAE_EULER_NEWTON, 1);
		assertEquals(Math.exp(-1), euler.s, 2e-3);
		assertEquals(Math.sqrt(2 * euler.s), euler.x, 1e-2); // solved at the start of the last step
	}

	@Test
	void dormandPrinceRunsLongerThanItsStepLimitAndTellsWhyNewtonFailed() {
		Engine engine = new Engine();
		engine.setSolverDAE(Engine.SOLVER_DAE_RK45_NEWTON);
		Equations slow = new Equations(engine, 1, 1);
		// With k = 0.001 to time 1001, s ends at e^-1.001 ≈ 0.3675.
		slow.k = 0.001;
		Engines.runToEnd(engine, slow, 1001); // over 100,000 steps of HTOL 0.01 in all
		assertEquals(Engine.FINISHED, engine.getState());
		assertEquals(Math.exp(-1.001), slow.s, 1e-6);

		// x * x + 2 is never zero for real x, so Newton cannot converge.
		Equations rootless = new Equations(new Engine(), 1, 1) {
			@Override
			public void getScalarRightPart_xjal(double[] derivatives, double[] residuals) {
				derivatives[0] = flow;
				residuals[0] = x * x + 2;
			}
		};
		rootless.getEngine().setSolverDAE(Engine.SOLVER_DAE_RK45_NEWTON);
		// doStep is called directly so its exception and message reach the test. Run by the
		// engine, the same failure ends in the ERROR state, as the next test shows.
		assertEquals("No convergence", assertThrows(RuntimeException.class, () -> rootless.manager.doStep(rootless, 0, 0.01, false)).getMessage());
	}

	@Test
	void aFailedSolveStopsTheRunInsteadOfGoingOnWithItsState() {
		Engine engine = new Engine();
		Equations model = new Equations(engine, 0, 1) {
			@Override
			public void getScalarRightPart_xjal(double[] derivatives, double[] residuals) {
				residuals[0] = x * x + 2; // no real root
			}
		};
		Engines.runToEnd(engine, model, 1);
		assertEquals(Engine.ERROR, engine.getState());
		// The run stops at the failure, before the stop time.
		assertTrue(engine.time() < 1);
	}

	@Test
	void tableFunctionsInterpolateAndHandleOutOfRange() {
		double[] x = { 0, 1, 2, 3 }, y = { 0, 2, 1, 3 };
		// Linear at 1.5 lies halfway between (1, 2) and (2, 1), giving 1.5. Step keeps the value
		// of the left point, 2.
		assertEquals(1.5, new TableFunction(x, y, TableFunction.INTERPOLATION_LINEAR, 1, TableFunction.OUTOFRANGE_ERROR, 0).get(1.5), 1e-12);
		assertEquals(2, new TableFunction(x, y, TableFunction.INTERPOLATION_STEP, 1, TableFunction.OUTOFRANGE_ERROR, 0).get(1.5), 1e-12);
		TableFunction none = new TableFunction(x, y, TableFunction.INTERPOLATION_NONE, 1, TableFunction.OUTOFRANGE_ERROR, 0);
		// Without interpolation only the given x values have a value. 1.5 falls between them and
		// throws.
		assertEquals(1, none.get(2), 1e-12);
		assertThrows(RuntimeException.class, () -> none.get(1.5));
		TableFunction spline = new TableFunction(x, y, TableFunction.INTERPOLATION_SPLINE, 1, TableFunction.OUTOFRANGE_ERROR, 0);
		assertEquals(2, spline.get(1), 1e-12); // a spline passes through the points
		double[] px = { 0, 1, 2, 3, 4 }, py = { 1, 3, 5, 7, 9 }; // 2x + 1
		// Data lying exactly on 2x + 1 is approximated by that line, giving 2 * 2.5 + 1 = 6.
		assertEquals(6, new TableFunction(px, py, TableFunction.INTERPOLATION_APPROXIMATION, 1, TableFunction.OUTOFRANGE_ERROR, 0)
				.get(2.5), 1e-9);

		// 4 is past the last x of 3.
		assertThrows(RuntimeException.class, () -> new TableFunction(x, y, TableFunction.INTERPOLATION_LINEAR, 1, TableFunction.OUTOFRANGE_ERROR, 0).get(4));
		assertEquals(3, new TableFunction(x, y, TableFunction.INTERPOLATION_LINEAR, 1, TableFunction.OUTOFRANGE_NEAREST, 0).get(5), 1e-12);
		assertEquals(-7, new TableFunction(x, y, TableFunction.INTERPOLATION_LINEAR, 1, TableFunction.OUTOFRANGE_CUSTOM, -7).get(5), 1e-12);
		// Repeat folds 4 back into [0, 3] at 1, where y is 2.
		assertEquals(2, new TableFunction(x, y, TableFunction.INTERPOLATION_LINEAR, 1, TableFunction.OUTOFRANGE_REPEAT, 0).get(4), 1e-12);
		// Extrapolation continues the last segment, slope (3 - 1) / (3 - 2) = 2, giving 3 + 2 * 1
		// = 5.
		assertEquals(5, new TableFunction(x, y, TableFunction.INTERPOLATION_LINEAR, 1, TableFunction.OUTOFRANGE_EXTRAPOLATE, 0).get(4), 1e-12);
	}

	@Test
	void lookupsOfATableFunction() {
		TableFunction t = new TableFunction(new double[] { 0, 10, 20 }, new double[] { 0, 10, 30 },
				TableFunction.INTERPOLATION_LINEAR, 1, TableFunction.OUTOFRANGE_NEAREST, 0);
		// Extrapolation uses the first segment's slope 1 below the range and the last segment's
		// slope 2 above it: 30 + 2 * 5 = 40.
		assertEquals(-5, SDUtilities.lookupExtrapolate(t, -5), 1e-12);
		assertEquals(40, SDUtilities.lookupExtrapolate(t, 25), 1e-12);
		assertEquals(1.5, SDUtilities.lookupSlope(t, 10, 1), 1e-12); // the mean of the slopes 1 and 2 at a point
		// 15 lies in the segment from x 10 to 20. Backward gives the y of its left point, 10, and
		// forward the y of its right point, 30.
		assertEquals(10, SDUtilities.lookupBackward(t, 15), 1e-12);
		assertEquals(30, SDUtilities.lookupForward(t, 15), 1e-12);
		// y 20 lies halfway between the y values 10 and 30, so x is 15.
		assertEquals(15, SDUtilities.lookupInvert(t, 20), 1e-12);
	}

	@Test
	void tableFunctionAreaCountsOnlyThePartsOfTheInterval() {
		TableFunction ones = new TableFunction(new double[] { 0, 10, 20 }, new double[] { 1, 1, 1 },
				TableFunction.INTERPOLATION_LINEAR, 1, TableFunction.OUTOFRANGE_NEAREST, 0);
		// Out of range the nearest value 1 counts as well, so each area is the interval's length:
		// 13, 10, 5 and 30.
		assertEquals(13, SDUtilities.getTableFunctionArea(ones, 2, 15), 1e-12);
		assertEquals(10, SDUtilities.getTableFunctionArea(ones, -5, 5), 1e-12);
		assertEquals(5, SDUtilities.getTableFunctionArea(ones, -8, -3), 1e-12);
		assertEquals(30, SDUtilities.getTableFunctionArea(ones, -5, 25), 1e-12);
	}

	/** A model with a cyclic event every HTOL that samples its delays, as the engine samples them */
	static class Delays extends ActiveObject {
		final EventTimeout sampling = new EventTimeout(this);
		VariableDelay[] delays = new VariableDelay[0];

		Delays(Engine engine) {
			super(engine, null, null);
		}

		@Override
		public void start() {
			sampling.start();
		}

		@Override
		public int getModeOf(EventTimeout e) {
			return EVENT_TIMEOUT_MODE_CYCLIC;
		}

		@Override
		public double evaluateTimeoutOf(EventTimeout e) {
			// One cycle is one HTOL, so the delays are sampled at the engine's step.
			return getEngine().getHTOL();
		}

		@Override
		public void executeActionOf(EventTimeout e) {
			for (VariableDelay d : delays)
				d.storeSample();
		}
	}

	@Test
	void delaysOfAScalarAndOfAHyperArray() {
		Engine engine = new Engine();
		Delays model = new Delays(engine);
		Dimension d = new Dimension("test", "D", 1, 2);
		// The delay time sits in an array so the delays read its current value: changing
		// delayTime[0] changes all three at once.
		double[] delayTime = { 2 };
		VariableDelay exact = timeDelay(VariableDelay.Type.EXACT_DELAY, model, delayTime);
		VariableDelay information = timeDelay(VariableDelay.Type.INFORMATION_DELAY, model, delayTime);
		VariableDelay array = new VariableDelay(VariableDelay.Type.MATERIAL_DELAY, model, d) {
			@Override
			public void getInput(HyperArray value) {
				value.set(getEngineTime(model), 1);
				value.set(10 * getEngineTime(model), 2);
			}

			@Override
			public double getDelayTime() {
				return delayTime[0];
			}
		};
		model.delays = new VariableDelay[] { exact, information, array };
		engine.start(model);
		Engines.runTo(engine, 5);
		// The input is the time, so at time 5 a delay of 2 gives 3. The second cell's input is 10
		// times the time, giving 30.
		assertEquals(3, exact.getScalar(), 0.02);
		assertEquals(3, information.getScalar(), 0.02);
		assertEquals(3, array.getArray().get(1), 0.02);
		assertEquals(30, array.getArray().get(2), 0.2);
		// a shorter delay: the exact delay skips its oldest values, the information delay its newest
		delayTime[0] = 1;
		// With a delay of 1 at 5.01, the exact delay gives about 4, while the information delay
		// stays at about 3.
		Engines.runTo(engine, 5.01);
		assertEquals(4, exact.getScalar(), 0.03);
		assertEquals(3, information.getScalar(), 0.03);

		// first sampled one HTOL or more after it was made, as the engine samples after an integration step
		Delays late = new Delays(new Engine()) {
			@Override
			public double getFirstOccurrenceTime(EventTimeout e) {
				return 1;
			}
		};
		VariableDelay lateDelay = timeDelay(VariableDelay.Type.EXACT_DELAY, late, delayTime);
		late.delays = new VariableDelay[] { lateDelay };
		late.getEngine().start(late);
		Engines.runTo(late.getEngine(), 1.5);
		assertEquals(0, lateDelay.getScalar()); // the initial value
		Engines.runTo(late.getEngine(), 3);
		assertEquals(2, lateDelay.getScalar(), 0.02);
		assertEquals(Engine.PAUSED, late.getEngine().getState()); // no error on the first sample

		// sampled every 5 HTOL: the cells in between are filled, so the delay stays 2
		Delays sparse = new Delays(new Engine()) {
			@Override
			public double evaluateTimeoutOf(EventTimeout e) {
				return 5 * getEngine().getHTOL();
			}
		};
		VariableDelay sparseDelay = timeDelay(VariableDelay.Type.EXACT_DELAY, sparse, new double[] { 2 });
		sparse.delays = new VariableDelay[] { sparseDelay };
		sparse.getEngine().start(sparse);
		Engines.runTo(sparse.getEngine(), 5);
		// 5 - 2 = 3. The tolerance is wider because samples come only every 5 HTOL.
		assertEquals(3, sparseDelay.getScalar(), 0.05);
	}

	/** A scalar delay of the model's time, by the delay time held in the array */
	private static VariableDelay timeDelay(VariableDelay.Type type, ActiveObject model, double[] delayTime) {
		return new VariableDelay(type, model) {
			@Override
			public double getInput() {
				return getEngineTime(model);
			}

			@Override
			public double getDelayTime() {
				return delayTime[0];
			}
		};
	}

	private static double getEngineTime(ActiveObject model) {
		return model.time();
	}

	@Test
	void hyperArraysOverDimensions() {
		Dimension region = new Dimension("test", "Region", new int[] { 0, 1, 2 }, new String[] { "north", "south", "east" });
		Dimension age = new Dimension("test", "Age", 0, 1);
		// Coast holds the region indices 1 and 2, so index 2 is at position 1.
		Dimension coast = new Dimension("test", "Coast", region, 1, 2);
		assertEquals(3, region.size());
		assertEquals("south", region.getIndexName(1));
		assertEquals(2, region.getIndexByName("east"));
		assertEquals(1, coast.getIndexPosition(2));
		assertEquals(1, coast.getIndexPositionByName("east"));
		// The first dimension runs fastest: (region r, age a) holds 1 + r + 3a. So (2, 1) is the 6
		// that becomes 10, and the sum is 1 + 2 + 3 + 4 + 5 + 10 = 25.
		HyperArray a = new HyperArray(new double[] { 1, 2, 3, 4, 5, 6 }, region, age);
		a.set(10, 2, 1);
		assertEquals(10, a.get(2, 1));
		assertEquals(25, a.sum(), 1e-12);
		assertEquals(25.0 / 6, a.average(), 1e-12);
		assertEquals(1, a.min(), 1e-12);
		assertEquals(10, a.max(), 1e-12);
		assertEquals(Math.sqrt(50.8333333333333 / 5), a.stddev(), 1e-9); // the sample deviation of 1, 2, 3, 4, 5, 10
		assertEquals(1 + 2 + 3, a.sum(HyperArray.INDEX_CAN_VARY, 0), 1e-12); // all regions, age 0
		assertEquals(3 + 10, a.sum(2, HyperArray.INDEX_CAN_VARY), 1e-12);
		assertEquals(4, a.min(HyperArray.INDEX_CAN_VARY, 1), 1e-12);
		assertEquals(10, a.max(HyperArray.INDEX_CAN_VARY, 1), 1e-12);
	}

	@Test
	void schedulesGiveValuesByTimeAndTheirExceptions() {
		Engine engine = new Engine();
		// The start date 0 lines model time up with the schedule's millisecond dates, so the
		// exception covers model times 31 to 33.
		engine.setStartDate(new java.util.Date(0));
		Delays owner = new Delays(engine);
		// a period of 10 time units (seconds): 1 on [0, 2), 2 on [5, 8), 0 elsewhere; an exception
		// (not annual) of value 7 over [31 s, 33 s) of the model's dates
		Schedule<Integer> schedule = new Schedule<Integer>(owner, false, 1, 10000, 1000, null, 0,
				new long[] { 0, 5000, 31000 }, new long[] { 2000, 8000, 33000 }, new Object[] { 1, 2, 7 }, false,
				new boolean[] { false }, true);
		assertEquals(1, schedule.getValue(1.0));
		assertEquals(0, schedule.getValue(3.0));
		// 15 is 5 into its period, which falls in [5, 8). 41 is 1 into its period and past the
		// exception, giving 1.
		assertEquals(2, schedule.getValue(15.0));
		assertEquals(2, schedule.getNextValue(3.0));
		assertEquals(5.0, schedule.getTimeOfNextValue(3.0), 1e-9);
		assertEquals(7, schedule.getValue(31.5));
		assertEquals(1, schedule.getValue(41.0));
		// a period of 60 s with 1 on [10 s, 20 s), aligned at the snapTo of 5,000 ms: 1 on [15 s, 25 s)
		Schedule<Integer> snapped = new Schedule<Integer>(owner, false, 1, 60000, 1000, 5000L, 0, new long[] { 10000 },
				new long[] { 20000 }, new Object[] { 1 }, false, null, true);
		// The snap moves the interval to [15, 25), so 12 is outside it.
		assertEquals(0, snapped.getValue(12.0));
		assertEquals(1, snapped.getValue(17.0));
	}

	@Test
	void customDistributionsFollowTheirShape() {
		// The fixed seed keeps the draws, and so the tolerances below, reproducible.
		Random rng = new Random(1);
		CustomDistribution discrete = new CustomDistribution(new double[] { 1, 2, 3 }, new double[] { 1, 0, 3 },
				CustomDistribution.INTERPOLATION_NONE, rng);
		// Size 4 so the values 1 to 3 can index the counts directly.
		int[] counts = new int[4];
		for (int i = 0; i < 40000; i++)
			counts[(int) discrete.get(rng)]++;
		// The weights 1 : 0 : 3 over 40,000 draws give 10,000, 0 and 30,000. The deviation is
		// about 87, so 400 is well above it.
		assertEquals(10000, counts[1], 400);
		assertEquals(0, counts[2]);
		assertEquals(30000, counts[3], 400);

		CustomDistribution linear = new CustomDistribution(new double[] { 0, 1 }, new double[] { 0, 2 },
				CustomDistribution.INTERPOLATION_LINEAR, rng); // density 2x: mean 2/3
		assertEquals(2.0 / 3, mean(linear, rng), 0.01);
		CustomDistribution step = new CustomDistribution(new double[] { 0, 1, 3 }, new double[] { 1, 1, 0 },
				CustomDistribution.INTERPOLATION_STEP, rng); // uniform on [0, 3)
		assertEquals(1.5, mean(step, rng), 0.03);
		CustomDistribution observations = new CustomDistribution(new double[] { 4, 4, 6 }, rng);
		assertEquals(4.5, mean(observations, rng), 0.03); // half at 4, half uniform on [4, 6]
		CustomDistribution frequencies = new CustomDistribution(new double[] { 0, 1, 2 }, new int[] { 1, 3 }, rng); // bins
		// Bin [0, 1) has weight 1 and [1, 2) weight 3: 0.25 * 0.5 + 0.75 * 1.5 = 1.25.
		assertEquals(1.25, mean(frequencies, rng), 0.02);
		CustomDistribution table = new CustomDistribution(new TableFunction(new double[] { 0, 1 }, new double[] { 0, 2 },
				TableFunction.INTERPOLATION_LINEAR, 1, TableFunction.OUTOFRANGE_NEAREST, 0), rng);
		assertEquals(2.0 / 3, mean(table, rng), 0.01);
		assertEquals(7, mean(new CustomDistribution(new double[] { 7 }, rng), rng)); // one observation
	}

	/**
	 * A mean of 20,000 draws. For the uniform on [0, 3), the standard error is about 0.866 / 141 ≈
	 * 0.006.
	 */
	private static double mean(CustomDistribution distribution, Random rng) {
		double sum = 0;
		for (int i = 0; i < 20000; i++)
			sum += distribution.get(rng);
		return sum / 20000;
	}
}
