/*
 * Arc command that takes the OvalChange3D radii, type, line width, minZ and colors, adds start
 * angle, sweep angle and dz, and dispatches to World3D's ArcChange3D overload.
 */
package com.xj.anylogic.engine.internal.presentation.al3d;

import com.xj.anylogic.engine.internal.presentation.Accessor3D_xjal;

public class ArcChange3D extends OvalChange3D {
	
	public final double angleStart;
	public final double angle;
	public final double dz;
		
	public ArcChange3D(final Accessor3D_xjal accessor, final double radiusX,
			final double radiusY, final int type, final double angleStart,
			final double angle, final float lineWidth, final double minZ,
			final double dz, final Object lineColor, final Object fillColor) {
		super(accessor, radiusX, radiusY, type, lineWidth, minZ, lineColor, fillColor);
		this.angleStart = angleStart;
		this.angle = angle;
		this.dz = dz;
	}
	@Override
	void execute(World3D world) {
		world.execute(this);
	}
}
