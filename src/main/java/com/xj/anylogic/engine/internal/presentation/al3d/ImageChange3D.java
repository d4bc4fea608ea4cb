/*
 * Command that gives an image accessor a new image source. imagePath is typed Object and stored as
 * given for World3D to interpret.
 */
package com.xj.anylogic.engine.internal.presentation.al3d;

import com.xj.anylogic.engine.internal.presentation.Accessor3D_xjal;

public class ImageChange3D extends ShapeCommand3D {

	public final Object imagePath;
	
	public ImageChange3D( final Accessor3D_xjal accessor, final Object imagePath) {
		super(accessor);
		this.imagePath = imagePath;
	}
	@Override
	void execute(final World3D world) {
		world.execute(this);
	}

}
