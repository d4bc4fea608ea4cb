package com.xj.anylogic.engine.internal;

import java.util.Map;

/**
 * Automates writing and reading name-value properties from CSV model desription.
 */
public abstract class CSVProperties {

	protected CSVProperties() {
	}

	/**
	 * Called before serialisation
	 */
	protected abstract void store(Map<String, String> properties);

	/**
	 * Called after deserialization. Listed properties were found.
	 */
	protected abstract void load(Map<String, String> properties) throws Exception;

	/**
	 * Brackets given string with quotes.
	 */
	protected static String quote(String value) {
		// Quotes inside the value are not escaped.
		return '\"' + value + '\"';
	}

	/**
	 * Only builds the exception; the caller decides whether to throw it.
	 */
	protected static Exception createPropertyNotFoundException(String propertyName) {
		return new Exception(String.format(Messages.CSVProperties_errorCouldntFindProperty, propertyName));
	}

}
