package com.xj.anylogic.engine;

import com.xj.anylogic.engine.internal.Messages;
import com.xj.anylogic.engine.internal.Utils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.LinkedList;

/**
 * Represents a generic agent in a continuous environment.
 * <p>
 * If the environment is 2D, the subclass must extend
 * {@link AgentContinuous2D}.
 * </p><p>
 * Shape index <code>0</code> of the agent's presentation follows the
 * agent's current position and rotation.
 * </p>
 */

public abstract class AgentContinuous extends Agent {
    private static final long serialVersionUID = 807353306778768137L;
    
    /**
     * Coordinate of position (or target position if currently moving).
     */
    double x, y;
    
    /**
     * Reference to movement info. Set to <code>null</code> on creation
     */
    Space2DMovement movement;

    /**
     * Constructs the agent and adds it to the specified engine.
     */
    AgentContinuous(Engine engine, ActiveObject parent,
                    ActiveObjectCollection<?> collection) {
        super(engine, parent, collection);
    }

    
    @Override
    public void onDestroy() {
        // Stopping first freezes x and y at the current position while the arrival event can still
        // report its remaining time. The event itself is destroyed last, after the base cleanup.
        stop();
        super.onDestroy();
        if (movement != null && movement.arrival != null)
            movement.arrival.onDestroy();
    }
    

    
    
    /**
     * Returns the X coordinate of the agent's position within the 2D environment.
     * If the agent is moving (has a target position), the current position
     * is returned.
     * @return X coordinate of this agent within the 2D continuous environment
     * @see #getTargetX()
     */
    public double getX() {
        checkEnvironment();
        // While moving, x holds the target, so the current position is found by stepping back
        // along the velocity for the remaining time. Target 10, vx 2 and 3 time units left give 10
        // - 2 * 3 = 4.
        if (movement == null || movement.arrival == null || movement.arrival.isActive() == false)
            return x;
        return x - movement.arrival.getRest() * movement.vx;
    }
    
    /**
     * Returns the Y coordinate of the agent's position within the 2D environment.
     * If the agent is moving (has a target position), the current position
     * is returned.
     * @return Y coordinate of this agent within the 2D continuous environment
     * @see #getTargetY()
     */
    public double getY() {
        checkEnvironment();
        if (movement == null || movement.arrival == null || movement.arrival.isActive() == false)
            return y;
        return y - movement.arrival.getRest() * movement.vy;
    }
    
    /**
     * Returns the "official" distance between position of this agent
     * and the position of another agent according to the metric
     * used by the environment.
     * @param ag the {@link Agent} to which the distance will be measured
     * @return distance value
     */
    public abstract double distanceTo(Agent ag);
    
    /**
     * <code>distanceTo</code>, but with squared result
     */
    abstract double distanceToSq(Agent ag);

    /**
     * Returns the distance between the current position of this agent
     * and the point specified.
     * @param x_ X coordinate of the point
     * @param y_ Y coordinate of the point
     * @return distance value
     */
    double distanceTo(double x_,double y_) {
        checkEnvironment();
        return getDistance(x_, y_, getX(), getY());
    }
    
    /**
     * Stops the agent's current movement, if any.
     */
    public void stop() {
        if (movement == null || movement.isActive() == false)
            return;
        // Position must be read before the reset, because getX and getY use the arrival event's
        // remaining time. After the reset, x and y count as reached, and no path goes on.
        x = getX();
        y = getY();
        movement.arrival.reset();
        movement.trajectory = null;
    }
    
    /**
     * Sets the agent's position (the target position if the agent
     * is moving). The movement, if any, is not stopped.
     * @param x_ x coordinate to set
     * @param y_ y coordinate to set
     * @see #getX()
     * @see #getY()
     */
    void setXY(double x_, double y_) {
        checkEnvironment();
        x = x_;
        y = y_;
    }
    
    /**
     * Stops the agent's movement, if any, and places the agent
     * at the given position.
     * @param x_ x coordinate to jump to
     * @param y_ y coordinate to jump to
     */
    void jumpTo(double x_, double y_) {
        checkEnvironment();
        stop();
        x = x_;
        y = y_;
    }
    
    /**
     * Moves this agent in a straight line to the specified location.
     * Just how long the movement lasts depends on the velocity
     * of movement. If the agent was previously moving, previous
     * movement is stopped as if {@link #stop()} was called.
     * @param x_ position X coordinate to move to
     * @param y_ position Y coordinate to move to
     * @see #stop()
     * @see #getTargetX()
     * @see #getTargetY()
     */
    void moveTo(double x_, double y_) {
        checkEnvironment();
        stop();
        ensureHasMovementObject();
        // Zero velocity leaves the agent stopped where it is, and nothing is scheduled, so
        // onArrival is not called.
        if (movement.velocity == 0.0) // the agent will not move
            return;
        // A distance of 30 at velocity 10 gives a duration of 3.
        double duration = getDistance(x_, y_, x, y) / movement.velocity;
        startStraightMoving(x_, y_, duration);
    }

    /**
     * Moves this agent along a straight line to the nearest of the given
     * agents. If there is no such agent, the agent only stops.
     * @param it the agents to choose from
     * @see #getNearestAgent(Iterable)
     */
    public void moveToNearestAgent(Iterable<? extends AgentContinuous> it) {
        checkEnvironment();
        // stop comes first, so with no candidate the agent ends idle at its current position.
        stop();
        AgentContinuous ag = getNearestAgent(it);
        if (ag != null)
            moveTo(ag.getX(), ag.getY());
    }
    
    /**
     * Finds the nearest of the given agents other than this one, in the
     * sense of {@link #distanceTo(Agent)}. If there is no such agent,
     * <code>null</code> is returned.
     * @param it the agents to choose from
     * @return the nearest agent object, or <code>null</code> if not found
     * @see #moveToNearestAgent(Iterable)
     */
    public final AgentContinuous getNearestAgent(Iterable<? extends AgentContinuous> it) {
        AgentContinuous nearest = null;
        double nearest_dis = Double.POSITIVE_INFINITY;
        for (AgentContinuous ag: it) {
            // Squared distance orders candidates the same as distance without the square root. The
            // strict comparison keeps the first of equally near agents. An empty iterable, or one
            // holding only this agent, gives null.
            double dis = distanceToSq(ag);
            if (dis < nearest_dis && ag != this) {
                nearest_dis = dis;
                nearest = ag;
            }
        }
        return nearest;
    }
    
    
    /*---------------------------------------------------------------------*/
    
    void ensureHasMovementObject() {
        if (movement == null)
            movement = new Space2DMovement();
    }
    
    boolean startNextSegment() {
        float[] trajectory = movement.trajectory;
        // trajectory[0] holds the next segment number as a float. Segment k ends at the point
        // stored at indices 2k+1 and 2k+2.
        int currIndexIndex = (int)trajectory[0];
        
        // see if there are no more points in the trajectory
        int nextIndex = 2 * currIndexIndex + 1;
        // The counter advances even when no point is left. With three points (length 7), counters
        // 0, 1 and 2 start segments ending at indices 1, 3 and 5. Counter 3 gives index 7, and the
        // method returns false.
        ++trajectory[0]; // increase index for the future use
        if (nextIndex >= trajectory.length)
            return false;
        
        // start segment
        double duration = getLength(trajectory[nextIndex] - x, trajectory[nextIndex + 1] - y)
                / movement.velocity;
        startStraightMoving(trajectory[nextIndex], trajectory[nextIndex + 1], duration);
        return true;
    }
    
    void startStraightMoving(double x_, double y_, double duration) {
        double dx = x_ - x;
        double dy = y_ - y;
        // x and y are set to the target before the event starts. getX and getY rely on this to
        // compute the current position backwards.
        x = x_; y = y_;
        // A zero-length step calls onArrival at once and leaves vx, vy, rotation and the arrival
        // event unchanged.
        if (duration == 0.0) {
            onArrival(); // arrival is reported immediately
            return;
        }
        movement.vx = dx / duration;
        movement.vy = dy / duration;
        // Heading is the segment direction. atan2 gives radians in [-pi, pi], with 0 along +X.
        if (movement.freezeRotation == false)
            movement.rotation = Math.atan2(movement.vy, movement.vx);
        // One arrival event per agent is reused for every segment; restart reschedules it after
        // duration.
        if (movement.arrival == null)
            movement.arrival = new EventArrival(this);
        movement.arrival.restart(duration);
    }
    
    /**
     * Returns whether this agent is currently moving (has movement target).
     * @return <code>true</code> if the agent has movement target
     * @see #getTargetX()
     * @see #getTargetY()
     */
    public boolean isMoving() {
        if (movement == null || movement.isActive() == false)
            return false;
        return true;
    }

    
    /**
     * Sets the velocity of movement (in environment coordinate units per time unit).
     * If the agent is currently moving, the new velocity takes effect
     * immediately. A negative velocity is reported as an error.
     * @param velocity distance per unit of time, e.g. m/s
     * @see #stop()
     * @see #getTargetX()
     */
    public void setVelocity(double velocity) {
        checkEnvironment();
        // Zero is accepted and makes later moves do nothing.
        if (velocity < 0.0)
            error(Messages.Agent_errorInvalidVelocity);
        ensureHasMovementObject();
        movement.velocity = velocity;
        refreshMovement();
    }
    
    void refreshMovement() {
        // Only a running segment needs recomputing. An idle agent uses the new velocity on its
        // next move.
        if (movement.arrival == null || movement.arrival.isActive() == false)
            return;
        
        // restart the current segment with the new velocity; the rest of a path goes on after it
        double x_ = x, y_ = y;
        float[] trajectory = movement.trajectory;
        stop();
        moveTo(x_, y_);
        if (movement.isActive())
            movement.trajectory = trajectory;
    }
    
    /**
     * Returns the velocity of movement (in environment coordinate units per time unit).
     * @see #setVelocity(double)
     */
    public double getVelocity() {
        checkEnvironment();
        if (movement == null)
            return Space2DMovement.DEFAULT_VELOCITY;
        return movement.velocity;
    }

    /**
     * Sets the direction of agent's heading.
     * Note that this works even if the agent is not moving.
     * @param radians rotation value specified in radians
     * @param freezeRotation if <code>true</code>, the direction will
     *                       no longer update automatically with agent's
     *                       heading during movement 
     * @see #isMoving()
     * @see #getRotation()
     */
    void setRotation(double radians, boolean freezeRotation) {
        checkEnvironment();
        ensureHasMovementObject();
        movement.rotation = radians;
        movement.freezeRotation = freezeRotation;
    }
    
    /**
     * Returns the heading of this agent, in radians, or <code>0.0</code>
     * if neither rotation nor movement has been set yet.
     * Unless rotation is frozen, the heading is updated at the start of
     * each straight movement segment.
     * @see #isRotationFrozen()
     */
    public double getRotation() {
        checkEnvironment();
        if (movement == null)
            return 0.0;
        return movement.rotation;
    }

    /**
     * Returns <code>true</code> if the agent's rotation is frozen, i.e.
     * does not follow the movement direction.
     */
    public boolean isRotationFrozen() {
        checkEnvironment();
        if (movement != null && movement.freezeRotation)
            return true;
        return false;
    }
    
    
    /**
     * Returns X coordinate of target (or current position if agent is idle).
     * @return target X coordinate
     * @see #getX()
     * @see #getVelocity()
     */
    public double getTargetX() {
        checkEnvironment();
        return x;
    }

    /**
     * Returns Y coordinate of target (or current position if agent is idle).
     * @return target Y coordinate
     * @see #getY()
     * @see #getVelocity()
     */
    public double getTargetY() {
        checkEnvironment();
        return y;
    }
    
    /**
     * Returns the time left until the agent reaches its current target,
     * or <code>0.0</code> if the agent is idle. If the agent moves along
     * a trajectory, the returned value also includes the time on the rest
     * of the trajectory.
     * @see #isMoving()
     * @see #getVelocity()
     */
    public final double timeToArrival() {
        checkEnvironment();
        return movement == null ? 0.0 : movement.getTimeToArrival();
    }
    
    /**
     * onArrival event (implementation should be provided by user)
     */
    public void onArrival() {}
    
    
    //-----------------------------------------------------------------
    // inheritance from Agent
    //-----------------------------------------------------------------
    
    /**
     * {@inheritDoc}
     */
    @Override
    public EnvironmentContinuous<?> getEnvironment() {
        return (EnvironmentContinuous<?>)environment;
    }
    
    /**
     * Returns reference to the i-th agent currently connected to this one.
     * @see #getConnections()
     */
    @Override
    public AgentContinuous getConnectedAgent(int i) {
        return (AgentContinuous)super.getConnectedAgent(i);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public LinkedList<? extends AgentContinuous> getConnections() {
        return (LinkedList<? extends AgentContinuous>)connections;
    }
    
    
    /*-------------------- implementation of agent-related abstracts ---------------------*/
    
    
    @Override
    double getAnimationX() {
        return getX();
    }
    
    @Override
    double getAnimationY() {
        return getY();
    }

    @Override
    public double getShapeRotation(int shapeIndex, int agentIndex) {
        // Shape 0 turns with the heading; other shapes keep the base rotation.
        if (shapeIndex == 0)
            return getRotation();
        return super.getShapeRotation(shapeIndex, agentIndex);
    }
    
    
    /*---------------------- general agent's methods ------------------------*/
    
    
    @Override
    void formatAgentEnvironmentInfo(StringBuilder sb) {
        sb.append(Messages.Agent_x_).append(format(getX())).append(Utils.LINE_SEPARATOR)
          .append(Messages.Agent_y_).append(format(getY())).append(Utils.LINE_SEPARATOR)
          .append(Messages.Agent_rotation_).append(format(getRotation())).append(Utils.LINE_SEPARATOR)
          .append(Messages.Agent_velocity_).append(getVelocity()).append(Utils.LINE_SEPARATOR)
          .append(Messages.Agent_isMoving_);
        // The reported destination is the last trajectory point on a path move, otherwise the
        // target held in x and y.
        if (movement != null && movement.arrival != null && movement.arrival.isActive())
            sb.append(String.format(Messages.Agent_moving_yes_To,
                    movement.trajectory != null ? format(movement.trajectory[movement.trajectory.length - 2]) : format(x),
                    movement.trajectory != null ? format(movement.trajectory[movement.trajectory.length - 1]) : format(y)));
        else sb.append(Messages.Agent_moving_no);
        sb.append(Utils.LINE_SEPARATOR);
    }
    
    
    /*---------------------------- serialization --------------------------*/
    
    // re-links the arrival event to this agent
    private void readObject(ObjectInputStream in)
            throws IOException, ClassNotFoundException {
        // Default fields are read first, then the arrival event, stored inside movement, is linked
        // back to this agent.
        in.defaultReadObject();
        if (movement != null)
            movement.restoreOwner(this);
    }
        
    
    /*---------------------- moving: support implementation ------------------------*/
    
    
    static class EventArrival extends EventTimeout {
        private static final long serialVersionUID = -3160661886590153426L;
        
        EventArrival(Agent ag) {
            super(ag);
        }
        
        @Override
        public String getName() {
            return Messages.Agent_arrivalEventName;
        }
        
        @Override
        public void execute() {
            super.execute();
            // The arrival event is created with the agent as its active object, so this cast holds
            // for events made in startStraightMoving.
            AgentContinuous as = (AgentContinuous)getActiveObject();

            // straight movement without trajectory
            if (as.movement == null || as.movement.trajectory == null) {
                as.onArrival();
                return;
            }
            
            // starting new segment
            if (as.startNextSegment())
                return;
            
            // destination reached
            as.movement.trajectory = null;
            // The trajectory is cleared before onArrival, so a straight move started from the
            // handler is not taken for the next path segment.
            as.onArrival();
        }
    } // end EventArrival
    
    /**
     * Holds variables/references intended to preserve the additional state
     * of Agent's movement.
     * Those are: heading, travel speed, movement status.
     */
    static class Space2DMovement implements Serializable {
        private static final long serialVersionUID = -2062558423429540314L;
        
        /**
         * Default velocity.
         */
        static final double DEFAULT_VELOCITY = 10.0;
        
        
        /**
         * Holds travel speed of the agent
         * @see AgentContinuous#setVelocity(double)
         */
        double velocity = DEFAULT_VELOCITY;
        
        /**
         * Holds velocity components of the current straight segment
         */
        double vx, vy;
        
        /**
         * Holds the heading of the agent, returned by
         * {@link AgentContinuous#getRotation()}. Unless rotation is frozen,
         * it is updated at the start of each straight segment.
         */
        double rotation;
        
        /**
         * Holds flag that indicates whether or not the object changes
         * its heading during travel.
         * @see #rotation
         */
        boolean freezeRotation = false;
        
        /**
         * Holds the points of the agent's trajectory, or <code>null</code>
         * for straight movement. The value at index [0] is not a coordinate,
         * but the number of the next segment, updated on each segment start;
         * x, y pairs of the points follow.
         */
        float[] trajectory;
        
        /**
         * Holds reference to the pending arrival event (if any).
         */
        EventArrival arrival;
        
        /**
         * Called after deserialization, when the arrival event's link to its agent must be set
         * again.
         */
        private void restoreOwner(AgentContinuous owner) {
            // re-link the arrival event to its owner
            if (arrival != null)
                arrival.restoreOwner(owner);
        }
        
        public final double getTimeToArrival() {
            double ans = 0.0;
            if (trajectory != null)
                ans += getRemainingTrajectoryTime();
            // The running segment's remaining time comes from the arrival event.
            if (isActive())
                ans += arrival.getRest();
            return ans;
        }
        
        double getRemainingTrajectoryTime() {
            double ans = 0.0;
            // Number of points: a length of 7 holds three x, y pairs after the counter.
            int length = (trajectory.length - 1) / 2;
            int idx = (int)trajectory[0];
            // trajectory[0] was already advanced past the running segment, so the sum covers only
            // segments not yet started, from point idx-1 to idx onward. getTimeToArrival adds the
            // running segment's rest.
            if (idx < length) {
                for (int i = idx; i < length; ++i) {
                    int j = 2 * i + 1;
                    ans += getLength(trajectory[j] - trajectory[j - 2],
                                     trajectory[j + 1] - trajectory[j - 1]);
                }
            }
            return ans / velocity;
        }
        
        /**
         * Moving means an arrival event exists and is scheduled; a trajectory alone does not
         * count.
         */
        public boolean isActive() {
            if (arrival == null || arrival.isActive() == false)
                return false;
            return true;
        }
    }
}
