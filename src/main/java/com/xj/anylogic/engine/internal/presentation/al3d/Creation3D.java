/*
 * Command that creates the shape for an accessor and bundles further commands in initialization.
 * The varargs array is stored as given and may be empty.
 */
package com.xj.anylogic.engine.internal.presentation.al3d;

import com.xj.anylogic.engine.internal.presentation.Accessor3D_xjal;

public class Creation3D extends ShapeCommand3D {
	
	private static final long serialVersionUID = -3704149210655828907L;
	
	public final Command3D[] initialization;
	
	public Creation3D(final Accessor3D_xjal accessor, final Command3D... initialization) {
		super(accessor);
		this.initialization = initialization;
	}
	
	@Override
	void execute(final World3D world) {
		world.execute(this);
	}
}
