package com.xj.anylogic.engine.presentation;

/**
 * A shape that stands in for a 3D shape in a replicated shape.
 */
public interface Shape3DPhantom {

	/**
	 * Returns the 3D shape that this one stands in for.
	 */
	Shape getShape();
}
