package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.ActiveObject;
import com.xj.anylogic.engine.Presentable;
import com.xj.anylogic.engine.internal.Messages;

import java.util.ArrayList;

/**
 * <p>Group for top-level presentation embedded into owner.</p> 
 * 
 * <p>The engine wraps an instance of this class into a {@link ShapeEmbeddedObjectPresentation}
 * for your agent's embedded object.</p>
 * 
 * <p>Not to be extended in user code.</p> 
 *
 */
public class ShapeTopLevelPresentationGroup extends Shape3DGroup {
	
	private static final long serialVersionUID = -5725917056554505864L;
	
	private ShapeEmbeddedObjectPresentation owner;

	private final Configuration3D configuration3D;

	public ShapeTopLevelPresentationGroup(Presentable presentable, boolean present, double x, double y, double rotationX, double rotationZ, Object... shapes) {
		super(presentable, present, x, y, rotationX, rotationZ, shapes);
		// Only an ActiveObject has an owner shape and a 3D configuration; for other presentables
		// configuration3D stays null.
		if (presentable instanceof ActiveObject) {
			owner = ((ActiveObject)presentable).getOwnerShape();
			configuration3D = new Configuration3D(this);
		} else {
			configuration3D = null;
		}
	}
	
	@Override
	public void add(int shape) {
		super.addInternal(shape);
	}

	@Override
	public boolean remove(int shape) {
		return super.removeInternal(shape);
	}

	@Override
	public ArrayList<Object> getShapes() {
		return super.getShapes();
	}

	@Override
	void setGroup(ShapeGroup shapeGroup) {
		// A top-level group must not be placed inside another group; it is only ever wrapped by an
		// embedded object presentation.
		throw new UnsupportedOperationException(String.format(Messages.ShapeTopLevelPresentationGroup_errorAddingTopLevelGroup, ShapeEmbeddedObjectPresentation.class.getSimpleName()));
	}

	/**
	 * Returns the embedded object presentation that contains this group.
	 * @return the embedded object presentation that contains this group
	 */
	public ShapeEmbeddedObjectPresentation getOwner() {
		return owner;
	}

	/**
	 * Returns the configuration 3D object for the owner embedded presentation.
	 * Tip: use this configuration 3D object to configure light, background and ground for
	 * the current embedded object presentation, regardless of diagram elements.
	 * 
	 * @return the configuration 3D object
	 */
	public Configuration3D getConfiguration3D() {
		return configuration3D;
	}
	
	@Override
	void update3D(Panel panel, boolean added) {
		// This guard is needed because configuration3D is null when the presentable is not an
		// ActiveObject; the child shapes are updated either way.
		if (presentable instanceof ActiveObject) {
			configuration3D.update3D(panel, added);
		}
		super.update3D(panel, added);
	}	

	////////////////////////////////////////////////////////////////////
	/*
	 * xjal methods
	 */
	
	/**
	 * Note: for AnyLogic internal use only. Used when embedded object presentation changed its owner. 
	 */
	public void setOwner_xjal(ShapeEmbeddedObjectPresentation newOwner) {
		if (owner == newOwner)
			return;
		// Re-owning is allowed only for ActiveObject presentables; the same owner returns early
		// before this check.
		if (!(presentable instanceof ActiveObject))
			throw new RuntimeException(Messages.ShapeTopLevelPresentationGroup_errorEmbeddingPresentation);
		// s3d is told about the change before owner is replaced, so it still receives the old
		// owner.
		s3d.processOwnerChange(owner, newOwner);
		owner = newOwner; 
	}
}
