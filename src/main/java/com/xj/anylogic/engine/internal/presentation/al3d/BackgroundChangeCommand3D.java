/*
 * Scene-wide command, tied to no shape accessor, that carries a new background color to World3D.
 */
package com.xj.anylogic.engine.internal.presentation.al3d;

import java.awt.Color;

public class BackgroundChangeCommand3D extends Command3D {

	public final Color backgroundColor;
	
	public BackgroundChangeCommand3D(Color backgroundColor) {
		this.backgroundColor = backgroundColor;
	}
	
	@Override
	void execute(World3D world) {
		world.execute(this);
	}
}
