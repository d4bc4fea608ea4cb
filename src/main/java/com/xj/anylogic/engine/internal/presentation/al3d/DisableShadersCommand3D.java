/*
 * Command with no data whose only action is dispatching itself to World3D.
 */
package com.xj.anylogic.engine.internal.presentation.al3d;

/**
 * Disables shaders
 */
public class DisableShadersCommand3D extends Command3D{

	@Override
	void execute(World3D world) {
		world.execute(this);
	}
	

}
