/*
 * Carries a shape's new position, scale on each axis and rotation about Z to World3D's Transform3D
 * overload.
 */
package com.xj.anylogic.engine.internal.presentation.al3d;

import com.xj.anylogic.engine.internal.presentation.Accessor3D_xjal;

/** Changes position, scale and rotation of given 3D object. */
public class Transform3D extends ShapeCommand3D {
    private static final long serialVersionUID = 3263927369519594717L;

    final public float x;
    final public float y;
    final public float z;

    final public double scaleX;
    final public double scaleY;
    final public double scaleZ;

    final public double rotationZ;

    public Transform3D(final Accessor3D_xjal shape, final double x, final double y, final double z, final double scaleX, final double scaleY, final double scaleZ,
                       final double rotationZ) {
        super(shape);
        // Position is narrowed to float while scale and rotation stay double, so 0.1 becomes about
        // 0.100000001 and 16777217.0 becomes 16777216.0.
        this.x = (float) x;
        this.y = (float) y;
        this.z = (float) z;
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        this.scaleZ = scaleZ;
        this.rotationZ = rotationZ;
    }

    @Override
    void execute(final World3D world) {
        world.execute(this);
    }
}
