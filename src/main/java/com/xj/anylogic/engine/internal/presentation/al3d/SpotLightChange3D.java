/*
 * Adds direction angles, a cut-off angle and a drop-off rate to a point light change, and like its
 * parent it resolves to World3D's LightChange3D overload.
 */
package com.xj.anylogic.engine.internal.presentation.al3d;

import com.xj.anylogic.engine.presentation.Light3D;

import java.awt.Color;

public class SpotLightChange3D extends PointLightChange3D {
    /**
     * The angles are kept as double, while the position and cone values are float.
     */
    final public double angleZ, angleX;
    final public float cutOffAngle, dropOffRate;

    public SpotLightChange3D(final Light3D light, final Color ambientColor, final Color diffuseColor, final Color specularColor, final boolean enabled,
                             final float x, final float y, final float z, final double angleX, final double angleZ, final float cutOffAngle, final float dropOffRate,
                             final float cAttenuation, final float lAttenuation, final float qAttenuation, final boolean shadowing) {
        // The constructor takes angleX before angleZ and puts the attenuation factors after the
        // cone values, so positional calls must follow this order, not the superclass's.
        super(light, ambientColor, diffuseColor, specularColor, enabled, x, y, z, cAttenuation, lAttenuation, qAttenuation, shadowing);
        this.angleX = angleX;
        this.angleZ = angleZ;
        this.cutOffAngle = cutOffAngle;
        this.dropOffRate = dropOffRate;
    }
}
