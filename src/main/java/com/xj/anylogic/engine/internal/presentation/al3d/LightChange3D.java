/*
 * Abstract base for light commands on a Light3D accessor. execute is final, so every light
 * subclass reaches World3D's LightChange3D overload.
 */
package com.xj.anylogic.engine.internal.presentation.al3d;

import com.xj.anylogic.engine.presentation.Light3D;

import java.awt.Color;

public abstract class LightChange3D extends ShapeCommand3D {
	
	public final Color diffuseColor;
	public final Color specularColor;
	public final Color ambientColor;
	public final boolean global;
	public final boolean enabled;
	
	public LightChange3D(final Light3D accessor, final Color diffuseColor, final Color specularColor,
			final Color ambientColor, final boolean global, final boolean enabled) {
		super(accessor);
		// Null colors become Color.BLACK, so these three fields are never null.
		this.diffuseColor = diffuseColor != null ? diffuseColor : Color.BLACK;
		this.specularColor = specularColor != null ? specularColor : Color.BLACK;
		this.ambientColor = ambientColor != null ? ambientColor : Color.BLACK;
		this.global = global;
		this.enabled = enabled;
	}

	@Override
	final void execute(World3D world) {
		world.execute(this);
	}
}
