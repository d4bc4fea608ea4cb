package com.xj.anylogic.engine.internal.presentation;

import com.bbn.openmap.LatLonPoint;
import com.bbn.openmap.proj.GreatCircle;
import com.bbn.openmap.proj.Length;
import com.bbn.openmap.proj.Projection;
import com.xj.anylogic.engine.internal.Messages;

import java.awt.Color;
import java.awt.Graphics2D;

/**
 * Drawing helpers of the GIS map.
 */
public class GISUtils {

	/**
	 * Draws the scale ruler of the map in its bottom left corner: a line of a round length (1, 2 or
	 * 5 times a power of ten meters) of at most a quarter of the map's width, with its length. The
	 * map is width wide in the drawing; one pixel of the projection's image is scale wide there. The
	 * height is given XORed with the hash code of this class.
	 */
	public static void drawRuler(Graphics2D g, Projection projection, int width, int height, double scale) {
		height ^= GISUtils.class.hashCode();
		// The map's scale is measured over one pixel at the centre of the projection, so it holds
		// best near the middle of the map.
		int cx = projection.getWidth() / 2, cy = projection.getHeight() / 2;
		LatLonPoint p1 = projection.inverse(cx, cy), p2 = projection.inverse(cx + 1, cy);
		double metersPerPixel = Length.METER.fromRadians(GreatCircle.spherical_distance(
				(float) Math.toRadians(p1.getLatitude()), (float) Math.toRadians(p1.getLongitude()),
				(float) Math.toRadians(p2.getLatitude()), (float) Math.toRadians(p2.getLongitude()))) / scale;
		// The negated test also returns on NaN, as well as on zero or negative values, so no ruler
		// is drawn then.
		if (!(metersPerPixel > 0)) {
			return;
		}
		// Example: width 400 at 30 m per pixel gives at most 3000 m. The power of ten below that
		// is 1000, 5000 is too long and 2000 fits, so the ruler is 2000 m, 67 px long, labelled "2
		// km".
		double maxMeters = width / 4.0 * metersPerPixel;
		double meters = Math.pow(10, Math.floor(Math.log10(maxMeters)));
		if (5 * meters <= maxMeters) {
			meters *= 5;
		} else if (2 * meters <= maxMeters) {
			meters *= 2;
		}
		int length = (int) Math.round(meters / metersPerPixel);
		int x = 10, y = height - 10;
		g.setColor(Color.BLACK);
		g.drawLine(x, y, x + length, y);
		g.drawLine(x, y - 4, x, y);
		g.drawLine(x + length, y - 4, x + length, y);
		// From 1000 m up the length is a whole multiple of 1000, so the rounding to kilometres is
		// exact.
		String text = meters >= 1000 ? Math.round(meters / 1000) + " " + Messages.GISUtils_km_kilometers //$NON-NLS-1$
				: Math.round(meters) + " " + Messages.GISUtils_m_meters; //$NON-NLS-1$
		g.drawString(text, x + 4, y - 4);
	}
}
