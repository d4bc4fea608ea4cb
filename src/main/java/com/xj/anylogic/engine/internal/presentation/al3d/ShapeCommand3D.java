/*
 * Base for commands tied to one shape; it holds the shape, lets the reference be dropped, and
 * stops the command from updating the world once the shape is gone.
 */
package com.xj.anylogic.engine.internal.presentation.al3d;

import com.xj.anylogic.engine.internal.presentation.Accessor3D_xjal;

public abstract class ShapeCommand3D extends Command3D {

	private static final long serialVersionUID = -1619768594011182611L;

	private Accessor3D_xjal shape3D;
	
	ShapeCommand3D(Accessor3D_xjal shape3D) {
		this.shape3D = shape3D;
	}
	
	public Accessor3D_xjal getShape() {
		return shape3D;
	}
	
	/** Discards reference to the presentation element. */
	public void discard() {
		this.shape3D = null;
	}

	@Override
	public void updateWorld(World3D world) {
		// After discard(), or when built with a null shape, the inherited update is skipped
		// entirely.
		if (shape3D != null) {
			super.updateWorld(world);
		}
	}
}
