/*
 * Draws a stacked area chart over a sliding time window: each data set's value is interpolated at
 * every time where any set has a sample, and the values are summed so each set fills the band
 * between the running total before it and the total after it. refresh finds the window start and
 * the stack height from the data and passes them to the time and value grids. setup checks the
 * window and scale settings and builds those grids. paintChartArea walks all sets in merged time
 * order and fills one quad per set per interval, with colors kept index-aligned with dataSets.
 */
package com.xj.anylogic.engine.analysis;

import com.xj.anylogic.engine.Presentable;
import com.xj.anylogic.engine.Utilities;
import com.xj.anylogic.engine.internal.Messages;
import com.xj.anylogic.engine.internal.presentation.UtilitiesDrawing;
import com.xj.anylogic.engine.presentation.UtilitiesColor;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class TimeStackChart extends Chart2D {
	private static final long serialVersionUID = -2225974088372403325L;

	private Grid gridT; // horizontal axis
	private Grid gridY;

	/**
	 * Must match dataSets in length and order: the constructor throws otherwise, and painting and
	 * legend icons look colors up by data set index.
	 */
	protected List<Color> colors; // colors of data sets
	// data for one quad of time-stack-chart area
	int[] xquad = new int[4]; 
	int[] yquad = new int[4];

	public TimeStackChart(Presentable presentable, boolean propertiesEnabled, 
			int x, int y, int width, int height, Color backgroundColor, Color borderColor, 
			int marginLeft, int marginTop, int marginRight, int marginBottom, 
			Color textColor, Color axisColor, Color legendColor, int legendPosition, int legendWidth, 
			double timeWindowLength, String dateFormatPattern, int stepT, double maximumY, int stepY, 
			int availablePixels, Color gridLinesColor, Color gridTextColor, 
			List<DataSet> dataSets, List<String> dataSetNames, List<Color> colors) {
		
		super(presentable, propertiesEnabled, x, y, width, height, backgroundColor, borderColor, 
				marginLeft, marginTop, marginRight, marginBottom, textColor, axisColor, 
				legendColor, legendPosition, legendWidth, stepT, 0, maximumY, stepY, availablePixels, 
				gridLinesColor, gridTextColor, dataSets, dataSetNames);
			// maximumX holds the time window length; setup rejects it unless it is positive.
			properties.maximumX = timeWindowLength;
			properties.dateFormatPattern = dateFormatPattern;
			if(colors == null)
				this.colors = new ArrayList<Color>();
			else
				this.colors = colors;
		// A null colors argument becomes an empty list, so any non-empty dataSets list throws
		// here.
		if(this.colors.size() != dataSets.size())
			throw new RuntimeException(Messages.TimeStackChart_dataSetsAndColorsDontMatch);
		setup();
	}
	
	public TimeStackChart(Presentable presentable, int transparency, int dataColorId){
		super(presentable, transparency, dataColorId);
		this.colors = this.presentable.getShapeChartDataColors(transparency, dataColorId);
		setup();		
	}
	
	public void addDataSet(DataSet dataSet, String name, Color color) {
		// The color is appended so that it takes the same index the data set gets.
		colors.add(color);
		super.addDataSet(dataSet, name);
		refreshIfNotRunning();
	}

	public void addDataSet(DataSet dataSet) {
		addDataSet(dataSet, Messages.Chart_dataSet, UtilitiesColor.royalBlue);
	}
	
	public void setFixedVerticalScale(double maximumY) {
		// Scale type 1 is fixed, 0 is automatic and 2 is percent, as handled in setup; setup is
		// rerun to check the new maximum and rebuild gridY with it.
		properties.scaleTypeY = 1; // fixed scale
		properties.maximumY = maximumY;
		setup();
		resetVersionDrawn();
	}
	
	@Override
	protected int doRemove(ChartItem item){
		// The super method returns the removed item's index, or a negative value when it is not
		// found; the color at that index is dropped too.
		int i = super.doRemove(item);
		if(i>=0)			
			colors.remove(i);
		return i;
	}
	
	public Color getColor(int i){
		return colors.get(i);
	}

	/**
	 * Written by refresh and read by paintChartArea when the matching grid does not exist.
	 */
	private double minT;
	private double maxY;
	
	@Override
	public void refresh() {
		if(dataSets.size() > 0){
			double maxT = Double.NEGATIVE_INFINITY;
			maxY = 0;
			for(int i = 0; i < dataSets.size(); ++i) {
				DataSet ds = dataSets.get(i);
				if(ds.getXMax() > maxT)
					maxT = ds.getXMax();
				// A set whose maximum is positive infinity adds nothing to the stacked total.
				if(ds.getYMax() != Double.POSITIVE_INFINITY)
					maxY += ds.getYMax();
			}
			// Example: window 100 and latest time 250 give minT 150; latest time 60 gives 0, so
			// the window starts at zero until the data fills it.
			minT = maxT < properties.maximumX? 0 : maxT - properties.maximumX;		
			// update scale (vertical scale only when automatic)
			if(gridT != null)
				gridT.setDataRange(minT, minT+properties.maximumX);
			if(gridY != null && properties.scaleTypeY == 0)
				gridY.setDataRange(0, maxY);
		}
		super.refresh();
	}
	
	@Override
	public String copyToClipboard() {
		String chartAsString = timeChartToString();
		Utilities.copyToClipboard(chartAsString);
		return chartAsString;
	}
	
	private void setup(){
		// The negated test also rejects NaN.
		if(!(properties.maximumX > 0))
			throw new RuntimeException(Messages.Chart_errorInvalidTimeWindow);
		if(properties.scaleTypeY == 1 && !(properties.maximumY > 0))
			throw new RuntimeException(Messages.TimeStackChart_errorInvalidMaxY);
		
		// building grid
		if (properties.gridPositionX != 0){
			// A date format pattern selects a DateGrid for calendar labels; otherwise a plain
			// numeric grid is used.
			gridT = (properties.dateFormatPattern != null)?
					new DateGrid(presentable, properties.gridPositionX, UtilitiesDrawing.getDefaultFont(), 
							properties.gridLineColor, properties.gridTextColor, true, properties.dateFormatPattern):
					new Grid(3, true, false, properties.gridPositionX, UtilitiesDrawing.getDefaultFont(),
							properties.gridLineColor, properties.gridTextColor, true);
			gridT.setScreenSize(properties.picWidth, properties.picHeight);
			gridT.setDataRange(0, properties.maximumX);
			minT = 0;
		}
		if (properties.gridPositionY == 0) return;
		gridY = new Grid(4, properties.scaleTypeY != 0, 
			properties.scaleTypeY == 1, properties.gridPositionY, 
			UtilitiesDrawing.getDefaultFont(), properties.gridLineColor, properties.gridTextColor, true);
		gridY.setScreenSize(properties.picWidth, properties.picHeight);
		switch(properties.scaleTypeY) {
		case 0: break; // automatic scale
		case 1: // fixed scale
			gridY.setDataRange(0, properties.maximumY);
			break;
		case 2: // fixed percent scale
			// Percent labels run 0 to 100, while painting rescales each time point by its own
			// stacked total.
			gridY.setFormatPattern("#'%'"); //$NON-NLS-1$
			gridY.setDataRange(0, 100);
			break;
		default:
			throw new RuntimeException(String.format(Messages.Chart_errorInvalidScaleTypeY, properties.scaleTypeY));
		}
	}
		
	@Override
	protected void paintChartArea(Graphics2D g2d, int width, int height) {		
		super.paintChartArea(g2d, width, height);
		if(gridT != null)
			gridT.setScreenSize(width, height);
		
		if(gridY != null)
			gridY.setScreenSize(width, height);
		
		if(dataSets.size() > 0) {
			g2d.setClip(0, 0, width, height);
			
			double minT = gridT == null? this.minT : gridT.getMin();
			double maxT = gridT == null? this.minT + properties.maximumX : gridT.getMax();
			double maxY = 0;
			// In percent mode maxY stays 0 and is not used, because each edge is divided by its
			// own total instead.
			switch (properties.scaleTypeY) {
			case 0:
				maxY = gridY == null? this.maxY : gridY.getMax();
				break;
			case 1:
				maxY = properties.maximumY;
				break;
			}
			double deltaT = maxT - minT;
			
			// pi[i] is the index of the last sample of set i already reached; -1 means its first
			// sample is still ahead.
			int pi[] = new int[ dataSets.size() ];	// indexes of current positions in data sets
			// py holds the stacked totals at the previous time x; y holds them at the current
			// time.
			double[] py = new double[ dataSets.size() ];
			double[] y = new double[ dataSets.size() ];		// interpolated y value for time x
			Arrays.fill(pi, -1);
	
			double x = 0;
			boolean first = false;
			
			// find right end of interval - maximum x in all datasets
			double maxX = Double.NEGATIVE_INFINITY;
			for(DataSet ds : dataSets)
				if(ds.getXMax()>maxX)
					maxX = ds.getXMax();
			
			// Example: samples at 0, 10, 20, 30 and startX 15 leave pi at 0, so the first time
			// processed is 10, the last sample before the window, and the clip hides what lies
			// left of the screen.
			if(!Double.isInfinite(maxX)) {
				// find data points for the left margin of the interval
				double startX = maxX - properties.maximumX;
				for(int i = 0; i < dataSets.size(); ++i) {
					DataSet ds = dataSets.get(i);
					for(int j=1; j < ds.size(); ++j) {
						if(ds.getX(j) < startX)
							pi[i] = j - 1;
						else break;
					}
				}
			}
			// Each pass moves to the smallest next sample time over all sets, so merged times come
			// in ascending order.
			for(;;){
				// find point with minimum x
				double minX = Double.POSITIVE_INFINITY;
				for(int i = 0; i < dataSets.size(); ++i){
					DataSet ds = dataSets.get(i);
					if(ds.size() > pi[i]+1 && ds.getX(pi[i]+1) < minX)
						minX = ds.getX(pi[i]+1);
				}
				if (minX < x && first)
					throw new RuntimeException(Messages.TimeStackChart_errorTimeValuesCannotDecrease);
				// Every set is used up, so the clip is cleared and the loop ends.
				if (minX == Double.POSITIVE_INFINITY) {
					g2d.setClip(null);
					break;
				}
				// shift index for all data sets so to meet minimum x value
				for(int i = 0; i < dataSets.size(); ++i){
					DataSet ds = dataSets.get(i);
					if(ds.size() > pi[i]+1 && ds.getX(pi[i]+1) == minX){
						++pi[i];
					}
					// find interpolated value
					y[i] = (i==0? 0 : y[i-1]) + interExtrapolate(ds, pi[i], minX);
				}
				
				if (first) {
					// draw segment
					// x coordinate
					xquad[0] = xquad[1] = (int)((double)(x - minT)/deltaT*width);
					xquad[2] = xquad[3] = (int)((double)(minX-minT)/deltaT*width);
					// Only intervals overlapping the visible width are drawn.
					if(xquad[2] >= 0 && xquad[0] <= width) {
						// skip zero intervals
						if(xquad[0] != xquad[2])
							// for all data sets
							for(int i = 0; i < dataSets.size(); ++i) {
								// y coordinate
								double maxY1 = maxY;
								if(properties.scaleTypeY == 2)
									maxY1 = py[dataSets.size()-1];
								// Screen y grows downward, so values are subtracted from height;
								// in percent mode each edge is divided by its own total so the
								// stack reaches the top.
								yquad[0] = (int) (height - (i==0? 0 : py[i-1]) / maxY1 * height);
								yquad[1] = (int) (height - py[i] / maxY1 * height);
								double maxY2 = maxY;
								if(properties.scaleTypeY == 2)
									maxY2 = y[dataSets.size()-1];
								yquad[3] = (int) (height - (i==0? 0 : y[i-1]) / maxY2 * height);
								yquad[2] = (int) (height - y[i] / maxY2 * height);
								
								// While some items are selected, the other sets are drawn in dim
								// colors with a border line on top.
								if(someItemsSelected() && !isItemSelected(i)) {
									g2d.setColor(colorDimFill);
									g2d.fillPolygon(xquad, yquad, 4);
									// border line
									g2d.setColor(colorDimBorder);
									g2d.drawLine(xquad[1], yquad[1], xquad[2], yquad[2]);
								}
								else {
									// fill quad
									g2d.setColor(colors.get(i));
									g2d.fillPolygon(xquad, yquad, 4);
								} // if
							}
					} // if segment on screen
				} // if first
				x = minX;
				first = true;
				// swap current and previous interpolated values
				double z[] = py;
				py = y;
				y = z;
			}
		}
		
		if(gridT != null)
			gridT.draw(g2d);
		if(gridY != null)
			gridY.draw(g2d);
	    
  }
	
	/**
	 * Returns the value of ds at x, where i1 is its last reached sample: the first y before any
	 * sample, the sample's own y at or after the last sample, otherwise linear interpolation
	 * toward the next sample. An empty set gives 0; negative y values throw.
	 */
	private static double interExtrapolate(DataSet ds, int i1, double x){
		String errorMsg = Messages.TimeStackChart_errorNegativeYValies;
		if(i1 < 0) {
			double y = ds.size()>0 ? ds.getY(0) : 0; // extrapolate
			if(y<0)throw new RuntimeException(errorMsg);
			return y;
		}
		if(x <= ds.getX(i1) || i1 == ds.size()-1){
			double y = ds.getY(i1);
			if(y<0)throw new RuntimeException(errorMsg);
			return y;
		}
		double y1 = ds.getY(i1);
		double y2 = ds.getY(i1+1);
		if(y1<0 || y2<0) throw new RuntimeException(errorMsg);
		return y1 + (y2 - y1)*(x - ds.getX(i1))/(ds.getX(i1+1)-ds.getX(i1));
	}
	
	@Override
	protected void paintLegendIcon(Graphics2D g2d, int serial) {
		g2d.setColor(colors.get(serial));
		int lineWidth = 7;
		g2d.fillRect(5, 14-lineWidth, 12, lineWidth);
	}
	
	public void setIDEDrivenMode_xjal(Date simulationStartingDate, long timeScaleMillis_xjal) {
		// Requires gridT to be a DateGrid, which setup creates only when a date format pattern is
		// set and gridPositionX is non-zero.
		DateGrid dateGrid = ((DateGrid)gridT);
		dateGrid.setIDEDrivenMode(simulationStartingDate, timeScaleMillis_xjal);
	}
	
	@Override
	public void restoreOwner(Object presentable) {
		super.restoreOwner(presentable);
		if(gridT instanceof DateGrid)
			((DateGrid)gridT).restoreOwner(presentable);
	}
}
