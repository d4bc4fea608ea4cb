package com.xj.anylogic.engine.analysis;

import com.xj.anylogic.engine.Presentable;
import com.xj.anylogic.engine.Utilities;
import com.xj.anylogic.engine.internal.Messages;
import com.xj.anylogic.engine.internal.presentation.UtilitiesDrawing;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * Horizontal broken line time chart with color representing separate variable
 */
public class TimeColorChart extends Chart2D {

	private static final long serialVersionUID = -1945226205240078170L;

	// Current diagram minimum in t (maximum is minT + maximumX)
	private double minT;

	// Grid for t axis
	private Grid gridT;

	// Mapping from double to color
	private ColorMap colorMap;

	public static abstract class ColorMap implements Serializable{
		   private static final long serialVersionUID = -2279736616773309803L;

			/**
			 * Returns a color corresponding to the value z
			 */
		   abstract public Color colorFromDouble(double z);
	   }

	/** 
	 * Internally used constructor for the chart
	 */
	public TimeColorChart(Presentable owner, boolean showLegend, int x, int y, int width, int height, 
			Color backColor, Color borderColor, 
			int marginLeft, int marginTop, int marginRight, int marginBottom, 
			Color legendBackColor, Color legendBorderColor, Color legendTextColor, int legendPosition, int legendCellSize,
			double maximumX, String dateFormatPattern, double barWidth, int gridPositionX,
			Color gridLineColor, Color gridTextColor, List<DataSet> dataSets, List<String> names, ColorMap colorMap) {
		super(owner, showLegend, x, y, width, height, backColor, borderColor, marginLeft, marginTop, marginRight, marginBottom,
				legendBackColor, legendBorderColor, legendTextColor, legendPosition, legendCellSize, 0, 0, 0, gridPositionX, 0,
				gridLineColor, gridTextColor, dataSets, names);
		properties.maximumX = maximumX;
		properties.relativeBarWidth = barWidth;
		properties.dateFormatPattern = dateFormatPattern;
		this.colorMap = colorMap;
		setup();
	}

	/**
	 * Creates an empty TimeColorChart of specified size.
	 * To add content to it e.g. in the main method call chart.refresh() to take effect
	 * @param owner          the owner class object (the Main of a simulation model)
	 * @param picWidth       graphics width in pixels
	 * @param picHeight      graphics height in pixels
	 */
	public TimeColorChart(Presentable owner, int picWidth, int picHeight) {
		super(owner, picWidth, picHeight);
		setup();
	}

	/**
	 * Adds a data set with a specified name to this chart
	 * @param dataSet            data set for addition to this chart
	 * @param name               name of the data set
	 */
	@Override
	public void addDataSet(DataSet dataSet, String name) {
		super.addDataSet(dataSet, name);
		refreshIfNotRunning();
	}

	/**
	 * Adds a data set this chart
	 * @param dataSet            data set for addition to this chart
	 */
	public void addDataSet(DataSet dataSet) {
		addDataSet(dataSet, Messages.Chart_dataSet);
	}

	/**
	 * Forces chart refresh, i.e. repaint data sets
	 */
	@Override
	public void refresh() {
		// With no data sets the previous window and grid range are kept unchanged.
		if (dataSets.size()>0) {
			double maxx = Double.NEGATIVE_INFINITY;
			for (DataSet set: dataSets) {
				if (set.getXMax()>maxx) {
					maxx = set.getXMax();
				}
			}
			// The window trails the latest sample: with maximumX 100 and a latest x of 250 the
			// window is 150..250; while data stays below 100 the window stays pinned at 0..100.
			minT = maxx<properties.maximumX ? 0 : (maxx-properties.maximumX);
			if (gridT!=null) {
				gridT.setDataRange(minT, minT+properties.maximumX);
			}
		}
		super.refresh();
	}

	/**
	 * Writes a textual representation of this chart to the clipboard
	 */
	@Override
	public String copyToClipboard() {
		String text = timeChartToString();
		Utilities.copyToClipboard(text);
		return text;
	}

	private void setup() {
		// The time window width must be positive; otherwise every later division by the range
		// would be meaningless, so construction fails early.
		if (properties.maximumX <= 0) {
			throw new RuntimeException(Messages.Chart_errorInvalidTimeWindow);
		}
		// With gridPositionX of 0 no time grid exists and painting falls back to minT plus
		// maximumX for the window.
		if (properties.gridPositionX!=0) {
			// create grid instance for autoformatting for x
			if (properties.dateFormatPattern!=null) {
				gridT = new DateGrid(presentable, properties.gridPositionX, UtilitiesDrawing.getDefaultFont(),
					properties.gridLineColor, properties.gridTextColor, true, properties.dateFormatPattern);
			} else {
				gridT = new Grid(3, true, false, properties.gridPositionX, UtilitiesDrawing.getDefaultFont(),
					properties.gridLineColor, properties.gridTextColor, true);
			}
			gridT.setScreenSize(properties.picWidth, properties.picHeight);
			gridT.setDataRange(0, properties.maximumX);
			minT = 0;
		}
	}

	/**
	 * Converts data value into a color for drawing
	 */
	private Color toColor(double value) {
		if (colorMap!=null) {
			return colorMap.colorFromDouble(value);
		} else {
			// Without an explicit map the color comes from the owner, keyed by this chart's id and
			// index.
			return presentable.getShapeChartColorFromDouble(id, index, value);
		}
	}

	@Override
	protected void paintChartArea(Graphics2D g2, int chartWidth, int chartHeight) {
		super.paintChartArea(g2, chartWidth, chartHeight);
		if (gridT!=null) {
			gridT.setScreenSize(chartWidth, chartHeight);
		}

		if (dataSets.size() > 0 ) {
			g2.setClip(0, 0, chartWidth, chartHeight);
			// When a grid exists its own min and max are used, which may differ from the raw
			// window after the grid formats its range.
			double minT = this.gridT==null ? this.minT : this.gridT.getMin();
			double maxT = this.gridT==null ? this.minT+properties.maximumX : this.gridT.getMax();
			double uT = maxT - minT;

			//draw
			if (!someItemsSelected()) {
				for(int i = 0; i < dataSets.size(); i++) {
					drawDataSet(g2, i, false, minT, uT, chartWidth, chartHeight);
				}
			} else {
				// draw unselected datasets first
				for(int i = 0; i < dataSets.size(); i++) {
					if (!isItemSelected(i)) {
						drawDataSet(g2, i, true, minT, uT, chartWidth, chartHeight);
					}
				}
				// draw selected datasets last (in front of other graphics)
				for(int i = 0; i < dataSets.size(); i++) {
					if (isItemSelected(i)) {
						drawDataSet(g2, i, false, minT, uT, chartWidth, chartHeight);
					}
				}
			}

			// labels on left border
			g2.setClip(null);
			// Lane labels are drawn without antialiasing and the hint is restored afterwards, so
			// the state seen by later painting is unchanged.
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
			g2.setColor(properties.legendTextColor);
			for(int i = 0; i < dataSets.size(); i++) {
				// Each label sits at the vertical centre of its lane, e.g. lane 1 of 4 in a 200 px
				// area is at y 75, shifted 4 px down for the text baseline.
				g2.drawString(i+":", -15, (int)((i+0.5)*chartHeight/dataSets.size()) + 4);
			}
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		}
		if (gridT!=null) {
			gridT.draw(g2);
		}
	}

	/**
	 * Returns whether one object equals another. Each or any argument may be null.
	 * @param o1 the 1st
	 * @param o2 the 2nd
	 * @return true if both are null or equal
	 */
	private static boolean equals(Object o1, Object o2) {
		// Null-tolerant comparison, needed because a color map may return null for a value.
		return o1!=null ? o1.equals(o2) : (o2==null);
	}

	/**
	 * Draws a data set using given dimming
	 */
	private void drawDataSet(Graphics2D g2, int iSerie, boolean dim, double tMin, double tDelta, int chartWidth, int chartHeight) {
		DataSet dataSet = dataSets.get(iSerie);
		int size = dataSet.size();
		// Lanes split the height evenly; the bar is centred in its lane, e.g. lane 50 px with
		// barWidth 0.6 gives a 30 px bar starting 10 px into the lane.
		double laneWidth = (double)chartHeight / dataSets.size();
		double bary = laneWidth * properties.relativeBarWidth;
		int rectY = (int)(laneWidth*iSerie + (laneWidth-bary)/2);
		int rectHeight = (int)bary;

		int iPoint = 0;
		double minTime = dataSet.getXMax() - properties.maximumX;
		// skip points before the time window
		while (iPoint<size && dataSet.getX(iPoint)<minTime) iPoint++;
		if (iPoint==size) return;
		// Step back one point so the segment that began before the window and runs into it is
		// still drawn from the window's left edge.
		if (iPoint>0 && dataSet.getX(iPoint)>minTime) iPoint--;

		// The last point only closes the final interval; its own color is never drawn because no
		// later time gives it a width.
		while(iPoint < size-1) {
			int rectX = (int)((dataSet.getX(iPoint) - tMin) / tDelta * chartWidth);
			Color startColor = toColor(dataSet.getY(iPoint));
			// find interval of same color
			do {
				iPoint++;
			} while (iPoint < size-1 && equals(toColor(dataSet.getY(iPoint)), startColor));
			int rectWidth = (int)((dataSet.getX(iPoint) - tMin) / tDelta * chartWidth) - rectX;
			// Decreasing time values produce a negative width and abort painting.
			if (rectWidth<0) {
				throw new RuntimeException(Messages.TimeColorChart_errorTimeValuesCannotDecrease);
			}
			// Rectangles fully left or right of the area or zero pixels wide are skipped; a null
			// color leaves an undimmed gap.
			if ((rectX+rectWidth>=0) && (rectX<=chartWidth) && rectWidth!=0) {
				if (dim) {
					g2.setColor(colorDimFill);
					g2.fillRect(rectX, rectY, rectWidth, rectHeight);
					g2.setColor(colorDimBorder);
					g2.drawRect(rectX, rectY, rectWidth, rectHeight);
				} else {
					if (startColor != null) {
						g2.setColor(startColor);
						g2.fillRect(rectX, rectY, rectWidth, rectHeight);
					}
				}
			}
		}
	}

	@Override
	protected void paintLegendIcon(Graphics2D g2, int i) {
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
		if (isItemSelected(i)) {
			g2.setColor(colorLegendTextSelected);
		} else {
			g2.setColor(properties.legendTextColor);
		}
		g2.setFont(UtilitiesDrawing.getDefaultFont());
		g2.drawString((i+":"), 5, 14);
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
	}

	/**
	 * Sets IDE driven mode for automatic label generation for dates
	 * @param startDate   simulation start date, when simulation time is 0
	 * @param timeUnitLength 1 for ms, 1000 for seconds, 60000 for minutes, 3600000 for hours, 86400000 for days 
	 */
	public void setIDEDrivenMode_xjal(Date startDate, long timeUnitLength) {
		((DateGrid)gridT).setIDEDrivenMode(startDate, timeUnitLength);
	}

	@Override
	public void restoreOwner(Object owner) {
		super.restoreOwner(owner);
		if (gridT instanceof DateGrid) {
			((DateGrid)gridT).restoreOwner(owner);
		}
	}

}
