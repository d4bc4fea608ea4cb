package com.xj.anylogic.engine.internal;

/**
 * Automates CSV serialization and deserialization.
 */
public class CSVDataProvider {

	/**
	 * Does nothing by default; subclasses override to write their data.
	 */
	protected void writeToCSV(PrintWriter writer, boolean experimentInput) {
	}

	/**
	 * Returns null by default, reading no lines.
	 */
	protected String readFromCSV(LineReader reader) throws Exception {
		return null;
	}

	/**
	 * Brackets given string with quotes.
	 */
	protected static String quote(String value) {
		// Quotes inside the value are not escaped.
		return '\"' + value + '\"';
	}

}
