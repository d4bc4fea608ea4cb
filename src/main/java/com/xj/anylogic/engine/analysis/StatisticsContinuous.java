package com.xj.anylogic.engine.analysis;

import com.xj.anylogic.engine.Utilities;
import com.xj.anylogic.engine.internal.CSVDataProvider;
import com.xj.anylogic.engine.internal.CSVUtilities;
import com.xj.anylogic.engine.internal.LineReader;
import com.xj.anylogic.engine.internal.Messages;
import com.xj.anylogic.engine.internal.PrintWriter;
import com.xj.anylogic.engine.internal.Utils;

import java.io.Serializable;

/**
 * Statistics.
 * <p>This class collects to following values:
 * <ul>
 * <li>count</li>
 * <li>mean</li>
 * <li>minimum and maximum</li>
 * <li>deviation and variance</li>
 * <li>mean confidence</li>
 * <li>time-weighted sum, also known as integral</li>
 * </ul>
 */
public class StatisticsContinuous extends CSVDataProvider implements Serializable {

	/**
	 * Unique ID for serialization.
	 */
	private static final long serialVersionUID = 226695909222961877L;

	private static final String MEAN_PREFIX = "\"Mean\";"; //$NON-NLS-1$
	private static final String MAX_PREFIX = "\"Max\";"; //$NON-NLS-1$
	private static final String MIN_PREFIX = "\"Min\";"; //$NON-NLS-1$
	private static final String DEVIATION_PREFIX = "\"Deviation\";"; //$NON-NLS-1$
	private static final String TIME_START_PREFIX = "\"Start Time\";"; //$NON-NLS-1$
	private static final String TIME_LAST_PREFIX = "\"Last Time\";"; //$NON-NLS-1$
	private static final String LAST_VALUE_PREFIX = "\"Last Value\";"; //$NON-NLS-1$

	/**
	 * Number of values added to statistics.
	 */
	protected int count;

	/**
	 * Minimal value added to statistics.
	 */
	protected double min;

	/**
	 * Maximal value added to statistics.
	 */
	protected double max;

	/**
	 * Last value.
	 */
	private double lastValue;

	/**
	 * Time of last update.
	 */
	private double timeLast;

	/**
	 * Start time for current integral.
	 */
	private double timeStart;

	/**
	 * Sum of all values multiplied by time.
	 */
	private double integral;

	/**
	 * Sum of all squared values multiplied by time.
	 */
	private double integralSquares;

	/**
	 * Responsible for updating this object.
	 */
	private DataUpdater updater;

	/**
	 * Creates a new object.
	 */
	public StatisticsContinuous() {
		this(null);
	}

	/**
	 * Creates a new object with specified updater.
	 * @param updater object responsible for updating statistics.
	 * If null, {@link DataUpdater#NULL_UPDATER} is used.
	 */
	public StatisticsContinuous(DataUpdater updater) {
		this.updater = updater == null ? DataUpdater.NULL_UPDATER : updater;
		this.reset();
	}

	/**
	 * Destroys updater of this object.
	 * Updater will be set to {@link DataUpdater#NULL_UPDATER}.
	 */
	public void destroyUpdater() {
		updater = DataUpdater.NULL_UPDATER;
	}

	/**
	 * Returns number of values added to the statistics.
	 * @return number of values added to the statistics.
	 */
	public int count() {
		return count;
	}

	/**
	 * Returns minimum of values added to the statistics,
	 * or positive infinity (+Inf.) if no values were added to the statistics.
	 * @return minimum of values.
	 */
	public double min() {
		return min;
	}

	/**
	 * Returns maximum of values added to the statistics,
	 * or negative infinity (-Inf.) if no values were added to the statistics.
	 * @return maximum of values.
	 */
	public double max() {
		return max;
	}

	/**
	 * Returns mean of values added to the statistics which is time-weighted integral,
	 * divided by current (last added) time.
	 * @return mean of statistics values.
	 * @see #mean(double)
	 */
	public synchronized double mean() {
		return mean(timeLast);
	}

	/**
	 * Returns mean of statistics values which is time-weighted integral,
	 * divided by specified time.<p>
	 * @param toTime time of calculating the mean value.
	 * @return mean of specified statistics values.
	 * @see #mean()
	 * @throws RuntimeException when specified time is
	 * smaller than the time of last added statistics value.
	 */
	public synchronized double mean(double toTime) {
		if (count == 0) {
			return 0.0;
		}
		checkTimestamp(toTime);
		/* check, if the interval is of zero-length */
		if (toTime == timeStart) {
			return lastValue;
		}
		// The last value is held from timeLast to toTime and added to the stored integral.
		// Example: integral 10 up to time 5, last value 2, toTime 7, start 0 gives (10 + 4) / 7 =
		// 2.
		return (integral + lastValue * (toTime - timeLast)) / (toTime - timeStart);
	}

	/**
	 * Returns time-weighted variance of statistics values.
	 * Values of integrals are divided by current (last added) time.
	 * @return time-weighted variance of statistics values.
	 * @see #variance(double)
	 */
	public synchronized double variance() {
		return variance(timeLast);
	}

	/**
	 * Returns time-weighted variance of specified statistics values.
	 * Values of integrals are divided by specified time.<br>
	 * @param toTime time of calculating the variance value.
	 * @return time-weighted variance of specified statistics values.
	 * @see #variance()
	 * @throws RuntimeException when specified time is
	 * smaller than the time of last added statistics value.
	 */
	public synchronized double variance(double toTime) {
		if (count == 0) {
			return 0.0;
		}
		checkTimestamp(toTime);
		/* check, if the interval is of zero-length */
		if (toTime == timeStart) {
			return 0.0;
		}
		final double mean = mean(toTime);
		// Variance is the time-weighted mean of squares minus the squared mean, both extended to
		// toTime with the last value; clamped at 0 because rounding can make it slightly negative.
		return Math.max(0.0, ((integralSquares + lastValue * lastValue * (toTime - timeLast))
				/ (toTime - timeStart)) - (mean * mean));
	}

	/**
	 * Returns deviation of values added to the statistics.
	 * Deviation equals the square root of variance.
	 * @return deviation of values added to the statistics.
	 * @see #variance()
	 * @see #deviation(double)
	 */
	public synchronized double deviation() {
		return deviation(timeLast);
	}

	/**
	 * Returns deviation of values added to the statistics.
	 * Deviation equals the square root of variance.
	 * @param toTime time of calculating the variance value.
	 * @return deviation of values added to the statistics.
	 * @throws RuntimeException when specified time is
	 * smaller than the time of last added statistics value.
	 * @see #variance(double)
	 */
	public double deviation(double toTime) {
		return Math.sqrt(variance(toTime));
	}

	/**
	 * Returns mean confidence of statistics values calculated using the current
	 * (last added) time.<p>
	 * <b>Warning</b>: the result is wrong because amount of dependent data in
	 * time-weighted statistics is significant, while mean confidence calculation
	 * </b>was developed for independent event-based statistics</b>.<br>
	 * We suggest to use variance and deviation of time-weighted statistics
	 * instead of mean confidence.
	 * @return mean confidence of statistics values.
	 * @see #meanConfidence(double)
	 * @see #mean()
	 * @see #variance()
	 * @see #deviation()
	 */
	public synchronized double meanConfidence() {
		return meanConfidence(timeLast);
	}

	/**
	 * Returns mean confidence of specified statistics values.<p>
	 * <b>Warning</b>: the result is wrong because amount of dependent data in
	 * time-weighted statistics is significant, while mean confidence calculation
	 * </b>was developed for independent event-based statistics</b>.</p>
	 * <p>We suggest to use variance and deviation of time-weighted statistics
	 * instead of mean confidence.</p>
	 * @param toTime time of calculating the mean confidence.
	 * @return mean confidence of specified statistics values.
	 * @see #meanConfidence()
	 * @see #mean(double)
	 * @see #variance(double)
	 * @see #deviation(double)
	 * @throws RuntimeException when specified time is
	 * smaller than the time of last added statistics value.
	 */
	public synchronized double meanConfidence(double toTime) {
		if (count == 0) {
			return Double.POSITIVE_INFINITY;
		}
		checkTimestamp(toTime);
		/* check, if the interval is of zero-length */
		if (toTime == timeStart) {
			return Double.POSITIVE_INFINITY;
		}
		/* if only one value is collected, the timeInterval can be equal
		   to 0, and it's impossible to calculate the time-weighted variance
		   and mean confidence */
		if (count < 2) {
			return Double.POSITIVE_INFINITY;
		}
		/* normal distribution is approximated with Student t distribution for n > 30,
		   so the factor is set ot 1.96 for infinite series */
		double learningFactor = 1.96;
		// The divisor is the square root of the elapsed time, not of count, because the data is
		// weighted by time.
		return learningFactor * deviation(toTime) / Math.sqrt(toTime - timeStart);
	}

	/**
	 * Returns time-weighted integral of statistics values.<br>
	 * The time-weighted integral is calculated with respect to the current (last added) time.
	 * @return time-weighted integral of statistics values.
	 * @see #integral(double)
	 */
	public synchronized double integral() {
		return integral(timeLast);
	}

	/**
	 * Returns time-weighted integral of specified statistics values.<br>
	 * The time-weighted integral is calculated in respect to specified time.
	 * @param toTime time of calculating the integral.
	 * @return time-weighted integral of specified statistics values.
	 * @see #integral()
	 * @throws RuntimeException when specified time is
	 * smaller than the time of last added statistics value.
	 */
	public synchronized double integral(double toTime) {
		if (count == 0) {
			return 0.0;
		}
		checkTimestamp(toTime);
		return integral + lastValue * (toTime - timeLast);
	}

	/**
	 * Resets statistics.
	 */
	public synchronized void reset() {
		// timeStart, timeLast and lastValue are left as they are; count 0 makes the query methods
		// ignore them and the next add overwrites them.
		count = 0;
		min = Double.POSITIVE_INFINITY;
		max = Double.NEGATIVE_INFINITY;
		integral = 0.0;
		integralSquares = 0.0;
	}

	/**
	 * Adds specified value to the statistics with specified time.
	 * @param value to add.
	 * @param timestamp time of adding the value.
	 * @throws RuntimeException when specified time is
	 * smaller than the time of last added statistics value.
	 */
	public synchronized void add(double value, double timestamp) {
		/* check the value for NaN */
		if (Double.isNaN(value)) {
			throw new RuntimeException(String.format(Messages.DataItem_errorInvalidValue, value));
		}
		/* if this is the first value, the interval starts from its time */
		if (count == 0) {
			// The first value fixes the start of the integral and skips the timestamp check.
			timeStart = timestamp;
			timeLast = timestamp;
		} else {
			/* check the timestamp */
			checkTimestamp(timestamp);
		}
		count++;
		/* up-date the integral with rectangle area under the previous value */
		double area = (timestamp - timeLast) * lastValue;
		integral += area;
		integralSquares += area * lastValue;
		/* up-date the last value and its time */
		timeLast = timestamp;
		lastValue = value;
		/* up-date min and max values */
		if (value < min) {
			min = value;
		}
		if (value > max) {
			max = value;
		}
	}

	/**
	 * Updates this class calling updater.
	 * @see DataUpdater#update(StatisticsContinuous)
	 */
	public void update() {
		updater.update(this);
	}

	/**
	 * Returns string representation of this object.<br>
	 * The string representation has following format:
	 * <pre>
	 * Count	Integer value
	 * Mean	Double value
	 * Min	Double value
	 * Max	Double value
	 * Deviation	Double value
	 * Mean confidence	Double value
	 * Integral	Double value
	 * </pre>
	 * @return string representation of this object.
	 */
	public synchronized String toString() {
		StringBuilder res = new StringBuilder(100);
		res.append(Messages.Statistics_count).append('\t').
			append(Utilities.format(count())).append(Utils.LINE_SEPARATOR);
		res.append(Messages.Statistics_mean).append('\t').
			append(Utilities.format(mean())).append(Utils.LINE_SEPARATOR);
		res.append(Messages.Statistics_min).append('\t').
			append(Utilities.format(min())).append(Utils.LINE_SEPARATOR);
		res.append(Messages.Statistics_max).append('\t').
			append(Utilities.format(max())).append(Utils.LINE_SEPARATOR);
		res.append(Messages.Statistics_deviation).append('\t').
			append(Utilities.format(deviation())).append(Utils.LINE_SEPARATOR);
		res.append(Messages.Statistics_meanConfidence).append('\t').
			append(Utilities.format(meanConfidence())).append(Utils.LINE_SEPARATOR);
		res.append(Messages.StatisticsContinuous_integral).append('\t').
			append(Utilities.format(integral())).append(Utils.LINE_SEPARATOR);
		return res.toString();
	}

	protected void writeToCSV(PrintWriter out, boolean addBlankLine) {
		out.print("\"Count\";"); //$NON-NLS-1$
		out.println(count());
		out.print(MEAN_PREFIX);
		out.println(CSVUtilities.formatForCSV(mean()));
		out.print(MIN_PREFIX);
		out.println(CSVUtilities.formatForCSV(min()));
		out.print(MAX_PREFIX);
		out.println(CSVUtilities.formatForCSV(max()));
		out.print(DEVIATION_PREFIX);
		out.println(CSVUtilities.formatForCSV(deviation()));
		out.print("\"Mean confidence\";"); //$NON-NLS-1$
		out.println(CSVUtilities.formatForCSV(meanConfidence()));
		out.print("\"Integral\";"); //$NON-NLS-1$
		out.println(CSVUtilities.formatForCSV(integral()));
		// Times and last value are written only when values exist, and readFromCSV reads them back
		// under the same condition, so both sides must change together.
		if (this.count > 0) {
			out.print(TIME_START_PREFIX);
			out.println(CSVUtilities.formatForCSV(timeStart));
			out.print(TIME_LAST_PREFIX);
			out.println(CSVUtilities.formatForCSV(timeLast));
			out.print(LAST_VALUE_PREFIX);
			out.println(CSVUtilities.formatForCSV(lastValue));
		}
		if (addBlankLine) {
			out.println();
		}
	}

	protected String readFromCSV(LineReader in) throws Exception {
		int count = CSVUtilities.getIntFromCSVFieldLine("\"Count\";", in.readLine()); //$NON-NLS-1$
		// reset() would clear count, so the parsed value is stored after it.
		reset();
		this.count = count;
		double mean = CSVUtilities.getDoubleFromCSVFieldLine(MEAN_PREFIX, in.readLine());
		min = CSVUtilities.getDoubleFromCSVFieldLine(MIN_PREFIX, in.readLine());
		max = CSVUtilities.getDoubleFromCSVFieldLine(MAX_PREFIX, in.readLine());
		double dev = CSVUtilities.getDoubleFromCSVFieldLine(DEVIATION_PREFIX, in.readLine());
		in.readLine(); /* skip mean confidence */
		integral = CSVUtilities.getDoubleFromCSVFieldLine("\"Integral\";", in.readLine()); //$NON-NLS-1$
		if (this.count > 0) {
			timeStart = CSVUtilities.getDoubleFromCSVFieldLine(TIME_START_PREFIX, in.readLine());
			timeLast = CSVUtilities.getDoubleFromCSVFieldLine(TIME_LAST_PREFIX, in.readLine());
			lastValue = CSVUtilities.getDoubleFromCSVFieldLine(LAST_VALUE_PREFIX, in.readLine());
			// The squares integral is not stored in CSV, so it is rebuilt from deviation and mean
			// as (dev² + mean²) · duration.
			integralSquares = timeStart == timeLast ? 0.0
					: (dev * dev + mean * mean) * (timeLast - timeStart);
		} else {
			timeStart = 0.0;
			timeLast = 0.0;
			lastValue = 0.0;
			integralSquares = 0.0;
		}
		String line = in.readLine();
		// Returns the next line so the caller can continue parsing, or null when the block ended
		// on a blank line or end of input.
		return line == null || line.length() == 0 ? null : line;
	}

	private void checkTimestamp(double timeToCheck) {
		// The negated comparison also rejects NaN times; equal times are allowed.
		if (!(timeToCheck >= timeLast)) {
			throw new RuntimeException(
					String.format(Messages.StatisticsContinuous_errorInvalidTimeValueSmallerThanLastUpdate,
					              Utilities.format(timeToCheck), Utilities.format(timeLast)));
		}
	}

}
