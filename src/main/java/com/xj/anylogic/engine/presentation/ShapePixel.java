package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.internal.presentation.UtilitiesDrawing;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;

/**
 * Image of point of defined color.
 *
 */
public class ShapePixel extends Shape {
    /**
     * A single colored point. It never takes part in hit testing.
     */
    private static final long serialVersionUID = 50219250939030889L;

    /**
     * Defaults to black. The constructor may set it to any Color, including null.
     */
    protected Color color = UtilitiesColor.BLACK;

    public ShapePixel() {
    }


    /**
     * Constructor.
     * @param ispublic if <code>true</code>, this shape is public.
     * @param x x-coordinate of shape.
     * @param y y-coordinate of shape.
     * @param color the color of the pixel.
     * @see #setColor(java.awt.Color)
     * @see #getColor()
     */
    public ShapePixel(boolean ispublic, double x, double y, Color color) {
        this.ispublic = ispublic;
        this.x = x;
        this.y = y;
        this.color = color;
    }


    /**
     * Sets color of the pixel.
     * @param color color of the pixel.
     * @see #getColor()
     */
    public void setColor(Color color) {
        this.color = color;
    }


    /**
     * Gets color of the pixel.
     * @see #setColor(java.awt.Color)
     * @return color of the pixel
     */
    public Color getColor() {
        return color;
    }


    /**
     * Does not handle clicks.
     *
     * @param x x-coordinate of mouse click.
     * @param y y-coordinate of mouse click.
     * @return always <code>false</code> since a pixel does not handle click.
     */
    public boolean onClickAt(double x, double y, boolean ignoreZOrder) {
        // A pixel never consumes a click, so clicks pass on to the shapes beneath it.
        return false;
    }


    /**
     * Always returns <code>false</code>.
     * @see #onClickAt(double, double, boolean)
     * @param x x-coordinate of the point
     * @param y y-coordinate of the point
     * @return <code>false</code> always.
     */
    public boolean contains(double x, double y) {
        return false;
    }


    /**
     * Draws colored point at (x,y) using scaled coordinate system.
     * @see #ShapePixel(boolean, double, double, java.awt.Color)
     * @see com.xj.anylogic.engine.internal.presentation.UtilitiesDrawing#drawPixel(com.xj.anylogic.engine.presentation.Panel,
     *                java.awt.Graphics2D, java.awt.geom.AffineTransform, double, double, java.awt.Color)
     */
    public void draw(Panel panel, Graphics2D g2, AffineTransform t, boolean updated) {
        if (!isDrawNeeded(updated)) return;
        // Only position and color are passed. Rotation and scale are not applied to a pixel.
        UtilitiesDrawing.drawPixel(panel, g2, t, this.x, this.y, this.color);
    }

    @Override
    public final ShapePixel clone() {
        // final: subclasses cannot change how a pixel is cloned.
        return (ShapePixel) super.clone();
    }
}
