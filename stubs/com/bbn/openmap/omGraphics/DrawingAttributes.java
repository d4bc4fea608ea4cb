/*
 * Small replacement of the map toolkit's drawing attributes (com.bbn.openmap.omGraphics.DrawingAttributes),
 * which no registry serves: the line and fill colors of graphics, read from properties that hold
 * them as ARGB hex numbers ("lineColor", "fillColor"). Written from the runtime's calls only.
 */
package com.bbn.openmap.omGraphics;

import java.awt.Color;
import java.util.Properties;

public class DrawingAttributes {

	/** The colors of graphics whose layer sets none */
	public static DrawingAttributes DEFAULT = new DrawingAttributes();

	private Color lineColor = Color.BLACK, fillColor = null;

	public void setProperties(Properties properties) {
		lineColor = color(properties.getProperty("lineColor"), lineColor); //$NON-NLS-1$
		fillColor = color(properties.getProperty("fillColor"), fillColor); //$NON-NLS-1$
	}

	private static Color color(String hex, Color defaultColor) {
		return hex == null ? defaultColor : new Color((int) Long.parseLong(hex, 16), true);
	}

	public Color getLineColor() {
		return lineColor;
	}

	public Color getFillColor() {
		return fillColor;
	}
}
