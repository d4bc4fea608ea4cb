package com.xj.anylogic.engine.analysis;

import com.xj.anylogic.engine.Utilities;
import com.xj.anylogic.engine.internal.CSVUtilities;
import com.xj.anylogic.engine.internal.Messages;
import com.xj.anylogic.engine.internal.PrintWriter;
import com.xj.anylogic.engine.internal.Utils;

import java.util.Arrays;

/**
 * An abstract class for providing calculation, visualization, and storage a histogram: probability density function
 * and, optionally, cumulative density function, along with optional higher and lower percentiles.
 */
public abstract class HistogramData extends ChartItem {

	private static final long serialVersionUID = -3476562413821055783L;

	/** Is a Cumulative Distribution Function (CDF) to be calculated? */
	protected boolean calcCDF = true;

	/** Is estimating percents needed? */
	protected boolean calcPercentiles = true;

	/** Lower percent for calculation of a lower percentile */
	protected double lowPercent = 0.1;

	/** Higher percent for calculation of a higher percentile */
	protected double highPercent = 0.1;

	/** Number of histogram intervals subdividing the numeric axis */
	protected final int nIntervals;

	/**
	 * Probability Density Function values for each interval (point). This is histogram numbers in every interval.
	 */
	protected final int[] pdf;

	/**
	 * Cumulative Density Function. This is histogram numbers below the right boundary of every interval. For i &gt; 0
	 * there is an obvious correlation: CDF[i] - CDF[i-1] = PDF[i].
	 */
	protected final int[] cdf;

	/**
	 * Width of a single interval.
	 */
	protected double intervalWidth;

	/**
	 * Index of the interval containing the lower percentile.
	 */
	protected int ilowpercent = 0;

	/**
	 * Index of the interval containing the higher percentile.
	 */
	protected int ihighpercent = 0;

	/** Maximum number in the histogram. */
	protected int pdfmax = 0;

	/** Data items for calculations of average value and dispersions. */
	protected final StatisticsDiscrete statistics = new StatisticsDiscrete();

	private DataUpdater updater;
	
	/**
	 * Resets this data
	 */
	public synchronized void reset() {
		// Clears the per-interval counts but keeps nIntervals and intervalWidth, so the histogram
		// layout survives a reset; subclasses clear their own out-of-range counters after calling
		// this.
		Arrays.fill(pdf, 0);
		Arrays.fill(cdf, 0);
		ilowpercent = 0;
		ihighpercent = 0;
		pdfmax = 0;
		statistics.reset();
		// Bumping version tells observers of the ChartItem that the data changed; every mutator
		// here does the same.
		++version;
	}
	
	/**
	 * Adds numerical value, value type is implementation dependent
	 * @param x value to be added, value type is defined by concrete chart item
	 */
	public abstract void add(double x);
	
	/**
	 * Updates object with values provided by updater passed in constructor.
	 */
	@Override
	public void update() {
		// The updater is never null: the constructor and destroyUpdater substitute
		// DataUpdater.NULL_UPDATER, so this call needs no null check.
		updater.update(this);
	}

	/**
	 * Gets number of intervals for this histogram
	 * @return number of intervals for this histogram
	 */
	public int getNumberOfIntervals() {
		return nIntervals;
	}

	/**
	 * Gets probability density for interval with specified index
	 * @param i interval's index, from 0 to {@link #getNumberOfIntervals()} - 1
	 * @return probability density for the specified interval
	 */
	public synchronized double getPDF(int i) {
		// With no points the density is reported as 0 instead of dividing by zero; e.g. 3 hits out
		// of 12 points gives 0.25.
		if (statistics.count()==0) return 0;
		return (double)(pdf[i]) / statistics.count();
	}

	/**
	 * Gets maximum probability density for this histogram
	 * @return maximum probability density for this histogram
	 */
	public synchronized double getMaxPDF() {
		// pdfmax is the largest single bin count, so this is the height of the tallest bar as a
		// fraction of all points.
		if (statistics.count()==0) return 0;
		return (double)pdfmax / statistics.count();
	}

	/**
	 * Gets cumulative probability density for interval with specified index
	 * @param i interval's index, from 0 to {@link #getNumberOfIntervals()} - 1
	 * @return cumulative probability density for the specified interval
	 */
	public synchronized double getCDF(int i) {
		if (statistics.count()==0) return 0;
		// cdf holds cumulative hit counts, so the ratio is a fraction in [0;1], but only if CDF
		// recording was enabled when the data was added; otherwise the array stays zero.
		return (double)cdf[i] / statistics.count();
	}

	/**
	 * Retrieves reference to internal statistics about all points stored in this chart item
	 * @return internal statistics about all points stored in this chart item
	 */
	public StatisticsDiscrete getStatistics() {
		// Returns the live object, not a copy, so changes made through it bypass this item's
		// synchronization and version counter.
		return statistics;
	}

	/**
	 * Returns number of points in the accumulated data stored in this chart item
	 * 
	 * @return number of points in the accumulated data stored in this chart item
	 */
	public int count() {
		return statistics.count();
	}

	/**
	 * Calculates mean value
	 * 
	 * @return mean value
	 */
	public double mean() {
		return statistics.mean();
	}

	/**
	 * Calculates minimum value
	 * 
	 * @return minimum value
	 */
	public double min() {
		return statistics.min();
	}

	/**
	 * Calculates maximum value
	 * 
	 * @return maximum value
	 */
	public double max() {
		return statistics.max();
	}

	/**
	 * Calculates standard deviation
	 * 
	 * @return standard deviation
	 */
	public double deviation() {
		return statistics.deviation();
	}

	/**
	 * Calculates half-width of confidence interval of a mean
	 * 
	 * @return half-width of confidence interval of mean
	 */
	public double meanConfidence() {
		return statistics.meanConfidence();
	}
	
	/**
	 * Returns the lower boundary of the histogram values range.
	 * 
	 * @return value which is in the "From" column of the first interval of the histogram table
	 */
	public abstract double getXMin();
	
	/**
	 * Returns the upper boundary of the histogram values range.
	 * 
	 * @return value which is in the "To" column of the last interval of the histogram table
	 */
	public abstract double getXMax();
	
	/** Enables or disables recording of Cumulative Distribution Function (CDF) */
	public void setCDFEnabled(boolean calcCDF) {
		this.calcCDF = calcCDF;
		++version;
	}
	
	/** Returns true if recording of Cumulative Distribution Function (CDF) is enabled */
	public boolean isCDFEnabled() {
		return calcCDF;
	}

	/** Enables or disables recording of Percentiles */
	public void setPercentilesEnabled(boolean calcPercentiles) {
		this.calcPercentiles = calcPercentiles;
		++version;
	}
	
	/** Returns true if recording of Percentiles is enabled */
	public boolean arePercentilesEnabled() {
		return calcPercentiles;
	}

	/** Sets Percentiles */
	public void setPercents(double lowPercent, double highPercent) {
		// Checked only when assertions are enabled; e.g. low 0.1 and high 0.1 passes since 0.1 <=
		// 0.9, while low 0.6 and high 0.5 fails.
		assert lowPercent <= 1 - highPercent;
		this.lowPercent = lowPercent;
		this.highPercent = highPercent;
		++version;
	}

	/** Gets lower percent */
	public double getPercentLow() {
		return lowPercent;
	}

	/** Gets higher percent */
	public double getPercentHigh() {
		return highPercent;
	}
	
	/**
	 * Returns string representation of all the data
	 * 
	 * @return string representation of the data
	 */
	@Override
	public synchronized String toString() {
		StringBuilder sb = new StringBuilder(statistics.toString());
		sb.append(Messages.HistogramData_from).append('\t').append(Messages.HistogramData_to).append('\t').append(Messages.HistogramData_pdf);
		if (calcCDF) sb.append('\t').append(Messages.HistogramData_cdf);
		sb.append(Utils.LINE_SEPARATOR);
		int first = firstIntervalToDraw();
		// last is exclusive; the loop covers noOfIntervalsToDraw() intervals starting at
		// firstIntervalToDraw().
		int last = first + noOfIntervalsToDraw();
		double p = getXMin();
		for (int i = first, i1 = 1; i < last; i++, i1++) {
			sb.append(Utilities.format(p)).append('\t');
			// Each boundary is recomputed from getXMin() instead of adding intervalWidth
			// repeatedly, so rounding error does not accumulate; e.g. min 0 and width 0.1 gives
			// the third "To" as 0 + 3*0.1.
			p = getXMin() + i1*intervalWidth;
			sb.append(Utilities.format(p)).append('\t');
			sb.append(Utilities.format(pdf[i]));
			if (calcCDF) {
				sb.append("\t\t").append(Utilities.format(cdf[i]));
			}
			sb.append(Utils.LINE_SEPARATOR);
		}
		return sb.toString();
	}

	/**
	 * Index of the first interval to draw
	 * @return index of the first interval to draw
	 */
	int firstIntervalToDraw() { return 0; }

	/**
	 * Number of intervals to draw
	 * @return number of interval to draw
	 */
	int noOfIntervalsToDraw() {	 return nIntervals; } 

	/**
	 * Creates histogram data with the given settings
	 */
	protected HistogramData(int nIntervals, boolean calcCDF, boolean calcPercentiles, double lowPercent, double highPercent, DataUpdater updater) {
		// nIntervals fixes the length of pdf and cdf; it must be positive, since a zero length
		// breaks subclasses that index the last element.
		this.nIntervals = nIntervals;
		this.calcCDF = calcCDF;
		this.calcPercentiles = calcPercentiles;
		this.lowPercent = lowPercent;
		this.highPercent = highPercent;
		pdf = new int[nIntervals];
		cdf = new int[nIntervals];
		// A null updater is replaced by the no-op updater, so update() can always delegate.
		this.updater = updater != null ? updater : DataUpdater.NULL_UPDATER;
	}

	/**
	 * Detaches the updater so later update() calls do nothing.
	 */
	public void destroyUpdater() {
		updater = DataUpdater.NULL_UPDATER;
	}

	/**
	 * Writes internal values of this data to string to pass to CSV file 	 
	 */
	@Override
	protected final void writeToCSV(PrintWriter stream, boolean writeName) {
		stream.print("\"Values Range\";");
		// This field tells readers which subclass wrote the data; HistogramSimpleData refuses to
		// read anything but "Fixed".
		stream.println(quote(this instanceof HistogramSmartData ? "Automatically detected" : "Fixed"));
		stream.print("\"Number Of Intervals\";");
		stream.println(nIntervals);
		stream.print("\"Percentiles\";");
		stream.println(quote(calcPercentiles ? "Enabled" : "Disabled"));
		if (calcPercentiles) {
			stream.print("\"Low Percent\";");
			stream.println(CSVUtilities.formatForCSV(lowPercent));
			stream.print("\"High Percent\";");
			stream.println(CSVUtilities.formatForCSV(highPercent));
		}
		writeExtraParamsToCSV(stream);
		statistics.writeToCSV(stream, false);
		// The header also records whether the rows have a CDF column, so a reader can restore
		// calcCDF from it.
		stream.println(calcCDF ? CSV_HEADER_W_CDF : CSV_HEADER_WO_CDF);
		int first = firstIntervalToDraw();
		int last = first + noOfIntervalsToDraw();
		double p = getXMin();
		for (int i = first, i1 = 1; i < last; i++, i1++) {
			stream.print(CSVUtilities.formatForCSV(p)); stream.print(';');
			p = getXMin() + i1*intervalWidth;
			stream.print(CSVUtilities.formatForCSV(p)); stream.print(';');
			stream.print(CSVUtilities.formatForCSV(pdf[i]));
			if(calcCDF) { stream.print(';'); stream.print(CSVUtilities.formatForCSV(cdf[i])); }
			stream.println();
		}
		// The trailing empty line ends the table; readers use it to detect where the table ends.
		stream.println();
	}

	/**
	 * Writes extra parameters of this data to CSV file 
	 */
	protected abstract void writeExtraParamsToCSV(PrintWriter stream);

	static final String CSV_HEADER_WO_CDF = "\"From\";\"To\";\"PDF(hits)\"";
	static final String CSV_HEADER_W_CDF = "\"From\";\"To\";\"PDF(hits)\";\"CDF(cum hits)\"";

	protected String getReadingCSVTableExceptionMessage() {
		// The expected column count per row follows the CDF setting: From, To and PDF, plus CDF
		// when enabled.
		return String.format(Messages.HistogramData_readErrorNumbersInRow, calcCDF ? 4 : 3);
	}

}
