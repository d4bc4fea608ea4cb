package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.internal.presentation.Accessor3D_xjal;
import com.xj.anylogic.engine.internal.presentation.al3d.Command3D;
import com.xj.anylogic.engine.internal.presentation.al3d.Creation3D;
import com.xj.anylogic.engine.internal.presentation.al3d.GroupChange3D;
import com.xj.anylogic.engine.internal.presentation.al3d.Removal3D;
import com.xj.anylogic.engine.internal.presentation.al3d.Transform3D;
import com.xj.anylogic.engine.internal.presentation.al3d.VisibilityChange3D;
import com.xj.anylogic.engine.internal.presentation.al3d.World3D;

import java.awt.Color;
import java.io.Serializable;

/**
 * The 3D side of a shape (a 3D group or an embedded object presentation): its z, z scale and 3D
 * element. It changes the shape's position, scale, rotation and visibility and sends the changes
 * to the panel's 3D world as commands: the initial ones when the shape enters the world, then the
 * changed ones, and a removal when it leaves.
 */
class Shape3DSupport<T extends Shape> implements Serializable {

    private static final long serialVersionUID = 1L;

    /** The shape */
    final T s;

    double z = 0;

    double scalez = 1;

    /**
     * Null means the shape is not created in the 3D world; the change flags are only sent once it
     * is.
     */
    transient Element3D_xjal element3D;

    /**
     * Changes made since the last commands sent. They are transient, so a restored shape starts
     * with none.
     */
    private transient boolean transformChanged, visibilityChanged, ownerChanged;

    Shape3DSupport(final T shape) {
        this.s = shape;
    }

    /**
     * Creates the support of a clone of a shape, with the z and z scale of the old support.
     */
    Shape3DSupport(final T shape, final Shape3DSupport<T> old) {
        this(shape);
        if (old != null) {
            z = old.z;
            scalez = old.scalez;
        }
    }

    /**
     * Null-safe: two null colors are equal.
     */
    static boolean eq(final Color c1, final Color c2) {
        return c1 == null ? c2 == null : c1.equals(c2);
    }

    /**
     * Returns true when the shape is part of the presentation that the panel shows: its chain of
     * groups (and of embedded object presentations) leads to the top-level group of the panel's
     * presentable.
     */
    static boolean isInWorld(final Shape shape, final Panel panel) {
        Shape current = shape;
        while (current != null) {
            if (current instanceof ShapeTopLevelPresentationGroup) {
                final ShapeTopLevelPresentationGroup top = (ShapeTopLevelPresentationGroup) current;
                if (top.getPresentable() == panel.getPresentable()) {
                    return true;
                }
                // A top-level group of another presentable counts when it is embedded: the walk
                // goes on from its owner.
                current = top.getOwner();
            } else {
                current = current.getGroup();
            }
        }
        return false;
    }

    static boolean isInWorld(final Pure3DObject object, final Panel panel) {
        return object.group != null && isInWorld(object.group, panel);
    }

    private Accessor3D_xjal accessor() {
        return (Accessor3D_xjal) s;
    }

    void setElement3D(final Element3D_xjal element3D) {
        this.element3D = element3D;
    }

    void setX(final double x) {
        // Setters only flag a real change, so setting an equal value sends no command.
        if (s.x != x) {
            s.x = x;
            transformChanged = true;
        }
    }

    void setY(final double y) {
        if (s.y != y) {
            s.y = y;
            transformChanged = true;
        }
    }

    void setZ(final double z) {
        if (this.z != z) {
            this.z = z;
            transformChanged = true;
        }
    }

    void setPos(final double x, final double y) {
        setX(x);
        setY(y);
    }

    void setPos(final double x, final double y, final double z) {
        setPos(x, y);
        setZ(z);
    }

    void setScaleX(final double scale) {
        if (s.scalex != scale) {
            s.scalex = scale;
            transformChanged = true;
        }
    }

    void setScaleY(final double scale) {
        if (s.scaley != scale) {
            s.scaley = scale;
            transformChanged = true;
        }
    }

    void setScaleZ(final double scale) {
        if (scalez != scale) {
            scalez = scale;
            transformChanged = true;
        }
    }

    void setScale(final double scaleX, final double scaleY) {
        setScaleX(scaleX);
        setScaleY(scaleY);
    }

    /**
     * Scales the shape evenly in all three directions.
     */
    void setScale(final double scale) {
        setScale(scale, scale);
        setScaleZ(scale);
    }

    void setRotationZ(final double rotation) {
        if (s.rotation != rotation) {
            s.rotation = rotation;
            transformChanged = true;
        }
    }

    void setVisible(final boolean visible) {
        if (s.visible != visible) {
            s.visible = visible;
            visibilityChanged = true;
        }
    }

    /**
     * Returns the z of the coordinate system that the shape is placed in: the sum of the z of the
     * 3D groups that contain it.
     */
    double getZOffset() {
        double offset = 0;
        // Stops at the first group that is not a Shape3DGroup, as getOutputValues does.
        for (ShapeGroup g = s.getGroup(); g instanceof Shape3DGroup; g = g.getGroup()) {
            offset += ((Shape3DGroup) g).getZ();
        }
        return offset;
    }

    /**
     * Called before the owner of the shape changes; the new owner is sent with the next commands.
     */
    void processOwnerChange(final Shape oldOwner, final Shape newOwner) {
        if (oldOwner != newOwner) {
            ownerChanged = true;
        }
    }

    void forceOwnerChangeCommand() {
        ownerChanged = true;
    }

    /**
     * The owner in the 3D world: the embedded object presentation of a top-level group, otherwise
     * the 3D group that contains the shape (null for none).
     */
    private GroupChange3D createOwnerChange3D() {
        if (s instanceof ShapeTopLevelPresentationGroup) {
            return new GroupChange3D(accessor(), ((ShapeTopLevelPresentationGroup) s).getOwner());
        }
        final ShapeGroup group = s.getGroup();
        return new GroupChange3D(accessor(), group instanceof Shape3DGroup ? (Shape3DGroup) group : null);
    }

    private Transform3D createTransform3D() {
        return new Transform3D(accessor(), s.x, s.y, z, s.scalex, s.scaley, scalez, s.rotation);
    }

    int getInitCommandsCount() {
        // Subclasses that add init commands return a larger count; slots 0 to 2 are always filled
        // by this class.
        return 3;
    }

    /**
     * The commands that set the shape up when it enters the world: owner, transform and
     * visibility. Subclasses add theirs after these.
     */
    Command3D[] createInitCommands() {
        final Command3D[] commands = new Command3D[getInitCommandsCount()];
        commands[0] = createOwnerChange3D();
        commands[1] = createTransform3D();
        commands[2] = new VisibilityChange3D(accessor(), s.visible);
        // The init commands carry the current state, so the pending changes are cleared.
        transformChanged = visibilityChanged = ownerChanged = false;
        return commands;
    }

    /**
     * Sends the changes made since the last commands.
     */
    void postChanges(final World3D world) {
        // The owner is sent before the transform and the visibility, in the same order as the init
        // commands.
        if (ownerChanged) {
            world.addCommand(createOwnerChange3D());
            ownerChanged = false;
        }
        if (transformChanged) {
            world.addCommand(createTransform3D());
            transformChanged = false;
        }
        if (visibilityChanged) {
            world.addCommand(new VisibilityChange3D(accessor(), s.visible));
            visibilityChanged = false;
        }
    }

    void addRemoval(final World3D world) {
        world.addCommand(new Removal3D(accessor()));
    }

    /**
     * Sends the shape's commands to the panel's 3D world: its creation, or its changes, or its
     * removal when it is no longer shown (not in the presentation, or not public while only public
     * shapes are shown). Returns true when the shape is in the world.
     */
    boolean postCommands(final Panel panel, final boolean publicOnly) {
        final World3D world = panel.getWorld3D();
        if (world == null) {
            return false;
        }
        // The && binds first: the shape leaves the world when it is not public while only public
        // shapes are shown, or when it is not part of the panel's presentation.
        if (publicOnly && !s.ispublic || !isInWorld(s, panel)) {
            // A removal is sent only for a shape that has an element in the world.
            if (element3D != null) {
                addRemoval(world);
            }
            return false;
        }
        if (element3D == null) {
            world.addCommand(new Creation3D(accessor(), createInitCommands()));
        } else {
            postChanges(world);
        }
        return true;
    }
}
