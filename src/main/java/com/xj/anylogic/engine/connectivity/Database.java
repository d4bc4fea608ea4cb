package com.xj.anylogic.engine.connectivity;

import com.xj.anylogic.engine.Presentable;
import com.xj.anylogic.engine.internal.Child;
import com.xj.anylogic.engine.internal.Messages;
import com.xj.anylogic.engine.internal.Utils;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Set;

/**
 * Provides connectivity to databases: it allows loading data from and saving data to database
 * tables. It also allows the execution of arbitrary SQL queries and modifies the content of
 * databases. Many database related objects can be linked to the objects of this class. If this
 * object is destroyed, all of them will be destroyed as well.
 */
public final class Database extends ConnectivityBase implements Child {
	private static final long serialVersionUID = 7583074421627736420L;

	/**
	 * Driver class of the JDBC-ODBC bridge.
	 * 
	 * @see #DRIVER_JDBC_MICROSOFT_SQLSERVER
	 * @see #DRIVER_JTDS_JDBC
	 */
	public static final String DRIVER_SUN_JDBC_ODBC = "sun.jdbc.odbc.JdbcOdbcDriver";

	/**
	 * Driver class of the Microsoft SQL Server JDBC driver.
	 * 
	 * @see #DRIVER_SUN_JDBC_ODBC
	 * @see #DRIVER_JTDS_JDBC
	 */
	public static final String DRIVER_JDBC_MICROSOFT_SQLSERVER = "com.microsoft.sqlserver.jdbc.SQLServerDriver";

	/**
	 * Driver class of the jTDS JDBC driver for Microsoft SQL servers.
	 * 
	 * @see #DRIVER_SUN_JDBC_ODBC
	 * @see #DRIVER_JDBC_MICROSOFT_SQLSERVER
	 */
	public static final String DRIVER_JTDS_JDBC = "net.sourceforge.jtds.jdbc.Driver";

	private static final String DB_FILE_ACCESS_2003 = "Microsoft Access Driver (*.mdb)";
	private static final String DB_FILE_ACCESS_2007 = "Microsoft Access Driver (*.mdb, *.accdb)";
	private static final String DB_FILE_EXCEL_2003 = "Microsoft Excel Driver (*.xls)";
	private static final String DB_FILE_EXCEL_2007 = "Microsoft Excel Driver (*.xls, *.xlsx, *.xlsm, *.xlsb)";

	private static final String[][] DB_FILE_DESCRIPTIONS_BY_EXTENSION = {
			{ ".mdb", DB_FILE_ACCESS_2003 },
			{ ".accdb", DB_FILE_ACCESS_2007 },
			{ ".xls", DB_FILE_EXCEL_2003 },
			{ ".xlsx", DB_FILE_EXCEL_2007 },
			{ ".xlsm", DB_FILE_EXCEL_2007 },
			{ ".xlsb", DB_FILE_EXCEL_2007 } };

	/**
	 * Not serialized; restoreOwner sets it again after deserialization.
	 */
	transient Presentable owner;

	protected final String jdbcDriver;
	protected final String connectionURL;
	protected final Properties connectionInfo;

	private transient Connection connection = null;
	private transient Object connectionMutex = new Object();

	/**
	 * Serialized with the database, unlike the connection and the lists of open statements and
	 * result sets.
	 */
	private final List<DatabaseAccessor> registeredAccessors = new ArrayList<DatabaseAccessor>();

	private transient String baseToString = null;

	private transient List<Statement> openedStatements = new ArrayList<Statement>();
	private transient List<ResultSet> openedResultSets = new ArrayList<ResultSet>();

	/**
	 * Character by which SQL query strings (i.e. table and column names) are opened. Specifically,
	 * options are [ (most DBs) or ` (MySQL).
	 */
	protected final char bracketOpen;
	/**
	 * Character by which SQL query strings (i.e. table and column names) are closed. Specifically,
	 * options are ] (most DBs) or ` (MySQL).
	 */
	protected final char bracketClose;

	private Database(Presentable owner, String caption, String jdbcDriver, String connectionURL,
			Properties connectionInfo) {
		super(caption);

		if (owner == null)
			throw new IllegalArgumentException(Messages.Connectivity_errorOwnerIsNull);
		this.owner = owner;

		if (connectionURL == null || connectionURL.length() == 0)
			throw new IllegalArgumentException(Messages.Database_errorNoURL);

		// Not supported in applet mode
		if (owner.getPresentation() != null
				&& owner.getPresentation().getMode() == 1) {
			throw Utils
					.dropStack(new RuntimeException(Messages.Database_errorNotSupportedInAppletMode));
		}

		// Loading the driver class lets it register itself with DriverManager before the first
		// getConnection.
		try {
			Class.forName(jdbcDriver);
		} catch (ClassNotFoundException ex) {
			throw new RuntimeException(
					String.format(Messages.Database_errorCoundntLoadDriver, caption, jdbcDriver));
		}

		if (connectionURL.contains("mysql") || jdbcDriver.contains("mysql")) {
			bracketOpen = '`';
			bracketClose = '`';
		} else {
			bracketOpen = '[';
			bracketClose = ']';
		}

		this.jdbcDriver = jdbcDriver;
		this.connectionURL = connectionURL;
		this.connectionInfo = connectionInfo;
	}

	/**
	 * Use this constructor to access databases with an arbitrary JDBC driver and connection URL.
	 * 
	 * @param owner
	 *            engine or other object
	 * @param caption
	 *            the caption for this database object, used in the description of errors thrown
	 *            by this object
	 * @param jdbcDriver
	 *            fully qualified name of the driver class for this JDBC connection
	 * @param connectionURL
	 *            JDBC URL used to connect to the database
	 * @param userName
	 *            the name of the database user (null allowed)
	 * @param password
	 *            the account password (null allowed)
	 * 
	 * @see DriverManager#getConnection(String, Properties)
	 */
	public Database(Presentable owner, String caption, String jdbcDriver, String connectionURL,
			String userName, char[] password) {
		this(owner, caption, jdbcDriver, connectionURL, createAuthenticationProperties(userName,
				password));
	}

	/**
	 * Delegates to {@link #Database(Presentable, String, String, String, char[])} without user
	 * name and password, so the third argument is treated as the database file.
	 * 
	 * @param owner
	 *            engine or other object
	 * @param caption
	 *            the caption for this database object, used in the description of errors thrown
	 *            by this object
	 */
	public Database(Presentable owner, String caption, String jdbcDriver) {
		this(owner, caption, jdbcDriver, (String) null, (char[]) null);
	}

	/**
	 * This constructor is intended for Microsoft Access or Excel files accessed through the
	 * JDBC-ODBC bridge. The ODBC driver is chosen by the file extension.
	 * 
	 * @param owner
	 *            engine or other object
	 * @param caption
	 *            the caption for this database object, used in the description of errors thrown
	 *            by this object
	 * @param databaseFile
	 *            path and name of the database file
	 * @param userName
	 *            the name of the database user or <code>null</code>
	 * @param password
	 *            user's password or <code>null</code>
	 */
	public Database(Presentable owner, String caption, String databaseFile, String userName,
			char[] password) {
		// Argument expressions run before the delegated constructor, so a missing file or unknown
		// extension is reported before the owner or driver is checked.
		this(owner, caption, DRIVER_SUN_JDBC_ODBC, createConnectionURL(databaseFile, caption),
				createAuthenticationProperties(userName, password));
	}

	/**
	 * Use this constructor to access SQL Server databases using the specified JDBC driver.
	 * 
	 * @param owner
	 *            engine or other object
	 * @param caption
	 *            the caption for this database object, used in the description of errors thrown
	 *            by this object
	 * @param jdbcDriver
	 *            one of the supported driver classes
	 * @param host
	 *            name of machine hosting the server
	 * @param databaseName
	 *            name of the database
	 * @param userName
	 *            the name of the database user or <code>null</code>
	 * @param password
	 *            user's password or <code>null</code>
	 * 
	 * @see #DRIVER_JDBC_MICROSOFT_SQLSERVER
	 * @see #DRIVER_JTDS_JDBC
	 * @see #DRIVER_SUN_JDBC_ODBC
	 */
	public Database(Presentable owner, String caption, String jdbcDriver, String host,
			String databaseName, String userName, char[] password) {
		this(owner, caption, jdbcDriver, createConnectionURL(jdbcDriver, host, databaseName,
				userName, password), createConnectionInfo(jdbcDriver, databaseName, userName,
				password));
	}

	private static Properties createAuthenticationProperties(String userName, char[] password) {
		Properties props = new Properties();

		if (userName != null)
			props.put("user", userName);
		if (password != null)
			props.put("password", String.copyValueOf(password));
		return props;
	}

	private static String createConnectionURL(String jdbcDriver, String host, String databaseName,
			String userName, char[] password) {
		// Host and name are validated before the driver is matched, so an unsupported driver is
		// reported only for otherwise complete arguments.
		if (host == null || host.length() == 0)
			throw new IllegalArgumentException(Messages.Database_errorNoHost);
		if (databaseName == null || databaseName.length() == 0)
			throw new IllegalArgumentException(Messages.Database_errorNoName);

		if (DRIVER_SUN_JDBC_ODBC.equals(jdbcDriver))
			return "jdbc:odbc:DRIVER={SQL Server};"
					+ (host == null ? "" : "SERVER=" + host + ";")
					+ (databaseName == null ? "" : "Database=" + databaseName);
		else if (DRIVER_JTDS_JDBC.equals(jdbcDriver))
			return "jdbc:jtds:sqlserver://" + host + ":1433/" + databaseName;
		else if (DRIVER_JDBC_MICROSOFT_SQLSERVER.equals(jdbcDriver))
			return "jdbc:sqlserver:"
					+ (host == null ? "" : "//" + host)
					+ (databaseName == null ? "" : ";databaseName=" + databaseName)
					+ ((userName == null || userName.trim().length() <= 0) ? "" : ";userName="
							+ userName + ((password == null) ? "" : ";password="
							+ String.copyValueOf(password)));
		else
			throw new IllegalArgumentException(String.format(
					Messages.Database_errorUnsupportedDriver, jdbcDriver));
	}

	private static Properties createConnectionInfo(String jdbcDriver, String databaseName,
			String userName, char[] password) {
		// The Microsoft driver gets its credentials inside the URL built by createConnectionURL,
		// so its properties stay empty.
		if (DRIVER_JDBC_MICROSOFT_SQLSERVER.equals(jdbcDriver))
			return new Properties();
		else
			return createAuthenticationProperties(userName, password);
	}

	/**
	 * Case-insensitive suffix test; false when the extension is longer than the name. Example:
	 * "DATA.XLSX" matches ".xlsx" but not ".xls", since its last four characters are "XLSX".
	 */
	private static boolean checkExtension(String fn, String ext) {
		int start = fn.length() - ext.length();
		return start >= 0 ? fn.substring(start, fn.length()).equalsIgnoreCase(ext) : false;
	}

	private static String ensureFileNameValid(String fileName, String caption) {
		if (fileName == null || fileName.length() == 0)
			throw new IllegalArgumentException(String.format(
					Messages.Database_errorDBFileNotSpecified, caption));

		File dbFile = new File(fileName);

		// The path must name an existing file, not a directory; its canonical form goes into DBQ.
		if (!dbFile.exists() || dbFile.isDirectory())
			throw new IllegalArgumentException(String.format(Messages.Database_errorDBFileNotFound,
					caption));

		return Utils.getCanonicalPath(dbFile);
	}

	private static String createConnectionURL(String fileName, String caption) {

		fileName = ensureFileNameValid(fileName, caption);

		String driverName = null;
		// The first matching extension wins; an unlisted extension leaves driverName null.
		for (String[] fileDescPair : DB_FILE_DESCRIPTIONS_BY_EXTENSION) {
			if (checkExtension(fileName, fileDescPair[0])) {
				driverName = fileDescPair[1];
				break;
			}
		}
		if (driverName == null) {
			throw new IllegalArgumentException(String.format(
					Messages.Database_errorUnknownFileExtension, caption));
		}

		// Example: "C:\m\a.xlsx" gives "jdbc:odbc:DRIVER={Microsoft Excel Driver (*.xls, *.xlsx,
		// *.xlsm, *.xlsb)};DBQ=C:\m\a.xlsx;READONLY=false;HDR=NO". Only the Excel drivers get
		// ";HDR=NO".
		String connectionURL = "jdbc:odbc:DRIVER={" + driverName + "};"
				+ "DBQ=" + fileName // name of file
				+ ";READONLY=false" +
				(driverName.equals(DB_FILE_EXCEL_2003) || driverName.equals(DB_FILE_EXCEL_2007) ? ";HDR=NO"
						: "");
		return connectionURL;
	}

	/**
	 * Replaces a password embedded in a connection URL with an asterisk.
	 */
	private static String maskPassword(String url) {
		return url.replaceAll("(?i)(;password=)[^;]*", "$1*");
	}

	@Override
	protected void doDestroy() {
		// Disconnecting first closes open result sets and statements and lets accessors close
		// before they are destroyed.
		disconnect();

		// Destroying an accessor unregisters it through DatabaseAccessor.doDestroy, which shrinks
		// this list. Walking from the end keeps the remaining indices valid and hits unregister's
		// last-element fast path.
		for (int i = registeredAccessors.size() - 1; i >= 0; --i) {
			registeredAccessors.get(i).destroy();
		}
		// The loop above should empty the list. The assertion reports leftovers, and the clear
		// keeps the state consistent when assertions are disabled.
		if (!registeredAccessors.isEmpty()) {
			assert false;
			registeredAccessors.clear();
		}

		// Destruction ends with the stored password dropped from the properties. A toString text
		// already cached keeps its masked entry.
		connectionInfo.remove("password");
	}

	/**
	 * Returns a string describing a database. The description includes the connection state, the
	 * connection URL and the connection properties (passwords masked).
	 */
	@Override
	public String toString() {
		// Built on the first call and reused; only the connected or disconnected prefix is
		// computed each time, so later changes to connectionInfo do not show up.
		if (baseToString == null) {
			StringBuilder xbuf = new StringBuilder();

			xbuf.append(Utils.LINE_SEPARATOR).append(Messages.Database_connectionURL_toStringPart);
			xbuf.append(maskPassword(connectionURL)).append(Utils.LINE_SEPARATOR);

			Set<Entry<Object, Object>> entries = connectionInfo.entrySet();
			for (Entry<Object, Object> entry : entries) {
				Object key = entry.getKey();
				xbuf.append('\t').append(key).append('=')
						.append(key.equals("password") ? "*" : entry.getValue()) //$NON-NLS-1$ //$NON-NLS-2$
						.append(Utils.LINE_SEPARATOR);
			}
			baseToString = xbuf.toString();
		}
		String prefix;
		// The connection field is read under the same mutex that guards opening and closing it.
		synchronized (connectionMutex) {
			prefix = connection != null ? Messages.Database_connected
					: Messages.Database_disconnected;
		}
		return prefix + baseToString;
	}

	/**
	 * Closes all opened result sets and statements, notifies registered accessors and closes the
	 * connection if it is established. A subsequent {@link #connect()} or {@link #getConnection()}
	 * re-establishes the connection.
	 * 
	 * @throws RuntimeException
	 *             if closing the connection fails
	 */
	public void disconnect() {
		ensureNotDestroyed();

		// Each close removes its entry from this list, so the loop runs from the end to keep
		// indices valid. Result sets go first because closing one also closes its own statement.
		for (int i = openedResultSets.size() - 1; i >= 0; --i) {
			ResultSet resultSet = openedResultSets.get(i);
			// this call also removes result set from associated database
			resultSet.close();
		}
		if (!openedResultSets.isEmpty()) {
			assert false;
			openedResultSets.clear();
		}

		for (int i = openedStatements.size() - 1; i >= 0; --i) {
			Statement statement = openedStatements.get(i);
			// this call also removes statement from associated database
			statement.close();
		}
		if (!openedStatements.isEmpty()) {
			assert false;
			openedStatements.clear();
		}

		// Accessors are only told to close, not destroyed, so they stay registered and can work
		// again after a reconnect.
		for (int i = registeredAccessors.size() - 1; i >= 0; --i) {
			registeredAccessors.get(i).doClose();
		}

		// Unsynchronized pre-check; the field is tested again under the mutex before closing.
		if (connection != null) {
			synchronized (connectionMutex) {
				if (null != connection) {
					try {
						if (!connection.isClosed()) {
							connection.close();
						}
					} catch (SQLException ex) {
						throw new RuntimeException(Messages.Database_errorClosingConnection, ex);
					} finally {
						// Enable reopening anyway
						connection = null;
					}
				}
			}
		}
	}

	/**
	 * Returns the underlying connection, establishing it first if it is not open yet.
	 * 
	 * @return an open connection to a database
	 * 
	 * @see #disconnect()
	 */
	public Connection getConnection() {
		return getConnectionInternal();
	}

	Connection getConnectionInternal() {
		ensureNotDestroyed();

		if (connection == null) {
			// double-checked locking on the connection field
			synchronized (connectionMutex) {
				if (connection == null) {
					try {
						// Not supported in applet mode
						if (owner.getPresentation() != null
								&& owner.getPresentation().getMode() == 1) {
							throw Utils
									.dropStack(new RuntimeException(
											Messages.Database_errorNotSupportedInAppletMode));
						}

						// connectionInfo becomes the defaults of a new Properties object. The
						// driver reads the same values, but anything it writes into that object
						// does not reach connectionInfo.
						connection = DriverManager.getConnection(connectionURL, new Properties(
								connectionInfo));
					} catch (SQLException ex) {
						throw new RuntimeException(String.format(
								Messages.Database_errorEstablishingConnection, maskPassword(connectionURL),
								connectionInfo.getProperty("user")), ex);
					}
				}
			}
		}
		return connection;
	}

	void register(DatabaseAccessor accessor) {
		ensureNotDestroyed();
		// Duplicates by equals are ignored, so registering twice keeps one entry.
		if (!registeredAccessors.contains(accessor))
			registeredAccessors.add(accessor);
	}

	void unregister(DatabaseAccessor accessor) {
		ensureNotDestroyed();
		// Fast path for removal from the end, as the reverse loop in doDestroy does. Otherwise
		// remove(Object) finds the accessor by equals, and an unknown accessor leaves the list
		// unchanged.
		int i = registeredAccessors.size() - 1;
		if (i >= 0 && registeredAccessors.get(i) == accessor)
			registeredAccessors.remove(i);
		else
			registeredAccessors.remove(accessor);
	}

	/**
	 * Establishes a connection to a database if it is not open yet. The connection is maintained
	 * until {@link #disconnect()} or {@link #destroy()} is called.
	 * 
	 * @return <code>true</code> if a connection is available
	 * @throws RuntimeException
	 *             if the connection cannot be established
	 */
	public boolean connect() {
		// A failed connection surfaces as a RuntimeException rather than as false.
		Connection con = getConnectionInternal();
		return con != null;
	}

	/**
	 * Creates a <code>Statement</code> object for executing SQL queries, establishing the
	 * connection first if needed.
	 * 
	 * @return a statement object which can be used to execute queries to a database
	 * 
	 * @see Statement
	 */
	public Statement getStatement() {
		try {
			// If createStatement throws, nothing is registered. A registered statement stays open
			// until it is closed or disconnect runs.
			Statement statement = new Statement(getConnectionInternal().createStatement(), this);
			openedStatements.add(statement); // closed by disconnect unless closed before
			return statement;
		} catch (SQLException ex) {
			throw new RuntimeException(Messages.Database_errorCreatingStatement, ex);
		}
	}

	/**
	 * Executes the query and returns the first column of the first row as a string.
	 * 
	 * @param query
	 *            SQL query
	 * @return the value of the first column of the first row or <code>null</code> if the result
	 *         is empty
	 * 
	 * @throws RuntimeException
	 *             if an SQL error occurs
	 */
	public String getValue(String query) {
		ensureNotDestroyed();
		try {
			// This raw JDBC statement is not tracked; the finally block closes it whether or not
			// the query succeeds.
			java.sql.Statement statement = getConnectionInternal().createStatement();
			try {
				java.sql.ResultSet resultSet = statement.executeQuery(query);
				if (resultSet.next()) {
					// getString returns null for SQL NULL, so a NULL value and an empty result
					// both yield null.
					String ret = resultSet.getString(1);
					resultSet.close();
					return ret;
				}

				resultSet.close();
				return null;
			} finally {
				statement.close();
			}
		} catch (SQLException ex) {
			throw new RuntimeException(Messages.Database_errorRetrievingDataInGetValue, ex);
		}
	}

	/**
	 * Executes the query and returns the first row as a map from column labels to string values.
	 * 
	 * @param query
	 *            SQL query
	 * @return the first row or <code>null</code> if the result is empty
	 * 
	 * @throws RuntimeException
	 *             if an SQL error occurs
	 */
	public Map<String, String> getRow(String query) {
		ensureNotDestroyed();
		try {
			java.sql.Statement statement = getConnectionInternal().createStatement();
			try {
				java.sql.ResultSet resultSet = statement.executeQuery(query);
				if (!resultSet.next()) {
					resultSet.close();
					return null;
				}

				Map<String, String> row = new HashMap<String, String>();
				for (int i = 1; i <= resultSet.getMetaData().getColumnCount(); i++) {
					String columnName = resultSet.getMetaData().getColumnLabel(i);
					// Columns are keyed by label. With repeated labels the map keeps one entry,
					// and getString by label returns the first matching column.
					row.put(columnName, resultSet.getString(columnName));
				}
				resultSet.close();
				return row;
			} finally {
				statement.close();
			}
		} catch (SQLException ex) {
			throw new RuntimeException(Messages.Database_errorRetrievingDataInGetRow, ex);
		}
	}

	/**
	 * Executes the query and returns its result as a two-dimensional array of the given element
	 * type.
	 * 
	 * @param query
	 *            SQL query
	 * @param type
	 *            element type: <code>"byte"</code>, <code>"short"</code>, <code>"int"</code>,
	 *            <code>"long"</code>, <code>"float"</code>, <code>"double"</code>,
	 *            <code>"boolean"</code> or <code>"String"</code>
	 * @return the matrix or <code>null</code> if the result has no columns or no rows
	 * 
	 * @throws IllegalArgumentException
	 *             if the type is not supported
	 * @throws RuntimeException
	 *             if an SQL error occurs
	 */
	public Object getMatrix(String query, String type) {
		ensureNotDestroyed();
		// Case-sensitive check made before connecting: "Int" is rejected and no query runs.
		if (!type.equals("byte") && !type.equals("short") && !type.equals("int")
				&& !type.equals("long") && !type.equals("float") && !type.equals("double")
				&& !type.equals("boolean") && !type.equals("String")) {
			throw new IllegalArgumentException(String.format(
					Messages.Database_errorUnsupportedTypeInGetMatrix, type));
		}

		try {
			java.sql.Statement statement = getConnectionInternal().createStatement();
			try {
				java.sql.ResultSet resultSet = statement.executeQuery(query);
				int n = resultSet.getMetaData().getColumnCount();
				// A result with no columns, like one with no rows below, yields null rather than
				// an empty array.
				if (n == 0) {
					resultSet.close();
					return null;
				}

				List<Object> matrix = new ArrayList<Object>();
				// Rows are collected in a list because the row count is not known in advance.
				// Primitive getters turn SQL NULL into 0 or false.
				while (resultSet.next()) {

					Object row = new Object();

					if (type.equals("byte"))
						row = new byte[n];
					if (type.equals("short"))
						row = new short[n];
					if (type.equals("int"))
						row = new int[n];
					if (type.equals("long"))
						row = new long[n];
					if (type.equals("float"))
						row = new float[n];
					if (type.equals("double"))
						row = new double[n];
					if (type.equals("boolean"))
						row = new boolean[n];
					if (type.equals("String"))
						row = new String[n];

					for (int i = 0; i < n; i++) {
						if (type.equals("byte"))
							((byte[]) row)[i] = resultSet.getByte(i + 1);
						if (type.equals("short"))
							((short[]) row)[i] = resultSet.getShort(i + 1);
						if (type.equals("int"))
							((int[]) row)[i] = resultSet.getInt(i + 1);
						if (type.equals("long"))
							((long[]) row)[i] = resultSet.getLong(i + 1);
						if (type.equals("float"))
							((float[]) row)[i] = resultSet.getFloat(i + 1);
						if (type.equals("double"))
							((double[]) row)[i] = resultSet.getDouble(i + 1);
						if (type.equals("boolean"))
							((boolean[]) row)[i] = resultSet.getBoolean(i + 1);
						if (type.equals("String"))
							((String[]) row)[i] = resultSet.getString(i + 1);
					}
					matrix.add(row);
				}

				int size = matrix.size();
				if (size == 0) {
					resultSet.close();
					return null;
				}

				// Example: three rows of two int columns give int[3][2]; each allocated row is
				// then replaced by the array filled above.
				Object matrix2 = new Object();

				if (type.equals("byte"))
					matrix2 = new byte[size][n];
				if (type.equals("short"))
					matrix2 = new short[size][n];
				if (type.equals("int"))
					matrix2 = new int[size][n];
				if (type.equals("long"))
					matrix2 = new long[size][n];
				if (type.equals("float"))
					matrix2 = new float[size][n];
				if (type.equals("double"))
					matrix2 = new double[size][n];
				if (type.equals("boolean"))
					matrix2 = new boolean[size][n];
				if (type.equals("String"))
					matrix2 = new String[size][n];

				for (int i = 0; i < size; i++) {

					Object row = matrix.get(i);

					if (type.equals("byte"))
						((byte[][]) matrix2)[i] = (byte[]) row;
					if (type.equals("short"))
						((short[][]) matrix2)[i] = (short[]) row;
					if (type.equals("int"))
						((int[][]) matrix2)[i] = (int[]) row;
					if (type.equals("long"))
						((long[][]) matrix2)[i] = (long[]) row;
					if (type.equals("float"))
						((float[][]) matrix2)[i] = (float[]) row;
					if (type.equals("double"))
						((double[][]) matrix2)[i] = (double[]) row;
					if (type.equals("boolean"))
						((boolean[][]) matrix2)[i] = (boolean[]) row;
					if (type.equals("String"))
						((String[][]) matrix2)[i] = (String[]) row;
				}

				resultSet.close();
				return matrix2;
			} finally {
				statement.close();
			}
		} catch (SQLException ex) {
			throw new RuntimeException(Messages.Database_errorRetrievingDataInGetMatrix, ex);
		}
	}

	/**
	 * Executes the specified SQL update query.
	 * 
	 * @param query
	 *            SQL query modifying the database
	 * @return <code>true</code> when the query was executed
	 * 
	 * @throws RuntimeException
	 *             if an SQL error occurs
	 */
	public boolean modify(String query) {
		ensureNotDestroyed();
		try {
			java.sql.Statement statement = getConnectionInternal().createStatement();
			try {
				statement.executeUpdate(query);
				return true;
			} finally {
				statement.close();
			}
		} catch (SQLException ex) {
			throw new RuntimeException(Messages.Database_errorExecutingSQLQueryForModify, ex);
		}
	}

	/**
	 * Retrieves the type of a field. The result may be compared to the constants in
	 * {@link java.sql.Types}. If an exception occurs, <code>null</code> is returned.
	 * 
	 * @param tableName
	 *            name of a database table
	 * @param fieldName
	 *            name of a field in the table
	 * @return the JDBC type of the field or <code>null</code>
	 * 
	 * @see java.sql.Types
	 */
	public Integer getFieldType(String tableName, String fieldName) {
		ensureNotDestroyed();
		try {
			java.sql.Statement statement = getConnectionInternal().createStatement();
			try {
				// Only the field name is bracketed; the table name is used as given. Any
				// exception, including a missing table or column, yields null.
				java.sql.ResultSet resultSet = statement.executeQuery("SELECT "
						+ bracketOpen + fieldName + bracketClose + " FROM " + tableName);
				int type = resultSet.getMetaData().getColumnType(1);
				resultSet.close();
				return new Integer(type);
			} finally {
				statement.close();
			}
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Returns a result set with the records of the specified table.
	 * 
	 * @param tableName
	 *            the name of the table
	 * @param selectFields
	 *            selected columns, or <code>null</code> for all columns
	 * @param keyField
	 *            name of the field restricting the returned records, or <code>null</code>
	 * @param keyValue
	 *            value of the key field
	 * @return the result set
	 * 
	 * @throws RuntimeException
	 *             if an SQL error occurs
	 */
	public ResultSet getTableResultSet(String tableName, String selectFields, String keyField,
			String keyValue) {
		ensureNotDestroyed();
		String query = "SELECT " + (selectFields != null ? selectFields : "*") + " FROM "
				+ tableName;
		if (keyField != null) {
			// keyValue is inserted verbatim, so text values must carry their own quotes. Example:
			// keyField "id", keyValue "5" on table T gives "SELECT * FROM T WHERE [id] = 5".
			query += " WHERE " + bracketOpen + keyField + bracketClose + " = " + keyValue;
		}
		return getResultSet(query);
	}

	/**
	 * Returns a result set with the records of the specified query. The key field restriction is
	 * applied only when <code>selectFields</code> is specified.
	 * 
	 * @param query
	 *            SQL query
	 * @param selectFields
	 *            selected columns, or <code>null</code> to run the query as is
	 * @param keyField
	 *            name of the field restricting the returned records, or <code>null</code>
	 * @param keyValue
	 *            value of the key field
	 * @return the result set
	 * 
	 * @throws RuntimeException
	 *             if an SQL error occurs
	 */
	public ResultSet getQueryResultSet(String query, String selectFields, String keyField,
			String keyValue) {
		ensureNotDestroyed();

		if (selectFields != null) {
			// The query becomes a derived table. Example: "SELECT * FROM T" with selectFields "a",
			// keyField "id" and keyValue "3" gives "SELECT a FROM (SELECT * FROM T) WHERE [id] =
			// 3". Without selectFields, keyField is ignored.
			query = "SELECT " + selectFields + " FROM (" + query + ")";

			if (keyField != null) {
				query += " WHERE " + bracketOpen + keyField + bracketClose + " = " + keyValue;
			}
		}

		return getResultSet(query);
	}

	/**
	 * Executes the specified query and returns its result set.
	 * 
	 * @param query
	 *            SQL query
	 * @return the result set
	 * 
	 * @throws RuntimeException
	 *             if an SQL error occurs
	 */
	public ResultSet getResultSet(String query) {
		ensureNotDestroyed();
		try {
			java.sql.Statement stmt = getConnectionInternal().createStatement();
			// The wrapper is tied to no database, so it never enters openedStatements. It is
			// closed from onResultSetClosed when the result set built on it closes.
			Statement statement = new Statement(stmt, null);
			java.sql.ResultSet jdbcResultSet = stmt.executeQuery(query);

			ResultSet rs = new ResultSet(statement, jdbcResultSet, this);
			openedResultSets.add(rs); // closed by disconnect unless closed before
			return rs;
		} catch (SQLException ex) {
			throw new RuntimeException(Messages.Database_errorExecutingSQLQueryForResultSet, ex);
		}
	}

	@Override
	protected String getObjectTypeName() {
		return "Database";
	}

	@Override
	protected void finalize() {
		destroy();
	}

	/**
	 * Sets the owner if the given object is a {@link Presentable}.
	 */
	@Override
	public void restoreOwner(Object owner) {
		if (owner instanceof Presentable) {
			this.owner = (Presentable) owner;
		}
	}

	private void readObject(ObjectInputStream s) throws IOException,
			ClassNotFoundException {
		s.defaultReadObject();
		// Transient fields are null after default deserialization, so the mutex and both lists are
		// recreated. connection stays null and the first use reconnects; owner stays null until
		// restoreOwner supplies it.
		connectionMutex = new Object();

		openedStatements = new ArrayList<Statement>();
		openedResultSets = new ArrayList<ResultSet>();

		// Accessors are serialized with this object, but their database field is transient, so
		// they are linked back here.
		for (DatabaseAccessor ds : registeredAccessors) {
			ds.setDatabase(this);
		}
	}

	@Override
	protected void onResultSetClosed(ResultSet rs) {
		// Closing a result set also closes the statement it was created from. The finally block
		// drops the result set from openedResultSets even when that close throws.
		try {
			Statement statement = rs.getSourceStatement();
			statement.close();
		} finally {
			removeProbablyLastFromList(openedResultSets, rs);
		}
	}

	@Override
	protected void onStatementClosed(Statement statement) {
		removeProbablyLastFromList(openedStatements, statement);
	}

	/**
	 * Deprecated in favor of {@code Statement.close()} method.
	 * 
	 * @param statement
	 *            statement to be released
	 * @see #getStatement()
	 */
	@Deprecated
	public void releaseStatement(Statement statement) {
		statement.close();
	}

	/**
	 * Deprecated in favor of {@code ResultSet.close()} method.
	 * 
	 * @param resultSet
	 *            result set to be closed
	 */
	@Deprecated
	public void closeResultSet(ResultSet resultSet) {
		resultSet.close();
	}

	/**
	 * Returns the underlying JDBC statement.
	 */
	public static java.sql.Statement getSQLStatement(Statement stmt) {
		return stmt.getStatement();
	}

	/**
	 * Returns the underlying JDBC result set.
	 */
	public static java.sql.ResultSet getSQLResultSet(ResultSet rs) {
		return rs.getResultSet();
	}
}
