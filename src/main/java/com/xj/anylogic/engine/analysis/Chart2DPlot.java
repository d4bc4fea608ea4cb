/*
 * Keeps one Appearance per data set in a list parallel to the base chart's data sets, so index i
 * of appearances describes data set i. Adding appends the appearance and then the data set,
 * removal drops the appearance at the index the base class reports, and setup checks at
 * construction that both lists have the same length. The legend painter looks up the appearance by
 * index and draws its line and point markers with drawPoint. Appearance converts itself to and
 * from a CSV property map and rebuilds its transient strokes after deserialization.
 */
package com.xj.anylogic.engine.analysis;

import com.xj.anylogic.engine.Presentable;
import com.xj.anylogic.engine.internal.CSVProperties;
import com.xj.anylogic.engine.internal.CSVUtilities;
import com.xj.anylogic.engine.internal.Messages;
import com.xj.anylogic.engine.presentation.UtilitiesColor;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Base class for 2D charts that plot data sets, each drawn with its own
 * appearance.
 */
public abstract class Chart2DPlot extends Chart2D {

    private static final long serialVersionUID = 3638272481138477394L;

    /**
     * Triangle vertices relative to the point centre; drawPoint shifts these shared arrays in
     * place, so they must be back at these values whenever the lock is released.
     */
    private static final int[] triangleX = { -3, 0, 3 };

    private static final int[] triangleY = { 2, -3, 2 };

    /**
     * Parallel to dataSets: the same index addresses a data set and its drawing style, and every
     * add or remove must touch both lists.
     */
    protected List<Appearance> appearances;

    public Chart2DPlot(
            Presentable presentable,
            boolean showLegend,
            int xLeft,
            int yTop,
            int width,
            int height,
            Color frameColor,
            Color plotFrameColor,
            int leftMargin,
            int rightMargin,
            int topMargin,
            int bottomMargin,
            Color captionColor,
            Color axisColor,
            Color axisColor2,
            int gridDivisionsX,
            int gridDivisionsY,
            int precision,
            double minimumX,
            double maximumX,
            int labelMargin,
            int majorTickLength,
            Color color1,
            Color color2,
            List<DataSet> dataSets,
            List<String> seriesLabels,
            List<Appearance> appearances)
    {
        super(
                presentable,
                showLegend,
                xLeft,
                yTop,
                width,
                height,
                frameColor,
                plotFrameColor,
                leftMargin,
                rightMargin,
                topMargin,
                bottomMargin,
                captionColor,
                axisColor,
                axisColor2,
                gridDivisionsX,
                gridDivisionsY,
                precision,
                minimumX,
                maximumX,
                labelMargin,
                majorTickLength,
                color1,
                color2,
                dataSets,
                seriesLabels);
        // A null list becomes empty, so setup then succeeds only if the base class holds no data
        // sets either.
        if (appearances == null) {
            this.appearances = new ArrayList<Appearance>();
        }
        else {
            this.appearances = appearances;
        }
        // Runs after both lists are assigned and throws a RuntimeException when their sizes
        // differ.
        setup();
    }

    public Chart2DPlot(Presentable presentable, int width, int height) {
        super(presentable, width, height);
        // The appearances supplied by the presentable must match in count the data sets the base
        // constructor set up, or setup throws.
        appearances = this.presentable.getShapeChartDataPlotOptions(width, height);
        setup();
    }

    public void addDataSet(
            DataSet dataSet,
            String label,
            Color color,
            boolean drawLines,
            int interpolationType,
            float lineWidth,
            int pointStyle)
    {
        // The line width builds two strokes: stroke at that width and strokeOutside at four times
        // it, so width 1.5 gives 1.5 and 6.0.
        addDataSet(dataSet, label, new Appearance(color, drawLines, interpolationType, lineWidth, pointStyle));
    }

    public void addDataSet(DataSet dataSet, String label, Appearance appearance) {
        // Appending the appearance before the data set keeps both new entries at the same last
        // index.
        appearances.add(appearance);
        super.addDataSet(dataSet, label);
        refreshIfNotRunning();
    }

    // default appearance: linear interpolation, no points
    @Override
    public void addDataSet(DataSet data, String label) {
        addDataSet(data, label, UtilitiesColor.royalBlue, true, 1, 1.0f, 0);
    }

    public void addDataSet(DataSet data) {
        // Same defaults as the two-argument overload, labelled with the localized default data set
        // name.
        addDataSet(data, Messages.Chart_dataSet, UtilitiesColor.royalBlue, true, 1, 1.0f, 0);
    }

    public void setFixedVerticalScale(double minimumVerticalValue, double maximumVerticalValue) {
        // 1 - scale set manually
        properties.scaleTypeY = 1;
        properties.minimumY = minimumVerticalValue;
        properties.maximumY = maximumVerticalValue;
    }

    @Override
    protected int doRemove(ChartItem item) {
        // A negative index means the base class removed nothing, so the appearance list is left
        // unchanged.
        int index = super.doRemove(item);
        if (index >= 0) {
            appearances.remove(index);
        }
        return index;
    }

    public Appearance getAppearance(int index) {
        // Throws IndexOutOfBoundsException when index is outside 0..size-1.
        return appearances.get(index);
    }

    private void setup() {
        if (appearances.size() != dataSets.size()) {
            throw new RuntimeException(Messages.Chart2DPlot_errorDataSetsAndAppearancesDontMatch);
        }
    }

    // point styles: 0 - none, 1 - square, 2 - circle, 3 - triangle
    protected static void drawPoint(Graphics2D g, int xCenter, int yLeft, int pointSize) {
        // Despite its name, pointSize carries the point style code; style 0 draws nothing.
        if (pointSize == 0) {
            return;
        }
        // Square and circle fill a 4x4 box from centre-2 to centre+1, so xCenter 10 covers pixels
        // 8 to 11.
        switch (pointSize) {
        case 1:
            g.fillRect(xCenter - 2, yLeft - 2, 4, 4);
            break;
        case 2:
            g.fillOval(xCenter - 2, yLeft - 2, 4, 4);
            break;
        case 3:
            // Both shared arrays are changed in place, so concurrent callers are serialized on
            // triangleX; with xCenter 10 and yLeft 20 the drawn vertices are (7,22), (10,17),
            // (13,22), and the second loop restores the offsets.
            synchronized (triangleX) {
                // temporarily shift the shared triangle to the point position
                for (int i = 0; i < 3; i++) {
                    triangleX[i] += xCenter;
                    triangleY[i] += yLeft;
                }
                g.fillPolygon(triangleX, triangleY, 3);
                for (int i = 0; i < 3; i++) {
                    triangleX[i] -= xCenter;
                    triangleY[i] -= yLeft;
                }
            }
            break;
        default:
            break;
        }
    }

    protected static boolean isVisible(int x, int y, int maxX, int maxY) {
        // Bounds are inclusive: x equal to maxX is visible, x equal to -1 is not.
        if (x < 0 || x > maxX || y < 0 || y > maxY) {
            return false;
        }
        return true;
    }

    @Override
    protected void paintLegendIcon(Graphics2D g, int x) {
        // Here x is the data set index, not a coordinate; the icon is drawn in local coordinates
        // with its line at y 10 from x 5 to 17.
        Appearance appr = appearances.get(x);
        g.setColor(appr.color);
        int y = 10;
        if (appr.drawLine) {
            g.setStroke(appr.stroke);
            g.drawLine(5, y, 17, y);
        }
        // Two markers at x 7 and 14 sit on the line segment when both line and points are enabled.
        if (appr.pointStyle != 0) {
            drawPoint(g, 7, y, appr.pointStyle);
            drawPoint(g, 14, y, appr.pointStyle);
        }
    }

    /**
     * Drawing style of one data set. Point style codes are 0 none, 1 square, 2 circle, 3 triangle;
     * interpolation 0 is step and any other value is stored as linear.
     */
    public static class Appearance extends CSVProperties implements Serializable {
        private static final String PROP_COLOR = "Color"; //$NON-NLS-1$
        private static final String PROP_DRAWING_LINE = "Drawing line"; //$NON-NLS-1$
        private static final String PROP_LINE_WIDTH = "Line width"; //$NON-NLS-1$
        private static final String VALUE_LINEAR = "Linear"; //$NON-NLS-1$
        private static final String VALUE_STEP = "Step"; //$NON-NLS-1$
        private static final String PROP_INTERPOLATION_TYPE = "Interpolation type"; //$NON-NLS-1$
        private static final String PROP_POINT_STYLE = "Point style"; //$NON-NLS-1$
        private static final String VALUE_CIRCLE = "Circle"; //$NON-NLS-1$
        private static final String VALUE_SQUARE = "Square"; //$NON-NLS-1$
        private static final String VALUE_TRIANGLE = "Triangle"; //$NON-NLS-1$
        private static final String VALUE_NONE = "None"; //$NON-NLS-1$

        private static final long serialVersionUID = 7443426896864212118L;

        Color color;
        boolean drawLine;
        int interpolationType;
        /**
         * Strokes are transient; writeObject appends the line width and readObject rebuilds both
         * strokes from it.
         */
        transient BasicStroke stroke;
        transient BasicStroke strokeOutside;
        int pointStyle;

        public Appearance(Color color, boolean drawLine, int interpolationType, float lineWidth, int pointStyle) {
            this.color = color;
            this.drawLine = drawLine;
            this.interpolationType = interpolationType;
            this.stroke = new BasicStroke(lineWidth);
            this.strokeOutside = new BasicStroke(lineWidth * 4.0f);
            this.pointStyle = pointStyle;
        }

        @Override
        protected void load(Map<String, String> values) throws Exception {
            String v;

            v = values.get(PROP_COLOR);
            if (v == null) {
                // Each required property that is absent raises the not-found exception; nothing is
                // defaulted.
                throw createPropertyNotFoundException(PROP_COLOR);
            }
            color = CSVUtilities.parseColorFromCSV(v);

            v = values.get(PROP_DRAWING_LINE);
            if (v == null) {
                throw createPropertyNotFoundException(PROP_DRAWING_LINE);
            }
            v = CSVUtilities.removeOptionalQuoting(v);
            // Only the exact text Enabled, after quotes are removed, turns lines on; any other
            // value turns them off.
            drawLine = ("Enabled".equals(v)); //$NON-NLS-1$

            v = values.get(PROP_INTERPOLATION_TYPE);
            v = CSVUtilities.removeOptionalQuoting(v);
            // Only Step, compared ignoring case, gives 0; Linear or any other text gives 1.
            if (v == null) {
                throw createPropertyNotFoundException(PROP_INTERPOLATION_TYPE);
            }
            // 0 - step, 1 - linear
            interpolationType = VALUE_STEP.equalsIgnoreCase(v) ? 0 : 1;

            v = values.get(PROP_LINE_WIDTH);
            if (v == null) {
                throw createPropertyNotFoundException(PROP_LINE_WIDTH);
            }
            float lineWidth = (float)CSVUtilities.parseDoubleFromCSV(v);
            // Only stroke is rebuilt here; strokeOutside keeps the width set by the constructor or
            // by readObject.
            stroke = new BasicStroke(lineWidth);

            v = values.get(PROP_POINT_STYLE);
            v = CSVUtilities.removeOptionalQuoting(v);
            // Names map to codes case-insensitively; a present but unknown name also throws the
            // not-found exception.
            if (VALUE_CIRCLE.equalsIgnoreCase(v)) {
                pointStyle = 2;
            }
            else if (VALUE_SQUARE.equalsIgnoreCase(v)) {
                pointStyle = 1;
            }
            else if (VALUE_TRIANGLE.equalsIgnoreCase(v)) {
                pointStyle = 3;
            }
            else if (VALUE_NONE.equalsIgnoreCase(v)) {
                pointStyle = 0;
            }
            else {
                throw createPropertyNotFoundException(PROP_POINT_STYLE);
            }
        }

        @Override
        protected void store(Map<String, String> values) {
            // Writes the same property names that load reads, so a stored map can be loaded back.
            values.put(PROP_COLOR, CSVUtilities.formatForCSV(color));
            values.put(PROP_DRAWING_LINE, quote(drawLine ? "Enabled" : "Disabled")); //$NON-NLS-1$ //$NON-NLS-2$
            values.put(PROP_INTERPOLATION_TYPE, quote(interpolationType == 0 ? VALUE_STEP : VALUE_LINEAR));
            values.put(PROP_LINE_WIDTH, CSVUtilities.formatForCSV(stroke.getLineWidth()));

            String s;
            // Codes outside 1..3 are written as None, so loading them back yields 0.
            switch (pointStyle) {
            case 2:
                s = VALUE_CIRCLE;
                break;
            case 1:
                s = VALUE_SQUARE;
                break;
            case 3:
                s = VALUE_TRIANGLE;
                break;
            default:
                s = VALUE_NONE;
                break;
            }
            values.put(PROP_POINT_STYLE, quote(s));
        }

        private void writeObject(ObjectOutputStream out) throws IOException {
            // Non-transient fields go first and the float width after them; readObject must read
            // them back in this order.
            out.defaultWriteObject();
            out.writeFloat(stroke.getLineWidth());
        }

        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
            in.defaultReadObject();
            // Both strokes come from the one saved width, with strokeOutside at four times it as
            // in the constructor.
            float lineWidth = in.readFloat();
            stroke = new BasicStroke(lineWidth);
            strokeOutside = new BasicStroke(lineWidth * 4.0f);
        }
    }

}
