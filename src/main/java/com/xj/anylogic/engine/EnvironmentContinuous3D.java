package com.xj.anylogic.engine;

import com.xj.anylogic.engine.internal.Messages;

/**
 * Continuous 3D space.
 * All agents in the space have continuous coordinates <em>x</em> ∈ [0, {@link #getWidth() width}],
 * <em>y</em> ∈ [0, {@link #getHeight() height}], and <em>z</em> ∈ [0, {@link #getZHeight() zheight}].
 * <p>
 * The initial positions of agents are uniformly distributed in the space.
 */
public class EnvironmentContinuous3D extends EnvironmentContinuous<AgentContinuous3D> {
	private static final long serialVersionUID = 2909965707337454967L;
	/** Depth of the space (z-direction) */
	private double zHeight;

	/** Creates the space owned by the given active object */
	public EnvironmentContinuous3D(ActiveObject owner) {
		super(owner);
	}

	/** @see EnvironmentContinuous#register(Agent) */
	@Override
	void register(AgentContinuous3D agent) {
		// New agents get a uniform position inside the box width x height x zHeight.
		super.register(agent);
		agent.x = activeObject.uniform(width);
		agent.y = activeObject.uniform(height);
		agent.z = activeObject.uniform(zHeight);
	}

	/**
	 * Sets up 3D dimensions of the space.
	 * The space should be empty.
	 * 
	 * @param width the width of the area
	 * @param height the height of the area
	 * @param zHeight the depth of the area
	 */
	public void setupSpace(double width, double height, double zHeight) {
		requireIsEmpty();
		// Only width and height are checked; zHeight is stored as given.
		if (width < 0 || height < 0)
			throw new RuntimeException(Messages.Environment_errorInvalidWidthHeight);
		this.width = width;
		this.height = height;
		this.zHeight = zHeight;
	}

	/** Returns the depth (z direction) of the space. */
	public double getZHeight() {
		return zHeight;
	}

	@Override
	public String formatSpaceType() {
		return Messages.Environment_continuous3D;
	}
}
