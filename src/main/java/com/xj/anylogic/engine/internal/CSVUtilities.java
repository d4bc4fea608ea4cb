/*
 * Saves an experiment's charts and CSV data providers to a semicolon-separated text file and reads
 * them back into the same fields. saveExperimentResults finds chart and provider fields by
 * reflection and writes each non-null chart, sorted by name, as a header row, a color or
 * appearance block, a blank line and its item data, then writes the providers that no chart
 * contained. loadExperimentResults reads that layout line by line: a line containing a colon
 * starts a chart block, and any other non-empty line names a provider field. A name map shared
 * during the load means an item named by several charts is built and read once. constructChartItem
 * creates objects for null fields by looking ahead in the reader, and the number and color helpers
 * keep written and parsed forms matched.
 */
package com.xj.anylogic.engine.internal;

import com.xj.anylogic.engine.Experiment;
import com.xj.anylogic.engine.Utilities;
import com.xj.anylogic.engine.analysis.BarChart;
import com.xj.anylogic.engine.analysis.Chart;
import com.xj.anylogic.engine.analysis.Chart1D;
import com.xj.anylogic.engine.analysis.Chart2DPlot;
import com.xj.anylogic.engine.analysis.ChartItem;
import com.xj.anylogic.engine.analysis.DataItem;
import com.xj.anylogic.engine.analysis.DataSet;
import com.xj.anylogic.engine.analysis.Histogram;
import com.xj.anylogic.engine.analysis.Histogram2D;
import com.xj.anylogic.engine.analysis.Histogram2DData;
import com.xj.anylogic.engine.analysis.HistogramData;
import com.xj.anylogic.engine.analysis.HistogramSimpleData;
import com.xj.anylogic.engine.analysis.HistogramSmartData;
import com.xj.anylogic.engine.analysis.PieChart;
import com.xj.anylogic.engine.analysis.Plot;
import com.xj.anylogic.engine.analysis.StackChart;
import com.xj.anylogic.engine.analysis.StatisticsContinuous;
import com.xj.anylogic.engine.analysis.StatisticsDiscrete;
import com.xj.anylogic.engine.analysis.TimeColorChart;
import com.xj.anylogic.engine.analysis.TimePlot;
import com.xj.anylogic.engine.analysis.TimeStackChart;
import com.xj.anylogic.engine.internal.presentation.progress.ProgressConsumer;

import java.awt.Color;
import java.io.File;
import java.io.FileReader;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.regex.Pattern;

/**
 * Provides methods for CSV-based serialization of XJAL objects.
 */
public class CSVUtilities
{

	/**
	 * Tokens written for NaN and the two infinities by formatForCSV. parseDoubleFromCSV recognises
	 * them only after both number formats have rejected the text, so each token must stay a string
	 * that neither format reads as a number.
	 */
	private static final String CSV_NAN = new ObfuscatedString(new long[]{-650002318969434771L, 6795532736629019446L, 5713458393130149172L}).toString();
	
	private static final String CSV_POSITIVE_INFINITY = new ObfuscatedString(new long[]{6414994533837566960L, -5641261843473505660L, -4819932179531500151L}).toString();

	private static final String CSV_NEGATIVE_INFINITY = new ObfuscatedString(new long[]{-4987143087773996912L, -7258755648677308910L, -1098367311652628239L}).toString();


	/**
	 * Plain format with at most three fractional digits; grouping is switched off below, so the
	 * pattern's comma never produces separators. It is built without an explicit locale, so its
	 * symbols come from the default locale, and writing and reading share this same instance.
	 */
	private static final DecimalFormat csvDoubleFormat;
	/**
	 * Scientific format with one integer digit and up to three fractional digits, e.g. 0.0001234
	 * is written as 1.234E-4 and 12345678901 as 1.235E10.
	 */
	private static final DecimalFormat csvDoubleFormatSci;
	static {
		csvDoubleFormat = new DecimalFormat("#,##0.###");
		csvDoubleFormat.setGroupingUsed(false);
		csvDoubleFormatSci = new DecimalFormat("0.###E0");
		csvDoubleFormatSci.setGroupingUsed(false);
	}


	/**
	 * Chooses the textual form of a number: the special tokens for infinities and NaN, scientific
	 * form for magnitudes above 9999999999 or non-zero magnitudes below 0.001, and plain form
	 * otherwise. Zero stays plain ("0") because of the value != 0 guard, which binds tighter than
	 * the || in the condition. Plain form rounds to three decimals, so 0.0012345 becomes 0.001
	 * while 0.0005 becomes 5E-4; values round-trip only to that precision.
	 */
	public static String formatForCSV(double value)
	{
		if (value == Double.NEGATIVE_INFINITY)
		  return CSV_NEGATIVE_INFINITY;
		else if (value == Double.POSITIVE_INFINITY)
		  return CSV_POSITIVE_INFINITY;
		else if (Double.isNaN(value))
			return CSV_NAN;
		else if (Math.abs(value) > 9999999999.0 || Math.abs(value) < 0.001 && value != 0)
	    return csvDoubleFormatSci.format(value);
		else
	    return csvDoubleFormat.format(value);
	}


	/**
	 * Reverses formatForCSV. The plain format is tried first and the scientific one only if that
	 * throws. DecimalFormat.parse(String) reads a leading number and throws when the text does not
	 * start with one, so non-numeric text reaches the token checks. Anything still unmatched
	 * raises an Exception carrying the text, which loadExperimentResults reports with the current
	 * line number.
	 */
	public static double parseDoubleFromCSV(String string) throws Exception
	{
		try
		{
			return csvDoubleFormat.parse(string).doubleValue();
		}
		catch (Exception e)
		{
			try {
				return csvDoubleFormatSci.parse(string).doubleValue();
			}
			catch (Exception e1) {
				// Do nothing
			}
		}

		if (CSV_NEGATIVE_INFINITY.equals(string))
			return Double.NEGATIVE_INFINITY;
		else if (CSV_POSITIVE_INFINITY.equals(string))
			return Double.POSITIVE_INFINITY;
		else if (CSV_NAN.equals(string))
			return Double.NaN;
		else
			throw new Exception(String.format(Messages.CSVUtilities_errorReadNumber, string));
	}


	/**
	 * Cell separator used on both sides; the loader splits rows with a pattern that also drops
	 * whitespace around each semicolon.
	 */
	public static final char CSV_SEPARATOR_CHAR = ';';
	public static final String CSV_SEPARATOR = ";";


	/**
	 * Writes a color as a quoted "#" plus the hex of getRGB(), which includes alpha, e.g. opaque
	 * red gives "#FFFF0000". Integer.toHexString drops leading zeros, so a color with alpha below
	 * 0x10 yields fewer than eight digits (fully transparent black gives "#0"); parseColorFromCSV
	 * accepts both.
	 */
	public static String formatForCSV(Color color)
	{
		return formatForCSV((Color) color, true);
	}
	
	/**
	 * The unquoted form is used by the save method's color rows, which wrap each value in their
	 * own quotes.
	 */
	private static String formatForCSV(Color color, boolean addQuotes)
	{
		return (addQuotes ? "\"" : "") + "#" + Integer.toHexString(color.getRGB()).toUpperCase(Locale.ENGLISH) + (addQuotes ? "\"" : "");
	}


	public static Color parseColorFromCSV(String string) throws Exception
	{
		// The value is accepted with or without surrounding quotes and with or without the leading
		// '#'.
		string = removeOptionalQuoting(string);

		if (string.startsWith("#"))
			string = string.substring(1);

		// Parsed as a long because eight hex digits with an alpha of 0x80 or more exceed int
		// range.
		long rgb = Long.parseLong(string, 16);

		// Values above Integer.MAX_VALUE are folded back to the matching negative int: FFFF0000 is
		// 4294901760, and minus 2^32 gives -65536, whose bits are 0xFFFF0000. The true flag keeps
		// the alpha byte instead of forcing the color opaque.
		return new Color((int)(rgb > Integer.MAX_VALUE ? rgb - (1L << 32) : rgb), true);
	}
	
	
	/**
	 * Writes every non-null chart field of the experiment in field-name order, then every non-null
	 * provider field that was not written as an item of one of those charts. loadExperimentResults
	 * expects exactly this block order. Progress is reported as the share of provider fields
	 * already written.
	 */
	public static void saveExperimentResults(final Experiment<?> experiment, final File file, ProgressConsumer progress) throws Exception
	{
		// When getProEditionPart() returns 0, nothing is written. The thrown RuntimeException has
		// its stack trace cut to the outermost frame, or left as is when the trace is empty.
		if (( (License) experiment.getEngine().getVMethods() ).getProEditionPart() == 0)
		{
			RuntimeException e = new RuntimeException(Messages.thisFeatureIsPro);
			StackTraceElement[] stackTrace = e.getStackTrace();
			e.setStackTrace(stackTrace.length > 0 ? new StackTraceElement[] { stackTrace[stackTrace.length - 1] } : stackTrace);
			throw e;
		}

		// The write mutex is held until the file is closed, so code synchronized on the same mutex
		// cannot change charts or providers partway through the save.
		synchronized (experiment.getMutexWrite_xjal()) 
		{
			// PrintWriter(File) creates the file or truncates an existing one; the finally block
			// closes it even when writing fails.
			PrintWriter writer = new PrintWriter(file);
			
			// Items write their own blocks through this wrapper around the same writer, so their
			// output falls in order between the rows printed here.
			PrintWriterWrapper writerWrapper = new PrintWriterWrapper(writer);
			try
			{
				Field[] fields;
				// Keyed by the provider object, so when two fields hold the same object, the name
				// of the field visited last is kept. allProviders holds the providers not yet
				// written, and its size against providersNames drives progress.
				Map<CSVDataProvider, String> providersNames = new HashMap<CSVDataProvider, String>();
				Set<CSVDataProvider> allProviders = new HashSet<CSVDataProvider>();
				// The TreeMap makes chart blocks come out sorted by field name, whatever order
				// reflection returns the fields in.
				SortedMap<String, Chart> charts = new TreeMap<String, Chart>();
				// getDeclaredFields covers only fields declared in the experiment's own class, not
				// inherited ones.
				fields = experiment.getClass().getDeclaredFields();
				for (Field field : fields) 
				{
					if (CSVDataProvider.class.isAssignableFrom(field.getType()))
					{
						// Inaccessible fields are opened for the read and restored in finally, so
						// each field is left as found even if get throws.
						boolean accessible = true;
						accessible = field.isAccessible();
						if (!accessible) {
							field.setAccessible(true);
						}
						try
						{
	            String fieldName = field.getName();
	            CSVDataProvider provider = (CSVDataProvider) field.get(experiment);
	            if (provider != null) // like a null chart, a null provider field has nothing to save
	            {
	              providersNames.put(provider, fieldName);
	              allProviders.add(provider);
	            }
						}
						finally
						{
							if (!accessible) {
								field.setAccessible(false);
							}
						}
					}
	
					if (Chart.class.isAssignableFrom(field.getType()))
					{
						boolean accessible = true;
						accessible = field.isAccessible();
						if (!accessible) {
							field.setAccessible(true);
						}
						try
						{
	            String fieldName = field.getName();
	            Chart fieldChart = (Chart) field.get(experiment);
	            if (fieldChart != null)
	              charts.put(fieldName, fieldChart);
						}
						finally
						{
							if (!accessible) {
								field.setAccessible(false);
							}
						}
					}
				}
				// Each chart is labelled with the first listed base type it is assignable to; the
				// loader matches this label against the same map's values.
				Map<Class<?>, String> allChartClasses = getAllChartClasses();
				for (Map.Entry<String, Chart> entry : charts.entrySet())
				{
					String name = entry.getKey();
					Chart chart = entry.getValue();
					
					Class<?> chartClass = null;
					Class<?> clazz = chart.getClass();
					for (Class<?> testClass : allChartClasses.keySet())
					{
						if (testClass.isAssignableFrom(clazz))
						{
							chartClass = testClass;
							break;
						}
					}
					// A chart of no listed type is skipped entirely (asserting when assertions are
					// enabled), so none of it is written.
					if (chartClass == null)
					{
						assert false;
						continue;
					}
					
					// Header row, e.g. "sales:BarChart";"Item";"revenue";"_sales_item_1". The
					// colon in the first cell is how the loader tells chart headers from provider
					// names.
					writer.print('"');
					writer.print(name);
					writer.print(':');
					writer.print(chartClass.getSimpleName());
					writer.print("\"" + CSV_SEPARATOR + "\"Item");
					for (int i = 0; i < chart.getCount(); i++)
					{
						// Items not held by any experiment field get a synthetic name from the
						// chart name and index, e.g. _sales_item_1. On load no field matches that
						// name, so a new object of the chart's data class is created.
						String itemName = providersNames.get(chart.get(i));
						if (itemName == null) 
							// => was not added via experiment's field
							itemName = '_' + name + "_item_" + i;
						writer.print("\"" + CSV_SEPARATOR + "\"");
						writer.print(itemName);						
					}
					writer.println('"');

					// A chart with no items writes only the header and one blank line; the loader
					// consumes exactly that one line when the header has two cells.
					if (chart.getCount() == 0)
					{
						writer.println();
						continue;
					}

					// One-dimensional charts, Histogram2D and TimeStackChart write a Color row: an
					// empty first cell, "Color", then each item's color in quotes, e.g.
					// ;"Color";"#FFFF0000";"#FF0000FF".
					if (chart instanceof Chart1D)
					{
						Chart1D chart1D = (Chart1D) chart;
						writer.print(CSV_SEPARATOR + "\"Color");
						for (int i = 0; i < chart.getCount(); i++)
						{
							writer.print("\"" + CSV_SEPARATOR + "\"");
							writer.print(formatForCSV(chart1D.getColor(i), false));
						}
						writer.println('"');
					}
					else if (chart instanceof TimeColorChart)
					{
						// do nothing
					}
					else if (chart instanceof Histogram2D)
					{
						Histogram2D h2d = (Histogram2D) chart;
						writer.print(CSV_SEPARATOR + "\"Color");
						for (int i = 0; i < chart.getCount(); i++)
						{
							writer.print("\"" + CSV_SEPARATOR + "\"");
							writer.print(formatForCSV(h2d.getColor(i), false));
						}
						writer.println('"');
					}
					else if (chart instanceof TimeStackChart)
					{
						TimeStackChart tsc = (TimeStackChart) chart;
						writer.print(CSV_SEPARATOR + "\"Color");
						for (int i = 0; i < chart.getCount(); i++)
						{
							writer.print("\"" + CSV_SEPARATOR + "\"");
						  writer.print(formatForCSV(tsc.getColor(i), false));
						}
						writer.println('"');
					}
					else
					{
						// The remaining charts, plots and histograms, write appearance rows. Each
						// item's appearance stores its properties in a sorted map, and the first
						// item's keys give the rows. Each row is an empty cell, the quoted key,
						// then that key's value for every item in item order, printed as stored
						// without added quotes.
						SortedMap<String, String>[] appearances = new SortedMap[chart.getCount()];
						for (int i = 0; i < chart.getCount(); i++)
							appearances[i] = new TreeMap<String, String>();
						
						if (chart instanceof Chart2DPlot)
						{
							Chart2DPlot c2dp = (Chart2DPlot) chart;
							for (int i = 0; i < chart.getCount(); i++)
							{
								((CSVProperties) c2dp.getAppearance(i)).store(appearances[i]);
							}
						}
						else if (chart instanceof Histogram)
						{
							Histogram histogram = (Histogram) chart;
							for (int i = 0; i < chart.getCount(); i++)
							{
								((CSVProperties) histogram.getAppearance(i)).store(appearances[i]);
							}
						}
						else {
							assert false;
						}
						
						// The length equals chart.getCount(), which is non-zero here because empty
						// charts returned earlier.
						if (appearances.length > 0)
						{
							for (String key : appearances[0].keySet())
							{
								writer.print(CSV_SEPARATOR + "\"");
								writer.print(key);
								writer.print('"');
								for (int i = 0; i < appearances.length; i++)
								{
									writer.print(CSV_SEPARATOR);
									writer.print(appearances[i].get(key));
								}
								writer.println();
							}
						}
					}
					

					// This blank line closes the color or appearance block; for TimeColorChart it
					// is the single line the loader skips after the header.
					writer.println();

					
					// TimePlot items are written as one merged table keyed by x, not as separate
					// blocks, and the chart's block then ends here.
					if (chart instanceof TimePlot)
					{
						// lines holds one row per distinct x: the x followed by one value per data
						// set. interpolation is created only when some row has a set without an
						// exact point at that x.
						List<double[]> lines = new ArrayList<double[]>();
						List<Boolean[]> interpolation = null;
						DataSet[] dataSets = new DataSet[chart.getCount()];
						for (int i = 0; i < chart.getCount(); i++)
						{
							DataSet dataSet = (DataSet) chart.get(i);							
							dataSets[i] = dataSet;
						  allProviders.remove(dataSet);
						  if (progress != null && !providersNames.isEmpty()) 
						    progress.setProgress(100 - (int)(allProviders.size() * 100l / providersNames.size()));
						}
						// indices[i] is the last point of set i already placed on a row; -1 means
						// none yet.
						int[] indices = new int[dataSets.length];
						Arrays.fill(indices, -1);
						// Each pass takes the smallest next x over all sets, advances every set
						// whose next point has exactly that x, then fills the row. Example with A
						// = (0,0),(2,4) and B = (1,5): at x=0, A is 0 and B is before its first
						// point. At x=1, B is 5 and A is interpolated as 0 + (1-0)*4/2 = 2. At
						// x=2, A is 4 and B is past its last point. The loop ends when no set has
						// points left.
						while (true)
						{
							double nearestX = Double.POSITIVE_INFINITY;
							double[] line = new double[dataSets.length + 1];
              Boolean[] interpolationValues = null;
							boolean foundX = false;
							for (int i = 0; i < dataSets.length; i++)
							{
								DataSet dataSet = dataSets[i];

								if (dataSet.size() > 0 && indices[i] + 1 < dataSet.size())
								{
									if (!foundX || dataSet.getX(indices[i] + 1) < nearestX)
									{
										nearestX = dataSet.getX(indices[i] + 1);
										foundX = true;
									}
								}
							}
							if (!foundX)
							{
								break;
							}
							for (int i = 0; i < dataSets.length; i++)
							{
								DataSet dataSet = dataSets[i];
								// Exact equality means sets sharing an x advance together onto one
								// row, while x values that differ only slightly give separate
								// rows.
								if (indices[i] + 1 < dataSet.size() && dataSet.getX(indices[i] + 1) == nearestX)
									indices[i]++;
							}
							line[0] = nearestX;
							for (int i = 0; i < dataSets.length; i++)
							{
								DataSet dataSet = dataSets[i];
								int index = indices[i];
								// A set with no point placed yet, including an empty set, gets a
								// null flag, which leaves its cell blank in both column blocks.
								if (index < 0)
								{
		              // The first time any set in a row needs a flag, flags for all sets start as
		              // FALSE, meaning an exact value.
		              if (interpolationValues == null)
		              {
		              	interpolationValues = new Boolean[dataSets.length];
		              	Arrays.fill(interpolationValues, Boolean.FALSE);
		              }
		              interpolationValues[i] = null;
								}
								else
								{
									if (dataSet.getX(index) == nearestX) {
										line[i + 1] = dataSet.getY(index);
									}
									else if (index < dataSet.size() - 1)
									{
		                // x falls between points index and index+1, so the value is linearly
		                // interpolated and flagged true; it then appears only in the first column
		                // block.
		                if (interpolationValues == null)
		                {
		                	interpolationValues = new Boolean[dataSets.length];
		                	Arrays.fill(interpolationValues, Boolean.FALSE);
		                }
		                interpolationValues[i] = true;
		                double dx = dataSet.getX(index + 1) - dataSet.getX(index);
		                double dy = dataSet.getY(index + 1) - dataSet.getY(index);
										line[i + 1] = dataSet.getY(index) + (nearestX - dataSet.getX(index)) * dy / dx;
									}
									else
									{
		                // x is past this set's last point, so the flag is null and the cell stays
		                // blank.
		                if (interpolationValues == null)
		                {
		                	interpolationValues = new Boolean[dataSets.length];
		                	Arrays.fill(interpolationValues, Boolean.FALSE);
		                }
		                interpolationValues[i] = null;
									}
								}
							}
							
							// The flag list is padded with nulls so its positions line up with
							// lines. Rows after the last flagged row have no entry at all; both
							// cases are written as all-exact rows.
							if (interpolationValues != null)
							{
								if (interpolation == null)
									interpolation = new ArrayList<Boolean[]>();
								while (interpolation.size() < lines.size())
									interpolation.add(null);
								interpolation.add(interpolationValues);
							}
							
							lines.add(line);
						}
						
						// Titles are written once, and a second time when any row has flags: the
						// first block shows interpolated values, the second only exact points.
						// Each data row starts with x, so the title row starts with an empty cell.
						for (int i = 0; i < chart.getCount(); i++)
						{
							String title = chart.getTitle(i);
							writer.print(CSV_SEPARATOR_CHAR);
							writer.print('"');
							writer.print(title);
							writer.print('"');
						}
						if (interpolation != null)
						{
							for (int i = 0; i < chart.getCount(); i++)
							{
								String title = chart.getTitle(i);
								writer.print(CSV_SEPARATOR_CHAR);
								writer.print('"');
								writer.print(title);
								writer.print('"');
							}
						}
						writer.println();
						for (int lineIndex = 0; lineIndex < lines.size(); lineIndex++)
						{
							double[] line = lines.get(lineIndex);
							writer.print(formatForCSV(line[0]));
							// A null here means every value in the row is an exact point.
							Boolean[] interpolationValues = interpolation == null || lineIndex >= interpolation.size() ? null : interpolation.get(lineIndex);
							for (int i = 1; i < line.length; i++)
							{
								writer.print(CSV_SEPARATOR_CHAR);
								// First block: exact and interpolated values. Only null flags,
								// outside the set's range, leave the cell empty.
								if (interpolationValues == null || interpolationValues[i - 1] != null)
								{
									writer.print(formatForCSV(line[i]));
								}
							}

							if (interpolation != null)
							{
								for (int i = 1; i < line.length; i++)
								{
									writer.print(CSV_SEPARATOR_CHAR);
									// Second block: only values flagged FALSE, that is, points
									// actually stored in the set. The loader reads this block when
									// it exists.
									if (interpolationValues == null || Boolean.FALSE.equals(interpolationValues[i - 1]))
									{
										writer.print(formatForCSV(line[i]));
									}
								}
							}

							writer.println();
						}
						writer.println();
						continue;
					}


					// One row per item, quoted title then value, e.g. "revenue";1234.5, followed
					// by a closing blank line.
					if (chart instanceof Chart1D)
					{
						for (int i = 0; i < chart.getCount(); i++)
						{
							DataItem item = (DataItem) chart.get(i);
							writer.print('"');
							writer.print(chart.getTitle(i));
							writer.print("\"" + CSV_SEPARATOR);
							writer.println(formatForCSV(item.getValue()));
							if (progress != null && !providersNames.isEmpty()) 
						    progress.setProgress(100 - (int)(allProviders.size() * 100l / providersNames.size()));
							allProviders.remove(item);
						}
						writer.println();
						continue;
					}
					
					
					// For the other chart types, each item gets a quoted title row, then the
					// item's own block from writeToCSV.
					for (int i = 0; i < chart.getCount(); i++)
					{
						ChartItem item = chart.get(i);
						writer.print('"');
						writer.print(chart.getTitle(i));
						writer.println('"');
						item.writeToCSV(writerWrapper, true);
					  allProviders.remove(item);
					  if (progress != null && !providersNames.isEmpty()) 
					    progress.setProgress(100 - (int)(allProviders.size() * 100l / providersNames.size()));
					}
				}
				
				// Providers still in allProviders were not items of any written chart, and they
				// are written after the charts in field-name order. allProviders and
				// providersNames are filled together, so the name lookup always finds an entry.
				SortedMap<String, CSVDataProvider> rest = new TreeMap<String, CSVDataProvider>();
				for (CSVDataProvider item : allProviders)
				{
					String name = providersNames.get(item);
					if (name == null)
					{
						assert false;
						continue;
					}
					rest.put(name, item);
				}

				for (Map.Entry<String, CSVDataProvider> entry : rest.entrySet())
				{
					// The name is written unquoted. A Java field name cannot contain ':', so the
					// loader treats this line as a provider name, not a chart header.
					writer.println(entry.getKey());
					CSVDataProvider item = entry.getValue();
					item.writeToCSV(writerWrapper, true);
				  allProviders.remove(item);
				  if (progress != null && !providersNames.isEmpty()) 
				    progress.setProgress(100 - (int)(allProviders.size() * 100l / providersNames.size()));
				}
				assert allProviders.isEmpty();
			}
			finally
			{
				writer.close();
			}
		}
	}


	/**
	 * Reads a file written by saveExperimentResults into the experiment. The contents of existing
	 * charts are replaced, and null fields are given new objects. Reaching the end of the file
	 * ends the load normally, and any failure is rethrown with the reader's current line number.
	 * Progress is the share of provider fields whose objects have been read.
	 */
	public static void loadExperimentResults(final Experiment<?> experiment, final File file, ProgressConsumer progress) throws Exception
	{
		// Same check as in saveExperimentResults: when getProEditionPart() returns 0, nothing is
		// read.
		if (( (License) experiment.getEngine().getVMethods() ).getProEditionPart() == 0)
		{
			RuntimeException e = new RuntimeException(Messages.thisFeatureIsPro);
			StackTraceElement[] stackTrace = e.getStackTrace();
			e.setStackTrace(stackTrace.length > 0 ? new StackTraceElement[] { stackTrace[stackTrace.length - 1] } : stackTrace);
			throw e;
		}

		// Both mutexes are held for the whole load, read before write; taking them in the same
		// order wherever both are needed avoids lock-order deadlock.
		synchronized (experiment.getMutexRead_xjal()) {
		  synchronized (experiment.getMutexWrite_xjal())
		  {
		  	CachingLineReader reader = new CachingLineReader(new FileReader(file));
		  	try
		  	{
			  	// fieldsMap keeps only chart and provider fields; totalProviders counts the
			  	// provider fields and is the denominator of the progress fraction.
			  	Field[] fields = experiment.getClass().getDeclaredFields();
			  	Map<String, CSVDataProvider> experimentItems = new HashMap<String, CSVDataProvider>();
			  	int totalProviders = 0;
			  	Map<String, Field> fieldsMap = new HashMap<String, Field>();
					for (Field field : fields)
					{
						Class<?> type = field.getType();
						boolean provider = CSVDataProvider.class.isAssignableFrom(type);
						if (Chart.class.isAssignableFrom(type) || provider)
							fieldsMap.put(field.getName(), field);
						if (provider)
							totalProviders++;
					}
					
			  	// Lookahead line: a provider's readFromCSV returns the line after its block, and
			  	// the next pass processes that line instead of reading a new one. Chart blocks
			  	// consume their own lines and reset it to null.
			  	String nextProviderLine = null;
			  	// Splits a row at each ';' and trims the spaces around it; without a limit,
			  	// String.split drops trailing empty cells.
			  	Pattern pattern = Pattern.compile("\\s*\\;\\s*");
			  	Map<Class<?>, String> allChartClasses = getAllChartClasses();
			  	// The class of object to create for items of each chart type when no experiment
			  	// field supplies one.
			  	Map<Class<?>, Class<?>> chartToDataMap = new HashMap<Class<?>, Class<?>>();
			  	
			  	{
				  	chartToDataMap.put(BarChart.class, DataItem.class);
				  	chartToDataMap.put(PieChart.class, DataItem.class);
				  	chartToDataMap.put(StackChart.class, DataItem.class);
				  	chartToDataMap.put(Plot.class, DataSet.class);
				  	chartToDataMap.put(TimePlot.class, DataSet.class);
				  	chartToDataMap.put(TimeColorChart.class, DataSet.class);
				  	chartToDataMap.put(TimeStackChart.class, DataSet.class);
				  	chartToDataMap.put(Histogram.class, HistogramData.class);
				  	chartToDataMap.put(Histogram2D.class, Histogram2DData.class);
			  	}
			  	
			  mainloop: for (;;)
			  	{
				  	if (nextProviderLine == null)
				  	{
			  			// Blank lines between blocks are skipped, and end of file is the normal
			  			// end of loading.
			  			do {
				  			nextProviderLine = reader.readLine();
				  			if (nextProviderLine == null) 
				  			{
				  				experimentItems.clear();
				  				break mainloop;
				  			}
			  			}
			  			while (nextProviderLine.length() == 0);
				  	}
				  	
				  	// A colon anywhere in the line marks a chart header, since provider names are
				  	// field names and contain no colon.
				  	if (nextProviderLine.indexOf(':') >= 0) // chart
				  	{
				  		String[] line = pattern.split(nextProviderLine);
				  		nextProviderLine = null;
				  		
				  		// Quotes are removed from every cell, so the first cell becomes name:Type.
				  		for (int i = 0; i < line.length; i++)
				  			line[i] = removeOptionalQuoting(line[i]);
				  		
				  		int colonIndex = line[0].indexOf(':');
				  		if (colonIndex < 0)
				  		{
				  			assert false;
				  			continue;
				  		}
				  		
				  		String name = line[0].substring(0, colonIndex);
				  		// The name must refer to a chart field; otherwise field is null and the
				  		// block is read but applied to nothing.
				  		Field field = fieldsMap.get(name);
				  		if (field != null && !Chart.class.isAssignableFrom(field.getType()))
				  			field = null;

				  		Chart chart = null;
				  		{
									boolean accessible = true;
									if (field != null) { 
										accessible = field.isAccessible();
										if (!accessible) {
											field.setAccessible(true);
										}
									}
				  				try
				  				{
								  	chart = field != null ? (Chart) field.get(experiment) : null;
				  				}
				  				finally
				  				{
										if (!accessible) {
											field.setAccessible(false);
										}
				  				}
				  		}

				  		// The class checked against the file's type label: the object's runtime
				  		// class, else the field's declared type, else none when the name matches
				  		// no field.
				  		Class<?> chartRawClass = chart != null ? chart.getClass() : field != null ? field.getType() : null; 
				  		// An unknown or null chart is reported with a trace line, but its block is
				  		// still parsed to keep the reader in step. An existing chart is emptied
				  		// first, so the loaded items replace the old ones.
				  		if (chart == null)
				  			Utilities.traceln(String.format(Messages.CSVUtilities_errorReadExperimentChart, name));
				  		else
				  			chart.removeAll();
				  		
				  		Class<?> chartClass = null;
				  		
				  		// The text after the colon must equal one of the labels from
				  		// getAllChartClasses, or loading fails.
				  		String shortName = line[0].substring(colonIndex + 1);
				  		for (Map.Entry<Class<?>, String> entry : allChartClasses.entrySet())
				  		{
				  			if (shortName.equals(entry.getValue()))
				  			{
				  				chartClass = entry.getKey();
				  				break;
				  			}
				  		}
				  		if (chartClass == null)
				  			throw new Exception(Messages.CSVUtilities_errorReadChartType);
				  		
				  		Class<?> dataClass = chartToDataMap.get(chartClass);
				  		
				  		// The chart in the experiment must belong to the same listed type as the
				  		// label; for example, a Plot field under a "BarChart" header is rejected.
				  		if (chartRawClass != null)
				  		{
					  		for (Class<?> clazz : allChartClasses.keySet())
					  		{
					  			if (clazz.isAssignableFrom(chartRawClass))
					  			{
					  				if (!clazz.equals(chartClass))
					  					throw new Exception(String.format(Messages.CSVUtilities_errorReadChartClassConflict, clazz.getSimpleName(), chartClass.getSimpleName()));
					  				
					  				break;
					  			}
					  		}
				  		}

				  		// The header must have at least the name and "Item" cells. Exactly two
				  		// cells means the chart had no items, so only the following blank line is
				  		// consumed.
				  		if (line.length < 2)
				  			throw new Exception(Messages.CSVUtilities_errorReadNoChartItemsDescription);

				  		if (line.length == 2)
				  		{
				  			String newLine = reader.readLine();
				  			if (newLine == null)
				  				throw newEOFException();
				  			continue;
				  		}

				  		// One slot per item column (the cells after the first two), later holding
				  		// that item's color or appearance.
				  		Object[] chartItemData = new Object[line.length - 2];
				  		
				  		
				  		if (Chart1D.class.isAssignableFrom(chartClass) || Histogram2D.class.isAssignableFrom(chartClass) || TimeStackChart.class.isAssignableFrom(chartClass))
				  		{
				  			String readLine = reader.readLine();
				  			String[] colorLine = pattern.split(readLine);
				  			
				  			// The color row must have as many cells as the header and "Color" in
				  			// its second cell; its first cell is empty because the row starts with
				  			// the separator.
				  			if (colorLine.length != line.length || !"Color".equals(removeOptionalQuoting(colorLine[1])))
				  				throw new Exception(Messages.CSVUtilities_errorReadNoColors);

				  			for (int i = 0; i < chartItemData.length; i++)
				  			{
				  				String colorValue = colorLine[i + 2];
				  				chartItemData[i] = parseColorFromCSV(colorValue); 
				  			}

				  			// Skips the blank line that ends the color row.
				  			readLine = reader.readLine();
				  			if (readLine == null)
				  				throw newEOFException();
				  		}
				  		else if (TimeColorChart.class.isAssignableFrom(chartClass))
				  		{
				  			String readLine = reader.readLine();
				  			if (readLine == null)
				  				throw newEOFException();
				  		}
				  		else 
				  		{
				  			// Appearance rows are read until a blank line, and each row adds its
				  			// key and per-item value to one map per item. A row with the wrong
				  			// cell count, an empty key cell or a key already read is rejected.
				  			for (int i = 0; i < chartItemData.length; i++)
				  			  chartItemData[i] = new TreeMap<String, String>();

				  			for (;;)
				  			{
				  				String readLine = reader.readLine();
				  				if (readLine == null)
				  					throw newEOFException();
				  				
				  				if (readLine.length() == 0)
				  					// empty row - a separator
				  					break;
				  				
				  				String[] appearanceLine = pattern.split(readLine);
				  				if (appearanceLine.length != line.length || appearanceLine[1].length() == 0
				  					  || ((Map<?, ?>) chartItemData[0]).containsKey(appearanceLine[1])
				  				)
				  					throw new Exception(Messages.CSVUtilities_errorReadNoAppearances);
				  				
				  				String key = removeOptionalQuoting(appearanceLine[1]);
				  				for (int i = 0; i < chartItemData.length; i++)
				  					((Map<String, String>) chartItemData[i]).put(key, removeOptionalQuoting(appearanceLine[i + 2]));
				  			}
				  			
				  			// Each map is loaded over a default appearance, so keys absent from
				  			// the file keep the defaults given here.
				  			for (int i = 0; i < chartItemData.length; i++)
				  			{
				  				Map<?, ?> appearanceMap = (Map<?, ?>) chartItemData[i];
				  				Object appearanceObject;
				  				if (Chart2DPlot.class.isAssignableFrom(chartClass))
				  				{
				  					appearanceObject = new Chart2DPlot.Appearance(Color.BLACK, true, 1, 1.0f, 0);
				  				}
				  				else if (Histogram.class.isAssignableFrom(chartClass))
				  				{
				  					appearanceObject = new Histogram.Appearance(Color.GREEN, Color.RED, Color.BLUE, Color.BLACK, 1.0f, Color.MAGENTA);
				  				}
				  				else
				  				{
				  					assert false;
				  					appearanceObject = null;
				  				}
				  				((CSVProperties) appearanceObject).load((Map<String, String>) appearanceMap);
				  				chartItemData[i] = appearanceObject;
				  			}
				  		}


				  		// Each item row is split at its first semicolon: the quoted title comes
				  		// before it and the value after. With no chart object the rows are only
				  		// checked, and nothing is created.
				  		if (Chart1D.class.isAssignableFrom(chartClass))
				  		{
				  			Chart1D chart1d = (Chart1D) chart;
				  			
				  			for (int i = 0; i < chartItemData.length; i++)
				  			{
				  				String typeAndValue = reader.readLine();
				  				if (typeAndValue == null)
						  			throw newEOFException();

				  				int semicolonIndex = typeAndValue.indexOf(';');
				  				if (semicolonIndex < 0)
				  					throw new Exception(Messages.CSVUtilities_errorReadNoTitleValue);
				  					
					  			if (chart1d != null)
					  			{
				  					// Reuses the item already loaded under this name, else the
				  					// field's object, else a new DataItem.
				  					DataItem dataItem = (DataItem) obtainChartItemObject(experiment, line[i + 2], dataClass, reader, experimentItems, fieldsMap);

					  				String cardTypeAndName = typeAndValue.substring(semicolonIndex + 1);
					  				dataItem.setValue(parseDoubleFromCSV(cardTypeAndName));
				  			  	chart1d.addDataItem(dataItem, removeOptionalQuoting(typeAndValue.substring(0, semicolonIndex)), (Color) chartItemData[i]);
					  			
	  			  				// Progress example: 2 of 8 provider fields read gives 25.
	  			  				if (progress != null && totalProviders > 0) 
							      	progress.setProgress((int)(experimentItems.size() * 100l / totalProviders));
					  			}
				  			}
				  			
					  		// Consumes the closing blank line of the block.
					  		String lastLine = reader.readLine();
					  		if (lastLine == null)
					  			throw newEOFException();
					  		
					  		continue;
				  		}
				  		
				  		// TimePlot block: a title row, then data rows up to a blank line, in the
				  		// layout saveExperimentResults writes.
				  		if (TimePlot.class.isAssignableFrom(chartClass))
				  		{
				  			TimePlot timePlot = (TimePlot) chart;
				  			
				  		  String headerLine = reader.readLine();
					  		if (headerLine == null)
					  			throw newEOFException();
					  		String[] headerCols = pattern.split(headerLine);
					  		// headerCols[0] is the empty x cell and cells 1..n hold the titles;
					  		// when the file has a second block, its extra titles are ignored.
					  		if (headerCols.length < chartItemData.length + 1)
					  			throw new Exception(String.format(Messages.CSVUtilities_errorReadTimePlotInsufficientData, chartItemData.length + 1));
					  		
					  		String[] titles = new String[chartItemData.length];
					  		for (int i = 0; i < titles.length; i++)
					  			titles[i] = removeOptionalQuoting(headerCols[i + 1]); 
					  		
					  		List[] columns = new List[chartItemData.length + 1];
					  			
					  		for (int i = 0; i < columns.length; i++)
					  			columns[i] = new ArrayList<String>();
					  		
					  		// count[i] counts the non-empty cells in column i and is used as the
					  		// capacity of a newly created set.
					  		int[] count = new int[chartItemData.length];
				  			Arrays.fill(count, 0);
					  		
					  		for (;;)
					  		{
					  			String dataLine = reader.readLine();
					  			if (dataLine == null)
					  				throw newEOFException();
					  			if (dataLine.length() == 0)
					  				break;
					  			
					  			String[] cols = pattern.split(dataLine, -1); // keeps trailing empty cells
					  			if (cols.length < columns.length)
					  				throw new Exception(String.format(Messages.CSVUtilities_errorReadTimePlotInsufficientData, columns.length));
					  			
					  			columns[0].add(cols[0]);
					  			// With both blocks, a row has 1 + 2n cells for n sets and colIndex
					  			// is n, so cells n+1..2n, the exact points, are read; with one
					  			// block colIndex is 0. For n = 2, the cells are 0..4, colIndex is
					  			// 2, and the values come from cells 3 and 4.
					  			int colIndex = cols.length - columns.length;
					  			for (int bi = 1; bi < columns.length; bi++)
					  			{
					  				String str = cols[colIndex + bi];
					  				if (str.length() > 0)
					  					count[bi - 1]++;
					  				columns[bi].add(str);
					  			}
					  		}

					  		// Each set is found by item name: already loaded, taken from a DataSet
					  		// field, or newly created. A field holding null receives the new set.
					  		for (int i = 0; i < chartItemData.length; i++)
					  		{
					  			String dataSetName = line[i + 2];
					  			DataSet set = (DataSet) experimentItems.get(dataSetName);
					  			if (set == null)
					  			{
					  				Field field2 = fieldsMap.get(dataSetName);
					  				if (field2 != null && !DataSet.class.isAssignableFrom(field2.getType()))
					  					field2 = null;
					  				// With neither a chart nor a matching field nothing is
					  				// created, and the column is dropped.
					  				if (chart != null || field2 != null)
					  				{
											boolean accessible = true;
											if (field2 != null) { 
												accessible = field2.isAccessible();
												if (!accessible) {
													field2.setAccessible(true);
												}
											}
						  				try
						  				{
								  			set = field2 != null ? (DataSet) field2.get(experiment) : null;
								  			if (set == null)
								  			{
							  					// The capacity is the number of non-empty cells
							  					// counted for that column, at least 1.
							  					set = new DataSet(Math.max(1, count[i]));
							  					if (field2 != null)
								  					field2.set(experiment, set);
								  			}
						  				}
						  				finally
						  				{
												if (!accessible) {
													field2.setAccessible(false);
												}
						  				}
					  				}
					  			}
					  			if (set != null)
					  			{
					  				// A set already loaded under this name, for example one shared
					  				// with another chart, is not reset or refilled; it is only
					  				// added to this plot. The first time, it is reset and given
					  				// one point per non-empty cell, so blank cells outside the
					  				// set's range add nothing.
					  				if (experimentItems.put(dataSetName, set) == null)
					  				{
					  					set.reset();
					  					
						  				List timesColumn = columns[0];
						  				List valuesColumn = columns[i + 1];
						  				for (int bi = 0; bi < valuesColumn.size(); bi++)
						  				{
						  					if (((String) valuesColumn.get(bi)).length() > 0)
						  					  set.add(parseDoubleFromCSV((String) timesColumn.get(bi)), parseDoubleFromCSV((String) valuesColumn.get(bi)));
						  				}
					  				}
					  				
					  				if (timePlot != null)
						  				timePlot.addDataSet(set, titles[i], (Chart2DPlot.Appearance) chartItemData[i]);
					  			}
					  		}
					  		
					  		if (progress != null && totalProviders > 0) 
							    progress.setProgress((int)(experimentItems.size() * 100l / totalProviders));
					  		
					  		continue;
				  		}
				  		
				  		
				  		// Item blocks for the remaining chart types: optional blank lines, the
				  		// title row, then the item's own block read by readFromCSV.
				  		for (int i = 0; i < chartItemData.length; i++)
				  		{
				  			String itemName;
				  			for (;;)
				  			{
					  			itemName = reader.readLine();
					  			if (itemName == null || itemName.length() > 0)
					  				break;
					  			// Ignore empty lines
				  			}
				  			// removeOptionalQuoting passes null through, so the end-of-file check
				  			// below still sees it.
				  			itemName = removeOptionalQuoting(itemName);
				  			
				  			if (itemName == null)
					  			throw newEOFException();

				  			// obtainChartItemObject may look ahead to build a new object;
				  			// readFromCSV then consumes the block.
				  			CSVDataProvider object = obtainChartItemObject(experiment, line[i + 2], dataClass, reader, experimentItems, fieldsMap);
				  			
				  			object.readFromCSV(reader);
				  			
				  			// An object of the wrong class for the chart is traced and skipped
				  			// after its block has been read, so the following lines stay in step.
				  			if (chart instanceof Chart1D)
				  			{
				  				Chart1D chart1d = (Chart1D) chart;
				  				if (!(object instanceof DataItem))
				  				{
				  					Utilities.traceln(String.format(Messages.CSVUtilities_errorReadDataItemRequired, String.valueOf(object)));
				  					continue;
				  				}
				  				chart1d.addDataItem((DataItem) object, itemName, Color.blue);
				  			}
				  			else if (chart instanceof Histogram)
				  			{
				  				Histogram chartHistogram = (Histogram) chart;
				  				if (object instanceof HistogramData)
				  				  chartHistogram.addHistogram((HistogramData) object, itemName, (Histogram.Appearance) chartItemData[i]);
				  				else
				  					Utilities.traceln(String.format(Messages.CSVUtilities_errorReadHistogramDataRequired, String.valueOf(object)));
				  			}
				  			else if (chart instanceof Histogram2D)
				  			{
				  				Histogram2D h2d = (Histogram2D) chart;
				  				if (!(object instanceof Histogram2DData))
				  				{
				  					Utilities.traceln(String.format(Messages.CSVUtilities_errorReadHistogram2DDataRequired, String.valueOf(object)));
				  					continue;
				  				}
				  				h2d.addHistogram2D((Histogram2DData) object, itemName, (Color) chartItemData[i]);
				  			}
				  			else
				  			{
				  				if (!(object instanceof DataSet))
				  				{
					  				Utilities.traceln(String.format(Messages.CSVUtilities_errorReadDataSetRequired, String.valueOf(object)));
					  				continue;
				  				}
				  				
				  				DataSet dataSet = (DataSet) object;
					  			if (chart instanceof Chart2DPlot)
					  		  	((Chart2DPlot) chart).addDataSet(dataSet, itemName, (Chart2DPlot.Appearance) chartItemData[i]);
					  			else if (chart instanceof TimeColorChart)
					  			  ((TimeColorChart) chart).addDataSet(dataSet, itemName);
					  			else if (chart instanceof TimeStackChart)
					  			  ((TimeStackChart) chart).addDataSet(dataSet, itemName, (Color) chartItemData[i]);
					  			else 
					  			{
					  				assert false;
				  				}
				  			}
				  			
				  			if (progress != null && totalProviders > 0) 
						      progress.setProgress((int)(experimentItems.size() * 100l / totalProviders));
				  		}
				  		continue;
				  	}
				  	
				  	// A non-header line names a provider field written after the charts; an
				  	// unknown name is traced and skipped.
				  	String name = removeOptionalQuoting(nextProviderLine);
				  	nextProviderLine = null;
				  	Field field = fieldsMap.get(name);
				  	if (field == null)
				  	{
				  		Utilities.traceln(String.format(Messages.CSVUtilities_errorReadExperimentDataItem, name));
				  		continue;
				  	}

				  	// Like the chart paths, this makes the field accessible while it is read and set.
				  	boolean accessible = field.isAccessible();
				  	if (!accessible)
				  		field.setAccessible(true);
				  	CSVDataProvider dataItem;
				  	try
				  	{
				  		// An object already in the field is reused and read into. A null field
				  		// gets an object built by constructChartItem from the declared type and
				  		// the upcoming lines.
				  		Object object = field.get(experiment);
				  		dataItem = object instanceof CSVDataProvider ? (CSVDataProvider) object : null;
				  		if (dataItem == null)
				  		{
				  			dataItem = constructChartItem(reader, field.getType());
				  			field.set(experiment, dataItem);
				  		}
				  	}
				  	finally
				  	{
				  		if (!accessible)
				  			field.setAccessible(false);
				  	}
				  	
				  	// readFromCSV's return value becomes the lookahead line for the next pass.
				  	nextProviderLine = dataItem.readFromCSV(reader);
				  	experimentItems.put(name, dataItem);
				  	
			  		if (progress != null && totalProviders > 0) 
					    progress.setProgress((int)(experimentItems.size() * 100l / totalProviders));
			  	}

		  	}
		  	catch (Exception e)
		  	{
					// The stack trace is printed and the error is rewrapped with the reader's line
					// number. A NullPointerException adds its own text because its message may be
					// null, and a NumberFormatException gets a number-parsing prefix.
					e.printStackTrace();
		  		throw new Exception(String.format(
	  				Messages.CSVUtilities_errorReadOnLine,
	  				reader.getLineNumber(),
	  				(e instanceof NullPointerException ? e.toString() + " " : (e instanceof NumberFormatException ? Messages.CSVUtilities_whenParsingNumber : "")) + e.getMessage()
  		  ));
		  	}
		  	finally
		  	{
		  		// The reader, and with it the file, is closed on every exit.
		  		reader.close();
		  	}
		  }
		}
	}


	/**
	 * Returns the object for a chart item name, creating it at most once per load. It checks the
	 * cached object first, then the value of a provider field with that name, then creates a new
	 * object of the field's declared type, or of dataClass when there is no such field. A created
	 * object is written back to a field that held null. Every result is cached, so later charts
	 * naming the item share it.
	 */
	private static CSVDataProvider obtainChartItemObject(Experiment<?> experiment, String name, Class<?> dataClass, CachingLineReader reader, Map<String, CSVDataProvider> experimentItems, Map<String, Field> fieldsMap)
			throws Exception
	{
		CSVDataProvider dataItem;
		dataItem = (CSVDataProvider) experimentItems.get(name);
  	if (dataItem == null)
  	{
  		Field field2 = fieldsMap.get(name);
  		if (field2 != null && !CSVDataProvider.class.isAssignableFrom(field2.getType()))
  			field2 = null;
  		
			boolean accessible = true;
			if (field2 != null) { 
				accessible = field2.isAccessible();
				if (!accessible) {
					field2.setAccessible(true);
				}
			}
			try
			{
		  	dataItem = field2 != null ? (CSVDataProvider) field2.get(experiment) : null;
		  	if (dataItem == null)
		  	{
		  		dataItem = constructChartItem(reader, field2 != null ? field2.getType() : dataClass);
		  		if (field2 != null) 
		  			field2.set(experiment, dataItem);
		  	}
		  }
			finally
			{
				if (!accessible) {
					field2.setAccessible(false);
				}
			}
			experimentItems.put(name, dataItem);
  	}
		return dataItem;
	}
	
	
	/**
	 * Labels for the chart base types. Each label equals the class's simple name, which
	 * saveExperimentResults writes, so save and load agree.
	 */
	private static Map<Class<?>, String> getAllChartClasses()
	{
		HashMap<Class<?>, String> allClasses = new HashMap<Class<?>, String>();
		allClasses.put(BarChart.class, "BarChart");
		allClasses.put(PieChart.class, "PieChart");
		allClasses.put(StackChart.class, "StackChart");
		allClasses.put(Plot.class, "Plot");
		allClasses.put(TimePlot.class, "TimePlot");
		allClasses.put(TimeColorChart.class, "TimeColorChart");
		allClasses.put(TimeStackChart.class, "TimeStackChart");
		allClasses.put(Histogram.class, "Histogram");
		allClasses.put(Histogram2D.class, "Histogram2D");
		return allClasses;
	}


	/**
	 * Builds the exception without throwing it; callers throw it.
	 */
	public static Exception newEOFException() {
		return new Exception(Messages.CSVUtilities_errorReadEOF);
	}
	
	/**
	 * Chooses and sizes a new provider from the declared type and the first lines of its block. A
	 * DataItem needs no lookahead. Otherwise the reader is marked with rememberLine before
	 * peeking, and forgetLine(true) runs on every exit, including exceptions.
	 */
	private static CSVDataProvider constructChartItem(CachingLineReader reader, Class<?> fieldType) throws Exception
	{
		if (DataItem.class.isAssignableFrom(fieldType))
			return new DataItem();
		
		try
		{						
			reader.rememberLine();
			String nextLine = reader.readLine();
			if (nextLine == null)
	  		throw newEOFException();
	
			// A statistics block begins with "Count"; the seventh line of the block starts with
			// "Integral" only for continuous statistics.
			if (checkAndOr(fieldType != null, fieldType != null && (StatisticsDiscrete.class.isAssignableFrom(fieldType) || StatisticsContinuous.class.isAssignableFrom(fieldType)), nextLine.startsWith("\"Count\";")))
			{
				for (int i = 0; i < 6; i++)
				{
					nextLine = reader.readLine();
					if (nextLine == null)
			  		throw newEOFException();
				}
	      if (nextLine.startsWith("\"Integral\";"))
	      	return new StatisticsContinuous();
	      return new StatisticsDiscrete();					
			}
			
			// A data set block has the header "x";"y", then one row per point up to a blank line.
			// The row count is the capacity, at least 1: three rows give DataSet(3), and an empty
			// set gives DataSet(1).
			if (checkAndOr(fieldType != null, fieldType != null && DataSet.class.isAssignableFrom(fieldType), nextLine.startsWith("\"x\";\"y\"")))
			{
				int size = 0;
				for (;;)
				{
					nextLine = reader.readLine();
					if (nextLine == null)
			  		throw newEOFException();
					if (nextLine.length() == 0)
						break;
					size++;
				}
				return new DataSet(Math.max(1, size));
			}
			
			// Histogram data block: the values range, the interval count, the percentile switch
			// and, when percentiles are enabled, the two percents (otherwise 0.1 each).
			if (checkAndOr(fieldType != null, fieldType != null && HistogramData.class.isAssignableFrom(fieldType), nextLine.startsWith("\"Values Range\";")))
			{
		    Pattern pattern = Pattern.compile("\\s*\\;\\s*");

	      boolean fixedValuesRange = "Fixed".equals(getStringFromCSVFieldLine("\"Values Range\";", nextLine));
	      int numberOfIntervals = getIntFromCSVFieldLine("\"Number Of Intervals\";", reader.readLine());
	      boolean enablePercentiles = "Enabled".equalsIgnoreCase(getStringFromCSVFieldLine("\"Percentiles\";", reader.readLine()));
	      double lowPercent = 0.1;
	      double highPercent = 0.1;
	      if (enablePercentiles)
	      {
	      	lowPercent = getDoubleFromCSVFieldLine("\"Low Percent\";", reader.readLine());
	      	highPercent = getDoubleFromCSVFieldLine("\"High Percent\";", reader.readLine());
	      }
	      
	      try
	      {
		      if (fixedValuesRange)
		      {
			      // Fixed range: after nine more lines comes the table header, and more than three
			      // cells there means extra bins. The first data row's first cell is the minimum,
			      // and the last row before the blank line gives the maximum from its second cell.
			      for (int i = 9; i > 0; i--)
		        {
		          nextLine = reader.readLine();
		          if (nextLine == null)
		            throw newEOFException();
		        }
			      String[] columns = pattern.split(reader.readLine());
			      boolean useExtraBins = columns.length > 3;
			      nextLine = reader.readLine();
		        double minDataValue = parseDoubleFromCSV(nextLine.substring(0, nextLine.indexOf(';')));
		        for (;;)
						{
		          String newLine = reader.readLine();
							if (newLine.length() == 0)
								break;
			      	nextLine = newLine;
						}
		        double maxDataValue = parseDoubleFromCSV(nextLine.substring(nextLine.indexOf(';') + 1, nextLine.indexOf(';', nextLine.indexOf(';') + 1)));
		        return new HistogramSimpleData(numberOfIntervals, minDataValue, maxDataValue, useExtraBins, enablePercentiles, lowPercent, highPercent);
		      }
	
	        // Smart range: the initial interval width follows, then nine lines, and then the table
	        // header decides extra bins.
	        double initialIntervalWidth = getDoubleFromCSVFieldLine("\"Initial Interval Width\";", reader.readLine());
		      for (int i = 9; i > 0; i--)
	        {
	          nextLine = reader.readLine();
	          if (nextLine == null)
	            throw newEOFException();
	        }
		      String[] columns = pattern.split(reader.readLine());
		      boolean useExtraBins = columns.length > 3;
	        return new HistogramSmartData(numberOfIntervals, initialIntervalWidth, useExtraBins, enablePercentiles, lowPercent, highPercent);
	      }
	      catch (NullPointerException e)
	      {
	      	// A null line from end of file fails inside split or substring and is reported as end
	      	// of file; a row missing a semicolon is reported as insufficient data.
	      	throw newEOFException();
	      }
	      catch (IndexOutOfBoundsException e)
	      {
	      	throw new Exception(Messages.CSVUtilities_errorReadHistogramDataInsufficient);
	      }
			}
			
			// 2D histogram block: the next row holds value cells after two leading cells, so their
			// count is the number of squares and cell 2 is the minimum. The following line's last
			// cell is the maximum, and the line after that starts with the latest time. Rows then
			// run to a blank line, and the last one's second cell is the earliest time.
			if (checkAndOr(fieldType != null, fieldType != null && Histogram2DData.class.isAssignableFrom(fieldType), nextLine.startsWith("\"Envelopes\";")))
			{
		    Pattern pattern = Pattern.compile("\\s*\\;\\s*");

	      try
	      {
		      String[] columns2 = pattern.split(reader.readLine());
		      int numberOfSquares = columns2.length - 2;
		      double minValue = parseDoubleFromCSV(columns2[2]);
		      nextLine = reader.readLine();
		      double maxValue = parseDoubleFromCSV(nextLine.substring(nextLine.lastIndexOf(';') + 1));
		      nextLine = reader.readLine();
	        double maxTime = parseDoubleFromCSV(nextLine.substring(0, nextLine.indexOf(';')));
		      int timeIndex = 0;
		      for (;;)
		      {
		        String newLine = reader.readLine();
		        if (newLine.length() == 0)
		          break;
		        nextLine = newLine;
		        timeIndex++;
		      }
		      // The counting also includes the below-range row, so one is subtracted to give the
		      // count of intervals between the first and last times.
		      timeIndex--;
	        double minTime = parseDoubleFromCSV(nextLine.substring(nextLine.indexOf(';') + 1, nextLine.indexOf(';', nextLine.indexOf(';') + 1)));
	        return new Histogram2DData(numberOfSquares, minValue, maxValue, timeIndex, minTime, maxTime, null);
	      }
	      catch (NullPointerException e)
	      {
	      	throw newEOFException();
	      }
	      catch (IndexOutOfBoundsException e)
	      {
	      	throw new Exception(Messages.CSVUtilities_errorReadHistogram2DDataInsufficient);
	      }
			}
			
			throw new Exception(Messages.CSVUtilities_errorReadUnrecognizedFormat);
		}
		finally
		{
			reader.forgetLine(true);
		}
	}
	
	
	/**
	 * With a known type, both conditions must agree, and an error is raised when they differ; e.g.
	 * a DataSet field whose block starts with "Count" fails at the statistics check. With an
	 * unknown type, either condition is enough.
	 */
	private static boolean checkAndOr(boolean isKnown, boolean orCondition, boolean andCondition) throws Exception
	{
		if (isKnown)
		{			
			if (orCondition != andCondition)
				throw new Exception(Messages.CSVUtilities_unrecognizedFormat);
			else
				return orCondition;
		}
		else
			return orCondition || andCondition;
	}	
	
	
	/**
	 * fieldPrefix includes the trailing separator, which is removed for the message: "\"Count\";"
	 * is reported as "Count" in quotes.
	 */
	public static void checkCSVFieldLine(String fieldPrefix, String line) throws Exception
	{
		if (!line.startsWith(fieldPrefix))
		{
			fieldPrefix = fieldPrefix.substring(0, fieldPrefix.length() - CSV_SEPARATOR.length());
			throw new Exception(String.format(
					Messages.CSVUtilities_errorReadFieldFromLine,
					fieldPrefix, line
			));
		}
	}
	
	
	public static double getDoubleFromCSVFieldLine(String fieldPrefix, String line) throws Exception
	{
		if (line == null)
  		throw newEOFException();
		checkCSVFieldLine(fieldPrefix, line);
		// The value is everything after the prefix, parsed with the same rules as other numbers.
		return parseDoubleFromCSV(line.substring(fieldPrefix.length()));
	}
	

	public static int getIntFromCSVFieldLine(String fieldPrefix, String line) throws Exception
	{
		if (line == null)
  		throw newEOFException();
		checkCSVFieldLine(fieldPrefix, line);
		// Integer.parseInt throws NumberFormatException for a bad value, which
		// loadExperimentResults reports with its number-parsing prefix.
		return Integer.parseInt(line.substring(fieldPrefix.length()));
	}
	
	
	public static String getStringFromCSVFieldLine(String fieldPrefix, String line) throws Exception
	{
		if (line == null)
  		throw newEOFException();
		checkCSVFieldLine(fieldPrefix, line);
		// One pair of quotes is stripped only when the value has at least two characters and both
		// ends are quotes, e.g. "Values Range";"Fixed" gives Fixed.
		if (line.length() >= fieldPrefix.length() + 2)
		{
			if (line.charAt(fieldPrefix.length()) == '"' && line.charAt(line.length() - 1) == '"')
			{
				return line.substring(fieldPrefix.length() + 1, line.length() - 1);
			}
			else 
				return line.substring(fieldPrefix.length());
		} else {
			return line.substring(fieldPrefix.length());
		}		
	}

	
	/**
	 * Removes any extra double quotes around the object. A null-safe method.
	 */
	public static String removeOptionalQuoting(String s)
	{
		if (s == null)
			return null;
		// Strings shorter than two characters, such as a lone quote, are returned unchanged. Two
		// quote characters become the empty string, and only one outer pair is ever removed.
		if (s.length() < 2)
			return s;
		if (s.charAt(0) == '"' && s.charAt(s.length() - 1) == '"')
	  	return s.substring(1, s.length() - 1);
		return s;
	}
	
}
