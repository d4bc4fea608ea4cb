package com.xj.anylogic.engine;

/**
 * A path in 3-dimensional space.
 * 
 */
public 
interface Path3D extends Path2D, Locatable3D {

    /**
     * Returns z-coordinate of the first point of the path
     */
    @Override
    public double getZ();
    
    /**
     * Returns z-coordinate of i-th point of the path,
     * relative to the first path point.
     *  
     *  @param i index of the path point
     */
    public double getPointDz(int i);
}
