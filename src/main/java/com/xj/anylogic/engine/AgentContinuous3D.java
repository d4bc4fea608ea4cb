package com.xj.anylogic.engine;

import com.xj.anylogic.engine.internal.Messages;
import com.xj.anylogic.engine.internal.Utils;

import java.util.LinkedList;

/**
 * Agent built for 3D environment.
 * <p>
 *
 * It has extra methods for getting and setting Z position, facing direction, etc.
 * You can set connection between 3D agents.<br>
 * You can move 3D agent with given velocity by using {@link #moveTo(double, double, double)}
 * and {@link #moveTo(double, double, Path2D)} methods.
 */
public class AgentContinuous3D extends AgentContinuous {

	private static final long serialVersionUID = -6734899824545507968L;

	/** Current z position */
	double z;

	public AgentContinuous3D(Engine engine, ActiveObject ao, ActiveObjectCollection<?> col) {
		super(engine, ao, col);
	}

	/**
	 * Returns the 3D environment of this agent.
	 */
	@Override
	public EnvironmentContinuous3D getEnvironment() {
		return (EnvironmentContinuous3D) environment;
	}

	/**
	 * Connects this agent to given agent.
	 *
	 * @param agent the other agent
	 */
	public void connectTo(AgentContinuous3D agent) {
		super.connectTo(agent);
	}

	@Override
	public AgentContinuous3D getConnectedAgent(int index) {
		return (AgentContinuous3D) super.getConnectedAgent(index);
	}

	@Override
	public LinkedList<AgentContinuous3D> getConnections() {
		return (LinkedList<AgentContinuous3D>) connections;
	}

	/**
	 * Delivers a message to given agent.
	 *
	 * @param message arbitrary message to deliver
	 * @param agent recipient of the message
	 */
	public void deliver(Object message, AgentContinuous3D agent) {
		super.deliver(message, agent);
	}

	/**
	 * Sends a message to given agent.
	 *
	 * @param message arbitrary message to deliver
	 * @param agent recipient of the message
	 */
	public void send(Object message, AgentContinuous3D agent) {
		super.send(message, agent);
	}

	@Override
	void doReceive(Object message, Agent fromAgent) {
		onReceive(message, (AgentContinuous3D) fromAgent);
		super.doReceive(message, fromAgent);
	}

	/**
	 * The method is invoked when a message arrives to the agent from another agent.
	 *
	 * @param message the message object
	 * @param fromAgent the sender of the message
	 */
	public void onReceive(Object message, AgentContinuous3D fromAgent) {
	}

	/**
	 * @return z-coordinate of the agent position
	 */
	public double getZ() {
		checkEnvironment();
		// While moving, z holds the target, so the current elevation is the target minus the part
		// not yet covered: rest of arrival time times vertical velocity.
		if (movement != null && movement.isActive())
			return z - movement.arrival.getRest() * ((Space3DMovement) movement).vz;
		return z;
	}

	@Override
	public void stop() {
		// Only an active movement is cancelled; a stationary agent keeps its fields unchanged.
		if (movement != null && movement.isActive()) {
			// while moving, the fields hold the target position, so store the current one
			x = getX();
			y = getY();
			z = getZ();
			// Resetting the arrival event must come after the position is read, since the getters
			// use its remaining time; no path goes on.
			movement.arrival.reset();
			movement.trajectory = null;
		}
	}

	@Override
	@Deprecated
	public void setXY(double x, double y) {
		super.setXY(x, y);
	}

	@Override
	@Deprecated
	public void jumpTo(double x, double y) {
		super.jumpTo(x, y);
	}

	/**
	 * Sets agent position (see comments for {@link #setXY}).
	 *
	 * @param x new x coordinate
	 * @param y new y coordinate
	 * @param z new z coordinate
	 *
	 */
	public void jumpTo(double x, double y, double z) {
		checkEnvironment();
		// Stopping first keeps a pending arrival from later overwriting the jumped-to position.
		stop();
		this.x = x;
		this.y = y;
		this.z = z;
	}

	/**
	 * Every agent is initially stationary, i.e. immobile.
	 * You have to make it 2D or 3D agent by invoking an appropriate method.
	 */
	@Override
	void ensureHasMovementObject() {
		if (movement == null)
			movement = new Space3DMovement();
	}

	/**
	 * Moves the agent to the given x and y keeping its current z coordinate.
	 */
	@Override
	@Deprecated
	public void moveTo(double targetX, double targetY) {
		moveTo(targetX, targetY, getZ());
	}

	/**
	 * Starts agent movement to given position with given velocity along a straight line.
	 *
	 * @param lon the X coordinate
	 * @param lat the Y coordinate
	 * @param z elevation
	 */
	public void moveTo(double lon, double lat, double z) {
		checkEnvironment();
		stop();
		ensureHasMovementObject();
		// With zero velocity the agent stays where stop() left it and no arrival is fired.
		if (movement.velocity == 0)
			return;
		double dist = Utils.norm2(lon - x, lat - y, z - this.z);
		// Travel time is straight-line 3D distance over velocity, e.g. a 3-4-12 offset at velocity
		// 2 gives 13/2 = 6.5.
		startStraightMoving(lon, lat, z, dist/movement.velocity);
	}

	/**
	 * Moves the agent along the given path keeping its current z coordinate as the target elevation.
	 */
	@Deprecated
	public void moveTo(double x, double y, Path2D path) {
		moveToInternal(x, y, getZ(), path);
	}

	/**
	 * Starts agent movement to given position with given velocity.
	 *
	 * @param x the X coordinate
	 * @param y the Y coordinate
	 * @param z elevation
	 * @param path agent will move and follow by this path
	 */
	public void moveTo(double x, double y, double z, Path3D path) {
		moveToInternal(x, y, z, path);
	}

	/**
	 * The method to search for the nearest agent in the collection and go to it.
	 *
	 * @param agents where to search
	 * @see #getNearestAgent(Iterable)
	 */
	@Override
	public void moveToNearestAgent(Iterable<? extends AgentContinuous> agents) {
		checkEnvironment();
		stop();
		AgentContinuous nearestAgent = getNearestAgent(agents);
		if (nearestAgent != null)
			moveTo(nearestAgent.getX(), nearestAgent.getY(),
					nearestAgent instanceof AgentContinuous3D ? ((AgentContinuous3D)nearestAgent).getZ() : 0);
	}

	private void moveToInternal(double lon, double lat, double h, Path2D path) {
		checkEnvironment();
		stop();
		ensureHasMovementObject();

		if (movement.velocity == 0)
			return;

		Path3D path3d = path instanceof Path3D ? ((Path3D)path) : null;
		double startX = path.getX(), startY = path.getY();
		// A plain 2D path gets the target elevation h as its base height, and its points get no
		// height offset.
		double startH = path3d != null ? path3d.getZ() : h;
		int idx1 = -1, idx2 = -1;
		double minDist1 = Double.POSITIVE_INFINITY, minDist2 = Double.POSITIVE_INFINITY;
		Point3D v = new Point3D();
		// Finds the segment nearest to the agent (idx1) and the segment nearest to the target
		// (idx2); a path with fewer than two points leaves both at -1.
		for (int i = 0; i < path.getNPoints() - 1; i++) {
			closestPointOnSegment(v, startX + path.getPointDx(i), startY + path.getPointDy(i), startH + (path3d != null ? path3d.getPointDz(i) : 0),
																startX + path.getPointDx(i+1), startY + path.getPointDy(i+1), startH + (path3d != null ? path3d.getPointDz(i+1) : 0),
																x, y, z);
			double dist = Utils.norm2(x - v.x, y - v.y, z - v.z);
			if (dist < minDist1) {
				minDist1 = dist;
				idx1 = i;
			}

			closestPointOnSegment(v, startX + path.getPointDx(i), startY + path.getPointDy(i), startH + (path3d != null ? path3d.getPointDz(i) : 0),
					startX + path.getPointDx(i+1), startY + path.getPointDy(i+1), startH + (path3d != null ? path3d.getPointDz(i+1) : 0),
					lon, lat, h);
			dist = Utils.norm2(lon - v.x, lat - v.y, h - v.z);
			if (dist < minDist2) {
				minDist2 = dist;
				idx2 = i;
			}
		}
		// Points are the projected start, the path vertices between the two segments, the
		// projected end and the target itself, e.g. idx1 = 2, idx2 = 5 gives 3 + 3 = 6 points.
		int n = Math.abs(idx2 - idx1) + 3;
		// Element 0 holds the index of the next point to head for; each point then takes three
		// floats x, y, z.
		float[] trajectory = new float[1 + n*3];
		// fill trajectory
		// the starting point
		closestPointOnSegment(v, startX + path.getPointDx(idx1), startY + path.getPointDy(idx1), startH + (path3d != null ? path3d.getPointDz(idx1) : 0),
								startX + path.getPointDx(idx1+1), startY + path.getPointDy(idx1+1), startH + (path3d != null ? path3d.getPointDz(idx1+1) : 0),
								x, y, z);
		trajectory[1] = (float) v.x;
		trajectory[2] = (float) v.y;
		trajectory[3] = (float) v.z;

		for (int i = 1; i < n-2; i++) {
			int ti = i*3+1;
			// Going forward takes vertices idx1+1 upward; going backward takes vertices idx1
			// downward, i.e. the start vertex of each segment passed.
			if (idx1 < idx2) {
				trajectory[ti] = (float) (startX + path.getPointDx(idx1+i));
				trajectory[ti+1] = (float) (startY + path.getPointDy(idx1+i));
				trajectory[ti+2] = (float) (startH + (path3d != null ? path3d.getPointDz(idx1+i) : 0));
			}
			else {
				trajectory[ti] = (float) (startX + path.getPointDx(idx1-i+1));
				trajectory[ti+1] = (float) (startY + path.getPointDy(idx1-i+1));
				trajectory[ti+2] = (float) (startH + (path3d != null ? path3d.getPointDz(idx1-i+1) : 0));
			}
		}

		// destination point
		closestPointOnSegment(v, startX + path.getPointDx(idx2), startY + path.getPointDy(idx2), startH + (path3d != null ? path3d.getPointDz(idx2) : 0),
				startX + path.getPointDx(idx2+1), startY + path.getPointDy(idx2+1), startH + (path3d != null ? path3d.getPointDz(idx2+1) : 0),
				lon, lat, h);
		trajectory[trajectory.length - 6] = (float) v.x;
		trajectory[trajectory.length - 5] = (float) v.y;
		trajectory[trajectory.length - 4] = (float) v.z;
		trajectory[trajectory.length - 3] = (float) lon;
		trajectory[trajectory.length - 2] = (float) lat;
		trajectory[trajectory.length - 1] = (float) h;

		// drop leading points that coincide with the current position
		for (int s = 0; s < n - 1 && x == trajectory[1] && y == trajectory[2] && z == trajectory[3]; s++) {
			System.arraycopy(trajectory, 4, trajectory, 1, trajectory.length - 4);
		}
		// count consecutive duplicate points
		int nrDups = 0;
		// Duplicates are counted only between neighbours; the check and the copy below must use
		// the same test so the new array is filled exactly.
		for (int i = 0; i < n-1; i++) {
			int ti = i*3+1;
			int ti2 = ti+3; // next point
			if (trajectory[ti] == trajectory[ti2] && trajectory[ti + 1] == trajectory[ti2 + 1] &&
					trajectory[ti + 2] == trajectory[ti2 + 2]) {
				nrDups++;
			}
		}
		if (nrDups > 0) {
			// must reallocate
			float[] newTP = new float[trajectory.length - nrDups*3];
			int newTPIndex = 0;
			for (int i = 0; i < n; i++) {
				int ti = i*3+1;
				int ti2 = ti+3; // next point
				// The last point is always kept, so the target survives.
				if (i >= n-1 || trajectory[ti] != trajectory[ti2] || trajectory[ti+1] != trajectory[ti2+1] ||
						trajectory[ti+2] != trajectory[ti2+2]) {
					newTP[newTPIndex*3+1] = trajectory[ti];
					newTP[newTPIndex*3+2] = trajectory[ti+1];
					newTP[newTPIndex*3+3] = trajectory[ti+2];
					newTPIndex++;
				}
			}
			trajectory = newTP;
		}
		// Reset to point 0 because the shifts above may have moved data into element 0.
		trajectory[0] = 0;
		movement.trajectory = trajectory;
		startNextSegment();
	}

	/**
	 * Projects the given point onto the given line segment.
	 *
	 * @param point the object that receives the result
	 * @return projected point on the line segment
	 */
	private static Point3D closestPointOnSegment(Point3D point, double lineX1, double lineY1, double lineZ1, double lineX2,
			double lineY2, double lineZ2, double x, double y, double z) {
		double vx = lineX2 - lineX1;
		double vy = lineY2 - lineY1;
		double vz = lineZ2 - lineZ1;

		double ux = x - lineX1;
		double uy = y - lineY1;
		double uz = z - lineZ1;

		// A zero-length segment gives length 0 and NaN components; every comparison on t then
		// fails and the result is NaN.
		double length = Utils.norm2(vx, vy, vz);

		//normalize vector
		vx = vx/length;
		vy = vy/length;
		vz = vz/length;

		// Projection of the point onto the segment direction, measured from the first end; values
		// outside 0..length are clamped to the ends.
		double t = (ux*vx + uy*vy + uz*vz);

		if(t <= 0) {
			point.x = lineX1;
			point.y = lineY1;
			point.z = lineZ1;
		} else if(t >= length) {
			point.x = lineX2;
			point.y = lineY2;
			point.z = lineZ2;
		} else {
			point.x = lineX1 + vx * t;
			point.y = lineY1 + vy * t;
			point.z = lineZ1 + vz * t;
		}
		return point;
	}

	@Override
	boolean startNextSegment() {
		float[] pointsForTrajectory = movement.trajectory;
		// Reads the next point index and advances it in one step; once past the last point false
		// ends the movement.
		int i = 3*(int)(pointsForTrajectory[0] ++) + 1;// next point index
		if(i >= pointsForTrajectory.length)
			return false;

		double time = Utils.norm2(pointsForTrajectory[i] - x, pointsForTrajectory[i+1] - y, pointsForTrajectory[i+2] - z)/movement.velocity;

		startStraightMoving(pointsForTrajectory[i], pointsForTrajectory[i+1], pointsForTrajectory[i+2], time);
		return true;
	}

	private void startStraightMoving(double lon, double lat, double h, double time) {
		double dx = lon - x;
		double dy = lat - y;
		double dh = h - z;

		// The fields are set to the target at once; the getters subtract the part not yet
		// travelled.
		x = lon;
		y = lat;
		z = h;
		// A zero-time segment arrives immediately, which avoids dividing by zero.
		if (time == 0) {
			onArrival();
			return;
		}
		movement.vx = dx/time;
		movement.vy = dy/time;
		((Space3DMovement) movement).vz = dh/time;
		if (!movement.freezeRotation) {
			movement.rotation = Math.atan2(movement.vy, movement.vx);
			((Space3DMovement) movement).verticalRotation = - Math.atan2(((Space3DMovement) movement).vz, getLength(movement.vx, movement.vy));
		}
		if (movement.arrival == null)
			movement.arrival = new EventArrival(this);
		movement.arrival.restart(time);
	}

	/**
	 * Sets the horizontal rotation angle in radians.
	 *
	 * @param angle new rotation angle in radians
	 */
	public void setRotation(double angle) {
		super.setRotation(angle, false);
	}

	/**
	 * Sets the horizontal rotation angle.
	 *
	 * @param angle new rotation angle
	 * @param inDegrees whether <code>angle</code> is given in degrees
	 */
	@Override
	public void setRotation(double angle, boolean inDegrees) {
		super.setRotation(inDegrees ? Math.toRadians(angle) : angle, false);
	}

	/**
	 * In 3D environment an agent can be directed at any angle from the coordinate axes.
	 *
	 * @param angle in radians
	 * @param verticalAngle vertical rotation angle in radians
	 */
	public void setRotation(double angle, double verticalAngle) {
		setRotation(angle, verticalAngle, false);
	}

	/**
	 * In 3D environment an agent can be directed at any angle from the coordinate axes.
	 *
	 * @param angle horizontal rotation angle
	 * @param verticalAngle vertical rotation angle, stored as given
	 * @param inDegrees whether <code>angle</code> is given in degrees
	 */
	public void setRotation(double angle, double verticalAngle, boolean inDegrees) {
		// Fails with a cast or null error if no movement object exists yet; this method does not
		// create one.
		setRotation(angle, inDegrees);
		((Space3DMovement) movement).verticalRotation = verticalAngle;
	}

	/**
	 * Returns horizontal rotation angle of the agent
	 *
	 * @return local rotation angle (in radians) around vertical axis
	 */
	@Override
	public double getRotation() {
		return super.getRotation();
	}

	/**
	 * Returns agent rotation angle
	 *
	 * @return local rotation angle (in radians) around horizontal axis
	 */
	public double getVerticalRotation() {
		checkEnvironment();

		if (movement == null)
			return 0;
		return ((Space3DMovement) movement).verticalRotation;
	}

	@Override
	void refreshMovement() {
		if (movement.arrival != null && movement.arrival.isActive()) {
			double targetX = x, targetY = y, targetZ = z;
			float[] trajectory = movement.trajectory;
			// Re-plans a straight move to the current target so a changed velocity takes effect;
			// the rest of a path goes on after it.
			stop();
			moveTo(targetX, targetY, targetZ);
			if (movement.isActive())
				movement.trajectory = trajectory;
		}
	}

	/**
	 *
	 * @return destination z-coordinate
	 */
	public double getTargetZ() {
		checkEnvironment();
		// While moving, z already holds the destination, so no adjustment is made.
		return z;
	}

	/**
	 * Sets the agent position (see comments for {@link #setXY}).
	 *
	 * @param x the x coordinate
	 * @param y the y coordinate
	 * @param z the z coordinate
	 *
	 */
	public void setXYZ(double x, double y, double z) {
		checkEnvironment();
		// Unlike jumpTo, the active movement is not stopped, so a pending arrival keeps running.
		this.x = x;
		this.y = y;
		this.z = z;
	}

	/**
	 * Returns the distance to given agent.
	 *
	 * @param agent the agent
	 *
	 * @return distance to the given agent
	 */
	@Override
	public double distanceTo(Agent agent) {
		checkEnvironment();
		if (agent instanceof AgentContinuousGIS)
			error(Messages.AgentContinuous2D_errorDistanceToNonGISAgentRequired);
		return Utils.norm2(((AgentContinuous) agent).getX()-getX(), ((AgentContinuous) agent).getY()-getY(),
				(agent instanceof AgentContinuous3D ? ((AgentContinuous3D)agent).getZ() : 0) - getZ());
	}

	@Override
	double distanceToSq(Agent agent) {
		checkEnvironment();
		if (agent instanceof AgentContinuousGIS)
			error(Messages.AgentContinuous2D_errorDistanceToNonGISAgentRequired);
		double dx = ((AgentContinuous) agent).getX() - getX();
		double dy = ((AgentContinuous) agent).getY() - getY();
		double dz = (agent instanceof AgentContinuous3D ? ((AgentContinuous3D) agent).getZ() : 0) - getZ();
		return dx*dx + dy*dy + dz*dz;
	}

	/**
	 * See comments for {@link #distanceTo(Agent)}
	 *
	 * @param x x coordinate
	 * @param y y coordinate
	 */
	@Override
	@Deprecated
	public double distanceTo(double x, double y) {
		return super.distanceTo(x, y);
	}

	/**
	 * Returns the distance to the point with the given coordinates.
	 *
	 * @param x x coordinate
	 * @param y y coordinate
	 * @param z z coordinate
	 * @return distance to the point with the given coordinates
	 */
	public double distanceTo(double x, double y, double z) {
		checkEnvironment();
		return Utils.norm2(x-getX(), y-getY(), z-getZ());
	}

	@Override
	void checkEnvironment(Environment<?> environment) {
		// A null environment passes this check.
		if (environment != null && !(environment instanceof EnvironmentContinuous3D))
			error(Messages.AgentContinuous3D_error3DEnvRequired);
	}

	@Override
	void formatAgentEnvironmentInfo(StringBuilder sb) {
		sb.append(Messages.Agent_x_).append(format(getX())).append(Utils.LINE_SEPARATOR);
		sb.append(Messages.Agent_y_).append(format(getY())).append(Utils.LINE_SEPARATOR);
		sb.append(Messages.Agent_z_).append(format(getZ())).append(Utils.LINE_SEPARATOR);
		sb.append(Messages.Agent_horizontalRotation_).append(format(getRotation())).append(Utils.LINE_SEPARATOR);
		sb.append(Messages.Agent_verticalRotation_).append(format(getVerticalRotation())).append(Utils.LINE_SEPARATOR);
		sb.append(Messages.Agent_velocity_).append(getVelocity());
		sb.append(Utils.LINE_SEPARATOR);
		sb.append(Messages.Agent_isMoving_);
		if (movement != null && movement.isActive()) {
			sb.append(String.format(Messages.Agent_moving_yes_To_3D, movement.trajectory != null ?
							format(movement.trajectory[movement.trajectory.length-3]) : format(x),
									movement.trajectory != null ?
											format(movement.trajectory[movement.trajectory.length - 2]) : format(y),
													movement.trajectory != null ?
															format(movement.trajectory[movement.trajectory.length - 1]) : format(z)));
		} else {
			sb.append(Messages.Agent_moving_no);
		}
		sb.append(Utils.LINE_SEPARATOR);
	}

	private static class Point3D {
		double x, y,z;
	}

		static class Space3DMovement extends Space2DMovement {
			private static final long serialVersionUID = 249537222233597411L;

			/** Velocity along vertical axis */
			double vz;

			/** Vertical rotation angle  */
			double verticalRotation;

			@Override
			double getRemainingTrajectoryTime() {
				double runDist = 0;
				// Number of stored points; element 0 is the next-point index.
				int len = (trajectory.length - 1)/3;
				int tCur = (int)(trajectory[0]);
				if (tCur < len) {
					// the remaining part of the current segment is not counted
					for (int i = tCur; i < len; i++) {
						// segment ending at point i
						int ti = (i*3) + 1;
						// Each segment length is measured from the previous point, so ti-3 is
						// never before element 1 when tCur is at least 1.
						runDist += Utils.norm2(trajectory[ti]-trajectory[ti-3], trajectory[ti+1]-trajectory[ti-2], trajectory[ti+2]-trajectory[ti-1]);
					}
				}
				return runDist/velocity;
			}
	}
}
