package com.xj.anylogic.engine.internal.presentation;

import com.xj.anylogic.engine.presentation.Element3D_xjal;

/**
 * Something that the 3D world shows: it keeps the element that the world made for it.
 */
public interface Accessor3D_xjal {

	Element3D_xjal get3DElement_xjal();

	void set3DElement_xjal(Element3D_xjal element);
}
