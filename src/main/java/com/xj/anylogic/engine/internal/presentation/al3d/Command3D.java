/*
 * Abstract base of 3D commands. updateWorld applies a command by calling the subclass's execute,
 * which dispatches to a matching World3D overload.
 */
package com.xj.anylogic.engine.internal.presentation.al3d;

public abstract class Command3D {

	private static final long serialVersionUID = -7206554923497320729L;

	abstract void execute(final World3D world);
	
	public void updateWorld(World3D world) {
		execute(world);
	}
}
