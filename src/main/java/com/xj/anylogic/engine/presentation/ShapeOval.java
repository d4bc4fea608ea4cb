package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.internal.presentation.UtilitiesDrawing;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;

/**
 * Oval shape.
 *
 */
public class ShapeOval extends ShapeLineFill {
    /**
     * An ellipse centered at (x, y), with separate radii along the local x and y axes.
     */
    private static final long serialVersionUID = -5229880724546087559L;

    /**
     * Oval radius x.
     */
    protected double radiusX = 50;

    /**
     * Oval radius y.
     */
    protected double radiusY = 50;


    public ShapeOval() {
    }


    /**
     * Creates oval.
     * @param ispublic if <code>true</code>, this shape is public
     * @param x x-coordinate of the center
     * @param y y-coordinate of the center
     * @param rotation rotation angle
     * @param lineColor border color
     * @param fillColor fill color
     * @param radiusX radius x
     * @param radiusY radius y
     * @param lineWidth border width
     * @param lineStyle line style
     */
    public ShapeOval(boolean ispublic, double x, double y, double rotation,
                     Color lineColor,
                     Color fillColor,
                     double radiusX, double radiusY, double lineWidth, int lineStyle) {
        // The casts send this call to the Object-typed constructor below instead of calling
        // itself.
        this(ispublic, x, y, rotation, (Object)lineColor, (Object)fillColor, radiusX, radiusY, lineWidth, lineStyle);
    }

    /**
     * Colors are stored as Object, so values other than java.awt.Color can be passed through to
     * drawing.
     */
    public ShapeOval(boolean ispublic, double x, double y, double rotation,
                     Object lineColor, Object fillColor,
                     double radiusX, double radiusY, double lineWidth, int lineStyle) {
        this.ispublic = ispublic;
        this.x = x;
        this.y = y;
        this.rotation = rotation;
        this.lineColor = lineColor;
        this.fillColor = fillColor;
        this.radiusX = radiusX;
        this.radiusY = radiusY;
        // lineWidth is stored as a float, so precision beyond float is lost.
        this.lineWidth = (float) lineWidth;
        this.lineStyle = lineStyle;
    }


    /**
     * Sets radiusX for this shape.
     * @param radiusX radiusX in pixels.
     * @see #getRadiusX()
     * @see #setRadius(double)
     * @see #getRadiusY()
     * @see #setRadiusY(double)
     */
    public void setRadiusX(double radiusX) {
        this.radiusX = radiusX;
    }


    /**
     * Gets radiusX of this shape.
     * @see #setRadiusX(double)
     * @see #setRadius(double)
     * @return this shape's radiusX.
     */
    public double getRadiusX() {
        return radiusX;
    }


    /**
     * Sets both radiusX and radiusY for this shape.
     * @param radius radius in pixels.
     * @see #getRadiusX()
     * @see #setRadiusX(double)
     * @see #setRadiusY(double)
     * @see #getRadiusY()
     */
    public void setRadius(double radius) {
        this.radiusX = radius;
        this.radiusY = radius;
    }


    /**
     * Sets radius_y for this shape.
     * @param radiusY radius in pixels.
     * @see #setRadiusX(double)
     * @see #getRadiusX()
     * @see #getRadiusY()
     */
    public void setRadiusY(double radiusY) {
        this.radiusY = radiusY;
    }


    /**
     * Gets radius_y of this shape.
     * @see #getRadiusX()
     * @see #setRadiusX(double)
     * @see #setRadius(double)
     * @see #setRadiusY(double)
     * @return this shape's radiusY.
     */
    public double getRadiusY() {
        return radiusY;
    }


    /**
     * <p>If user clicks on this shape this method executes.</p>
     * <p>In practice you might use x,y coordinates of click to determine exact point which was clicked.</p>
     * @param x x relative to animation coordinate of mouse click.
     * @param y y relative to animation coordinate of mouse click.
     * @return <code>true</code> if you consumes click event(that is you don't want other shapes to handle it).
     */
    public boolean onClickAt(double x, double y, boolean ignoreZOrder) {
        // When the shape cannot take the click, clickHandled is reset so no stale true remains
        // from an earlier click.
        if (!canHandleClick(ignoreZOrder)) {
            clickHandled = false;
            return false;
        }
        // The click is mapped into the shape's local frame (translation, rotation, scale). The
        // containment test and onClick then work in local coordinates.
        double px = UtilitiesDrawing.transformX(x, y, this.x, this.y, rotation, scalex);
        double py = UtilitiesDrawing.transformY(x, y, this.x, this.y, rotation, scaley);
        clickHandled = UtilitiesDrawing.ovalContains(px, py, radiusX, radiusY);
        if (clickHandled) {
            // onClick receives the local, transformed point, not the original click coordinates.
            return onClick(px, py);
        } else {
            return false;
        }
    }


    /**
     * Returns <code>true</code> if (x,y) belongs to this shape.
     * The point is transformed into the coordinate system of this shape
     * (position, rotation and scale) before the check.
     * @param x x-coordinate of the point
     * @param y y-coordinate of the point
     * @return <code>true</code> if point belongs to shape.
     */
    public boolean contains(double x, double y) {
        // Same test as onClickAt, but without the z-order check and without a side effect on
        // clickHandled.
        return UtilitiesDrawing.ovalContains(UtilitiesDrawing.transformX(x, y, this.x, this.y, rotation, scalex),
                UtilitiesDrawing.transformY(x, y, this.x, this.y, rotation, scaley),
                radiusX, radiusY);
    }


    /**
     * Draws oval at its position and orientation using shape scale coordinate system.
     * @param panel animation panel, as source of transformation matrix.
     * @param g2 graphic 2d.
     * @param t Affine transformation for this shape.
     * @param updated passed to {@link #isDrawNeeded(boolean)} to decide whether drawing is needed.
     * @see #ShapeOval(boolean, double, double, double, java.awt.Color, java.awt.Color, double, double, double, int)
     * @see com.xj.anylogic.engine.internal.presentation.UtilitiesDrawing#drawOval
     */
    public void draw(Panel panel, Graphics2D g2, AffineTransform t, boolean updated) {
        // Skips all drawing when isDrawNeeded says no redraw is due.
        if (!isDrawNeeded(updated)) return;
        UtilitiesDrawing.drawOval(panel, g2, t, x, y, rotation, scalex, scaley,
                lineColor, fillColor, radiusX, radiusY, lineWidth, lineStyle);
    }

    @Override
    public ShapeOval clone() {
        return (ShapeOval) super.clone();
    }
}
