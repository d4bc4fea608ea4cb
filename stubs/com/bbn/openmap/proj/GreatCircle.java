/*
 * Small replacement of the map toolkit's great circle math (com.bbn.openmap.proj.GreatCircle),
 * which no registry serves: distances and paths on the sphere, all angles in radians. Written from
 * the runtime's calls only.
 */
package com.bbn.openmap.proj;

public class GreatCircle {

	/**
	 * Returns the angle (radians) between two points on the sphere, by the haversine formula.
	 */
	public static float spherical_distance(float lat1, float lon1, float lat2, float lon2) {
		double sinLat = Math.sin((lat2 - lat1) / 2.0);
		double sinLon = Math.sin((lon2 - lon1) / 2.0);
		double a = sinLat * sinLat + Math.cos(lat1) * Math.cos(lat2) * sinLon * sinLon;
		return (float) (2 * Math.asin(Math.min(1.0, Math.sqrt(a))));
	}

	/**
	 * Returns the points of the great circle path from the first point to the second, divided into
	 * n equal segments, as (latitude, longitude) pairs in radians: n + 1 points with the last one,
	 * n points without it.
	 */
	public static float[] great_circle(float lat1, float lon1, float lat2, float lon2, int n, boolean includeLast) {
		int count = includeLast ? n + 1 : n;
		float[] points = new float[2 * count];
		double d = spherical_distance(lat1, lon1, lat2, lon2);
		double x1 = Math.cos(lat1) * Math.cos(lon1), y1 = Math.cos(lat1) * Math.sin(lon1), z1 = Math.sin(lat1);
		double x2 = Math.cos(lat2) * Math.cos(lon2), y2 = Math.cos(lat2) * Math.sin(lon2), z2 = Math.sin(lat2);
		for (int i = 0; i < count; i++) {
			double f = (double) i / n;
			double a, b;
			if (d == 0) {
				a = 1 - f;
				b = f;
			} else {
				// spherical linear interpolation between the two points
				a = Math.sin((1 - f) * d) / Math.sin(d);
				b = Math.sin(f * d) / Math.sin(d);
			}
			double x = a * x1 + b * x2, y = a * y1 + b * y2, z = a * z1 + b * z2;
			points[2 * i] = (float) Math.atan2(z, Math.sqrt(x * x + y * y));
			points[2 * i + 1] = (float) Math.atan2(y, x);
		}
		return points;
	}
}
