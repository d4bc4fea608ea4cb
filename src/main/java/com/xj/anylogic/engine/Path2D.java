package com.xj.anylogic.engine;

/**
 * A path in 2-dimensional space. 
 * 
 */
public 
interface Path2D extends Locatable2D {

    /**
     * Returns <code>x</code> coordinate of the first point of the path
     */
    @Override
    public double getX();

    /**
     * Returns <code>y</code> coordinate of the first point of the path
     */
    @Override
    public double getY();
    
    /**
     * Returns the number of points on the path.
     * 
     *  @return the total number of points on the path
     */
    public int getNPoints();
    
    /**
     * Returns x-coordinate of i-th point of the path,
     * relative to the first path point.
     *  
     *  @param i index of the path point
     */
    public double getPointDx(int i);
    
    /**
     * Returns y-coordinate of i-th point of the path,
     * relative to the first path point.
     *  
     *  @param i index of the path point
     */
    public double getPointDy(int i);
}
