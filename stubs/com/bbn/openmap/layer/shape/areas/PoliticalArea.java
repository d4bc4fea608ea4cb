/*
 * Small replacement of the map toolkit's named area (com.bbn.openmap.layer.shape.areas.PoliticalArea),
 * which no registry serves: an area of a map layer and its name. Written from the runtime's calls
 * only.
 */
package com.bbn.openmap.layer.shape.areas;

public class PoliticalArea {

	private final String name;

	public PoliticalArea(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
