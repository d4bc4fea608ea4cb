package com.xj.anylogic.engine;

/**
 * A segment in 3-dimensional space. The base point is defined
 * by its X, Y and Z coordinate values, and the segment itself is
 * characterized by its DX, DY and DZ values -- deltas by which the
 * base point must be shifted to get the end point of the segment.
 * 
 */
public 
interface Segment3D extends Segment2D, Locatable3D {
    
    /**
     * Returns the <code>z</code> coordinate of the base point.
     */
    @Override
    public double getZ();
    
    /**
     * Returns elongation of the segment along the axis OZ
     */
    public double getDz();
    
    /**
     * Returns the <code>z</code> coordinate of the end point.
     */
    public double getEndZ();
}
