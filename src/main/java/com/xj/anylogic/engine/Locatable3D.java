package com.xj.anylogic.engine;

/**
 * Locatable that coincides with a point in 3-dimensional space.
 * 
 */
public 
interface Locatable3D extends Locatable2D {
    
    /**
     * Returns the <code>z</code> coordinate of the point
     */
    public double getZ();
    
    /**
     * Returns the Z offset of the point.
     */
    public double getZOffset();
}
