/*
 * Extends the shared 3D support for a Shape3DGroup with rotations about the X and Y axes and with
 * marking a group as a copy within a replicated shape. Changing a rotation sets a flag, and
 * postChanges then sends one VerticalRotation3D command to the scene. The init commands add the
 * current rotation and, for a replicated group, a ReplicatedMark3D pointing at the first copy. The
 * 2D drawing and click code of Shape3DGroup uses the cosine-shortened scales from here.
 */
package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.internal.presentation.Accessor3D_xjal;
import com.xj.anylogic.engine.internal.presentation.al3d.Command3D;
import com.xj.anylogic.engine.internal.presentation.al3d.ReplicatedMark3D;
import com.xj.anylogic.engine.internal.presentation.al3d.VerticalRotation3D;
import com.xj.anylogic.engine.internal.presentation.al3d.World3D;

/**
 * @exclude
 */
class Shape3DGroupSupport extends Shape3DSupport<Shape3DGroup> {

    private static final long serialVersionUID = 4084359036942592395L;

    Shape3DGroupSupport(final Shape3DGroup shape) {
        super(shape);
    }
    
    /**
     * Only the two rotations are copied here; replicationOrigin stays null, so a clone is not
     * marked as a replica.
     */
    Shape3DGroupSupport(final Shape3DGroup shape, final Shape3DGroupSupport old) {
        super(shape, old);
        if (old != null) {
            rotationX = old.rotationX;
            rotationY = old.rotationY;
        }
    }

    /**
     * Replication origin shape.
     */
    Shape3DGroup replicationOrigin = null;
    
    /**
     * Rotation around the Y axis.
     */
    double rotationY = 0;

    /**
     * @exclude
     */
    private transient boolean verticalRotationChanged;

    /**
     * The early return on an equal value means only a real change sets the flag and queues a new
     * command.
     */
    void setRotationY(final double rotationY) {
        if(this.rotationY == rotationY) {
            return;
        }
        this.rotationY = rotationY;
        verticalRotationChanged = true;
    }
    
    /**
     * Rotation around the X axis.
     */
    double rotationX = 0;

    void setRotationX(final double rotationX) {
        if(this.rotationX == rotationX) {
            return;
        }
        this.rotationX = rotationX;
        verticalRotationChanged = true;
    }
    
    /**
     * The angle is in radians: scalex 2 with rotationY 0 gives 2, and with rotationY π/2 it gives
     * about 0, so the group draws edge-on in 2D.
     */
    double get2DScaleX() {
        return s.scalex * Math.cos(rotationY);
    }

    double get2DScaleY() {
        return s.scaley * Math.cos(rotationX);
    }

    private VerticalRotation3D createVerticalRotation3D() {
        return new VerticalRotation3D(s, rotationY, rotationX);
    }
    
    /**
     * createInitCommands fills slots base and base+1, so this count must stay in step with it.
     */
    int getInitCommandsCount() {
        return super.getInitCommandsCount() + 1 + (replicationOrigin == null ? 0 : 1);
    }

    Command3D[] createInitCommands() {
        final Command3D[] result = super.createInitCommands();
        final int base = super.getInitCommandsCount();
        result[base] = createVerticalRotation3D();
        if (replicationOrigin != null) {
            result[base + 1] = new ReplicatedMark3D(replicationOrigin);
        }
        return result;
    }


    void postChanges(final World3D sceneContext) {
        super.postChanges(sceneContext);
        if(verticalRotationChanged) {
            sceneContext.addCommand(createVerticalRotation3D());
            verticalRotationChanged = false;
        }
    }

    /**
     * With no scene to queue a removal on, the 3D elements of the whole subtree are cleared at
     * once.
     */
    void addRemoval(final World3D sceneContext) {
        if (sceneContext == null) {
            dropElement3D(s);
        } else {
            super.addRemoval(sceneContext);
        }
    }
    
    /**
     * Drops the generated 3D elements entailed by this shape group.
     */
    void dropElement3D(final Shape3DGroup group) {
        for (final Object shape : group.getShapes()) {
            if(shape instanceof Shape3DGroup) {
                dropElement3D((Shape3DGroup) shape);
            } else if (shape instanceof Accessor3D_xjal) {
                ((Accessor3D_xjal) shape).set3DElement_xjal(null);
            }
        }
        group.set3DElement_xjal(null);
    }
    
    void setReplicated(final Shape3DGroup root) {
        replicationOrigin = root;
    }
    
    /**
     * With three replicas, only the first copy, the root set by ReplicatedShape.createShapes,
     * returns true, so Shape3DGroup.update3D skips child updates in the other two.
     */
    boolean isDrawChildren3D() {
        return replicationOrigin == null || replicationOrigin == s;
    }
}
