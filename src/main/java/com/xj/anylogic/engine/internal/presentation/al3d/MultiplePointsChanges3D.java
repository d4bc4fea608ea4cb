/*
 * Carries a shape's new points, closure flag and line and fill settings to the 3D world, which
 * handles it in its MultiplePointsChanges3D overload.
 */
package com.xj.anylogic.engine.internal.presentation.al3d;

import com.xj.anylogic.engine.internal.presentation.Accessor3D_xjal;

public class MultiplePointsChanges3D extends LineFillChange3D {
    final public double[] dx, dy, dz;
    final public int nPoints, nSegments;
    final public boolean closed;

    public MultiplePointsChanges3D(final Accessor3D_xjal shape, final int points, final double[] pdx, final double[] pdy, final double[] pdz,
                                   final boolean closed, final float lineWidth, final double opacity, final Object lineStyle, final Object fillStyle) {
        // The superclass takes opacity before lineWidth, the reverse of this constructor's order.
        super(shape, opacity, lineWidth, lineStyle, fillStyle);
        dx = pdx;
        dy = pdy;
        dz = pdz;
        this.nPoints = points;
        // A closed outline has one segment per point and an open one has one fewer, so 4 points
        // give 4 segments closed and 3 open, while 0 points open give 0 rather than -1.
        this.nSegments = closed ? points : Math.max(0, points - 1);
        this.closed = closed;
    }

    @Override
    void execute(final World3D world) {
        world.execute(this);
    }
}
