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
 * Discrete statistics.
 * <p>This class collect to following values:
 * <ul>
 * <li>count</li>
 * <li>mean</li>
 * <li>minimum and maximum</li>
 * <li>deviation and variance</li>
 * <li>mean confidence</li>
 * <li>statistics sum</li>
 * </ul>
 * <p>This class takes data values as input, discrete event-based statistics is calculated.
 * It can be used to analyze event-based process, for example in a call-center or in an accounting department.
 * <p>If the input data is a function of time, for example, population in a system or load of a process,
 * use class {@link StatisticsContinuous} instead.
 */
public class StatisticsDiscrete extends CSVDataProvider implements Serializable {

	/**
	 * Unique ID for serialization.
	 */
	private static final long serialVersionUID = 952432677804061163L;

	private static final String SUM_PREFIX = "\"Sum\";"; //$NON-NLS-1$
	private static final String DEVIATION_PREFIX = "\"Deviation\";"; //$NON-NLS-1$
	private static final String MAX_PREFIX = "\"Max\";"; //$NON-NLS-1$
	private static final String MIN_PREFIX = "\"Min\";"; //$NON-NLS-1$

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
	 * Sum of added values.
	 */
	private double sum;

	/**
	 * Sum of squares of added values.
	 */
	private double sumSquares;

	/**
	 * Student table used for mean confidence calculation.
	 */
	private static final double[][] studentTable = new double[][] {
		{1, 12.706}, {2, 4.303}, {3, 3.182},
		{4, 2.776}, {5, 2.571}, {6, 2.447}, {7, 2.365}, {8, 2.306}, {9, 2.262}, {10, 2.228},
		{11, 2.201}, {12, 2.179}, {13, 2.160}, {14, 2.145}, {15, 2.131}, {16, 2.120},
		{18, 2.103}, {20, 2.086}, {25, 2.060}, {30, 2.042}, {35, 2.030}, {40, 2.021},
		{45, 2.014}, {50, 2.008}, {60, 2.000}, {70, 1.995}, {80, 1.990}, {90, 1.987},
		{100, 1.984}
	};

	/**
	 * Responsible for updating this object.
	 */
	private DataUpdater updater;

	/**
	 * Creates a new object.
	 */
	public StatisticsDiscrete() {
		this(null);
	}

	/**
	 * Creates a new object with specified updater.
	 * @param updater object responsible for updating statistics.
	 * If null, {@link DataUpdater#NULL_UPDATER} is used.
	 */
	public StatisticsDiscrete(DataUpdater updater) {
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
	 * Returns mean of values added to the statistics.
	 * @return mean of statistics values.
	 */
	public synchronized double mean() {
		if (count == 0) {
			return 0.0;
		}
		return sum / count;
	}

	/**
	 * Returns variance of values added to the statistics.
	 * @return variance of values added to the statistics.
	 */
	public synchronized double variance() {
		if (count < 2) {
			return 0.0;
		}
		double mean = mean();
		// Sample variance with the n/(n−1) correction; clamped at 0 because rounding can make the
		// difference slightly negative.
		return Math.max(0.0, ((sumSquares / count) - (mean * mean)) * count / (count - 1));
	}

	/**
	 * Returns deviation of values added to the statistics.
	 * Deviation equals the square root of variance.
	 * @return deviation of values added to the statistics.
	 * @see #variance()
	 */
	public double deviation() {
		return Math.sqrt(variance());
	}

	/**
	 * Returns mean confidence of values added to the statistics.
	 * The 95 percents confidence interval is returned.
	 * @return mean confidence of values added to the statistics.
	 * @see #mean()
	 * @see #variance()
	 * @see #deviation()
	 */
	public synchronized double meanConfidence() {
		if (count == 0) {
			// With no values the interval is reported as 0, unlike StatisticsContinuous which
			// reports positive infinity.
			return 0.0;
		}
		/* short cut if value count less than 2 */
		if (count < 2) {
			return Double.POSITIVE_INFINITY;
		}
		/* normal distribution is approximated with Student t distribution for n > 100,
		   so the factor is set ot 1.96 for infinite series */
		double result = 1.96;
		double standardError = deviation() / Math.sqrt(count);
		final int tableLength = studentTable.length;
		for (int i = 0; i < tableLength; i++) {
			// The first row with at least count−1 degrees of freedom gives the t factor. Example:
			// count 12 gives 11 degrees of freedom, so the row for 11 gives 2.201; above 100, 1.96
			// is kept.
			if (studentTable[i][0] >= (count - 1)) {
				result = studentTable[i][1];
				break;
			}
		}
		return result * standardError;
	}

	/**
	 * Returns sum of values added to the statistics.
	 * @return sum of values added to the statistics.
	 */
	public double sum() {
		return sum;
	}

	/**
	 * Resets statistics.
	 */
	public synchronized void reset() {
		count = 0;
		min = Double.POSITIVE_INFINITY;
		max = Double.NEGATIVE_INFINITY;
		sum = 0.0;
		sumSquares = 0.0;
	}

	/**
	 * Adds specified value to the statistics.
	 * @param value to add.
	 */
	public synchronized void add(double value) {
		/* check the value for NaN */
		if (Double.isNaN(value)) {
			throw new RuntimeException(String.format(Messages.DataItem_errorInvalidValue, value));
		}
		count++;
		/* up-date statistics sum and squares */
		sum += value;
		sumSquares += (value * value);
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
	 * @see DataUpdater#update(StatisticsDiscrete)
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
	 * Sum	Double value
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
		res.append(Messages.StatisticsDiscrete_sum).append('\t').
			append(Utilities.format(sum())).append(Utils.LINE_SEPARATOR);
		return res.toString();
	}

	protected void writeToCSV(PrintWriter out, boolean addBlankLine) {
		out.print("\"Count\";"); //$NON-NLS-1$
		out.println(count());
		out.print("\"Mean\";"); //$NON-NLS-1$
		out.println(CSVUtilities.formatForCSV(mean()));
		out.print(MIN_PREFIX);
		out.println(CSVUtilities.formatForCSV(min()));
		out.print(MAX_PREFIX);
		out.println(CSVUtilities.formatForCSV(max()));
		out.print(DEVIATION_PREFIX);
		out.println(CSVUtilities.formatForCSV(deviation()));
		out.print("\"Mean confidence\";"); //$NON-NLS-1$
		out.println(CSVUtilities.formatForCSV(meanConfidence()));
		out.print(SUM_PREFIX);
		out.println(CSVUtilities.formatForCSV(sum()));
		if (addBlankLine) {
			out.println();
		}
	}

	protected String readFromCSV(LineReader in) throws Exception {
		// Read before reset() so the parsed count can be restored right after it.
		int count = CSVUtilities.getIntFromCSVFieldLine("\"Count\";", in.readLine()); //$NON-NLS-1$
		reset();
		this.count = count;
		// The mean is not read; mean() is recomputed from sum and count.
		in.readLine(); /* skip mean */
		min = CSVUtilities.getDoubleFromCSVFieldLine(MIN_PREFIX, in.readLine());
		max = CSVUtilities.getDoubleFromCSVFieldLine(MAX_PREFIX, in.readLine());
		double dev = CSVUtilities.getDoubleFromCSVFieldLine(DEVIATION_PREFIX, in.readLine());
		in.readLine(); /* skip mean confidence */
		sum = CSVUtilities.getDoubleFromCSVFieldLine(SUM_PREFIX, in.readLine());
		if (this.count == 0) {
			sumSquares = 0.0;
		} else {
			if (this.count == 1) {
				// With one value the sum is that value, so its square is the sum of squares.
				sumSquares = sum * sum;
			} else {
				double avg = mean();
				// Inverts variance(): sumSquares = (dev²·(n−1)/n + mean²)·n. Example: n 2, sum 4,
				// dev √2 gives (2·1/2 + 4)·2 = 10, matching 1² + 3².
				sumSquares = (dev * dev * (count - 1) / count + avg * avg) * count;
			}
		}
		String line = in.readLine();
		return line == null || line.length() == 0 ? null : line;
	}

}
