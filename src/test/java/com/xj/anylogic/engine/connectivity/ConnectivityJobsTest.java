package com.xj.anylogic.engine.connectivity;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.xj.anylogic.engine.ActiveObject;
import com.xj.anylogic.engine.Dimension;
import com.xj.anylogic.engine.Engine;
import com.xj.anylogic.engine.HyperArray;
import com.xj.anylogic.engine.TableFunction;
import com.xj.anylogic.engine.analysis.DataSet;
import com.xj.anylogic.engine.internal.Messages;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The connectivity jobs, through the runtime's own classes as a model uses them, against an
 * in-process database (in the SQL Server mode, for the bracket quoting of the runtime's SQL).
 */
class ConnectivityJobsTest {

	@TempDir
	File folder;

	final ActiveObject model = new ActiveObject(new Engine(), null, null);

	Database database(String name) {
		Database db = new Database(model, name, "org.h2.Driver", "jdbc:h2:mem:" + name + ";MODE=MSSQLServer;DATABASE_TO_UPPER=FALSE;DB_CLOSE_DELAY=-1", "sa", new char[0]);
		db.modify("CREATE TABLE items (id INT PRIMARY KEY, name VARCHAR(20), price DOUBLE)");
		db.modify("INSERT INTO items VALUES (1, 'bolt', 0.5), (2, 'nut', 0.25)");
		return db;
	}

	@Test
	void databaseReadsModifiesAndClosesWhatItOpened() throws Exception {
		Database db = database("reads");
		assertTrue(db.connect());
		assertEquals("nut", db.getValue("SELECT name FROM items WHERE id = 2"));
		assertEquals(Map.of("id", "1", "name", "bolt", "price", "0.5"), db.getRow("SELECT * FROM items ORDER BY id"));
		assertArrayEquals(new double[][] { { 1, 0.5 }, { 2, 0.25 } }, (double[][]) db.getMatrix("SELECT id, price FROM items ORDER BY id", "double"));
		assertThrows(IllegalArgumentException.class, () -> db.getMatrix("SELECT id FROM items", "char"));
		assertTrue(db.modify("UPDATE items SET price = 0.75 WHERE id = 1"));
		assertEquals(Types.DOUBLE, db.getFieldType("items", "price"));
		assertEquals(null, db.getFieldType("items", "weight"));

		ResultSet rows = db.getTableResultSet("items", "name", "id", "2");
		assertTrue(rows.next());
		assertEquals("nut", rows.getString(1));
		Statement statement = db.getStatement();
		ResultSet all = statement.executeQuery("SELECT price FROM items ORDER BY id");
		assertTrue(all.next());
		assertEquals(0.75, all.getDouble(1));
		db.disconnect(); // closes the statement and the result set left open
		assertTrue(Database.getSQLResultSet(rows).isClosed());
		assertTrue(Database.getSQLStatement(statement).isClosed());
		assertEquals("2", db.getValue("SELECT COUNT(*) FROM items")); // connects again
		db.destroy();

		File access = new File(folder, "base.mdb"); // a file database needs the ODBC bridge, gone since Java 8
		access.createNewFile();
		assertEquals(String.format(Messages.Database_errorCoundntLoadDriver, "file", Database.DRIVER_SUN_JDBC_ODBC),
				assertThrows(RuntimeException.class, () -> new Database(model, "file", access.getPath(), null, null)).getMessage());
		assertEquals("Database orders: its file is not found", assertThrows(IllegalArgumentException.class,
				() -> new Database(model, "orders", new File(folder, "orders.mdb").getPath(), null, null)).getMessage());
	}

	/**
	 * Makes a data-access object behind its edition check: the object as its constructor leaves it
	 * once the check has passed, with the given fields set as the constructor sets them and
	 * registered with the database as the constructor registers it.
	 */
	@SuppressWarnings("unchecked")
	static <T extends DatabaseAccessor> T behindTheCheck(Class<T> type, Database db, Object... fields) throws Exception {
		T accessor = (T) sun.reflect.ReflectionFactory.getReflectionFactory()
				.newConstructorForSerialization(type, Object.class.getDeclaredConstructor()).newInstance();
		set(accessor, ConnectivityBase.class, "name", type.getSimpleName());
		accessor.database = db;
		if (!(accessor instanceof KeyValueTable))
			db.register(accessor); // as the constructors of the others do
		for (int i = 0; i < fields.length; i += 2)
			set(accessor, type.getSuperclass() == DatabaseAccessor.class ? type : type.getSuperclass(), (String) fields[i], fields[i + 1]);
		return accessor;
	}

	static void set(Object object, Class<?> declaring, String name, Object value) throws Exception {
		Field field = declaring.getDeclaredField(name);
		field.setAccessible(true);
		field.set(object, value);
	}

	public static class Item {
		public int id;
		public String name;
		public double price;
		public Date made;
	}

	public static class ItemsQuery extends Query {
		private static final long serialVersionUID = 1L;
		final List<Item> items = new ArrayList<Item>();

		ItemsQuery(Database db) {
			super("items", db, true, "items", new String[][] { { "id", "ID" }, { "name", "Name" }, { "price", "price" }, { "made", "made" } });
		}

		@Override
		public Object createNewRowElementInstance() {
			return new Item();
		}

		@Override
		public void registerNewRowElement(Object element, boolean before) {
			items.add((Item) element);
		}
	}

	@Test
	void queriesInsertsUpdatesAndKeyValueTablesBehindTheEditionCheck() throws Exception {
		Database db = database("accessors");
		db.modify("ALTER TABLE items ADD made TIMESTAMP");
		assertEquals(String.format(Messages.objectIsPro, "Query"), assertThrows(RuntimeException.class, () -> new Query("q", db, true, "items")).getMessage());
		Field registered = Database.class.getDeclaredField("registeredAccessors");
		registered.setAccessible(true);
		assertEquals(List.of(), registered.get(db)); // the refused query is not kept

		ItemsQuery query = behindTheCheck(ItemsQuery.class, db, "queryText", "SELECT * FROM items ORDER BY id",
				"mappings", new String[][] { { "id", "ID" }, { "name", "Name" }, { "price", "price" }, { "made", "made" } }, "openedResultSets", new ArrayList<ResultSet>());
		set(query, ItemsQuery.class, "items", new ArrayList<Item>());
		assertEquals(2, query.executeAndMap());
		assertEquals("nut", query.items.get(1).name);
		assertEquals(0.25, query.items.get(1).price);
		ResultSet result = query.execute();
		assertTrue(result.next());

		Insert insert = behindTheCheck(InsertItem.class, db,
				"query", "INSERT INTO items ([id], [name], [price], [made]) VALUES (?, ?, ?, ?)", "values", new Object[4]);
		Date made = new Date(1748961930250L); // with its time of day, to the millisecond
		((InsertItem) insert).row = new Object[] { 3, "washer", 0.1, made };
		assertEquals(1, insert.execute());
		query.items.clear();
		assertEquals(3, query.executeAndMap());
		assertEquals(null, query.items.get(0).made); // SQL NULL
		assertEquals(made, query.items.get(2).made);
		Update early = behindTheCheck(UpdatePrice.class, db, "queries", new String[] { "UPDATE items SET [cost] = ? WHERE [id] = ?" },
				"keyValues", new Object[1], "updateValues", new Object[][] { new Object[1] });
		assertThrows(RuntimeException.class, early::execute); // no column cost yet: it can't be prepared
		db.modify("ALTER TABLE items ADD cost DOUBLE");
		assertEquals(1, early.execute()); // prepared again
		Update update = behindTheCheck(UpdatePrice.class, db, "queries", new String[] { "UPDATE items SET [price] = ? WHERE [id] = ?" },
				"keyValues", new Object[1], "updateValues", new Object[][] { new Object[1] });
		assertEquals(1, update.execute());
		assertEquals("2.0", db.getValue("SELECT price FROM items WHERE id = 3"));

		KeyValueTable<Integer, String> names = behindTheCheck(KeyValueTable.class, db, "tableName", "items", "keyColumn", "id", "valueColumn", "name");
		assertEquals("washer", names.get(3));
		assertEquals(3, names.size());
		db.destroy();
		assertTrue(Database.getSQLResultSet(result).isClosed()); // the query's result closed with the database
	}

	public static class InsertItem extends Insert {
		private static final long serialVersionUID = 1L;
		Object[] row;

		InsertItem(Database db) {
			super("insert", db, "items", new String[] { "id", "name", "price" });
		}

		@Override
		public void evaluateValues(Object[] values) {
			System.arraycopy(row, 0, values, 0, row.length);
		}
	}

	public static class UpdatePrice extends Update {
		private static final long serialVersionUID = 1L;

		UpdatePrice(Database db) {
			super("update", db, "items", "id", new String[][] { { "price" } });
		}

		@Override
		public void evaluateValues(Object[] keyValues, Object[][] updateValues) {
			keyValues[0] = 3;
			updateValues[0][0] = 2.0;
		}
	}

	@Test
	void excelFilesReadAndWriteCellsTablesAndArrays() throws Exception {
		for (Workbook workbook : new Workbook[] { new HSSFWorkbook(), new XSSFWorkbook() }) {
			Sheet sheet = workbook.createSheet("Data");
			for (int i = 0; i < 3; i++) {
				Row row = sheet.createRow(i);
				row.createCell(0).setCellValue(i);
				row.createCell(1).setCellValue(i * i);
			}
			sheet.getRow(0).createCell(2).setCellFormula("A3+B3");
			File file = new File(folder, "book" + (workbook instanceof HSSFWorkbook ? ".xls" : ".xlsx"));
			try (OutputStream out = new FileOutputStream(file)) {
				workbook.write(out);
			}

			ExcelFile excel = new ExcelFile(file.getPath(), false);
			excel.readFile();
			assertEquals(4, excel.getCellNumericValue("Data!B3"));
			assertEquals(2, excel.getCellNumericValue(1, 3, 1));
			assertEquals("A3+B3", excel.getCellFormula("C1"));
			TableFunction square = new TableFunction(new double[] { 0, 1 }, new double[] { 0, 1 }, TableFunction.INTERPOLATION_LINEAR, 1, TableFunction.OUTOFRANGE_ERROR, 0);
			assertEquals(3, excel.readTableFunction(square, "Data!A1", 0));
			assertEquals(2.5, square.get(1.5), 1e-12);
			HyperArray array = new HyperArray(new Dimension("test", "Kind", 0, 1), new Dimension("test", "Step", 0, 1, 2));
			excel.readHyperArray(array, "Data", 1, 1, false); // columns A and B are the kinds
			assertEquals(4, array.get(1, 2));

			assertFalse(excel.cellExists("Data!E5"));
			excel.createCell("Data!E5");
			excel.setCellValue("done", "Data!E5");
			DataSet points = new DataSet(2);
			points.add(7, 8);
			points.add(9, 10);
			assertEquals(2, excel.writeDataSet(points, "Data!A4"));
			excel.setCellValue(5.0, "Data!B3");
			excel.evaluateFormulas();
			excel.writeFile();

			ExcelFile reread = new ExcelFile(file.getPath(), false);
			reread.readFile();
			assertEquals("done", reread.getCellStringValue("Data!E5"));
			assertEquals(10, reread.getCellNumericValue("Data!B5"));
			assertEquals(7, reread.getCellNumericValue("Data!C1")); // A3 + B3 evaluated again
		}
	}

	@Test
	void textFilesWriteAppendAndReadTypedTokens() throws Exception {
		File file = new File(folder, "out/data.txt");
		TextFile out = new TextFile(model, null, TextFile.WRITE, file.getPath(), "UTF-8", null);
		out.println("1 2.5 true");
		out.printf(Locale.ROOT, "%s %d%n", "word", 42);
		out.close();
		TextFile more = new TextFile(model, null, TextFile.WRITE_APPEND, file.getPath(), "UTF-8", null);
		more.print("skip me;last line");
		more.close();
		assertEquals("1 2.5 true\nword 42\nskip me;last line", Files.readString(file.toPath(), StandardCharsets.UTF_8).replace(System.lineSeparator(), "\n"));

		TextFile in = new TextFile(model, null, file.toURI().toURL(), "UTF-8", new char[] { ' ', ';', '\n' });
		assertEquals(1, in.readInt());
		assertEquals(2.5, in.readDouble());
		assertTrue(in.readBoolean());
		assertEquals("word", in.readString());
		assertEquals(42, in.readLong());
		assertEquals(2, in.skipTokens(2));
		assertEquals("last line", in.readLine());
		assertFalse(in.canReadMore());
		assertThrows(UnsupportedOperationException.class, () -> in.print("x"));
		in.close();
	}
}
