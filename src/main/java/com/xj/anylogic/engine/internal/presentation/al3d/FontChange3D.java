/*
 * Command that gives a shape accessor a new Font and flatness value, both stored unchanged and
 * dispatched to World3D's FontChange3D overload.
 */
package com.xj.anylogic.engine.internal.presentation.al3d;

import com.xj.anylogic.engine.internal.presentation.Accessor3D_xjal;

import java.awt.Font;

public class FontChange3D extends ShapeCommand3D {

	public final Font font;
	public final double flatness;
	
	public FontChange3D(Accessor3D_xjal accessor, Font font, double flatness) {
		super(accessor);
		this.font = font;
		this.flatness = flatness;
	}
	
	@Override
	void execute(World3D world) {
		world.execute(this);
	}
}
