package com.xj.anylogic.engine;

import com.xj.anylogic.engine.internal.Messages;

import java.util.Iterator;

/**
 * Continuous GIS space.
 * All agents in the space have continuous coordinates <em>x</em> ∈ [-180, 180] degreesLongitude and
 * <em>y</em> ∈ [-70, 70] degreesLatitude.
 * <p>
 * The initial positions of agents are uniformly distributed.
 * <p>
 * Space can have set of spatial shape map ({@link AbstractShapeGISMap}).
 */
public class EnvironmentContinuousGIS extends EnvironmentContinuous<AgentContinuousGIS> {
	private static final long serialVersionUID = 99493685254965271L;
	
	/** Optional GIS shape map. */
	AbstractShapeGISMap gisMap = null;

	/** Creates the space owned by the given active object */
	public EnvironmentContinuousGIS(ActiveObject owner) {
		super(owner);
		// The nominal size covers the full longitude and latitude range in degrees.
		width  = 360;  // longitude
		height = 180;  // latitude
	}

	/** @see EnvironmentContinuous#register(Agent) */
	@Override
	void register(AgentContinuousGIS agent) {
		super.register(agent);
		// Set initial agent locations [longitude, latitude] 
		agent.x = activeObject.uniform(-180, 180);
		agent.y = activeObject.uniform( -70,  70);
	}

	/**
	 * @see #setupSpace(AbstractShapeGISMap)
	 * @deprecated use {@link #setupSpace(AbstractShapeGISMap)} instead
	 */
	@Deprecated
	public void setSpaceContinuous(AbstractShapeGISMap gisMap) {
		setupSpace(gisMap);
	}	
	
	/**
	 * Sets up the GIS space. 
	 * The parameter gisMap cannot be null, it should be a valid object.
	 * The space should be empty.
	 * 
	 * @param gisMap shape map object
	 */
	public void setupSpace(AbstractShapeGISMap gisMap) {
		// The null check comes first, so a null map is rejected even when the space is not empty.
		if (gisMap == null) {
			throw new IllegalArgumentException(Messages.Environment_errorNoGISMap);
		}
		requireIsEmpty();
		this.gisMap = gisMap; 
	}
	
	/**
	 * Returns shape map associated with the GIS space if any.
	 * @return the shape map object or null 
	 */
	public AbstractShapeGISMap getGISMap() {
		return gisMap;
	}

	@Override
	public String formatSpaceType() {
		return Messages.Environment_continuousGIS;
	}
	
	@Override
	void connectAllInRange() {
		// Each unordered pair is tested once: the inner iterator starts just after the outer
		// agent, so an agent never connects to itself or to an earlier agent twice.
		int i = 0;
		double dist = getConnectionRange();
		for (AgentContinuousGIS a : agentCollection) {
			Iterator<AgentContinuousGIS> it = agentCollection.iterator();
			
			// skip the agents up to and including the current one
			for (int k = 0; k <= i; k++) {
				it.next();
			}
			
			while (it.hasNext()) {
				AgentContinuousGIS ar = it.next();
				if (a.distanceTo(ar) < dist) {
					a.connectTo(ar);
				}
			}
			i++;
		}
	}	
}
