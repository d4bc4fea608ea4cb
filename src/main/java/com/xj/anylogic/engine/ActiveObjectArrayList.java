package com.xj.anylogic.engine;

import com.xj.anylogic.engine.internal.Messages;
import com.xj.anylogic.engine.internal.StableIterableArrayList;
import com.xj.anylogic.engine.internal.StableIterator;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Iterator;
import java.util.LinkedList;

public class ActiveObjectArrayList <E extends ActiveObject> extends ActiveObjectList<E>
{
	private static final long serialVersionUID = -2133625258338586328L;

	/**
	 * Backing list. Its serialized form adds, after the elements, one connections object for each
	 * Agent, in element order.
	 */
	private class AOList extends StableIterableArrayList<E>
	{
		private static final long serialVersionUID = 8759566117478683870L;

		public AOList()
		{
			super(true);
		}

		private void writeObject(ObjectOutputStream out) throws IOException
		{
			out.defaultWriteObject();
			// The number and order of the writes here must match readObject exactly, or the stream
			// is misread.
			for (ActiveObject ao : this)
			{
				if (ao instanceof Agent)
					out.writeObject(((Agent) ao).getConnections());
			}
		}

		@SuppressWarnings("unchecked")
		private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
		{
			in.defaultReadObject();
			for (ActiveObject ao : this)
			{
				// The owning collection is transient on the elements, so each element is pointed
				// back at this collection after reading.
				ao.restoreCollection(ActiveObjectArrayList.this);
				if (ao instanceof Agent)
					((Agent) ao).restoreConnections_xjal((LinkedList) in.readObject());
			}
		}
	}

	private final ActiveObjectArrayList<E>.AOList list;
	/**
	 * A one-entry cache of the last object looked up by indexOf and its index. Null means there is
	 * no cached entry.
	 */
	private transient Object indexOfCacheObject = null;
	private transient int indexOfCache;

	public ActiveObjectArrayList()
	{
		list = new AOList();
	}

	@Override
	public void _add(E object)
	{
		if (object == null)
			throw new IllegalArgumentException(Messages.ActiveObjectCollection_errorNoAO);
		if (indexOfCacheObject == object)
			indexOfCacheObject = null;
		list.add(object);
	}

	@Override
	public boolean _remove(E object)
	{
		int idx = indexOf(object);
		if (idx < 0)
			return false;
		// Removing at or before the cached index shifts the later elements, so the cached position
		// can no longer be relied on.
		if (idx <= indexOfCache)
			indexOfCacheObject = null;
		list.remove(idx);
		return true;
	}

	@Override
	public E get(int index)
	{
		return list.get(index);
	}

	@Override
	public boolean contains(Object o)
	{
		return list.contains(o);
	}

	@Override
	public boolean isEmpty()
	{
		return list.isEmpty();
	}

	@Override
	public Iterator<E> iterator()
	{
		return list.iterator();
	}
	
	@Override
	StableIterator<E> stableIterator()
	{
		return list.stableIterator();
	}

	@Override
	public int size()
	{
		return list.size();
	}

	/**
	 * Speeds up lookups when callers walk the list in order. An object next to the cached one is
	 * found in O(1); anything else falls back to a linear search. An absent object gives -1, and
	 * that -1 is cached too.
	 */
	@Override
	int indexOf(Object object)
	{
		if (indexOfCacheObject == null)
		{
			indexOfCacheObject = object;
			indexOfCache = list.indexOf(object);
		}
		else if (indexOfCacheObject != object)
		{
			if (indexOfCache + 1 < list.size() && list.get(indexOfCache + 1) == object)
				indexOfCache++;
			else if (indexOfCache > 0 && list.get(indexOfCache - 1) == object)
				indexOfCache--;
			else
				indexOfCache = list.indexOf(object);
			indexOfCacheObject = object;
		}
		return indexOfCache;
	}

	@Override
	public E random()
	{
		int n = list.size();
		if (n == 0)
			return null;
		// Any element serves as the random number source. Indices are drawn uniformly from 0 to
		// n-1.
		ActiveObject any = list.get(0);
		int idx = any.uniform_discr(0, n - 1);
		return list.get(idx);
	}
	
	@Override
	public String toString()
	{
		return list.toString();
	}
}
