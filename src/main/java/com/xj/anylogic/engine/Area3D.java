/*
 * Joins a 2D area with a 3D location, adding Z and a height along Z.
 */
package com.xj.anylogic.engine;

public interface Area3D extends Area2D, Locatable3D {
	
	@Override
	double getZ();
	
	double getZHeight();
	
}
