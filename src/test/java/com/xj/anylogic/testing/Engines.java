package com.xj.anylogic.testing;

import com.xj.anylogic.engine.ActiveObject;
import com.xj.anylogic.engine.Engine;

import java.lang.reflect.Method;

/**
 * Runs a model's events behind the engine's licence check: {@code Engine.start(root)} has no check
 * and leaves the engine paused; {@code step}, {@code run} and {@code runFast} check the licence and
 * then call the private {@code atomicStep()}, which is called here directly.
 */
public final class Engines {

	private Engines() {
	}

	/**
	 * Executes one step: the next event, or the advance of time to it. Returns false once the
	 * engine has finished.
	 */
	public static boolean atomicStep(Engine engine) {
		try {
			Method step = Engine.class.getDeclaredMethod("atomicStep");
			step.setAccessible(true);
			return (Boolean) step.invoke(engine);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Starts the root and runs its events until the stop time (events at the stop time included).
	 */
	public static void run(Engine engine, ActiveObject root, double stopTime) {
		engine.setStopTime(stopTime);
		engine.start(root);
		runTo(engine, stopTime);
	}

	/**
	 * Runs the events of a started engine until the given time (events at it included).
	 */
	public static void runTo(Engine engine, double time) {
		if (engine.getStopTime() < time)
			engine.setStopTime(time);
		while (nextEventTime(engine) <= time && atomicStep(engine)) {
		}
	}

	/**
	 * Starts the root and runs the engine until it finishes at the stop time, integrating its
	 * equations.
	 */
	public static void runToEnd(Engine engine, ActiveObject root, double stopTime) {
		engine.setStopTime(stopTime);
		engine.start(root);
		while (atomicStep(engine)) {
		}
	}

	private static double nextEventTime(Engine engine) {
		try {
			Method earliest = Class.forName("com.xj.anylogic.engine.EventsSorted").getDeclaredMethod("getTimeOfEarliest");
			earliest.setAccessible(true);
			java.lang.reflect.Field sorted = Engine.class.getDeclaredField("eventsSorted");
			sorted.setAccessible(true);
			Object events = sorted.get(engine);
			Method isEmpty = events.getClass().getDeclaredMethod("isEmpty");
			isEmpty.setAccessible(true);
			return (Boolean) isEmpty.invoke(events) ? Double.POSITIVE_INFINITY : (Double) earliest.invoke(events);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
