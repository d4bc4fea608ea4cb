package com.xj.anylogic.engine.analysis;

import com.xj.anylogic.engine.Utilities;
import com.xj.anylogic.engine.internal.CSVUtilities;
import com.xj.anylogic.engine.internal.LineReader;
import com.xj.anylogic.engine.internal.Messages;
import com.xj.anylogic.engine.internal.PrintWriter;

/**
 * Manual histogram with min and max values given explicitly.
 * In this case frequencies are counted in equal intervals between min and max, all data outside this interval are
 * counted separately.
 */
public class HistogramSimpleData extends HistogramData {
	private static final long serialVersionUID = 7264565415984050893L;

	private static final String PDF_OUTSIDE_LOW_PREFIX = "\"PDF Outside Low\";";
	private static final String PDF_OUTSIDE_HIGH_PREFIX = "\"PDF Outside High\";";
	
	/**
	 * Minimum limit on the numerical values axis. Please note that the histogram building is reset
	 * when {@link #setMinMax(double,double)} is called.
	 */
	private double min;

	/**
	 * Maximum limit on the numerical values axis.
	 */
	private double max;

	/** Number of counts below low point */
	private int pdfoutlow = 0;
	
	/** Number of counts above high point */
	private int pdfouthigh = 0;

	/** Number of counts below low point */
	private int cdfoutlow = 0;
	
	/** Cumulative number of counts including those above high point */
	private int cdfouthigh = 0;

	/**
	 * Custom histogram for specified range
	 * @param nIntervals number of intervals
	 * @param min minimum
	 * @param max maximum
	 * @param calcCDF calculate Cumulative Distribution Function
	 * @param calcPercentiles calculate percentiles
	 * @param lowPercent Low percent for calculation of percentiles (if {@code calcPercentiles == true})
	 * @param highPercent High percent for calculation of percentiles (if {@code calcPercentiles == true})
	 */
	public HistogramSimpleData(int nIntervals, double min, double max, boolean calcCDF, boolean calcPercentiles, double lowPercent, double highPercent) {
		this(nIntervals, min, max, calcCDF, calcPercentiles, lowPercent, highPercent, null);
	}
	
	/**
	 * Custom histogram for specified range
	 * @param nIntervals number of intervals
	 * @param min minimum
	 * @param max maximum
	 * @param calcCDF calculate Cumulative Distribution Function
	 * @param calcPercentiles calculate percentiles
	 * @param lowPercent Low percent for calculation of percentiles (if {@code calcPercentiles == true})
	 * @param highPercent High percent for calculation of percentiles (if {@code calcPercentiles == true})
	 * @param updater the updater which will be used for updating values of this histogram instance
	 */
	public HistogramSimpleData(int nIntervals, double min, double max, boolean calcCDF, boolean calcPercentiles, double lowPercent, double highPercent, DataUpdater updater) {
		super(nIntervals, calcCDF, calcPercentiles, lowPercent, highPercent, updater);
		// Equal or reversed bounds would give a zero or negative interval width and make bin
		// indexes meaningless.
		if (min >= max) {
			throw new RuntimeException(Messages.HistogramSimpleData_errorInvalidMinMax);
		}
		// e.g. min 0, max 10 and 5 intervals give a width of 2, so the bins are [0;2), [2;4) and
		// so on up to [8;10).
		this.intervalWidth = (max-min) / nIntervals;
		this.min = min;
		this.max = max;
	}

	/**
	 * Sets minimum and maximum boundaries of this histogram.
	 * <p>
	 * <b>Note that this method resets this histogram.</b>  
	 * 
	 * @param min lower value on the values axis
	 * @param max upper value on the values axis
	 */
	public synchronized void setMinMax(double min, double max) {
		// Resets first because existing counts were binned against the old bounds; unlike the
		// constructor, this does not check that min < max.
		reset();
		this.min = min;
		this.max = max;
		this.intervalWidth = (max-min) / nIntervals;
	}
	
	/**
	 * Resets this histogram.
	 */
	@Override
	public synchronized void reset() {
		super.reset();
		pdfoutlow = 0;
		pdfouthigh = 0;
		cdfoutlow = 0;
		cdfouthigh = 0;
	}

	/**
	 * Adds value to histogram table. This value is used to construct PDF and CDF (if enabled).
	 * 
	 * @param value value to add
	 */
	@Override
	public synchronized void add(double value) {
		int intValue;
		// NaN fails both range comparisons, so it reaches the explicit NaN check below instead of
		// being counted as out of range.
		if (value < min) {
			pdfoutlow++;
			intValue = pdfoutlow;
		} else if (max <= value) {
			pdfouthigh++;
			intValue = pdfouthigh;
		} else if (Double.isNaN(value)) {
			throw new RuntimeException(String.format(Messages.DataItem_errorInvalidValue, value));
		} else {
			// Truncation picks the bin; e.g. min 0, width 2 and value 5.9 give index 2, the bin
			// [4;6). Rounding can give one past the last bin for a value just below max.
			int int_x = Math.min((int) ((value-min)/intervalWidth), nIntervals - 1);
			pdf[int_x]++;
			intValue = pdf[int_x];
		}
		// Out-of-range counts also raise pdfmax, so getMaxPDF may reflect the outside buckets.
		if (intValue>pdfmax) pdfmax = intValue;
		statistics.add(value);
		// The CDF is rebuilt from scratch on every add, costing O(nIntervals) per value.
		if (calcCDF) updateCDF();
		++version;
	}

	private void updateCDF() {
		int last = pdf.length-1;
		double count = statistics.count();
		// -2 and nIntervals+1 are sentinels for "not found"; -1 means the percentile falls among
		// the values below min, and nIntervals means it falls among the values above max.
		ilowpercent = -2; // not found yet
		ihighpercent = nIntervals+1;

		// begin CDF
		cdfoutlow = pdfoutlow;

		// check percentiles
		if (calcPercentiles) {
			double d = cdfoutlow / count; // d is in [0;1]
			// A percent of 0 disables that percentile search, so its index keeps the sentinel
			// value.
			if (lowPercent>0 && d>=lowPercent) ilowpercent = -1;
			if (highPercent>0 && d>=(1-highPercent)) ihighpercent = -1;
		}

		// calc the rest
		for (int i = 0; i < nIntervals; i++) {
			// total pdf of all previous points
			int cp = i==0 ? cdfoutlow : cdf[i-1];
			// Running sum that starts from the below-min count, so cdf[i] counts every value below
			// the right edge of interval i.
			cdf[i] = cp + pdf[i];

			// check percentiles
			if (calcPercentiles) {
				double d = cdf[i] / count; // d is in [0;1]
				// Only the first interval that crosses the threshold is kept; the sentinel check
				// stops later intervals from overwriting it.
				if (ilowpercent==-2 && lowPercent>0 && d>=lowPercent) ilowpercent = i;
				if (ihighpercent==(nIntervals+1) && highPercent>0 && d>=(1-highPercent)) ihighpercent = i;
			}
		}

		// end CDF
		cdfouthigh = cdf[last] + pdfouthigh;

		// check percentiles
		if (calcPercentiles) {
			// cdfouthigh equals the total count, so d is 1 here, and any percentile still
			// unresolved lands in the above-max bucket.
			double d = cdfouthigh  / count;
			if (ilowpercent==-2 && lowPercent>0 && d>=lowPercent) ilowpercent = nIntervals;
			if (ihighpercent==(nIntervals+1) && highPercent>0 && d>=(1-highPercent)) ihighpercent = nIntervals;
		}
	}

	/**
	 * Returns the value of PDF for first point, i.e. the values which are less then min and are "out"
	 * 
	 * @return PDF for values lesser than min (value on the numerical values axis)
	 */
	public double getPDFOutsideLow() {
		if (statistics.count()==0) return 0;
		return (double) pdfoutlow / statistics.count();
	}

	/**
	 * Returns the value of PDF for last point, i.e. the values which are greater then max and are "out"
	 * 
	 * @return PDF for values greater than max (value on the numerical values axis)
	 */
	public double getPDFOutsideHigh() {
		if (statistics.count()==0) return 0;
		return (double) pdfouthigh / statistics.count();
	}
	
	/**
	 * Returns the minimum limit on the numerical values axis
	 * @return value which is in the first column of the first interval of the histogram table
	 */
	@Override
	public double getXMin() {
		return min;
	}
	
	/**
	 * Returns the maximum limit on the numerical values axis
	 * @return value which is in the second column of the last interval of the histogram table
	 */
	@Override
	public double getXMax() {
		return max;
	}
	
	@Override
	protected void writeExtraParamsToCSV(PrintWriter stream) {
		stream.print(PDF_OUTSIDE_LOW_PREFIX);
		stream.println(pdfoutlow);
		stream.print(PDF_OUTSIDE_HIGH_PREFIX);
		stream.println(pdfouthigh);
	}

	@Override
	protected final String readFromCSV(LineReader stream) throws Exception {
		// Only data written by a fixed-range histogram can be loaded, because the bin bounds must
		// be reconstructible from the rows.
		if (!"Fixed".equalsIgnoreCase(CSVUtilities.getStringFromCSVFieldLine("\"Values Range\";", stream.readLine()))) {
			throw new Exception(Messages.HistogramSimpleData_errorReadNeedFixedValuesRange);
		}
		// The interval count must match since pdf and cdf have a fixed length; a mismatch is
		// rejected before any state is changed.
		if (CSVUtilities.getIntFromCSVFieldLine("\"Number Of Intervals\";", stream.readLine()) != nIntervals) {
			throw new Exception(Messages.HistogramData_errorReadInvalidNumberOfIntervals);
		}
		// Reset happens only after both checks pass, so a rejected file leaves the current data
		// intact.
		reset();
		calcPercentiles = "Enabled".equalsIgnoreCase(CSVUtilities.getStringFromCSVFieldLine("\"Percentiles\";", stream.readLine()));
		if (calcPercentiles) {
			lowPercent = CSVUtilities.getDoubleFromCSVFieldLine("\"Low Percent\";", stream.readLine());
			highPercent = CSVUtilities.getDoubleFromCSVFieldLine("\"High Percent\";", stream.readLine());
		}
		pdfoutlow = CSVUtilities.getIntFromCSVFieldLine(PDF_OUTSIDE_LOW_PREFIX, stream.readLine());
		pdfouthigh = CSVUtilities.getIntFromCSVFieldLine(PDF_OUTSIDE_HIGH_PREFIX, stream.readLine());
		String l = statistics.readFromCSV(stream);
		// statistics.readFromCSV may consume the header line and return it, or return null so that
		// the header is read here.
		if (l == null) l = stream.readLine();
		if (CSV_HEADER_W_CDF.equals(l)) {
			calcCDF = true;
		} else if (CSV_HEADER_WO_CDF.equals(l)) {
			calcCDF = false;
		} else {
			throw new Exception(String.format(Messages.HistogramData_errorReadUnsupportedTableHeader, l)); 
		}

		String to = null;
		boolean first = true;
		int first1 = firstIntervalToDraw();
		int last = first1 + noOfIntervalsToDraw();
		for (int i = first1; i < last; i++) {
			l = stream.readLine();
			if (l == null) {
				throw CSVUtilities.newEOFException();
			}
			if (l.length() == 0) {
				Utilities.traceln(Messages.HistogramData_warningReadInsufficientDataInTheTable);
				break;
			}
			int p1 = l.indexOf(';'); // end of "From" column
			if (p1 < 0) throw new Exception(getReadingCSVTableExceptionMessage());
			int p2 = l.indexOf(';', p1 + 1); // end of "To" column
			if (p2 < 0) throw new Exception(getReadingCSVTableExceptionMessage());
			to = l.substring(p1 + 1, p2);
			// min and width come from the first row only; later rows are trusted to follow the
			// same spacing.
			if (first) {
				first = false;
				min = CSVUtilities.parseDoubleFromCSV(l.substring(0, p1));
				intervalWidth = CSVUtilities.parseDoubleFromCSV(to) - min;
			}
			// Without CDF the PDF column runs to the end of the line; with CDF it ends at the
			// third separator.
			int p3 = calcCDF ? l.indexOf(";", p2 + 1) : l.length(); // end of PDF column
			if (p3 < 0) throw new Exception(getReadingCSVTableExceptionMessage());
			int value = Integer.parseInt(l.substring(p2 + 1, p3));
			pdf[i] = value;
			if (value > pdfmax) pdfmax = value;
		}

		// If the table was empty or cut short at once, max falls back to min, so the restored
		// range has zero width.
		max = to != null ? CSVUtilities.parseDoubleFromCSV(to) : min; // if no data was read for this dataset
		String next = null;
		// If the loop ended on an empty line, that line was the table terminator; otherwise one
		// more line is read, and a non-empty one is returned to the caller as the start of the
		// next section.
		if (l.length() > 0) { // the table did not end with an empty line
			next = stream.readLine();
			if (next == null) throw CSVUtilities.newEOFException();
			if (next.length() == 0) next = null;
		}

		// CDF and percentile indexes are not read from the file but rebuilt from the restored PDF
		// counts.
		if (calcCDF) updateCDF();
		++version;

		return next;
	}

}
