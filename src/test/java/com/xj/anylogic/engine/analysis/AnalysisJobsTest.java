package com.xj.anylogic.engine.analysis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.xj.anylogic.engine.ActiveObject;
import com.xj.anylogic.engine.Engine;
import com.xj.anylogic.engine.Experiment;
import com.xj.anylogic.engine.ExperimentSimulation;
import com.xj.anylogic.engine.internal.CSVDataProvider;
import com.xj.anylogic.engine.internal.CSVUtilities;
import com.xj.anylogic.engine.internal.LineReader;
import com.xj.anylogic.engine.internal.Messages;
import com.xj.anylogic.engine.internal.PrintWriter;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The analysis jobs, through the runtime's own classes as a model uses them: its charts are built
 * from the model's chart hooks, as generated model code builds them.
 */
class AnalysisJobsTest {

	static final Color DATA = new Color(200, 0, 0), OTHER = new Color(0, 0, 200);

	@Test
	void dataSetsKeepTheLastPointsAndItemsFollowTheModel() {
		DataSet set = new DataSet(3);
		for (int i = 1; i <= 4; i++)
			set.add(i, 10 * i);
		assertEquals(3, set.size());
		assertEquals(2, set.getX(0));
		assertEquals(40, set.getY(2));
		assertEquals(2, set.getXMin());
		assertEquals(40, set.getYMax());
		DataSet copy = new DataSet(5);
		copy.fillFrom(set);
		assertEquals(List.of(20.0, 30.0, 40.0), List.of(copy.getY(0), copy.getY(1), copy.getY(2)));

		double[] level = { 7 };
		DataSet sampled = new DataSet(10, new DataUpdater() {
			@Override
			public void update(DataSet data) {
				data.add(level[0] * 2, level[0]);
			}
		});
		sampled.update();
		level[0] = 8;
		sampled.update();
		assertEquals(16, sampled.getX(1));
		assertEquals(8, sampled.getY(1));
		DataItem item = new DataItem();
		item.setValue(3);
		assertEquals(3, item.getValue());
		assertThrows(RuntimeException.class, () -> item.setValue(Double.NaN));
	}

	@Test
	void discreteStatisticsAndTheirMeanConfidence() {
		StatisticsDiscrete stats = new StatisticsDiscrete();
		for (double v : new double[] { 2, 4, 4, 4, 5 })
			stats.add(v);
		assertEquals(5, stats.count());
		assertEquals(19, stats.sum());
		assertEquals(3.8, stats.mean(), 1e-12);
		assertEquals(2, stats.min());
		assertEquals(5, stats.max());
		assertEquals(1.2, stats.variance(), 1e-12); // (4.84 + 3 * 0.04 + 1.44) / 4
		assertEquals(Math.sqrt(1.2), stats.deviation(), 1e-12);
		assertEquals(2.776 * Math.sqrt(1.2 / 5), stats.meanConfidence(), 1e-12); // t for 4 degrees of freedom
		StatisticsDiscrete two = new StatisticsDiscrete();
		two.add(1);
		two.add(3);
		assertEquals(12.706, two.meanConfidence(), 1e-12); // t for 1 degree of freedom, a standard error of 1
	}

	@Test
	void continuousStatisticsAreWeightedByTime() {
		StatisticsContinuous stats = new StatisticsContinuous();
		stats.add(2, 0);
		stats.add(6, 1);
		stats.add(0, 4);
		assertEquals(20, stats.integral()); // 2 for a unit, 6 for 3 units
		assertEquals(5, stats.mean(), 1e-12);
		assertEquals((4 + 3 * 36) / 4.0 - 25, stats.variance(), 1e-12);
		assertEquals(20, stats.integral(6)); // 0 is held
		assertEquals(20 / 6.0, stats.mean(6), 1e-12);
		assertThrows(RuntimeException.class, () -> stats.mean(3));

		StatisticsContinuous constant = new StatisticsContinuous();
		constant.add(0.7, 0);
		constant.add(0.7, 1.3);
		assertEquals(0, constant.deviation()); // not NaN from a variance rounded below 0
	}

	@Test
	void histogramsCountTheirIntervalsAndAdjustTheirRange() {
		HistogramSimpleData simple = new HistogramSimpleData(3, 0, 1, true, false, 0, 0);
		for (double v : new double[] { -1, 0.1, 0.5, 0.6, Math.nextDown(1.0), 1 })
			simple.add(v); // the value just below max counts in the last interval
		assertEquals(1 / 6.0, simple.getPDFOutsideLow(), 1e-12);
		assertEquals(1 / 6.0, simple.getPDFOutsideHigh(), 1e-12);
		assertEquals(List.of(1 / 6.0, 2 / 6.0, 1 / 6.0), List.of(simple.getPDF(0), simple.getPDF(1), simple.getPDF(2)));
		assertEquals(List.of(2 / 6.0, 4 / 6.0, 5 / 6.0), List.of(simple.getCDF(0), simple.getCDF(1), simple.getCDF(2)));

		HistogramSmartData smart = new HistogramSmartData(10, 1, false, false, 0, 0);
		smart.add(5); // the range [0, 10) is placed around it
		assertEquals(0, smart.getLowerBound());
		smart.add(-1); // room on the right: the range moves left and keeps its width
		assertEquals(1, smart.getIntervalWidth());
		assertEquals(-4, smart.getLowerBound());
		smart.add(30); // no room: the intervals widen
		assertEquals(4, smart.getIntervalWidth());
		assertEquals(3, smart.count());
		HistogramSmartData edge = new HistogramSmartData(10, 0.1, true, false, 0, 0);
		for (double v : new double[] { 0, -0.5, 0.49999999999999994 })
			edge.add(v); // the last value rounds to the upper edge and counts in the last interval
		assertEquals(1 / 3.0, edge.getPDF(9), 1e-12);
		assertEquals(1, edge.getCDF(9), 1e-12);

		Histogram2DData columns = new Histogram2DData(6, 0.4, 7.2, 2, 0, 1, null);
		columns.add(Math.nextDown(7.2), 0.2); // in the last column
		columns.add(Math.nextDown(7.2), 0.7);
		columns.add(Math.nextDown(7.2), 3);
		columns.add(1, 0.2);
		assertEquals(3, columns.count(5));
		assertEquals(List.of(1 / 3.0, 1 / 3.0), List.of(columns.getPDF(5, 0), columns.getPDF(5, 1)));
		assertEquals(1 / 3.0, columns.getPDFOutsideHigh(5), 1e-12);
		assertEquals(1, columns.count(0));
		assertThrows(RuntimeException.class, () -> columns.setEnvelopes(new double[] { 0.5, 0.4 }));
	}

	/** A model root whose chart shapes, one per id, come from its chart hooks */
	static class Dashboard extends ActiveObject {
		static final int BAR = 1, PIE = 2, STACK = 3, PLOT = 4, TIME_PLOT = 5, TIME_STACK = 6, TIME_COLOR = 7, HISTOGRAM = 8, HISTOGRAM_2D = 9;
		final DataItem half = new DataItem(), rest = new DataItem();
		final DataSet line = new DataSet(10), levels = new DataSet(10);
		final HistogramSimpleData histogram = new HistogramSimpleData(4, 0, 4, false, false, 0, 0);
		final Histogram2DData histogram2D = new Histogram2DData(2, 0, 2, 2, 0, 2, null);

		Dashboard(Engine engine) {
			super(engine, null, null);
			half.setValue(5);
			rest.setValue(5);
			line.add(0, 0);
			line.add(10, 10);
			levels.add(0, 4);
			levels.add(10, 4);
			for (double v : new double[] { 0.5, 1.5, 1.5, 2.5, 3.5 })
				histogram.add(v);
			for (int i = 0; i < 10; i++)
				histogram2D.add(0.5, 0.5);
		}

		@Override
		public Chart.Properties getShapeChartProperties(int id, int index) {
			Chart.Properties p = new Chart.Properties();
			p.backgroundColor = Color.WHITE;
			p.picX = 10;
			p.picY = 10;
			p.picWidth = 180;
			p.picHeight = 100;
			p.barDirection = 1;
			p.relativeBarWidth = 0.8;
			p.scaleTypeY = id == TIME_STACK ? 1 : 0;
			p.maximumY = 8;
			p.maximumX = 10;
			p.showPDF = true;
			return p;
		}

		@Override
		public double getShapeWidth(int id, int index) {
			return 200;
		}

		@Override
		public double getShapeHeight(int id, int index) {
			return 120;
		}

		@Override
		public ArrayList<String> getShapeChartDataTitles(int id, int index) {
			return new ArrayList<String>(id <= STACK ? List.of("half", "rest") : List.of("data"));
		}

		@Override
		public ArrayList<DataItem> getShapeChartDataItems(int id, int index) {
			return new ArrayList<DataItem>(List.of(half, rest));
		}

		@Override
		public ArrayList<Color> getShapeChartDataColors(int id, int index) {
			return new ArrayList<Color>(id == TIME_STACK ? List.of(DATA) : List.of(DATA, OTHER));
		}

		@Override
		public ArrayList<DataSet> getShapeChartDataSets(int id, int index) {
			return new ArrayList<DataSet>(List.of(id == PLOT || id == TIME_PLOT ? line : levels));
		}

		@Override
		public ArrayList<Chart2DPlot.Appearance> getShapeChartDataPlotOptions(int id, int index) {
			return new ArrayList<Chart2DPlot.Appearance>(List.of(new Chart2DPlot.Appearance(DATA, true, 1, 5f, 0)));
		}

		@Override
		public Color getShapeChartColorFromDouble(int id, int index, double v) {
			return v == 4 ? DATA : OTHER;
		}

		@Override
		public ArrayList<HistogramData> getShapeChartHistograms(int id, int index) {
			return new ArrayList<HistogramData>(List.of(histogram));
		}

		@Override
		public ArrayList<Histogram.Appearance> getShapeChartHistogramOptions(int id, int index) {
			return new ArrayList<Histogram.Appearance>(List.of(new Histogram.Appearance(OTHER, OTHER, DATA, OTHER, 1f, OTHER)));
		}

		@Override
		public ArrayList<Histogram2DData> getShapeChartHistograms2D(int id, int index) {
			return new ArrayList<Histogram2DData>(List.of(histogram2D));
		}

		@Override
		public ArrayList<Histogram2D.Appearance> getShapeChartHistogram2DOptions(int id, int index) {
			return new ArrayList<Histogram2D.Appearance>(List.of(new Histogram2D.Appearance(DATA)));
		}
	}

	/** Draws the chart and tells the share of the chart area's pixels in about the data colour */
	static double dataShare(Chart chart) {
		chart.refresh();
		BufferedImage image = new BufferedImage(200, 120, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		chart.getJComponent().paint(g); // as Swing paints it in the model window
		g.dispose();
		int data = 0;
		for (int x = 10; x < 190; x++)
			for (int y = 10; y < 110; y++) {
				Color c = new Color(image.getRGB(x, y));
				if (Math.abs(c.getRed() - DATA.getRed()) < 40 && c.getGreen() < 60 && c.getBlue() < 60)
					data++;
			}
		return data / (180 * 100.0);
	}

	/**
	 * Each chart covers the share of its area that its data takes: the first of two equal bars, half
	 * of the pie and of the stack, the diagonal line of the plots, the level 4 of 8 of the time stack,
	 * the time colour bar of level 4, the histogram's bars (2, 4, 2 and 2 of 4 rows) and the one
	 * filled cell of the 2D histogram's four.
	 */
	@Test
	void chartsDrawTheirData() {
		Dashboard model = new Dashboard(new Engine());
		assertEquals(0.4, dataShare(new BarChart(model, Dashboard.BAR, 0)), 0.02);
		assertEquals(0.39, dataShare(new PieChart(model, Dashboard.PIE, 0)), 0.02);
		assertEquals(0.4, dataShare(new StackChart(model, Dashboard.STACK, 0)), 0.02);
		assertEquals(0.05, dataShare(new Plot(model, Dashboard.PLOT, 0)), 0.02);
		assertEquals(0.05, dataShare(new TimePlot(model, Dashboard.TIME_PLOT, 0)), 0.02);
		assertEquals(0.5, dataShare(new TimeStackChart(model, Dashboard.TIME_STACK, 0)), 0.02);
		assertEquals(0.8, dataShare(new TimeColorChart(model, Dashboard.TIME_COLOR, 0)), 0.02);
		assertEquals(0.5, dataShare(new Histogram(model, Dashboard.HISTOGRAM, 0)), 0.02);
		assertEquals(0.25, dataShare(new Histogram2D(model, Dashboard.HISTOGRAM_2D, 0)), 0.02);
	}

	public static class Results extends ExperimentSimulation<Dashboard> {
		StatisticsDiscrete waits;
		DataSet queue;

		@Override
		public Dashboard createRoot(Engine engine) {
			return new Dashboard(engine);
		}

		@Override
		public void setupRootParameters(Dashboard root, boolean loadedFromSnapshot) {
		}
	}

	/** Writes the item as the saving of results does, through the runtime's own writer */
	static String write(CSVDataProvider item) throws Exception {
		StringWriter text = new StringWriter();
		Constructor<?> wrapper = Class.forName("com.xj.anylogic.engine.internal.PrintWriterWrapper").getDeclaredConstructor(java.io.PrintWriter.class);
		wrapper.setAccessible(true);
		java.io.PrintWriter out = new java.io.PrintWriter(text);
		Method write = CSVDataProvider.class.getDeclaredMethod("writeToCSV", PrintWriter.class, boolean.class);
		write.setAccessible(true);
		write.invoke(item, wrapper.newInstance(out), true);
		out.flush();
		return text.toString();
	}

	static LineReader reader(String text) throws Exception {
		Constructor<?> reader = Class.forName("com.xj.anylogic.engine.internal.CachingLineReader").getDeclaredConstructor(java.io.Reader.class);
		reader.setAccessible(true);
		return (LineReader) reader.newInstance(new StringReader(text));
	}

	static void read(CSVDataProvider item, String text) throws Exception {
		Method read = CSVDataProvider.class.getDeclaredMethod("readFromCSV", LineReader.class);
		read.setAccessible(true);
		read.invoke(item, reader(text));
	}

	@Test
	void experimentResultsSaveAndLoadBehindTheEditionCheck() throws Exception {
		Results experiment = new Results();
		File file = File.createTempFile("results", ".csv");
		file.deleteOnExit();
		assertEquals(Messages.thisFeatureIsPro, assertThrows(RuntimeException.class, () -> CSVUtilities.saveExperimentResults(experiment, file, null)).getMessage());
		assertEquals(Messages.thisFeatureIsPro, assertThrows(RuntimeException.class, () -> CSVUtilities.loadExperimentResults(experiment, file, null)).getMessage());

		// behind the check: each item's own block, and the loading of a block into a null field
		StatisticsDiscrete constant = new StatisticsDiscrete();
		for (int i = 0; i < 3; i++)
			constant.add(5);
		Method obtain = CSVUtilities.class.getDeclaredMethod("obtainChartItemObject", Experiment.class, String.class, Class.class,
				Class.forName("com.xj.anylogic.engine.internal.CachingLineReader"), Map.class, Map.class);
		obtain.setAccessible(true);
		LineReader in = reader(write(constant));
		Map<String, Field> fields = Map.of("waits", Results.class.getDeclaredField("waits"));
		StatisticsDiscrete loaded = (StatisticsDiscrete) obtain.invoke(null, experiment, "waits", StatisticsDiscrete.class, in, new HashMap<String, CSVDataProvider>(), fields);
		assertSame(loaded, experiment.waits);
		loaded.readFromCSV(in);
		loaded.add(9); // continues from the loaded sums, as if 5, 5, 5 had been added
		constant.add(9);
		assertEquals(constant.deviation(), loaded.deviation(), 1e-12);
		assertEquals(24, loaded.sum());
		DataSet empty = (DataSet) obtain.invoke(null, experiment, "queue", DataSet.class, reader(write(new DataSet(5))), new HashMap<String, CSVDataProvider>(),
				Map.of("queue", Results.class.getDeclaredField("queue")));
		assertSame(empty, experiment.queue);

		StatisticsContinuous levels = new StatisticsContinuous();
		levels.add(2, 0);
		levels.add(6, 1);
		levels.add(0, 4);
		StatisticsContinuous levelsLoaded = new StatisticsContinuous();
		read(levelsLoaded, write(levels));
		assertEquals(levels.mean(), levelsLoaded.mean(), 1e-12);
		assertEquals(levels.deviation(), levelsLoaded.deviation(), 1e-3); // as precise as the file

		Dashboard model = new Dashboard(new Engine());
		HistogramSimpleData histogram = new HistogramSimpleData(4, 0, 4, false, false, 0, 0);
		read(histogram, write(model.histogram));
		assertEquals(model.histogram.getPDF(1), histogram.getPDF(1));
		assertEquals(model.histogram.count(), histogram.count());
		DataSet line = new DataSet(10);
		read(line, write(model.line));
		assertEquals(List.of(10.0, 10.0), List.of(line.getX(1), line.getY(1)));
	}
}
