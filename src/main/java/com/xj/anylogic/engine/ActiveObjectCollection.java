package com.xj.anylogic.engine;

import com.xj.anylogic.engine.internal.Child;
import com.xj.anylogic.engine.internal.Messages;
import com.xj.anylogic.engine.internal.StableIterator;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;

/**
 * Multi-instance / array object
 */
public abstract class ActiveObjectCollection <E extends ActiveObject> implements Iterable<E>, Serializable, Child
{
	private static final long serialVersionUID = 7760065713819349936L;

	/**
	 * Direct add active object, no check, internal API
	 */
	public abstract void _add(E object);

	/**
	 * Remove given active object instance from the collection.
	 */
	public abstract boolean _remove(E object);

	/**
	 * Returns number of objects in collection.
	 */
	public abstract int size();

	/**
	 * Check whether collection is empty
	 */
	public abstract boolean isEmpty();

	/**
	 * Check whether collection contains a particular object instance.
	 */
	public abstract boolean contains(Object o);

	/**
	 * Returns iterator.
	 */
	@Override
	public abstract Iterator<E> iterator();

	/**
	 * Returns iterator, which would survive the modification of collection in process of iteration.
	 */
	abstract StableIterator<E> stableIterator();

	/**
	 * Get element at given index.
	 * 
	 * @param idx
	 *            index of the element
	 * @return element at given index
	 */
	abstract E get(int idx);

	/**
	 * Returns first element.
	 * 
	 * @return first element
	 */
	E getFirst()
	{
		// Generic version that uses the iterator; list subclasses override it with get(0).
		Iterator<E> it = iterator();
		if (!it.hasNext())
			throw new RuntimeException(Messages.ActiveObjectCollection_errorNoFirstElement);
		return it.next();
	}

	/**
	 * Returns index of a given ao.
	 * 
	 * @param object
	 *            given active object
	 * @return the index of a given active object
	 */
	int indexOf(Object object)
	{
		// Subclasses that support indexing must override this; the base class always throws.
		throw new RuntimeException(Messages.ActiveObjectCollection_errorIndexOfNotSupported);
	}

	/**
	 * Returns a randomly selected element.
	 * 
	 * @return randomly selected element
	 */
	public E random()
	{
		// Returns null for an empty collection. Otherwise the first element supplies the random
		// number generator, and the iterator is then advanced rand more steps, which costs O(n).
		int n = size();
		if (n == 0)
			return null;
		Iterator<E> it = iterator();
		ActiveObject any = it.next();
		int rand = any.uniform_discr(0, n - 1);
		for (; rand > 0; rand--)
			any = it.next();
		return (E) any;
	}

	/**
	 * Calculates sum of a given variable for all agents in current collection after filtering the
	 * agents.
	 * 
	 * @param condition
	 *            filer condition
	 * @param expression
	 *            sum expression, e.g. Utilitites.sum(population, "health", "age >= 18")
	 * @return sum of a given variable for all agents in current collection after filtering the
	 *         agents
	 */
	public double sum(String expression, String condition)
	{
		return Utilities.sum(this, expression, condition);
	}

	/**
	 * Calculates sum of a given variable for all agents in current collection.
	 * 
	 * @param variable
	 *            sum expression
	 * @return sum of a given variable for all agents in current collection
	 */
	public double sum(String variable)
	{
		return Utilities.sum(this, variable);
	}

	/**
	 * Calculates average of a given variable for all agents in current collection after filtering
	 * the agents.
	 * 
	 * @param expression
	 *            average expression
	 * @param condition
	 *            filer condition
	 * @return average of a given variable for all agents in current collection after filtering the
	 *         agents
	 */
	public double average(String expression, String condition)
	{
		return Utilities.average(this, expression, condition);
	}

	/**
	 * Calculates average of a given variable for all ao in current collection.
	 * 
	 * @param variable
	 *            average expression
	 * @return average of a given variable for all agents in current collection
	 */
	public double average(String variable)
	{
		return Utilities.average(this, variable);
	}

	/**
	 * Calculates minimum of a given variable for all agents in current collection after filtering
	 * the agents.
	 * 
	 * @param population
	 *            collection
	 * @param expression
	 *            expression
	 * @param condition
	 *            condition
	 * @return minimum of a given variable for all agents in current collection after filtering the
	 *         agents
	 */
	public double min(Collection<? extends ActiveObject> population, String expression,
			String condition)
	{
		return Utilities.min(this, expression, condition);
	}

	/**
	 * Calculates minimum of a given variable for all agents in current collection.
	 * 
	 * @param expression
	 *            expression
	 * @return minimum of a given variable for all agents in current collection
	 */
	public double min(String expression)
	{
		return Utilities.min(this, expression);
	}

	/**
	 * Calculates maximum of a given variable for all agents in current collection after filtering
	 * the agents.
	 * 
	 * @param expression
	 *            expression
	 * @param condition
	 *            condition
	 * @return maximum of a given variable for all agents in current collection after filtering the
	 *         agents
	 */
	public double max(String expression, String condition)
	{
		return Utilities.max(this, expression, condition);
	}

	/**
	 * Calculates maximum of a given variable for all agents in current collection.
	 * 
	 * @param expression
	 *            expression
	 * @return maximum of a given variable for all agents in current collection
	 */
	public double max(String expression)
	{
		return Utilities.max(this, expression);
	}

	/**
	 * Counts number of agents in current collection after filtering the agents.
	 * 
	 * @param condition
	 *            condition
	 * @return number of agents in current collection after filtering the agents
	 */
	public int count(String condition)
	{
		return Utilities.count(this, condition);
	}

	/**
	 * Sets proper reference to owner to ActiveObjectParameters and Agent if they are inner class of
	 * outer parent.
	 * 
	 * @param owner
	 */
	@Override
	public final void restoreOwner(Object owner)
	{
		// Owner references are not kept across serialization, so this collection pushes the owner
		// to each element.
		for (ActiveObject ao : this)
			ao.restoreOwner(owner);
	}

	/**
	 * Collections are never cloned; this always throws, even for subclasses.
	 */
	@Override
	protected final Object clone() throws CloneNotSupportedException
	{
		throw new CloneNotSupportedException();
	}
}
