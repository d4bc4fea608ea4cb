package com.xj.anylogic.engine.presentation;

/**
 * The handle of a shape, 3D object or 3D window in the 3D world; the world makes it when it
 * creates the object and drops it when it removes the object.
 */
public abstract class Element3D_xjal {

	/**
	 * Holds nothing itself. Shape3DSupport keeps one and treats null as the shape not being
	 * created in the world.
	 */
	public Element3D_xjal() {
	}
}
