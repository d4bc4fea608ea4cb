package com.xj.anylogic.engine;

import com.xj.anylogic.engine.internal.Messages;

import java.util.Iterator;

public abstract class ActiveObjectList <E extends ActiveObject> extends ActiveObjectCollection<E>
{
	private static final long serialVersionUID = 5388207635624363682L;

	@Override
	public abstract Iterator<E> iterator();

	@Override
	public abstract E get(int idx);

	/**
	 * Uses indexed access instead of the iterator; an empty list throws the same error as the base
	 * class.
	 */
	@Override
	E getFirst()
	{
		if (isEmpty())
			throw new RuntimeException(Messages.ActiveObjectCollection_errorNoFirstElement);
		return get(0);
	}
}
