/*
 * Small replacement of the map toolkit's Mercator projection (com.bbn.openmap.proj.Mercator),
 * which no registry serves: the spherical Mercator projection, which keeps angles. Written from the
 * runtime's calls only.
 */
package com.bbn.openmap.proj;

import com.bbn.openmap.LatLonPoint;

import java.awt.Point;

public class Mercator extends Projection {

	/** Latitudes are limited to this, as the poles are infinitely far */
	private static final double MAX_LATITUDE = 85.0;

	/** Pixels per radian of longitude */
	private final double k;
	/** The Mercator y of the center */
	private final double centerY;

	Mercator(double centerLatitude, double centerLongitude, double scale, int width, int height) {
		super(centerLatitude, centerLongitude, scale, width, height);
		k = Length.EARTH_RADIUS_METERS * PIXELS_PER_METER / scale;
		centerY = mercatorY(Math.toRadians(limit(centerLatitude)));
	}

	private static double limit(double latitude) {
		return Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude));
	}

	private static double mercatorY(double latitude) {
		return Math.log(Math.tan(Math.PI / 4 + latitude / 2));
	}

	@Override
	public void forward(float latitude, float longitude, Point p) {
		double dLon = Math.toRadians(longitude - centerLongitude);
		dLon = Math.IEEEremainder(dLon, 2 * Math.PI);
		double y = mercatorY(Math.toRadians(limit(latitude)));
		p.setLocation((int) Math.round(width / 2.0 + k * dLon), (int) Math.round(height / 2.0 - k * (y - centerY)));
	}

	@Override
	public void inverse(Point p, LatLonPoint llp) {
		double lon = centerLongitude + Math.toDegrees((p.getX() - width / 2.0) / k);
		lon = Math.IEEEremainder(lon, 360.0);
		double lat = Math.toDegrees(2 * Math.atan(Math.exp(centerY + (height / 2.0 - p.getY()) / k)) - Math.PI / 2);
		llp.setLatLon(lat, lon);
	}

	@Override
	public Projection makeClone() {
		return new Mercator(centerLatitude, centerLongitude, scale, width, height);
	}
}
