/*
 * Carries new radii, a face count and line and fill settings for an oval shape to World3D's
 * OvalChange3D overload.
 */
package com.xj.anylogic.engine.internal.presentation.al3d;

import com.xj.anylogic.engine.internal.presentation.Accessor3D_xjal;

public class OvalChange3D extends LineFillChange3D {
    final public double radiusX, radiusY;
    final public int faceCount;

    public OvalChange3D(final Accessor3D_xjal shape, final double radiusX, final double radiusY, final int faceCount, final float lineWidth, final double opacity,
                        final Object lineStyle, final Object fillStyle) {
        // The superclass takes opacity before lineWidth, unlike this constructor.
        super(shape, opacity, lineWidth, lineStyle, fillStyle);
        this.radiusX = radiusX;
        this.radiusY = radiusY;
        this.faceCount = faceCount;
    }

    @Override
    void execute(final World3D world) {
        world.execute(this);
    }
}
