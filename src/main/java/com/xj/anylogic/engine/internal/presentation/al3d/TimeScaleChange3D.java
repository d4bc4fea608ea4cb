/*
 * Sends a new time scale to the world; it extends Command3D directly, so the shape null check does
 * not apply.
 */
package com.xj.anylogic.engine.internal.presentation.al3d;

public class TimeScaleChange3D extends Command3D {
    final public float timeScale;

    public TimeScaleChange3D(final float newScale) {
        this.timeScale = newScale;
    }

    @Override
    void execute(final World3D world) {
        world.execute(this);
    }
}
