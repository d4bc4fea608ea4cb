/*
 * Carries rotations about Y and X for a shape to World3D's VerticalRotation3D overload.
 */
package com.xj.anylogic.engine.internal.presentation.al3d;

import com.xj.anylogic.engine.internal.presentation.Accessor3D_xjal;

public class VerticalRotation3D extends ShapeCommand3D {
    private static final long serialVersionUID = 3263927369519594717L;

    final public double rotationY;
    final public double rotationX;

    public VerticalRotation3D(final Accessor3D_xjal shape, final double rotationY, final double rotationX) {
        // The constructor takes rotationY before rotationX, and both are double, so swapped
        // arguments still compile.
        super(shape);

        this.rotationY = rotationY;
        this.rotationX = rotationX;
    }

    @Override
    void execute(final World3D world) {
        world.execute(this);
    }
}
