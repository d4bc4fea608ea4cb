/*
 * Draws a list of 2D histograms in one chart area. Each Histogram2DData is paired by index with a
 * title and an Appearance. setup checks that these three lists match, then sets up optional axis
 * grids and the union data range. Painting scales every histogram into the chart area. Each cell
 * is shaded either by its share of its column's peak count or by the envelope band its cumulative
 * range crosses. When something is selected, unselected histograms are drawn dimmed first and
 * selected ones are drawn over them.
 */
package com.xj.anylogic.engine.analysis;

import com.xj.anylogic.engine.Presentable;
import com.xj.anylogic.engine.internal.Messages;
import com.xj.anylogic.engine.internal.presentation.UtilitiesDrawing;

import java.awt.Color;
import java.awt.Graphics2D;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 2-dimensional histogram shape.
 * Used internally by the engine.
 */
public class Histogram2D extends Chart {
	private static final long serialVersionUID = 1021799467860292723L;
	
	/**
	 * data, titles and appearances are parallel by index, and every add or remove must touch all
	 * three.
	 */
	private List<Histogram2DData> data; 
	private List<Appearance> appearances;
	/**
	 * Union of all histograms' ranges, recomputed by updateMinMax. The values are left unchanged
	 * once data becomes empty.
	 */
	private double minX, maxX, minY, maxY;
	private Grid gridX, gridY;

	/**
	 * Internal
	 */
	public Histogram2D(Presentable presentable, boolean isDownsampled,
			int x, int y, int width, int height,
			Color fillColor, Color borderColor,
			int marginNorth, int marginEast, int marginSouth, int marginWest,
			Color titleFontColor, Color axisFontColor, Color axisLineColor,
			int titleFontSize, int axisFontSize,
			int gridPositionX, int gridPositionY, Color gridMinorLinesColor, Color gridFontColor, boolean drawEnvelopes,
			List<Histogram2DData> data, List<String> titles, List<Appearance> appearances) {
		super(presentable, isDownsampled, x, y, width, height, fillColor, borderColor, marginNorth, marginEast, marginSouth, marginWest, titleFontColor,
				axisFontColor, axisLineColor, titleFontSize, axisFontSize, titles);
		this.properties.gridPositionX = gridPositionX;
		this.properties.gridPositionY = gridPositionY;
		this.properties.gridLineColor = gridMinorLinesColor;
		this.properties.gridTextColor = gridFontColor;
		this.properties.drawEnvelopes = drawEnvelopes;
		// When data is null the given appearances are ignored and both lists start empty, so
		// titles must also be empty or setup throws.
		if (data == null) {
			this.data = new ArrayList<Histogram2DData>();
			this.appearances = new ArrayList<Histogram2D.Appearance>();
		} else {
			this.data = data;
			this.appearances = appearances;
		}
		setup();
	}
		
	/**
	 * Histogram backed by presentable.
	 */
	public Histogram2D(Presentable parent, int index1, int index2) {
		super(parent, index1, index2);
		data = presentable.getShapeChartHistograms2D(index1, index2);
		appearances = presentable.getShapeChartHistogram2DOptions(index1, index2);
		
		setup();
	}
	
	/**
	 * All three parallel entries are added before the range is recomputed, so the indices stay
	 * aligned.
	 */
	public void addHistogram2D(Histogram2DData hd, String name, Color color) {
		data.add(hd);
		titles.add(name);
		appearances.add(new Appearance(color));
		addLegendItem(name);
		updateMinMax();
		refreshIfNotRunning();
	}

	/**
	 * Also erase corresponding appearance. 
	 */
	@Override
	protected int doRemove(ChartItem item) {
		// A negative index means nothing was removed, so the appearance list is left alone in that
		// case.
		int index = super.doRemove(item);
		if ( index >= 0 ) {
			appearances.remove(index);
			updateMinMax();
		}
		return index;
	}
	
	public Color getColor(int index) {
		Appearance ap = appearances.get(index);
		return ap != null ? ap.color : null;
	}
	
	private void setup() {
		for (Histogram2DData hd : data){
			if (hd == null)
				throw new RuntimeException (Messages.Histogram2D_errorNullDataAdded);
		}
		if (titles.size() != data.size() || appearances.size() != data.size()) {
			throw new RuntimeException (Messages.Histogram2D_errorDataTitlesAndAppearancesDontMatch);
		}
		// items is the same list object as data, so removals made through the base class change
		// data directly.
		items = data;
		// A grid position of zero means no grid on that axis.
		if (properties.gridPositionX != 0) {
			// 3: horizontal grid
			gridX = new Grid(3, false, false, properties.gridPositionX, UtilitiesDrawing.getDefaultFont(), properties.gridLineColor, properties.gridTextColor, true);
			gridX.setScreenSize(properties.picWidth, properties.picHeight);
		}
		if (properties.gridPositionY != 0) {
			// 4: vertical grid
			gridY = new Grid(4, false, false, properties.gridPositionY, UtilitiesDrawing.getDefaultFont(), properties.gridLineColor, properties.gridTextColor, true);
			gridY.setScreenSize(properties.picWidth, properties.picHeight);
		}
		for (int i = 0; i < data.size(); ++i)
			addLegendItem(titles.get(i));
		updateMinMax();
	}
	
	private void updateMinMax() {
		// With no data the previous bounds are kept, so the infinities below never reach the
		// grids.
		if (data.size() == 0)
			return;
		
		// Starting from infinities lets the first histogram set every bound.
		minX = Double.POSITIVE_INFINITY;
		maxX = Double.NEGATIVE_INFINITY;
		minY = Double.POSITIVE_INFINITY;
		maxY = Double.NEGATIVE_INFINITY;
		
		for (Histogram2DData hd : data) {			
			if (hd.getXMin() < minX)
				minX = hd.getXMin();
			if (hd.getXMax() > maxX)
				maxX = hd.getXMax();
			if (hd.getYMin() < minY)
				minY = hd.getYMin();
			if (hd.getYMax() > maxY)
				maxY = hd.getYMax();
		}
		
		if (gridX != null)
			gridX.setDataRange(minX, maxX);
		
		if (gridY != null)
			gridY.setDataRange(minY, maxY);
		
	}
	
	@Override
	protected void paintChartArea(Graphics2D g2, int width, int height) {
		super.paintChartArea(g2, width, height);
		if (gridX != null)
			gridX.setScreenSize(width, height);
		if (gridY != null)
			gridY.setScreenSize(width, height);
				
		if (data.size() > 0) {
			// Clip drawing to the chart area
			g2.setClip(0, 0, width, height);
			
			// When a grid exists, its range is used so cells are placed on the same scale the grid
			// draws.
			double xmin = gridX == null ? minX : gridX.getMin();
			double xmax = gridX == null ? maxX : gridX.getMax();
			double ymin = gridY == null ? minY : gridY.getMin();
			double ymax = gridY == null ? maxY : gridY.getMax();
			if (!someItemsSelected()) {
				for (int i = 0; i < data.size(); ++i)
					drawHistogram2D(g2, i, false, xmin, xmax, ymin, ymax, width, height);
			} else {
				for (int i = 0; i < data.size(); ++i)
					if (!isItemSelected(i))
						drawHistogram2D(g2, i, true, xmin, xmax, ymin, ymax, width, height);
				for (int i = 0; i < data.size(); ++i)
					if (isItemSelected(i))
						drawHistogram2D(g2, i, false, xmin, xmax, ymin, ymax, width, height);
			}
			
			g2.setClip(null);
		}
		if (gridX != null)
			gridX.draw(g2);
		if (gridY != null)
			gridY.draw(g2);
	}
	
	private void drawHistogram2D(Graphics2D g2, int index, boolean colorDim, 
			double xmin, double xmax, double ymin, double ymax, int width, int height) {
			
		Histogram2DData hd = data.get(index);
		Appearance app = appearances.get(index);
		
		// Maps data coordinates to pixels. For example, with a chart range of 0..10 and width 200,
		// a histogram on 2..6 gets x=40 and w=80, and with 4 intervals each cell is 20 wide.
		double x = (hd.getXMin() - xmin) / (xmax - xmin) * width;
		double w = (hd.getXMax() - hd.getXMin()) / (xmax - xmin) * width;
		
		// y is the screen row of the histogram's bottom edge because screen y grows downward, so
		// cells are stacked upward by subtracting (cellY+1)*hCell.
		double y =  (1 - (hd.getYMin() - ymin) / (ymax - ymin)) * height; // down to up
		double h = (hd.getYMax() - hd.getYMin()) / (ymax - ymin) * height;
		
		double wCell = w / hd.getNumberOfXIntervals();
		double hCell = h / hd.getNumberOfYIntervals();
		for (int cellX = 0; cellX < hd.getNumberOfXIntervals(); ++cellX){
			int xCount = hd.count(cellX);
			if (xCount == 0)
				continue;
			// xEnvelope carries across the cells of one column and starts at envelopesCount, which
			// gives start proportion 0, the faintest color.
			int envelopesCount = hd.envelopes.length;
			int xEnvelope = envelopesCount;
			for (int cellY = 0; cellY < hd.getNumberOfYIntervals(); ++cellY){
				int points = hd.pdf[cellX][cellY];
				int cdfPoints = hd.cdf[cellX][cellY];
				
				Color color;
				if (properties.drawEnvelopes) {
					// Skips cells with no cumulative points yet, and empty cells above all of the
					// column's in-range points.
					if (cdfPoints == 0 || (cdfPoints == xCount && points == 0)) continue;
					if (!colorDim) {
						// The cell covers the cumulative fraction [min, max]. For example, 10
						// points with cdf 6 and 2 in the cell gives [0.4, 0.6].
						double envelopeMinLevel = (cdfPoints - points) / (double) xCount;
						double envelopeMaxLevel = cdfPoints / (double) xCount;
						
						double startProportion = (double) (envelopesCount - xEnvelope) / envelopesCount;
						color = app.getColor(startProportion);
						// Lower envelope bounds are (1-e)/2, so defaults 0.4, 0.6, 0.8 give 0.3,
						// 0.2, 0.1. Scanning down means the narrowest band crossed wins. A cell
						// spanning 0.3 gets proportion 3/3, the strongest color.
						for (int i = envelopesCount - 1; i >= 0; --i) {
							double envelopeLevel = (1 - hd.envelopes[i]) / 2.0;
							if (envelopeMinLevel <= envelopeLevel && envelopeLevel <= envelopeMaxLevel) {
								xEnvelope = i;
								color = app.getColor((double) (envelopesCount - xEnvelope) / envelopesCount);
							}
						}
						// Upper bounds (1+e)/2 are 0.7, 0.8, 0.9. Crossing one sets xEnvelope to
						// i+1, so the following cells in this column start from the next wider
						// band's fainter color.
						for (int i = 0; i < envelopesCount; ++i) {
							double envelopeLevel = (1 + hd.envelopes[i]) / 2.0;
							if (envelopeMinLevel <= envelopeLevel && envelopeLevel <= envelopeMaxLevel)
								xEnvelope = i + 1;
						}
					}
					else color = colorDimFill;
				} else {
					if (points == 0) continue;
					if (!colorDim) {
						// Shades by the ratio to the column's peak cell. For example, 3 of a peak
						// of 6 gives 0.5, which is colors[10].
						double fraction = points / (double) hd.pdfmax[cellX];
						color = app.getColor(fraction);
					} else color = colorDimFill;
				}
				
				g2.setColor(color);
				
				// Sizes are rounded up so truncated cell positions leave no gaps between
				// neighbours.
				g2.fillRect((int) (x + cellX * wCell), (int) (y - (cellY + 1) * hCell), 
						(int) Math.ceil(wCell), (int) Math.ceil(hCell));
			}
		}
	}
	
	@Override
	protected void paintLegendIcon(Graphics2D g2, int i) {
		Appearance app = appearances.get(i);
		
		// The legend icon shows four stripes of rising opacity taken from the palette.
		g2.setColor(app.colors[4]);
		g2.fillRect(5, 7, 12, 2);
		g2.setColor(app.colors[9]);
		g2.fillRect(5, 9, 12, 2);
		g2.setColor(app.colors[12]);
		g2.fillRect(5, 11, 12, 2);
		g2.setColor(app.colors[19]);
		g2.fillRect(5, 13, 12, 2);
	}
	
	/**
	 * 20-gradations of solid color.
	 */
	public static class Appearance implements Serializable{
		private static final long serialVersionUID = 8348281538379876451L;
		
		Color color; 
		/**
		 * colors[i] has (i+1)/20 of the base alpha, so an opaque base gives 0.05 at index 0 and
		 * full opacity at index 19.
		 */
		Color[] colors = new Color[20];
		public Appearance(Color color) {
			this.color = color;
			float red = (float) color.getRed() / 255;
			float green = (float) color.getGreen() / 255;
			float blue = (float) color.getBlue() / 255;
			float alpha = (float) color.getAlpha() / 255;
			for (int i = 0; i < colors.length; i++) {
				float step = (float) (i + 1) / colors.length;
				colors[i] = new Color(red, green, blue, step * alpha);
			}
		}
		
		Color getColor(double proportion) {
			// Proportion 1.0 would give index 20, so it is clamped to 19. A proportion of 0.5 maps
			// to 10.
			int ind = Math.min(colors.length - 1, (int) (proportion * colors.length));
			return colors[ind];
		}
	}

}
