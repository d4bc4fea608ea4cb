/*
 * Small replacement of the map toolkit's shapefile area layer (com.bbn.openmap.layer.shape.areas.AreaShapeLayer),
 * which no registry serves: the areas of an ESRI shapefile (with their names from a .dbf file, when
 * one is given), drawn in the layer's colors on the image of a projection. Written from the
 * runtime's calls only.
 */
package com.bbn.openmap.layer.shape.areas;

import com.bbn.openmap.layer.shape.SpatialIndex;
import com.bbn.openmap.omGraphics.DrawingAttributes;
import com.bbn.openmap.omGraphics.OMGraphic;
import com.bbn.openmap.omGraphics.OMGraphicList;
import com.bbn.openmap.proj.Projection;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public class AreaShapeLayer {

	private SpatialIndex spatialIndex;
	private double minScale = Float.MIN_VALUE, maxScale = Float.MAX_VALUE;
	private Projection projection;
	private OMGraphicList list;

	/** The areas, one for each record of the shapefile */
	protected final OMGraphicList areas = new OMGraphicList();
	/** The names of the areas from the name column of the .dbf file, null without one */
	protected String[] names;

	/**
	 * Loads the layer: "shapeFile", "dbfFile" and "nameIndex" (the name column, from 0), the colors
	 * "lineColor" and "fillColor", and the scale limits "minScale" and "maxScale".
	 */
	public void setProperties(Properties properties) {
		DrawingAttributes attributes = new DrawingAttributes();
		attributes.setProperties(properties);
		minScale = Double.parseDouble(properties.getProperty("minScale", String.valueOf(minScale))); //$NON-NLS-1$
		maxScale = Double.parseDouble(properties.getProperty("maxScale", String.valueOf(maxScale))); //$NON-NLS-1$
		try {
			spatialIndex = new SpatialIndex(properties.getProperty("shapeFile")); //$NON-NLS-1$
			for (float[][] rings : spatialIndex.readShapes())
				areas.add(new OMGraphic(rings, attributes.getLineColor(), attributes.getFillColor()));
			String dbf = properties.getProperty("dbfFile"); //$NON-NLS-1$
			if (dbf != null)
				names = readColumn(dbf, Integer.parseInt(properties.getProperty("nameIndex", "0"))); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Reads one column of the records of a dBase (.dbf) file, as trimmed text.
	 */
	private static String[] readColumn(String dbfFileName, int column) throws IOException {
		byte[] bytes;
		try (RandomAccessFile file = new RandomAccessFile(dbfFileName, "r")) { //$NON-NLS-1$
			bytes = new byte[(int) file.length()];
			file.readFully(bytes);
		}
		ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
		int records = buffer.getInt(4);
		int headerLength = buffer.getShort(8);
		int recordLength = buffer.getShort(10);
		// field descriptors of 32 bytes follow the header, up to the terminator 0x0D
		int offset = 1, length = 0;
		for (int field = 0, descriptor = 32; bytes[descriptor] != 0x0D; field++, descriptor += 32) {
			int fieldLength = bytes[descriptor + 16] & 0xFF;
			if (field == column) {
				length = fieldLength;
				break;
			}
			offset += fieldLength;
		}
		String[] values = new String[records];
		for (int r = 0; r < records; r++)
			values[r] = new String(bytes, headerLength + r * recordLength + offset, length, StandardCharsets.ISO_8859_1).trim();
		return values;
	}

	public double getMinScale() {
		return minScale;
	}

	public double getMaxScale() {
		return maxScale;
	}

	public SpatialIndex getSpatialIndex() {
		return spatialIndex;
	}

	public void setProjection(Projection projection) {
		this.projection = projection;
	}

	/**
	 * Places the areas on the image of the layer's projection and returns them.
	 */
	public OMGraphicList prepare() {
		areas.generate(projection);
		return areas;
	}

	/**
	 * Sets the graphics that the layer shows.
	 */
	public void setList(OMGraphicList list) {
		this.list = list;
	}
}
