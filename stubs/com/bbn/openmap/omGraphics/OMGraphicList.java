/*
 * Small replacement of the map toolkit's list of graphics (com.bbn.openmap.omGraphics.OMGraphicList),
 * which no registry serves. Written from the runtime's calls only.
 */
package com.bbn.openmap.omGraphics;

import com.bbn.openmap.proj.Projection;

import java.awt.Graphics;
import java.util.ArrayList;
import java.util.List;

public class OMGraphicList extends OMGraphic {

	private final List<OMGraphic> graphics = new ArrayList<OMGraphic>();

	public OMGraphicList() {
	}

	public void add(OMGraphic graphic) {
		graphics.add(graphic);
	}

	public OMGraphic getOMGraphicAt(int i) {
		return graphics.get(i);
	}

	public int size() {
		return graphics.size();
	}

	@Override
	public void generate(Projection projection) {
		for (OMGraphic graphic : graphics)
			graphic.generate(projection);
	}

	@Override
	public void render(Graphics g) {
		for (OMGraphic graphic : graphics)
			graphic.render(g);
	}

	@Override
	public boolean contains(float latitude, float longitude) {
		for (OMGraphic graphic : graphics)
			if (graphic.contains(latitude, longitude))
				return true;
		return false;
	}

	@Override
	public boolean intersects(float lat1, float lon1, float lat2, float lon2) {
		for (OMGraphic graphic : graphics)
			if (graphic.intersects(lat1, lon1, lat2, lon2))
				return true;
		return false;
	}
}
