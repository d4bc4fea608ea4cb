/*
 * Holds the string literals of a semicolon-separated CSV layout: quoted row labels and header
 * cells, and unquoted option words. Every prefix ends with the ';' separator so a value can be
 * appended directly. Interface fields are implicitly public, static and final.
 */
package com.xj.anylogic.engine.internal;

/**
 * Useful literals for CSV format.
 */
public interface CSVConstants {

	/**
	 * Header row for two quoted columns, x and y.
	 */
	static final String DATASET_CSV_HEADER = "\"x\";\"y\"";

	static final String ENVELOPES_PREFIX = "\"Envelopes\";";
	
	static final String COUNT_PREFIX = "\"Count\";";

	static final String INTEGRAL_PREFIX = "\"Integral\";";

	static final String HISTOGRAM_VALUES_RANGE_PREFIX = "\"Values Range\";";
	/**
	 * Unlike the prefixes, these option words carry no quotes or separator.
	 */
	static final String HISTOGRAM_VALUES_RANGE_FIXED = "Fixed";
	static final String HISTOGRAM_VALUES_RANGE_AUTO_DETECTED = "Automatically detected";

	static final String HISTOGRAM_N_INTERVALS_PREFIX = "\"Number Of Intervals\";";

	static final String PERCENTILES_PREFIX = "\"Percentiles\";";

	static final String ENABLED = "Enabled";
	static final String DISABLED = "Disabled";

	static final String LOW_PERCENT_PREFIX = "\"Low Percent\";";
	static final String HIGH_PERCENT_PREFIX = "\"High Percent\";";
	static final String INITIAL_INTERVAL_WIDTH_PREFIX = "\"Initial Interval Width\";";


	
}
