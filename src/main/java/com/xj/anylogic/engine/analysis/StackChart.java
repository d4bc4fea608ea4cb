package com.xj.anylogic.engine.analysis;

import com.xj.anylogic.engine.Presentable;
import com.xj.anylogic.engine.internal.Messages;
import com.xj.anylogic.engine.internal.presentation.UtilitiesDrawing;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.List;

/**
 * 1D Stack chart.
 * <p>All bars are drawn using colors from list of colors.
 */
public class StackChart extends Chart1DSum {

	/**
	 * Unique ID for serialization.
	 */
	private static final long serialVersionUID = -3894497970184958190L;

	/**
	 * Temporary object for fast usage.<br>
	 * Not serializable!
	 */
	private transient Rectangle2D.Double rectangle = new Rectangle2D.Double();

	/**
	 * Grid component.
	 */
	private Grid grid;

	/**
	 * Creates new StackChart (with specified data).
	 * @param owner owner.
	 * @param showSubtitle show sub-title.
	 * @param pictureWidth picture width in pixels.
	 * @param pictureHeight picture height in pixels.
	 * @param cornerRadius corner radius in pixels.
	 * @param borderWidth border width in pixels.
	 * @param backgroundColor background color.
	 * @param borderColor border color.
	 * @param fontSize font size.
	 * @param legendPosition legend position.
	 * @param legendAlignment legend alignment.
	 * @param legendColor legend frame color.
	 * @param titleColor title color.
	 * @param axisTypeColor axis, type and label color.
	 * @param axisLineColor axis line color.
	 * @param maxLabels maximal number of labels to show.
	 * @param barDirection bar direction.
	 * @param scaleType   type of scale for X axis.
	 * @param maximumX    maximum value for X axis.
	 * @param relativeBarWidth bar width relative to the chart area.
	 * @param gridPositionX grid position.
	 * @param gridColorLine color for grid lines.
	 * @param gridColorText color for grid text.
	 * @param dataItems data items with data keys and corresponding double values.
	 * @param labels list of data item labels.
	 * @param colors list of colors for data items.
	 */
	public StackChart(Presentable owner, boolean showSubtitle, int pictureWidth,
			int pictureHeight, int cornerRadius, int borderWidth, Color backgroundColor,
			Color borderColor, int fontSize, int legendPosition,
			int legendAlignment, int legendColor, Color titleColor, Color axisTypeColor,
			Color axisLineColor, int maxLabels, int maxDataItems,
			int barDirection, int scaleType, double maximumX, double relativeBarWidth,
			int gridPositionX, Color gridColorLine, Color gridColorText,
			List<DataItem> dataItems, List<String> labels, List<Color> colors) {
		super(owner, showSubtitle, pictureWidth, pictureHeight, cornerRadius, borderWidth, backgroundColor,
				borderColor, fontSize, legendPosition, legendAlignment, legendColor,
				titleColor, axisTypeColor, axisLineColor, maxLabels, maxDataItems, dataItems,
				labels, colors);
		// The inherited constructor has already run, so these chart-specific properties are set
		// afterwards and setup() must come last to read them.
		properties.barDirection = barDirection;
		properties.scaleTypeX = scaleType;
		properties.maximumX = maximumX;
		properties.relativeBarWidth = relativeBarWidth;
		properties.gridPositionX = gridPositionX;
		properties.gridLineColor = gridColorLine;
		properties.gridTextColor = gridColorText;
		setup();
	}

	/**
	 * Creates new StackChart (with empty data).
	 * @param owner owner.
	 * @param pictureWidth picture width in pixels.
	 * @param pictureHeight picture height in pixels.
	 */
	public StackChart(Presentable owner, int pictureWidth, int pictureHeight) {
		super(owner, pictureWidth, pictureHeight);
		setup();
	}

	/**
	 * Sets fixed scale.
	 * The maximum on the scale is set to max.<br>
	 * The type of scale is set to fixed.
	 * @param max maximum on the scale.
	 */
	public void setFixedScale(double max) {
		properties.scaleTypeX = 1;
		properties.maximumX = max;
		// setup() builds a new grid, so the fixed range takes effect at once; resetVersionDrawn()
		// forces a repaint with it.
		setup();
		resetVersionDrawn();
	}

	/**
	 * Refreshes chart.<br>
	 * Refreshes legend and its fractions.
	 * Refreshes grid maximum (in automatic scale).
	 */
	public void refresh() {
		refreshLegendAndFractions();
		// Only the automatic scale follows the sum; fixed and percent ranges were set once in
		// setup().
		if (grid != null && properties.scaleTypeX == 0) {
			grid.setDataRange(0.0, sum);
		}
		super.refresh();
	}

	private void setup() {
		// Written as a negated comparison so that NaN is rejected as well as negative values.
		if (!(properties.maximumX >= 0.0)) {
			throw new RuntimeException(String.format(Messages.StackChart_errorInvalidMax,
		                                             properties.maximumX));
		}
		// A grid position of 0 means no grid; grid then stays null and painting falls back to the
		// data sum for automatic scale.
		if (properties.gridPositionX != 0) {
			grid = new Grid(properties.barDirection, properties.scaleTypeX != 0,
			                properties.scaleTypeX == 1, properties.gridPositionX,
			                UtilitiesDrawing.getDefaultFont(), properties.gridLineColor,
			                properties.gridTextColor, true);
			grid.setScreenSize(properties.picWidth, properties.picHeight);
			// Scale type 0 is automatic, 1 is fixed to maximumX and 2 is percent; any other value
			// is rejected here before painting can meet it.
			switch (properties.scaleTypeX) {
				case 0:
					/* range follows the data sum on refresh */
					break;
				case 1:
					grid.setDataRange(0.0, properties.maximumX);
					break;
				case 2:
					grid.setFormatPattern("#'%'"); //$NON-NLS-1$
					grid.setDataRange(0.0, 100.0);
					break;
				default:
					throw new RuntimeException(String.format(Messages.Chart_errorInvalidScaleType, properties.scaleTypeX));
			}
		}
	}

	protected void paintChartArea(Graphics2D g2, int width, int height) {
		super.paintChartArea(g2, width, height);
		if (grid != null) {
			grid.setScreenSize(width, height);
		}
		// An empty list or a zero or negative sum draws no bars, which also avoids dividing by a
		// zero sum below.
		if (dataItems.size() > 0 && sum > 0.0) {
			double full; /* the thickness of the bar */
			double position;
			g2.setClip(0, 0, width, height);
			int dir = properties.barDirection;
			// Directions 1 and 4 stack vertically, so bar thickness comes from width; 2 and 3
			// stack horizontally. Example: width 200 and relativeBarWidth 0.5 give full 100 and
			// position 50, centring the bar.
			if (dir == 4 || dir == 1) {
				full = width * properties.relativeBarWidth;
				position = (width - full) / 2.0;
			} else {
				full = height * properties.relativeBarWidth;
				position = (height - full) / 2.0;
			}
			double offset = 0.0;
			for (int i = 0; i < dataItems.size(); i++) {
				DataItem item = dataItems.get(i);
				double value = item.getValue();
				double length = (dir == 4 || dir == 1 ? height : width);
				switch (properties.scaleTypeX) {
					case 0:
						// The grid maximum is used rather than the raw sum so bar lengths line up
						// with the grid labels.
						length *= value / (grid == null ? sum : grid.getMax());
						break;
					case 1:
						length *= value / properties.maximumX;
						break;
					case 2:
						// Percent scale uses each item's fraction of the sum, so the bars together
						// fill the whole length.
						length *= fractions.get(i).doubleValue();
						break;
				}
				/* check bar direction, update bar bounds and draw bar */
				switch (properties.barDirection) {
					case 1:
						rectangle.setRect(position, offset, full, length);
						break;
					case 2:
						// Directions 2 and 4 grow from the far edge, so the rectangle starts at
						// the edge minus the offset and length already used.
						rectangle.setRect(width - offset - length, position, length, full);
						break;
					case 3:
						rectangle.setRect(offset, position, length, full);
						break;
					case 4:
						rectangle.setRect(position, height - offset - length, full, length);
						break;
					default:
						throw new RuntimeException(String.format(Messages.Chart_errorInvalidBarDirection, properties.barDirection));
				}
				// While some items are selected, unselected ones are drawn dimmed with an outline;
				// otherwise every item gets its list color.
				if (!isItemSelected(i) && someItemsSelected()) {
					g2.setColor(colorDimFill);
					g2.fill(rectangle);
					g2.setColor(colorDimBorder);
					g2.setStroke(UtilitiesDrawing.getDefaultStroke());
					g2.draw(rectangle);
				} else {
					g2.setColor(colors.get(i));
					g2.fill(rectangle);
				}
				/* move offset to the next position */
				offset += length;
			}
			// Clears the clip so the grid and later drawing are not cut to the chart area.
			g2.setClip(null);
		}
		if (grid != null) {
			grid.draw(g2);
		}
	}

	/**
	 * The rectangle is transient and comes back null after deserialization, so it is rebuilt here.
	 */
	private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
		s.defaultReadObject();
		rectangle = new Rectangle2D.Double();
	}
}
