package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.internal.presentation.UtilitiesDrawing;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;

/**
 * Represents a rounded rectangular shape described by position, size, radius, and color.
 */
public class ShapeRoundedRectangle extends ShapeRectangle {
	private static final long serialVersionUID = 4394714541615853260L;
	
	/**
	 * Radius of rounded corners of the rectangle.
	 */
	protected double radius = 10;

	/**
	 * Creates a rounded rectangular shape.
	 */
	public ShapeRoundedRectangle() {
		// The defaults give a 50 by 50 rectangle with a corner radius of 10.
		super();
	}

	/**
	 * Creates a rounded rectangular shape with the specified properties.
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
	 * @param _radius   radius of rounded corners of the rectangle
	 * @param _lineWid  outline width
	 * @param _lineStyle outline style
	 */
	public ShapeRoundedRectangle(boolean _ispublic, double _x, double _y, 
			double _angle, Color _lineCol, Color _fillCol, 
			double _width, double _height, double _radius, double _lineWid, int _lineStyle) {
		// The Color arguments are cast to Object so that the Object-typed constructor runs instead
		// of this one recursing.
		this(_ispublic, _x, _y, _angle, (Object) _lineCol, (Object) _fillCol, _width, _height, _radius, _lineWid, _lineStyle);
	}
	
	/**
	 * Creates a rounded rectangular shape with the specified properties.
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
	 * @param _radius   radius of rounded corners of the rectangle
	 * @param _lineWid  outline width
	 * @param _lineStyle outline style
	 */
	public ShapeRoundedRectangle(boolean _ispublic, double _x, double _y, 
			double _angle, Object _lineCol, Object _fillCol, 
			double _width, double _height, double _radius, double _lineWid, int _lineStyle) {
		// Fields are assigned directly, not through the parent constructor, so the radius is set
		// in the same place.
		super();
		ispublic=_ispublic;
		x=_x;
		y=_y;
    	rotation=_angle;
    	lineColor=_lineCol;
    	fillColor=_fillCol;
    	width=_width;
    	height=_height;
        radius = _radius;
        lineWidth=(float) _lineWid;
        lineStyle=_lineStyle;
	}
	
	/**
	 * Sets the radius of the shape corners.
	 * @param _radius radius of the shape rounded corners
	 */
	public void setRadius(double _radius) {
		radius = _radius;
	}
	
	/**
	 * Returns the radius of the shape rounded corners.
	 * @return radius of the shape rounded corners
	 */
	public double getRadius() {
		return radius;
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
		// The hit test uses the corner radius, so clicks in the cut-off corners miss.
		if ((clickHandled = UtilitiesDrawing.roundedRectangleContains(xt, yt, width, height, radius)))
			return onClick (xt, yt);
		else 
			return false;
	}
	
	/**
	 * Checks is RoundedRectangle contains point.
	 */
	@Override
	public boolean contains(double x, double y) {
		double xt = UtilitiesDrawing.transformX(x, y, this.x, this.y, rotation, scalex);
		double yt = UtilitiesDrawing.transformY(x, y, this.x, this.y, rotation, scaley);
		return UtilitiesDrawing.roundedRectangleContains(xt, yt, width, height, radius);
	}

	/**
	 * Draws the shape on the presentation panel canvas in accordance with composite properties 
	 * (x, y, scalex, scaley, rotation, color, visibility).
	 */
	@Override
	public void draw(Panel panel, Graphics2D g, AffineTransform saveTransform,
			boolean next) {
		
		if (!isDrawNeeded(next)) return;
		
		UtilitiesDrawing.drawRoundedRectangle(panel, g, saveTransform, x, y, rotation, scalex, scaley, 
				lineColor, fillColor, width, height, radius, lineWidth, lineStyle);
		
	}
	
	/**
	 * Returns the shape that is a copy of this shape.
	 * It takes all properties of this shape and uses them as the properties of new shape.
	 */
	@Override 
	public final ShapeRoundedRectangle clone() {
		// This method is final, so subclasses cannot change the copy type.
		return (ShapeRoundedRectangle) super.clone();
	}

}
