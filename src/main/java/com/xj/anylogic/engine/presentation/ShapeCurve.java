/*
 * A polyline shape whose points are drawn as a curve, with a flag choosing whether control points
 * are given by hand. Hit tests and clicks map panel coordinates into the shape's local frame and
 * test them with UtilitiesDrawing.curveContains. Drawing passes position, rotation, scale,
 * colours, points and the flag to UtilitiesDrawing.drawCurve.
 */
package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.internal.presentation.UtilitiesDrawing;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;

public class ShapeCurve extends ShapePolyLine {

    private static final long serialVersionUID = 5801072446732149500L;

    /**
     * Passed to drawCurve on every draw; it stays false unless a constructor or the setter sets
     * it.
     */
    private boolean manualControlPoints = false;

    public ShapeCurve() {
    }

    /**
     * Behaves like the newer Color constructor with manualControlPoints set to false.
     */
    @Deprecated
	public ShapeCurve(boolean ispublic, double x, double y, Color lineColor, Color fillColor, int npoints, double[] dx, double[] dy, boolean closed, double lineWidth, int lineStyle) {
        this(ispublic, x, y, (Object) lineColor, (Object) fillColor, 
        		npoints, false, dx, dy, closed, lineWidth, lineStyle);
    }
    public ShapeCurve(boolean ispublic, double x, double y, Color lineColor, Color fillColor, int npoints, boolean manualControlPoints, double[] dx, double[] dy, boolean closed, double lineWidth, int lineStyle) {
        // Casting the colours to Object selects the general constructor; with Color arguments this
        // call would name this same constructor.
        this(ispublic, x, y, (Object) lineColor, (Object) fillColor, 
        		npoints, manualControlPoints, dx, dy, closed, lineWidth, lineStyle);
    }
    /**
     * Assigns fields directly. lineWidth is narrowed to float, so precision beyond float range is
     * lost.
     */
    public ShapeCurve(boolean ispublic, double x, double y, Object lineColor, Object fillColor, int npoints, boolean manualControlPoints, double[] dx, double[] dy, boolean closed, double lineWidth, int lineStyle) {
        this.ispublic = ispublic;
        this.x = x;
        this.y = y;
        this.lineColor = lineColor;
        this.fillColor = fillColor;
        this.npoints = npoints;
        this.manualControlPoints = manualControlPoints;
        this.dx = dx;
        this.dy = dy;
        this.closed = closed;
        this.lineWidth = (float)lineWidth;
        this.lineStyle = lineStyle;
    }

    @Override
    public boolean onClickAt(double x0, double y0, boolean checkHasListeners) {
        // When canHandleClick refuses, clickHandled is reset so that an earlier hit does not
        // linger.
        if (!canHandleClick(checkHasListeners)) {
            clickHandled = false;
            return false;
        }

        // Removes position, rotation and scale so the click is tested in the same frame as dx and
        // dy; x uses scalex and y uses scaley.
        final double x = UtilitiesDrawing.transformX(x0, y0, this.x, this.y, this.rotation, this.scalex);
        final double y = UtilitiesDrawing.transformY(x0, y0, this.x, this.y, this.rotation, this.scaley);

        // check whether this shape is hit by a click
        clickHandled = UtilitiesDrawing.curveContains(x, y, npoints, dx, dy);
        if (clickHandled) {
            // onClick receives the local coordinates, not the panel ones passed in.
            return onClick(x, y);
        } else {
            return false;
        }
    }

    /**
     * Runs the same hit test as onClickAt without touching clickHandled or calling onClick.
     */
    @Override
    public boolean contains(double x0, double y0)
    {
        final double x = UtilitiesDrawing.transformX(x0, y0, this.x, this.y, this.rotation, this.scalex);
        final double y = UtilitiesDrawing.transformY(x0, y0, this.x, this.y, this.rotation, this.scaley);
        return UtilitiesDrawing.curveContains(x, y, npoints, dx, dy);
    }

    @Override
    public void draw(Panel panel, Graphics2D g, AffineTransform manualTransform, boolean checkVisible) {

        if (!isDrawNeeded(checkVisible)) {
            return;
        }

        UtilitiesDrawing.drawCurve(panel, g, manualTransform, x, y, rotation, scalex, scaley, 
                lineColor, fillColor, npoints, manualControlPoints, 
                dx, dy, closed, lineWidth, lineStyle);
    }

    public boolean isManualControlPoints() {
        return manualControlPoints;
    }

    public void setManualControlPoints(boolean manualControlPoints) {
        this.manualControlPoints = manualControlPoints;
    }

    /**
     * This override and the four after it only delegate to ShapePolyLine unchanged.
     */
    @Override
    public double getPointDx(int index) {
        return super.getPointDx(index);
    }

    @Override
    public double getPointDy(int index) {
        return super.getPointDy(index);
    }

    @Override
    public void setPointDx(int index, double ndx) {
        super.setPointDx(index, ndx);
    }

    @Override
    public void setPointDy(int index, double ndy) {
        super.setPointDy(index, ndy);
    }

    @Override
    public void setPoint(int index, double ndx, double ndy) {
        super.setPoint(index, ndx, ndy);
    }

    /**
     * Narrows the return type by casting the result of the superclass clone.
     */
    @Override
    public final ShapeCurve clone() {
        return (ShapeCurve) super.clone();
    }

}
