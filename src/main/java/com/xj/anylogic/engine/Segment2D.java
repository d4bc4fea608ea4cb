package com.xj.anylogic.engine;

/**
 * A segment in 2-dimensional space. The base point is defined
 * by its X and Y coordinate values, and the segment itself is
 * characterized by its DX and DY values -- deltas by which the
 * base point must be shifted to get the end point of the segment.  
 * 
 */
public
interface Segment2D extends Locatable2D {

    /**
     * Returns the <code>x</code> coordinate of the base point.
     */
    @Override
    public double getX();
    
    /**
     * Returns the <code>y</code> coordinate of the base point.
     */
    @Override
    public double getY();
    
    /**
     * Returns elongation of the segment along the axis OX
     */
    public double getDx();
    
    /**
     * Returns elongation of the segment along the axis OY
     */
    public double getDy();
    
    /**
     * Returns the <code>x</code> coordinate of the end point.
     */
    public double getEndX();
    
    /**
     * Returns the <code>y</code> coordinate of the end point.
     */
    public double getEndY();
}
