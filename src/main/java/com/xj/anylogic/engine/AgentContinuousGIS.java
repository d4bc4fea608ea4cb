package com.xj.anylogic.engine;

import com.xj.anylogic.engine.internal.Messages;
import com.xj.anylogic.engine.internal.Utils;

import java.util.LinkedList;

/**
 * Agent for GIS.
 */
public class AgentContinuousGIS extends AgentContinuous {

	private static final long serialVersionUID = 1962427400006501820L;

	public AgentContinuousGIS(Engine engine, ActiveObject ao, ActiveObjectCollection<?> col) {
		super(engine, ao, col);
	}

	/**
	 * Returns the GIS environment of this agent.
	 */
	@Override
	public EnvironmentContinuousGIS getEnvironment() {
		return (EnvironmentContinuousGIS) environment;
	}

	/**
	 * Connects this agent to given agent.
	 *
	 * @param agent the other agent
	 */
	public void connectTo(AgentContinuousGIS agent) {
		super.connectTo(agent);
	}

	@Override
	public AgentContinuousGIS getConnectedAgent(int index) {
		return (AgentContinuousGIS) super.getConnectedAgent(index);
	}

	@Override
	public LinkedList<AgentContinuousGIS> getConnections() {
		return (LinkedList<AgentContinuousGIS>) connections;
	}

	/**
	 * Delivers a message to given agent.
	 *
	 * @param message arbitrary message to deliver
	 * @param agent recipient of the message
	 */
	public void deliver(Object message, AgentContinuousGIS agent) {
		super.deliver(message, agent);
	}

	/**
	 * Sends a message to given agent.
	 *
	 * @param message arbitrary message to deliver
	 * @param agent recipient of the message
	 */
	public void send(Object message, AgentContinuousGIS agent) {
		super.send(message, agent);
	}

	@Override
	void doReceive(Object message, Agent fromAgent) {
		onReceive(message, (AgentContinuousGIS) fromAgent);
		super.doReceive(message, fromAgent);
	}

	/** The method is invoked when a message arrives to the agent from another agent. */
	public void onReceive(Object message, AgentContinuousGIS fromAgent) {
	}

	/**
	 * Get the GIS heading of the agent: the angle between its movement direction and the North direction.
	 *
	 * @return GIS heading of the agent: the angle between its movement direction and the North direction.
	 */
	public double getGISHeading() {
		checkEnvironment();
		if (movement == null)
			return 0;
		return ((SpaceGISMovement) movement).headingGIS;
	}

	@Override
	public double getX() {
		checkEnvironment();
		if (movement != null && movement.isActive())
			return AbstractShapeGISMap.normalizeLongitude(x - movement.arrival.getRest() * movement.vx);
		return x;
	}

	@Override
	public double getY() {
		return super.getY();
	}

	@Override
	public double distanceTo(Agent agent) {
		if (!(agent instanceof AgentContinuousGIS))
			error(Messages.AgentContinuousGIS_errorDistanceToGISAgentRequired);
		AgentContinuousGIS gisAgent =  (AgentContinuousGIS)agent;
		// Distance comes from the GIS map, not from plain coordinate differences.
		return environment().gisMap.getDistance(getX(), getY(), gisAgent.getX(), gisAgent.getY());
	}

	@Override
	double distanceToSq(Agent agent) {
		double d = distanceTo(agent);
		// Squared to match the contract of distanceToSq; no cheaper form exists for map distance.
		return d*d;
	}

	@Override
	public double distanceTo(double x, double y) {
		return environment().gisMap.getDistance(getX(), getY(), x, y);
	}

	@Override
	public void setXY(double x, double y) {
		super.setXY(x, y);
	}

	@Override
	public void jumpTo(double x, double y) {
		super.jumpTo(x, y);
	}

	/**
	 * Every agent is initially stationary, i.e. immobile.
	 * The movement object is created on first use.
	 */
	@Override
	void ensureHasMovementObject() {
		if (movement == null)
			movement = new SpaceGISMovement();
	}

	/**
	 * Starts agent movement to given position with given velocity along the trajectory
	 * built by the GIS map.
	 *
	 * @param lon the X coordinate
	 * @param lat the Y coordinate
	 */
	@Override
	public void moveTo(double lon, double lat) {
		checkEnvironment();
		stop();
		ensureHasMovementObject();
		if (movement.velocity == 0)
			return;
		// The map builds the trajectory as pairs starting at element 2; elements 0 and 1 are free
		// for bookkeeping.
		float pointsForTrajectory[] = environment().gisMap.createTrajectory(x, y, lon, lat);
		pointsForTrajectory[0] = 0;
		double dist = environment().gisMap.getDistance(x, y, lon, lat);
		if (dist == 0) {
			onArrival();
			return;
		}
		// Velocity is converted per model time unit using second().
		double vc = movement.velocity / second();

		// how many points do we have?
		int len = pointsForTrajectory.length/2;
		int i = 1;
		// element 1 holds the travel time of each segment
		pointsForTrajectory[i] = (float) ((dist/(len - 1))/vc);
		movement.trajectory = pointsForTrajectory;
		startNextSegment();
	}

	/**
	 * A changed velocity restarts the move to the route's last point, so the rest of the route is
	 * kept.
	 */
	@Override
	void refreshMovement() {
		if (movement.isActive())
			moveTo(movement.trajectory[movement.trajectory.length - 2], movement.trajectory[movement.trajectory.length - 1]);
	}

	@Override
	boolean startNextSegment() {
		float[] pointsForTrajectory = movement.trajectory;
		// Points start at element 2 in x, y pairs; reading and advancing the index happen
		// together.
		int i = 2*(int)(pointsForTrajectory[0] ++) + 2;// next point index
		if(i >= pointsForTrajectory.length)
			return false;

		double time = pointsForTrajectory[1];
		startStraightMoving(pointsForTrajectory[i], pointsForTrajectory[i+1], time);
		return true;
	}

	@Override
	void startStraightMoving(double lon, double lat, double time) {
		double prevX = x;
		double prevY = y;
		double dx = lon - prevX;
		double dy = lat - prevY;
		x = lon;
		y = lat;
		if (time == 0) {
			onArrival();
			return;
		}
		movement.vx = dx/time;
		movement.vy = dy/time;
		if (!movement.freezeRotation) {
			double gisAngle = (double) Math.atan2(movement.vy, movement.vx);
			((SpaceGISMovement) movement).headingGIS = Math.PI/2 - gisAngle;
			// Rotation is converted at the segment start point, since the map conversion depends
			// on location.
			movement.rotation = environment().gisMap.convertRotationAngleForward(prevX, prevY, gisAngle);
		}
		if (movement.arrival == null)
			movement.arrival = new EventArrival(this);
		movement.arrival.restart(time);
	}

	public void setRotation(double angle) {
		super.setRotation(angle, false);
	}

	@Override
	public void setRotation(double angle, boolean inDegrees) {
		super.setRotation(inDegrees ? Math.toRadians(angle) : angle, false);
	}

	/**
	 * Returns the X coordinate of the agent on the GIS map, converted forward
	 * from its longitude and latitude.
	 *
	 * @return X coordinate in 2D GIS coordinates
	 */
	@Override
	double getAnimationX() {
		return environment().gisMap.convertXForward(getX(), getY());
	}

	/**
	 * Returns the Y coordinate of the agent on the GIS map, converted forward
	 * from its longitude and latitude.
	 *
	 * @return y coordinate in 2D GIS coordinates
	 */
	@Override
	double getAnimationY() {
		return environment().gisMap.convertYForward(getX(), getY());
	}

	@Override
	public boolean isShapeVisible(int shapeIndex) {
		if (shapeIndex == 0) {
			return environment().gisMap.projectionContains(getX(), getY());
		} else
			return super.isShapeVisible(shapeIndex);
	}

	private EnvironmentContinuousGIS environment() {
		checkEnvironment();
		return (EnvironmentContinuousGIS) environment;
	}

	@Override
	void checkEnvironment(Environment<?> environment) {
		// Unlike the 3D agent, a null environment is also rejected here.
		if (!(environment instanceof EnvironmentContinuousGIS))
			error(Messages.Agent_errorGISSpaceRequired);
	}

	@Override
	void formatAgentEnvironmentInfo(StringBuilder sb) {
		sb.append(Messages.Agent_x_).append(formatLongitude(getX())).append(Utils.LINE_SEPARATOR);
		sb.append(Messages.Agent_y_).append(formatLatitude(getY())).append(Utils.LINE_SEPARATOR);
		sb.append(Messages.Agent_rotation_).append(format(getRotation())).append(Utils.LINE_SEPARATOR);
		sb.append(Messages.Agent_heading_).append(formatGeoHeading(getGISHeading())).append(Utils.LINE_SEPARATOR);
		sb.append(Messages.Agent_velocity_).append(getVelocity()).append(Messages.Agent_m_s);
		sb.append(Utils.LINE_SEPARATOR);
		sb.append(Messages.Agent_isMoving_);
		if (movement != null && movement.isActive()) {
			sb.append(String.format(Messages.Agent_moving_yes_To, formatLongitude(movement.trajectory[movement.trajectory.length - 2]),
					formatLatitude(movement.trajectory[movement.trajectory.length - 1])));
		} else {
			sb.append(Messages.Agent_moving_no);
		}
		sb.append(Utils.LINE_SEPARATOR);
	}

	static class SpaceGISMovement extends Space2DMovement {
		private static final long serialVersionUID = 8851333553152499127L;

		/**
		 * Heading angle in GIS coordinates = angle between velocity vector and meridian
		 */
		double headingGIS;

		@Override
		double getRemainingTrajectoryTime() {
			int len = (trajectory.length - 2)/2;
			int tCur = (int)(trajectory[0]);
			// Every segment has the same time stored in element 1, so the remainder is segments
			// left times that time.
			return tCur < len ? (len - tCur)*trajectory[1] : 0;
		}
	}
}
