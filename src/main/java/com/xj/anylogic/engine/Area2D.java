/*
 * Extends a 2D location, giving its X and Y, with a width and a height.
 */
package com.xj.anylogic.engine;

public interface Area2D extends Locatable2D {

	@Override
	double getX();

	@Override
	double getY();
	
	double getWidth();
	
	double getHeight();
	
}
