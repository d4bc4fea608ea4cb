package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.internal.Messages;
import com.xj.anylogic.engine.internal.Utils;
import com.xj.anylogic.engine.internal.presentation.UtilitiesDrawing;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;

/**
 * Represents a text string that can be placed on the presentation plane. Provides 
 * text alignment and font properties.
 */

public class ShapeText extends Shape {
	private static final long serialVersionUID = 7806862782437521330L;
	
	/**
	 * Color of the text.
	 */
	protected Color color = UtilitiesColor.BLACK;
	
	/**
	 * The text to be displayed.
	 */
	protected String text = Messages.ShapeText_defaultText;
	
	/**
	 * Font properties of the shape.
	 */
	protected Font font = UtilitiesDrawing.getDefaultFont();

	/**
	 * Text alignment.
	 */
	protected int alignment = 0;

	/**
	 * Creates a shape containing some text.
	 */
	public ShapeText() {
		super();
	}

	/**
	 * Creates a shape containing some text and provides properties specified as
	 * its arguments.
	 * 
	 * @param _ispublic  defines whether the shape is public
	 * @param _x         x-coordinate of shape position
	 * @param _y         y-coordinate of shape position
	 * @param _angle     angle that defines shape rotation around the
	 *                   position
	 * @param _col       text color; for example, the color
	 *                   <code>new Color(255, 0, 0)</code> is bright red
	 * @param _text      text of the shape
	 * @param _font      font properties of the shape
	 * @param _alignment alignment of the text
	 */
	public ShapeText(boolean _ispublic, double _x, double _y, double _angle, Color _col, String _text, Font _font,
			int _alignment) {
		super();
		ispublic = _ispublic;
		x = _x;
		y = _y;
		rotation = _angle;
		color = _col;
		// Unlike setText, this stores the string without passing it through formatText.
		text = _text;
		font = _font;
		alignment = _alignment;
	}

	/**
	 * Sets the color of the text.
	 * @param _col color of the text
	 */
	public void setColor(Color _col) {
		color = _col;
	}


	/**
	 * Returns the color of the text.
	 * @return color of the text
	 */
	public Color getColor() {
		return color;
	}

	/**
	 * Sets the text of a ShapeText object.
	 * @param _text Text of the ShapeText object
	 */
	public void setText(Object _text) {
		// Any object is accepted and is converted to its display text through formatText.
		text = Utils.formatText(_text);		
	}


	/**
	 * Returns the text of a ShapeText object.
	 * @return Text of the ShapeText object
	 */
	public String getText() {
		return text;
	}

	/**
	 * Sets the font properties of the shape.
	 * @param _font font properties of the shape
	 */
	public void setFont(Font _font) {
		font = _font;
	}

	/**
	 * Returns the font properties of the shape.
	 * @return font properties of the shape
	 */
	public Font getFont() {
		return font;
	}

	/**
	 * Sets the text alignment of the shape.
	 * @param _alignment text alignment
	 */
	public void setAlignment(int _alignment) {
		alignment = _alignment;
	}

	/**
	 * Returns the text alignment of the shape.
	 * @return text alignment
	 */
	public int getAlignment() {
		return alignment;
	}

	/**
	 * Calls onClick with the transformed coordinates if the shape can handle the
	 * click and the point lies over the text. Returns true if the method performed
	 * click processing, false otherwise.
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
		// The hit test uses the text bounds measured with the current font and alignment.
		if ((clickHandled = UtilitiesDrawing.textContains(xt, yt, text, font, alignment)))
			return onClick(xt, yt);
		else
			return false;
	}

	/**
	 * Checks if Text contains the point.
	 */
	@Override
	public boolean contains(double x, double y) {
		double xt = UtilitiesDrawing.transformX(x, y, this.x, this.y, rotation, scalex);
		double yt = UtilitiesDrawing.transformY(x, y, this.x, this.y, rotation, scaley);
		return UtilitiesDrawing.textContains(xt, yt, text, font, alignment);
	}

	/**
	 * Draws the shape on the presentation panel canvas in accordance with composite properties 
	 * (x, y, scalex, scaley, rotation, color, visibility).
	 */
	@Override
	public void draw(Panel panel, Graphics2D g, AffineTransform saveTransform, boolean forceRedraw) {

		// Nothing is drawn unless a redraw is needed or forced.
		if (!isDrawNeeded(forceRedraw))
			return;

		UtilitiesDrawing.drawText(panel, g, saveTransform, x, y, rotation, scalex, scaley, color, text, font, alignment);

	}
	
	/**
	 * Returns the shape that is a copy of this shape.
	 * It takes all properties of this shape and uses them as the properties of new shape.
	 */
	@Override 
	public ShapeText clone() {
		// The cast is safe because super.clone keeps the runtime class.
		return (ShapeText) super.clone();
	}

}
