/*
 * Command that carries a new width and height for an image accessor. They are stored as floats
 * without checks and handed to World3D's ImageSizeChange3D overload.
 */
package com.xj.anylogic.engine.internal.presentation.al3d;

import com.xj.anylogic.engine.internal.presentation.Accessor3D_xjal;

public class ImageSizeChange3D extends ShapeCommand3D {
	public final float width;
	public final float height;
	
	public ImageSizeChange3D(final Accessor3D_xjal accessor, final float width, final float height) {
		super(accessor);
		
		this.width = width;
		this.height = height;
	}

	@Override
	void execute(final World3D world) {
		world.execute(this);
	}

}
