package com.xj.anylogic.engine;

import com.xj.anylogic.engine.internal.Messages;
import com.xj.anylogic.engine.internal.Utils;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * Represents a generic agent in an {@link Environment}.
 * <p>
 * Classes that extend this base class implement its four abstract methods.
 * If the environment is continuous, the subclass must extend
 * {@link AgentContinuous}, for a 2D environment {@link AgentContinuous2D}.
 * </p><p>
 * Shape index <code>0</code> of the agent's presentation follows the
 * agent's animation position.
 * </p>
 */

public abstract class Agent extends ActiveObject {
    private static final long serialVersionUID = 1992634843540845409L;
    
    public static final int NORTH = 0;
    public static final int SOUTH = 1;
    public static final int EAST = 2;
    public static final int WEST = 3;
    public static final int NORTHEAST = 4;
    public static final int NORTHWEST = 5;
    public static final int SOUTHEAST = 6;
    public static final int SOUTHWEST = 7;
    /**
     * Mode value for one given destination, kept apart from ALL to RANDOM_CONNECTED (1 to 5) so
     * EventSendOut can tell a direct send from a mode. getShapeX and getShapeY also compare shape
     * index 0 against it.
     */
    private static final int GIVEN_AGENT = 0; // constant for internal use
    
    /**
     * Flag for delivery to all agents of the environment.
     * @see #send(Object, int)
     */
    public static final int ALL = 1;
    /**
     * Flag for delivery to all agents connected to the current agent.
     */
    public static final int ALL_CONNECTED = 2;
    public static final int ALL_NEIGHBORS = 3;
    public static final int RANDOM = 4;
    public static final int RANDOM_CONNECTED = 5;
    public static final int RANDOM_NEIGHBOR = 6; // not implemented
    
    /**
     * Reference to the environment.
     */
    transient Environment environment;
    
    /**
     * Reference to the list of connections, or <code>null</code> if never
     * connected.
     */
    transient LinkedList connections;
    
    /**
     * Constructs the agent and adds it to the specified engine.
     */
    public Agent(Engine engine, ActiveObject parent,
                 ActiveObjectCollection<?> collection) {
        super(engine, parent, collection);
    }
    
    
    // here we do not register in the environment or touch connections
    void restoreEnvironment(Environment<?> env_) {
        // setEnvironment would also call register and check compatibility. This form only stores
        // the reference, and connections are restored separately.
        environment = env_;
    }
    
    /**
     * Provides a reference to the environment and registers
     * this agent in it.
     * @param env_ an {@link Environment}; an error is reported if it is
     *             not compatible with the agent
     */
    public void setEnvironment(Environment<?> env_) {
        // Validation comes first, so an incompatible environment is reported before it is stored
        // or register is called.
        checkEnvironment(env_);
        environment = env_;
        environment.register(this);
    }

    /**
     * Returns a reference to the environment, or <code>null</code> if none has
     * been set.
     */
    public Environment<?> getEnvironment() {
        return environment;
    }
    
    @Override
    public void onDestroy() {
        // Connections are dropped first so no remaining agent keeps a link to this one. Then the
        // agent leaves the environment, then the base cleanup runs.
        disconnectFromAll();
        if (environment != null) environment.unregister(this);
        super.onDestroy();
    }


    /**
     * onBeforeStep event (implementation should be provided by user).
     */
    public void onBeforeStep() {}

    /**
     * onStep event (implementation should be provided by user).
     */
    public void onStep() {}
    
    
    /**
     * Returns a list of agents connected to this one, or <code>null</code>
     * if this agent has never been connected.
     * Do not modify the returned list in any way.
     * @see #connectTo(Agent)
     * @see #disconnectFrom(Agent)
     */
    public LinkedList<? extends Agent> getConnections() {
        return connections;
    }
    
    /**
     * Sets the given list as the connections list of the agent.
     */
    public void restoreConnections_xjal(LinkedList<?> connections_) {
        connections = connections_;
    }

    /**
     * Returns the number of connections this agent has, or <code>0</code>
     * if the agent has never been connected.
     * @see #connectTo(Agent)
     * @see #disconnectFrom(Agent)
     */
    public int getConnectionsNumber() {
        return connections == null ? 0 : connections.size();
    }

    /**
     * Returns reference to the i-th agent currently connected to this one.
     * Arguments within <code>[0, {@link #getConnectionsNumber()} - 1]</code>
     * are valid.
     * @param i index of the connection
     * @return reference to the connected {@link Agent}
     * @see #connectTo(Agent) to add connection
     * @see #disconnectFrom(Agent) to remove connection
     */
    public Agent getConnectedAgent(int i) {
        return (Agent) connections.get(i);
    }
    
    /**
     * Performs a symmetric "connection" to another agent.
     * This agent's list of connected agents will now contain
     * the passed-in agent, and the other agent's list will contain
     * this one.
     * <p>
     * This method does nothing if the other agent is already
     * in this agent's list of connections. Connecting an agent to itself
     * is reported as an error.
     * </p>
     * @param agent a reference to the agent to be connected
     * @see #getConnections()
     * @see #getConnectionsNumber()
     * @see #getConnectedAgent(int)
     * @see #disconnectFrom(Agent)
     */
    void connectTo(Agent agent) {
        // Rule: connections are symmetric, so whenever A lists B, B lists A. Only this side is
        // checked for a duplicate, which is enough under that rule.
        if (agent == this)
            error(Messages.Agent_errorConnectionToItself);
        if (connections != null && connections.contains(agent))
            return;
        // Lists are created lazily, so a never-connected agent keeps null, and getConnections
        // returns that null.
        if (connections == null)
            connections = new LinkedList();
        if (agent.connections == null)
            agent.connections = new LinkedList();
        connections.add(agent);
        agent.connections.add(this);
    }
    
    /**
     * Returns <code>true</code> if this agent is currently connected to
     * the specified agent
     * @param agent a reference to an {@link Agent}
     * @see #connectTo(Agent)
     * @see #disconnectFrom(Agent)
     */
    public boolean isConnectedTo(Agent agent) {
        if (connections == null)
            return false;
        return connections.contains(agent);
    }
    
    /**
     * Disconnects this agent from the specified one. The connection is
     * removed for both agents. If there isn't such a connection, the method
     * does nothing.
     * @param agent a reference to {@link Agent} to disconnect
     * @return <code>true</code> if the connection between the two agents
     * existed before the method was called
     * @see #connectTo(Agent)
     * @see #disconnectFromAll()
     */
    public boolean disconnectFrom(Agent agent) {
        if (connections == null)
            return false;
        // Once removal from this list succeeds, symmetry means the other agent's list exists and
        // holds this agent.
        if (connections.remove(agent) == false)
            return false;
        agent.connections.remove(this);
        return true;
    }
    
    /**
     * Disconnects this agent from all other agents currently connected
     * to it, if any.
     * @see #disconnectFrom(Agent)
     * @see #onDestroy()
     */
    public void disconnectFromAll() {
        if (connections == null)
            return;
        // Removes this agent from each peer's list while iterating its own list. That list is not
        // changed until the clear below, so the iterator stays valid.
        Iterator it = connections.iterator();
        while (it.hasNext())
            ((Agent)it.next()).connections.remove(this);
        connections.clear();
    }
    
    /**
     * Sends a message to the given agent.
     * <p>
     * The actual delivery will not occur until the current action
     * is completed: it is done in a separate event scheduled with zero delay.
     * </p>
     * @param msg the message <code>Object</code>
     * @param agent the {@link Agent} to receive the message
     * @see #send(Object, int)
     * @see #receive(Object)
     */
    void send(Object msg, Agent agent) {
        // GIVEN_AGENT tells the event to deliver to this one agent instead of choosing recipients
        // by mode.
        new EventSendOut(GIVEN_AGENT, msg, agent);
    }

    /**
     * Sends a message. Depending on the mode, several different message
     * protocol options are available.
     * <p>
     * The actual delivery will not occur until the current action
     * is completed: it is done in a separate event scheduled with zero delay.
     * </p>
     * @param msg the message <code>Object</code>
     * @param mode one of the following: {@link #ALL},
     *             {@link #ALL_CONNECTED}, {@link #RANDOM},
     *             {@link #RANDOM_CONNECTED}
     * @see #receive(Object)
     */
    public void send(Object msg, int mode) {
        // Recipients are chosen only when the event executes, so connections made or removed in
        // the meantime count.
        new EventSendOut(mode, msg, null);
    }
    
    /**
     * Delivers a message to another agent immediately.
     * The agent is not required to be actually connected to this one.
     * @param msg the message <code>Object</code>
     * @param agent the {@link Agent} to receive the message
     * @see #deliver(Object, int)
     * @see #receive(Object)
     */
    void deliver(Object msg, Agent agent) {
        agent.doReceive(msg, this);
    }
    
    /**
     * Delivers a message immediately to the agents selected by the mode.
     * @param msg the message <code>Object</code>
     * @param mode one of the following: {@link #ALL},
     *             {@link #ALL_CONNECTED}, {@link #RANDOM},
     *             {@link #RANDOM_CONNECTED}
     * @see #deliver(Object, Agent)
     * @see #receive(Object)
     */
    public void deliver(Object msg, int mode) {
        switch (mode) {
        case ALL:
            requireEnvironment();
            // Every agent in the environment's collection receives the message, including this one
            // if the collection holds it.
            Iterator it = environment.getAgentCollection().iterator();
            while (it.hasNext()) ((Agent)it.next()).doReceive(msg, this);
            break;
        case ALL_CONNECTED:
            if (connections == null)
                break;
            // The live list is iterated. A receiving handler that changes this agent's connections
            // during the loop makes the iterator fail.
            it = connections.iterator();
            while (it.hasNext()) ((Agent)it.next()).doReceive(msg, this);
            break;
        case RANDOM:
            requireEnvironment();
            ((Agent)environment.getRandomAgent()).doReceive(msg, this);
            break;
        case RANDOM_CONNECTED:
            // With no connections the message is dropped without error. RANDOM, by contrast,
            // requires an environment.
            if (connections == null || connections.size() == 0)
                return;
            // Picks a position, then walks the linked list to it. With 3 connections r is 0, 1 or
            // 2, and r = 2 reaches the third agent.
            int r = uniform_discr(0, connections.size() - 1);
            int i = 0;
            it = connections.iterator();
            while (it.hasNext()) {
                Agent ag = (Agent)it.next();
                if (i == r)
                    { ag.doReceive(msg, this); break; }
                i++;
            }
            break;
        default:
            // Any other value, including GIVEN_AGENT, is reported as an error. The direct form is
            // deliver(Object, Agent).
            error(String.format(Messages.Agent_errorInvalidDeliveryMode,
                                mode));
        }
    }
    
    /**
     * Receives the specified message without a sending agent.
     * @param msg the incoming message
     * @see #send(Object, Agent)
     * @see #send(Object, int)
     * @see #deliver(Object, Agent)
     * @see #deliver(Object, int)
     */
    public void receive(Object msg) {
        // The sender is passed as null, so doReceive overrides must accept that.
        doReceive(msg, null);
    }

    
    /*----------------------- general agent's methods --------------------------*/
    
    
    void doReceive(Object msg, Agent send_ag) {
        // extra actions, if any
        onChange();
    }

    public String agentInfo() {
        StringBuilder sb = new StringBuilder(Messages.Agent_environment_);
        sb.append(environment == null ? "null" : Messages.Agent_isSet)
            .append(Utils.LINE_SEPARATOR);
        // there is environment properties
        formatAgentEnvironmentInfo(sb);
        sb.append(Messages.Agent_connections_).append(getConnectionsNumber());
        return sb.toString();
    }
    
    /**
     * Appends the subclass's position and movement lines. agentInfo calls it between the
     * environment line and the connection count.
     */
    abstract void formatAgentEnvironmentInfo(StringBuilder sb);

    void checkEnvironment() {
        checkEnvironment(environment);
    }

    /**
     * Reports an error if env_ does not suit the subclass. The no-argument form checks the current
     * environment.
     */
    abstract void checkEnvironment(Environment<?> env_);

    /**
     * Only the ALL and RANDOM modes call this, since they need the environment's agent collection.
     */
    private void requireEnvironment() {
        if (environment == null)
            error(Messages.Agent_errorNoEnvironment);
    }
    
    
    /*----------------------- communication with animation --------------------*/
    
    
    // shape index 0 follows the agent's animation position
    @Override
    public double getShapeX(int shapeIndex, int agentIndex) {
        // Shape index 0 is placed at the animation position. Other shapes keep the base placement.
        if (shapeIndex == GIVEN_AGENT)
            return getAnimationX();
        return super.getShapeX(shapeIndex, agentIndex);
    }
    
    @Override
    public double getShapeY(int shapeIndex, int agentIndex) {
        if (shapeIndex == GIVEN_AGENT)
            return getAnimationY();
        return super.getShapeY(shapeIndex, agentIndex);
    }
    
    abstract double getAnimationX();
    abstract double getAnimationY();
    
    
    /*-------------------- support for message sending ---------------------*/
    
    
    private class EventSendOut extends DynamicEvent {
        private static final long serialVersionUID = 5689540646762116888L;
        
        private int mode;
        private Object msg;
        private Agent dest;
        
        EventSendOut(int mode_, Object msg_, Agent dest_) {
            super(Agent.this, 0.0); // i.e. zero delay
            mode = mode_;
            msg = msg_;
            dest = dest_;
        }
        
        @Override
        public void execute() {
            // Base event bookkeeping runs before the message is handed over.
            super.execute();
            if (mode == GIVEN_AGENT)
                deliver(msg, dest);
            else deliver(msg, mode);
        }  
    }
}
