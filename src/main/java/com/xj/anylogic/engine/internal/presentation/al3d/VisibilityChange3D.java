/*
 * Tells the world to show or hide a shape through World3D's VisibilityChange3D overload; like
 * other shape commands, it is skipped after discard().
 */
package com.xj.anylogic.engine.internal.presentation.al3d;

import com.xj.anylogic.engine.internal.presentation.Accessor3D_xjal;

public class VisibilityChange3D extends ShapeCommand3D {
    private static final long serialVersionUID = 4580888208608299375L;

    final public boolean visible;

    public VisibilityChange3D(final Accessor3D_xjal shape, final boolean visibility) {
        super(shape);
        this.visible = visibility;
    }

    @Override
    void execute(final World3D world) {
        world.execute(this);
    }
}
