/*
 * Command that pairs an accessor with a new group presentation, stored as newGroup and dispatched
 * to World3D's GroupChange3D overload.
 */
package com.xj.anylogic.engine.internal.presentation.al3d;

import com.xj.anylogic.engine.internal.presentation.Accessor3D_xjal;
import com.xj.anylogic.engine.presentation.Shape3DGroup;
import com.xj.anylogic.engine.presentation.ShapeEmbeddedObjectPresentation;

public class GroupChange3D extends ShapeCommand3D {
	
	public final Accessor3D_xjal newGroup;

	public GroupChange3D(Accessor3D_xjal accessor, Shape3DGroup group) {
		// Both public constructors cast their argument to Accessor3D_xjal, so an argument that
		// does not implement it fails at construction.
		this(accessor, (Accessor3D_xjal)group);
	}

	public GroupChange3D(Accessor3D_xjal accessor, ShapeEmbeddedObjectPresentation embeddedPresentation) {
		this(accessor, (Accessor3D_xjal)embeddedPresentation);
	}
	
	private GroupChange3D(Accessor3D_xjal accessor, Accessor3D_xjal presentation3D) {
		super(accessor);
		this.newGroup = presentation3D;
	}

	@Override
	void execute(World3D world) {
		world.execute(this);
	}
}
