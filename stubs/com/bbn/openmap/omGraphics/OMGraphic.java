/*
 * Small replacement of the map toolkit's graphic (com.bbn.openmap.omGraphics.OMGraphic), which no
 * registry serves: an area on the map made of rings of (latitude, longitude) points in degrees,
 * drawn with a fill and a line color once a projection has placed it. Written from the runtime's
 * calls only.
 */
package com.bbn.openmap.omGraphics;

import com.bbn.openmap.proj.Projection;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.Path2D;

public class OMGraphic {

	/** Rings of (latitude, longitude) pairs */
	private final float[][] rings;
	private final Color lineColor, fillColor;
	private Path2D.Float shape;

	protected OMGraphic() {
		this(new float[0][], null, null);
	}

	public OMGraphic(float[][] rings, Color lineColor, Color fillColor) {
		this.rings = rings;
		this.lineColor = lineColor;
		this.fillColor = fillColor;
	}

	/**
	 * Places the graphic on the image of the projection.
	 */
	public void generate(Projection projection) {
		Path2D.Float path = new Path2D.Float(Path2D.WIND_EVEN_ODD);
		Point p = new Point();
		for (float[] ring : rings) {
			for (int i = 0; i + 1 < ring.length; i += 2) {
				projection.forward(ring[i], ring[i + 1], p);
				if (i == 0)
					path.moveTo(p.x, p.y);
				else
					path.lineTo(p.x, p.y);
			}
			path.closePath();
		}
		shape = path;
	}

	/**
	 * Draws the graphic where the last projection placed it.
	 */
	public void render(Graphics g) {
		if (shape == null)
			return;
		Graphics2D g2 = (Graphics2D) g;
		if (fillColor != null && fillColor.getAlpha() > 0) {
			g2.setColor(fillColor);
			g2.fill(shape);
		}
		if (lineColor != null && lineColor.getAlpha() > 0) {
			g2.setColor(lineColor);
			g2.draw(shape);
		}
	}

	/**
	 * Returns true if the point lies inside the area (an odd number of its rings surround it).
	 */
	public boolean contains(float latitude, float longitude) {
		boolean inside = false;
		for (float[] ring : rings) {
			int n = ring.length / 2;
			for (int i = 0, j = n - 1; i < n; j = i++) {
				float lati = ring[2 * i], loni = ring[2 * i + 1], latj = ring[2 * j], lonj = ring[2 * j + 1];
				if ((lati > latitude) != (latj > latitude)
						&& longitude < (lonj - loni) * (latitude - lati) / (latj - lati) + loni)
					inside = !inside;
			}
		}
		return inside;
	}

	/**
	 * Returns true if the bounding box of the area meets the box of the two corners.
	 */
	public boolean intersects(float lat1, float lon1, float lat2, float lon2) {
		float minLat = Float.MAX_VALUE, maxLat = -Float.MAX_VALUE, minLon = Float.MAX_VALUE, maxLon = -Float.MAX_VALUE;
		for (float[] ring : rings) {
			for (int i = 0; i + 1 < ring.length; i += 2) {
				minLat = Math.min(minLat, ring[i]);
				maxLat = Math.max(maxLat, ring[i]);
				minLon = Math.min(minLon, ring[i + 1]);
				maxLon = Math.max(maxLon, ring[i + 1]);
			}
		}
		return minLat <= Math.max(lat1, lat2) && maxLat >= Math.min(lat1, lat2)
				&& minLon <= Math.max(lon1, lon2) && maxLon >= Math.min(lon1, lon2);
	}
}
