package com.xj.anylogic.engine.internal.presentation;

import com.bbn.openmap.layer.shape.areas.PoliticalArea;
import com.bbn.openmap.omGraphics.OMGraphic;
import com.bbn.openmap.omGraphics.OMGraphicList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The named areas of a map layer: one for each record of its shapefile, named by the record's value
 * in the name column of its .dbf file (or by its number without one).
 */
public class AreaHandler {

	private final OMGraphicList graphics;
	private final String[] names;
	/** Areas with their graphics, in record order */
	private final Map<PoliticalArea, OMGraphic> areas = new LinkedHashMap<PoliticalArea, OMGraphic>();

	AreaHandler(OMGraphicList graphics, String[] names) {
		this.graphics = graphics;
		this.names = names;
		// The i-th graphic is record i + 1, so names[i] names it; names needs an entry for every
		// graphic.
		for (int i = 0; i < graphics.size(); i++) {
			areas.put(new PoliticalArea(getName(i + 1)), graphics.getOMGraphicAt(i));
		}
	}

	/**
	 * Returns the name of the record with the given number (from 1).
	 */
	public String getName(int record) {
		// Without names, an area is named by its record number, e.g. "3".
		return names != null ? names[record - 1] : String.valueOf(record);
	}

	public Collection getPoliticalAreas() {
		return areas.keySet();
	}

	/**
	 * Returns the area with the given name (ignoring case), or null.
	 */
	public PoliticalArea findPoliticalArea(String name) {
		for (PoliticalArea area : areas.keySet()) {
			// Compared with the area's text, so the first match in record order is returned.
			if (area.toString().equalsIgnoreCase(name)) {
				return area;
			}
		}
		return null;
	}

	/**
	 * Returns the areas that contain the point.
	 */
	public PoliticalArea[] findPoliticalAreas(double longitude, double latitude) {
		List<PoliticalArea> found = new ArrayList<PoliticalArea>();
		for (Map.Entry<PoliticalArea, OMGraphic> entry : areas.entrySet()) {
			// The graphic is asked with latitude first, and both values are narrowed to float.
			if (entry.getValue().contains((float) latitude, (float) longitude)) {
				found.add(entry.getKey());
			}
		}
		return found.toArray(new PoliticalArea[found.size()]);
	}

	/**
	 * Returns the first area that contains the point, or null.
	 */
	public PoliticalArea findPoliticalArea(double longitude, double latitude) {
		PoliticalArea[] found = findPoliticalAreas(longitude, latitude);
		// "First" means first in record order.
		return found.length > 0 ? found[0] : null;
	}

	/**
	 * Returns the graphics of all areas, in record order.
	 */
	public OMGraphicList getGraphics() {
		return graphics;
	}

	/**
	 * Returns the graphics of the areas that meet the box of the two corners (latitude, longitude).
	 */
	public OMGraphicList getGraphics(float lat1, float lon1, float lat2, float lon2) {
		OMGraphicList result = new OMGraphicList();
		// The result is a new list; the layer's own list is left unchanged.
		for (OMGraphic graphic : areas.values()) {
			if (graphic.intersects(lat1, lon1, lat2, lon2)) {
				result.add(graphic);
			}
		}
		return result;
	}
}
