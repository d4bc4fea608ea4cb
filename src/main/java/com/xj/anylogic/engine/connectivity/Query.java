package com.xj.anylogic.engine.connectivity;

import com.xj.anylogic.engine.internal.Messages;
import com.xj.anylogic.engine.internal.Utils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.lang.reflect.Field;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Performs an SQL <code>SELECT</code> query on a database.
 * <p>
 * When <code>useBuilder</code> is {@code true}, the given text is treated as a table name and
 * the query <code>SELECT * FROM</code> that table is used.<br>
 * When <code>useBuilder</code> is {@code false}, the given text is used "as is", so complex queries
 * with joins and selections can be used.
 * <p> 
 * When <code>mappings</code> are given, {@link #executeAndMap()} copies the values of the mapped
 * result columns into the fields of newly created row elements. Mappings whose column is not
 * found in the result are ignored.
 * <p>
 * Without mappings, the results are accessed through the {@link ResultSet} returned by {@link #execute()}.
 *
 */
public class Query extends DatabaseAccessor {
	
	private static final long serialVersionUID = 2567065370794191010L;
		
	/**
	 * The query that should be sent to the DB.
	 */
	private final String queryText;
	
	/**
	 * Mapping between DB fields and model fields.
	 * If not {@code null}, it should have the format
	 * {@code [ ["modelField", "dbField"], ...]}.
	 */
	private final String[][] mappings;
	
	/**
	 * ResultSets returned by {@link #execute()} that have not been closed yet.
	 */
	private transient List<ResultSet> openedResultSets = new ArrayList<ResultSet>();
	
	/**
	 * Computed once on first toString and cached; queryText and mappings are final, so it cannot
	 * go stale.
	 */
	private transient String toString = null;

	/**
	 * Creates a new Query without mappings.
	 * 
	 * @param useBuilder
	 * 		if {@code true}, <em>queryText</em> is a table name to select all rows from
	 * @param queryText
	 * 		the table name or the query to execute
	 */
	public Query(String name, Database database, boolean useBuilder, String queryText) {
		this(name, database, useBuilder, queryText, null);
	}
	
	/**
	 * Creates a new Query.
	 * 
	 * @param useBuilder
	 * 		if {@code true}, <em>queryText</em> is a table name to select all rows from
	 * @param queryText
	 * 		the table name or the query to execute
	 * @param mappings
	 * 		if not {@code null}, controls the {@link #executeAndMap()} method
	 */
	public Query(String name, Database database, boolean useBuilder, String queryText, String[][] mappings) {
		super(name, database, true);
		ensureProfessionalVersion();
			
		// neither SQL query nor table name sure
		if (queryText == null || queryText.length() == 0) {
			// The message depends on useBuilder: missing table name versus missing SQL.
			throw new IllegalArgumentException(String.format(useBuilder ? Messages.Query_errorNoTableName : Messages.Query_errorNoSQL, name));
		}
		
		// create the query string
		this.queryText = useBuilder ? "SELECT * FROM " + queryText : queryText;
			
		// if provided, that is
		this.mappings = mappings;
	}
	
	/**
	 * Creates a new object, to populate using 
	 * {@link #registerNewRowElement(Object, boolean)}.
	 * <p>
	 * By default, throws an {@link UnsupportedOperationException}.
	 * 
	 * @return
	 * 			a new object to populate using Query
	 */
	public Object createNewRowElementInstance() {
		throw new UnsupportedOperationException();
	}

	/**
	 * Registers an element created by this Query following a {@link #executeAndMap()} call. 
	 * <p> 
	 * By default, throws an {@link UnsupportedOperationException}.
	 * 
	 * @param element
	 * 		an element previously returned by {@link #createNewRowElementInstance()}
	 * 		and populated with data retrieved from the DB
	 * @param before 
	 * 		the flag passed to {@link #executeAndMap(boolean)}
	 */
	public void registerNewRowElement(Object element, boolean before) {
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Performs the query given in the constructor.
	 * <p>
	 * No mappings are applied; the returned ResultSet stays open until it is closed
	 * or this Query is closed or destroyed.
	 * 
	 * @return the ResultSet of the performed query
	 */
	public final ResultSet execute() {
		ensureNotDestroyed();

		try {
			// create a statement representing the query
			java.sql.Statement query = database.getConnectionInternal().createStatement();
			// then execute
			Statement statement = new Statement(query, null);
			// This Query is passed as owner, so closing the returned ResultSet calls back
			// onResultSetClosed and removes it from openedResultSets.
			ResultSet result = new ResultSet(statement, query.executeQuery(queryText), this);
			// Tracked so finish can close every result the caller left open when this Query is
			// closed or destroyed.
			openedResultSets.add(result);
			return result;
		} catch (SQLException e) {
			throw new RuntimeException(Messages.Query_errorDuringQueryExecution, e);
		}
	}
	
	@Override
	protected void onResultSetClosed(ResultSet resultSet) {
		try {
			// close the statement set up in execute
			resultSet.getSourceStatement().close();
		} finally {
			// Done in finally so the result set leaves the list even if closing the statement
			// throws; the just-closed one is usually the last added, which makes removal cheap.
			removeProbablyLastFromList(openedResultSets, resultSet);
		}
	}
	
	/**
	 * Performs the query given in the constructor and stores the result
	 * in the elements added using the {@link #registerNewRowElement(Object, boolean)}
	 * method.
	 * Requires this Query to have mappings.
	 * 
	 * @return
	 * 		number of stored elements.
	 * @see #executeAndMap(boolean)
	 */
	public final int executeAndMap() {
		return executeAndMap(true);
	}
	
	/**
	 * Performs the query given in the constructor and stores the result
	 * in the elements added using the {@link #registerNewRowElement(Object, boolean)}
	 * method.
	 * <p>
	 * Throws an {@link UnsupportedOperationException} if {@link #mappings} is {@code null}.
	 * 
	 * @param before
	 * 		passed on to {@link #registerNewRowElement(Object, boolean)}
	 * @return
	 * 		number of stored elements.
	 */
	public final int executeAndMap(boolean before) {
		// Checked before execute so no result set is opened when there are no mappings.
		if (mappings == null) {
			throw new UnsupportedOperationException(Messages.Query_errorMappingModeRequired);
		}
		
		ensureNotDestroyed();

		// execute first, because we can only use getColumnLabel()
		// on an opened ResultSet
		ResultSet result = execute();
		
		try {
			// prepare everything to use in the actual loop
			// for each db column index we want to know which field to set
			final SortedMap<Integer,String> mapping = new TreeMap<Integer,String>();
			for (String[] map : mappings) {
				String modelField = map[0];
				String dbField = map[1];
				// Matched by label, ignoring case; only the first matching column is used, and a
				// mapping with no matching column is dropped.
				for (int i = 1; i <= result.getMetaData().getColumnCount(); ++i) {
					if (dbField.equalsIgnoreCase(result.getMetaData().getColumnLabel(i))) {
						// If two mappings name the same DB column, the later model field replaces
						// the earlier one and a warning is printed.
						String oldValue = mapping.put(i, modelField);
						if (oldValue != null) {
							// well, in fact that might not be a problem, except that this might
							// indicate a typo instead of multiple DB columns.
							System.err.println(String.format(Messages.Query_errorDuplicateMapping, dbField, oldValue, modelField));
						}
						break;
					}
				}
			}

			// split the mapping in two arrays for indexed access
			final int[] columns = new int[mapping.size()];
			final String[] fields = new String[columns.length];
			int k = 0;
			for (Map.Entry<Integer,String> e : mapping.entrySet()) {
				columns[k] = e.getKey();
				fields[k] = e.getValue();
				++k;
			}
			
			// we have to use reflection to set the fields as the element is of type "Object"
			final Map<String,Field> cache = new HashMap<String, Field>();
			int added = 0;
			while (result.next()) {
				Object element = createNewRowElementInstance();
				for (int i = 0; i < columns.length; ++i) {
					int col = columns[i];
					String fieldName = fields[i];
					
					// get the actual field (reflectively) and store it in the cache
					Field field = cache.get(fieldName);
					if (field == null) {
						// getField finds only public fields, inherited ones included; a missing
						// field ends the mapping with an error.
						field = element.getClass().getField(fieldName);
						cache.put(fieldName, field);
					}
					
					// then access its value
					Class<?> type = field.getType();
					if (type.isPrimitive()) {
						if (Double.TYPE.equals(type)) {
							field.setDouble(element, result.getDouble(col));
						} else if (Integer.TYPE.equals(type)) {
							field.setInt(element, result.getInt(col));
						} else if (Boolean.TYPE.equals(type)) {
							field.setBoolean(element, result.getBoolean(col));
						} else if (Long.TYPE.equals(type)) {
							field.setLong(element, result.getLong(col));
						} else if (Float.TYPE.equals(type)) {
							field.setFloat(element, result.getFloat(col));
						} else if (Character.TYPE.equals(type)) {
							String value = result.getString(col);
							// A null or empty column leaves the char field at its current value.
							if (value != null && value.length() > 0) {
								// get the first character
								// (shouldn't it be the only one?)
								field.setChar(element, value.charAt(0));
							}
						} else if (Short.TYPE.equals(type)) {
							field.setShort(element, result.getShort(col));
						} else if (Byte.TYPE.equals(type)) {
							field.setByte(element, result.getByte(col));
						} else {
							// Void.TYPE, it seems
							throw new RuntimeException(String.format("Cannot assign a value to void type field %s", fieldName));
						}
					} else {
						// better use the proper getter instead of delegating the type translation
						if (String.class.equals(type)) {
							field.set(element, result.getString(col));
						} else if (Date.class.equals(type)) {
							// store a plain java.util.Date rather than the driver's date object
							Date value = result.getTimestamp(col);
							// Read as a timestamp to keep the time of day; the copy gives a plain
							// java.util.Date with the same milliseconds, and SQL NULL stays null.
							field.set(element, value != null ? new Date(value.getTime()) : null);
						} else {
							// Any other type gets the driver's object as is; set fails if the
							// types do not match.
							field.set(element, result.getObject(col));
						}
					}
				}
				// Each row's element is passed to the subclass hook as soon as it is filled, so a
				// failure later keeps earlier rows already registered.
				registerNewRowElement(element, before);
				++added;
			}
			return added;
		} catch (Exception e) {
			// we can't let reflection exceptions escape
			throw new RuntimeException(Messages.Query_errorDuringMapping, e);
		} finally {
			// then close the ResultSet (and with it, the statement)
			try {
				// Always closed, which also closes its statement and removes it from
				// openedResultSets through onResultSetClosed.
				result.close();
			} catch (RuntimeException e) {
				// report the cause of the failure to close as a mapping error
				Throwable cause = e.getCause();
				// An error from this close replaces any exception already thrown by the mapping
				// loop.
				throw new RuntimeException(Messages.Query_errorDuringMapping, cause != null ? cause : e);
			}
		}
	}
	
	/**
	 * Closes the ResultSets (and their statements) opened by this Query, if any.
	 */
	private void finish() {
		// close the ResultSet/Statement in reverse order, though this is almost certainly not relevant
		// use a loop so that if any call to close throws an exception, the remaining element remain in the list and are properly closed later on
		for (int i = openedResultSets.size()-1; i >= 0; --i) {
			// Each close removes its element from the list through onResultSetClosed, so iterating
			// backwards keeps the remaining indexes valid.
			openedResultSets.get(i).close();
		}
		if (!openedResultSets.isEmpty()) {
			// Every close should have emptied the list; with assertions off, leftovers are just
			// dropped.
			assert false;
			// just in case
			openedResultSets.clear();
		}
	}
	
	@Override
	final protected void doClose() {
		finish();
		super.doClose();
	}
	
	@Override
	final protected void doDestroy() {
		finish();
		super.doDestroy();
	}
	
	@Override
	final protected String getObjectTypeName() {
		return "Query";
	}

	@Override
	public String toString() {
		if (toString == null) {
			if (mappings != null) {
				StringBuilder strBuilder = new StringBuilder(queryText);
				strBuilder.append(Utils.LINE_SEPARATOR).append(Messages.Query_mappings).append(Utils.LINE_SEPARATOR);
				for (String[] map : mappings) {
					strBuilder.append('\t').append(map[0]).append(" <- ").append(map[1]).append(Utils.LINE_SEPARATOR);
				}
				toString = strBuilder.toString();
			} else {
				toString = queryText;
			}
		}
		return toString;
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		// The list is transient, so it is recreated empty after deserialization; result sets do
		// not survive serialization.
		openedResultSets = new ArrayList<ResultSet>();
	}
	
}
