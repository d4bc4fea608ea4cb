package com.xj.anylogic.engine.internal.presentation;

/**
 * A map layer of the areas of a shapefile, with their names: the areas can be found by a point or
 * by name.
 */
public class AreaShapeLayer extends com.bbn.openmap.layer.shape.areas.AreaShapeLayer {

	private AreaHandler areaHandler;

	public AreaShapeLayer() {
	}

	/**
	 * Returns the named areas of the loaded layer.
	 */
	public AreaHandler getAreas() {
		// Built once, from the layer's areas and names at the first call; later calls return the
		// same handler.
		if (areaHandler == null) {
			areaHandler = new AreaHandler(areas, names);
		}
		return areaHandler;
	}
}
