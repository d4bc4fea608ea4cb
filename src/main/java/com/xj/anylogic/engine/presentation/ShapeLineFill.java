package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.internal.Messages;

import java.awt.Color;

/**
 * Base class for shapes with an outline and a fill. Each color field holds a Color, a Texture or
 * null.
 */
public abstract class ShapeLineFill extends Shape {
	
	private static final long serialVersionUID = 3488565140381385962L;

	/**
	 * Line color.Color can by an instance of {@link Color} or {@link Texture}
	 * Default value is black (solid color).
	 */
	protected Object lineColor;

	/**
	 * Fill color. Color can by an instance of {@link Color} or {@link Texture}
	 * Default value is no fill (transparent).
	 */
	protected Object fillColor;
	
	/**
	 * Line width
	 */
	protected float lineWidth;
	
	/**
	 * Line style (simple, dash or dot)
	 */
	protected int lineStyle;
	
	/**
	 * Creates new fill shape with black line, no fill, width = 1 and simple style.
	 */
	public ShapeLineFill() {
		lineColor = UtilitiesColor.BLACK;
		// A null fill means no fill. Both getFillColor and getFillTexture then return null.
		fillColor = null;
		lineWidth = 1;
		lineStyle = 0;
	}

	/**
	 * Sets line color.
	 * @param color color
	 */
	public void setLineColor(Color color) {
		// The cast forwards to the Object overload. Without it, this method would call itself
		// without end.
		setLineColor((Object) color);
	}
	
	/**
	 * Sets line color or texture.
	 * @param lineColor color or texture
	 */
	public void setLineColor(Object lineColor) {
		this.lineColor = lineColor;
	}

	/**
	 * Returns line color.
	 * @return line color
	 */
	public Color getLineColor() {
		// Returns null when a Texture or nothing is held.
		return lineColor instanceof Color ? (Color) lineColor : null;
	}
	
	/**
	 * Returns line texture.
	 * @return line texture
	 */
	public Texture getLineTexture() {
		return lineColor instanceof Texture ? (Texture) lineColor : null;
	}
	
	/**
	 * Sets fill color.
	 * @param color color
	 */
	public void setFillColor(Color color) {
		// The cast forwards to the Object overload. Without it, this method would call itself
		// without end.
		setFillColor((Object) color);
	}

	/**
	 * Sets fill color or texture.
	 * @param fillColor color or texture
	 */
	public void setFillColor(Object fillColor) {
		this.fillColor = fillColor;		
	}
	
	/**
	 * Returns fill color. May return null, meaning no fill.
	 * @return fill color or null if no fill
	 */
	public Color getFillColor() {
		return fillColor instanceof Color ? (Color) fillColor : null;
	}
	
	/**
	 * Returns fill texture. May return null, meaning no fill.
	 * @return fill texture or null if no fill
	 */
	public Texture getFillTexture() {
		return fillColor instanceof Texture ? (Texture) fillColor : null;
	}
	
	/**
	 * Sets line width.
	 * @param lineWidth line width in pixels
	 */
	public void setLineWidth(double lineWidth) {
		
		// Negative widths are rejected; zero is accepted.
		if (lineWidth < 0) throw new IllegalArgumentException(String.format(Messages.ShapeLineFill_negativeLineWidth, lineWidth));			
		
		// Narrowed to float for storage.
		this.lineWidth = (float)lineWidth;
	}
	
	/**
	 * Returns line width in pixels.
	 * @return line width in pixels
	 */
	public double getLineWidth() {
		return lineWidth;
	}
	
	/**
	 * Sets line style. Can be solid, dot or dash.
	 * @param lineStyle line style
	 * @see UtilitiesColor#LINE_STYLE_SOLID
	 * @see UtilitiesColor#LINE_STYLE_DOT
	 * @see UtilitiesColor#LINE_STYLE_DASH
	 */
	public void setLineStyle(int lineStyle) {
		this.lineStyle = lineStyle;
	}
	
	/**
	 * Returns line style. Can be solid, dot or dash.
	 * @return line style
	 * @see UtilitiesColor#LINE_STYLE_SOLID
	 * @see UtilitiesColor#LINE_STYLE_DOT
	 * @see UtilitiesColor#LINE_STYLE_DASH
	 */
	public int getLineStyle() {
		return lineStyle;
	}
	
}
