package com.xj.anylogic.engine.connectivity;

import com.xj.anylogic.engine.internal.Messages;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;

/**
 * Represents an SQL INSERT statement.
 * 
 */
public abstract class Insert extends DatabaseAccessor {

	private static final long serialVersionUID = -8737392276062547650L;

	/**
	 * The query sent to the DB to perform the insert.
	 */
	private final String query;
	
	/**
	 * The statement used to perform the insert.
	 */
	private transient PreparedStatement statement = null;
	
	/**
	 * Sized once from the column count and reused on every execute; evaluateValues fills it in
	 * place, one slot per column, in column order.
	 */
	private transient Object[] values;
	
	/**
	 * Used only by toString, never in the SQL sent; may be null.
	 */
	private final String[] valueTexts;

	public Insert(String name, Database database, String tableName, String[] columnNames) {
		this(name, database, tableName, columnNames, null);
	}

	public Insert(String name, Database database, String tableName, String[] columnNames, String[] valueTexts) {
		super(name, database, true);
		ensureProfessionalVersion();
		
		// insert without a table is pointless
		if (tableName == null || tableName.length() == 0) {
			// Checked before the query is built, so an Insert never holds an INSERT without a
			// table.
			throw new IllegalArgumentException(String.format(Messages.Insert_errorNoTableName, name));
		}
		
		// no columns? yeah right
		if (columnNames == null || columnNames.length == 0) {
			throw new IllegalArgumentException(String.format(Messages.Insert_errorNoColumnNames, name));
		}
		
		// now prepare the query string
		final StringBuilder qb = new StringBuilder("INSERT INTO ");
		qb.append(tableName).append(" (");
		for (int i = 0; i < columnNames.length; ++i) {
			// Column names are wrapped in the database's own quoting brackets; the table name is
			// appended as given.
			qb.append(database.bracketOpen).append(columnNames[i]).append(database.bracketClose);
			if (i + 1 < columnNames.length) {
				qb.append(", ");
			}
		}
		qb.append(") VALUES (");
		// One '?' per column, e.g. columns a, b, c give "INSERT INTO t ([a], [b], [c]) VALUES (?,
		// ?, ?)" with square brackets.
		for (int i = 0; i < columnNames.length; ++i) {
			qb.append('?');
			if (i + 1 < columnNames.length) {
				qb.append(", ");
			}
		}
		qb.append(')');
		query = qb.toString();
		
		// and initialize the values
		values = new Object[columnNames.length];
		
		this.valueTexts = valueTexts;
	}
	
	/**
	 * Evaluates the actual values to insert and stores them in the given array.
	 * 
	 * @param values
	 *	to populate
	 */
	public abstract void evaluateValues(Object[] values);

	/**
	 * Send the INSERT query to the DB.
	 * 
	 * @return
	 * 		the number of (affected) rows
	 */
	public int execute() {
		ensureNotDestroyed();
		
		int rowCount = 0;
		
		// if this is the first time, prepare the query
		if (statement == null) {
			try {
				// Prepared lazily on first execute and kept until finish, so later calls reuse the
				// same statement.
				statement = database.getConnectionInternal().prepareStatement(query);
			} catch (SQLException e) {
				throw new RuntimeException(String.format(Messages.Insert_errorPreparingStatement, query), e);
			}
		}
		
		// then update the values
		evaluateValues(values);
		for (int i = 0; i < values.length; ++i) {
			Object value = values[i];
			// Any java.util.Date that is not already a Timestamp is turned into a Timestamp with
			// the same millisecond time, so the time of day is kept when bound.
			if (value instanceof Date) {
				if (!(value instanceof Timestamp)) {
					Date date = (Date)value;
					value = new Timestamp(date.getTime());
				}
			}
			try {
				// JDBC parameters are 1-based while the values array is 0-based.
				statement.setObject(i+1, value);
			} catch (SQLException e) {
				// note that the value might not be a valid parameter for the query
				throw new RuntimeException(Messages.Insert_errorExecutingStatement, e);
			}
		}
		
		// finally, execute
		try {
			// A failure here leaves the prepared statement open for the next call; only finish
			// releases it.
			rowCount += statement.executeUpdate();
		} catch (SQLException e) {
			throw new RuntimeException(Messages.Insert_errorExecutingStatement, e);
		}
		
		return rowCount;
	}
	
	/**
	 * Closes the prepared statement used by this Insert, if any.
	 */
	public void finish() {
		if (statement != null) {
			try {
				// close the statement
				statement.close();
			} catch (SQLException e) {
				throw new RuntimeException(Messages.Insert_errorClosingStatement, e);
			} finally {
				// Cleared even if close fails, so the next execute prepares a fresh statement
				// instead of reusing a broken one.
				statement = null;
			}
		}
	}
	
	@Override
	final protected void doClose() {
		// The statement is closed before the base class closes, while the connection is still
		// usable.
		finish();
		super.doClose();
	}
	
	@Override
	protected void doDestroy() {
		finish();
		super.doDestroy();
	}
	
	@Override
	final protected String getObjectTypeName() {
		return "Insert";
	}

	@Override
	public String toString() {
		// Without value texts the query shows its '?' placeholders.
		if (valueTexts == null || valueTexts.length == 0) {
			return query;
		}
		
		final StringBuilder q = new StringBuilder(query);
		int pos = 0;
		for (String text : valueTexts) {
			// Replaces placeholders left to right, one text per '?'; pos skips past the inserted
			// text so a '?' inside a text is not replaced again. Extra texts beyond the
			// placeholder count are ignored.
			while (pos < q.length()) {
				if (q.charAt(pos) == '?') {
					q.replace(pos, pos+1, text);
					pos += text.length();
					break;
				}
				++pos;
			}
		}
		return q.toString();
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		// values is transient, so only its length is stored and a fresh array of that size is made
		// on read.
		out.writeInt(values.length);		
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		values = new Object[in.readInt()];		
	}
	
}
