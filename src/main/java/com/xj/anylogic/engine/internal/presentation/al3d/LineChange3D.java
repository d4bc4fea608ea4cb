/*
 * Line command that passes minZ as LineFillChange3D's zHeight and passes line width and colors
 * along. The base clamps zHeight and half line width at zero. dx, dy and dz are stored unchanged.
 */
package com.xj.anylogic.engine.internal.presentation.al3d;

import com.xj.anylogic.engine.internal.presentation.Accessor3D_xjal;

public class LineChange3D extends LineFillChange3D {
	
	public final double dx;
	public final double dy;
	public final double dz;

	public LineChange3D(final Accessor3D_xjal accessor, final double minZ, final float lineWidth, 
			final double dx, final double dy, final double dz, final Object lineColor, final Object fillColor) {
		super(accessor, minZ, lineWidth, lineColor, fillColor);
		this.dx = dx;
		this.dy = dy;
		this.dz = dz;
	}

	@Override
	void execute(World3D world) {
		world.execute(this);
	}
}
