package com.xj.anylogic.engine.analysis;

import com.xj.anylogic.engine.Presentable;
import com.xj.anylogic.engine.internal.CSVProperties;
import com.xj.anylogic.engine.internal.CSVUtilities;
import com.xj.anylogic.engine.internal.Messages;
import com.xj.anylogic.engine.internal.presentation.UtilitiesDrawing;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Visual histogram chart.
 */

public class Histogram extends Chart {

    private static final long serialVersionUID = 7136519752178127449L;

    // list of data for all items
    private List<HistogramData> data;

    // appearance for all items
    private List<Appearance> appearances;

    // min and max values on X axis
    private double minX, maxX;

    // highest value on Y axis
    private double maxY;

    // grid manager for X axis
    private Grid gridX;

    // grid manager for Y axis
    private Grid gridY;

    // rectangle used internally
    private transient Rectangle2D.Double r = new Rectangle2D.Double();

    /**
     * Creates new Histogram chart.
     *
     * <p> The parameters of this constructor are listed below.
     *
     * @param presentable     a presentable element to which this chart belongs
     * @param showLegend      whether to show the color coded legend for all data items
     * @param picWidth        width of the chart picture
     * @param picHeight       height of the chart picture
     * @param marginLeft      left margin, pixels.
     * @param marginRight     right margin, pixels.
     * @param backgroundColor background color
     * @param borderColor     border line color
     * @param marginTop       top margin, pixels.
     * @param marginBottom    bottom margin, pixels.
     * @param titleSize       chart title font size
     * @param titleGap        gap between chart border and title, pixels.
     * @param titleColor      color for the title
     * @param axisColor       axis marks color
     * @param textColor       labels color
     * @param legendWidth     legend width, pixels
     * @param legendHeight    legend height, pixels
     * @param gridPositionX   position of labels for the vertical grid, 0 for no grid.
     * @param gridPositionY   position of labels for the horizontal grid, 0 for no grid.
     * @param gridLineColor   color of the vertical and horizontal grid lines
     * @param gridTextColor   color of the vertical and horizontal grid texts
     * @param showPDF         whether to show PDF bars
     * @param showCDF         whether to show CDF, in each data interval
     * @param showMean        whether to show mean
     * @param relativeBarWidth bar width, as a fraction of the interval width
     * @param data               list of data for all items. Filled in this constructor and afterwards
     * @param titles             list of item titles. Filled in this constructor and afterwards
     * @param appearances        appearance for all items. Filled in this constructor and afterwards
     */
    public Histogram(Presentable presentable, boolean showLegend, int picWidth, int picHeight, int marginLeft, int marginRight, Color backgroundColor, Color borderColor, int marginTop, int marginBottom, int titleSize, int titleGap, Color titleColor, Color axisColor, Color textColor,
                     int legendWidth, int legendHeight, int gridPositionX, int gridPositionY, Color gridLineColor, Color gridTextColor, boolean showPDF, boolean showCDF, boolean showMean,
                     double relativeBarWidth, List<HistogramData> data, List<String> titles, List<Appearance> appearances) {
        // create the base chart
        super(presentable, showLegend, picWidth, picHeight, marginLeft, marginRight, backgroundColor, borderColor, marginTop, marginBottom, titleSize, titleGap, titleColor, axisColor, textColor, legendWidth, legendHeight, titles);

        // save chart parameters so they can be read for configuration dialog
        this.properties.showPDF = showPDF;
        // Settings live in the shared properties object so a configuration dialog can read them
        // back.
        this.properties.showCDF = showCDF;
        this.properties.showMean = showMean;
        this.properties.relativeBarWidth = relativeBarWidth;
        this.properties.gridPositionX = gridPositionX;
        this.properties.gridPositionY = gridPositionY;
        this.properties.gridLineColor = gridLineColor;
        this.properties.gridTextColor = gridTextColor;

        // use provided lists for data and appearances
        if (data == null) {
            this.data = new ArrayList<>();
            this.appearances = new ArrayList<>();
        } else {
            // The caller's lists are used directly, not copied, so later changes by the caller
            // show up in the chart.
            this.data = data;
            this.appearances = appearances;
        }

        // set up the instance
        setup();
    }

    /**
     * Creates the chart with the histograms and their appearances provided by the presentable object.
     *
     * @param presentable a presentable object
     * @param shapeId first identifier of the chart shape
     * @param chartIndex second identifier of the chart shape
     */
    public Histogram(Presentable presentable, int shapeId, int chartIndex) {
        super(presentable, shapeId, chartIndex);
        // Data and appearances come from the presentable; setup checks that their sizes match the
        // titles.
        data = this.presentable.getShapeChartHistograms(shapeId, chartIndex);
        appearances = this.presentable.getShapeChartHistogramOptions(shapeId, chartIndex);
        setup();
    }

    /**
     * Adds a new item to be charted.
     *
     * @param data the histogram source data structure to be added
     * @param title title of the histogram
     * @param colorLowPercent color used to highlight the distribution lower percentile area
     * @param colorHighPercent color used to highlight the distribution higher percentile area
     * @param colorPDF color used to draw the base distribution PDF area
     * @param colorCDF color used to draw the distribution CDF line
     * @param strokeCDF line width of the CDF line
     * @param colorMean color used for drawing the distribution mean value.
     */
    public void addHistogram(HistogramData data, String title, Color colorLowPercent, Color colorHighPercent, Color colorPDF, Color colorCDF, float strokeCDF, Color colorMean) {
        addHistogram(data, title, new Appearance(colorLowPercent, colorHighPercent, colorPDF, colorCDF, strokeCDF, colorMean));
    }

    /**
     * Adds a new item to be charted.
     *
     * @param data source data
     * @param title title of the histogram
     * @param appearance defines appearance of the histogram
     */
    public void addHistogram(HistogramData data, String title, Histogram.Appearance appearance) {
        // The three lists are parallel by index; all must grow together or setup-style size rules
        // break for later lookups.
        this.data.add(data);
        this.titles.add(title);
        this.appearances.add(appearance);
        addLegendItem(title);
        refreshIfNotRunning();
    }

    /**
     * @see Chart#doRemove(ChartItem)
     */
    @Override
    protected int doRemove(ChartItem item) {
        int i = super.doRemove(item);
        if (i >= 0) {
            // Keeps appearances aligned with data and titles after the base chart removes its item
            // at index i.
            appearances.remove(i);
        }
        return i;
    }

    public Appearance getAppearance(int index) {
        return appearances.get(index);
    }

    /**
     * Refreshes the content of the plot synchronously.
     */
    @Override
    public void refresh() {
        // find minimum and maximum X values to plot
        minX = Double.POSITIVE_INFINITY;
        // Start at opposite infinities so the first histogram sets both bounds; with no data they
        // stay infinite and setDataRange resets the grid.
        maxX = Double.NEGATIVE_INFINITY;

        // find highest value on Y axis
        maxY = 0;

        // compute min and max
        for (HistogramData data : data) {
            if (data.getXMin() < minX) {
                minX = data.getXMin();
            }
            if (data.getXMax() > maxX) {
                maxX = data.getXMax();
            }
            if (data.getMaxPDF() > maxY) {
                maxY = data.getMaxPDF();
            }
        }

        // convert to percent
        maxY *= 100;

        // adjust the X range using the grid object
        if (gridX != null) {
            gridX.setDataRange(minX, maxX);
        }

        // adjust the Y range using the grid object
        if (gridY != null) {
            // The Y range is 0..max percent; drawing divides by 100 again to get back to
            // fractions.
            gridY.setDataRange(0, maxY);
        }

        // refresh the base chart
        super.refresh();
    }

    /**
     * Sets up the instance. Called from the constructors.
     */
    private void setup() {
        for (HistogramData xyData : data) {
            if (xyData == null) {
                // Null items are rejected up front since drawing and legend code dereference every
                // item.
                throw new RuntimeException(Messages.Histogram_errorNullDataAdded);
            }
        }

        if (titles.size() != data.size() || appearances.size() != data.size()) {
            throw new RuntimeException(Messages.Histogram_errorDataTitlesAndAppearancesDontMatch);
        }

        // set items of the base chart
        this.items = data;

        // create the grid objects
        if (properties.gridPositionX != 0) {
            // Direction 3 gives vertical lines for the X axis with no flip; the range is widened
            // to whole steps.
            gridX = new Grid(3, false, false, properties.gridPositionX,
                    UtilitiesDrawing.getDefaultFont(),
                    properties.gridLineColor,
                    properties.gridTextColor,
                    true);
            // Uses picture size until the first paint supplies the real chart area size.
            gridX.setScreenSize(properties.picWidth, properties.picHeight);
        }

        if (properties.gridPositionY != 0) {
            // Direction 4 gives horizontal lines for Y with 0 at the bottom.
            gridY = new Grid(4, false, false, properties.gridPositionY,
                    UtilitiesDrawing.getDefaultFont(),
                    properties.gridLineColor,
                    properties.gridTextColor,
                    true);
            gridY.setScreenSize(properties.picWidth, properties.picHeight);
            // Whole-number percents with a literal % sign, e.g. 25 → "25%".
            gridY.setFormatPattern("#0'%'");
        }

        for (int i = 0; i < data.size(); i++) {
            this.addLegendItem(titles.get(i));
        }
    }

    /**
     * @see Chart#paintChartArea(Graphics2D, int, int)
     */
    @Override
    protected void paintChartArea(Graphics2D g, int width, int height) {

        super.paintChartArea(g, width, height);

        // adjust grids to the chart size, if not disabled
        if (gridX != null) {
            // Size is reapplied on every paint; Grid only recalculates when it actually changed.
            gridX.setScreenSize(width, height);
        }

        if (gridY != null) {
            gridY.setScreenSize(width, height);
        }

        // paint all data items
        if (data.size() > 0) {

            // set clipping to chart area
            g.setClip(0, 0, width, height);

            // obtain information on min and max values for axes
            double customMinX = gridX == null ? minX : gridX.getMin();
            double customMaxX = gridX == null ? maxX : gridX.getMax();
            // Back from percent to fraction so it can scale PDF values directly.
            double customMaxY = (gridY == null ? maxY : gridY.getMax()) / 100;

            // draw histograms in normal order
            if (!someItemsSelected()) {
                // draw all items normally
                for (int i = 0; i < data.size(); i++) {
                    drawHistogram(g, i, false, customMinX, customMaxX, customMaxY, width, height);
                }
            } else {
                // draw dimmed unselected items first
                for (int i = 0; i < data.size(); i++) {
                    if (!isItemSelected(i)) {
                        drawHistogram(g, i, true, customMinX, customMaxX, customMaxY, width, height);
                    }
                }

                // draw regular selected items on top
                for (int i = 0; i < data.size(); i++) {
                    if (isItemSelected(i)) {
                        drawHistogram(g, i, false, customMinX, customMaxX, customMaxY, width, height);
                    }
                }
            }

            // reset clipping
            g.setClip(null);
        }

        // draw grid lines (over the data items)
        if (gridX != null) {
            gridX.draw(g);
        }

        if (gridY != null) {
            gridY.draw(g);
        }
    }

    /**
     * Draws one histogram, with data and appearance of a specified item.
     */
    private void drawHistogram(Graphics2D g, int i, boolean dimmed, double customMinX, double customMaxX, double customMaxY, int width, int height) {

        HistogramData data = this.data.get(i);
        Appearance appearance = appearances.get(i);

        // nothing to draw
        if (data.count() == 0) {
            return;
        }

        // calculate horizontal pixels for drawing
        final int startBar = data.firstIntervalToDraw();
        final int endBar = startBar + data.noOfIntervalsToDraw();

        // Maps the histogram start to pixels; e.g. axis 0..100, data starting at 20, width 400 →
        // x0 = 80.
        double x0 = (data.getXMin() - customMinX) / (customMaxX - customMinX) * width;
        double w = (data.getXMax() - data.getXMin()) / (customMaxX - customMinX) * width;
        // db is the pixel width of one interval and wb the bar width inside it; dl centres the
        // bar, e.g. db 20 and relative width 0.8 → wb 16, dl 2.
        double db = w / data.noOfIntervalsToDraw();
        double wb = db * properties.relativeBarWidth;
        double dl = (db - wb) / 2;

        //
        // draw density
        //
        if (properties.showPDF) {
            for (int j = startBar; j < endBar; j++) {
                int x = (int) (x0 + (j - startBar) * db + dl);
                double d = data.getPDF(j) / customMaxY * height;
                drawPDFBar(g, data, appearance, j, x, wb, d, dimmed, height);
            }
        }

        //
        // draw distribution
        //
        if (data.calcCDF && properties.showCDF) {
            g.setColor(dimmed ? colorDimFill : appearance.colorCDF);
            g.setStroke(appearance.strokeCDF);

            for (int j = startBar; j < endBar; j++) {
                int x1 = (int) (x0 + (j - startBar) * db);
                // The first interval starts at CDF 0; y is flipped so higher CDF is higher on
                // screen, and the CDF always spans the full height.
                double cdf1 = 1 - (j == startBar ? 0 : data.getCDF(j - 1));
                int y1 = (int) (height * cdf1);

                // Truncating db can leave a gap or overlap of up to a pixel between segments.
                int x2 = x1 + (int) db;
                double cdf2 = 1 - data.getCDF(j);
                int y2 = (int) (height * cdf2);

                g.drawLine(x1, y1, x2, y2);
            }
        }

        // draw mean
        if (properties.showMean) {
            // Mean placed by its fraction of the data span, e.g. xmin 0, xmax 10, mean 2.5 → a
            // quarter of w past x0.
            int x1 = (int) (x0 + (data.mean() - data.getXMin()) / (data.getXMax() - data.getXMin()) * w);
            g.setColor(dimmed ? colorDimFill : appearance.colorMean);
            g.setStroke(appearance.strokeCDF);
            g.drawLine(x1, 0, x1, height);
        }
    }

    /**
     * Draws one bar of PDF histogram.
     */
    private void drawPDFBar(Graphics2D g, HistogramData data, Histogram.Appearance appearance, int j, double x, double w, double d, boolean dimmed, int height) {

        // Percentile colouring needs both CDF and percentiles; dimmed bars always use the plain
        // dim fill.
        if ((!dimmed) && data.calcCDF && data.calcPercentiles) {
            if (j < data.ilowpercent) {
                g.setColor(appearance.colorLowPercent);

            } else if (j == data.ilowpercent) {
                // The interval holding the low percentile is split in half, low colour left, the
                // rest right.
                double xwidth = w / 2;

                g.setColor(appearance.colorLowPercent);
                r.setFrame(x, height - d, xwidth, d);
                g.fill(r);

                // If both percentiles fall in the same interval, its right half takes the high
                // colour.
                if (j == data.ihighpercent) {
                    g.setColor(appearance.colorHighPercent);
                } else {
                    g.setColor(appearance.colorPDF);
                }

                r.setFrame(x + xwidth, height - d, xwidth, d);
                g.fill(r);

                return;

            } else if ((data.ilowpercent < j) && (j < data.ihighpercent)) {
                g.setColor(appearance.colorPDF);

            } else if (j == data.ihighpercent) {
                double xwidth = w / 2;

                g.setColor(appearance.colorPDF);
                r.setFrame(x, height - d, xwidth, d);
                g.fill(r);

                g.setColor(appearance.colorHighPercent);
                r.setFrame(x + xwidth, height - d, xwidth, d);
                g.fill(r);

                return;

            } else {
                g.setColor(appearance.colorHighPercent);
            }

        } else {
            // dimmed, or CDF or percentiles are not calculated
            g.setColor(dimmed ? colorDimFill : appearance.colorPDF);
        }

        // Bars grow up from the bottom: top edge at height - d.
        r.setFrame(x, height - d, w, d);
        g.fill(r);
        // Dimmed bars get an outline so overlapping dimmed histograms stay distinguishable.
        if (dimmed) {
            g.setColor(colorDimBorder);
            g.setStroke(UtilitiesDrawing.getDefaultStroke());
            g.draw(r);
        }
    }

    /**
     * Paints legend icon for one histogram data item.
     */
    @Override
    protected void paintLegendIcon(Graphics2D g, int i) {
        HistogramData h = data.get(i);
        Appearance a = appearances.get(i);

        // draw PDF bars
        g.setColor(h.calcCDF && h.calcPercentiles ? a.colorLowPercent : a.colorPDF);
        g.fillRect(5, 10, 2, 4);

        g.setColor(a.colorPDF);
        g.fillRect(7, 7, 2, 7);
        g.fillRect(9, 5, 2, 9);
        g.fillRect(11, 6, 2, 8);
        g.fillRect(13, 8, 2, 6);

        g.setColor(h.calcCDF && h.calcPercentiles ? a.colorHighPercent : a.colorPDF);
        g.fillRect(15, 10, 2, 4);
    }

    /**
     * Sets non-serializable parameters to their initial values.
     */
    private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
        ois.defaultReadObject();
        // The rectangle is transient, so it is rebuilt after deserialization to avoid a null in
        // drawPDFBar.
        r = new Rectangle2D.Double();
    }

    /**
     * An object that incapsulates chart item appearance attributes
     */
    public static class Appearance extends CSVProperties implements Serializable {

        private static final long serialVersionUID = 1284306480267868680L;

        private static final String PROP_LOW_PERCENT_COLOR = "Low percent color";
        private static final String PROP_HIGH_PERCENT_COLOR = "High percent color";
        private static final String PROP_PDF_COLOR = "PDF color";
        private static final String PROP_CDF_COLOR = "CDF color";
        private static final String PROP_CDF_LINE_WIDTH = "CDF line width";
        private static final String PROP_MEAN_COLOR = "Mean color";

        /**
         * Color used to draw the lower percentile area.
         */
        Color colorLowPercent;

        /**
         * Color used to highlight the upper percentile area.
         */
        Color colorHighPercent;

        /**
         * Color used to draw distribution PDF area.
         */
        Color colorPDF;

        /**
         * Color used to draw distribution CDF line.
         */
        Color colorCDF;

        /**
         * Stroke of the CDF and mean lines.
         */
        transient BasicStroke strokeCDF;

        /**
         * Color used to highlight distribution mean value.
         */
        Color colorMean;

        /**
         * Constructs the appearance for one histogram item.
         *
         * @param colorLowPercent {@link #colorLowPercent}
         * @param colorHighPercent {@link #colorHighPercent}
         * @param colorPDF {@link #colorPDF}
         * @param colorCDF {@link #colorCDF}
         * @param strokeCDF line width of {@link #strokeCDF}
         * @param colorMean {@link #colorMean}
         */
        public Appearance(Color colorLowPercent, Color colorHighPercent, Color colorPDF, Color colorCDF, float strokeCDF, Color colorMean) {
            this.colorLowPercent = colorLowPercent;
            this.colorHighPercent = colorHighPercent;
            this.colorPDF = colorPDF;
            this.colorCDF = colorCDF;
            // Only the width is given; the stroke uses BasicStroke defaults otherwise.
            this.strokeCDF = new BasicStroke(strokeCDF);
            this.colorMean = colorMean;
        }

        /**
         * @see com.xj.anylogic.engine.internal.CSVProperties#store(java.util.Map)
         */
        @Override
        protected void store(Map<String, String> p_properties) {
            p_properties.put(PROP_LOW_PERCENT_COLOR, CSVUtilities.formatForCSV(colorLowPercent));
            p_properties.put(PROP_HIGH_PERCENT_COLOR, CSVUtilities.formatForCSV(colorHighPercent));
            p_properties.put(PROP_PDF_COLOR, CSVUtilities.formatForCSV(colorPDF));
            p_properties.put(PROP_CDF_COLOR, CSVUtilities.formatForCSV(colorCDF));
            // Only the line width is stored, so other stroke settings are not kept through CSV.
            p_properties.put(PROP_CDF_LINE_WIDTH, CSVUtilities.formatForCSV(strokeCDF.getLineWidth()));
            p_properties.put(PROP_MEAN_COLOR, CSVUtilities.formatForCSV(colorMean));
        }

        /**
         * @see com.xj.anylogic.engine.internal.CSVProperties#load(java.util.Map)
         */
        @Override
        protected void load(Map<String, String> p_properties) throws Exception {
            // Each property is required; a missing key throws rather than leaving a null colour or
            // stroke.
            String s;
            s = p_properties.get(PROP_LOW_PERCENT_COLOR);
            if (s == null) {
                throw createPropertyNotFoundException(PROP_LOW_PERCENT_COLOR);
            }
            colorLowPercent = CSVUtilities.parseColorFromCSV(s);

            s = p_properties.get(PROP_HIGH_PERCENT_COLOR);
            if (s == null) {
                throw createPropertyNotFoundException(PROP_HIGH_PERCENT_COLOR);
            }
            colorHighPercent = CSVUtilities.parseColorFromCSV(s);

            s = p_properties.get(PROP_PDF_COLOR);
            if (s == null) {
                throw createPropertyNotFoundException(PROP_PDF_COLOR);
            }
            colorPDF = CSVUtilities.parseColorFromCSV(s);

            s = p_properties.get(PROP_CDF_COLOR);
            if (s == null) {
                throw createPropertyNotFoundException(PROP_CDF_COLOR);
            }
            colorCDF = CSVUtilities.parseColorFromCSV(s);

            s = p_properties.get(PROP_CDF_LINE_WIDTH);
            if (s == null) {
                throw createPropertyNotFoundException(PROP_CDF_LINE_WIDTH);
            }
            strokeCDF = new BasicStroke((float) CSVUtilities.parseDoubleFromCSV(s));

            s = p_properties.get(PROP_MEAN_COLOR);
            if (s == null) {
                throw createPropertyNotFoundException(PROP_MEAN_COLOR);
            }
            colorMean = CSVUtilities.parseColorFromCSV(s);
        }

        /**
         * Saves the instance to an output stream.
         */
        private void writeObject(ObjectOutputStream oos) throws IOException {
            oos.defaultWriteObject();
            // BasicStroke is not serializable, so only its width is written after the default
            // fields; readObject must read it back in the same order.
            oos.writeFloat(strokeCDF.getLineWidth());
        }

        /**
         * Reads the instance from a serialized form. {@link #strokeCDF} is restored.
         */
        private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
            ois.defaultReadObject();
            // Rebuilds the transient stroke from the float written last by writeObject.
            this.strokeCDF = new BasicStroke(ois.readFloat());
        }
    }
}
