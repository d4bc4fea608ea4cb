/*
 * Camera command with position x, y, z, rotations about X and Z, and a transitionTimeout, all
 * handed unchanged to World3D's CameraChange3D overload.
 */
package com.xj.anylogic.engine.internal.presentation.al3d;

import com.xj.anylogic.engine.internal.presentation.Accessor3D_xjal;

public class CameraChange3D extends ShapeCommand3D {

	public final float x;
	public final float y;
	public final float z;
	public final double rotationZ;
	public final double rotationX;
	public final long transitionTimeout;

    /**
     * The constructor takes rotationX before rotationZ, the reverse of the field declaration
     * order.
     */
    public CameraChange3D(Accessor3D_xjal accessor, float x, float y, float z, double rotationX, double rotationZ, long transitionTimeout) {
        super(accessor);
        this.x = x;
        this.y = y;
        this.z = z;

		this.rotationX = rotationX;
		this.rotationZ = rotationZ;
		this.transitionTimeout = transitionTimeout;
    }

    @Override
    void execute(World3D world) {
        world.execute(this);
    }
}
