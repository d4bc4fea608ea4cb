package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.ActiveObjectCollection;
import com.xj.anylogic.engine.ActiveObjectList;
import com.xj.anylogic.engine.internal.Child;
import com.xj.anylogic.engine.internal.Messages;
import com.xj.anylogic.engine.internal.presentation.Accessor3D_xjal;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Abstract class for replicated/clone-able shape.
 *
 * @param <T>
 *            the class extended from {@link Shape}, which this class clones
 */
public abstract class ReplicatedShape<T extends Shape> implements Serializable, Cloneable, Child {

    private static final long serialVersionUID = -647106139538557935L;

    /**
     * The list of the replicated shapes.
     */
    ArrayList<T> shapes = new ArrayList<>();

    /**
     * The group which contains this replicated shape.
     */
    private transient ShapeGroup group;

    public int size() {
        return shapes.size();
    }

    public int indexOf(final T shape) {
        return shapes.indexOf(shape);
    }

    public T get(final int ix) {
        return shapes.get(ix);
    }

    /**
     * Specifies the number of shapes in the replicated shape. The shapes are
     * created and updated when
     * {@link #draw(Panel, Graphics2D, AffineTransform, boolean)} is called. The
     * shape creation is based on {@link #createShapeWithStaticProperties(int)}.
     * 
     * @return the number of shapes the replicated shape is consisted of
     */
    public abstract int getReplication();

    /**
     * Creates new shape based on the the parameters, which don't change during
     * the simulation.
     * 
     * @param index
     *            replication index for the shape
     * @return the new shape
     */
    public abstract T createShapeWithStaticProperties(int index);

    /**
     * Updates the parameters of the shape, which can change during the
     * simulation.
     * 
     * @param shape
     *            the shape to update parameters for
     * @param index
     *            the replication index of the shape
     */
    public void setShapeDynamicProperties(final T shape, final int index) {
    }

    void setGroup(final ShapeGroup group) {
        this.group = group;
        for (Shape shape : shapes) {
            shape.setGroup(group);
        }
    }

    /**
     * @return the group which contains this replicated shape.
     */
    public ShapeGroup getGroup() {
        return group;
    }

    boolean clickHandled;

    public boolean onClickAt(final double x, final double y, final boolean includeInvisible) {
        clickHandled = false;
        if (shapes.isEmpty()) {
            return false;
        }
        // Only the first element is examined, so every shape in the list is assumed to be of the
        // same kind as shapes.get(0).
        if (shapes.get(0) instanceof ShapeEmbeddedObjectPresentation) {
            final ActiveObjectCollection<?> rpls = ((ShapeEmbeddedObjectPresentation) shapes.get(0)).getEmbeddedObject()
                    .getReplicatedCollection();
            // For embedded objects whose replicated collection is not an ActiveObjectList, the
            // click goes to the shapes in list order, from first to last. Every other case walks
            // the list in reverse.
            if (rpls != null && !(rpls instanceof ActiveObjectList<?>)) {
                for (final Shape shape : shapes) {
                    boolean handled = shape.onClickAt(x, y, includeInvisible);
                    // The handled flag is collected from every shape that was asked, even when
                    // none of them returns true, so a group above can still react to a click that
                    // a child marked.
                    clickHandled |= shape.clickHandled;
                    if (handled) {
                        return true;
                    }
                }
                return false;
            }
        }
        // The list is walked last to first, so the shape drawn last, and therefore on top, gets
        // the click first.
        for (int i = shapes.size() - 1; i >= 0; --i) {
            T t = shapes.get(i);
            boolean handled = t.onClickAt(x, y, includeInvisible);
            clickHandled |= t.clickHandled;
            if (handled) {
                return true;
            }
        }
        return false;
    }

    public boolean contains(final double x, final double y) {
        // inverse order
        for (int i = shapes.size() - 1; i >= 0; --i) {
            if (shapes.get(i).contains(x, y)) {
                return true;
            }
        }
        return false;
    }

    public void draw(final Panel panel, final Graphics2D g, final AffineTransform transformation,
            final boolean includeInvisible) {
        final int count = createShapes();
        for (int i = 0; i < count; ++i) {
            final Shape shape = shapes.get(i);
            // The cast is unchecked, but it holds because createShapes only adds values returned
            // by createShapeWithStaticProperties.
            setShapeDynamicProperties((T) shape, i);
            shape.draw(panel, g, transformation, includeInvisible);
        }
    }

    void update3D(final Panel panel, final boolean includeInvisible) {
        if (shapes.isEmpty()) {
            return;
        }
        // If the first shape has no 3D accessor, none of the shapes are updated in 3D, because all
        // are assumed to be of the same kind.
        if (!(shapes.get(0) instanceof Accessor3D_xjal)) {
            return;
        }
        for (final Shape shape : shapes) {
            shape.update3D(panel, includeInvisible);
        }
    }

    void refreshNonPublic3D() {
        if (shapes.isEmpty()) {
            return;
        }
        // Only the first shape's ispublic is read. If it is public, non-public shapes further down
        // the list are not refreshed.
        if (shapes.get(0).ispublic) {
            return;
        }
        for (final Shape t : shapes) {
            t.refreshNonPublic3D();
        }
    }

    /**
     * Triggers creation of the shapes and adjusts the size of the list of
     * shapes accordingly.
     * 
     * @return the current size of the list of the shapes
     */
    public int createShapes() {
        // A replication of zero or less empties the list, and that value is returned as is. A
        // negative count therefore makes the loop in draw do nothing.
        final int count = getReplication();
        while (shapes.size() > count) {
            // Shapes are removed from the end of the list, so indices 0..count-1 keep their
            // shapes, and each removed shape is detached from the group.
            shapes.remove(shapes.size() - 1).setGroup(null);
        }
        ((ArrayList<T>) shapes).ensureCapacity(count);
        Shape3DGroup root = null;
        // The root is the existing first shape, so shapes added when the list grows, say from 3 to
        // 5, are tied to the same replication origin as the first three.
        if (!shapes.isEmpty() && shapes.get(0) instanceof Shape3DGroup) {
            root = (Shape3DGroup) shapes.get(0);
        }
        while (shapes.size() < count) {
            // The argument is the next free index, so each new shape is created with its final
            // position in the list.
            final T shape = createShapeWithStaticProperties(shapes.size());
            if (shape instanceof Shape3DGroup) {
                final Shape3DGroup t = (Shape3DGroup) shape;
                // When the list starts empty, the first new Shape3DGroup becomes the root. It then
                // marks itself as its own replication origin.
                if (root == null) {
                    root = t;
                }
                t.setReplicated(root);
            }
            ((ArrayList<T>) shapes).add(shape);
            shape.setGroup(group);
        }
        return count;
    }

    @Override
    public void restoreOwner(final Object owner) {
        // Owners of any other type are ignored, so group keeps its previous value.
        if (owner instanceof ShapeGroup) {
            group = (ShapeGroup)owner;
            for (final Shape shape : shapes) {
                shape.setGroup(group);
            }
            return;
        }
    }

    final ReplicatedShape<T> createClone(final ShapeGroup group) {
        ReplicatedShape<T> clone;
        try {
            // super.clone makes a shallow copy, so the shapes list must be replaced below or the
            // original and the clone would share it.
            clone = (ReplicatedShape<T>) super.clone();
        } catch (final CloneNotSupportedException e) {
            throw new RuntimeException(String.format(Messages.Shape_cloneNotSupported, getClass().getName()), e);
        }
        clone.group = group;
        clone.shapes = new ArrayList<>(shapes.size());
        for (final T t : shapes) {
            // Each shape is cloned with the clone's group, not with this replicated shape's group.
            clone.shapes.add((T) t
                    .createClone(clone.group));
        }
        return clone;
    }

    @Override
    public final ReplicatedShape<T> clone() {
        // The clone gets no owning group.
        return createClone(null);
    }
}
