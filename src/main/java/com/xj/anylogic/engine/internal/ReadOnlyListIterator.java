package com.xj.anylogic.engine.internal;

import java.util.ListIterator;

/**
 * A list iterator that refuses to modify the list it walks.
 */
public class ReadOnlyListIterator<E> extends ReadOnlyIterator<E> implements ListIterator<E> {

	/**
	 * Kept besides the superclass's field, which is private and typed as a plain Iterator. Both
	 * refer to the same iterator, so next and previous move one shared position.
	 */
	private final ListIterator<E> iterator;

	public ReadOnlyListIterator(ListIterator<E> iterator) {
		super(iterator);
		this.iterator = iterator;
	}

	public boolean hasPrevious() {
		return iterator.hasPrevious();
	}

	public E previous() {
		return iterator.previous();
	}

	public int nextIndex() {
		return iterator.nextIndex();
	}

	public int previousIndex() {
		return iterator.previousIndex();
	}

	public void set(E e) {
		// Like remove, set and add always throw.
		throw new UnsupportedOperationException(Messages.errorCollectionIteratorDoesntSupportModifications);
	}

	public void add(E e) {
		throw new UnsupportedOperationException(Messages.errorCollectionIteratorDoesntSupportModifications);
	}
}
