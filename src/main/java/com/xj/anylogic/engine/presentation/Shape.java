package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.Locatable2D;
import com.xj.anylogic.engine.Presentable;
import com.xj.anylogic.engine.internal.Child;
import com.xj.anylogic.engine.internal.Messages;
import com.xj.anylogic.engine.internal.Utils;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.io.Serializable;

/**
 * Abstract shape class.
 * 
 */
public abstract class Shape implements Locatable2D, Serializable, Cloneable, Child {

    private static final long serialVersionUID = -4238647246355254248L;

    /**
     * Indicates whether this shape is visible to end-user.
     */
    protected boolean visible = true;

    /**
     * Identifies whether this shape is private or not.
     */
    protected boolean ispublic = true;

    /**
     * The x-coordinate of the shape.
     */
    protected double x = 0;

    /**
     * The y-coordinate of the shape.
     */
    protected double y = 0;

    /**
     * The rotation of the shape.
     */
    protected double rotation = 0;

    /**
     * The scalex of the shape.
     */
    protected double scalex = 1;

    /**
     * The scaley of the shape.
     */
    protected double scaley = 1;

    /**
     * The group which contains this shape.
     */
    private transient ShapeGroup group;

    /**
     * Indicates whether the last call to {@link #onClickAt(double, double, boolean)} or {@link #onClick(double, double)} was handled or not. 
     */
    protected boolean clickHandled;

    /**
     * Name used for a shape whose name is unknown.
     */
    public static final String UNKNOWN_NAME = Messages.Shape_unknownName;

    /**
     * Sets the visible state for this shape.
     * 
     * @param visible
     *            the new visibility
     */
    public void setVisible(final boolean visible) {
        this.visible = visible;
    }

    /**
     * Returns the current visible state of this shape.
     * 
     * @return the visible state of this shape.
     */
    public boolean isVisible() {
        return visible;
    }

    /**
     * Sets the x-coordinate of the shape.
     * 
     * @param x
     *            the x-coordinate of the shape.
     */
    public void setX(final double x) {
        this.x = x;
    }

    /**
     * Returns the x coordinate of this shape.
     * 
     * @return the x-coordinate of the shape.
     */
    @Override
    public double getX() {
        return x;
    }

    /**
     * Sets the y-coordinate of the shape.
     * 
     * @param y
     *            the y-coordinate of the shape.
     */
    public void setY(final double y) {
        this.y = y;
    }

    /**
     * Returns the y coordinate of this shape.
     * 
     * @return the y-coordinate of the shape.
     */
    @Override
    public double getY() {
        return y;
    }

    /**
     * Sets the x and y coordinates of this shape.
     * 
     * @param x
     *            the x-coordinate of the shape.
     * @param y
     *            the y-coordinate of the shape.
     */
    public void setPos(final double x, final double y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Sets the rotation of this shape.
     * 
     * @param rotation
     *            the rotation of the shape.
     */
    public void setRotation(final double rotation) {
        this.rotation = rotation;
    }

    /**
     * Returns the current rotation of this shape.
     * 
     * @return the current rotation of this shape.
     */
    public double getRotation() {
        return rotation;
    }

    /**
     * Sets the x scale of this shape.
     * 
     * @param value
     *            the new x scale of this shape.
     */
    public void setScaleX(final double value) {
        this.scalex = value;
    }

    /**
     * Returns the current x scale of this shape.
     * 
     * @return the current x scale of this shape.
     */
    public double getScaleX() {
        return scalex;
    }

    /**
     * Sets the y scale of this shape.
     * 
     * @param value
     *            the new y scale of this shape.
     */
    public void setScaleY(final double value) {
        this.scaley = value;
    }

    /**
     * Returns the current y scale of this shape.
     * 
     * @return the current y scale of this shape.
     */
    public double getScaleY() {
        return scaley;
    }

    /**
     * Sets the x and y scales of this shape.
     * 
     * @param x
     *            the x scale of this shape.
     * @param y
     *            the y scale of this shape.
     */
    public void setScale(final double x, final double y) {
        this.scalex = x;
        this.scaley = y;
    }

    /**
     * Scales this shape.
     * 
     * @param value
     *            the new scale for all dimensions for this shape.
     */
    public void setScale(final double value) {
        this.scalex = value;
        this.scaley = value;
    }

    void setGroup(final ShapeGroup group) {
        this.group = group;
    }

    /**
     * @return the group which contains this shape.
     */
    public ShapeGroup getGroup() {
        return group;
    }

    /**
     * Returns the name of this shape.
     * 
     * @return the name of this shape.
     */
    public String getName() {
        return Utils.getShapeName(this, getPresentable());
    }

    /**
     * Returns the Presentable object this shape belongs to.
     * 
     * @return the Presentable object this shape belongs to.
     */
    public Presentable getPresentable() {
        return group == null ? null : group.getPresentable();
    }

    /**
     * @return <code>true</code> if this shape is visible and, when
     *         <code>includeInvisible</code> is set, public.
     */
    public boolean canHandleClick(final boolean includeInvisible) {
        // When includeInvisible is set, non-public shapes are excluded from clicks even if they
        // are visible.
        if (includeInvisible && !ispublic) {
            return false;
        }
        // An invisible shape never handles a click, whatever includeInvisible is.
        if(!visible) {
            return false;
        }
        return true;
    }
    /**
     * Handles a click at the specified position.
     * 
     * @param x
     *            the x-coordinate of the click position
     * @param y
     *            the y-coordinate of the click position
     * @return <code>true</code> if the click is handled
     */
    public boolean onClickAt(final double x, final double y, final boolean includeInvisible) {
        // The base implementation handles nothing. Subclasses that return true are expected to set
        // clickHandled, which ReplicatedShape and Shape3DGroup read after the call.
        return false;
    }

    /**
     * Callback function called on click.
     * 
     * @param x
     *            the x coordinate of the click position
     * @param y
     *            the y coordinate of the click position
     * @return <code>true</code> if this callback is used
     */
    public boolean onClick(final double x, final double y) {
        return false;
    }

    /**
     * Checks whether the specified screen point is inside this shape or not.
     * 
     * @param x
     *            the x screen coordinate of the point
     * @param y
     *            the y screen coordinate of the point
     * @return whether the specified screen point is inside this shape or not
     */
    public abstract boolean contains(final double x, final double y);

    /**
     * Draws this shape.
     * 
     * @param panel
     *            target panel to draw on
     * @param g
     *            the graphics context to draw onto
     * @param beforeTransformation
     *            the graphics context defined translation and rotation
     * @param includeInvisible 
     */
    public abstract void draw(final Panel panel, final Graphics2D g, final AffineTransform beforeTransformation,
            final boolean includeInvisible);

    /**
     * Shapes without 3D have nothing to update, so this is left empty.
     */
    void update3D(final Panel panel, final boolean includeInvisible) {
    }

    /**
     * Subclasses that have a 3D representation override this. A null result makes
     * refreshNonPublic3D do nothing.
     */
    Shape3DSupport<?> get3DSupport() {
        return null;
    }

    /**
     * Only non-public shapes are refreshed. Each one forces its 3D element to re-send its owner
     * change.
     */
    void refreshNonPublic3D() {
        if (ispublic) {
            return;
        }
        final Shape3DSupport<?> s3d = get3DSupport();
        if (s3d != null) {
            s3d.forceOwnerChangeCommand();
        }
    }

    @Override
    public void restoreOwner(final Object owner) {
        if (owner instanceof ShapeGroup) {
            group = (ShapeGroup) owner;
        }
    }

    protected Shape createClone(final ShapeGroup root) {
        try {
            final Shape clone = (Shape) super.clone();
            // super.clone copies every field, so group is overwritten to attach the clone to the
            // given root rather than the source's group.
            clone.group = root;
            return clone;
        } catch (final CloneNotSupportedException e) {
            throw new RuntimeException(String.format(Messages.Shape_cloneNotSupported, getClass().getName()), e);
        }
    }

    @Override
    public Shape clone() {
        return createClone(null);
    }

    /**
     * Checks whether the call to draw of this shape is needed (the scales are
     * non-zero, visible is <code>true</code>).
     * 
     * @param includeInvisible
     * @return true if the call to draw is needed.
     */
    protected boolean isDrawNeeded(boolean includeInvisible) {
        // The same conditions as canHandleClick, plus a check for zero scale.
        if (includeInvisible && !ispublic) {
            return false;
        }
        if (!visible) {
            return false;
        }
        // A scale of exactly zero would collapse the shape to nothing, so drawing is skipped.
        // Negative scales still draw, mirrored.
        if (scalex == 0 || scaley == 0) {
            return false;
        }
        return true;
    }
}
