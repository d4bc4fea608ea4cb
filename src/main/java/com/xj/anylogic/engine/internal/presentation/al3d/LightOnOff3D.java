/*
 * Command that switches a Light3D on or off through enabled, without carrying colors. execute is
 * final.
 */
package com.xj.anylogic.engine.internal.presentation.al3d;

import com.xj.anylogic.engine.presentation.Light3D;

public class LightOnOff3D extends ShapeCommand3D {
	public final boolean enabled;
		 
	public LightOnOff3D(Light3D accessor, boolean enabled) {
		super(accessor);

	 	this.enabled = enabled;
	}

	@Override
	final void execute(World3D world) {
		world.execute(this);
	}
}
