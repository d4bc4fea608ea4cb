package com.xj.anylogic.jobs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.xj.anylogic.engine.ActiveObject;
import com.xj.anylogic.engine.ActiveObjectLinkedHashSet;
import com.xj.anylogic.engine.Agent;
import com.xj.anylogic.engine.AgentContinuous2D;
import com.xj.anylogic.engine.AgentContinuous3D;
import com.xj.anylogic.engine.AgentContinuousGIS;
import com.xj.anylogic.engine.AgentDiscrete2D;
import com.xj.anylogic.engine.Engine;
import com.xj.anylogic.engine.Environment;
import com.xj.anylogic.engine.EnvironmentContinuous2D;
import com.xj.anylogic.engine.EnvironmentContinuous3D;
import com.xj.anylogic.engine.EnvironmentContinuousGIS;
import com.xj.anylogic.engine.EnvironmentDiscrete2D;
import com.xj.anylogic.engine.EventTimeout;
import com.xj.anylogic.engine.internal.Messages;
import com.xj.anylogic.engine.presentation.ShapeGISMap;
import com.xj.anylogic.engine.presentation.ShapePolyLine;
import com.xj.anylogic.testing.ChildJvm;
import com.xj.anylogic.testing.Engines;

import java.awt.Color;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Agents in their spaces: connections and messages, movement, layouts, networks and steps.
 */
class AgentJobsTest {

	/** The root of the agents, with the log of what they did and a clock that ticks every time unit */
	static class World extends ActiveObject {
		final List<String> log = new ArrayList<String>();
		final EventTimeout clock = new EventTimeout(this);

		World(Engine engine) {
			super(engine, null, null);
		}

		@Override
		public void start() {
			clock.start();
		}

		@Override
		public int getModeOf(EventTimeout e) {
			return e == clock ? EVENT_TIMEOUT_MODE_CYCLIC : EVENT_TIMEOUT_MODE_USER;
		}

		@Override
		public double evaluateTimeoutOf(EventTimeout e) {
			return 1;
		}
	}

	static class Walker extends AgentContinuous2D {
		final String name;

		Walker(World world, String name) {
			super(world.getEngine(), world, null);
			this.name = name;
		}

		@Override
		public void onReceive(Object message, AgentContinuous2D sender) {
			((World) getOwner()).log.add(name + " got " + message + (sender != null ? " from " + ((Walker) sender).name : ""));
		}

		@Override
		public void onArrival() {
			((World) getOwner()).log.add(name + " arrived@" + time());
		}

		@Override
		public void onBeforeStep() {
			((World) getOwner()).log.add(name + " before");
		}

		@Override
		public void onStep() {
			((World) getOwner()).log.add(name + " step");
		}
	}

	private static Walker[] walkers(World world, EnvironmentContinuous2D env, String... names) {
		Walker[] result = new Walker[names.length];
		for (int i = 0; i < names.length; i++) {
			result[i] = new Walker(world, names[i]);
			result[i].setEnvironment(env);
		}
		return result;
	}

	@Test
	void agentsConnectAndSendMessages() {
		Engine engine = new Engine();
		World world = new World(engine);
		EnvironmentContinuous2D env = new EnvironmentContinuous2D(world);
		Walker[] w = walkers(world, env, "a", "b", "c");
		engine.start(world);
		w[0].connectTo(w[1]);
		assertTrue(w[1].isConnectedTo(w[0]));
		w[0].send("hi", Agent.ALL_CONNECTED);
		assertTrue(world.log.isEmpty()); // sent by an event at the current time
		Engines.runTo(engine, 0);
		assertEquals(List.of("b got hi from a"), world.log);
		world.log.clear();
		w[0].send("all", Agent.ALL);
		w[0].send("one", Agent.RANDOM_CONNECTED);
		w[2].send("direct", w[1]);
		Engines.runTo(engine, 0);
		assertEquals(java.util.Set.of("a got all from a", "b got all from a", "c got all from a", "b got one from a", "b got direct from c"),
				new java.util.HashSet<String>(world.log));
		world.log.clear();
		w[0].deliver("now", w[2]);
		w[0].deliver("any", Agent.RANDOM);
		env.deliverToAll("env");
		env.deliverToRandom("lucky");
		assertEquals("c got now from a", world.log.get(0));
		assertTrue(world.log.get(1).endsWith(" got any from a"));
		assertEquals(List.of("a got env", "b got env", "c got env"), world.log.subList(2, 5));
		assertTrue(world.log.get(5).endsWith(" got lucky"));
		w[0].connectTo(w[2]);
		assertTrue(w[0].disconnectFrom(w[1]));
		assertFalse(w[1].isConnectedTo(w[0]));
		w[0].disconnectFromAll();
		assertEquals(0, w[2].getConnectionsNumber());
	}

	@Test
	void agentsMoveInContinuousSpace() {
		Engine engine = new Engine();
		World world = new World(engine);
		EnvironmentContinuous2D env = new EnvironmentContinuous2D(world);
		env.setupSpace(200, 100);
		Walker[] w = walkers(world, env, "a", "b", "c");
		engine.start(world);
		w[0].jumpTo(0, 0);
		w[1].jumpTo(30, 40);
		w[2].jumpTo(100, 100);
		assertEquals(50, w[0].distanceTo(w[1]), 1e-9);
		assertSame(w[1], w[0].getNearestAgent(env.getAgentCollection()));
		w[0].setVelocity(10);
		w[0].moveTo(100, 0);
		assertEquals(10, w[0].timeToArrival(), 1e-9);
		assertEquals(0, w[0].getRotation(), 1e-12);
		Engines.runTo(engine, 4);
		w[1].moveTo(30, 40); // stays: arrives at once
		assertEquals(40, w[0].getX(), 1e-9);
		assertTrue(w[0].isMoving());
		w[0].setVelocity(20); // the rest of the way, 60, at the new velocity
		assertEquals(3, w[0].timeToArrival(), 1e-9);
		Engines.runTo(engine, 10);
		assertEquals(List.of("b arrived@4.0", "a arrived@7.0"), world.log);
		assertFalse(w[0].isMoving());

		world.log.clear();
		// along a path: (0, 0) right to (100, 0), then up to (100, 100)
		ShapePolyLine path = new ShapePolyLine(true, 0, 0, Color.BLACK, (Color) null, 3, new double[] { 0, 100, 100 }, new double[] { 0, 0, 100 },
				false, 1, 0);
		w[0].jumpTo(0, 0);
		w[0].moveTo(100, 100, path);
		Engines.runTo(engine, 17);
		assertEquals(100, w[0].getX(), 1e-4);
		assertEquals(40, w[0].getY(), 1e-4); // 7 at 20: 100 along the first part, 40 along the second
		assertEquals(Math.PI / 2, w[0].getRotation(), 1e-9);
		Engines.runTo(engine, 20);
		assertEquals(List.of("a arrived@20.0"), world.log);
		w[2].setVelocity(100);
		w[2].moveToNearestAgent(env.getAgentCollection()); // a at (100, 100) is nearest to c
		assertEquals(0, w[2].timeToArrival(), 1e-9);

		world.log.clear();
		w[0].moveTo(0, 0, path); // back along the path
		Engines.runTo(engine, 21);
		w[0].setVelocity(10); // the path goes on at the new velocity: 80 more down, then 100 left
		assertEquals(18, w[0].timeToArrival(), 1e-4);
		w[0].moveTo(100, 40); // replaced by a straight move of 40, which ends the path move
		Engines.runTo(engine, 40);
		assertEquals(List.of("a arrived@25.0"), world.log);
		assertEquals(40, w[0].getY(), 1e-4);
		assertTimeoutPreemptively(Duration.ofSeconds(10), () -> w[0].moveTo(100, 40, path)); // already there, on the path
		Engines.runTo(engine, 40);
		assertEquals(List.of("a arrived@25.0", "a arrived@40.0"), world.log);
	}

	static class Flyer extends AgentContinuous3D {
		Flyer(World world) {
			super(world.getEngine(), world, null);
		}
	}

	@Test
	void agentsMoveInThreeDimensions() {
		Engine engine = new Engine();
		World world = new World(engine);
		EnvironmentContinuous3D env = new EnvironmentContinuous3D(world);
		env.setupSpace(100, 100, 100);
		Flyer f = new Flyer(world), g = new Flyer(world);
		f.setEnvironment(env);
		g.setEnvironment(env);
		engine.start(world);
		f.jumpTo(0, 0, 0);
		g.jumpTo(2, 3, 6);
		assertEquals(7, f.distanceTo(g), 1e-9);
		f.setVelocity(1);
		f.moveTo(0, 30, 40);
		assertEquals(50, f.timeToArrival(), 1e-9);
		Engines.runTo(engine, 25);
		f.stop();
		assertEquals(20, f.getZ(), 1e-9);
		f.moveTo(0, 30, 40);
		assertEquals(25, f.timeToArrival(), 1e-9);
		Engines.runTo(engine, 50);
		assertEquals(40, f.getZ(), 1e-9);
		f.setRotation(90, true); // in degrees: the rotation is not frozen
		assertEquals(Math.PI / 2, f.getRotation(), 1e-12);
		assertFalse(f.isRotationFrozen());
		f.setRotation(1, 0.5);
		assertEquals(0.5, f.getVerticalRotation(), 1e-12);

		// a path move up to (0, 30), then right, replaced at (0, 10) by a straight move to (0, 20)
		ShapePolyLine path = new ShapePolyLine(true, 0, 0, Color.BLACK, (Color) null, 3, new double[] { 0, 0, 30 }, new double[] { 0, 30, 30 },
				false, 1, 0);
		f.jumpTo(0, 0, 0);
		f.moveTo(30, 30, path);
		Engines.runTo(engine, 60);
		f.moveTo(0, 20, 0);
		Engines.runTo(engine, 200);
		assertEquals(List.of(0.0, 20.0), List.of(f.getX(), f.getY()));
		assertTimeoutPreemptively(Duration.ofSeconds(10), () -> f.moveTo(0, 20, path)); // already there, on the path
	}

	static class Traveller extends AgentContinuousGIS {
		Traveller(World world) {
			super(world.getEngine(), world, null);
		}

		@Override
		public void onArrival() {
			((World) getOwner()).log.add("arrived@" + time());
		}
	}

	@Test
	void agentsMoveAlongGreatCirclesInAGISSpace() {
		Engine engine = new Engine();
		World world = new World(engine);
		EnvironmentContinuousGIS env = new EnvironmentContinuousGIS(world);
		ShapeGISMap map = new ShapeGISMap(world, true, 0, 0, 400, 300, "", new ShapeGISMap.Layer[] {
				new ShapeGISMap.Layer("unused.shp", null, Color.BLACK, Color.GRAY, 0) }, 0, 0, 1e-7, null, null);
		env.setupSpace(map);
		Traveller t = new Traveller(world), u = new Traveller(world);
		t.setEnvironment(env);
		u.setEnvironment(env);
		engine.start(world);
		t.jumpTo(0, 0);
		u.jumpTo(1, 0);
		assertEquals(111195, t.distanceTo(u), 10); // one degree on the equator, in meters
		t.setVelocity(111195.0 / 3600); // one degree an hour, in meters per second
		t.moveTo(0, 1); // north
		assertEquals(3600, t.timeToArrival(), 2); // time in seconds
		Engines.runTo(engine, 1800);
		t.setVelocity(2 * 111195.0 / 3600); // the rest of the way in half the time
		assertEquals(900, t.timeToArrival(), 2);
		t.setRotation(90, true);
		assertEquals(Math.PI / 2, t.getRotation(), 1e-12);
		Engines.runTo(engine, 4000);
		assertEquals(0, t.getX(), 1e-4);
		assertEquals(1, t.getY(), 1e-4);
		assertEquals(0, t.getGISHeading(), 1e-6); // north
		assertEquals(1, world.log.size());
	}

	static class Cell extends AgentDiscrete2D {
		final String name;

		Cell(World world, String name) {
			super(world.getEngine(), world, null);
			this.name = name;
		}

		@Override
		public void onReceive(Object message, AgentDiscrete2D sender) {
			((World) getOwner()).log.add(name + " got " + message);
		}
	}

	@Test
	void agentsMoveInADiscreteGrid() {
		Engine engine = new Engine();
		World world = new World(engine);
		EnvironmentDiscrete2D env = new EnvironmentDiscrete2D(world);
		env.setSpaceDiscrete(100, 100, 3, 3, EnvironmentDiscrete2D.NEIGHBORHOOD_MOORE);
		assertEquals(3, env.getRows());
		Cell a = new Cell(world, "a"), b = new Cell(world, "b"), c = new Cell(world, "c");
		for (Cell cell : new Cell[] { a, b, c })
			cell.setEnvironment(env);
		engine.start(world);
		a.setCell(1, 1);
		b.setCell(0, 0);
		c.setCell(2, 1);
		a.setCell(1, 0); // moves: (1, 1) is free again
		assertNull(env.getAgentAtCell(1, 1));
		a.jumpToCell(1, 1);
		assertSame(a, a.getAgentAtCell(1, 1));
		assertEquals(2, a.getNeighbors().length); // b diagonal and c below
		a.moveToNextCell(Agent.NORTH);
		a.moveToNextCell(Agent.EAST);
		assertArrayEquals(new int[] { 0, 2 }, new int[] { a.getR(), a.getC() });
		a.moveToNextCell(Agent.SOUTHWEST);
		assertArrayEquals(new int[] { 1, 1 }, new int[] { a.getR(), a.getC() });
		a.deliver("hello", Agent.ALL_NEIGHBORS);
		assertEquals(List.of("b got hello", "c got hello"), world.log);
		world.log.clear();
		a.deliver("one", Agent.RANDOM_NEIGHBOR);
		assertEquals(1, world.log.size());
		env.setLayoutType(Environment.LAYOUT_USER_DEFINED); // the agents keep their cells
		env.applyLayout();
		assertSame(a, env.getAgentAtCell(1, 1));
		// von Neumann: no diagonal neighbors
		EnvironmentDiscrete2D cross = new EnvironmentDiscrete2D(world);
		cross.setupSpace(100, 100, 3, 3, EnvironmentDiscrete2D.NEIGHBORHOOD_EUCLIDEAN);
		Cell d = new Cell(world, "d"), e = new Cell(world, "e"), f = new Cell(world, "f");
		for (Cell cell : new Cell[] { d, e, f })
			cell.setEnvironment(cross);
		d.setCell(1, 1);
		e.setCell(0, 0);
		f.setCell(1, 2);
		assertArrayEquals(new AgentDiscrete2D[] { f }, d.getNeighbors());
		// 6 of 9 cells are free: 5 are taken, then e jumps to the last one, and only its old cell is free
		for (int i = 0; i < 5; i++) {
			int[] free = cross.findRandomEmptyCell();
			Cell g = new Cell(world, "g" + i);
			g.setEnvironment(cross);
			g.setCell(free[0], free[1]);
		}
		int[] last = cross.findRandomEmptyCell();
		assertTrue(e.jumpToRandomEmptyCell());
		assertArrayEquals(last, new int[] { e.getR(), e.getC() });
		assertArrayEquals(new int[] { 0, 0 }, cross.findRandomEmptyCell());
	}

	@Test
	void layoutsArrangeRingAndSpringMass() {
		Engine engine = new Engine();
		World world = new World(engine);
		EnvironmentContinuous2D env = new EnvironmentContinuous2D(world);
		env.setupSpace(200, 200);
		Walker[] w = walkers(world, env, "a", "b", "c", "d");
		engine.start(world);
		env.setLayoutType(Environment.LAYOUT_ARRANGED);
		env.applyLayout();
		assertEquals(List.of(0.0, 200.0, 0.0, 200.0), List.of(w[0].getX(), w[1].getX(), w[2].getX(), w[3].getX()));
		assertEquals(200, w[3].getY(), 1e-9);
		env.setLayoutType(Environment.LAYOUT_RING);
		env.applyLayout();
		assertEquals(200, w[0].getX(), 1e-9);
		assertEquals(100, w[1].getX(), 1e-9);
		assertEquals(200, w[1].getY(), 1e-9);
		env.setLayoutType(Environment.LAYOUT_SPRING_MASS);
		w[0].connectTo(w[1]);
		env.applyLayout();
		for (Walker walker : w) {
			assertTrue(walker.getX() >= -1e-9 && walker.getX() <= 200 + 1e-9, "x " + walker.getX());
			assertTrue(walker.getY() >= -1e-9 && walker.getY() <= 200 + 1e-9, "y " + walker.getY());
		}
		env.setLayoutType(Environment.LAYOUT_USER_DEFINED);
		w[0].jumpTo(5, 6);
		env.applyLayout();
		assertEquals(5, w[0].getX(), 1e-9);

		EnvironmentContinuous2D alone = new EnvironmentContinuous2D(world);
		alone.setupSpace(200, 200);
		Walker single = walkers(world, alone, "s")[0];
		alone.setLayoutType(Environment.LAYOUT_SPRING_MASS);
		alone.applyLayout();
		assertEquals(0, single.getX(), 1e-9); // one agent: no span to scale
		assertEquals(0, single.getY(), 1e-9);

		EnvironmentContinuous2D wide = new EnvironmentContinuous2D(world);
		wide.setupSpace(200, 100);
		Walker east = walkers(world, wide, "e")[0];
		wide.setLayoutType(Environment.LAYOUT_RING);
		wide.applyLayout();
		assertEquals(150, east.getX(), 1e-9); // the ring is centred in the space
		assertEquals(50, east.getY(), 1e-9);
	}

	/** Applies the random layout, which the licence check refuses */
	public static class RandomLayoutProbe {
		public static void main(String[] args) throws Exception {
			String refusal = Messages.protectionError; // loads the messages before the check starts its timer
			Engine engine = new Engine();
			World world = new World(engine);
			EnvironmentContinuous2D env = new EnvironmentContinuous2D(world);
			walkers(world, env, "a", "b");
			engine.start(world);
			env.setLayoutType(Environment.LAYOUT_RANDOM);
			try {
				env.applyLayout();
			} catch (RuntimeException e) {
				System.out.println(e.getMessage());
			}
			Thread.sleep(10000);
			System.exit(0);
		}
	}

	/** Applies a network, which the licence check refuses */
	public static class NetworkProbe {
		public static void main(String[] args) throws Exception {
			String refusal = Messages.protectionError; // loads the messages before the check starts its timer
			Engine engine = new Engine();
			World world = new World(engine);
			EnvironmentContinuous2D env = new EnvironmentContinuous2D(world);
			walkers(world, env, "a", "b", "c");
			engine.start(world);
			env.setNetworkRingLattice(2);
			try {
				env.applyNetwork();
			} catch (RuntimeException e) {
				System.out.println(e.getMessage());
			}
			Thread.sleep(10000);
			System.exit(0);
		}
	}

	@Test
	void theRandomLayoutAndNetworksAreRefusedWithoutALicence() throws Exception {
		for (Class<?> probe : new Class<?>[] { RandomLayoutProbe.class, NetworkProbe.class }) {
			ChildJvm.Result result = ChildJvm.run(probe);
			assertTrue(result.output.contains(Messages.protectionError), result.output);
			assertNotEquals(0, result.exitCode);
		}
	}

	@Test
	void networkBuildersBehindTheCheckConnectRandomlyAndInRange() throws Exception {
		Engine engine = new Engine();
		World world = new World(engine);
		EnvironmentContinuous2D env = new EnvironmentContinuous2D(world);
		Walker[] w = walkers(world, env, "a", "b", "c");
		engine.start(world);
		w[0].jumpTo(0, 0);
		w[1].jumpTo(30, 0);
		w[2].jumpTo(100, 0);
		env.setNetworkAllInRange(50);
		Method inRange = Class.forName("com.xj.anylogic.engine.EnvironmentContinuous").getDeclaredMethod("connectAllInRange");
		inRange.setAccessible(true);
		inRange.invoke(env);
		assertTrue(w[0].isConnectedTo(w[1]));
		assertFalse(w[1].isConnectedTo(w[2]));
		Method randomly = Environment.class.getDeclaredMethod("connectRandomly", double.class);
		randomly.setAccessible(true);
		randomly.invoke(env, 1.0);
		assertEquals(2, w[2].getConnectionsNumber());

		EnvironmentContinuous2D crowd = new EnvironmentContinuous2D(world);
		Walker[] many = walkers(world, crowd, new String[201]);
		randomly.invoke(crowd, 2 / 200.0); // 2 connections per agent: each pair is drawn once
		assertEquals(2, java.util.Arrays.stream(many).mapToInt(Walker::getConnectionsNumber).average().getAsDouble(), 0.5);
	}

	/** An environment that logs its steps */
	static class SteppingSpace extends EnvironmentContinuous2D {
		final World world;

		SteppingSpace(World world) {
			super(world);
			this.world = world;
		}

		@Override
		public void onBeforeStep() {
			world.log.add("space before@" + world.time());
		}

		@Override
		public void onAfterStep() {
			world.log.add("space after");
			if (world.time() == 2)
				disableSteps();
		}
	}

	@Test
	void stepsRunInOrderUntilDisabled() {
		Engine engine = new Engine();
		World world = new World(engine);
		SteppingSpace env = new SteppingSpace(world);
		walkers(world, env, "a", "b");
		engine.start(world);
		env.enableSteps(1);
		assertTrue(env.areStepsEnabled());
		Engines.runTo(engine, 10);
		assertEquals(List.of("space before@0.0", "a before", "b before", "a step", "b step", "space after"), world.log.subList(0, 6));
		assertEquals(18, world.log.size()); // at 0, 1 and 2: disabled within the last step
		assertFalse(env.areStepsEnabled());
	}

	@Test
	void agentsThatLeaveTheirPopulationInTheirStepLetTheNextOnesStep() {
		Engine engine = new Engine();
		World world = new World(engine);
		SteppingSpace env = new SteppingSpace(world);
		ActiveObjectLinkedHashSet<AgentContinuous2D> crowd = new ActiveObjectLinkedHashSet<AgentContinuous2D>();
		for (String name : List.of("a", "b")) {
			AgentContinuous2D agent = new AgentContinuous2D(engine, world, crowd) {
				@Override
				public void onStep() {
					world.log.add(name + " step");
					crowd._remove(this);
				}
			};
			crowd._add(agent);
			agent.setEnvironment(env);
		}
		engine.start(world);
		env.enableSteps(1);
		Engines.runTo(engine, 0);
		assertEquals(List.of("space before@0.0", "a step", "b step", "space after"), world.log);
	}
}
