package com.xj.anylogic.engine.internal.presentation.al3d;

import com.xj.anylogic.engine.internal.Utils;
import com.xj.anylogic.engine.internal.presentation.Accessor3D_xjal;

public abstract class LineFillChange3D extends ShapeCommand3D {

	public final double zHeight;
	public final double halfLineWidth;
	public final Object lineColor;
	public final Object fillColor;

	LineFillChange3D(final Accessor3D_xjal accessor, final double zHeight, 
			final float lineWidth, final Object lineColor, final Object fillColor) {
		super(accessor);
		// Negative heights and widths are clamped to 0. For example, a lineWidth of 3 gives a
		// halfLineWidth of 1.5, and -2 gives 0.
		this.zHeight = Math.max(0, zHeight);
		this.halfLineWidth = Math.max(0, lineWidth/2.0);
		this.lineColor = lineColor;
		this.fillColor = fillColor;
	}

	/**
	 * @return <code>true</code> if line color is visible (i.e. not <code>null</code> and opacity > 0) 
	 */
	public boolean isDrawLine() {
		// The line is drawn only when the color is visible; the fill follows the same rule.
		return Utils.isColorVisible(lineColor);		
	}
	
	/**
	 * @return <code>true</code> if fill color is visible (i.e. not <code>null</code> and opacity > 0) 
	 */
	public boolean isFill() {
		return Utils.isColorVisible(fillColor);
	}
}
