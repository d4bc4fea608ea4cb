/*
 * Marks a group as the source of a replication; both world hooks are empty, so the command leaves
 * the world unchanged and only replicationOrigin carries information.
 */
package com.xj.anylogic.engine.internal.presentation.al3d;

import com.xj.anylogic.engine.presentation.Shape3DGroup;

public class ReplicatedMark3D extends Command3D {

    private static final long serialVersionUID = 3263927369519594717L;

    final public Shape3DGroup replicationOrigin;

    public ReplicatedMark3D(final Shape3DGroup replicationOrigin) {
        this.replicationOrigin = replicationOrigin;
    }

    @Override
    public void updateWorld(final World3D world) {
    }

    @Override
    void execute(final World3D world3D) {
    }

}
