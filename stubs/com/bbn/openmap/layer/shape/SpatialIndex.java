/*
 * Small replacement of the map toolkit's access to an ESRI shapefile (com.bbn.openmap.layer.shape.SpatialIndex),
 * which no registry serves: reads the polygon and polyline records of a .shp file. Written from the
 * runtime's calls only.
 */
package com.bbn.openmap.layer.shape;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class SpatialIndex {

	private static final int FILE_CODE = 9994;
	private static final int HEADER_SIZE = 100;

	private final String shapeFileName;
	private RandomAccessFile file;

	public SpatialIndex(String shapeFileName) {
		this.shapeFileName = shapeFileName;
	}

	/**
	 * Reads the records of the shapefile, in their order. A polygon or polyline record gives its
	 * parts, each as (latitude, longitude) pairs in degrees; a record of another kind gives no
	 * parts.
	 */
	public List<float[][]> readShapes() throws IOException {
		if (file == null)
			file = new RandomAccessFile(shapeFileName, "r"); //$NON-NLS-1$
		byte[] bytes = new byte[(int) file.length()];
		file.seek(0);
		file.readFully(bytes);
		ByteBuffer buffer = ByteBuffer.wrap(bytes);
		if (buffer.getInt(0) != FILE_CODE)
			throw new IOException(shapeFileName);
		List<float[][]> shapes = new ArrayList<float[][]>();
		int position = HEADER_SIZE;
		while (position + 8 <= bytes.length) {
			buffer.order(ByteOrder.BIG_ENDIAN);
			int contentLength = 2 * buffer.getInt(position + 4);
			int content = position + 8;
			buffer.order(ByteOrder.LITTLE_ENDIAN);
			int type = buffer.getInt(content);
			// polyline and polygon, plain, with Z or with M
			if (type == 3 || type == 5 || type == 13 || type == 15 || type == 23 || type == 25) {
				int numParts = buffer.getInt(content + 36);
				int numPoints = buffer.getInt(content + 40);
				int pointsStart = content + 44 + 4 * numParts;
				float[][] parts = new float[numParts][];
				for (int part = 0; part < numParts; part++) {
					int from = buffer.getInt(content + 44 + 4 * part);
					int to = part + 1 < numParts ? buffer.getInt(content + 44 + 4 * (part + 1)) : numPoints;
					float[] points = new float[2 * (to - from)];
					for (int i = from; i < to; i++) {
						points[2 * (i - from)] = (float) buffer.getDouble(pointsStart + 16 * i + 8);
						points[2 * (i - from) + 1] = (float) buffer.getDouble(pointsStart + 16 * i);
					}
					parts[part] = points;
				}
				shapes.add(parts);
			} else {
				shapes.add(new float[0][]);
			}
			position = content + contentLength;
		}
		return shapes;
	}

	/**
	 * Closes the shapefile.
	 */
	public void close(boolean done) {
		try {
			if (file != null)
				file.close();
		} catch (IOException e) {
			// nothing left to release
		}
		file = null;
	}
}
