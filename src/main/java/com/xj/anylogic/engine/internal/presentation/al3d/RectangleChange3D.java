/*
 * Carries a new width, height and line and fill settings for a rectangle shape to World3D's
 * RectangleChange3D overload.
 */
package com.xj.anylogic.engine.internal.presentation.al3d;

import com.xj.anylogic.engine.internal.presentation.Accessor3D_xjal;

public class RectangleChange3D extends LineFillChange3D {
    final public double width, height;

    public RectangleChange3D(final Accessor3D_xjal shape, final double width, final double height, final float lineWidth, final double opacity,
                             final Object lineStyle, final Object fillStyle) {
        // The superclass takes opacity before lineWidth, unlike this constructor.
        super(shape, opacity, lineWidth, lineStyle, fillStyle);
        this.width = width;
        this.height = height;
    }

    @Override
    void execute(final World3D world) {
        world.execute(this);
    }
}
