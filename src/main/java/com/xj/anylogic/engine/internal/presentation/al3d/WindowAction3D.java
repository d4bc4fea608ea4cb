package com.xj.anylogic.engine.internal.presentation.al3d;

import com.xj.anylogic.engine.internal.presentation.Accessor3D_xjal;

public class WindowAction3D extends ShapeCommand3D {
	public enum Type {
		CREATE, DESTROY, RESIZE
	}
	
	final public Type type;
	final public CameraChange3D camera;

	/**
	 * The camera may be used only for some action types; it is stored as given.
	 */
	public WindowAction3D(Accessor3D_xjal shape, Type type, CameraChange3D camera) {
		super(shape);
		this.type = type;
		this.camera = camera;
	}

	@Override
	void execute(World3D world) {
		world.execute(this);
	}
}
