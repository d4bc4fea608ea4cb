package com.xj.anylogic.engine.connectivity;

import java.io.Serializable;
import java.util.List;

/**
 * Base class for objects holding other SQL-related objects.
 * 
 */
abstract class SQLObjectsOwner implements Serializable {

	private static final long serialVersionUID = -6732609540964011630L;

	/**
	 * If the given <em>element</em> is the last element of
	 * <em>list</em>, removes it from <em>list</em>.
	 * Otherwise, removes the first occurrence of <em>element</em> from
	 * <em>list</em>.
	 * 
	 * @param list
	 * @param element
	 */
	static protected void removeProbablyLastFromList(List<?> list, Object element) {
		final int last = list.size() - 1;
		if (last >= 0) {
			// Compares by identity; if the last element is not it, List.remove(Object) drops the
			// first equal element instead. An empty list is left alone.
			if (list.get(last) == element) {
				list.remove(last);
			} else {
				list.remove(element);
			}
		}
	}
	
	/**
	 * Called whenever a {@link Statement} is closed.
	 * 
	 * @param statement
	 * 		the Statement that was closed
	 */
	protected void onStatementClosed(Statement statement) {
	}

	/**
	 * Called whenever a {@link ResultSet} is closed.
	 * 
	 * @param resultSet
	 * 		the ResultSet that was closed
	 */
	protected void onResultSetClosed(ResultSet resultSet) {
	}

}
