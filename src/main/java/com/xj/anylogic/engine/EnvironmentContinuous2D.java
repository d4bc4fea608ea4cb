package com.xj.anylogic.engine;

import com.xj.anylogic.engine.internal.Messages;
import com.xj.anylogic.engine.internal.Utils;

/**
 * Continuous space.
 * All agents in the space have continuous coordinates <em>x</em> ∈ [0, {@link #getWidth() width}] and
 * <em>y</em> ∈ [0, {@link #getHeight() height}].
 * <p>
 * The initial positions of agents are uniformly distributed in the space.
 */
public class EnvironmentContinuous2D extends EnvironmentContinuous<AgentContinuous2D> {
	private static final long serialVersionUID = 2909965707337454967L;

	/** Creates the space owned by the given active object */
	public EnvironmentContinuous2D(ActiveObject owner) {
		super(owner);
	}

	/** @see EnvironmentContinuous#register(Agent) */
	@Override
	void register(AgentContinuous2D agent) {
		super.register(agent);
		// Initial position is uniform over the whole area, so every new agent lands somewhere in
		// [0, width] x [0, height].
		agent.x = activeObject.uniform(width);
		agent.y = activeObject.uniform(height);
	}

	/**
	 * @see #setupSpace(double, double)
	 * @deprecated use {@link #setupSpace(double, double)} instead
	 */
	@Deprecated
	public void setSpaceContinuous(double width, double height) {
		setupSpace(width, height); 
	}	
	
	/**
	 * Sets up 2D dimensions of the space.
	 * The space should be empty.
	 * 
	 * @param width the width of the area
	 * @param height the height of the area
	 */
	public void setupSpace(double width, double height) {
		requireIsEmpty();
		if (width < 0 || height < 0)
			throw new RuntimeException(Messages.Environment_errorInvalidWidthHeight);
		this.width = width;
		this.height = height;
	}

	/** Sets type of agents' layout. */
	public void setLayoutType(int layoutType) {
		this.layoutType = layoutType;
	}

	/** Returns type of agents' layout. */
	public int getLayoutType() {
		return layoutType;
	}
	
	/** Applies agents' layout, which is specified by the field <code>layoutType</code> */
	public void applyLayout() {
		final int n = size();
		// The circle layouts are centred in the space and fit into its smaller side; for a
		// 200 x 100 space the circle has center (100, 50) and radius 50.
		final double size = Math.min(width, height); 
		final double cX = width / 2.0;
		final double cY = height / 2.0;
		final double radius = size / 2.0;
		switch (layoutType) {
			case 0: { // same point
				break;
			}

			case 1: { // random
				activeObject.validateLicense();
				for (AgentContinuous2D agent : agentCollection) {
					agent.stop();
					agent.x = activeObject.uniform(width);
					agent.y = activeObject.uniform(height);
				}
				break;					
			}

			case 2: { // matrix
				final double propWH = height / width;
				// Rows and columns follow the area's aspect ratio; for n = 10 in a 200 x 100 space
				// this gives 2 rows and 4 columns, which holds only 8, so the branches below grow
				// the grid.
				int nRows = (int)Math.sqrt(n * propWH);
				int nColumns = (int)Math.sqrt(n * (width / height));
				// Grows the grid by one row, one column or both so that nRows * nColumns >= n,
				// preferring the smaller increase when either alone suffices.
				if (nRows * nColumns < n) {
					if ((nRows + 1) * nColumns < n && nRows * (nColumns + 1) < n) {
						nRows++;
						nColumns++;
					} else if ((nRows + 1) * nColumns >= n && nRows * (nColumns + 1) < n) {
						nRows++;
					} else if ((nRows + 1) * nColumns < n && nRows * (nColumns + 1) >= n ) {
						nColumns++;
					} else if ((nRows + 1) * nColumns < nRows * (nColumns + 1)) {
						nRows++;
					} else {
						nColumns++;
					}
				}
				// A single column or row gets step 0 so all agents share x (or y) = 0 instead of
				// dividing by zero; otherwise the grid spans the full width and height edge to
				// edge.
				final double xStep = nColumns == 1 ? 0 : width  / (nColumns - 1);
				final double yStep = nRows    == 1 ? 0 : height / (nRows    - 1);
				int i = 0; 
				for (AgentContinuous2D agent : agentCollection) {
					agent.stop();				
					agent.x = (i % nColumns) * xStep;					
					agent.y = (i / nColumns) * yStep;
					i++;
				}
				break;					
			}

			case 3: { // circle
				int i = 0; 
				for (AgentContinuous2D agent : agentCollection) {
					agent.stop();				
					// Agents are spaced evenly by angle, i / n of a full turn apart, starting at
					// angle 0 on the right of the center.
					agent.x = cX + radius * Math.cos(2 * Math.PI * i / n);
					agent.y = cY + radius * Math.sin(2 * Math.PI * i / n);
					i++;
				}
				break;					
			}

			case 4: { // network on circle
				// Initial placement of nodes on circle
				int i = 0;
				for (AgentContinuous2D agent : agentCollection) {
					agent.stop();				
					agent.x = cX + radius * Math.cos(2 * Math.PI * i / n);
					agent.y = cY + radius * Math.sin(2 * Math.PI * i / n);
					i++;
				}

				double dX[] = new double[n];
				double dY[] = new double[n];
				double speedX[] = new double[n];
				double speedY[] = new double[n];
				// Distances scale with the radius, so the force layout behaves the same regardless
				// of the space size.
				final double optimalDistance = radius / 8; // The desired/optimal distance between objects.  
				final double ignoreDistance = radius / 16; // Any points further apart than ignoreDistance will have no effect on each other. 
				final double dampTime = 0.03; // how much to pull toward ideal distance 
				final double separateTime = 0.08; // how much to push away
				final double damping = 0.5;  

				final int iters = 10; // number of iterations
				double minX = Double.POSITIVE_INFINITY, maxX = Double.NEGATIVE_INFINITY;
				double minY = Double.POSITIVE_INFINITY, maxY = Double.NEGATIVE_INFINITY;
				for (int iter = 0; iter < iters; iter++) {
					// move toward optimal distance
					i = 0;
					// Spring step: each link pulls the agent toward, or pushes it away from, its
					// linked node until their distance equals optimalDistance. Coincident linked
					// agents give distance 0 and a NaN displacement.
					for (AgentContinuous2D agent : agentCollection) {
						dX[i] = 0;
						dY[i] = 0;
						if (agent.getConnectionsNumber() > 0) {
							for (Agent linkedAgent : agent.getConnections()) {
								if (linkedAgent instanceof AgentContinuous2D) {									 
									AgentContinuous2D linkedNode = (AgentContinuous2D)linkedAgent;
									double logicalDx = agent.x - linkedNode.x;
									double logicalDy = agent.y - linkedNode.y;
									double logicalDistance = agent.distanceTo(linkedAgent);
									// Find difference between ideal and actual distance:
									double differenceLengthFactor = (optimalDistance - logicalDistance) * dampTime;
									// Apply:
									dX[i] += differenceLengthFactor * logicalDx / logicalDistance;
									dY[i] += differenceLengthFactor * logicalDy / logicalDistance;
								}
							}
						}
						i++;
					}

					// handles repulsion:
					i = 0;
					for (AgentContinuous2D agent1 : agentCollection) {
						for (AgentContinuous2D agent2 : agentCollection) {
							if (agent1 == agent2) 
								continue;
							final double logicalDx = agent1.x - agent2.x;
							final double logicalDy = agent1.y - agent2.y;
							final double logicalDistance = agent1.distanceTo(agent2);

							// Repulsion acts only between agents closer than ignoreDistance; the
							// divisor is at least 1, so very close pairs get no more than
							// separateTime of push.
							if (logicalDistance > ignoreDistance) continue;

							double differenceLengthFactor = separateTime / Math.max(1.0, logicalDistance * logicalDistance); 

							dX[i] += differenceLengthFactor * logicalDx / logicalDistance;
							dY[i] += differenceLengthFactor * logicalDy / logicalDistance;
						}
						i++;
					}

					// move by resultant force:
					for (i = 0; i < n; i++) {
						// Velocity keeps half of its previous value each iteration plus the new
						// displacement.
						speedX[i] += dX[i] - (speedX[i] * damping);
						speedY[i] += dY[i] - (speedY[i] * damping);
					}

					// apply damping and move
					minX = Double.POSITIVE_INFINITY; maxX = Double.NEGATIVE_INFINITY;
					minY = Double.POSITIVE_INFINITY; maxY = Double.NEGATIVE_INFINITY;
					i = 0;
					for (AgentContinuous2D agent : agentCollection) {
						double x = agent.x + speedX[i];
						double y = agent.y + speedY[i];
						agent.x = x;
						agent.y = y;

						if (x < minX) minX = x;
						if (x > maxX) maxX = x;
						if (y < minY) minY = y;
						if (y > maxY) maxY = y;

						i++;
					}
				}
				// Scaling to result space:
				// A span of zero (a single agent) gives a factor of zero rather than NaN.
				final double width  = maxX > minX ? this.width  / (maxX - minX) : 0;
				final double height = maxY > minY ? this.height / (maxY - minY) : 0;
				i = 0;
				for (AgentContinuous2D agent : agentCollection) {
					agent.x = (agent.x - minX) * width;
					agent.y = (agent.y - minY) * height;
					i++;
				}

				break;
			}

			default:
				activeObject.error(Messages.Environment_errorInvalidLayoutType);
		}
	}

	@Override
	public String formatSpaceType() {
		return Messages.Environment_continuous2D;
	}

	@Override
	void toStringLayout(StringBuilder sb) {
		super.toStringLayout(sb);
		sb.append(Messages.Environment_layout_).append(layoutTypeToString(layoutType)).append(Utils.LINE_SEPARATOR);
	}
}
