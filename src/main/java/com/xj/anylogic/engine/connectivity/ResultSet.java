/*
 * Adapts a JDBC result set to an API whose methods throw no checked exceptions. Each public method
 * forwards to the wrapped java.sql.ResultSet and turns any SQLException into a RuntimeException
 * through wrapException, which keeps the original type name, message, cause and stack trace.
 * Package code creates instances from the producing statement, the driver result set and an
 * optional owner. close releases the driver cursor and then reports the closing to that owner,
 * even when the driver fails. The int constants repeat the JDBC cursor, concurrency, fetch and
 * holdability codes, and cursor movement, getters and updaters keep JDBC's rules on call order.
 */
package com.xj.anylogic.engine.connectivity;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.Ref;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * Silences unused-member warnings for the whole class, which covers the constant block and the
 * package-private accessors.
 */
@SuppressWarnings("unused")
public final class ResultSet
{
	/**
	 * Driver result set that every public method forwards to; being final, one wrapper serves
	 * exactly one JDBC cursor for its lifetime, and nothing here checks it for null.
	 */
	private final java.sql.ResultSet rs;
	/**
	 * Optional listener told when this wrapper closes; when it is null, close skips the callback.
	 */
	private final SQLObjectsOwner owner;
	/**
	 * Not final because getStatement may fill it in when it is null; the constructor asserts it is
	 * set, so that path runs only when assertions are off.
	 */
	private Statement sourceStatement;

    /**
     * Holdability codes with the same values as java.sql.ResultSet: 1 keeps cursors open across a
     * commit, 2 closes them at commit.
     */
    final public static int HOLD_CURSORS_OVER_COMMIT = 1;
    final public static int CLOSE_CURSORS_AT_COMMIT = 2;

    /**
     * Concurrency codes matching JDBC. getConcurrency returns 1007 for a read-only cursor, on
     * which the update, insertRow and deleteRow calls fail with a wrapped exception, and 1008 for
     * an updatable one.
     */
    final public static int CONCUR_READ_ONLY = 1007;
    final public static int CONCUR_UPDATABLE = 1008;

    /**
     * Fetch direction codes matching JDBC, for setFetchDirection and getFetchDirection; the driver
     * treats them as hints.
     */
    final public static int FETCH_FORWARD = 1000;
    final public static int FETCH_REVERSE = 1001;
    final public static int FETCH_UNKNOWN = 1002;

    /**
     * Cursor type codes matching JDBC, as returned by getType. With 1003 only next moves the
     * cursor, and absolute, first, last, previous and the other scrolling calls throw.
     */
    final public static int TYPE_FORWARD_ONLY = 1003;
    final public static int TYPE_SCROLL_INSENSITIVE = 1004;
    final public static int TYPE_SCROLL_SENSITIVE = 1005;
	
	/**
	 * Package-private, so only package code can wrap a driver result set; the assert runs only
	 * with assertions enabled, and without them a null statement is stored and later handled by
	 * getStatement.
	 */
	ResultSet(Statement sourceStatement, java.sql.ResultSet rs, SQLObjectsOwner owner)
	{
		assert sourceStatement != null;
		this.sourceStatement = sourceStatement;
		this.rs = rs;
		this.owner = owner;
	}
	
	/**
	 * Returns the field as stored, without the fallback that getStatement applies, so it can yield
	 * null where getStatement would build a wrapper.
	 */
	Statement getSourceStatement()
	{
		return sourceStatement;
	}
	
	/**
	 * Exposes the raw driver object to package code; calls made on it bypass both the exception
	 * wrapping and the owner callback in close.
	 */
	java.sql.ResultSet getResultSet()
	{
		return rs;
	}

	/**
	 * Positive rows count from the start and negative ones from the end, as in JDBC: on five rows,
	 * absolute(1) is the first row, absolute(-1) the fifth, and absolute(6) leaves the cursor
	 * after the last row and returns false.
	 */
	public boolean absolute(int row)
	{
		try
		{
			return rs.absolute(row);
		}
		catch (SQLException ex)
		{
			throw wrapException(ex);
		}
	}

	/**
	 * Parks the cursor past the end, so a following previous lands on the last row; needs a
	 * scrollable cursor.
	 */
	public void afterLast()
	{
		try
		{
			rs.afterLast();
		}
		catch (SQLException ex)
		{
			throw wrapException(ex);
		}
	}

	/**
	 * Resets the cursor to its starting position, so a following next lands on the first row
	 * again; needs a scrollable cursor.
	 */
	public void beforeFirst()
	{
		try
		{
			rs.beforeFirst();
		}
		catch (SQLException ex)
		{
			throw wrapException(ex);
		}
	}

	/**
	 * Discards values set through the update methods on the current row; after updateRow has
	 * written them it has nothing left to undo.
	 */
	public void cancelRowUpdates()
	{
		try
		{
			rs.cancelRowUpdates();
		}
		catch (SQLException ex)
		{
			throw wrapException(ex);
		}
	}

	/**
	 * After this, getWarnings returns null until the driver reports a new warning.
	 */
	public void clearWarnings()
	{
		try
		{
			rs.clearWarnings();
		}
		catch (SQLException ex)
		{
			throw wrapException(ex);
		}
	}

	/**
	 * The finally block runs whether rs.close succeeds or throws, so the owner is notified in both
	 * cases; a driver failure is rethrown wrapped once the callback has run.
	 */
	public void close()
	{
		try
		{
			rs.close();
		}
		catch (SQLException ex)
		{
			throw wrapException(ex);
		}
		finally
		{
			if (owner != null)
			{
				// Passes this wrapper rather than the driver object, so the owner receives the
				// same object callers were using.
				owner.onResultSetClosed(this);
			}
		}
	}

	/**
	 * Removes the current row from the result set and the underlying table; the cursor must be on
	 * a real row, not the insert row.
	 */
	public void deleteRow()
	{
		try
		{
			rs.deleteRow();
		}
		catch (SQLException ex)
		{
			throw wrapException(ex);
		}
	}

	/**
	 * Maps a label to the one-based index the int overloads take; an unknown label raises a
	 * wrapped exception rather than returning a sentinel.
	 */
	public int findColumn(String columnLabel)
	{
		try
		{
			return rs.findColumn(columnLabel);
		}
		catch (SQLException ex)
		{
			throw wrapException(ex);
		}
	}

	/**
	 * Returns false when the result set has no rows, leaving no current row.
	 */
	public boolean first()
	{
		try
		{
			return rs.first();
		}
		catch (SQLException ex)
		{
			throw wrapException(ex);
		}
	}

	/**
	 * Like every getter here, the int overload takes a one-based column index and reads the row
	 * under the cursor; calling it before the first next or after the last row fails in the driver
	 * and surfaces as a RuntimeException.
	 */
	public Array getArray(int columnIndex)
	{
		try
		{
			return rs.getArray(columnIndex);
		}
		catch (SQLException ex)
		{
			throw wrapException(ex);
		}
	}

	public Array getArray(String columnLabel)
	{
		try
		{
			return rs.getArray(columnLabel);
		}
		catch (SQLException ex)
		{
			throw wrapException(ex);
		}
	}

	/**
	 * The stream must be read fully before the next column is fetched, because JDBC lets the next
	 * getter call close it.
	 */
	public InputStream getAsciiStream(int columnIndex)
	{
		try
		{
			return rs.getAsciiStream(columnIndex);
		}
		catch (SQLException ex)
		{
			throw wrapException(ex);
		}
	}

	public InputStream getAsciiStream(String columnLabel)
	{
		try
		{
			return rs.getAsciiStream(columnLabel);
		}
		catch (SQLException ex)
		{
			throw wrapException(ex);
		}
	}

	/**
	 * Deprecated in JDBC, as is its label twin; the scale argument fixes the digits after the
	 * decimal point, whereas the overloads without it keep the column's own scale.
	 */
	@Deprecated
	public BigDecimal getBigDecimal(int columnIndex, int scale)
	{
		try
		{
			return rs.getBigDecimal(columnIndex, scale);
		}
		catch (SQLException ex)
		{
			throw wrapException(ex);
		}
	}

	public BigDecimal getBigDecimal(int columnIndex)
	{
		try
		{
			return rs.getBigDecimal(columnIndex);
		}
		catch (SQLException ex)
		{
			throw wrapException(ex);
		}
	}

	@Deprecated
	public BigDecimal getBigDecimal(String columnLabel, int scale)
	{
		try
		{
			return rs.getBigDecimal(columnLabel, scale);
		}
		catch (SQLException ex)
		{
			throw wrapException(ex);
		}
	}

	public BigDecimal getBigDecimal(String columnLabel)
	{
		try
		{
			return rs.getBigDecimal(columnLabel);
		}
		catch (SQLException ex)
		{
			throw wrapException(ex);
		}
	}

	/**
	 * Same read-before-next-getter rule as the ASCII stream applies to the returned bytes.
	 */
	public InputStream getBinaryStream(int columnIndex)
	{
		try
		{
			return rs.getBinaryStream(columnIndex);
		}
		catch (SQLException ex)
		{
			throw wrapException(ex);
		}
	}

	public InputStream getBinaryStream(String columnLabel)
	{
		try
		{
			return rs.getBinaryStream(columnLabel);
		}
		catch (SQLException ex)
		{
			throw wrapException(ex);
		}
	}

	public Blob getBlob(int columnIndex)
	{
		try
		{
			return rs.getBlob(columnIndex);
		}
		catch (SQLException ex)
		{
			throw wrapException(ex);
		}
	}

	public Blob getBlob(String columnLabel)
	{
		try
		{
			return rs.getBlob(columnLabel);
		}
		catch (SQLException ex)
		{
			throw wrapException(ex);
		}
	}

	/**
	 * For SQL NULL JDBC returns false here and 0 from the numeric getters, so callers must ask
	 * wasNull to tell a stored zero or false from a missing value.
	 */
	public boolean getBoolean(int columnIndex)
	{
		try
		{
			return rs.getBoolean(columnIndex);
		}
		catch (SQLException ex)
		{
			throw wrapException(ex);
		}
	}

	public boolean getBoolean(String columnLabel)
	{
		try
		{
			return rs.getBoolean(columnLabel);
		}
		catch (SQLException ex)
		{
			throw wrapException(ex);
		}
	}

	public byte getByte(int columnIndex)
	{
		try
		{
			return rs.getByte(columnIndex);
		}
		catch (SQLException ex)
		{
			throw wrapException(ex);
		}
	}

	public byte getByte(String columnLabel)
	{
		try
		{
			return rs.getByte(columnLabel);
		}
		catch (SQLException ex)
		{
			throw wrapException(ex);
		}
	}

	public byte[] getBytes(int columnIndex)
	{
		try
		{
			return rs.getBytes(columnIndex);
		}
		catch (SQLException ex)
		{
			throw wrapException(ex);
		}
	}

	public byte[] getBytes(String columnLabel)
	{
		try
		{
			return rs.getBytes(columnLabel);
		}
		catch (SQLException ex)
		{
			throw wrapException(ex);
		}
	}

	public Reader getCharacterStream(int columnIndex)
	{
		try
		{
			return rs.getCharacterStream(columnIndex);
		}
		catch (SQLException ex)
		{
			throw wrapException(ex);
		}
	}

	public Reader getCharacterStream(String columnLabel)
	{
		try
		{
			return rs.getCharacterStream(columnLabel);
		}
		catch (SQLException ex)
		{
			throw wrapException(ex);
		}
	}

	public Clob getClob(int columnIndex)
	{
		try
		{
			return rs.getClob(columnIndex);
		}
		catch (SQLException ex)
		{
			throw wrapException(ex);
		}
	}

	public Clob getClob(String columnLabel)
	{
		try
		{
			return rs.getClob(columnLabel);
		}
		catch (SQLException ex)
		{
			throw wrapException(ex);
		}
	}

	/**
	 * Compare the result with CONCUR_READ_ONLY or CONCUR_UPDATABLE above.
	 */
	public int getConcurrency()
	{
		try
		{
			return rs.getConcurrency();
		}
		catch (SQLException ex)
		{
			throw wrapException(ex);
		}
	}

	public String getCursorName()
	{
		try
		{
			return rs.getCursorName();
		}
		catch (SQLException ex)
		{
			throw wrapException(ex);
		}
	}

	/**
	 * The Calendar supplies the time zone used to build the value when the database stores none;
	 * the overloads without one use the JVM default zone.
	 */
	public Date getDate(int columnIndex, Calendar cal)
	{
		try
		{
			return rs.getDate(columnIndex, cal);
		}
		catch (SQLException ex)
		{
			throw wrapException(ex);
		}
	}

	public Date getDate(int columnIndex)
	{
		try
		{
			return rs.getDate(columnIndex);
		}
		catch (SQLException ex)
		{
			throw wrapException(ex);
		}
	}

	public Date getDate(String columnLabel, Calendar cal)
	{
		try
		{
			return rs.getDate(columnLabel, cal);
		}
		catch (SQLException ex)
		{
			throw wrapException(ex);
		}
	}

	public Date getDate(String columnLabel)
	{
		try
		{
			return rs.getDate(columnLabel);
		}
		catch (SQLException ex)
		{
			throw wrapException(ex);
		}
	}

	public double getDouble(int columnIndex)
	{
		try
		{
			return rs.getDouble(columnIndex);
		}
		catch (SQLException ex)
		{
			throw wrapException(ex);
		}
	}

	public double getDouble(String columnLabel)
	{
		try
		{
			return rs.getDouble(columnLabel);
		}
		catch (SQLException ex)
		{
			throw wrapException(ex);
		}
	}

	/**
	 * Compare the result with FETCH_FORWARD, FETCH_REVERSE or FETCH_UNKNOWN above.
	 */
	public int getFetchDirection()
	{
		try
		{
			return rs.getFetchDirection();
		}
		catch (SQLException ex)
		{
			throw wrapException(ex);
		}
	}

	public int getFetchSize()
	{
		try
		{
			return rs.getFetchSize();
		}
		catch (SQLException ex)
		{
			throw wrapException(ex);
		}
	}

	public float getFloat(int columnIndex)
	{
		try
		{
			return rs.getFloat(columnIndex);
		}
		catch (SQLException ex)
		{
			throw wrapException(ex);
		}
	}

	public float getFloat(String columnLabel)
	{
		try
		{
			return rs.getFloat(columnLabel);
		}
		catch (SQLException ex)
		{
			throw wrapException(ex);
		}
	}

	public int getInt(int columnIndex)
	{
		try
		{
			return rs.getInt(columnIndex);
		}
		catch (SQLException ex)
		{
			throw wrapException(ex);
		}
	}

	public int getInt(String columnLabel)
	{
		try
		{
			return rs.getInt(columnLabel);
		}
		catch (SQLException ex)
		{
			throw wrapException(ex);
		}
	}

	public long getLong(int columnIndex)
	{
		try
		{
			return rs.getLong(columnIndex);
		}
		catch (SQLException ex)
		{
			throw wrapException(ex);
		}
	}

	public long getLong(String columnLabel)
	{
		try
		{
			return rs.getLong(columnLabel);
		}
		catch (SQLException ex)
		{
			throw wrapException(ex);
		}
	}

	/**
	 * Column count and names from here let callers loop over indexes 1 through getColumnCount
	 * without knowing the query.
	 */
	public ResultSetMetaData getMetaData()
	{
		try
		{
			return rs.getMetaData();
		}
		catch (SQLException ex)
		{
			throw wrapException(ex);
		}
	}

	/**
	 * The map gives SQL user-defined type names the Java classes the driver uses for custom
	 * mapping of this column.
	 */
	public Object getObject(int columnIndex, Map<String, Class<?>> map)
	{
		try
		{
			return rs.getObject(columnIndex, map);
		}
		catch (SQLException ex)
		{
			throw wrapException(ex);
		}
	}

	public Object getObject(int columnIndex)
	{
		try
		{
			return rs.getObject(columnIndex);
		}
		catch (SQLException ex)
		{
			throw wrapException(ex);
		}
	}

	public Object getObject(String columnLabel, Map<String, Class<?>> map)
	{
		try
		{
			return rs.getObject(columnLabel, map);
		}
		catch (SQLException ex)
		{
			throw wrapException(ex);
		}
	}

	public Object getObject(String columnLabel)
	{
		try
		{
			return rs.getObject(columnLabel);
		}
		catch (SQLException ex)
		{
			throw wrapException(ex);
		}
	}

	public Ref getRef(int columnIndex)
	{
		try
		{
			return rs.getRef(columnIndex);
		}
		catch (SQLException ex)
		{
			throw wrapException(ex);
		}
	}

	public Ref getRef(String columnLabel)
	{
		try
		{
			return rs.getRef(columnLabel);
		}
		catch (SQLException ex)
		{
			throw wrapException(ex);
		}
	}

	/**
	 * Returns 0 when there is no current row, for example before the first next or after the last
	 * row.
	 */
	public int getRow()
	{
		try
		{
			return rs.getRow();
		}
		catch (SQLException ex)
		{
			throw wrapException(ex);
		}
	}

	public short getShort(int columnIndex)
	{
		try
		{
			return rs.getShort(columnIndex);
		}
		catch (SQLException ex)
		{
			throw wrapException(ex);
		}
	}

	public short getShort(String columnLabel)
	{
		try
		{
			return rs.getShort(columnLabel);
		}
		catch (SQLException ex)
		{
			throw wrapException(ex);
		}
	}

	/**
	 * Returns the stored statement when set. When it is null, an enabled assertion fails first;
	 * otherwise the driver's own statement is wrapped in a new Statement with a null second
	 * argument and kept in the field.
	 */
	public Statement getStatement()
	{
		if (sourceStatement == null)
		{
			assert false;
			try
			{
				// Stored in the field so later calls return this same wrapper instead of building
				// another.
				sourceStatement = new Statement(rs.getStatement(), null);
			}
			catch (SQLException ex)
			{
				throw wrapException(ex);
			}
		}
		return sourceStatement;
	}

	/**
	 * Unlike the primitive getters, SQL NULL comes back as null here.
	 */
	public String getString(int columnIndex)
	{
		try
		{
			return rs.getString(columnIndex);
		}
		catch (SQLException ex)
		{
			throw wrapException(ex);
		}
	}

	public String getString(String columnLabel)
	{
		try
		{
			return rs.getString(columnLabel);
		}
		catch (SQLException ex)
		{
			throw wrapException(ex);
		}
	}

	public Time getTime(int columnIndex, Calendar cal)
	{
		try
		{
			return rs.getTime(columnIndex, cal);
		}
		catch (SQLException ex)
		{
			throw wrapException(ex);
		}
	}

	public Time getTime(int columnIndex)
	{
		try
		{
			return rs.getTime(columnIndex);
		}
		catch (SQLException ex)
		{
			throw wrapException(ex);
		}
	}

	public Time getTime(String columnLabel, Calendar cal)
	{
		try
		{
			return rs.getTime(columnLabel, cal);
		}
		catch (SQLException ex)
		{
			throw wrapException(ex);
		}
	}

	public Time getTime(String columnLabel)
	{
		try
		{
			return rs.getTime(columnLabel);
		}
		catch (SQLException ex)
		{
			throw wrapException(ex);
		}
	}

	public Timestamp getTimestamp(int columnIndex, Calendar cal)
	{
		try
		{
			return rs.getTimestamp(columnIndex, cal);
		}
		catch (SQLException ex)
		{
			throw wrapException(ex);
		}
	}

	public Timestamp getTimestamp(int columnIndex)
	{
		try
		{
			return rs.getTimestamp(columnIndex);
		}
		catch (SQLException ex)
		{
			throw wrapException(ex);
		}
	}

	public Timestamp getTimestamp(String columnLabel, Calendar cal)
	{
		try
		{
			return rs.getTimestamp(columnLabel, cal);
		}
		catch (SQLException ex)
		{
			throw wrapException(ex);
		}
	}

	public Timestamp getTimestamp(String columnLabel)
	{
		try
		{
			return rs.getTimestamp(columnLabel);
		}
		catch (SQLException ex)
		{
			throw wrapException(ex);
		}
	}

	/**
	 * Compare the result with the TYPE_ constants above.
	 */
	public int getType()
	{
		try
		{
			return rs.getType();
		}
		catch (SQLException ex)
		{
			throw wrapException(ex);
		}
	}

	/**
	 * Returns the column as a stream of two-byte Unicode characters as JDBC defines it; the same
	 * read-before-next-getter rule as the other streams applies.
	 */
	public InputStream getUnicodeStream(int columnIndex)
	{
		try
		{
			return rs.getUnicodeStream(columnIndex);
		}
		catch (SQLException ex)
		{
			throw wrapException(ex);
		}
	}

	public InputStream getUnicodeStream(String columnLabel)
	{
		try
		{
			return rs.getUnicodeStream(columnLabel);
		}
		catch (SQLException ex)
		{
			throw wrapException(ex);
		}
	}

	/**
	 * A stored value that is not a well-formed URL makes the driver throw, surfacing as a wrapped
	 * exception.
	 */
	public URL getURL(int columnIndex)
	{
		try
		{
			return rs.getURL(columnIndex);
		}
		catch (SQLException ex)
		{
			throw wrapException(ex);
		}
	}

	public URL getURL(String columnLabel)
	{
		try
		{
			return rs.getURL(columnLabel);
		}
		catch (SQLException ex)
		{
			throw wrapException(ex);
		}
	}

	/**
	 * Only the first warning is returned; later ones chain from it through getNextWarning.
	 */
	public SQLWarning getWarnings()
	{
		try
		{
			return rs.getWarnings();
		}
		catch (SQLException ex)
		{
			throw wrapException(ex);
		}
	}

	/**
	 * Writes the row built after moveToInsertRow to the database; the cursor must be on the insert
	 * row and each column without a default needs a value first.
	 */
	public void insertRow()
	{
		try
		{
			rs.insertRow();
		}
		catch (SQLException ex)
		{
			throw wrapException(ex);
		}
	}

	/**
	 * False for an empty result set, as is isBeforeFirst, so neither tells an empty set apart from
	 * one positioned on a row.
	 */
	public boolean isAfterLast()
	{
		try
		{
			return rs.isAfterLast();
		}
		catch (SQLException ex)
		{
			throw wrapException(ex);
		}
	}

	public boolean isBeforeFirst()
	{
		try
		{
			return rs.isBeforeFirst();
		}
		catch (SQLException ex)
		{
			throw wrapException(ex);
		}
	}

	public boolean isFirst()
	{
		try
		{
			return rs.isFirst();
		}
		catch (SQLException ex)
		{
			throw wrapException(ex);
		}
	}

	public boolean isLast()
	{
		try
		{
			return rs.isLast();
		}
		catch (SQLException ex)
		{
			throw wrapException(ex);
		}
	}

	/**
	 * Returns false when the result set has no rows.
	 */
	public boolean last()
	{
		try
		{
			return rs.last();
		}
		catch (SQLException ex)
		{
			throw wrapException(ex);
		}
	}

	public void moveToCurrentRow()
	{
		try
		{
			rs.moveToCurrentRow();
		}
		catch (SQLException ex)
		{
			throw wrapException(ex);
		}
	}

	/**
	 * The insert sequence is moveToInsertRow, update calls, insertRow, then moveToCurrentRow to
	 * return to the row the cursor was on before.
	 */
	public void moveToInsertRow()
	{
		try
		{
			rs.moveToInsertRow();
		}
		catch (SQLException ex)
		{
			throw wrapException(ex);
		}
	}

	/**
	 * The cursor starts before the first row, so the first call lands on row one; it returns false
	 * once past the last row, which ends the usual while (next()) loop.
	 */
	public boolean next()
	{
		try
		{
			return rs.next();
		}
		catch (SQLException ex)
		{
			throw wrapException(ex);
		}
	}

	/**
	 * Mirror of next: returns false once the cursor moves before the first row.
	 */
	public boolean previous()
	{
		try
		{
			return rs.previous();
		}
		catch (SQLException ex)
		{
			throw wrapException(ex);
		}
	}

	/**
	 * Reloads the current row from the database; pending update values not yet sent with updateRow
	 * are lost.
	 */
	public void refreshRow()
	{
		try
		{
			rs.refreshRow();
		}
		catch (SQLException ex)
		{
			throw wrapException(ex);
		}
	}

	/**
	 * From row 3, relative(-2) moves to row 1 and relative(0) stays put; moving past either end
	 * leaves the cursor before the first or after the last row and returns false.
	 */
	public boolean relative(int rows)
	{
		try
		{
			return rs.relative(rows);
		}
		catch (SQLException ex)
		{
			throw wrapException(ex);
		}
	}

	/**
	 * Whether the driver detects deletions, insertions or updates varies by driver;
	 * DatabaseMetaData reports it.
	 */
	public boolean rowDeleted()
	{
		try
		{
			return rs.rowDeleted();
		}
		catch (SQLException ex)
		{
			throw wrapException(ex);
		}
	}

	public boolean rowInserted()
	{
		try
		{
			return rs.rowInserted();
		}
		catch (SQLException ex)
		{
			throw wrapException(ex);
		}
	}

	public boolean rowUpdated()
	{
		try
		{
			return rs.rowUpdated();
		}
		catch (SQLException ex)
		{
			throw wrapException(ex);
		}
	}

	public void setFetchDirection(int direction)
	{
		try
		{
			rs.setFetchDirection(direction);
		}
		catch (SQLException ex)
		{
			throw wrapException(ex);
		}
	}

	/**
	 * A value of 0 leaves the choice to the driver; a negative value is rejected with a wrapped
	 * exception.
	 */
	public void setFetchSize(int rows)
	{
		try
		{
			rs.setFetchSize(rows);
		}
		catch (SQLException ex)
		{
			throw wrapException(ex);
		}
	}

	/**
	 * Like every update method here, this changes only the current or insert row buffer; nothing
	 * reaches the database until updateRow or insertRow.
	 */
	public void updateArray(int columnIndex, Array x)
	{
		try
		{
			rs.updateArray(columnIndex, x);
		}
		catch (SQLException ex)
		{
			throw wrapException(ex);
		}
	}

	public void updateArray(String columnLabel, Array x)
	{
		try
		{
			rs.updateArray(columnLabel, x);
		}
		catch (SQLException ex)
		{
			throw wrapException(ex);
		}
	}

	/**
	 * length is the number of bytes the driver reads from the stream.
	 */
	public void updateAsciiStream(int columnIndex, InputStream x, int length)
	{
		try
		{
			rs.updateAsciiStream(columnIndex, x, length);
		}
		catch (SQLException ex)
		{
			throw wrapException(ex);
		}
	}

	public void updateAsciiStream(String columnLabel, InputStream x, int length)
	{
		try
		{
			rs.updateAsciiStream(columnLabel, x, length);
		}
		catch (SQLException ex)
		{
			throw wrapException(ex);
		}
	}

	public void updateBigDecimal(int columnIndex, BigDecimal x)
	{
		try
		{
			rs.updateBigDecimal(columnIndex, x);
		}
		catch (SQLException ex)
		{
			throw wrapException(ex);
		}
	}

	public void updateBigDecimal(String columnLabel, BigDecimal x)
	{
		try
		{
			rs.updateBigDecimal(columnLabel, x);
		}
		catch (SQLException ex)
		{
			throw wrapException(ex);
		}
	}

	public void updateBinaryStream(int columnIndex, InputStream x, int length)
	{
		try
		{
			rs.updateBinaryStream(columnIndex, x, length);
		}
		catch (SQLException ex)
		{
			throw wrapException(ex);
		}
	}

	public void updateBinaryStream(String columnLabel, InputStream x, int length)
	{
		try
		{
			rs.updateBinaryStream(columnLabel, x, length);
		}
		catch (SQLException ex)
		{
			throw wrapException(ex);
		}
	}

	public void updateBlob(int columnIndex, Blob x)
	{
		try
		{
			rs.updateBlob(columnIndex, x);
		}
		catch (SQLException ex)
		{
			throw wrapException(ex);
		}
	}

	public void updateBlob(String columnLabel, Blob x)
	{
		try
		{
			rs.updateBlob(columnLabel, x);
		}
		catch (SQLException ex)
		{
			throw wrapException(ex);
		}
	}

	public void updateBoolean(int columnIndex, boolean x)
	{
		try
		{
			rs.updateBoolean(columnIndex, x);
		}
		catch (SQLException ex)
		{
			throw wrapException(ex);
		}
	}

	public void updateBoolean(String columnLabel, boolean x)
	{
		try
		{
			rs.updateBoolean(columnLabel, x);
		}
		catch (SQLException ex)
		{
			throw wrapException(ex);
		}
	}

	public void updateByte(int columnIndex, byte x)
	{
		try
		{
			rs.updateByte(columnIndex, x);
		}
		catch (SQLException ex)
		{
			throw wrapException(ex);
		}
	}

	public void updateByte(String columnLabel, byte x)
	{
		try
		{
			rs.updateByte(columnLabel, x);
		}
		catch (SQLException ex)
		{
			throw wrapException(ex);
		}
	}

	public void updateBytes(int columnIndex, byte[] x)
	{
		try
		{
			rs.updateBytes(columnIndex, x);
		}
		catch (SQLException ex)
		{
			throw wrapException(ex);
		}
	}

	public void updateBytes(String columnLabel, byte[] x)
	{
		try
		{
			rs.updateBytes(columnLabel, x);
		}
		catch (SQLException ex)
		{
			throw wrapException(ex);
		}
	}

	/**
	 * length counts characters read from the Reader, not bytes.
	 */
	public void updateCharacterStream(int columnIndex, Reader x, int length)
	{
		try
		{
			rs.updateCharacterStream(columnIndex, x, length);
		}
		catch (SQLException ex)
		{
			throw wrapException(ex);
		}
	}

	public void updateCharacterStream(String columnLabel, Reader x, int length)
	{
		try
		{
			rs.updateCharacterStream(columnLabel, x, length);
		}
		catch (SQLException ex)
		{
			throw wrapException(ex);
		}
	}

	public void updateClob(int columnIndex, Clob x)
	{
		try
		{
			rs.updateClob(columnIndex, x);
		}
		catch (SQLException ex)
		{
			throw wrapException(ex);
		}
	}

	public void updateClob(String columnLabel, Clob x)
	{
		try
		{
			rs.updateClob(columnLabel, x);
		}
		catch (SQLException ex)
		{
			throw wrapException(ex);
		}
	}

	public void updateDate(int columnIndex, Date x)
	{
		try
		{
			rs.updateDate(columnIndex, x);
		}
		catch (SQLException ex)
		{
			throw wrapException(ex);
		}
	}

	public void updateDate(String columnLabel, Date x)
	{
		try
		{
			rs.updateDate(columnLabel, x);
		}
		catch (SQLException ex)
		{
			throw wrapException(ex);
		}
	}

	public void updateDouble(int columnIndex, double x)
	{
		try
		{
			rs.updateDouble(columnIndex, x);
		}
		catch (SQLException ex)
		{
			throw wrapException(ex);
		}
	}

	public void updateDouble(String columnLabel, double x)
	{
		try
		{
			rs.updateDouble(columnLabel, x);
		}
		catch (SQLException ex)
		{
			throw wrapException(ex);
		}
	}

	public void updateFloat(int columnIndex, float x)
	{
		try
		{
			rs.updateFloat(columnIndex, x);
		}
		catch (SQLException ex)
		{
			throw wrapException(ex);
		}
	}

	public void updateFloat(String columnLabel, float x)
	{
		try
		{
			rs.updateFloat(columnLabel, x);
		}
		catch (SQLException ex)
		{
			throw wrapException(ex);
		}
	}

	public void updateInt(int columnIndex, int x)
	{
		try
		{
			rs.updateInt(columnIndex, x);
		}
		catch (SQLException ex)
		{
			throw wrapException(ex);
		}
	}

	public void updateInt(String columnLabel, int x)
	{
		try
		{
			rs.updateInt(columnLabel, x);
		}
		catch (SQLException ex)
		{
			throw wrapException(ex);
		}
	}

	public void updateLong(int columnIndex, long x)
	{
		try
		{
			rs.updateLong(columnIndex, x);
		}
		catch (SQLException ex)
		{
			throw wrapException(ex);
		}
	}

	public void updateLong(String columnLabel, long x)
	{
		try
		{
			rs.updateLong(columnLabel, x);
		}
		catch (SQLException ex)
		{
			throw wrapException(ex);
		}
	}

	/**
	 * Sets the column to SQL NULL in the row buffer, the same way the other update methods change
	 * it.
	 */
	public void updateNull(int columnIndex)
	{
		try
		{
			rs.updateNull(columnIndex);
		}
		catch (SQLException ex)
		{
			throw wrapException(ex);
		}
	}

	public void updateNull(String columnLabel)
	{
		try
		{
			rs.updateNull(columnLabel);
		}
		catch (SQLException ex)
		{
			throw wrapException(ex);
		}
	}

	/**
	 * For DECIMAL and NUMERIC values scaleOrLength is the number of digits after the decimal
	 * point, for InputStream and Reader values it is the data length, and for other types JDBC
	 * ignores it.
	 */
	public void updateObject(int columnIndex, Object x, int scaleOrLength)
	{
		try
		{
			rs.updateObject(columnIndex, x, scaleOrLength);
		}
		catch (SQLException ex)
		{
			throw wrapException(ex);
		}
	}

	public void updateObject(int columnIndex, Object x)
	{
		try
		{
			rs.updateObject(columnIndex, x);
		}
		catch (SQLException ex)
		{
			throw wrapException(ex);
		}
	}

	public void updateObject(String columnLabel, Object x, int scaleOrLength)
	{
		try
		{
			rs.updateObject(columnLabel, x, scaleOrLength);
		}
		catch (SQLException ex)
		{
			throw wrapException(ex);
		}
	}

	public void updateObject(String columnLabel, Object x)
	{
		try
		{
			rs.updateObject(columnLabel, x);
		}
		catch (SQLException ex)
		{
			throw wrapException(ex);
		}
	}

	public void updateRef(int columnIndex, Ref x)
	{
		try
		{
			rs.updateRef(columnIndex, x);
		}
		catch (SQLException ex)
		{
			throw wrapException(ex);
		}
	}

	public void updateRef(String columnLabel, Ref x)
	{
		try
		{
			rs.updateRef(columnLabel, x);
		}
		catch (SQLException ex)
		{
			throw wrapException(ex);
		}
	}

	/**
	 * Sends the buffered update values of the current row to the database; it fails while the
	 * cursor is on the insert row.
	 */
	public void updateRow()
	{
		try
		{
			rs.updateRow();
		}
		catch (SQLException ex)
		{
			throw wrapException(ex);
		}
	}

	public void updateShort(int columnIndex, short x)
	{
		try
		{
			rs.updateShort(columnIndex, x);
		}
		catch (SQLException ex)
		{
			throw wrapException(ex);
		}
	}

	public void updateShort(String columnLabel, short x)
	{
		try
		{
			rs.updateShort(columnLabel, x);
		}
		catch (SQLException ex)
		{
			throw wrapException(ex);
		}
	}

	public void updateString(int columnIndex, String x)
	{
		try
		{
			rs.updateString(columnIndex, x);
		}
		catch (SQLException ex)
		{
			throw wrapException(ex);
		}
	}

	public void updateString(String columnLabel, String x)
	{
		try
		{
			rs.updateString(columnLabel, x);
		}
		catch (SQLException ex)
		{
			throw wrapException(ex);
		}
	}

	public void updateTime(int columnIndex, Time x)
	{
		try
		{
			rs.updateTime(columnIndex, x);
		}
		catch (SQLException ex)
		{
			throw wrapException(ex);
		}
	}

	public void updateTime(String columnLabel, Time x)
	{
		try
		{
			rs.updateTime(columnLabel, x);
		}
		catch (SQLException ex)
		{
			throw wrapException(ex);
		}
	}

	public void updateTimestamp(int columnIndex, Timestamp x)
	{
		try
		{
			rs.updateTimestamp(columnIndex, x);
		}
		catch (SQLException ex)
		{
			throw wrapException(ex);
		}
	}

	public void updateTimestamp(String columnLabel, Timestamp x)
	{
		try
		{
			rs.updateTimestamp(columnLabel, x);
		}
		catch (SQLException ex)
		{
			throw wrapException(ex);
		}
	}

	/**
	 * Reports on the column read last, so it must directly follow that getter: for a NULL column,
	 * getInt returns 0 and then wasNull returns true.
	 */
	public boolean wasNull()
	{
		try
		{
			return rs.wasNull();
		}
		catch (SQLException ex)
		{
			throw wrapException(ex);
		}
	}

	/**
	 * Delegates to the driver object, so the text format depends on the driver in use.
	 */
	@Override
	public String toString()
	{
		return rs.toString();
	}
	
	/**
	 * Returns rather than throws, so callers write throw wrapException(ex) and the compiler sees
	 * each catch block end. A SQLTimeoutException with message "timed out" becomes a
	 * RuntimeException with message "SQLTimeoutException: timed out"; a null message yields the
	 * text "null" after the colon.
	 */
	static RuntimeException wrapException(SQLException target)
	{
		// Convert to unchecked exception, keeping the original type name and stack trace.
		RuntimeException re = new RuntimeException(target.getClass().getSimpleName() + ": " + target.getMessage(), target);
		// Reuses the driver's frames, so the top of the trace shows where the SQLException arose
		// rather than this helper; the cause still holds the original exception.
		re.setStackTrace(target.getStackTrace());
		return re;
	}
}
