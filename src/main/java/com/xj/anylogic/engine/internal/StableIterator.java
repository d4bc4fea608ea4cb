/*
 * Iterator that must be released with finishedIteration when the caller stops using it.
 */
package com.xj.anylogic.engine.internal;

import java.util.Iterator;

public interface StableIterator<E> extends Iterator<E> {
	void finishedIteration();
}
