package com.xj.anylogic.engine.internal.presentation.al3d;

import com.xj.anylogic.engine.internal.presentation.Accessor3D_xjal;

public class WindowNavigationModeChange3D extends ShapeCommand3D {
	final public int mode;
	
	/**
	 * The mode integer is passed to the world unchanged.
	 */
	public WindowNavigationModeChange3D(Accessor3D_xjal shape, int mode) {
		super(shape);
		
		this.mode = mode;
	}
	
	@Override
	void execute(World3D world) {
		world.execute(this);
	}
}
