/*
 * Swaps the root presentation group: the new group becomes the command's shape, so discard() drops
 * it, while the old group stays in oldRootGroup.
 */
package com.xj.anylogic.engine.internal.presentation.al3d;

import com.xj.anylogic.engine.internal.presentation.Accessor3D_xjal;
import com.xj.anylogic.engine.presentation.ShapeTopLevelPresentationGroup;

public class RootGroupChange3D extends ShapeCommand3D {
    final public Accessor3D_xjal oldRootGroup;

    public RootGroupChange3D(final ShapeTopLevelPresentationGroup oldGroup, final ShapeTopLevelPresentationGroup newGroup) {
        // A null newGroup leaves the shape null, so ShapeCommand3D.updateWorld skips this command.
        super(newGroup);
        oldRootGroup = oldGroup;
    }

    @Override
    void execute(final World3D world) {
        world.execute(this);
    }
}
