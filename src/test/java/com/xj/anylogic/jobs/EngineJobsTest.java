package com.xj.anylogic.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.xj.anylogic.engine.ActiveObject;
import com.xj.anylogic.engine.ActiveObjectArrayList;
import com.xj.anylogic.engine.ActiveObjectLinkedHashSet;
import com.xj.anylogic.engine.DynamicEvent;
import com.xj.anylogic.engine.Engine;
import com.xj.anylogic.engine.EventCondition;
import com.xj.anylogic.engine.EventRate;
import com.xj.anylogic.engine.EventTimeout;
import com.xj.anylogic.engine.Port;
import com.xj.anylogic.engine.Statechart;
import com.xj.anylogic.engine.Transition;
import com.xj.anylogic.engine.TransitionCondition;
import com.xj.anylogic.engine.TransitionMessage;
import com.xj.anylogic.engine.TransitionRate;
import com.xj.anylogic.engine.TransitionTimeout;
import com.xj.anylogic.testing.ChildJvm;
import com.xj.anylogic.testing.Engines;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The engine's core jobs, run through its own classes as a model uses them; the model overrides the
 * hooks that generated model code overrides.
 */
class EngineJobsTest {

	/** A model with a cyclic, a one-time and a user timeout, a rate event and a condition event */
	static class EventsModel extends ActiveObject {
		final EventTimeout cyclic = new EventTimeout(this), once = new EventTimeout(this), user = new EventTimeout(this);
		final EventRate arrivals = new EventRate(this);
		final EventCondition threshold = new EventCondition(this);
		final List<String> log = new ArrayList<String>();
		double rate = 2;
		int level;

		EventsModel(Engine engine) {
			super(engine, null, null);
		}

		@Override
		public void start() {
			cyclic.start();
			once.start();
			user.start();
			arrivals.start();
			threshold.start();
		}

		@Override
		public void onChange() {
			// Passing onChange on lets the rate event and the condition event see changes of rate
			// and level.
			arrivals.onChange();
			threshold.onChange();
		}

		@Override
		public String getNameOf(EventTimeout e) {
			return e == cyclic ? "cyclic" : e == once ? "once" : "user";
		}

		@Override
		public int getModeOf(EventTimeout e) {
			return e == cyclic ? EVENT_TIMEOUT_MODE_CYCLIC : e == once ? EVENT_TIMEOUT_MODE_ONCE : EVENT_TIMEOUT_MODE_USER;
		}

		@Override
		public double getFirstOccurrenceTime(EventTimeout e) {
			// The user timeout is not started by start() and waits for a restart.
			return e == once ? 2.5 : 1;
		}

		@Override
		public double evaluateTimeoutOf(EventTimeout e) {
			// The user timeout is also 4, which restart() gives as its rest.
			return e == cyclic ? 1 : 4;
		}

		@Override
		public void executeActionOf(EventTimeout e) {
			log.add(getNameOf(e) + "@" + time());
			if (e == cyclic)
				level++;
		}

		@Override
		public String getNameOf(EventRate e) {
			return "arrivals";
		}

		@Override
		public double evaluateRateOf(EventRate e) {
			return rate;
		}

		@Override
		public void executeActionOf(EventRate e) {
			log.add("arrival");
		}

		@Override
		public String getNameOf(EventCondition e) {
			return "threshold";
		}

		@Override
		public boolean testConditionOf(EventCondition e) {
			return level >= 3;
		}

		@Override
		public void executeActionOf(EventCondition e) {
			log.add("threshold@" + time());
		}
	}

	@Test
	void engineRunsEventsInTimeOrderUntilTheStopTime() {
		Engine engine = new Engine();
		EventsModel model = new EventsModel(engine);
		model.rate = 0;
		Engines.run(engine, model, 10);
		// The condition comes after the third cyclic event sets level to 3. The user timeout never
		// fires, since it is never restarted.
		assertEquals(List.of("cyclic@1.0", "cyclic@2.0", "once@2.5", "cyclic@3.0", "threshold@3.0", "cyclic@4.0", "cyclic@5.0",
				"cyclic@6.0", "cyclic@7.0", "cyclic@8.0", "cyclic@9.0", "cyclic@10.0"), model.log);
		assertEquals(10, engine.time());
		// 12 steps: 10 cyclic events, the one-time event and the condition event.
		assertEquals(12, engine.getStep());
		assertEquals(1, engine.getEventCount()); // the next cyclic one
	}

	/** Ends the process by the licence check of runFast, which refuses with no licence */
	public static class RunFastProbe {
		public static void main(String[] args) throws Exception {
			Engine engine = new Engine();
			engine.start(new EventsModel(engine));
			engine.runFast(5);
			// If runFast returns, the process exits with 0 after the sleep and the test fails. The
			// probe runs in its own JVM so its exit leaves the test's JVM running.
			Thread.sleep(10000);
			System.exit(0);
		}
	}

	@Test
	void runFastIsRefusedWithoutALicence() throws Exception {
		assertNotEquals(0, ChildJvm.run(RunFastProbe.class).exitCode);
	}

	@Test
	void timeoutsRestartSuspendResumeAndReset() {
		Engine engine = new Engine();
		EventsModel model = new EventsModel(engine);
		model.rate = 0;
		engine.start(model);
		assertFalse(model.user.isActive());
		model.user.restart();
		assertEquals(4, model.user.getRest());
		Engines.runTo(engine, 1);
		model.user.suspend();
		assertFalse(model.user.isActive());
		Engines.runTo(engine, 3);
		model.user.resume(); // 3 were left at time 1
		assertEquals(3, model.user.getRest(), 1e-9);
		// restartTo sets the absolute time 7, where restart(1) below counts from now, firing at 8.
		model.user.restartTo(7);
		Engines.runTo(engine, 7);
		assertTrue(model.log.contains("user@7.0"));
		// After reset the cyclic event stops, so no cyclic entry lands at 8 and its rest is
		// infinite.
		model.cyclic.reset();
		model.user.restart(1);
		Engines.runTo(engine, 9);
		assertEquals(List.of("user@8.0"), model.log.subList(model.log.indexOf("user@7.0") + 1, model.log.size()));
		assertEquals(Double.POSITIVE_INFINITY, model.cyclic.getRest());
	}

	@Test
	void rateEventsFollowTheRateAndItsChanges() {
		Engine engine = new Engine();
		EventsModel model = new EventsModel(engine) {
			@Override
			public void executeActionOf(EventTimeout e) {
				super.executeActionOf(e);
				if (e == cyclic && time() == 200)
					rate = 0; // the engine's onChange after this event cancels the arrivals
				if (e == cyclic && time() == 300)
					rate = 5; // and the return to the same rate schedules them again
			}
		};
		model.rate = 5;
		Engines.run(engine, model, 400);
		int at200 = model.log.indexOf("cyclic@200.0"), at300 = model.log.indexOf("cyclic@300.0");
		// At rate 5 over 200 time units the expected count is 1000.
		assertEquals(1000, Collections.frequency(model.log.subList(0, at200), "arrival"), 100); // Poisson: mean 1000, deviation about 32
		assertEquals(0, Collections.frequency(model.log.subList(at200, at300), "arrival"));
		assertEquals(500, Collections.frequency(model.log.subList(at300, model.log.size()), "arrival"), 75); // deviation about 22
		assertEquals("cyclic@400.0", model.log.get(model.log.size() - 1));

		EventsModel restarting = new EventsModel(new Engine()) {
			@Override
			public void executeActionOf(EventRate e) {
				super.executeActionOf(e);
				arrivals.restart(); // the action restarts its own event: it is scheduled once
			}
		};
		Engines.run(restarting.getEngine(), restarting, 10);
		assertEquals(Engine.PAUSED, restarting.getEngine().getState());
		// Rate 2 over 10 time units gives about 20.
		assertEquals(20, Collections.frequency(restarting.log, "arrival"), 15);
	}

	@Test
	void conditionEventsFireWhenTheirConditionBecomesTrue() {
		Engine engine = new Engine();
		EventsModel model = new EventsModel(engine);
		model.rate = 0;
		// By 2.5 only two cyclic events have run, so the level is 2.
		Engines.run(engine, model, 2.5);
		assertFalse(model.log.stream().anyMatch(s -> s.startsWith("threshold")));
		model.level = 3;
		// Without this onChange the condition would not be tested again after the level was set by
		// hand.
		model.threshold.onChange();
		Engines.runTo(engine, 2.5);
		assertEquals("threshold@2.5", model.log.get(model.log.size() - 1));
		model.threshold.restart(); // the condition still holds: it fires again at once
		Engines.runTo(engine, 2.5);
		assertEquals(2, Collections.frequency(model.log, "threshold@2.5"));
	}

	@Test
	void dynamicEventsRunAfterTheirDelay() {
		Engine engine = new Engine();
		EventsModel model = new EventsModel(engine);
		model.rate = 0;
		engine.start(model);
		// Creating the event registers it with the model, which the size check relies on.
		new DynamicEvent(model, 0.75) {
			@Override
			public void execute() {
				super.execute();
				model.log.add("dynamic@" + model.time());
			}
		};
		assertEquals(1, model.getDynamicEvents().size());
		Engines.runTo(engine, 1);
		assertEquals(List.of("dynamic@0.75", "cyclic@1.0"), model.log);
		assertTrue(model.getDynamicEvents().isEmpty());
	}

	/**
	 * A statechart of three states, idle, busy and done: idle goes to busy on the message "go" (if
	 * the guard allows) or by rate, busy goes back to idle after a timeout of 2, and to done when the
	 * counter reaches 2 (a condition). The states idle and busy are inside the state active.
	 */
	static class StatechartModel extends ActiveObject {
		/**
		 * ACTIVE only contains the others; the chart itself only ever enters IDLE, BUSY and DONE.
		 */
		static final short ACTIVE = 0, IDLE = 1, BUSY = 2, DONE = 3;
		final Statechart chart = new Statechart(this, (short) 3);
		final TransitionMessage go = new TransitionMessage(this);
		final TransitionRate spontaneous = new TransitionRate(this);
		final TransitionTimeout finished = new TransitionTimeout(this);
		final TransitionCondition enough = new TransitionCondition(this);
		final List<String> log = new ArrayList<String>();
		boolean allowed = true;
		double rate;
		int counter, intMessage = -1;

		StatechartModel(Engine engine) {
			super(engine, null, null);
		}

		@Override
		public void start() {
			chart.start();
		}

		@Override
		public void onChange() {
			chart.onChange();
		}

		@Override
		public String getNameOf(Statechart s) {
			return "chart";
		}

		@Override
		public String getNameOfState(short state) {
			return new String[] { "active", "idle", "busy", "done" }[state];
		}

		@Override
		public boolean stateContainsState(short container, short contained) {
			return container == ACTIVE && (contained == IDLE || contained == BUSY);
		}

		@Override
		public short getContainerStateOf(short state) {
			// -1 marks a state at the top of the chart.
			return state == IDLE || state == BUSY ? ACTIVE : -1;
		}

		@Override
		public void executeActionOf(Statechart s) {
			enterState(IDLE, true);
		}

		@Override
		public void enterState(short state, boolean action) {
			chart.setActiveState_xjal(state);
			log.add("enter " + getNameOfState(state));
			switch (state) {
			case IDLE:
				go.start();
				spontaneous.start();
				break;
			case BUSY:
				counter++;
				finished.start();
				enough.start();
				break;
			default:
				break;
			}
		}

		@Override
		public void exitState(short state, Transition by, boolean action, Statechart s) {
			log.add("exit " + getNameOfState(state));
			switch (state) {
			case IDLE:
				// The transition that fired is not cancelled again. Cancelling a transition no
				// longer active throws, as the end of the statechart test shows.
				if (by != go)
					go.cancel();
				if (by != spontaneous)
					spontaneous.cancel();
				break;
			case BUSY:
				if (by != finished)
					finished.cancel();
				if (by != enough)
					enough.cancel();
				break;
			default:
				break;
			}
		}

		@Override
		public Statechart getStatechartOf(TransitionMessage t) {
			return chart;
		}

		@Override
		public Statechart getStatechartOf(TransitionRate t) {
			return chart;
		}

		@Override
		public Statechart getStatechartOf(TransitionTimeout t) {
			return chart;
		}

		@Override
		public Statechart getStatechartOf(TransitionCondition t) {
			return chart;
		}

		@Override
		public boolean testMessageOf(TransitionMessage t, Object message) {
			return "go".equals(message) || Integer.valueOf(7).equals(message);
		}

		@Override
		public boolean testGuardOf(TransitionMessage t) {
			return allowed;
		}

		@Override
		public void executeActionOf(TransitionMessage t, Object message) {
			exitState(IDLE, t, true, chart);
			enterState(BUSY, true);
		}

		@Override
		public void executeActionOf(TransitionMessage t, int message) {
			intMessage = message;
			executeActionOf(t, (Object) message);
		}

		@Override
		public double evaluateRateOf(TransitionRate t) {
			return rate;
		}

		@Override
		public void executeActionOf(TransitionRate t) {
			log.add("spontaneously");
			exitState(IDLE, t, true, chart);
			enterState(BUSY, true);
		}

		@Override
		public double evaluateTimeoutOf(TransitionTimeout t) {
			return 2;
		}

		@Override
		public void executeActionOf(TransitionTimeout t) {
			exitState(BUSY, t, true, chart);
			enterState(IDLE, true);
		}

		@Override
		public boolean testConditionOf(TransitionCondition t) {
			return counter >= 2;
		}

		@Override
		public void executeActionOf(TransitionCondition t) {
			exitState(BUSY, t, true, chart);
			// Going to DONE also leaves the container ACTIVE, inner state first.
			exitState(ACTIVE, t, true, chart);
			enterState(DONE, true);
		}
	}

	@Test
	void statechartsTakeMessageTimeoutConditionAndRateTransitions() {
		Engine engine = new Engine();
		StatechartModel model = new StatechartModel(engine);
		engine.start(model);
		assertTrue(model.chart.isStateActive(StatechartModel.IDLE));
		assertTrue(model.chart.isStateActive(StatechartModel.ACTIVE));

		model.allowed = false;
		assertTrue(model.chart.receiveMessage("go")); // accepted, but the guard holds it back
		// A run to time 0 handles the message at the current time.
		Engines.runTo(engine, 0);
		assertTrue(model.chart.isStateActive(StatechartModel.IDLE));

		model.allowed = true;
		model.chart.fireEvent("go");
		Engines.runTo(engine, 0);
		assertTrue(model.chart.isStateActive(StatechartModel.BUSY));

		Engines.runTo(engine, 2); // the timeout of 2 goes back to idle
		assertTrue(model.chart.isStateActive(StatechartModel.IDLE));

		model.rate = 1e6; // the rate transition fires at once, also after its rate fell to 0 or below and came back
		model.onChange();
		model.rate = 0;
		model.onChange();
		model.rate = -1;
		model.onChange();
		model.rate = 1e6;
		model.onChange();
		Engines.runTo(engine, 2.01);
		assertTrue(model.log.contains("spontaneously"));
		Engines.runTo(engine, 2.01); // counter reached 2: the condition leaves active for done
		assertTrue(model.chart.isStateActive(StatechartModel.DONE));
		assertFalse(model.chart.isStateActive(StatechartModel.ACTIVE));
		assertEquals(List.of("enter idle", "exit idle", "enter busy", "exit busy", "enter idle", "spontaneously", "exit idle",
				"enter busy", "exit busy", "exit active", "enter done"), model.log);
		// the timeout that left busy is no longer active: cancelling it again is refused
		assertTrue(assertThrows(RuntimeException.class, model.finished::cancel).getMessage().contains("not active"));
	}

	@Test
	void intMessagesReachTheIntAction() {
		Engine engine = new Engine();
		StatechartModel model = new StatechartModel(engine);
		engine.start(model);
		assertTrue(model.chart.receiveMessage(7));
		Engines.runTo(engine, 0);
		assertEquals(7, model.intMessage);
		assertTrue(model.chart.isStateActive(StatechartModel.BUSY));
	}

	/** An object with a port that passes messages on to its statechart */
	static class PortModel extends StatechartModel {
		final Port<Object, Object> port = new Port<Object, Object>(this);
		final List<Object> received = new ArrayList<Object>();

		PortModel(Engine engine, ActiveObject owner) {
			super(engine);
			// Messages reaching the port also go to the chart, which moves it to BUSY.
			port.map(chart);
		}

		@Override
		public boolean executeOnReceiveActionOf(Port<?, ?> p, Object message) {
			received.add(message);
			return true;
		}
	}

	@Test
	void portsConnectMapSendAndDeliverToAMappedStatechart() {
		Engine engine = new Engine();
		PortModel sender = new PortModel(engine, null), receiver = new PortModel(engine, null), inner = new PortModel(engine, null);
		// Only the receiver is started by the engine; the inner chart is started by hand.
		engine.start(receiver);
		inner.start();
		sender.port.connect(receiver.port);
		// Mapped in turn, one send reaches both the receiver and the inner object.
		receiver.port.map(inner.port);
		sender.port.send("go");
		assertEquals(List.of("go"), receiver.received);
		assertEquals(List.of("go"), inner.received);
		Engines.runTo(engine, 0);
		assertTrue(receiver.chart.isStateActive(StatechartModel.BUSY));
		assertTrue(inner.chart.isStateActive(StatechartModel.BUSY));
		sender.port.disconnect(receiver.port);
		sender.port.send("go");
		// After disconnecting, the second send reaches nobody, so the receiver still holds one
		// message.
		assertEquals(1, receiver.received.size());
	}

	/** A population member with a value */
	static class Person extends ActiveObject {
		double age;
		boolean adult;

		Person(Engine engine, ActiveObject owner, com.xj.anylogic.engine.ActiveObjectCollection<?> collection, double age) {
			super(engine, owner, collection);
			this.age = age;
			// The flag is fixed when the person is made and does not follow later changes of age.
			adult = age >= 18;
		}
	}

	/** The owner of the populations */
	static class Town extends ActiveObject {
		final ActiveObjectArrayList<Person> people = new ActiveObjectArrayList<Person>();
		final ActiveObjectLinkedHashSet<Person> guests = new ActiveObjectLinkedHashSet<Person>();

		Town(Engine engine) {
			super(engine, null, null);
		}

		@Override
		public String getNameOf(com.xj.anylogic.engine.ActiveObjectCollection<?> c) {
			return c == people ? "people" : "guests";
		}
	}

	@Test
	void replicatedObjectsAreIndexedNamedAndAggregated() {
		Engine engine = new Engine();
		Town town = new Town(engine);
		engine.start(town);
		for (com.xj.anylogic.engine.ActiveObjectCollection<Person> c : List.of(town.people, town.guests)) {
			for (int i = 0; i < 5; i++)
				c._add(new Person(engine, town, c, 10 * i));
			Person p3 = c instanceof ActiveObjectArrayList ? town.people.get(3) : town.guests.get(3);
			assertEquals(c == town.people ? "root.people[3]" : "root.guests[3]", p3.getFullName());
			assertEquals(100, c.sum("age"), 1e-9);
			assertEquals(20, c.average("age"), 1e-9);
			assertEquals(0, c.min("age"), 1e-9);
			assertEquals(40, c.max("age"), 1e-9);
			assertEquals(3, c.count("adult"));
			assertEquals(30, c.average("age", "adult"), 1e-9);
			assertTrue(c.contains(c.random()));
			c._remove(p3);
			assertEquals(4, c.size());
			// A removed object loses its index.
			assertEquals(-1, p3.getIndex());
		}
	}

	@Test
	void anObjectAskedForBeforeItIsAddedGetsItsIndexOnceAdded() {
		Engine engine = new Engine();
		Town town = new Town(engine);
		engine.start(town);
		town.people._add(new Person(engine, town, town.people, 1));
		town.guests._add(new Person(engine, town, town.guests, 1));
		// Naming a collection in the constructor does not add the person, so the index is -1 until
		// _add.
		Person late = new Person(engine, town, town.people, 2), lateGuest = new Person(engine, town, town.guests, 2);
		assertEquals(-1, late.getIndex());
		assertEquals(-1, lateGuest.getIndex());
		town.people._add(late);
		town.guests._add(lateGuest);
		// Index 1 follows the one person already added to each collection.
		assertEquals(1, late.getIndex());
		assertEquals(1, lateGuest.getIndex());
	}

	@Test
	void destroyedObjectsAreDestroyedAfterTheEvent() {
		Engine engine = new Engine();
		Town town = new Town(engine);
		List<String> destroyed = new ArrayList<String>();
		EventsModel model = new EventsModel(engine) {
			@Override
			public void executeActionOf(EventTimeout e) {
				if (e == cyclic && time() == 2)
					setDestroyed();
			}

			@Override
			public void onDestroy() {
				super.onDestroy();
				destroyed.add("destroyed@" + time());
			}
		};
		model.rate = 0;
		engine.start(town);
		// The model is not the engine's root and is started by hand.
		model.start();
		Engines.runTo(engine, 10);
		assertEquals(List.of("destroyed@2.0"), destroyed);
	}
}
