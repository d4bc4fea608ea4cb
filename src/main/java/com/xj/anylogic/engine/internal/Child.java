package com.xj.anylogic.engine.internal;

/**
 * "Child" part of 2-way link between model and his statecharts or abstract model charts. <br>
 * Publicly, this interface is not disclosed and thus can be considered internal to an {@link Engine}.
 */
public interface Child {

	/**
	 * Set owner of this child. Child should set its owner consistent.
	 */
	void restoreOwner(Object owner);

}
