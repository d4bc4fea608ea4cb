package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.Presentable;
import com.xj.anylogic.engine.internal.Child;
import com.xj.anylogic.engine.internal.Messages;
import com.xj.anylogic.engine.internal.Utils;
import com.xj.anylogic.engine.internal.presentation.UtilitiesDrawing;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Represents a group of shapes, that may also contain shape objects.
 * Consisting of {@link Shape} and {@link ReplicatedShape}
 */
public class ShapeGroup extends Shape implements Child {

	private static final long serialVersionUID = -7823786006829427094L;

	/**
	 * Not serialized; the owner restores it through restoreOwner after deserialization.
	 */
	transient Presentable presentable;

	/**
	 * Holds Shape, Integer (an index resolved through the presentable) and ReplicatedShape
	 * entries. List order is the drawing order, so later entries are painted over earlier ones.
	 */
	ArrayList<Object> shapes;

	/**
	 * Creates empty ShapeGroup in specified presentable
	 * @param presentable
	 */
	public ShapeGroup(Presentable presentable) {
		this.presentable = presentable;
		shapes = new ArrayList<>();
	}

	/**
	 * Creates  ShapeGroup in presentable at (x,y) at with rotation.
	 * @param presentable owner of group
	 * @param ispublic
	 * @param x
	 * @param y
	 * @param rotation
	 * @param objects varargs of {@link Object}, that must be of type {@link Shape}, {@link Integer} or {@link ReplicatedShape}
	 */
	public ShapeGroup(Presentable presentable, boolean ispublic, double x, double y, double rotation, Object... objects) {
		this.presentable = presentable;
		this.ispublic = ispublic;
		this.x = x;
		this.y = y;
		this.rotation = rotation;

		shapes = new ArrayList<>(objects.length);

		for (Object obj : objects) {
			if (obj instanceof Shape) {
				add((Shape) obj);
			} else if (obj instanceof Integer) {
				add((Integer) obj);
			} else if (obj instanceof ReplicatedShape) {
				add((ReplicatedShape<?>) obj);
			} else {
				// Camera3D and Light3D are rejected here. Any other type falls through without
				// being added.
				processChildInit(obj);
			}
		}
	}

	void processChildInit(Object obj) {
		if (obj instanceof Camera3D) {
			throw new IllegalArgumentException(Messages.ShapeGroup_errorAddingCamera3D);
		} else if (obj instanceof Light3D) {
			throw new IllegalArgumentException(Messages.ShapeGroup_errorAddingLight3D);
		}
	}

	/**
	 * Returns a list of objects in the group
	 * @return list of objects in the group , that must of type {@link Shape} or {@link Integer} or{@link ReplicatedShape}
	 */
	public ArrayList<Object> getShapes() {
		// This is the live list. Changes made through it skip the 2D/3D check and do not update
		// the child's group.
		return shapes;
	}

	/**
	 * Returns the number of shapes in this group
	 * @return the number of shapes in this group
	 */
	public int size() {
		return shapes.size();
	}

	/**
	 * Returns the shape with the specified index.
	 * @param index Shape index. If number of shapes in this group is n, then the value can be from 0 to n-1
	 * @return the shape or the index if it was added to ShapeGroup by means of {@link #add(int)}, the return value
	 * can be cast to {@link Shape} or either {@link Integer} or{@link ReplicatedShape}
	 */
	public Object get(int index) {
		return shapes.get(index);
	}

	/**
	 * Returns the index of the first occurrence of the specified value or -1 if no such occurrence found.
	 * @param value value to find
	 * @return the index of the first occurrence of the specified value or -1 if no such occurrence found.
	 */
	public int indexOf(Object value) {
		return shapes.indexOf(value);
	}

	/**
	 * Adds a shape to the group.
	 * @param shape shape to add
	 */
	public void add(Shape shape) {
		// The check runs before anything is changed, so a rejected shape is neither listed nor
		// given this group.
		Utils.checkGroup3D2D(shape, this, presentable);
		shapes.add(shape);
		shape.setGroup(this);
	}

	/**
	 * Adds a shape with specified index to the group.
	 * Only the index is stored; the shape is drawn and hit-tested through the presentable.
	 * @param shapeIndex shape index
	 */
	public void add(int shapeIndex) {
		// No check is done, and duplicates are allowed. remove(int) drops only the first matching
		// entry.
		shapes.add(shapeIndex);
	}

	/**
	 * Adds a replicated shape to the group
	 * @param replicatedShape {@link ReplicatedShape} to add
	 */
    public void add(ReplicatedShape<?> replicatedShape) {
		shapes.add(replicatedShape);
		replicatedShape.setGroup(this);
    }

	/**
	 * Removes a shape from the group.
	 * @param shape shape to remove
	 * @return {@code true} if a shape was actually removed
	 */
	public boolean remove(Shape shape) {
		boolean removed = shapes.remove(shape);
		if (removed) {
			shape.setGroup(null);
		}
		return removed;
	}

	/**
	 * Removes a shape with specified index from the group.
	 * @param shapeIndex shape index
	 * @return {@code true} if a shape was actually removed
	 */
	public boolean remove(int shapeIndex) {
		// An iterator is used because shapes.remove(int) would remove by position, not by stored
		// index value.
		for (Iterator<Object> it = shapes.iterator(); it.hasNext(); ) {
			Object shape = it.next();
			if (shape instanceof Integer && (Integer) shape == shapeIndex) {
				it.remove();
				return true;
			}
		}
		return false;
	}

	/**
	 * Removes a replicated shape from the group.
	 * @param replicatedShape {@link ReplicatedShape} to remove
	 * @return {@code true} if a shape was actually removed
	 */
	public boolean remove(ReplicatedShape<?> replicatedShape) {
		boolean removed = shapes.remove(replicatedShape);
		if (removed) {
			replicatedShape.setGroup(null);
		}
		return removed;
	}

	/**
	 * Removes all shapes from the group
	 */
	public void clear() {
		// The snapshot is taken before clearing, so the loop does not walk the list being emptied.
		// The group is already empty when each child is detached.
		Object[] shapesArray = shapes.toArray();
		shapes.clear();
		for (Object shape: shapesArray) {
			if (shape instanceof Shape) {
				((Shape) shape).setGroup(null);
			} else 	if (shape instanceof ReplicatedShape) {
				((ReplicatedShape<?>) shape).setGroup(null);
			}
		}

	}

	@Override
	public boolean onClickAt(double x, double y, boolean isDown) {
		if (!canHandleClick(isDown)) {
			clickHandled = false;
			return false;
		}

		// The point is converted into the group's local frame, which is the frame its children are
		// positioned in.
		double x1 = UtilitiesDrawing.transformX(x, y, this.x, this.y, rotation, scalex);
		double y1 = UtilitiesDrawing.transformY(x, y, this.x, this.y, rotation, scaley);

		if (onClickChildren(isDown, x1, y1)) {
			return true;
		}

		// clickHandled is true here only if some child was hit but did not consume the click. The
		// group's own onClick then gets the parent-frame coordinates, not the local ones.
		return clickHandled ? onClick(x, y) : false;
	}

	/**
	 * Children are tested from last to first, so the topmost drawn child gets the click first.
	 * clickHandled is reset and then accumulates across children that were hit.
	 */
	final boolean onClickChildren(boolean isDown, double x, double y) {
		clickHandled = false;
		for (int i = shapes.size() - 1; i >= 0; i--) {
			Object shape = shapes.get(i);
			if (shape instanceof Shape) {
				Shape shape2d = (Shape) shape;
				boolean nestedResult = shape2d.onClickAt(x, y, isDown);
				clickHandled |= shape2d.clickHandled;	
				if (nestedResult) {
					return true;
				}
			} else if (shape instanceof Integer) {
				if (presentable.onShapeClickAt((Integer) shape, x, y, isDown)) {
					clickHandled = true;
					return true;
				}
			} else if (shape instanceof ReplicatedShape) {
				ReplicatedShape<?> rs = (ReplicatedShape<?>)shape;
				boolean nestedResult = rs.onClickAt(x, y, isDown);
				clickHandled |= rs.clickHandled;
				if (nestedResult) {
					return true;
				}
			}
		}

		return false;
	}

	@Override
	public boolean contains(double x, double y) {
		double x1 = UtilitiesDrawing.transformX(x, y, this.x, this.y, rotation, scalex);
		double y1 = UtilitiesDrawing.transformY(x, y, this.x, this.y, rotation, scaley);
		return containsInChildren(x1, y1);
	}

	/**
	 * Same top-down order as clicks. Entries of other types never count as a hit.
	 */
	boolean containsInChildren(double x, double y) {
		for (int i = shapes.size() - 1; i >= 0; i--) {
			Object shape = shapes.get(i);
			if (shape instanceof Shape) {
				if (((Shape) shape).contains(x, y)) {
					return true;
				}
			} else if (shape instanceof Integer) {
				if (presentable.contains((Integer) shape, x, y)) {
					return true;
				}
			} else if (shape instanceof ReplicatedShape) {
				ReplicatedShape<?> rs = (ReplicatedShape<?>)shape;
				if (rs.contains(x, y)) {
					return true;
				}	
			}
		}
		return false;
	}

	@Override
	public void draw(Panel panel, Graphics2D g, AffineTransform rt, boolean isDown) {
		if (!isDrawNeeded(isDown)) {
			return;
		}

		// The group's translation, rotation and scale are applied to g, so children draw relative
		// to the group.
		UtilitiesDrawing.preDraw(g, rt, x, y, rotation, scalex, scaley);
		drawChildren(panel, g, isDown);
		onDraw(panel, g);
	}

	final void drawChildren(Panel panel, Graphics2D g, boolean isDown) {

		// This transform is captured after preDraw, so every child starts from the group frame
		// regardless of what earlier siblings left on g.
		AffineTransform rt = g.getTransform();
		for (Object shape : shapes) {
			if (shape instanceof Shape) {
				((Shape) shape).draw(panel, g, rt, isDown);
			} else if (shape instanceof Integer) {
				presentable.drawShape((Integer) shape, panel, g, rt, isDown);
			} else if (shape instanceof ReplicatedShape) {
				((ReplicatedShape<?>)shape).draw(panel, g, rt, isDown);
			} else if (shape instanceof Camera3D) {
				((Camera3D) shape).update();				
			}
		}

		// The group frame is restored so onDraw runs in group coordinates.
		g.setTransform(rt);
	}

	/**
	 * Called after the children are drawn; does nothing by default.
	 */
	public void onDraw(Panel panel, Graphics2D g) {
	}

	@Override
	public Presentable getPresentable() {
		return presentable;
	}

	@Override
	public void restoreOwner(Object object) {
		if (object instanceof Presentable) {
			presentable = (Presentable)object;
		} else {
			super.restoreOwner(object);
		}
	}

	@Override
	public ShapeGroup clone() {
		return (ShapeGroup) super.clone();
	}

	private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
		stream.defaultReadObject();
		// presentable is transient, so each child that tracks an owner is reattached to this group
		// after the default read.
		for (Object obj : shapes) {
			if (obj instanceof Child) {
				((Child) obj).restoreOwner(this);
			}
		}
    }

	@Override
	protected Shape createClone(ShapeGroup group) {
		ShapeGroup copy = (ShapeGroup)super.createClone(group);
		// The copy gets its own list, and children are cloned with the copy as their group.
		// Integer entries are copied as they are.
		copy.shapes = new ArrayList<>(shapes.size());
		for (Object obj: shapes) {
			if (obj instanceof Shape) {
				obj = ((Shape) obj).createClone(copy);
			} else if (obj instanceof ReplicatedShape) {
				obj = ((ReplicatedShape<?>)obj).createClone(copy);
			} else if (obj instanceof Pure3DObject) {
				// Pure3DObject entries require the copy to be a Shape3DGroup for this cast.
				obj = ((Pure3DObject) obj).createClone((Shape3DGroup)copy);
			}
	    	copy.shapes.add(obj);
	    }
		return copy;
	}
}
