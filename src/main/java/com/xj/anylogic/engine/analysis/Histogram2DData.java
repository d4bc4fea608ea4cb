package com.xj.anylogic.engine.analysis;

import com.xj.anylogic.engine.Utilities;
import com.xj.anylogic.engine.internal.CSVUtilities;
import com.xj.anylogic.engine.internal.LineReader;
import com.xj.anylogic.engine.internal.Messages;
import com.xj.anylogic.engine.internal.ObfuscatedString;
import com.xj.anylogic.engine.internal.PrintWriter;
import com.xj.anylogic.engine.internal.Utils;

import java.util.Arrays;
import java.util.regex.Pattern;

/**
 * Data for Histogram2D.
 */
public class Histogram2DData extends ChartItem {
	private static final long serialVersionUID = -788586858355134292L;

	private static final String CSV_FOOTER = new ObfuscatedString(new long[]{2152653032586120000L}).toString();
	
	private final int nXIntervals;
	private final int nYIntervals;
	private final double xmin;
	private final double xmax;
	private final double ymin;
	private final double ymax;
	double [] envelopes = new double[]{0.40, 0.60,0.80};  // default envelopes
	private int[] count;
	int[][] pdf;
	int[][] cdf;
	int[] pdfmax;

	private int[] pdfoutlow;
	private int[] pdfouthigh;
	private int[] cdfoutlow;
	private int[] cdfouthigh;
	private DataUpdater updater;

	/**
	 * @param nXIntervals The number of intervals into which the x-axis is divided.
	 * @param xmin The minimum possible value.
	 * @param xmax The maximum possible value.
	 * @param nYIntervals The number of intervals into which the y-axis is divided.
	 * @param ymin The minimum possible value.
	 * @param ymax The maximum possible value.
	 * @param envelopes The envelopes to show, or null for the default ones.
	 */
	public Histogram2DData(int nXIntervals, double xmin, double xmax, int nYIntervals, double ymin, double ymax, double[] envelopes) {
		this(nXIntervals, xmin, xmax, nYIntervals, ymin, ymax, envelopes, null);
	}

	/**
	 * @param nXIntervals The number of intervals into which the x-axis is divided.
	 * @param xmin The minimum possible value.
	 * @param xmax The maximum possible value.
	 * @param nYIntervals The number of intervals into which the y-axis is divided.
	 * @param ymin The minimum possible value.
	 * @param ymax The maximum possible value.
	 * @param envelopes The envelopes to show, or null for the default ones.
	 * @param updater The automatic updater.
	 */
	public Histogram2DData(int nXIntervals, double xmin, double xmax, int nYIntervals, double ymin, double ymax, double[] envelopes, DataUpdater updater) {
		if (xmin >= xmax)
			throw new RuntimeException(Messages.Histogram2DData_errorMinMaxX);
		if (ymin >= ymax)
			throw new RuntimeException(Messages.Histogram2DData_errorMinMaxY);

		this.nXIntervals = nXIntervals;
		this.nYIntervals = nYIntervals;
		this.xmin = xmin;
		this.xmax = xmax;
		this.ymin = ymin;
		this.ymax = ymax;
		this.pdf=new int [nXIntervals][nYIntervals];
		this.cdf=new int [nXIntervals][nYIntervals];
		this.pdfmax=new int [nXIntervals];
		this.pdfoutlow= new int [nXIntervals];
		this.pdfouthigh= new int [nXIntervals];
		this.cdfoutlow= new int [nXIntervals];
		this.cdfouthigh= new int [nXIntervals];
		this.count= new int [nXIntervals];
		if (envelopes != null)
			setEnvelopes(envelopes);

		this.updater = updater != null ? updater : DataUpdater.NULL_UPDATER;
	}

	public void destroyUpdater() {
		updater = DataUpdater.NULL_UPDATER;
	}

	/**
	 * Clears data.
	 */
	public synchronized void reset() {
		for (int i=0;i<nXIntervals;i++){
			Arrays.fill(pdf[i], 0);
			Arrays.fill(cdf[i], 0);
		}
		Arrays.fill(pdfmax, 0);
		Arrays.fill(pdfoutlow, 0);
		Arrays.fill(pdfouthigh, 0);
		Arrays.fill(cdfoutlow, 0);
		Arrays.fill(cdfouthigh, 0);
		Arrays.fill(count, 0);
		++version;
	}

	/**
	 * Adds a new value. Values with x outside [xmin, xmax) are ignored.
	 *
	 * @param valuex x of the new value.
	 * @param valuey y of the new value.
	 * @throws RuntimeException If y is NaN (this is not a double point number).
	 */
	public synchronized void add(double valuex, double valuey) {
		if (valuex >= xmin && valuex < xmax) {
			// x is already known to lie in [xmin, xmax), so nx falls in 0..nXIntervals-1; rounding
			// can give nXIntervals for x just below xmax, which belongs to the last interval.
			int nx = Math.min((int) (nXIntervals * (valuex - xmin) / (xmax - xmin)), nXIntervals - 1);
			int pdfat;
			if (valuey < ymin) {
				pdfoutlow[nx]++;
				pdfat=pdfoutlow[nx];
			} else if (ymax <= valuey) {
				pdfouthigh[nx]++;
				pdfat=pdfouthigh[nx];
			} else {
				// The NaN check is needed only here. NaN fails both comparisons above, so it would
				// reach this branch and be used to compute a bin index.
				if (Double.isNaN(valuey))
					throw new RuntimeException(String.format(Messages.DataItem_errorInvalidValue, valuey));
				// ymin <= y < ymax here, so ny lies in 0..nYIntervals-1 (rounding aside, as for x). For
				// example, with 4 intervals on [0,8), y=5 gives ny=2.
				int ny = Math.min((int) (nYIntervals * (valuey - ymin) / (ymax - ymin)), nYIntervals - 1);
				pdf[nx][ny]++;
				pdfat=pdf[nx][ny];
			}
			if (pdfat>pdfmax[nx])
				pdfmax[nx]=pdfat;
			// count includes the points outside the y range, so the ratios from getPDF and getCDF
			// are taken over every point in the column.
			count[nx]++;
			// The cumulative counts start from the below-range count, so the last cell plus the
			// above-range count equals count[nx]. Only column nx changed, so only it is rebuilt.
			cdfoutlow[nx]=pdfoutlow[nx];
			for (int i = 0; i < nYIntervals; i++){
				int startcdf=i==0?cdfoutlow[nx]:cdf[nx][i-1];
				cdf[nx][i] = startcdf + pdf[nx][i];
			}
			cdfouthigh[nx]= cdf[nx][nYIntervals-1] + pdfouthigh[nx];
			++version;
		}
	}

	/**
	 * Adds data from a data set.
	 *
	 * @param dataSet Data set to add.
	 */
	public synchronized void add(DataSet dataSet) {
		for (int i = 0; i < dataSet.size(); ++i)
			add(dataSet.getX(i), dataSet.getY(i));
	}

	/**
	 * Executes automatic updates.
	 */
	@Override
	public void update() {
		updater.update(this);
	}

	/**
	 * Sets parameters of the envelopes to show, specified in lowest agreement value, from 0 to 1
	 *
	 * @param envelopes the array with envelopes, strictly increasing, each from 0 to 1
	 */
	public void setEnvelopes(double[] envelopes){
		// An empty array is rejected, because the renderer divides by the number of envelopes.
		if (envelopes.length==0)
			throw new RuntimeException(Messages.Histogram2DData_errorNoEnvelopes);
		// Values must rise strictly, and the first must be at least 0 and each at most 1.
		for (int i =0; i<envelopes.length; i++)
			if (i==0&&envelopes[i]<0||i>0&&envelopes[i]<=envelopes[i-1]||envelopes[i]>1)
				throw new RuntimeException(Messages.Histogram2DData_errorIncorrectEnvelopes);
		this.envelopes=envelopes;
		++version;
	}

	/**
	 * Returns the number of intervals into which the x-axis is divided.
	 */
	public int getNumberOfXIntervals() {
		return nXIntervals;
	}

	/**
	 * Returns the number of intervals into which the y-axis is divided.
	 */
	public int getNumberOfYIntervals() {
		return nYIntervals;
	}

	/**
	 * Returns the estimate of probability density function in interval number in interval [nx,ny]
	 * @param nx x-index
	 * @param ny y-index
	 *
	 */
	public synchronized double getPDF(int nx, int ny) {
		if (count[nx]==0)
			return 0.0;
		return (double) pdf[nx][ny] / count[nx];
	}

	/**
	 * Returns cumulative density estimate value at the interval [nx,ny]
	 *
	 * @param nx x-index
	 * @param ny y-index
	 *
	 */
	public synchronized double getCDF(int nx, int ny) {
		if (count[nx]==0)
			return 0.0;
		return (double) cdf[nx][ny] / count[nx];
	}

	/**
	 * Returns the estimate of the probability of successful sampling below minYvalue at nx index
	 */
	public double getPDFOutsideLow(int nx){
		if (count[nx]==0)
			return 0.0;
		return (double) pdfoutlow[nx]/count[nx];
	}

	/**
	 * Returns the estimate of the probability of successful sampling above maxYvalue at nx index
	 */
	public double getPDFOutsideHigh(int nx){
		if (count[nx]==0)
			return 0.0;
		return (double) pdfouthigh[nx]/count[nx];
	}

	/**
	 * Returns the number of records at nx index
	 */
	public int count(int nx){
		return count[nx];
	}

	/**
	 * Returns the minimum value of X-axis.
	 */
	public double getXMin() {
		return xmin;
	}

	/**
	 * Returns the maximum value of X-axis.
	 */
	public double getXMax() {
		return xmax;
	}

	/**
	 * Returns the minimum value of Y-axis.
	 */
	public double getYMin() {
		return ymin;
	}

	/**
	 * Returns the maximum value of Y-axis.
	 */
	public double getYMax() {
		return ymax;
	}

	/**
	 * Returns the string representation of the PDF table
	 * @return the string representation of the PDF table
	 */
	@Override
	public synchronized String toString() {
		double intervalX = (getXMax() - getXMin()) / nXIntervals;
		StringBuilder sb = new StringBuilder();

		sb.append('\t').append(Messages.HistogramData_from).append('\t');
		for (int nx = 0; nx < nXIntervals; ++nx)
			sb.append(Utilities.format(getXMin() + intervalX * nx)).append('\t');
		sb.append(Utils.LINE_SEPARATOR);

		sb.append(Messages.HistogramData_from)
				.append('\t')
				.append(Messages.HistogramData_to)
				.append('\t');
		for (int nx = 0; nx < nXIntervals; ++nx)
			sb.append(Utilities.format(getXMin() + intervalX * (nx + 1))).append('\t');
		sb.append(Utils.LINE_SEPARATOR);

		double to = getYMax();

		double intervalY = (getYMax() - getYMin()) / nYIntervals;
		// Rows are written from the top y interval downwards, and each row shows its lower and
		// upper y bound.
		for (int ny = nYIntervals - 1; ny >= 0; --ny) {
			double from = to;
			to = getYMin() + intervalY * ny;

			sb.append(Utilities.format(to))
					.append('\t');
			sb.append(Utilities.format(from))
					.append('\t');

			for (int nx = 0; nx < nXIntervals; ++nx)
				sb.append(pdf[nx][ny]).append('\t');

			sb.append(Utils.LINE_SEPARATOR);
		}

		return sb.toString();
	}

	/**
	 * Internal
	 */
	@Override
	protected final void writeToCSV(PrintWriter writer, boolean keepOldData) {
		//Write envelopes
		writer.print("\"Envelopes\";");
		for (int i=0; i<envelopes.length; i++){
			writer.print(CSVUtilities.formatForCSV(envelopes[i]));
			if (i+1<envelopes.length)
				writer.print(';');
		}
		writer.println();

		//Write title of X axis
		double intervalX = (getXMax() - getXMin()) / nXIntervals;
		writer.print(";\"From\"");
		for (int nx = 0; nx < nXIntervals; ++nx) {
			writer.print(';');
			writer.print(CSVUtilities.formatForCSV(getXMin() + intervalX * nx));
		}
		writer.println();
		//Write subtitles
		writer.print("\"From\";\"To\"");
		for (int nx = 0; nx < nXIntervals; ++nx) {
			writer.print(';');
			writer.print(CSVUtilities.formatForCSV(getXMin() + intervalX * (nx + 1)));
		}
		writer.println();

		//Write above limit
		double from = getYMax();
		double to = getYMax();

		writer.print(CSVUtilities.formatForCSV(from));
		writer.print(";");
		writer.print(CSVUtilities.formatForCSV(Double.POSITIVE_INFINITY));
		for (int nx = 0; nx < nXIntervals; ++nx) {
			writer.print(';');
			writer.print(pdfouthigh[nx]);
		}
		writer.println();

		double intervalY = (getYMax() - getYMin()) / nYIntervals;
		for (int ny = nYIntervals - 1; ny >= 0; --ny) {
			from = to;
			to = getYMin() + intervalY * ny;

			writer.print(CSVUtilities.formatForCSV(to));
			writer.print(';');
			writer.print(CSVUtilities.formatForCSV(from));
			for (int nx = 0; nx < nXIntervals; ++nx) {
				writer.print(';');
				writer.print(pdf[nx][ny]);
			}
			writer.println();
		}
		
		//Write below limit
		from = Double.NEGATIVE_INFINITY;
		writer.print(CSVUtilities.formatForCSV(from));
		writer.print(";");
		writer.print(CSVUtilities.formatForCSV(to));
		for (int nx = 0; nx < nXIntervals; ++nx) {
			writer.print(';');
			writer.print(pdfoutlow[nx]);
		}
		writer.println();
		writer.println(CSV_FOOTER);
	}

	/**
	 * Internal
	 */
	@Override
	protected final String readFromCSV(LineReader reader) throws Exception {
		String line;
		line = reader.readLine();
		if (line == null)
			throw CSVUtilities.newEOFException();
		if (!line.startsWith("\"Envelopes\";"))
			throw new Exception(Messages.Histogram2DData_errorReadEnvelopes);

		// The reset comes before any rows are read, because loadPDFRow adds to count and raises
		// pdfmax and does not overwrite them.
		reset();

		Pattern splitPattern = Pattern.compile("\\s*\\;\\s*");

		String[] lineElements = splitPattern.split(line.substring("\"Envelopes\";".length()));
		double[] envelopesCSV = new double[lineElements.length];
		for (int i = 0; i < lineElements.length; ++i) {
			envelopesCSV[i] = CSVUtilities.parseDoubleFromCSV(lineElements[i]);
		}
		setEnvelopes(envelopesCSV);

		line = reader.readLine();
		if (line == null)
			throw CSVUtilities.newEOFException();
		if (!line.startsWith(";\"From\""))
			throw new Exception(Messages.Histogram2DData_errorReadInvalidTableHeader);

		line = reader.readLine();
		if (line == null)
			throw CSVUtilities.newEOFException();
		if (!line.startsWith("\"From\";\"To\""))
			throw new Exception(Messages.Histogram2DData_errorReadInvalidTableHeader);

		// The rows must be read in the same order writeToCSV writes them: above-range, then the y
		// intervals from top to bottom, then below-range.
		loadPDFRow(reader, pdfouthigh, splitPattern);

		for (int ny=nYIntervals-1; ny >= 0; --ny){
			loadPDFRow(reader, pdf, ny, splitPattern);
		}

		loadPDFRow(reader, pdfoutlow, splitPattern);

		// The cumulative arrays are not stored in the file, so they are rebuilt with the same rule
		// that add uses.
		for (int nx = 0; nx < pdf.length; ++nx){
			cdfoutlow[nx]=pdfoutlow[nx];
			for (int i = 0; i < nYIntervals; i++){
				int startcdf=i==0?cdfoutlow[nx]:cdf[nx][i-1];
				cdf[nx][i] = startcdf + pdf[nx][i];
			}
			cdfouthigh[nx]= cdf[nx][nYIntervals-1] + pdfouthigh[nx];
		}

		++version;

		String footer = reader.readLine();
		if (footer == null)
			throw CSVUtilities.newEOFException();
		// A non-empty line after the table is handed back to the caller. An empty line yields
		// null.
		if (footer.length()>0)
			return footer;
		else
			return null;
	}

	private void loadPDFRow(LineReader reader, int[] row, Pattern splitPattern) throws Exception {
		String line;
		line = reader.readLine();
		if (line == null)
			throw CSVUtilities.newEOFException();
		String[] lineElements = splitPattern.split(line);
		// The first two fields are the row's y bounds, so counts start at the third field. The row
		// needs at least one count per x interval beyond those two.
		if (lineElements.length < row.length + 2)
			throw new Exception(String.format(Messages.Histogram2DData_errorReadInsufficientData, row.length + 2));
		for (int i = 0; i < row.length; ++i) {
			int col = Integer.parseInt(lineElements[i + 2]);
			row[i]=col;
			// pdfmax counts the points outside the y range as well, the same as add does.
			if (col>pdfmax[i])
				pdfmax[i]=col;
			count[i]+=col;
		}
	}

	private void loadPDFRow(LineReader reader, int[][] pdf, int ny, Pattern splitPattern) throws Exception {
		String line;
		line = reader.readLine();
		if (line == null)
			throw CSVUtilities.newEOFException();
		String[] lineElements = splitPattern.split(line);
		if (lineElements.length < pdf.length + 2)
			throw new Exception(String.format(Messages.Histogram2DData_errorReadInsufficientData, pdf.length + 2));
		for (int i = 0; i < pdf.length; ++i) {
			int col = Integer.parseInt(lineElements[i + 2]);
			pdf[i][ny] = col;
			if (col>pdfmax[i])
				pdfmax[i]=col;
			count[i] += col;
		}
	}

}
