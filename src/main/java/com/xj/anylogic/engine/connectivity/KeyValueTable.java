package com.xj.anylogic.engine.connectivity;

import com.xj.anylogic.engine.internal.Messages;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Provides access to a table with one index column and one value column.
 * It functions a bit like a (read-only)
 * {@link Map java.util.Map&lt;K, V&gt;}.
 * The column containing index values can contain multiple rows with the same value, yet
 * only one of these rows will be stored internally for the given index.
 * Contrary to most other DB classes, a table is always completely loaded into
 * memory, so it should only be used with relatively small tables (with reasonably small keys).
 * The rows are loaded using the {@link #execute()} method, which can take time.
 * Accordingly, it is recommended to call {@link #execute()} before the {@link #get(Object)}
 * method is used for the first time.
 * Calling the {@link #execute()} method on an already loaded table has the convenient effect
 * of refreshing its contents.
 *
 */
public final class KeyValueTable<K,V> extends DatabaseAccessor {
	
	private static final long serialVersionUID = 2334475410314343522L;
	
	/**
	 * Used as given in the SQL, while the two column names are wrapped in the database's brackets.
	 */
	private final String tableName;
	private final String keyColumn;
	private final String valueColumn;
	
	/**
	 * {@code null} until {@link #execute()} has been called once.
	 * Replaced as a whole on each reload.
	 */
	private transient Map<K,V> map = null;

	/**
	 * Creates a new KeyValueTable with the specified key column and value column.
	 */
	public KeyValueTable(String name, Database database, String tableName, String keyColumn, String valueColumn) {
		super(name, database, false);
		ensureProfessionalVersion();
		
		// tableName is required
		if (tableName == null || tableName.length() == 0) {
			throw new IllegalArgumentException(String.format(Messages.KeyValueTable_errorNoTableName, name));
		}
		// so is KeyColumn
		if (keyColumn == null || keyColumn.length() == 0) {
			throw new IllegalArgumentException(String.format(Messages.KeyValueTable_errorNoKeyColumn, name));
		}
		// and ValueColumn
		if (valueColumn == null || valueColumn.length() == 0) {
			throw new IllegalArgumentException(String.format(Messages.KeyValueTable_errorNoValueColumn, name));
		}
		
		this.tableName = tableName;
		this.keyColumn = keyColumn;
		this.valueColumn = valueColumn;
	}
	
	/**
	 * Loads the values from the table containing the key-value mapping.
	 * 
	 * Calling this method reloads the contents of the table, so it can be used with user interaction to refresh the data loaded.
	 */
	@SuppressWarnings("unchecked")
	public void execute() {
		ensureNotDestroyed();

		// Loaded into a new map so a failed load leaves the previous contents in place.
		final Map<K, V> newMap = new HashMap<K, V>();
		final Connection connection = database.getConnectionInternal();
		try {
			java.sql.Statement query = connection.createStatement();
			// SELECT [keyColumn], [valueColumn] FROM tableName
			java.sql.ResultSet result = query.executeQuery("SELECT "
					+ database.bracketOpen + keyColumn + database.bracketClose + ", " 
					+ database.bracketOpen + valueColumn + database.bracketClose + " FROM " + tableName );
			while (result.next()) {
				Object k = result.getObject(1);
				Object v = result.getObject(2);
				// For a repeated key the later row wins; a warning is printed only when the
				// replaced value was non-null, so a null earlier value is overwritten silently.
				Object previous = newMap.put((K)k, (V)v);
				if (previous != null) {
					System.err.println(String.format(Messages.KeyValueTable_warningDuplicateKeyMapping,
							String.valueOf(k), String.valueOf(previous), String.valueOf(v)));
				}
			}
			// Not reached when a SQLException is thrown, so the statement and result set are
			// closed only on success.
			result.close();
			query.close();
		} catch (SQLException e) {
			throw new RuntimeException(String.format(Messages.KeyValueTable_errorCouldntLoad, tableName), e);
		}
		// when everything goes fine, substitute the data
		synchronized (this) {
			map = newMap;
		}
	}
	
	/**
	 * Loads the values from the table, if not loaded yet.
	 */
	private void ensureLoaded() {
		// Unlocked first check, then a locked recheck, so only one caller triggers the initial
		// load; a failed load leaves map null and the next access retries.
		if (map == null) {
			synchronized (this) {
				if (map == null) {
					execute();
				}
			}
		}
	}
	
	/**
	 * Returns the value to which the specified key is mapped, 
	 * or {@code null} if this KeyValueTable contains no mapping for the key.
	 * 
	 * @param key
	 *        the key whose associated value is to be returned
	 * @return
	 *        the value to which the specified key is mapped, 
	 *        or {@code null} if this KeyValueTable contains no mapping for the key
	 */	
	public synchronized V get(K key) {
		// Loads on first access, so the first get can take as long as execute.
		ensureLoaded();
		return map.get(key);
	}
	
	/**
	 * Returns an immutable set view of the keys contained in this KeyValueTable.
	 * 
	 * @return
	 *        the keys contained in this KeyValueTable
	 */
	public synchronized Set<K> keySet() {
		ensureLoaded();
		// The view is of the current map; a later execute swaps in a new map, and the view keeps
		// showing the old one.
		return Collections.unmodifiableSet(map.keySet());
	}
	
	/**
	 * Returns <tt>true</tt> if this KeyValueTable contains a mapping for the specified key. 
	 * (A return value of {@code true} does not guarantee that get() will return
     * a non-null value.)
	 * 
	 * @param key
	 *        key whose presence in this KeyValueTable is to be tested
	 * @return
	 *        <tt>true</tt> if this KeyValueTable contains a mapping for the specified key
	 */
	public synchronized boolean containsKey(Object key) {
		ensureLoaded();
		return map.containsKey(key);
	}
	
	/**
	 * Returns <tt>true</tt> if this KeyValueTable contains a mapping for the specified value.
	 * 
	 * @param value
	 *        value whose presence in this KeyValueTable is to be tested
	 * @return
	 *        <tt>true</tt> if this KeyValueTable maps one or more keys to the specified value
	 */
	public synchronized boolean containsValue(Object value) {
		ensureLoaded();
		return map.containsValue(value);
	}
	
	/** 
	 * Returns <tt>true</tt> if this KeyValueTable contains no key-value mappings.
	 * 
	 * @return
	 *        <tt>true</tt> if this KeyValueTable contains no key-value mappings
	 */
	public synchronized boolean isEmpty() {
		ensureLoaded();
		return map.isEmpty();
	}
	
	/** 
	 * Returns the number of key-value mappings in this KeyValueTable.  
	 * If the KeyValueTable contains more than <tt>Integer.MAX_VALUE</tt> elements, 
	 * returns <tt>Integer.MAX_VALUE</tt>.
	 * 
	 * @return
	 *        the number of key-value mappings in this KeyValueTable
	 */
	public synchronized int size() {
		ensureLoaded();
		return map.size();
	}
	
	/** 
	 * Returns an immutable collection view of the values contained in this KeyValueTable.
	 * 
	 * @return
	 *        the immutable collection view of the values contained in this KeyValueTable
	 */
	public synchronized Collection<V> values() {
		ensureLoaded();
		// Like keySet, the view is tied to the map loaded at the time of the call.
		return Collections.unmodifiableCollection(map.values());
	}

	@Override
	protected String getObjectTypeName() {
		return "KeyValueTable";
	}
	
	@Override
	protected void doDestroy() {
		// the table may never have been loaded
		if (map != null) {
			// Cleared first so any view handed out earlier becomes empty too.
			map.clear();
		}
		map = null;
		super.doDestroy();
	}

}
