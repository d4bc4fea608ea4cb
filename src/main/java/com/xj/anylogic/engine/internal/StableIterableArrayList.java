/*
 * An ArrayList whose own stable iterators survive structural changes: each mutating override first
 * calls the superclass, then reports the affected index or range and the new modCount to every
 * registered SItr. Each SItr shifts its cursor and lastRet and adopts that count. SItr and
 * SListItr register themselves on construction in a lazily created set and stay registered until
 * finishedIteration removes them. The plain iterator() and listIterator() are never registered, so
 * they keep ArrayList's fail-fast behaviour. With readOnlyIteration set, remove, set and add on
 * the stable iterators throw UnsupportedOperationException.
 */
package com.xj.anylogic.engine.internal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.NoSuchElementException;
import java.util.Set;

public class StableIterableArrayList<E> extends ArrayList<E> {

	private static final long serialVersionUID = 5829465835793600985L;
	/**
	 * Created by the first stable iterator; while null, mutators skip notification entirely.
	 * Transient, so a deserialized list starts with no listeners.
	 */
	private transient Set<SItr> stableIterators;

	/**
	 * Fixed at construction; checked by checkReadOnlyIteration and used to choose whether the
	 * plain iterators get wrapped.
	 */
	private final boolean readOnlyIteration;

	public StableIterableArrayList() {
		this(false);
	}

	public StableIterableArrayList(final Collection<? extends E> c) {
		this(c, false);
	}

	public StableIterableArrayList(final int initialCapacity) {
		this(initialCapacity, false);
	}

	public StableIterableArrayList(final boolean readOnlyIteration) {
		super();
		this.readOnlyIteration = readOnlyIteration;
	}

	public StableIterableArrayList(final Collection<? extends E> c, boolean readOnlyIteration) {
		super(c);
		this.readOnlyIteration = readOnlyIteration;
	}

	public StableIterableArrayList(final int initialCapacity, boolean readOnlyIteration) {
		super(initialCapacity);
		this.readOnlyIteration = readOnlyIteration;
	}

	public StableIterator<E> stableIterator() {
		return new SItr();
	}

	public StableListIterator<E> stableListIterator() {
		return stableListIterator(0);
	}

	public StableListIterator<E> stableListIterator(final int index) {
		// An index equal to size() is allowed and places the cursor after the last element.
		if (index < 0 || index > size()) { throw new IndexOutOfBoundsException("Index: " + index); }
		return new SListItr(index);
	}

	private void checkReadOnlyIteration() {
		if (readOnlyIteration) { throw new UnsupportedOperationException(Messages.errorCollectionIteratorDoesntSupportModifications); }
	}

	@Override
	public Iterator<E> iterator() {
		Iterator<E> i = super.iterator();
		// These iterators are not registered, so later list changes make them throw
		// ConcurrentModificationException rather than adjust.
		return readOnlyIteration ? new ReadOnlyIterator<E>(i) : i;
	}

	@Override
	public ListIterator<E> listIterator() {
		return listIterator(0);
	}

	@Override
	public ListIterator<E> listIterator(final int index) {
		ListIterator<E> listIterator = super.listIterator(index);
		return readOnlyIteration ? new ReadOnlyListIterator<E>(listIterator) : listIterator;
	}

	@Override
	public boolean add(final E o) {
		// Captured before the append because it is the index the new element lands at.
		int oldItemsCount = size();
		boolean result = super.add(o);
		// modCount is read after the superclass has bumped it, so notified iterators adopt it and
		// their next checkForComodification passes.
		if (stableIterators != null) {
			int newModCount = modCount;
			for (SItr i: stableIterators) {
				i.notifyElementAdded(oldItemsCount, newModCount);
			}
		}
		return result;
	}

	@Override
	public void add(final int index, final E element) {
		super.add(index, element);
		if (stableIterators != null) {
			int newModCount = modCount;
			for (SItr i: stableIterators) {
				i.notifyElementAdded(index, newModCount);
			}
		}
	}

	@Override
	public boolean addAll(final Collection<? extends E> c) {
		int oldItemsCount = size();
		boolean result = super.addAll(c);
		if (stableIterators != null) {
			int newModCount = modCount;
			for (SItr i: stableIterators) {
				i.notifyElementsAdded(oldItemsCount, c.size(), newModCount);
			}
		}
		return result;
	}

	@Override
	public boolean addAll(final int index, final Collection<? extends E> c) {
		boolean result = super.addAll(index, c);
		if (stableIterators != null) {
			int newModCount = modCount;
			for (SItr i: stableIterators) {
				i.notifyElementsAdded(index, c.size(), newModCount);
			}
		}
		return result;
	}

	@Override
	public void clear() {
		// The last removed index is inclusive, like removeRange's toIndex - 1: a list of 5 reports
		// 0..4.
		int oldItemsCount = size() - 1;
		super.clear();
		if (stableIterators != null) {
			int newModCount = modCount;
			for (SItr i: stableIterators) {
				i.notifyElementsRemoved(0, oldItemsCount, newModCount);
			}
		}
	}

	@Override
	public Object clone() {
		StableIterableArrayList<E> l = (StableIterableArrayList<E>)super.clone();
		// super.clone copies the field reference, so without this the copy would share and notify
		// the original's iterators.
		l.stableIterators = null;
		return l;
	}

	@Override
	public E remove(final int index) {
		E res = super.remove(index);
		if (stableIterators != null) {
			int newModCount = modCount;
			for (SItr i: stableIterators) {
				i.notifyElementRemoved(index, newModCount);
			}
		}
		return res;
	}

	@Override
	public boolean remove(final Object o) {
		// Delegates to remove(int) so that iterators are notified exactly once, by that override.
		int index = indexOf(o);
		if (index < 0) {
			return false;
		} else {
			remove(index);
			return true;
		}

	}

	@Override
	protected void removeRange(final int fromIndex, final int toIndex) {
		super.removeRange(fromIndex, toIndex);
		if (stableIterators != null) {
			int newModCount = modCount;
			for (SItr i: stableIterators) {
				// iterators expect an inclusive upper bound
				i.notifyElementsRemoved(fromIndex, toIndex - 1, newModCount);
			}
		}
	}

	@Override
	public E set(final int index, final E element) {
		E res = super.set(index, element);
		if (stableIterators != null) {
			int newModCount = modCount;
			for (SItr i: stableIterators) {
				// A replacement shifts no indices, so iterators only need the current count.
				i.notifyElementSet(index, newModCount);
			}
		}
		return res;
	}

	/**
	 * Tracks cursor, the index of the next element, and lastRet, the index last returned or -1
	 * when remove/set are not allowed.
	 */
	private class SItr implements StableIterator<E> {
		int cursor = 0;

		int lastRet = -1;

		int expectedModCount;

		public SItr() {
			expectedModCount = modCount;
			if (stableIterators == null) {
				stableIterators = new HashSet<SItr>();
			}
			// Registration is what lets later list mutations reach this iterator.
			stableIterators.add(this);
		}

		public boolean hasNext() {
			return cursor != size();
		}

		public E next() {
			checkForComodification();
			try {
				// Reading past the end throws IndexOutOfBoundsException, which becomes
				// NoSuchElementException unless a concurrent change is reported first.
				E next = get(cursor);
				lastRet = cursor++;
				return next;
			} catch (IndexOutOfBoundsException e) {
				checkForComodification();
				throw new NoSuchElementException();
			}
		}

		public void remove() {
			checkReadOnlyIteration();
			if (lastRet == -1) {
				throw new IllegalStateException();
			}
			checkForComodification();
			try {
				// The outer remove notifies this iterator too, pulling cursor back and clearing
				// lastRet, so a second remove() throws IllegalStateException.
				StableIterableArrayList.this.remove(lastRet);
			} catch (IndexOutOfBoundsException e) {
				throw new ConcurrentModificationException();
			}
		}

		final void checkForComodification() {
			if (modCount != expectedModCount) { throw new ConcurrentModificationException(); }
		}

		public void notifyElementRemoved(final int index, final int newModCount) {
			// Only removals before the cursor shift it: with cursor 3 and lastRet 2, removing
			// index 0 gives cursor 2 and lastRet 1.
			if (index < cursor) {
				cursor--;
				if (index == lastRet)
					lastRet = -1;
				else if (lastRet != -1) 
					lastRet--;
			}
			expectedModCount = newModCount;
		}

		public void notifyElementsRemoved(final int fromIndex, final int toIndex, final int newModCount) {
			if (cursor > fromIndex) {
				// toIndex is inclusive. With cursor 5 and lastRet 4, removing 2..3 gives count
				// min(5,4)-2 = 2, so cursor 3 and lastRet 2.
				final int count = Math.min(cursor, toIndex + 1) - fromIndex; 
				cursor -= count;
				if (lastRet > toIndex) {
					lastRet -= count;
				} else {
					lastRet = -1;
				}
			}
			expectedModCount = newModCount;
		}

		public void notifyElementAdded(final int index, final int newModCount) {
			// An insertion at or before the cursor pushes it forward so the same element comes
			// next; lastRet survives only if it lay after the insertion point.
			if (cursor >= index) {
				cursor++;
				if (lastRet > index) {
					lastRet++;
				} else {
					lastRet = -1;
				}
			}
			expectedModCount = newModCount;
		}

		public void notifyElementsAdded(final int index, final int count, final int newModCount) {
			if (cursor >= index) {
				cursor += count;
				if (lastRet > index) {
					lastRet += count;
				} else {
					lastRet = -1;
				}
			}
			expectedModCount = newModCount;
		}

		public void notifyElementSet(final int index, final int newModCount) {
			expectedModCount = newModCount;
		}

		/**
		 * Must be called when iteration ends; until then the iterator stays in the set and keeps
		 * being adjusted on every mutation.
		 */
		public final void finishedIteration() {
			assert stableIterators != null;
			boolean ok = stableIterators.remove(this);
			assert ok;
		}
	}

	/**
	 * Adds backward movement, set and add; the starting cursor is assigned after super() has
	 * registered the iterator.
	 */
	private class SListItr extends SItr implements StableListIterator<E> {
		SListItr(final int index) {
			super();
			cursor = index;
		}

		public boolean hasPrevious() {
			return cursor != 0;
		}

		public E previous() {
			checkForComodification();
			try {
				int i = cursor - 1;
				E previous = get(i);
				// After previous(), lastRet equals cursor, so remove and set act on the element
				// just returned.
				lastRet = cursor = i;
				return previous;
			} catch (IndexOutOfBoundsException e) {
				checkForComodification();
				throw new NoSuchElementException();
			}
		}

		public int nextIndex() {
			return cursor;
		}

		public int previousIndex() {
			return cursor - 1;
		}

		public void set(final E o) {
			checkReadOnlyIteration();
			if (lastRet == -1) {
				throw new IllegalStateException();
			}
			checkForComodification();
			try {
				StableIterableArrayList.this.set(lastRet, o);
			} catch (IndexOutOfBoundsException e) {
				throw new ConcurrentModificationException();
			}
		}

		public void add(final E o) {
			checkReadOnlyIteration();
			checkForComodification();
			try {
				// The resulting notifyElementAdded moves cursor past the new element and clears
				// lastRet, as ListIterator.add requires.
				StableIterableArrayList.this.add(cursor, o);
			} catch (IndexOutOfBoundsException e) {
				throw new ConcurrentModificationException();
			}
		}

		@Override
		public void notifyElementRemoved(final int index, final int newModCount) {
			// Needed after previous(), where lastRet equals cursor and the base class's index <
			// cursor test would not clear it.
			if (lastRet == index) lastRet = -1;
			super.notifyElementRemoved(index, newModCount);
		}

		@Override
		public void notifyElementsRemoved(final int fromIndex, final int toIndex, final int newModCount) {
			if (lastRet >= fromIndex && lastRet <= toIndex) {
				lastRet = -1;
			}
			super.notifyElementsRemoved(fromIndex, toIndex, newModCount);
		}
	}
}
