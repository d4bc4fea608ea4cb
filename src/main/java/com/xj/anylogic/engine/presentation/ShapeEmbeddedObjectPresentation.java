/*
 * Shows another ActiveObject's presentation as one shape inside its owner's presentation, in 2D
 * and, when showIn3D is set, in 3D. The shape and the embedded object point at each other through
 * setEmbeddedObject_xjal. Drawing, hit tests and clicks convert panel coordinates into the shape's
 * local frame and hand them to the embedded object. Position, scale, rotation, visibility and
 * group changes go through the Shape3DSupport helper, which also holds z, the z scale and the 3D
 * element.
 */
package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.ActiveObject;
import com.xj.anylogic.engine.Locatable3D;
import com.xj.anylogic.engine.Presentable;
import com.xj.anylogic.engine.internal.Messages;
import com.xj.anylogic.engine.internal.presentation.UtilitiesDrawing;
import com.xj.anylogic.engine.internal.presentation.WorldObject3D_xjal;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;

public class ShapeEmbeddedObjectPresentation extends Shape implements Locatable3D, WorldObject3D_xjal {

	private static final long serialVersionUID = -406130619750328026L;

	/**
	 * Transient, so it is not serialized; restoreOwner sets it again.
	 */
	private transient Presentable presentable;
	private ActiveObject embeddedObject;
	private Shape3DSupport<ShapeEmbeddedObjectPresentation> s3d;
	
	/**
	 * Fixed at construction; update3D does nothing when it is false.
	 */
	final boolean showIn3D;

	public ShapeEmbeddedObjectPresentation(Presentable presentable, boolean ispublic, double x, double y, double z, double rotation, boolean showIn3D, ActiveObject embeddedObject) {
		this.presentable = presentable;
		this.ispublic = ispublic;
		// Fields are assigned directly because s3d, which the setters use, is created only further
		// down.
		this.x = x;
		this.y = y;
		this.rotation = rotation;
		this.showIn3D = showIn3D;
		setEmbeddedObject_xjal(embeddedObject);
		this.s3d = new Shape3DSupport<ShapeEmbeddedObjectPresentation>(this);
		s3d.z = z;
	}

	@Override
	public Presentable getPresentable() {
		return this.presentable;
	}

	public ActiveObject getEmbeddedObject() {
		return this.embeddedObject;
	}

	/**
	 * Does nothing when the same object is passed again. The previous object's owner shape is
	 * cleared only if it still names this shape, so an object already moved to another shape keeps
	 * that link. Passing null detaches without attaching anything.
	 */
	public void setEmbeddedObject_xjal(ActiveObject embeddedObject) {
		if (this.embeddedObject == embeddedObject) {
			return;
		}
		ActiveObject prevEmbeddedObject = this.embeddedObject;
		this.embeddedObject = embeddedObject;
		if (prevEmbeddedObject != null && prevEmbeddedObject.getOwnerShape() == this) {
			prevEmbeddedObject.setOwnerShape_xjal(null);
		}
		if (this.embeddedObject != null) {
			this.embeddedObject.setOwnerShape_xjal(this);
		}
	}

	@Override
	public void restoreOwner(Object owner) {
		// A Presentable owner becomes this shape's presentable, and any other owner goes to the
		// superclass.
		if (owner instanceof Presentable) {
			this.presentable = (Presentable)owner;
		} else {
			super.restoreOwner(owner);
		}
	}

	@Override
	public void draw(Panel panel, Graphics2D g, AffineTransform transform, boolean checkVisible) {
		if (embeddedObject != null && isDrawNeeded(checkVisible)) {
			// preDraw applies the shape's position, rotation and scale to g, and the embedded
			// object then draws its presentation in that frame.
			UtilitiesDrawing.preDraw(g, transform, x, y, rotation, scalex, scaley);
			embeddedObject.drawPresentation(panel, g, true);
		}
	}

	@Override
	void update3D(Panel panel, boolean checkVisible) {
		if (!showIn3D) return;
		
		// 3D commands are posted even when the embedded object is null or drawing is not needed;
		// only the nested 3D presentation update depends on those checks.
		s3d.postCommands(panel, checkVisible);
		if (embeddedObject != null && isDrawNeeded(checkVisible) ) {
			PresentationUtils.update3DPresentation(embeddedObject, panel, true);
		}
	}

	@Override
	public boolean contains(double x0, double y0) {
		// With no embedded object there is nothing to hit.
		if (embeddedObject == null)  return false;
		double x = UtilitiesDrawing.transformX(x0, y0, this.x, this.y, this.rotation, this.scalex);
		double y = UtilitiesDrawing.transformY(x0, y0, this.x, this.y, this.rotation, this.scaley);
		
		return embeddedObject.presentationContains(x, y);		
	}

	@Override
	public boolean onClickAt(double x0, double y0, boolean checkHasListeners) {
		if (embeddedObject == null || !canHandleClick(checkHasListeners)) {
			clickHandled = false;
			return false;
		}
		
		final double x = UtilitiesDrawing.transformX(x0, y0, this.x, this.y, this.rotation, this.scalex);
		final double y = UtilitiesDrawing.transformY(x0, y0, this.x, this.y, this.rotation, this.scaley);
		
		// The return value is the embedded object's click result. clickHandled copies the flag of
		// the embedded object's persistent shape 0 when that shape is a ShapeGroup, and is false
		// otherwise.
		boolean result = embeddedObject.onClickPresentationAt(x, y, true);
		Object shape = embeddedObject.getPersistentShape(0); 
		clickHandled = (shape instanceof ShapeGroup) && ((ShapeGroup)shape).clickHandled;
		return result;
	}

	@Override
	public final Shape clone() {
		return super.clone();
	}

	@Override
	protected Shape createClone(ShapeGroup newRoot) {
		// Copying this shape through createClone is refused with an exception that names the shape
		// kind.
		throw new UnsupportedOperationException(String.format(Messages.Shape_cloneNotSupported,
				Messages.ShapeEmbeddedObjectPresentation_EmbeddedObjectPresentation));
	}

	/********************************************************************************************************************************
	 * Overrides for Locatable 3D
	 ********************************************************************************************************************************/

	@Override
	public void setX(double x) {
		// This setter and the position, scale, rotation and visibility setters below delegate to
		// s3d instead of writing fields here.
		s3d.setX(x);
	}

	@Override
	public void setY(double y) {
		s3d.setY(y);
	}

	public void setZ(double z) {
		s3d.setZ(z);
	}

	@Override
	public double getZ() {
		return s3d.z;
	}

	@Override
	public double getZOffset() {
		return s3d.getZOffset();
	}

	@Override
	public void setPos(double x, double y) {
		s3d.setPos(x, y);
	}

	public void setPos(double x, double y, double z) {
		s3d.setPos(x, y, z);
	}

	@Override
	public void setScale(double scale) {
		s3d.setScale(scale);
	}

	@Override
	public void setScale(double scalex, double scaley) {
		s3d.setScale(scalex, scaley);
	}

	@Override
	public void setScaleX(double scalex) {
		s3d.setScaleX(scalex);
	}

	@Override
	public void setScaleY(double scaley) {
		s3d.setScaleY(scaley);
	}

	public void setScaleZ(double scalez) {
		s3d.setScaleZ(scalez);
	}
	
	public double getScaleZ() {
		return s3d.scalez;
	}

	@Override
	public void setRotation(double rotation) {
		// The 2D rotation is stored in s3d as rotation around Z.
		s3d.setRotationZ(rotation);
	}

	@Override
	public void setVisible(boolean visible) {
		s3d.setVisible(visible);
	}

	@Override
	void setGroup(ShapeGroup newgroup) {
		// s3d is told of the change while getGroup still returns the old group, so this call must
		// come before super.setGroup.
		s3d.processOwnerChange(getGroup(), newgroup);
		super.setGroup(newgroup);
	}

	/********************************************************************************************************************************
	 * Implementation of WorldObject3D_xjal interface
	 ********************************************************************************************************************************/
	
	@Override
	public Element3D_xjal get3DElement_xjal() {
		return s3d.element3D;
	}

	@Override
	public void set3DElement_xjal(Element3D_xjal element3D) {
		s3d.setElement3D(element3D);
	}
	
	@Override
	Shape3DSupport<?> get3DSupport() {
		return s3d;
	}

	/**
	 * The context reference is ignored for this shape.
	 */
	@Override
	public void setContextReference_xjal(Presentable presentable) {
		// intentionally does nothing
	}

	public boolean isShowIn3D() {
		return showIn3D;
	}
	
}
