/*
 * List iterator that carries the same finishedIteration release duty.
 */
package com.xj.anylogic.engine.internal;

import java.util.ListIterator;

public interface StableListIterator<E> extends StableIterator<E>, ListIterator<E> {

}
