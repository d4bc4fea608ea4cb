/*
 * Asks the 3D world to remove a shape through World3D's Removal3D overload; it holds nothing
 * beyond the shape kept by ShapeCommand3D.
 */
package com.xj.anylogic.engine.internal.presentation.al3d;

import com.xj.anylogic.engine.internal.presentation.Accessor3D_xjal;

public class Removal3D extends ShapeCommand3D {

    private static final long serialVersionUID = -3704149210655828907L;

    public Removal3D(Accessor3D_xjal shape) {
        super(shape);
    }

    @Override
    void execute(final World3D world) {
        world.execute(this);
    }
}
