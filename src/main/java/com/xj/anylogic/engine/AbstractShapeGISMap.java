package com.xj.anylogic.engine;

import com.xj.anylogic.engine.internal.Messages;
import com.xj.anylogic.engine.presentation.Shape;
import com.xj.anylogic.engine.presentation.ShapeGroup;

/**
 * GIS-related methods
 */
public abstract class AbstractShapeGISMap extends Shape
{
	private static final long serialVersionUID = -7232565985768320344L;

	/**
	 * Converts longitude and latitude coordinates to real movable coordinates on the screen for
	 * showing the object.
	 * 
	 * @param longitude
	 *            the longitude coordinate in the [-180 .. 180] range
	 * @param latitude
	 *            the latitude coordinate in the [-90 .. 90] range
	 * @return x-component of the screen coordinates
	 */
	public abstract double convertXForward(double longitude, double latitude);

	/**
	 * Converts longitude and latitude coordinates to real movable coordinates on the screen for
	 * showing the object.
	 * 
	 * @param longitude
	 *            the longitude coordinate in the [-180 .. 180] range
	 * @param latitude
	 *            the latitude coordinate in the [-90 .. 90] range
	 * @return y-component of the screen coordinate
	 */
	public abstract double convertYForward(double longitude, double latitude);

	/**
	 * Converts longitude and latitude coordinates to real movable coordinates on the screen for
	 * showing the object.
	 * 
	 * @param longitude
	 *            the longitude coordinate in the [-180 .. 180] range
	 * @param latitude
	 *            the latitude coordinate in the [-90 .. 90] range
	 * @param azimuth
	 *            in degrees from heading East counter clock wise
	 * @return rotation azimuth of the shape
	 */
	public abstract double convertRotationAngleForward(double longitude, double latitude, double azimuth);

	/**
	 * Tests whether a longitude-latitude coordinates are located in map <code>java.awt.Shape</code>
	 * .
	 * 
	 * @param longitude
	 *            the longitude coordinate in the [-180, 180] range
	 * @param latitude
	 *            the latitude coordinate in the [-90, 90] range
	 * @return <code>true</code> if the proposed coordinate is in the projection
	 */
	public abstract boolean projectionContains(double longitude, double latitude);

	/**
	 * @param longitude1
	 * @param latitude1
	 * @param longitude2
	 * @param latitude2
	 * @return segmented path from point 1 to point 2 for creating external path for points.
	 */
	protected abstract float[] createTrajectory(double longitude1, double latitude1, double longitude2, double latitude2);

	/**
	 * Returns distance between two points.
	 * 
	 * @param x1
	 * @param y1
	 * @param x2
	 * @param y2
	 * @return distance between two points
	 */
	public abstract double getDistance(double x1, double y1, double x2, double y2);

	@Override
	public boolean onClick(double x, double y)
	{
		return super.onClick(x, y);
	}

	/**
	 * Zoom-out
	 */
	public abstract void zoomOut();

	/**
	 * Zoom-in
	 */
	public abstract void zoomIn();

	/**
	 * Set map scale.
	 * 
	 * @param scale
	 */
	public abstract void setMapScale(final double scale);

	/**
	 * Returns max map scale
	 * 
	 * @return max map scale
	 */
	public abstract double getMaxMapScale();

	/**
	 * Returns min map scale
	 * 
	 * @return min map scale
	 */
	public abstract double getMinMapScale();

	public abstract double getMapScale();

	/**
	 * Formats the scale as a ratio, for example a map scale of 0.0001 gives "1:10000". A scale of
	 * zero gives "1:" followed by Long.MAX_VALUE, since Math.round of infinity saturates.
	 */
	public String formatMapScale()
	{
		return "1:" + Math.round(1 / getMapScale());
	}

	/**
	 * Sets projection center.
	 * 
	 * @param longitude
	 * @param latitude
	 */
	public void setProjectionCenter(double longitude, double latitude)
	{
		// Longitude is set before latitude; both go through the abstract setters, so subclass side
		// effects run once per coordinate.
		setCenterLongitude(longitude);
		setCenterLatitude(latitude);
	}

	/**
	 * Sets center longitude.
	 * 
	 * @param longitude
	 */
	public abstract void setCenterLongitude(double longitude);

	/**
	 * Sets center latitude.
	 * 
	 * @param latitude
	 */
	public abstract void setCenterLatitude(double latitude);

	/**
	 * Gets center longitude.
	 * 
	 * @return center longitude
	 */
	public abstract double getCenterLongitude();

	/**
	 * Gets center latitude.
	 * 
	 * @return center latitude
	 */
	public abstract double getCenterLatitude();

	/**
	 * @param diffAzimuth
	 * @param diffLatitude
	 */
	public abstract void pan(int diffAzimuth, int diffLatitude);

	/**
	 * Maps any longitude into [-180, 180]; for example 190 gives -170, 540 gives 180 and -190
	 * gives 170.
	 */
	protected static double normalizeLongitude(double longitude)
	{
		// -180 is returned as is, because the modulo steps below would turn it into 180.
		if (longitude == -180)
			return longitude;
		// Java's % keeps the sign of the dividend, so res lies in (-360, 360) and is shifted into
		// [0, 360) first.
		double res = longitude % 360;
		if (res < 0)
			res += 360;
		if (res > 180)
			res -= 360;
		return res;
	}

	/**
	 * Map shapes cannot be copied into a group; any attempt to clone them through a group fails.
	 */
	@Override
	protected final Shape createClone(ShapeGroup group)
	{
		throw new UnsupportedOperationException(Messages.AbstractShapeGISMap_cloneNotSupported);
	}

	/**
	 * Overridden only to narrow the return type; the copy itself comes from Shape.clone.
	 */
	@Override
	public final AbstractShapeGISMap clone()
	{
		return (AbstractShapeGISMap) super.clone();
	}
}
