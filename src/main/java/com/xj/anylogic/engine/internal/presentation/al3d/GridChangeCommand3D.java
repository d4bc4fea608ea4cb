/*
 * Scene-wide command that carries the grid line color, grid background color and grid size to
 * World3D. It has no accessor.
 */
package com.xj.anylogic.engine.internal.presentation.al3d;

import java.awt.Color;

public class GridChangeCommand3D extends Command3D {

	public final Color gridColor;
	public final Color gridBgColor;
	public final float gridSize;
	
	public GridChangeCommand3D(Color gridColor, Color gridBgColor, float gridSize) {
		this.gridColor = gridColor;
		this.gridBgColor = gridBgColor;
		this.gridSize = gridSize;
	}
	
	@Override
	void execute(World3D world) {
		world.execute(this);
	}
}
