package com.xj.anylogic.engine;

import com.xj.anylogic.engine.internal.Messages;

import java.awt.geom.Point2D;
import java.util.LinkedList;

/**
 * Represents a generic agent in a 2D continuous environment
 * ({@link EnvironmentContinuous2D}).
 * <p>
 * The agent moves with constant velocity, either in a straight line
 * ({@link #moveTo(double, double)}) or along a path
 * ({@link #moveTo(double, double, Path2D)}). Unless rotation is frozen,
 * the agent's rotation follows its movement direction. On reaching
 * the destination, {@link #onArrival()} is called.
 * </p>
 */
public class AgentContinuous2D extends AgentContinuous {
    private static final long serialVersionUID = -6898122175452511809L;

    /**
     * Constructor
     * @param engine Engine
     * @param parent ActiveObject
     * @param collection ActiveObjectCollection
     */
    public AgentContinuous2D(Engine engine, ActiveObject parent,
                             ActiveObjectCollection<?> collection) {
        super(engine, parent, collection);
    }
    
    
    /*-------------------- implementation of agent-related abstracts ---------------------*/
    
    @Override
    void checkEnvironment() {}
    
    @Override
    void checkEnvironment(Environment<?> env_) {
        // A null environment passes, so an agent may be left without one.
        if (env_ != null && !(env_ instanceof EnvironmentContinuous2D))
            error(Messages.AgentContinuous2D_errorContinuous2DEnvironmentRequired);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public EnvironmentContinuous2D getEnvironment() {
        return (EnvironmentContinuous2D)environment;
    }
    
    /**
     * Performs a symmetric "connection" to another agent.
     * @see #connectTo(Agent)
     * @param agent the {@link AgentContinuous2D} to connect to
     */
    public void connectTo(AgentContinuous2D agent) {
        super.connectTo(agent);
    }
    
    /**
     * Returns reference to the i-th agent currently connected to this one.
     * @see #getConnections()
     */
    @Override
    public AgentContinuous2D getConnectedAgent(int i) {
        return (AgentContinuous2D)super.getConnectedAgent(i);
    }
    
    /**
     * Returns a list of agents connected to this one, or null if none.
     * Do not modify the returned list in any way.
     * @see #connectTo(AgentContinuous2D)
     * @see #disconnectFrom(Agent)
     */
    @Override
    public LinkedList<AgentContinuous2D> getConnections() {
        return (LinkedList<AgentContinuous2D>)connections;
    }

    /**
     * Delivers a message to the given agent immediately.
     * @param msg the message <code>Object</code>
     * @param agent the agent to receive the message
     * @see #receive(Object)
     */
    public void deliver(Object msg, AgentContinuous2D agent) {
        super.deliver(msg, agent);
    }
    
    /**
     * Sends a message to the given agent.
     * <p>
     * The actual delivery will not occur until the current action
     * is completed: it is done in a separate event scheduled with zero delay.
     * </p>
     * @param msg the message <code>Object</code>
     * @param agent the {@link Agent} to receive the message
     * @see #receive(Object)
     */
    public void send(Object msg, AgentContinuous2D agent) {
        super.send(msg, agent);
    }
    
    @Override
    void doReceive(Object msg, Agent send_ag) {
        // The cast accepts null, which receive(Object) passes. onReceive runs before the base
        // onChange, so the change notice follows the handler's effects.
        onReceive(msg, (AgentContinuous2D)send_ag);
        super.doReceive(msg, send_ag);
    }
    
    /**
     * onReceive event (implementation should be provided by user).
     * @param sender the sender as an {@link AgentContinuous2D}, or
     *               <code>null</code> if the message came through
     *               {@link #receive(Object)}
     * @param msg Object
     */
    public void onReceive(Object msg, AgentContinuous2D sender) {}


    /**
     * <p>
     * Agent distance within the 2D environment equals Euclid metrics.
     * </p>
     * @param ag the {@link Agent} to which the distance will be measured
     * @return euclid distance value
     */
    @Override
    public double distanceTo(Agent ag) {
        checkEnvironment();
        // A 3D agent computes the distance, so both orders of the pair use the same metric.
        if (ag instanceof AgentContinuous3D) {
            // delegating to implementation specific for 3D agents
            return ((AgentContinuous3D)ag).distanceTo(this);
        }
        if (!(ag instanceof AgentContinuous2D))
            error(Messages.AgentContinuous2D_errorDistanceToNonGISAgentRequired);
        AgentContinuous2D ag2 = (AgentContinuous2D)ag;
        return getDistance(getX(), getY(), ag2.getX(), ag2.getY());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    double distanceToSq(Agent ag) {
        checkEnvironment();
        if (ag instanceof AgentContinuous3D) {
            // delegating to implementation specific for 3D agents
            return ((AgentContinuous3D)ag).distanceToSq(this);
        }
        if (!(ag instanceof AgentContinuous2D))
            error(Messages.AgentContinuous2D_errorDistanceToNonGISAgentRequired);
        AgentContinuous2D ag2 = (AgentContinuous2D)ag;
        return getDistanceSq(ag2.getX() - getX(), ag2.getY() - getY());
    }
    
    private static double getDistanceSq(double dx, double dy) {
        // Squared length only, for comparisons where the root is not needed.
        return dx * dx + dy * dy;
    }
    
    /**
     * Returns the Euclid distance between the current position of this agent
     * and the point specified.
     * @return euclid distance value
     * @param x_ destination point coordinate X
     * @param y_ destination point coordinate Y
     */
    @Override
    public double distanceTo(double x_, double y_) {
        return super.distanceTo(x_, y_);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setXY(double x_, double y_) {
        super.setXY(x_, y_);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void jumpTo(double x_, double y_) {
        super.jumpTo(x_, y_);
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
    @Override
    public void moveTo(double x_, double y_) {
        super.moveTo(x_, y_);
    }
    
    /**
     * Moves this agent to the specified location along the given path:
     * first to the point of the path closest to the agent, then along
     * the path points, then from the point of the path closest to the
     * target to the target itself. If the agent was previously moving,
     * previous movement is stopped as if {@link #stop()} was called.
     * @param x_ target point x
     * @param y_ target point y
     * @param navpath the path to move along
     * @see #stop()
     * @see #getTargetX()
     * @see #getTargetY()
     * @see Path2D
     */
    public void moveTo(double x_, double y_, Path2D navpath) {
        checkEnvironment();
        stop();
        ensureHasMovementObject();
        
        // With zero velocity the agent stays stopped and the path is not used.
        if (movement.velocity == 0.0) // the agent will not move
            return;
        
        // find closest points to both sides;
        // find # of segments between them
        double ax = navpath.getX(), ay = navpath.getY();
        double nearest_d = Double.POSITIVE_INFINITY, targ_nearest_d = Double.POSITIVE_INFINITY;
        int nearest_i = -1, targ_nearest_i = -1;
        Point2D.Double targ = new Point2D.Double();
        // Segment i joins points i and i+1, so i runs from 0 to NPoints-2. The loop keeps the
        // segment nearest the agent and the one nearest the target; on ties the earlier wins.
        for (int i = 0; i < navpath.getNPoints() - 1; ++i) {
            closestPointOnSegment(targ,
                    ax + navpath.getPointDx(i), ay + navpath.getPointDy(i),
                    ax + navpath.getPointDx(i + 1), ay + navpath.getPointDy(i + 1),
                    x, y);
            double d = getDistance(x, y, targ.x, targ.y);
            if (d < nearest_d) {
                nearest_d = d;
                nearest_i = i;
            }
            closestPointOnSegment(targ,
                    ax + navpath.getPointDx(i), ay + navpath.getPointDy(i),
                    ax + navpath.getPointDx(i + 1), ay + navpath.getPointDy(i + 1),
                    x_, y_);
            d = getDistance(x_, y_, targ.x, targ.y);
            if (d < targ_nearest_d) {
                targ_nearest_d = d;
                targ_nearest_i = i;
            }
        }
        // form trajectory; put both points that we checked above
        
        int seg = Math.abs(targ_nearest_i - nearest_i) + 3;
        // Points are: entry on the agent's segment, the path vertices between, exit on the
        // target's segment, then the target, plus slot 0 for the counter. With nearest_i 1 and
        // targ_nearest_i 3, seg is 5: entry on segment 1, vertices 2 and 3, exit on segment 3,
        // target. Coordinates are stored as floats and so are rounded.
        float[] trajectory = new float[1 + seg * 2];
        closestPointOnSegment(targ, ax + navpath.getPointDx(nearest_i), ay + navpath.getPointDy(nearest_i),
                                    ax + navpath.getPointDx(nearest_i + 1), ay + navpath.getPointDy(nearest_i + 1),
                                    x, y);
        trajectory[1] = (float)targ.x; trajectory[2] = (float)targ.y;
        // Forward, vertex nearest_i+i is taken. Backward, nearest_i-i+1 is taken, starting at the
        // far end of the entry segment. With both on one segment seg is 3, and this loop adds
        // nothing.
        for (int i = 1; i < seg - 2; ++i)
            if (nearest_i < targ_nearest_i) {
                trajectory[1 + i * 2] = (float)(ax + navpath.getPointDx(nearest_i + i));
                trajectory[2 + i * 2] = (float)(ay + navpath.getPointDy(nearest_i + i));
            } else {
                trajectory[1 + i * 2] = (float)(ax + navpath.getPointDx(nearest_i - i + 1));
                trajectory[2 + i * 2] = (float)(ay + navpath.getPointDy(nearest_i - i + 1));
            }
        closestPointOnSegment(targ, ax + navpath.getPointDx(targ_nearest_i), ay + navpath.getPointDy(targ_nearest_i),
                                    ax + navpath.getPointDx(targ_nearest_i + 1), ay + navpath.getPointDy(targ_nearest_i + 1),
                                    x_, y_);
        // Exit point and target are written from the end, so they stay last whatever seg is.
        trajectory[trajectory.length - 4] = (float)targ.x;
        trajectory[trajectory.length - 3] = (float)targ.y;
        trajectory[trajectory.length - 2] = (float)x_;
        trajectory[trajectory.length - 1] = (float)y_;
        
        // check if the an intermediate point is the same as (x,y)
        for (int s = 0; s < seg - 1 && x == trajectory[1] && y == trajectory[2]; ++s)
            System.arraycopy(trajectory, 3, trajectory, 1, trajectory.length - 3);
                
        // now, post-process trajectory, removing consecutive duplicate points
        int dup = 0;
        // The shift above leaves the last pair in place, so the tail repeats. This count and the
        // copy below remove such repeats. The final target point has no successor to compare.
        for (int i = 0; i < seg - 1; ++i)
            if (trajectory[1 + i * 2] == trajectory[1 + (i + 1) * 2] &&
                trajectory[1 + i * 2 + 1] == trajectory[1 + (i + 1) * 2 + 1])
                ++dup;
        if (dup > 0) {
            float[] trajectory2 = new float[trajectory.length - dup * 2];
            int not_dup = 0;
            for (int i = 0; i < seg; ++i) {
                // A point is kept when it differs from the next one, and the last point is always
                // kept: A, A, B, C becomes A, B, C.
                if (i >= seg - 1 ||
                        !(trajectory[1 + i * 2] == trajectory[1 + (i + 1) * 2] &&
                          trajectory[1 + i * 2 + 1] == trajectory[1 + (i + 1) * 2 + 1])) {
                    trajectory2[1 + not_dup * 2] = trajectory[1 + i * 2];
                    trajectory2[1 + not_dup * 2 + 1] = trajectory[1 + i * 2 + 1];
                    ++not_dup;
                }
            }
            trajectory = trajectory2;
        }
        // The segment counter starts at 0, so startNextSegment begins with the first point.
        trajectory[0] = 0f;
        movement.trajectory = trajectory;
        startNextSegment();
    }
    
    /**
     * Sets the direction of agent's heading; the rotation is not frozen.
     * Note that this works even if the agent is not moving.
     * @see #setRotation(double, boolean) 
     * @param radians new rotation
     * @see #isMoving()
     * @see #getRotation()
     */
    public void setRotation(double radians) {
        // The one-argument form always unfreezes rotation.
        super.setRotation(radians, false);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void setRotation(double radians, boolean freezeRotation) {
        super.setRotation(radians, freezeRotation);
    }
    
    
    /**
     * Stores in <code>it</code> and returns the projection of point 1
     * onto the line through points 2 and 3.
     */
    private static Point2D.Double perpendicular(Point2D.Double it,
            double x2, double y2, double x3, double y3, double x1, double y1) {
        // line: (y2-y3) x + (x3-x2) y + (x2*y3-x3*y2) = 0
        // projection: (y2-y3)*y1 - (x3-x2)*x1
        // normalization: 1/( (y2-y3)^2 + (x3-x2)^2 )
        double c = y2 - y3, d = x3 - x2, e = x2 * y3 - x3 * y2;
        // For a zero-length segment c and d are 0, norm is infinite and the result is not a
        // number. isInSegment rejects it, and an endpoint is used instead.
        double f = c * y1 - d * x1, norm = 1.0 / (c*c + d*d);
        it.x = -(c * e + d * f) * norm; it.y = (-d * e + c * f) * norm;
        return it;
    }
    
    private static boolean isInSegment(Point2D.Double it, double x1, double y1, double x2, double y2) {
        // The point already lies on the line, so one coordinate decides. The axis with the larger
        // extent is used, so a near-vertical segment is not judged on an almost constant X. Ends
        // count as inside.
        if (Math.abs(x2 - x1) > Math.abs(y2 - y1)) {
            if (x2 >= x1 && x2 >= it.x && it.x >= x1 ||
                x2 < x1 && x1 >= it.x && it.x >= x2)
                return true;
        } else {
            if (y2 >= y1 && y2 >= it.y && it.y >= y1 ||
                y2 < y1 && y1 >= it.y && it.y >= y2)
                return true;
        }
        return false;
    }
    
    /**
     * Writes the result into it and returns it, so one Point2D is reused across calls.
     */
    private static Point2D.Double closestPointOnSegment(Point2D.Double it,
            double x2, double y2, double x3, double y3, double x1, double y1) {
        Point2D.Double pnt = perpendicular(it, x2, y2, x3, y3, x1, y1);
        // Outside the segment the nearer endpoint is taken; on a tie, the second endpoint.
        if (!isInSegment(pnt, x2, y2, x3, y3))
            if (getDistanceSq(x2 - x1, y2 - y1) < getDistanceSq(x3 - x1, y3 - y1)) {
                pnt.x = x2; pnt.y = y2;
            } else {
                pnt.x = x3; pnt.y = y3;
            }
        return pnt;
    }

}
