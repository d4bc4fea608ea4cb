package com.xj.anylogic.engine.analysis;

import com.xj.anylogic.engine.Presentable;
import com.xj.anylogic.engine.Utilities;
import com.xj.anylogic.engine.internal.Messages;
import com.xj.anylogic.engine.internal.presentation.UtilitiesDrawing;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.Date;
import java.util.List;

/**
 * Time broken line chart
 */
public class TimePlot extends Chart2DPlot {
	
	private static final long serialVersionUID = -5064208791699955583L;

	// Current diagram range for y, x
	private double minY;
	private double maxY;
	private double minT;

	// Grids for axes x and y
	private Grid gridT;
	private Grid gridY;

	/** 
	 * Internally used constructor for the chart
	 */
	public TimePlot(Presentable owner, boolean showLegend, int x, int y, int width, int height, 
			Color backColor, Color borderColor, 
			int marginLeft, int marginTop, int marginRight, int marginBottom, 
			Color legendBackColor, Color legendBorderColor, Color legendTextColor, int legendPosition, int legendCellSize,
			double maximumX, String dateFormatPattern, int yScaleType, double minimumY, double maximumY,
			int gridPositionX, int gridPositionY, Color gridLineColor, Color gridTextColor,
			List<DataSet> dataSets, List<String> names, List<Appearance> appearances) {
		super(owner, showLegend, x, y, width, height, 
				backColor, borderColor, marginLeft, marginTop, marginRight, marginBottom, 
				legendBackColor, legendBorderColor, legendTextColor, 
				legendPosition, legendCellSize, yScaleType, minimumY, maximumY, 
				gridPositionX, gridPositionY,
				gridLineColor, gridTextColor, 
				dataSets, names, appearances);
		properties.maximumX = maximumX;
		properties.dateFormatPattern = dateFormatPattern;
		setup();
	}

	/**
	 * Creates an empty TimePlot of specified size.
	 * To add content to it e.g. in the main method call chart.refresh() to take effect
	 * @param owner          the owner class object (the Main of a simulation model)
	 * @param width          graphics width in pixels
	 * @param height         graphics height in pixels
	 */
	public TimePlot(Presentable owner, int width, int height) {
		super(owner, width, height);
		setup();
	}

	/**
	 * Sets vertical scale (i.e. y axis range) to fixed, i.e. min and max values are specified exactly as arguments and will not be computed automatically.
	 * @param min   the minimum for the vertical axis
	 * @param max   the maximum for the vertical axis
	 */
	@Override
	public void setFixedVerticalScale(double min, double max) {
		super.setFixedVerticalScale(min, max);
		// The grids are rebuilt so the new fixed range takes effect, and validation runs again.
		setup();
		resetVersionDrawn();
	}

	/**
	 * Forces chart refresh, i.e. repaint data sets
	 */
	@Override
	public void refresh() {
		double maxx = Double.NEGATIVE_INFINITY;
		// Infinite y extremes of a data set are ignored so the auto scale stays finite; with no
		// usable values minY stays above maxY.
		minY = Double.POSITIVE_INFINITY;
		maxY = Double.NEGATIVE_INFINITY;
		for (int i = 0; i < dataSets.size(); i++) {
			DataSet dataSet = dataSets.get(i);
			if (dataSet.getXMax() > maxx) {
				maxx = dataSet.getXMax(); 
			}
			if (dataSet.getYMin() < minY && dataSet.getYMin() != Double.NEGATIVE_INFINITY) { 
				minY = dataSet.getYMin(); 
			}
			if (dataSet.getYMax() > maxY && dataSet.getYMax() != Double.POSITIVE_INFINITY) { 
				maxY = dataSet.getYMax(); 
			}
		}
		minT = maxx<properties.maximumX ? 0 : (maxx-properties.maximumX); //t minimum 

		if (gridT!=null) {
			gridT.setDataRange(minT, minT+properties.maximumX);
		}

		// Only the automatic scale follows the data; a fixed scale keeps the range set in setup.
		if (gridY!=null && properties.scaleTypeY==0) {
			gridY.setDataRange(minY, maxY); 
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
		// Written as a negated comparison so a NaN width is rejected as well.
		if (!(properties.maximumX > 0)) {
			throw new RuntimeException(Messages.Chart_errorInvalidTimeWindow);
		}
		if (properties.scaleTypeY == 1) {
			// Also rejects NaN bounds and equal bounds, which would give a zero y range.
			if (!(properties.minimumY < properties.maximumY)) {
				throw new RuntimeException(Messages.Chart_errorInvalidMinMaxY);
			}
		}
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

		if (properties.gridPositionY!=0) {
			// create grid instance for autoformatting (in y) which will define boundaries of drawn data
			gridY =  new Grid(4, properties.scaleTypeY!=0, properties.scaleTypeY==1, properties.gridPositionY,
					UtilitiesDrawing.getDefaultFont(), properties.gridLineColor, properties.gridTextColor, true);
			gridY.setScreenSize(properties.picWidth, properties.picHeight);
			switch (properties.scaleTypeY) {
			case 0:
				break;
			case 1:
				gridY.setDataRange(properties.minimumY, properties.maximumY);
				break;
			default:
				// Only scale types 0 (automatic) and 1 (fixed) are accepted.
				throw new RuntimeException(String.format(Messages.Chart_errorInvalidScaleTypeY, properties.scaleTypeY));
			}
		}
	}

	@Override
	protected void paintChartArea(Graphics2D g2, int chartWidth, int chartHeight) {
		super.paintChartArea(g2, chartWidth, chartHeight);

		if (gridT!=null) {
			gridT.setScreenSize(chartWidth, chartHeight);
		}
		if (gridY!=null) {
			gridY.setScreenSize(chartWidth, chartHeight);
		}

		if (dataSets.size() > 0) {
			g2.setClip(0, 0, chartWidth, chartHeight);

			double minT = this.gridT==null ? this.minT : this.gridT.getMin();
			double maxT = this.gridT==null ? this.minT+properties.maximumX : this.gridT.getMax();
			double minY = 0;
			double maxY = 0;
			switch(properties.scaleTypeY) {
			case 0:
				minY = this.gridY==null ? this.minY : this.gridY.getMin();
				maxY = this.gridY==null ? this.maxY : this.gridY.getMax();
				break;
			case 1:
				minY = properties.minimumY;
				maxY = properties.maximumY;
				break;
			}
			double uT = maxT - minT;
			double uY = maxY - minY;

			//draw
			if (!someItemsSelected()) {
				for(int i = 0; i < dataSets.size(); i++) {
					drawDataSet(g2, i, false, minT, uT, minY, uY, chartWidth, chartHeight);
				}
			} else {
				// draw unselected datasets first
				for(int i = 0; i < dataSets.size(); i++) {
					if (!isItemSelected(i)) {
						drawDataSet(g2, i, true, minT, uT, minY, uY, chartWidth, chartHeight);
					}
				}
				// draw selected datasets last (in front of other graphics)
				for(int i = 0; i < dataSets.size(); i++) {
					if (isItemSelected(i)) {
						drawDataSet(g2, i, false, minT, uT, minY, uY, chartWidth, chartHeight);
					}
				}
			}
			g2.setClip(null);
		}

		if (gridT!=null) {
			gridT.draw(g2);
		}
		if (gridY!=null) {
			gridY.draw(g2);
		}
	}

	/**
	 * Draws a data set using given dimming
	 * @param dim use dimming: the data set is drawn in the dimmed color
	 * @param tMin minimum for t
	 * @param tDelta range for t which is (tMax-tMin)
	 * @param yMin minimum for y
	 * @param yDelta range for y which is (yMax-yMin)
	 * @param chartWidth width in pixels of area to fill, the axis start from (0,0)
	 * @param chartHeight height in pixels of area to fill, the axis start from (0,0)
	 */
	private void drawDataSet(Graphics2D g2, int iSerie, boolean dim, double tMin, double tDelta, double yMin, double yDelta, int chartWidth, int chartHeight) {

		DataSet dataSet = dataSets.get(iSerie);
		Appearance appearance = appearances.get(iSerie);

		int size = dataSet.size(); 
		if (size == 0) return;

		g2.setColor(dim ? colorDimFill : appearance.color);
		g2.setStroke(appearance.stroke);

		int iPoint = 0;
		double minTime = dataSet.getXMax() - properties.maximumX;
		// find the first point inside the time window
		while (iPoint<size && dataSet.getX(iPoint)<minTime) iPoint++;
		if (iPoint==size) return;
		// Step back to the last point before the window so the line entering from the left is
		// drawn.
		if (iPoint>0 && dataSet.getX(iPoint)>minTime) iPoint--;

		// first drawn point
		int x1 = (int)((dataSet.getX(iPoint) - tMin) / tDelta * chartWidth);
		// Screen y grows downward, so the value is flipped against chartHeight.
		int y1 = (int)(chartHeight - (dataSet.getY(iPoint) - yMin) / yDelta * chartHeight);
		if (appearance.pointStyle!=0) {
			if (isVisible(x1,y1,chartWidth,chartHeight)) {
				drawPoint(g2, x1, y1, appearance.pointStyle);
			}
		}
		iPoint++; 

		int xInt, yInt, x2, y2;
		boolean strokeIsTick = false;
		while (iPoint < size) { // for points from iPoint to the end

			x2 = (int)((dataSet.getX(iPoint) - tMin) / tDelta * chartWidth);
			y2 = (int)(chartHeight - (dataSet.getY(iPoint) - yMin) / yDelta * chartHeight);

			// Pixel positions are compared, so only decreases surviving rounding are reported; the
			// message shows both raw times.
			if (x2<x1) {
				throw new RuntimeException(String.format(
						Messages.TimePlot_errorTimeValuesCannotDecrease, 
						dataSet.getX(iPoint-1), dataSet.getX(iPoint)));
			}
			// Points that land on the same pixel as the previous one are skipped to avoid
			// redundant drawing.
			if ((x2==x1) && (y2==y1)) {
				iPoint++;
				x1 = x2;
				y1 = y2;
				continue;
			}
			// A previous out-of-range segment left the outside stroke set; the normal stroke is
			// restored before drawing.
			if (strokeIsTick) {
				g2.setStroke(appearance.stroke);
				strokeIsTick = false;
			}

			if ((appearance.pointStyle!=0) && isVisible(x2,y2,chartWidth,chartHeight)) {
				drawPoint(g2, x2, y2, appearance.pointStyle);
			}

			if (!appearance.drawLine) {
				iPoint++;
				x1 = x2;
				y1 = y2;
				continue;
			}

			//Case 1: both above the top of the area
			if ((y1 < 0) && (y2 < 0)) {
				strokeIsTick = true;
				g2.setStroke(appearance.strokeOutside);
				g2.drawLine(x1, 0, x2, 0);
				iPoint++;
				x1 = x2;
				y1 = y2;
			}
			//Case 2: both below the bottom of the area
			else if ((y1 > chartHeight) && (y2 > chartHeight)) {
				strokeIsTick = true;
				g2.setStroke(appearance.strokeOutside);
				g2.drawLine(x1, chartHeight, x2, chartHeight);
				iPoint++;
				x1 = x2;
				y1 = y2;
			}
			// Linear interpolation
			else if (appearance.interpolationType == 1) {
				g2.drawLine(x1, y1, x2, y2);
				if (y2 != y1) {
					xInt = 0;
					yInt = 0;
					if (y1 < 0) { // segment starts above the top: mark the part outside
						// Horizontal offset where the segment crosses the edge, from similar
						// triangles: y1 -20, y2 30 over 50 px gives an offset of 20 px.
						xInt = (x2 - x1) * (y1)           / (y1 - y2);
						yInt = 0;
					}
					else if (y1 > chartHeight) { // segment starts below the bottom: mark the part outside
						xInt = (x2 - x1) * (y1 - chartHeight) / (y1 - y2);
						yInt = chartHeight;
					}
					if (xInt != 0) {
						strokeIsTick = true;
						g2.setStroke(appearance.strokeOutside);
						g2.drawLine(x1, yInt, x1 + xInt, yInt);
						xInt = 0;
					}
					if (y2 < 0) { // segment ends above the top: mark the part outside
						// This offset is negative, measured back from x2 to the crossing point.
						xInt = (x2 - x1) * (y2)           / (y1 - y2);
						yInt = 0;
					}
					else if (y2 > chartHeight) { // segment ends below the bottom: mark the part outside
						xInt = (x2 - x1) * (y2 - chartHeight) / (y1 - y2);
						yInt = chartHeight;
					}
					if (xInt != 0) {
						strokeIsTick = true;
						g2.setStroke(appearance.strokeOutside);
						g2.drawLine(x2 + xInt, yInt, x2, yInt);
					}
				}
				iPoint++;
				x1 = x2;
				y1 = y2;
			} else {
				// keep the unclamped value for the next segment
				int y2Original = y2;
				if (y1 < 0) {
					y1 = 0;
					strokeIsTick = true;
				} else if (y1 > chartHeight) {
					y1 = chartHeight;
					strokeIsTick = true;
				}
				if (y2 < 0) {
					y2 = 0;
				} else if (y2 > chartHeight) {
					y2 = chartHeight;
				}
				g2.drawLine(x2, y1, x2, y2);

				// The horizontal part uses the outside stroke when the held value lay beyond the
				// area.
				if (strokeIsTick) g2.setStroke(appearance.strokeOutside);
				g2.drawLine(x1, y1, x2, y1);
				iPoint++;
				x1 = x2;
				// The next step starts from the true value so its outside test is not fooled by
				// the clamping.
				y1 = y2Original;
			}
		}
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
