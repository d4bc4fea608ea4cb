package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.Area2D;
import com.xj.anylogic.engine.internal.presentation.UtilitiesDrawing;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;

/**
 * Represents a rectangular shape described by position, size and color properties.
 */

public class ShapeRectangle extends ShapeLineFill implements Area2D {
	private static final long serialVersionUID = 273402989619174572L;
	
	/**
	 * Shape width.
	 */
	protected double width = 50;

	/**
	 * Shape height.
	 */
	protected double height = 50;
	

	/**
	 * Creates a rectangular shape.
	 */
	public ShapeRectangle() {
		// The defaults give a 50 by 50 rectangle.
		super();
	}

	/**
	 * Creates a rectangular shape with the specified properties.
	 * 
	 * @param _ispublic defines whether the shape is public
	 * @param _x        x-coordinate of the shape position
	 * @param _y        y-coordinate of the shape position
	 * @param _angle    angle that defines the shape rotation around
	 *                  the position
	 * @param _lineCol  outline color
	 * @param _fillCol  fill color
	 * @param _width    shape width
	 * @param _height   shape height
	 * @param _lineWid  outline width
	 * @param _lineStyle outline style
	 */
	public ShapeRectangle(boolean _ispublic, double _x, double _y, 
			double _angle, Color _lineCol, Color _fillCol, 
			double _width, double _height, double _lineWid,
			int _lineStyle) {
		// The Color arguments are cast to Object so that the general constructor runs instead of
		// this one recursing.
		this(_ispublic, _x, _y, _angle, (Object) _lineCol, (Object) _fillCol, _width, _height, _lineWid, _lineStyle);
	}

	/**
	 * Creates a rectangular shape with the specified properties.
	 * 
	 * @param _ispublic defines whether the shape is public
	 * @param _x        x-coordinate of the shape position
	 * @param _y        y-coordinate of the shape position
	 * @param _angle    angle that defines the shape rotation around
	 *                  the position
	 * @param _lineCol  outline color
	 * @param _fillCol  fill color
	 * @param _width    shape width
	 * @param _height   shape height
	 * @param _lineWid  outline width
	 * @param _lineStyle outline style
	 */
	public ShapeRectangle(boolean _ispublic, double _x, double _y, 
			double _angle, Object _lineCol, Object _fillCol, 
			double _width, double _height, double _lineWid,
			int _lineStyle) {
		super();
		// Fields are set after super() so that these values replace the defaults.
		ispublic=_ispublic;
		x=_x;
		y=_y;
    	rotation=_angle;
    	lineColor=_lineCol;
    	fillColor=_fillCol;
    	width=_width;
    	height=_height;
        // The line width is stored as a float, so the double argument loses precision.
        lineWidth=(float) _lineWid;
        lineStyle=_lineStyle;
	}

	/**
	 * Sets the width of the shape.
	 * @param _width new width of the shape 
	 */
	public void setWidth(double _width) {
        width=_width;
	}

	/**
	 * Returns the width of the shape.
	 * @return width of the shape 
	 */
	public double getWidth() {
        return width;
	}
	
	/**
	 * Sets the height of the shape.
	 * @param _height new height of the shape 
	 */
	public void setHeight(double _height) {
        height=_height;
	}

	/**
	 * Returns the height of the shape.
	 * @return height of the shape 
	 */
	public double getHeight() {
        return height;
	}
	
	/**
	 * Sets the width and height of the shape.
	 * @param _width new width of the shape 
	 * @param _height new height of the shape 
	 */
	public void setSize(double _width, double _height) {
        width=_width;
        height=_height;
	}
	
	/**
	 * Calls onClick if the shape can handle the click and the point lies over the shape.
	 * Returns true if the method performed click processing, false otherwise.
	 */
	@Override
	public boolean onClickAt(double x, double y, boolean exclusiveSession) {
		// clickHandled is reset so that a rejected click does not keep an earlier result.
		if (!canHandleClick(exclusiveSession)) {
			clickHandled = false;
			return false;
		}
		// check if point is located over instance
		double xt = UtilitiesDrawing.transformX(x, y, this.x, this.y, rotation, scalex);
		double yt = UtilitiesDrawing.transformY(x, y, this.x, this.y, rotation, scaley);
		// The assignment records the hit result even when the point misses, so clickHandled is
		// false then.
		if ((clickHandled = UtilitiesDrawing.rectangleContains(xt, yt, width, height)))
			return onClick (xt, yt);
		else 
			return false;
	}
	
	/**
	 * Checks if Rectangle contains point.
	 */
	@Override
	public boolean contains(double x, double y) {
		double xt = UtilitiesDrawing.transformX(x, y, this.x, this.y, rotation, scalex);
		double yt = UtilitiesDrawing.transformY(x, y, this.x, this.y, rotation, scaley);
		return UtilitiesDrawing.rectangleContains(xt, yt, width, height);
	}

	/**
	 * Draws the shape on the presentation panel canvas in accordance with composite properties 
	 * (x, y, scalex, scaley, rotation, color, visibility).
	 */
	@Override
	public void draw(Panel panel, Graphics2D g, AffineTransform saveTransform,
			boolean next) {
		
		// Nothing is drawn when isDrawNeeded reports the shape does not need redrawing.
		if (!isDrawNeeded(next)) return;
		
		UtilitiesDrawing.drawRectangle(panel, g, saveTransform, x, y, rotation, scalex, scaley, 
				lineColor, fillColor, width, height, lineWidth, lineStyle);
	}
	
	/**
	 * Returns the shape that is a copy of this shape.
	 * It takes all properties of this shape and uses them as the properties of new shape.
	 */
	@Override 
	public ShapeRectangle clone() {
		// The cast is safe because super.clone keeps the runtime class.
		return (ShapeRectangle) super.clone();
	}
	
}
