package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.Segment2D;
import com.xj.anylogic.engine.internal.presentation.UtilitiesDrawing;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;

/**
 * Class ShapeLine represents a line segment with given color, width, length and dash type. 
 */
public class ShapeLine extends Shape implements Segment2D {

	private static final long serialVersionUID = 1474417084060224451L;

	/**
	 * Color can by an instance of {@link Color} or {@link Texture}
	 */
	protected Object color;
	
	/**
	 * Length of shape on ox axis (displayed at 100% scale) if displayed at 0 rotation.
	 */
	protected double dx;
	
	/**
	 * Length of shape on oy axis (displayed at 100% scale) if displayed at 0 rotation.
	 */
	protected double dy;
	
	/**
	 * Line width
	 */
	protected float width;
	
	/**
	 * Line style (simple, dash or dot)
	 */
	protected int style;

	/**
	 * Creates new black simple line of width 1 with dx = dy = 50
	 */
	public ShapeLine() {
		// dx = dy = 50 gives a 45-degree line of length about 70.7.
		color = UtilitiesColor.BLACK;
		dx = 50;
		dy = 50;
		width = 1;
		style = 0;
	}

	/**
	 * Creates new line with specified parameters.
	 * @param ispublic public flag
	 * @param x x-point coordinate
	 * @param y y-point coordinate
	 * @param color line color
	 * @param dx delta x
	 * @param dy delta y
	 * @param width line width
	 * @param style line style
	 */
	public ShapeLine(boolean ispublic, double x, double y, Color color, double dx, double dy, double width, int style) {
		// The cast selects the Object constructor. Without it, this call would resolve to this
		// same constructor.
		this(ispublic, x, y, (Object)color, dx, dy, width, style);
	}

	/**
	 * Creates new line with specified parameters.
	 * @param ispublic public flag
	 * @param x x-point coordinate
	 * @param y y-point coordinate
	 * @param color line color or texture 
	 * @param dx delta x
	 * @param dy delta y
	 * @param width line width
	 * @param style line style
	 */
	public ShapeLine(boolean ispublic, double x, double y, Object color, double dx, double dy, double width, int style) {
		this.ispublic = ispublic;
		this.x = x;
		this.y = y;
		this.color = color;
		this.dx = dx;
		this.dy = dy;
		// Stored as float, so precision beyond float is lost.
		this.width = (float)width;
		this.style = style;
	}

	/**
	 * Sets line color.
	 * @param color color
	 */
	public void setColor(Color color) {
		// Only a Color can be set here; there is no setter taking a Texture.
		this.color = color;		
	}

	/**
	 * Returns color if it is used.
	 * @return line color
	 */
	public Color getColor() {
		// Returns null when a Texture or nothing is held.
		return color instanceof Color ? (Color) color : null;
	}
	
	/**
	 * Returns texture if it is used.
	 * @return line texture
	 */
	public Texture getTexture() {
		return color instanceof Texture ? (Texture) color : null;
	}
	
	/**
	 * Sets delta x, end - start.x
	 * @param dx delta x
	 */
	public void setDx(double dx) {
		this.dx = dx;
	}
	
	/**
	 * Returns delta x, end - start.x
	 * @return delta x
	 */
	@Override
	public double getDx() {
		return dx;
	}

	/**
	 * Sets delta y, end - start.y
	 * @param dy delta y
	 */
	public void setDy(double dy) {
		this.dy = dy;
	}
	
	/**
	 * Returns delta y, end - start.y
	 * @return delta y
	 */
	@Override
	public double getDy() {
		return dy;
	}
	
	/**
	 * Sets the x-coordinate of the end point of the line.
	 * @param endx x-coordinate of the end point of the line
	 */
	public void setEndX(double endx) {
		// The end is kept as an offset from the current x. With x=10, setEndX(60) gives dx=50;
		// moving x to 20 then puts the end at 70.
		dx = endx - x;
	}
	
	/**
	 * Returns the x-coordinate of the end point of the line.
	 * @return x-coordinate of the end point of the line
	 */
	@Override
	public double getEndX() {
		return x + dx;
	}
	
	/**
	 * Sets the y-coordinate of the end point of the line.
	 * @param endy the y-coordinate of the end point of the line
	 */
	public void setEndY(double endy) {
		dy = endy - y;
	}

	/**
	 * Returns the y-coordinate of the end point of the line.
	 * @return the y-coordinate of the end point of the line
	 */
	@Override
	public double getEndY() {
		return y + dy;
	}

	/**
	 * Returns the length of line segment.
	 * @return the length of line segment
	 */
	public double getLength() {
		// Unscaled length: dx=3, dy=4 gives 5. Rotation and scalex/scaley are not applied.
		return Math.sqrt(dx*dx + dy*dy);
	}
	
	/**
	 * Sets line width.
	 * @param linewidth line width in pixels
	 */
	public void setLineWidth(double linewidth) {
		// No sign check is done here, unlike ShapeLineFill.setLineWidth.
		this.width = (float)linewidth;
	}
	
	/**
	 * Returns line width.
	 * @return line width in pixels
	 */
	public double getLineWidth() {
		return width;
	}

	/**
	 * Sets line style. Can be solid, dot or dash.
	 * @param linestyle line style
	 * @see UtilitiesColor#LINE_STYLE_SOLID
	 * @see UtilitiesColor#LINE_STYLE_DOT
	 * @see UtilitiesColor#LINE_STYLE_DASH
	 */
	public void setLineStyle(int linestyle) {
		this.style = linestyle;
	}
	
	/**
	 * Returns line style. Can be solid, dot or dash.
	 * @return line style
	 * @see UtilitiesColor#LINE_STYLE_SOLID
	 * @see UtilitiesColor#LINE_STYLE_DOT
	 * @see UtilitiesColor#LINE_STYLE_DASH
	 */
	public int getLineStyle() {
		return this.style;
	}

	@Override
	public boolean onClickAt(double x, double y, boolean isDown) {
		
		if (!canHandleClick(isDown)) {
			clickHandled = false;
			return false;
		}
		
		double x1 = UtilitiesDrawing.transformX(x, y, this.x, this.y, rotation, scalex);
		double y1 = UtilitiesDrawing.transformY(x, y, this.x, this.y, rotation, scaley);

		// The click tolerance is two pixels wider than the stroke, so a width of 1 accepts clicks
		// within a band of width 3. contains uses the bare width.
		clickHandled = UtilitiesDrawing.lineContains(x1, y1, dx, dy, width + 2);
		// onClick receives coordinates in the line's local frame.
		return clickHandled ? onClick(x1, y1) : false;	
	}

	@Override
	public boolean contains(double x, double y) {
		return UtilitiesDrawing.lineContains(
				UtilitiesDrawing.transformX(x, y, this.x, this.y, rotation, scalex), 
				UtilitiesDrawing.transformY(x, y, this.x, this.y, rotation, scaley),
				dx, dy, width);
	}

	@Override
	public void draw(Panel panel, Graphics2D g, AffineTransform rt, boolean isDown) {
		if (!isDrawNeeded(isDown)) {
			return;
		}
		UtilitiesDrawing.drawLine(panel, g, rt, x, y, rotation, scalex, scaley, color, dx, dy, width, style);
	}

	@Override
	public ShapeLine clone() {
		return (ShapeLine) super.clone();
    }
}
