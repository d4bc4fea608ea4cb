/*
 * Extends a light change with a position and three attenuation factors, all stored as float.
 */
package com.xj.anylogic.engine.internal.presentation.al3d;

import com.xj.anylogic.engine.presentation.Light3D;

import java.awt.Color;

/**
 * Declares no execute of its own, and World3D has no overload for this class, so any
 * World3D.execute call given it resolves to the LightChange3D overload.
 */
public class PointLightChange3D extends LightChange3D {
    final public float x, y, z;
    final public float cAttenuation, lAttenuation, qAttenuation;

    public PointLightChange3D(final Light3D light, final Color ambientColor, final Color diffuseColor, final Color specularColor, final boolean enabled,
                              final float x, final float y, final float z, final float cAttenuation, final float lAttenuation, final float qAttenuation, final boolean shadowing) {
        super(light, ambientColor, diffuseColor, specularColor, enabled, shadowing);
        this.x = x;
        this.y = y;
        this.z = z;
        this.cAttenuation = cAttenuation;
        this.lAttenuation = lAttenuation;
        this.qAttenuation = qAttenuation;
    }
}
