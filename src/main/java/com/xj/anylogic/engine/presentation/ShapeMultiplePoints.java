package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.Path2D;

/**
 * Shape which consists of set of points.
 */
public abstract class ShapeMultiplePoints extends ShapeLineFill implements Path2D {

    /**
     * Abstract base for shapes defined by point offsets from (x, y).
     */
    private static final long serialVersionUID = 1898241107462153550L;

    /**
     * Number of points.
     */
    protected int npoints = 3;

    /**
     * Array containing delta x of points relative to x, y coordinates of this shape.
     */
    protected double[] dx = new double[] {0.0, 50.0, 100.0};

    /**
     * y offsets, index-aligned with dx. The default three points form a 100-wide open "V".
     */
    protected double[] dy = new double[] {0.0, 50.0, 0.0};

    /**
     * If true shape is closed, i.e. a line segment connects last point with first one.
     */
    protected boolean closed = false;

    /**
     * Sets number of control points of this shape.
     * @param npoints number of points.
     * @see #getNPoints()
     * @see #setPoint(int, double, double)
     */
    public void setNPoints(int npoints) {
        // Growing keeps the existing offsets and pads new points with 0, so they sit at (x, y).
        // Shrinking only lowers npoints and keeps the arrays.
        this.npoints = npoints;
        if (this.npoints == dx.length) return;
        if (this.npoints > dx.length) {
            double[] ndx = new double[this.npoints];
            double[] ndy = new double[this.npoints];
            System.arraycopy(dx, 0, ndx, 0, dx.length);
            System.arraycopy(dy, 0, ndy, 0, dy.length);
            dx = ndx;
            dy = ndy;
        }
    }


    /**
     * num of points
     * @see #setNPoints(int)
     * @return number of points.
     */
    public int getNPoints() {
        return npoints;
    }


    /**
     * Sets the position of the i-th control point of this shape.
     * @param i index of point.
     * @param dx x coordinate of the point relative to x coordinate of this shape.
     * @param dy y coordinate of the point relative to y coordinate of this shape.
     * @see #getPointDx(int)
     * @see #getPointDy(int)
     */
    public void setPoint(int i, double dx, double dy) {
        // No bounds check against npoints. Only the array length limits i, and
        // ArrayIndexOutOfBoundsException is thrown past it.
        this.dx[i] = dx;
        this.dy[i] = dy;
    }


    /**
     * Sets the dx of the i-th point.
     * @param i index of point.
     * @param dx dx
     * @see #setPoint(int, double, double)
     * @see #getPointDx(int)
     * @see #getPointDy(int)
     */
    public void setPointDx(int i, double dx) {
        this.dx[i] = dx;
    }


    /**
     * Gets the x-coordinate of the i-th point.
     * @see #setPoint(int, double, double)
     * @see #setPointDx(int, double)
     * @see #getPointDy(int)
     * @param i point index.
     * @return dx coordinate of point.
     */
    public double getPointDx(int i) {
        return dx[i];
    }


    /**
     * Sets the dy of the i-th point.
     * @param i index.
     * @param dy dy
     * @see #setPoint(int, double, double)
     * @see #getPointDx(int)
     * @see #getPointDy(int)
     */
    public void setPointDy(int i, double dy) {
        this.dy[i] = dy;
    }


    /**
     * Gets the y-coordinate of the i-th point.
     * @param i param index.
     * @return dy coordinate of point.
     * @see #setPointDy(int, double)
     * @see #setPoint(int, double, double)
     * @see #getPointDx(int)
     */
    public double getPointDy(int i) {
        return dy[i];
    }


    /**
     * Switches between closed and not closed types of shape.
     * If a line is closed, the first and the last points of this line will be connected.
     * @param closed if <code>true</code> this shape is closed.
     * @see #isClosed()
     */
    public void setClosed(boolean closed) {
        this.closed = closed;
    }


    /**
     * Tells whether the shape is closed, i.e. connected from its last point to the first one.
     * @return <code>true</code> if shape is closed.
     * @see #setClosed(boolean)
     */
    public boolean isClosed() {
        return closed;
    }


    @Override
    protected Shape createClone(ShapeGroup sg) {
        // Deep-copies the point arrays so the clone and the original can be edited on their own.
        // The full arrays are copied, including any slots beyond npoints.
        ShapeMultiplePoints es = (ShapeMultiplePoints) super.createClone(sg);
        es.dx = new double[dx.length];
        System.arraycopy(dx, 0, es.dx, 0, dx.length);
        es.dy = new double[dy.length];
        System.arraycopy(dy, 0, es.dy, 0, dy.length);
        return es;
    }
}
