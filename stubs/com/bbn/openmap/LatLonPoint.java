/*
 * Small replacement of the map toolkit's geographic point (com.bbn.openmap.LatLonPoint), which no
 * registry serves: a latitude and a longitude in degrees. Written from the runtime's calls only.
 */
package com.bbn.openmap;

public class LatLonPoint {

	private double latitude, longitude;

	public LatLonPoint() {
	}

	public LatLonPoint(double latitude, double longitude) {
		setLatLon(latitude, longitude);
	}

	public void setLatLon(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}
}
