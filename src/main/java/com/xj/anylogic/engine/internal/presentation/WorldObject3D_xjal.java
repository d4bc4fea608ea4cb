package com.xj.anylogic.engine.internal.presentation;

import com.xj.anylogic.engine.Presentable;

/**
 * Stands for object that is aware of its Presentable
 */
public interface WorldObject3D_xjal extends Accessor3D_xjal {

	/**
	 * @return Presentable that this world object represents
	 */
	Presentable getPresentable();
	
	/**
	 * Sets AnyLogic API presentation object reference
	 * @param presentable parent presentation object
	 */
	void setContextReference_xjal(final Presentable presentable);
}
