package com.xj.anylogic.engine;

import com.xj.anylogic.engine.internal.Messages;
import com.xj.anylogic.engine.internal.ObfuscatedString;
import com.xj.anylogic.engine.internal.ReadOnlyIterator;
import com.xj.anylogic.engine.internal.StableIterator;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ConcurrentModificationException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Set;

public class ActiveObjectLinkedHashSet <E extends ActiveObject> extends ActiveObjectList<E>
{
	private static final long serialVersionUID = 2842716364488022989L;
	private static final String INTERNAL_ERROR = new ObfuscatedString(new long[] { -5362159816552458456L,
			6742985959419997346L, 3073800010397631357L, 2863774643726713315L, -456995097733749672L,
			6177086654563977480L, 3067619971679870574L, 1363491207712017846L, -767942772708431866L }).toString();

	/**
	 * Iterator that survives changes to the set. It rebuilds the underlying iterator and skips
	 * forward to the last element it returned.
	 */
	private class SItr implements StableIterator<E>
	{
		private Iterator<E> it = null;
		// Storing 'this' means iteration is not started.
		// Storing 'null' means the last iterated value is removed.
		Object lastValue = this;
		// Storing 'null' means the value before the last iterated one is removed.
		Object prevValue = this;

		public SItr()
		{
			// Registration lets _add and _remove notify this iterator. It stays registered until
			// finishedIteration is called.
			if (stableIterators == null)
				stableIterators = new HashSet<ActiveObjectLinkedHashSet<E>.SItr>();
			stableIterators.add(this);
		}

		@Override
		public void finishedIteration()
		{
			assert stableIterators != null;
			boolean removed = stableIterators.remove(this);
			assert removed;
		}

		@Override
		public boolean hasNext()
		{
			ensureIteratorValid();
			return it.hasNext();
		}

		@Override
		public E next()
		{
			ensureIteratorValid();
			ActiveObject next = it.next();
			prevValue = lastValue;
			lastValue = next;
			return (E) next;
		}

		@Override
		public void remove()
		{
			throw new UnsupportedOperationException(Messages.errorCollectionIteratorDoesntSupportModifications);
		}

		public void notifyAdded()
		{
			it = null;
		}

		/**
		 * Any change invalidates the underlying iterator. Removing one of the two remembered
		 * elements forces an immediate resync, while that element's neighbour can still serve as
		 * the anchor.
		 */
		public void notifyRemoved(E value)
		{
			it = null;
			if (value == lastValue)
			{
				lastValue = null;
				ensureIteratorValid();
			}
			else if (value == prevValue)
			{
				prevValue = null;
				ensureIteratorValid();
			}
		}

		// Recreates the underlying iterator and moves it back to the last iterated position
		private void ensureIteratorValid()
		{
			if (it != null)
				return;
			it = set.iterator();
			if (lastValue == this) // iteration is not started
				return;
			// Only one element has been returned so far, so it must still be first in the set
			// unless it was removed, in which case iteration restarts from the head.
			if (prevValue == this)
			{
				if (lastValue == null)
				{
					lastValue = this;
					return;
				}
				if (it.hasNext() && it.next() == lastValue)
					return;
				else
					throw new ConcurrentModificationException(String.format(INTERNAL_ERROR,
							new ObfuscatedString(new long[] { -4561652237195167289L, -7538982730335140154L,
									6028465769436823777L, 7652877093007475813L, -7501382995243382563L,
									-5758686200014723286L }).toString()));
			}
			// Resync anchors on the last element if it is still present, otherwise on the one
			// before it. If both were removed, the position is lost and iteration fails.
			Object anchor = lastValue != null ? lastValue : prevValue;
			if (anchor == null)
				throw new ConcurrentModificationException(String.format(INTERNAL_ERROR,
						new ObfuscatedString(new long[] { 5728045479056939680L, -4469294360417118281L,
								3137645258101502041L, 1762061312597867729L, -1240472313019340912L,
								-3817567865975507702L }).toString()));
			// Replays the iteration from the start until the anchor is reached, rebuilding
			// lastValue and prevValue as it goes.
			lastValue = prevValue = this;
			while (it.hasNext())
			{
				ActiveObject obj = it.next();
				prevValue = lastValue;
				lastValue = obj;
				if (obj == anchor)
					return;
			}
			throw new ConcurrentModificationException(String.format(INTERNAL_ERROR,
					new ObfuscatedString(new long[] { -2393270047557898860L, 461756254138224006L,
							1752798840255805976L, 8806906067707322525L }).toString()));
		}
	}
	/**
	 * Serialized as the elements, followed by (agent, connections) pairs and a null terminator.
	 */
	private class AOSet extends LinkedHashSet<E>
	{
		private static final long serialVersionUID = -4444320885593035829L;

		private void writeObject(ObjectOutputStream out) throws IOException
		{
			out.defaultWriteObject();
			for (ActiveObject ao : this)
			{
				if (ao instanceof Agent)
				{
					Agent agent = (Agent) ao;
					out.writeObject(agent);
					out.writeObject(agent.getConnections());
				}
			}
			out.writeObject(null);
		}

		@SuppressWarnings("unchecked")
		private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
		{
			in.defaultReadObject();
			for (ActiveObject ao : this)
				ao.restoreCollection(ActiveObjectLinkedHashSet.this);
			Agent ao;
			// Reads pairs until the null terminator written by writeObject.
			while ((ao = (Agent) in.readObject()) != null)
			{
				ao.restoreConnections_xjal((LinkedList) in.readObject());
			}
		}
	}

	private final Set<E> set;
	private transient Set<SItr> stableIterators;
	// Cached iterator position of the last get() call
	private transient Iterator<E> lastItemIterator;
	/**
	 * -1 means the cached iterator position is invalid. Otherwise lastItemIterator has just
	 * returned lastItem, which is at lastIndex.
	 */
	private transient int lastIndex = -1;
	private transient E lastItem;
	private transient Object indexOfCacheObject = null;
	private transient int indexOfCache;

	public ActiveObjectLinkedHashSet()
	{
		set = new AOSet();
	}

	@Override
	public boolean contains(Object o)
	{
		return set.contains(o);
	}

	@Override
	public boolean isEmpty()
	{
		return set.isEmpty();
	}

	@Override
	public Iterator<E> iterator()
	{
		return new ReadOnlyIterator<E>(set.iterator());
	}

	@Override
	StableIterator<E> stableIterator()
	{
		return new SItr();
	}

	@Override
	public int size()
	{
		return set.size();
	}

	/**
	 * Linked sets have no random access. Forward requests continue from the cached iterator, so a
	 * sequential get(i) loop costs O(n) in total; any other request walks again from the head.
	 */
	@Override
	public E get(int idx)
	{
		if (idx < 0 || idx >= set.size())
			throw new IndexOutOfBoundsException("Index: " + idx + ", Size: " + set.size());
		Iterator<E> it = null;
		ActiveObject item = null;
		int startIndex = lastIndex;
		if (startIndex != -1 && idx >= startIndex)
		{
			it = lastItemIterator;
			item = lastItem;
			if (it != null && item != null)
			{
				for (int i = startIndex; i < idx; i++)
					item = it.next();
				// If lastIndex changed while the cached iterator was advancing, that result is
				// discarded and the walk is redone from the head.
				if (startIndex == lastIndex) // check view change by other thread
				{
					lastIndex = idx;
					lastItem = (E) item;
					return (E) item;
				}
			}
		}
		lastIndex = -1;
		it = set.iterator();
		for (int i = 0; i < idx; i++)
			it.next();
		item = it.next();
		lastItem = (E) item;
		lastItemIterator = it;
		lastIndex = idx;
		return (E) item;
	}

	@Override
	int indexOf(Object object)
	{
		// Checks the indexOf cache first, then the item last returned by get, and only then does a
		// linear scan. The scan gives -1 if the object is absent.
		if (object != indexOfCacheObject)
		{
			if (object != lastItem)
			{
				indexOfCache = -1;
				int i = 0;
				for (ActiveObject ao : set)
				{
					if (ao == object)
					{
						indexOfCache = i;
						break;
					}
					i++;
				}
			}
			else
				indexOfCache = lastIndex;
			indexOfCacheObject = object;
		}
		return indexOfCache;
	}

	@Override
	public void _add(E object)
	{
		if (object == null)
			throw new IllegalArgumentException(Messages.ActiveObjectCollection_errorNoAO);
		// Invalidates the get() cache before the set changes. Stable iterators are told only when
		// an element was actually added.
		lastIndex = -1;
		lastItem = null;
		lastItemIterator = null;
		if (indexOfCacheObject == object)
			indexOfCacheObject = null;
		if (set.add(object) && stableIterators != null)
		{
			for (SItr it : stableIterators)
				it.notifyAdded();
		}
		lastIndex = -1;
	}

	@Override
	public boolean _remove(E object)
	{
		lastIndex = -1;
		lastItem = null;
		lastItemIterator = null;
		if (set.remove(object))
		{
			// Removal can shift indices, so the indexOf cache is dropped; an addition drops it
			// only when it holds the added object.
			indexOfCacheObject = null;
			if (stableIterators != null)
			{
				for (SItr it : stableIterators)
					it.notifyRemoved(object);
			}
			lastIndex = -1;
			return true;
		}
		else
		{
			lastIndex = -1;
			return false;
		}
	}

	@Override
	public String toString()
	{
		return set.toString();
	}

	/**
	 * The caches are transient, so lastIndex is set back to -1 to mark them empty.
	 */
	private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException
	{
		s.defaultReadObject();
		lastIndex = -1;
	}
}
