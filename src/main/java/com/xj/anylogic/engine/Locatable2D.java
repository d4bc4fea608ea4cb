package com.xj.anylogic.engine;

/**
 * A locatable that coincides with a point in 2-dimensional space 
 * 
 */
public 
interface Locatable2D {
    
    /**
     * Returns the <code>x</code> coordinate of the point
     */
    public double getX();
    /**
     * Returns the <code>y</code> coordinate of the point
     */
    public double getY();
}
