/*
 * Keeps the agents of one model in a single flattened collection, can drive them in fixed time
 * steps, and can rebuild the links between them by one of several network rules. Individual agents
 * and whole replicated collections are both stored as items of AgentCollection, whose iterators
 * flatten them into one sequence; every loop here relies on that order for ordinal positions.
 * Stepping runs through EventTick: enableSteps schedules it, and each execute calls onTick, which
 * runs the environment hook, each agent's onBeforeStep, each agent's onStep and the closing hook,
 * then reschedules itself while steps stay enabled. applyNetwork reads the type and parameters set
 * by the setNetwork methods, and subclasses supply connectAllInRange.
 */
package com.xj.anylogic.engine;

import com.xj.anylogic.engine.internal.Child;
import com.xj.anylogic.engine.internal.Messages;
import com.xj.anylogic.engine.internal.StableIterableArrayList;
import com.xj.anylogic.engine.internal.StableIterator;
import com.xj.anylogic.engine.internal.Utils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.AbstractCollection;
import java.util.Iterator;
import java.util.ListIterator;

/**
 * Abstract base class for continuous or discrete environments.
 * You do not need to extend this class --- use {@link EnvironmentContinuous} or {@link EnvironmentDiscrete}.
 */
public abstract class Environment<T extends Agent> implements Serializable, Child {

	private static final long serialVersionUID = 7254221147553231706L;

	/**
	 * Codes stored in timeType: continuous means no stepping, and discrete means EventTick is
	 * rescheduled every stepDuration.
	 */
	public static final int TIME_CONTINUOUS = 0;
	public static final int TIME_DISCRETE = 1;

	/**
	 * Codes returned by the deprecated getSpaceType and decoded by spaceTypeToString.
	 */
	public static final int SPACE_CONTINUOUS_2D = 0;
	public static final int SPACE_DISCRETE_2D = 1;

	/**
	 * Codes held in networkType and switched on in applyNetwork and networkTypeToString;
	 * NETWORK_ALL_IN_RANGE has no setter in this class and is set by a subclass.
	 */
	public static final int NETWORK_USER_DEFINED = 0;
	public static final int NETWORK_RANDOM = 1;
	public static final int NETWORK_ALL_IN_RANGE = 2;
	public static final int NETWORK_RING_LATTICE = 3;
	public static final int NETWORK_SMALL_WORLD = 4;
	public static final int NETWORK_SCALE_FREE = 5;

	/**
	 * Codes decoded by layoutTypeToString.
	 */
	public static final int LAYOUT_USER_DEFINED = 0;
	public static final int LAYOUT_RANDOM = 1;
	public static final int LAYOUT_ARRANGED = 2;
	public static final int LAYOUT_RING = 3;
	public static final int LAYOUT_SPRING_MASS = 4;

	/**
	 * Transient because it refers to the owning model; after deserialization, restoreOwner must
	 * set it again before steps, random draws or network building can run.
	 */
	transient ActiveObject activeObject;

	/**
	 * Items are either single agents or replicated collections; their order fixes the ordinal
	 * positions used by getRandomAgent and the network builders.
	 */
	AgentCollection<T> agentCollection = new AgentCollection<T>();
	int timeType = TIME_CONTINUOUS;

	/**
	 * Created by the first enableSteps and reused on later calls.
	 */
	private EventTick tick;
	private double stepDuration = 1.;

	double width = 500.;
	double height = 500.;
	int networkType = NETWORK_USER_DEFINED;
	/**
	 * Kept as a double so the random rule can take fractional averages; the ring and small-world
	 * rules truncate it with a cast.
	 */
	private double connectionsPerAgent = 2.;
	private int scaleFreeM = 10;
	private double neighborLinkProbability = 0.95;
	int layoutType = LAYOUT_USER_DEFINED;

	public Environment(ActiveObject anyLogicModel) {
		this.activeObject = anyLogicModel;
	}

	public void onDestroy() {
		if (tick != null) {
			tick.onDestroy();
		}
	}

	/**
	 * A replicated agent is represented by its whole collection, which is added once however many
	 * of its members register; iteration reaches each member through that collection.
	 */
	void register(T agent) {
		if (agent.isReplicated()) {
			ActiveObjectCollection ao = agent.getReplicatedCollection();
			if (!agentCollection.containsItem(ao)) {
				agentCollection.addItem(ao);
			}
		} else {
			agentCollection.addItem(agent);
		}
	}

	/**
	 * The replicated collection is dropped only once it is empty, so this must run after the agent
	 * has left that collection, or the entry stays.
	 */
	void unregister(T agent) {
		if (agent.isReplicated()) {
			ActiveObjectCollection ao = agent.getReplicatedCollection();
			if (ao.isEmpty()) {
				agentCollection.removeItem(ao);
			}
		} else {
			agentCollection.removeItem(agent);
		}
	}

	public AgentCollection<T> getAgentCollection() {
		return agentCollection;
	}

	public int size() {
		return agentCollection.size();
	}

	/**
	 * Draws an index with uniform_discr bounded by size - 1 and resolves it through the flattened
	 * get; an empty environment gives null, which deliverToRandom checks for.
	 */
	public T getRandomAgent() {
		if (agentCollection.isEmpty()) {
			return null;
		}
		int localRandomIndex = activeObject.uniform_discr(agentCollection.size() - 1);
		return agentCollection.get(localRandomIndex);
	}

	/**
	 * Setting timeType back to continuous also keeps EventTick.execute from rescheduling, because
	 * it reschedules only while timeType is discrete.
	 */
	public void disableSteps() {
		timeType = TIME_CONTINUOUS;
		if (tick != null) {
			tick.onDestroy();
		}
	}

	/**
	 * Reuses an existing tick after reset, then calls restart(0); later ticks are rescheduled by
	 * EventTick with the stepDuration stored here.
	 */
	public void enableSteps(double stepDuration) {
		timeType = TIME_DISCRETE;
		this.stepDuration = stepDuration;
		if (tick == null) {
			tick = new EventTick();
		} else {
			tick.reset();
		}
		tick.restart(0);
	}

	public boolean areStepsEnabled() {
		return timeType == TIME_DISCRETE;
	}

	/**
	 * Hooks that onTick calls before the agents' step callbacks and after all of them; subclasses
	 * can override them.
	 */
	public void onBeforeStep() { /* empty */ }
	public void onAfterStep() { /* empty */ }

	@Deprecated
	public abstract int getSpaceType();

	public double getWidth() {
		return width;
	}

	public double getHeight() {
		return height;
	}

	/**
	 * Uses the plain iterator, so each agent, including the members of replicated collections,
	 * receives the message with null as the second argument.
	 */
	public void deliverToAll(Object message) {
		for (Agent agent : agentCollection) {
			agent.doReceive(message, null);
		}
	}

	public void deliverToRandom(Object message) {
		Agent agent = getRandomAgent();
		if (agent != null) {
			agent.doReceive(message, null);
		}
	}

	/**
	 * Ignored unless the argument is an ActiveObject; the new owner is also forwarded to the tick
	 * if one exists.
	 */
	public void restoreOwner(Object anyLogicModel) {
		if (anyLogicModel instanceof ActiveObject) {
			activeObject = (ActiveObject) anyLogicModel;
			if (tick != null) {
				tick.restoreOwner(activeObject);
			}
		}
	}

	/**
	 * Default deserialization runs first so that agentCollection is filled; then each agent is
	 * pointed back at this environment.
	 */
	private void readObject(java.io.ObjectInputStream stream)
			throws IOException, ClassNotFoundException {
		stream.defaultReadObject();
		for (Agent agent : agentCollection) {
			agent.restoreEnvironment(this);
		}
	}

	public void setNetworkUserDefined() {
		networkType = NETWORK_USER_DEFINED;
	}

	/**
	 * Negative values throw; zero is accepted and gives a connection probability of zero in
	 * applyNetwork.
	 */
	public void setNetworkRandom(double connectionsPerAgent) {
		if (connectionsPerAgent < 0) {
			throw new RuntimeException(Messages.Environment_errorInvalidConnectionsPerAgent);
		}
		networkType = NETWORK_RANDOM;
		this.connectionsPerAgent = connectionsPerAgent;
	}

	public void setNetworkRingLattice(int connectionsPerAgent) {
		if (connectionsPerAgent < 0) {
			throw new RuntimeException(Messages.Environment_errorInvalidConnectionsPerAgent);
		}
		networkType = NETWORK_RING_LATTICE;
		this.connectionsPerAgent = connectionsPerAgent;
	}

	/**
	 * Only negative fractions are rejected; the fraction becomes the neighbor link probability,
	 * used as is for lattice links and as 1 minus it for long-range links.
	 */
	public void setNetworkSmallWorld(int connectionsPerAgent, double neighborLinkFraction) {
		if (connectionsPerAgent < 0) {
			throw new RuntimeException(Messages.Environment_errorInvalidConnectionsPerAgent);
		}
		if (neighborLinkFraction < 0) {
			throw new RuntimeException(Messages.Environment_errorInvalidNeighborLinkFraction);
		}
		networkType = NETWORK_SMALL_WORLD;
		this.connectionsPerAgent = connectionsPerAgent;
		this.neighborLinkProbability = neighborLinkFraction;
	}

	public void setNetworkScaleFree(int m) {
		if (m < 0) { // "<" instead of "<=" - to allow m==0
			throw new RuntimeException(Messages.Environment_errorInvalidM);
		}
		networkType = NETWORK_SCALE_FREE;
		this.scaleFreeM = m;
	}

	public int getNetworkType() {
		return networkType;
	}

	public double getConnectionsPerAgent() {
		return connectionsPerAgent;
	}

	public double getNeighborLinkProbability() {
		return neighborLinkProbability;
	}

	public int getScaleFreeM() {
		return scaleFreeM;
	}

	/**
	 * User-defined networks are left untouched; any other type first removes all existing links,
	 * so the network is rebuilt from scratch, and with zero or one agent nothing more is built.
	 */
	public void applyNetwork() {
		if (networkType == NETWORK_USER_DEFINED) {
			return;
		}
		for (Agent agent : agentCollection) {
			agent.disconnectFromAll();
		}
		int agentsNumber = size();
		activeObject.validateLicense();
		if (agentsNumber <= 1) {
			return;
		}

		switch (networkType) {
			case NETWORK_RANDOM: {
				// Each unordered pair links independently with this probability, so the expected
				// number of links per agent is connectionsPerAgent; for 11 agents and 2
				// connections, p = 2 / 10 = 0.2 over 10 possible partners.
				double probabilityOfConnection = connectionsPerAgent / (agentsNumber - 1);
				connectRandomly(probabilityOfConnection);
				break;
			}
			case NETWORK_ALL_IN_RANGE: {
				connectAllInRange();
				break;
			}
			case NETWORK_RING_LATTICE: {
				// The target is truncated to int and capped at N - 1; each agent links to half of
				// it ahead in ordinal order, and the other half arrive from agents behind.
				int connectionsPerAgent = Math.min((int)this.connectionsPerAgent, agentsNumber - 1);
				int halfConnections = connectionsPerAgent / 2;
				// 1. All agents connected to "halfConnections" neighbors
				int agentNumber = 0;
				for (Agent agent : agentCollection) {
					int connectionNumber = halfConnections;
					int iUpperBound = agentNumber + connectionNumber;
					// Handles wrap-around: when the window of agents ahead runs past the end,
					// positions 0 to upper % N also qualify. With 5 agents and halfConnections 2,
					// agent 3 gets upper 5 and lower 0 and links to 4 and 0; agent 4 gets upper 6
					// and lower 1 and links to 0 and 1.
					int iLowerBound = (iUpperBound >= agentsNumber) ? (iUpperBound % agentsNumber) : -1;
					int iAgent = 0;
					for (Agent subAgent : agentCollection) {
						if ((agentNumber < iAgent && iAgent <= iUpperBound) ||
								  (iAgent <= iLowerBound)) {
							agent.connectTo(subAgent);
							connectionNumber--;
							// Stops after exactly halfConnections partners.
							if (connectionNumber == 0) {
								break;
							}
						}
						iAgent++;
					}
					agentNumber++;
				}
				// 2. If connectionsPerAgent == 2 * halfConnections
				if (connectionsPerAgent == 2 * halfConnections) {
					break; // nothing more to do; all agents already have needed amount of connections
				}
				// 3. Otherwise, link each agent to the agent "halfConnections + 1" positions ahead
				// (wrapping around) while both of them still have fewer connections than needed
				int iAgent = 0;
				Iterator<T> itAgent = agentCollection.iterator();
				Iterator<T> it2 = agentCollection.iterator();
				// Advances it2 by halfConnections + 1, so it yields the agent that far ahead of
				// itAgent; it restarts from the beginning when exhausted, which wraps around the
				// ring. With 6 agents and target 3 (half 1), agent k is offered agent k + 2.
				for (int n = 0; n <= halfConnections; n++) {
					it2.next();
				}
				while (itAgent.hasNext()) {
					Agent agent = itAgent.next();
					if (!it2.hasNext()) {
						it2 = agentCollection.iterator();
					}
					Agent subAgent = it2.next();
					// The link is added only while both agents are below the target, so odd
					// targets are filled without pushing anyone past it.
					if (agent.getConnectionsNumber() < connectionsPerAgent && subAgent.getConnectionsNumber() < connectionsPerAgent) {
						agent.connectTo(subAgent);
					}
				}
				break;
			}
			case NETWORK_SMALL_WORLD: {
				int connectionsPerAgent = Math.min((int)this.connectionsPerAgent, agentsNumber - 1);
				int halfConnections = connectionsPerAgent / 2;
				// 1. All agents connected to "halfConnections" neighbors with probability "neighborLinkProbability"
				int agentNumber = 0;
				for (Agent agent : agentCollection) {
					int connectionNumber = halfConnections;
					int iUpperBound = agentNumber + connectionNumber;
					int iLowerBound = (iUpperBound >= agentsNumber) ? (iUpperBound % agentsNumber) : -1;
					int iAgent = 0;
					for (Agent subAgent : agentCollection) {
						if ((agentNumber < iAgent && iAgent <= iUpperBound) ||
								  (iAgent <= iLowerBound)) {
							// The slot is used up whether or not the link is made, so on average
							// this part yields neighborLinkProbability times the ring lattice's
							// links.
							if (activeObject.randomTrue(neighborLinkProbability)) {
								agent.connectTo(subAgent);
							}
							connectionNumber--;
							if (connectionNumber == 0) {
								break;
							}
						}
						iAgent++;
					}
					agentNumber++;
				}
				// 2. The same as in case of "rings" lattice here
				if (connectionsPerAgent != 2 * halfConnections) {
					int iAgent = 0;
					Iterator<T> itAgent = agentCollection.iterator();
					Iterator<T> it2 = agentCollection.iterator();
					for (int n = 0; n <= halfConnections; n++) {
						it2.next();
					}
					while (itAgent.hasNext()) {
						Agent agent = itAgent.next();
						if (!it2.hasNext()) {
							it2 = agentCollection.iterator();
						}
						Agent subAgent = it2.next();
						if (agent.getConnectionsNumber() < connectionsPerAgent &&
								  subAgent.getConnectionsNumber() < connectionsPerAgent &&
								  activeObject.randomTrue(neighborLinkProbability)) {
							agent.connectTo(subAgent);
						}
					}
				}
				// 3. Plus, random links among all agents according with "long-range probability".
				// "neighbor link probability" = probability to get "neighbor" link
				// "long-range probability" = 1 - "neighbor link probability"
				double longRangeProbability = 1 - neighborLinkProbability;
				// Uses the uncapped field rather than the clamped local; with probability 0.95, 2
				// connections and 23 agents, this gives 0.05 * 2 / 20 = 0.005 per pair.
				double probabilityOfConnection = longRangeProbability * this.connectionsPerAgent / (agentsNumber - this.connectionsPerAgent - 1);
				connectRandomly(probabilityOfConnection);
				break;
			}
			case NETWORK_SCALE_FREE: {
				// Preferential attachment: every agent after the first M ones is connected to
				// up to M earlier agents, each chosen with probability proportional to its
				// number of connections. The first M agents get no links of their own.
				// An agent already connected to the current one is skipped.
				Iterator<T> it = agentCollection.iterator();
				// Running sum of the connection counts of the agents processed so far, with each
				// link counted once at each end; it is the total weight that the draws sample
				// from.
				int totalLinks = 0;
				for (int agentNumber = 0; it.hasNext(); agentNumber++) {
					T agent = it.next();
					if (agentNumber < scaleFreeM) {
						// initial node, does not add new links
						continue;
					}
					int nNewLinks = 0;
					// Weight of the partners already picked for the current agent; subtracting it
					// from totalLinks keeps the draw range equal to the weight of the agents still
					// eligible.
					int newLinksProb = 0;
					for (int i = 0; i < scaleFreeM; i++) {
						// choose m-th connection by probability of each node
						double r = activeObject.uniform(totalLinks - newLinksProb);
						int p = 0;
						int nAgent = 0;
						Iterator<T> itSub = agentCollection.iterator();
						// Walks only earlier agents (ordinal below agentNumber), skips those
						// already linked, and adds up their connection counts until the sum
						// reaches r. With counts 3, 1, 2 and r = 3.5, the sum is 3 after the first
						// and 4 after the second, so the second is chosen. If no agent reaches r,
						// that draw adds no link.
						while (itSub.hasNext() && nAgent < agentNumber) {
							T subAgent = itSub.next();
							if (!agent.isConnectedTo(subAgent)) {
								p += subAgent.getConnectionsNumber();
								if (r <= p) {
									agent.connectTo(subAgent);
									nNewLinks++;
									newLinksProb += subAgent.getConnectionsNumber();
									break;
								}
							}
							nAgent++;
						}
					}
					totalLinks += 2 * nNewLinks; // nLinks were added in each direction
				}
			}
				break;
			default:
				// Any code not handled above is reported through the owner's error method.
				activeObject.error(Messages.Environment_errorInvalidNetworkType);
		}
	}

	/**
	 * Makes N(N-1)/2 randomTrue draws for N agents, one per unordered pair.
	 */
	private void connectRandomly(double probabilityOfConnection) {
		int agentNumber = 0;
		for (Agent agent : agentCollection) {
			int iAgent = 0;
			for (Agent subAgent : agentCollection) {
				// Only the agents after this one are drawn, so every unordered pair is tried once.
				// Self-links are excluded.
				if (agentNumber < iAgent && activeObject.randomTrue(probabilityOfConnection)) {
					agent.connectTo(subAgent);
				}
				iAgent++;
			}
			agentNumber++;
		}
	}

	/**
	 * Supplied by subclasses; applyNetwork calls it for NETWORK_ALL_IN_RANGE after existing links
	 * are cleared, and only when there is more than one agent.
	 */
	abstract void connectAllInRange();

	/**
	 * Builds a multi-line summary: stepping and space from toStringSpace, the network line from
	 * networkTypeToString, then subclass layout text and the agent count.
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder(Messages.Environment_environment).append(Utils.LINE_SEPARATOR);
		toStringSpace(sb);
		sb.append(Messages.Environment_network_).append(networkTypeToString()).append(Utils.LINE_SEPARATOR);
		toStringLayout(sb);
		sb.append(String.format(Messages.Environment_contains_agents, agentCollection.size()));
		return sb.toString();
	}

	void toStringSpace(StringBuilder sb) {
		sb.append(Messages.Environment_steps_).append(timeType == TIME_CONTINUOUS ? Messages.Environment_disabled_steps : Messages.Environment_enabled_steps).append(Utils.LINE_SEPARATOR);
		sb.append(Messages.Environment_space_).append(formatSpaceType()).append(Utils.LINE_SEPARATOR);
		sb.append(Messages.Environment_width_).append(Utilities.format(width)).append(Utils.LINE_SEPARATOR);
		sb.append(Messages.Environment_height_).append(Utilities.format(height)).append(Utils.LINE_SEPARATOR);
	}

	/**
	 * Adds nothing here; subclasses can append layout lines.
	 */
	void toStringLayout(StringBuilder sb) { /* empty */ }

	public abstract String formatSpaceType();

	/**
	 * Debug-like string value
	 */
	@Deprecated
	public static String spaceTypeToString(int spaceType) {
		switch (spaceType) {
			case SPACE_DISCRETE_2D:
				return Messages.Environment_discrete2D;
			case SPACE_CONTINUOUS_2D:
				return Messages.Environment_continuous2D;
			default:
				return Messages.Environment_unknownSpaceType;
		}
	}

	/**
	 * Detailed string value
	 */
	public static String layoutTypeToString(int layoutType) {
		switch (layoutType) {
			case LAYOUT_USER_DEFINED:
				return Messages.Environment_userDefinedLayout;
			case LAYOUT_ARRANGED:
				return Messages.Environment_arranged;
			case LAYOUT_RANDOM:
				return Messages.Environment_randomLayout;
			case LAYOUT_RING:
				return Messages.Environment_ring;
			case LAYOUT_SPRING_MASS:
				return Messages.Environment_springMass;
			default:
				return Messages.Environment_unknownLayout;
		}
	}

	/**
	 * Reports an error through the owner, rather than throwing, when any agent is present.
	 */
	final void requireIsEmpty() {
		if (agentCollection.size() > 0) {
			activeObject.error(Messages.Environment_errorEmptyEnvironmentRequired);
		}
	}

	/**
	 * Finishes all onBeforeStep calls before any onStep. Each pass uses its own stable iterator
	 * rather than the plain one used elsewhere, and it is released in finally even if a callback
	 * throws.
	 */
	private void onTick() {
		onBeforeStep();
		Iterator<T> iterator = agentCollection.stableIterator();
		try {
			while (iterator.hasNext()) {
				iterator.next().onBeforeStep();
			}
		} finally {
			((StableIterator<T>) iterator).finishedIteration();
		}
		iterator = agentCollection.stableIterator();
		try {
			while (iterator.hasNext()) {
				iterator.next().onStep();
			}
		} finally {
			((StableIterator<T>) iterator).finishedIteration();
		}
		onAfterStep();
	}

	/**
	 * Subclasses override this to describe network types that have no case here, such as
	 * all-in-range.
	 */
	String networkTypeToString() {
		switch (networkType) {
			case NETWORK_USER_DEFINED:
				return Messages.Environment_userDefinedNetwork;
			case NETWORK_RANDOM:
				return String.format(Messages.Environment_randomNetwork, Utilities.format(connectionsPerAgent));
			case NETWORK_RING_LATTICE:
				return String.format(Messages.Environment_ringLatticeNetwork, Utilities.format(connectionsPerAgent));
			case NETWORK_SCALE_FREE:
				return String.format(Messages.Environment_scaleFreeNetwork, Utilities.format(scaleFreeM));
			case NETWORK_SMALL_WORLD:
				return String.format(Messages.Environment_smallWorldNetwork, Utilities.format(connectionsPerAgent), Utilities.format(neighborLinkProbability));
			default:
				return Messages.Environment_unknownNetworkType;
		}
	}

	// holds individual agents and replicated agent collections; iteration goes over all their agents
	public static class AgentCollection<T extends Agent> extends AbstractCollection<T> implements Serializable {

		private static final long serialVersionUID = 1779211459350415826L;

		/**
		 * Holds individual agents and ActiveObjectCollection instances mixed together; the casts
		 * in this class depend on nothing else being added.
		 */
		private StableIterableArrayList<Object> mainlist = new StableIterableArrayList<Object>(1);

		/**
		 * Recomputed on every call by one pass over mainlist; a replicated collection adds its
		 * current size.
		 */
		public int size() {
			/*
			 Object -> {Agent, ActiveObjectCollection<? extends Agent>}
			 */
			int size = 0;
			for (Object item : mainlist) {
				// objects can be of two types only so no mistake possible
				if (item instanceof Agent) {
					size++;
				} else {
					size += ((ActiveObjectCollection<? extends Agent>)item).size();
				}
			}
			return size;
		}

		public Iterator<T> iterator() {
			return new AgentCollectionIterator();
		}

		private StableIterator<T> stableIterator() {
			return new AgentCollectionStableIterator();
		}

		/**
		 * Maps a flat index onto the items: with items [a, c of size 3, b], index 0 is a, indexes
		 * 1 to 3 are c.get(0) to c.get(2), and index 4 is b; an index past the end gives null.
		 */
		public T get(int index) {
			int size = 0;
			for (Object item : mainlist) {
				if (item instanceof Agent) {
					if (size == index) {
						return (T)item;
					}
					size++;
				} else {
					int subcollectionSize = ((ActiveObjectCollection<? extends Agent>)item).size();
					if (size + subcollectionSize > index) {
						return ((ActiveObjectCollection<T>)item).get(index - size);
					}
					size += subcollectionSize;
				}
			}
			return null;
		}

		/**
		 * Item-level changes used by register and unregister; adding through the Collection
		 * interface falls to AbstractCollection, which does not support it.
		 */
		void addItem(Object item) {
			mainlist.add(item);
		}

		boolean removeItem(Object item) {
			return mainlist.remove(item);
		}

		boolean containsItem(Object item) {
			return mainlist.contains(item);
		}

		/**
		 * Walks mainlist and descends into each replicated collection, flattening them into one
		 * agent sequence; after each step it is positioned so that either localIterator has a next
		 * agent or mainIterator's next element is an individual agent.
		 */
		private class AgentCollectionIterator implements Iterator<T> {

			ListIterator<?> mainIterator;
			Iterator<? extends T> localIterator;

			AgentCollectionIterator() {
				createMainIterator();
				moveToNextAgent();
			}

			@Override
			public boolean hasNext() {
				ensureIteratorsValid();
				// A non-null local iterator is kept only while it has more agents, so it answers
				// true here.
				if (localIterator != null) {
					return true;
				}
				return mainIterator.hasNext();
			}

			public T next() {
				ensureIteratorsValid();
				T agent;
				if (localIterator != null) {
					agent = localIterator.next();
				} else {
					agent = (T)mainIterator.next();
				}
				moveToNextAgent();
				return agent;
			}

			/**
			 * Any removal attempt throws, which also makes AbstractCollection's remove and clear
			 * throw on a non-empty collection.
			 */
			public void remove() {
				throw new RuntimeException(Messages.Environment_errorIllegalWayToRemoveAgents_Iterator);
			}

			/**
			 * Empty replicated collections are skipped by the loop; after an individual agent is
			 * read, previous() steps back so that next() returns it.
			 */
			protected final void moveToNextAgent() {
				if (localIterator != null) {
					if (localIterator.hasNext()) {
						return;
					}
					discardLocalIterator();
				}
				while (mainIterator.hasNext()) {
					Object currentElement = mainIterator.next();
					if (currentElement instanceof Agent) {
						// Agent goes here, so we just encountered individual agent
						mainIterator.previous();
						return;
					}
					// ActiveObjectCollection can be here. So we create iterator of downstairs collection
					createLocalIterator((ActiveObjectCollection<? extends T>)currentElement);
					if (localIterator.hasNext()) {
						return;
					}
					discardLocalIterator();
				}
			}

			/**
			 * Does nothing in the plain iterator; the stable variant repositions here.
			 */
			protected void ensureIteratorsValid() {
				// empty
			}

			@SuppressWarnings("unchecked")
			protected void createMainIterator() {
				mainIterator = mainlist.listIterator();
			}

			protected void createLocalIterator(ActiveObjectCollection<? extends T> currentElement) {
				localIterator = currentElement.iterator();
			}

			protected void discardLocalIterator() {
				localIterator = null;
			}
		}

		/**
		 * Makes the same walk over stable iterators of mainlist and of each replicated collection;
		 * a local iterator may run out between positioning and use, so hasNext and next reposition
		 * first. finishedIteration must be called when done, as onTick does in finally.
		 */
		private class AgentCollectionStableIterator extends AgentCollectionIterator implements StableIterator<T> {

			AgentCollectionStableIterator() {
				super();
			}

			@Override
			protected void ensureIteratorsValid() {
				if (localIterator != null && !localIterator.hasNext()) {
					moveToNextAgent();
				}
			}

			@SuppressWarnings("unchecked")
			@Override
			protected void createMainIterator() {
				mainIterator = mainlist.stableListIterator();
			}

			@SuppressWarnings("unchecked")
			@Override
			public void finishedIteration() {
				if (localIterator != null) {
					discardLocalIterator();
				}
				((StableIterator<Object>) mainIterator).finishedIteration();
			}

			@SuppressWarnings({"unchecked"})
			@Override
			protected void createLocalIterator(ActiveObjectCollection<? extends T> currentElement) {
				localIterator = ((ActiveObjectCollection)currentElement).stableIterator();
			}

			/**
			 * Releases the stable sub-iterator before dropping it, both when the walk leaves a
			 * replicated collection and in finishedIteration.
			 */
			@SuppressWarnings({"unchecked"})
			@Override
			protected void discardLocalIterator() {
				((StableIterator<T>) localIterator).finishedIteration();
				localIterator = null;
			}
		}
	}

	/**
	 * Timeout event on the owning model that drives discrete stepping; its name comes from the
	 * messages table.
	 */
	private class EventTick extends EventTimeout {

		private static final long serialVersionUID = 6527659793915075829L;

		EventTick() {
			super(activeObject);
		}

		public String getName() {
			return Messages.Environment_tickEventName;
		}

		/**
		 * The next tick is scheduled in finally, so stepping continues even when onTick throws,
		 * unless onTick disabled the steps.
		 */
		public void execute() {
			super.execute();
			try {
				onTick();
			} finally {
				if (timeType == TIME_DISCRETE)
					scheduleIn(stepDuration);
			}
		}
	}
}
