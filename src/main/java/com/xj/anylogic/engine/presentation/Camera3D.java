package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.internal.presentation.al3d.Matrix4;

/**
 * A camera of the 3D scene: its position and its rotations around the X axis (tilt) and the Z
 * axis. A camera placed in a 3D group moves with the group.
 */
public class Camera3D extends Pure3DObject {

    private static final long serialVersionUID = 1L;

    public double x, y, z;
    public double rotationX, rotationZ;

    public Camera3D() {
        super(true);
    }

    /**
     * Creates a copy of the camera's position and rotations.
     */
    public Camera3D(final Camera3D camera) {
        super(camera.ispublic);
        x = camera.x;
        y = camera.y;
        z = camera.z;
        rotationX = camera.rotationX;
        rotationZ = camera.rotationZ;
    }

    /**
     * Writes the position and rotations of this camera in the 3D scene into the target: through
     * the transforms of the groups that contain it, calculated in the given matrix (or in a new
     * one). Returns true if the target changed.
     */
    boolean getOutputValues(final Camera3D target, Matrix4 matrix) {
        // Without a group, the camera's own values are the output.
        double ox = x, oy = y, oz = z, orz = rotationZ;
        if (group != null) {
            // A given matrix is reset and reused, so a call that passes one allocates no matrix.
            if (matrix == null) {
                matrix = new Matrix4(true);
            } else {
                matrix.reset(true);
            }
            matrix.translate(x, y, z);
            // Walks outward from the innermost group and stops at the first group that is not a
            // Shape3DGroup. Each group scales, rotates and then moves what it contains.
            for (ShapeGroup g = group; g instanceof Shape3DGroup; g = g.getGroup()) {
                final Shape3DGroup g3 = (Shape3DGroup) g;
                matrix.scale(g3.getScaleX(), g3.getScaleY(), g3.getScaleZ());
                matrix.rotX(g3.getRotationX());
                matrix.rotY(g3.getRotationY());
                matrix.rotZ(g3.getRotationZ());
                matrix.translate(g3.getX(), g3.getY(), g3.getZ());
                // Only the Z rotations of the groups add to the camera's; the tilt is copied
                // unchanged.
                orz += g3.getRotationZ();
            }
            ox = matrix.m03;
            oy = matrix.m13;
            oz = matrix.m23;
        }
        // Compared before the target is overwritten, so the result tells whether any value differs
        // from the last output.
        final boolean changed = target.x != ox || target.y != oy || target.z != oz
                || target.rotationX != rotationX || target.rotationZ != orz;
        target.x = ox;
        target.y = oy;
        target.z = oz;
        target.rotationX = rotationX;
        target.rotationZ = orz;
        return changed;
    }

    @Override
    void refreshNonPublic3D() {
        // a private camera is refreshed every frame
        ownerChanged |= !ispublic;
    }
}
