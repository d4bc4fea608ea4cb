/*
 * Records an axis order and an object-shading flag; both world hooks are empty, so applying this
 * command changes nothing and only its fields carry information to code that reads them.
 */
package com.xj.anylogic.engine.internal.presentation.al3d;

public class ObjectParamsMark3D extends Command3D {
    private static final long serialVersionUID = 3263927369519594717L;

    public final int axisOrder;
    public final boolean applyObjectShading;

    public ObjectParamsMark3D(final int pAxisOrder, final boolean pApplyObjectShading) {
        axisOrder = pAxisOrder;
        applyObjectShading = pApplyObjectShading;
    }

    @Override
    public void updateWorld(final World3D world) {
    }

    @Override
    void execute(final World3D world3D) {
    }
}
