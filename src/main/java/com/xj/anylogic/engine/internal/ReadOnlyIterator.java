package com.xj.anylogic.engine.internal;

import java.util.Iterator;

/**
 * An iterator that refuses to modify the collection it walks.
 */
public class ReadOnlyIterator<E> implements Iterator<E> {

	/**
	 * Reading passes straight through; remove always throws, so the collection can't change
	 * through this iterator.
	 */
	private final Iterator<E> iterator;

	public ReadOnlyIterator(Iterator<E> iterator) {
		this.iterator = iterator;
	}

	public boolean hasNext() {
		return iterator.hasNext();
	}

	public E next() {
		return iterator.next();
	}

	public void remove() {
		throw new UnsupportedOperationException(Messages.errorCollectionIteratorDoesntSupportModifications);
	}
}
