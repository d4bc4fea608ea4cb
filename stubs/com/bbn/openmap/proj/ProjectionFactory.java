/*
 * Small replacement of the map toolkit's projection factory (com.bbn.openmap.proj.ProjectionFactory),
 * which no registry serves. Written from the runtime's calls only.
 */
package com.bbn.openmap.proj;

public class ProjectionFactory {

	/**
	 * Makes a projection of the given class (Mercator is the one here) around the center, at the
	 * scale 1:scale, for an image of the given size.
	 */
	public static Projection makeProjection(Class<?> projectionClass, float centerLatitude, float centerLongitude, float scale,
			int width, int height) {
		if (projectionClass != Mercator.class)
			throw new IllegalArgumentException(projectionClass.getName());
		return new Mercator(centerLatitude, centerLongitude, scale, width, height);
	}
}
