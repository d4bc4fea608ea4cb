/*
 * Ambient light variant of LightChange3D that adds no fields. Its colors and flags go unchanged to
 * the base constructor, which replaces null colors with black.
 */
package com.xj.anylogic.engine.internal.presentation.al3d;

import com.xj.anylogic.engine.presentation.Light3D;

import java.awt.Color;

public class AmbientLightChange3D extends LightChange3D {

	public AmbientLightChange3D(final Light3D accessor, final Color diffuseColor, final Color specularColor,
			final Color ambientColor, final boolean global, final boolean enabled) {
		super(accessor, diffuseColor, specularColor, ambientColor, global, enabled);
	}
}
