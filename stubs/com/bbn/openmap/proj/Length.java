/*
 * Small replacement of the map toolkit's length units (com.bbn.openmap.proj.Length), which no
 * registry serves: converts angles on the earth's surface to lengths on a sphere of the earth's
 * mean radius. Written from the runtime's calls only.
 */
package com.bbn.openmap.proj;

public class Length {

	/** The earth's mean radius, in meters */
	static final double EARTH_RADIUS_METERS = 6371008.8;

	public static final Length METER = new Length(1.0);

	private final double meters;

	private Length(double meters) {
		this.meters = meters;
	}

	/**
	 * Returns the length in this unit of an arc of the given angle (radians) on the earth's surface.
	 */
	public double fromRadians(float radians) {
		return radians * EARTH_RADIUS_METERS / meters;
	}
}
