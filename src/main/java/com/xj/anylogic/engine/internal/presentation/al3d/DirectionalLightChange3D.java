/*
 * Directional light command that adds angleX and angleZ to the base light colors and flags. The
 * constructor takes angleX first. Dispatch comes from LightChange3D's final execute.
 */
package com.xj.anylogic.engine.internal.presentation.al3d;

import com.xj.anylogic.engine.presentation.Light3D;

import java.awt.Color;

public class DirectionalLightChange3D extends LightChange3D {

	public final double angleZ;
	public final double angleX;
	
	public DirectionalLightChange3D(final Light3D accessor, final Color diffuseColor, final Color specularColor,
			final Color ambientColor, final boolean global, final double angleX, final double angleZ, final boolean enabled) {
		super(accessor, diffuseColor, specularColor, ambientColor, global, enabled);
		this.angleX = angleX;
		this.angleZ = angleZ;
	}
	
}
