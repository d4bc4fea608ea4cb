/*
 * Small replacement of the map toolkit's projection (com.bbn.openmap.proj.Projection), which no
 * registry serves: maps geographic points to the pixels of an image of a given size, around a
 * center, at a scale (1:scale). Written from the runtime's calls only.
 */
package com.bbn.openmap.proj;

import com.bbn.openmap.LatLonPoint;

import java.awt.Point;

public abstract class Projection {

	/** Screen pixels per meter: about 83 pixels per inch */
	static final double PIXELS_PER_METER = 3272;

	final double centerLatitude, centerLongitude;
	final double scale;
	final int width, height;

	Projection(double centerLatitude, double centerLongitude, double scale, int width, int height) {
		this.centerLatitude = centerLatitude;
		this.centerLongitude = centerLongitude;
		this.scale = scale;
		this.width = width;
		this.height = height;
	}

	/**
	 * Writes the pixel of the point (degrees) into p.
	 */
	public abstract void forward(float latitude, float longitude, Point p);

	/**
	 * Writes the point (degrees) of the pixel into llp.
	 */
	public abstract void inverse(Point p, LatLonPoint llp);

	public LatLonPoint inverse(int x, int y) {
		LatLonPoint llp = new LatLonPoint();
		inverse(new Point(x, y), llp);
		return llp;
	}

	public abstract Projection makeClone();

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	/**
	 * The smallest scale: 1:1.
	 */
	public double getMinScale() {
		return 1;
	}

	/**
	 * The largest scale: the one at which the whole earth is as wide as the image.
	 */
	public double getMaxScale() {
		return 2 * Math.PI * Length.EARTH_RADIUS_METERS * PIXELS_PER_METER / width;
	}
}
