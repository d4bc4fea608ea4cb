package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.Locatable3D;
import com.xj.anylogic.engine.Presentable;
import com.xj.anylogic.engine.internal.Messages;
import com.xj.anylogic.engine.internal.presentation.UtilitiesDrawing;
import com.xj.anylogic.engine.internal.presentation.WorldObject3D_xjal;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;

/**
 * A group of shapes for 3D, applying several 3D transformations such as {@link #setZ(double)}, {@link #setPos(double, double, double)} and {@link #setRotationY(double)} in addition to usual 2D transformations of base {@link ShapeGroup}.</br>
 * Contains {@link Pure3DObject} objects specific for 3D for visualization, such as {@link Camera3D} and {@link Light3D}.
 */
public class Shape3DGroup extends ShapeGroup implements Locatable3D, WorldObject3D_xjal {

    private static final long serialVersionUID = -1403451276075003315L;

    /**
     * 3D Support object.
     */
    Shape3DGroupSupport s3d = new Shape3DGroupSupport(this);

    /**
     * @param presentable the presentable, which owns this shape group.
     */
    public Shape3DGroup(final Presentable presentable) {
        super(presentable);
    }
    
    /**
     * @param presentable the object providing coordinate system of this shapes group
     * @param persistent flag the shape is a persistent part of specified Presentable and can't be deleted or added manually.
     * @param x the x position of this group
     * @param y the y position of this group
     * @param z the z position of this group
     * @param rotation the rotation of this group
     * @param children the modifiers or child shapes of this group including the {@link Shape} shapes and {@link Pure3DObject} 3D objects.
     */
    public Shape3DGroup(final Presentable presentable, final boolean persistent, final double x, final double y, final double z, final double rotation, final Object... children) {
        super(presentable, persistent, x, y, rotation, children);
        // z is written straight to the support object. The setZ change path is not used during
        // construction.
        this.s3d.z = z;
    }

    /* (non-Javadoc)
     * @see com.xj.anylogic.engine.presentation.ShapeGroup#processChildInit(java.lang.Object)
     */
    @Override
    void processChildInit(final Object child) {
        // Only Pure3DObject children are handled here. Other kinds of children are not dealt with
        // in this method.
        if(child instanceof Pure3DObject) {
            add3DObject((Pure3DObject) child);
        }
    }
    
    @Override
    public ArrayList<Object> getShapes() {
        return super.getShapes();
    }
    
    @Override
    public Object get(final int ix) {
        return super.get(ix);
    }
    
    public void add(final Light3D light) {
        add3DObject(light);
    }

    public boolean remove(final Light3D light) {
        return remove3DObject(light);
    }
    
    public void add(final Camera3D camera) {
        add3DObject(camera);
    }

    public boolean remove(final Camera3D camera) {
        return remove3DObject(camera);
    }

    /**
     * Not supported for this type of group.
     */
    @Override
    public void add(final int ix) {
        // Even though add is public, it throws for this type of group. The package-private
        // addInternal is the only way to add a shape by index.
        throw new UnsupportedOperationException(Messages.Shape3DGroup_errorAddingNotPersistentShape);
    }

    void addInternal(final int ix) {
        super.add(ix);
    }
    
    private void add3DObject(final Pure3DObject shape) {
        // A 3D object is appended and its group is set to this group. remove3DObject clears the
        // group only if the object was really in the list.
        shapes.add(shape);
        shape.setGroup(this);
    }

    private boolean remove3DObject(final Pure3DObject shape) {
        final boolean res = shapes.remove(shape);
        if (res) {
            shape.setGroup(null);
        }
        return res;
    }

    /**
     * Not supported for this type of group.
     */
    @Override
    public boolean remove(final int ix) {
        // Removal by index is silently refused here, returning false rather than throwing, which
        // is unlike add. Use removeInternal instead.
        return false;
    }
    
    boolean removeInternal(final int ix) {
        return super.remove(ix);
    }
    
    protected boolean isDrawNeeded(final boolean includeInvisible) {
        // A z scale of zero also suppresses drawing and 3D updates, not only a zero 2D scale.
        return super.isDrawNeeded(includeInvisible) && s3d.scalez != 0;
    }

    @Override
    public void draw(final Panel panel, final Graphics2D g, final AffineTransform beforeTransformation,
            final boolean includeInvisible) {
        if (!isDrawNeeded(includeInvisible)) {
            return;
        }
        // The 2D scales are the scales projected through the X and Y rotations. For example,
        // scalex 2 with rotationY at pi/3 gives 2·cos(pi/3) = 1.
        UtilitiesDrawing.preDraw(g, beforeTransformation, x, y, rotation, s3d.get2DScaleX(), s3d.get2DScaleY());
        drawChildren(panel, g, includeInvisible);
        onDraw(panel, g);
    }

    void update3D(final Panel panel, final boolean includeInvisible) {
        // Children are only updated when commands were posted, the group is drawable, and it is
        // not a replica. Replicas other than the origin skip their children.
        if (!s3d.postCommands(panel, includeInvisible) || !isDrawNeeded(includeInvisible) || !s3d.isDrawChildren3D()) {
            return;
        }
        // The list holds mixed objects, so each one is dispatched by type. Anything of another
        // type is skipped.
        for (final Object obj : shapes) {
            if(obj instanceof Shape) {
                ((Shape) obj).update3D(panel, includeInvisible);
            } else if (obj instanceof ReplicatedShape<?>) {
                ((ReplicatedShape<?>) obj).update3D(panel, includeInvisible);
            } else if (obj instanceof Pure3DObject) {
                ((Pure3DObject) obj).update3D(panel, includeInvisible);
            }
        }
    }
    
    @Override
    void refreshNonPublic3D() {
        super.refreshNonPublic3D();
        for (final Object obj : shapes) {
            if(obj instanceof Shape) {
                ((Shape) obj).refreshNonPublic3D();
            } else if (obj instanceof ReplicatedShape<?>) {
                ((ReplicatedShape<?>) obj).refreshNonPublic3D();
            } else if (obj instanceof Pure3DObject) {
                ((Pure3DObject) obj).refreshNonPublic3D();
            }
        }
    }

    public boolean onClickAt(final double x, final double y, final boolean includeInvisible) {
        if (!canHandleClick(includeInvisible)) {
            clickHandled = false;
            return false;
        }
        // The click is moved into the group's local coordinates using the same projected scales
        // that are used for drawing, so hit testing matches what is drawn.
        final double cx = UtilitiesDrawing.transformX(x, y, this.x, this.y, rotation, s3d.get2DScaleX());
        final double cy = UtilitiesDrawing.transformY(x, y, this.x, this.y, rotation, s3d.get2DScaleY());
        if (onClickChildren(includeInvisible, cx, cy)) {
            return true;
        } else if (clickHandled) {
            return onClick(x, y);
        }
        return false;
    }

    public boolean contains(final double x, final double y) {
        return containsInChildren(UtilitiesDrawing.transformX(x, y, this.x, this.y, rotation, s3d.get2DScaleX()),
            UtilitiesDrawing.transformY(x, y, this.x, this.y, rotation, s3d.get2DScaleY()));
    }

    public final Shape3DGroup clone() {
        return (Shape3DGroup)super.clone();
    }
    
    @Override
    protected Shape createClone(final ShapeGroup root) {
        final Shape3DGroup clone = (Shape3DGroup)super.createClone(root);
        // The clone gets its own support object bound to the clone. Sharing the source's support
        // object would route the clone's 3D changes to the original.
        clone.s3d = new Shape3DGroupSupport(clone, s3d);
        return clone;
    }

    void setReplicated(final Shape3DGroup root) {
        s3d.setReplicated(root);
    }

    public void setX(final double value) {
        s3d.setX(value);
    }

    public void setY(final double value) {
        s3d.setY(value);
    }

    public void setZ(final double value) {
        s3d.setZ(value);
    }

    public double getZ() {
        return s3d.z;
    }

    public void setPos(final double x, final double y) {
        s3d.setPos(x, y);
    }

    public void setPos(final double x, final double y, final double z) {
        s3d.setPos(x, y, z);
    }

    public void setScale(final double value) {
        s3d.setScale(value);
    }

    public void setScale(final double x, final double y) {
        s3d.setScale(x, y);
    }

    public void setScaleX(final double value) {
        s3d.setScaleX(value);
    }

    public void setScaleY(final double value) {
        s3d.setScaleY(value);
    }

    public void setScaleZ(final double value) {
        s3d.setScaleZ(value);
    }

    public double getScaleZ() {
        return s3d.scalez;
    }

    public void setRotation(final double value) {
        // The 2D rotation is the rotation around Z.
        setRotationZ(value);
    }

    public void setRotationZ(final double value) {
        s3d.setRotationZ(value);
    }

    public void setRotationY(final double value) {
        s3d.setRotationY(value);
    }
    
    public void setRotationX(final double value) {
        s3d.setRotationX(value);
    }
    
    @Override
    public double getRotation() {
        return super.getRotation();
    }
    
    public double getRotationZ() {
        return getRotation();
    }

    public double getRotationY() {
        return s3d.rotationY;
    }

    public double getRotationX() {
        return s3d.rotationX;
    }
    
    public double getZOffset() {
        return s3d.getZOffset();
    }
    
    /**
     * Set the visibility of this group.
     * 
     * @param value true if visible
     */
    public void setVisible(final boolean value) {
        s3d.setVisible(value);
    }

    void setGroup(final ShapeGroup group) {
        // The owner change is reported to the 3D support before the group field changes, so it
        // still sees the previous owner.
        s3d.processOwnerChange(getGroup(), group);
        super.setGroup(group);
    }
    
    @Override
    public void setContextReference_xjal(final Presentable presentable) {
    }

    @Override
    public Element3D_xjal get3DElement_xjal() {
        return s3d.element3D;
    }

    @Override
    public void set3DElement_xjal(final Element3D_xjal element3d) {
        s3d.setElement3D(element3d);
    }
    
    @Override
    Shape3DSupport<?> get3DSupport() {
        return s3d;
    }
}
