package com.xj.anylogic.engine.analysis;

import com.xj.anylogic.engine.Presentable;
import com.xj.anylogic.engine.Utilities;
import com.xj.anylogic.engine.internal.Messages;
import com.xj.anylogic.engine.internal.presentation.UtilitiesDrawing;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.List;

/** A bar chart. */
public class BarChart extends Chart1D {

   // ================================================================================
   // The following fields are serialized
   
   private static final long serialVersionUID = -4169997974951063449L;
   
   /** Minimum value */
   private double min;
   /** Maximum value */
   private double max;
   /** total sum */
   private double sum;
   /** The grid */
   private Grid grid;
   
   // ================================================================================

   /** A rectangle that is reused for drawing to avoid new object creation */
   private transient Rectangle2D.Double rectangle = new Rectangle2D.Double();
   
   /**
    * Constructs a chart.
    * @param presentable - owner
    * @param visible if the chart is visible
    * @param x top-left screen x coordinate
    * @param y top-left screen y coordinate
    * @param width screen width
    * @param height screen height
    * @param backgroundColor background color
    * @param borderColor border color
    * @param marginLeft left margin
    * @param marginTop top margin
    * @param marginRight right margin
    * @param marginBottom bottom margin
    * @param titleColor the color of title text
    * @param axisColor the color of axis
    * @param textColor the color of text
    * @param x2 legend position
    * @param y2 legend distance
    * @param barDirection bar direction
    * @param scaleTypeX scale type on X axis
    * @param minimumX lower bound of X axis
    * @param maximumX upper bound of X axis
    * @param relativeBarWidth bar width relative to its maximum possible width (between 0 and 1)
    * @param gridPositionX grid position over X axis
    * @param gridLineColor grid line color
    * @param gridTextColor grid text color
    * @param dataItems list of data items
    * @param titles list of titles
    * @param colors list of colors
    */
   public BarChart(Presentable presentable, boolean visible, int x,
         int y, int width, int height, Color backgroundColor,
         Color borderColor, int marginLeft, int marginTop, int marginRight,
         int marginBottom, Color titleColor, Color axisColor,
         Color textColor, int x2, int y2, int barDirection,
         int scaleTypeX,
         double minimumX,
         double maximumX,
         double relativeBarWidth, int gridPositionX, Color gridLineColor,
         Color gridTextColor, List<DataItem> dataItems, List<String> titles, List<Color> colors) {
      // The x2 and y2 arguments are passed to the base as the legend position and legend distance.
      super(presentable, visible, x, y, width, height, backgroundColor, borderColor, 
            marginLeft, marginTop, marginRight, marginBottom, titleColor, axisColor, textColor, 
            x2, y2, dataItems, titles, colors);
      // The axis settings must be stored before setup() runs, because setup() validates them and
      // builds the grid from them.
      properties.barDirection = barDirection;
      properties.scaleTypeX = scaleTypeX;
      properties.minimumX = minimumX;
      properties.maximumX = maximumX;
      properties.relativeBarWidth = relativeBarWidth;
      properties.gridPositionX = gridPositionX;
      properties.gridLineColor = gridLineColor;
      properties.gridTextColor = gridTextColor;
      setup();
   }
   
   /**
    * Here setup() only sees the properties and data items that the base constructors have already
    * filled in.
    */
   public BarChart(Presentable agent, int id, int index) {
      super(agent, id, index);
      setup();
   }

   /* (non-Javadoc)
    * @see com.xj.anylogic.engine.analysis.Chart1D#addDataItem(com.xj.anylogic.engine.analysis.DataItem, java.lang.String, java.awt.Color)
    */
   @Override
   public void addDataItem(DataItem dataItem, String title, Color color) {
      super.addDataItem(dataItem, title, color);
      refreshIfNotRunning();
   }
   
   /**
    * Switches to fixed scale.
    * @param minimumX lower bound of X axis
    * @param maximumX upper bound of X axis
    */
   public void setFixedScale(double minimumX, double maximumX) {
      // Scale type 1 is the fixed range. setup() rebuilds the grid from the new bounds and throws
      // if the range does not contain zero.
      properties.scaleTypeX = 1;
      properties.minimumX = minimumX;
      properties.maximumX = maximumX;
      setup();
      resetVersionDrawn();
   }
   
   /* (non-Javadoc)
    * @see com.xj.anylogic.engine.analysis.Chart#refresh()
    */
   @Override
   public void refresh() {
      // min and max start at zero rather than at the first value, so the range always includes the
      // zero axis. For example, values 3 and 7 give min 0 and max 7.
      min = 0;
      max = 0;
      sum = 0;
      for (int i = 0; i < dataItems.size(); i++) {
         double x = dataItems.get(i).getValue();
         sum += x;
         if (x < min) {
            min = x;
         }
         if (x > max) {
            max = x;
         }
      }
      // Only the auto scale (type 0) follows the data. The fixed and percent scales get their
      // range once, in setup().
      if (grid != null && properties.scaleTypeX == 0) {
         grid.setDataRange(min, max);
      }
      if (properties.legendPos != 0) {
         for (int i = 0; i < dataItems.size(); i++) {
            double x = dataItems.get(i).getValue();
            setLegendItemText(i, titles.get(i) + ": " + Utilities.format(x));
            // On the percent scale each entry also shows its share of the total. For example, 25
            // out of a sum of 200 shows as 12.5%.
            if (properties.scaleTypeX == 2) {
               setLegendItemText(i, getLegendItemText(i) + " (" + 
                  percentFormat.format(100.0 * x / sum) + "%)");
            }
         }
      }
      super.refresh();
   }

   /**
    * Sets up the chart.
    */
   private void setup() {
      // Every bar is drawn from the zero axis, so the X range must include zero. For example, [5,
      // 10] is rejected.
      if (!(properties.minimumX <= 0 && 0 <= properties.maximumX)) {
         throw new RuntimeException(Messages.BarChart_intervalMustContainZero);
      }
      // A grid position of 0 means no grid is created here.
      if (properties.gridPositionX != 0) {
         grid = new Grid(properties.barDirection, properties.scaleTypeX != 0, 
            properties.scaleTypeX == 1, properties.gridPositionX, UtilitiesDrawing
               .getDefaultFont(), properties.gridLineColor, properties.gridTextColor, true);
         grid.setScreenSize(properties.picWidth, properties.picHeight);
         switch (properties.scaleTypeX) {
         case 0:
            break;
         case 1:
            grid.setDataRange(properties.minimumX, properties.maximumX);
            break;
         case 2:
            // The quotes make the percent sign literal text, so labels read like "40%". The grid
            // itself always spans 0 to 100.
            grid.setFormatPattern("#'%'");
            grid.setDataRange(0.0, 100.0);
            break;
         default:
            throw new RuntimeException(String.format(Messages.Chart_errorInvalidScaleType, properties.scaleTypeX));
         }
      }
      // This is a placeholder percentage. refresh() replaces it with the real share.
      if (properties.legendPos != 0 && 
            properties.scaleTypeX == 2) {
         for (int i = 0; i < dataItems.size(); i++) {
            setLegendItemText(i, getLegendItemText(i) + " (100.0%)");
         }
      }
   }

   /* (non-Javadoc)
    * @see com.xj.anylogic.engine.analysis.Chart#paintChartArea(java.awt.Graphics2D, int, int)
    */
   @Override
   protected void paintChartArea(Graphics2D g, int width, int height) {
      super.paintChartArea(g, width, height);
      // draw data
      if (grid != null) {
         // The grid is resized on every paint, so its scale matches the area actually being drawn.
         grid.setScreenSize(width, height);
      }
      if (dataItems.size() > 0) {
         // The clip keeps bars that exceed a fixed range inside the chart area.
         g.setClip(0, 0, width, height);
         double gain = 0.0;
         // Directions 1 and 4 place bars side by side across the width; directions 2 and 3 stack
         // them down the height. For example, width 300 with 3 items gives slots of 100, and a
         // relative width of 0.8 gives bars of 80 with 10 of padding on each side.
         double spacing = (double) (properties.barDirection != 4 && properties.barDirection != 1 ? height : width)
               / dataItems.size();
         double currentSize = spacing * properties.relativeBarWidth;
         double deltaSupportPoint = (spacing - currentSize) / 2;
         double delta = 0.0;
         // initialize axis scale and size factor
         double minX, maxX;
         // The auto scale prefers the grid's bounds when a grid exists. The percent scale uses the
         // sum as its maximum, so each bar's length is its share of the total.
         switch (properties.scaleTypeX) {
         case 0:
            minX = grid == null ? min : grid.getMin();
            maxX = grid == null ? max : grid.getMax();
            break;
         case 1:
            minX = properties.minimumX;
            maxX = properties.maximumX;
            break;
         case 2:
            minX = 0.0;
            maxX = sum;
            break;
         default:
            minX = 0.0;
            maxX = 0.0;
            break;
         }
         double deltaX = maxX - minX;
         // initialize axis coordinates on which the bars start
         double gainY;
         // gainY is the screen coordinate of the zero axis. For direction 4 with minX -50, maxX
         // 150 and height 200, it is 150/200*200 = 150. Positive bars rise from there and negative
         // bars drop below it.
         switch (properties.barDirection) {
         case 1:
            gainY = -minX / deltaX * height;
            break;
         case 2:
            gainY = maxX / deltaX * width;
            break;
         case 3:
            gainY = -minX / deltaX * width;
            break;
         case 4:
            gainY = maxX / deltaX * height;
            break;
         default:
            throw new RuntimeException(String.format(Messages.Chart_errorInvalidBarDirection, 
                  properties.barDirection));
         }
         // draw bars
         double size;
         for (int i = 0; i < dataItems.size(); i++) {
            double x = dataItems.get(i).getValue();
            // This is the signed bar length in pixels along the value axis. For example, value 50
            // with deltaX 200 over 200 pixels gives 100.
            size = x * (properties.barDirection != 4 && properties.barDirection != 1 ? width : height) / deltaX;
            switch (properties.barDirection) {
            case 1:
               // A rectangle needs a non-negative size, so the length is taken as an absolute
               // value. The origin moves to whichever side of the axis the bar extends toward.
               rectangle.setRect(gain + deltaSupportPoint, gainY - (size < 0 ? -size : 0), currentSize, Math.abs(size));
               break;
            case 2:
               rectangle.setRect(gainY - (size >= 0 ? size : 0), gain + deltaSupportPoint, Math.abs(size),
                     currentSize);
               break;
            case 3:
               rectangle.setRect(gainY - (size < 0 ? -size : 0), gain + deltaSupportPoint, Math.abs(size), currentSize);
               break;
            case 4:
               rectangle.setRect(gain + deltaSupportPoint, gainY - (size >= 0 ? size : 0), currentSize, Math.abs(size));
               break;
            }
            // While any items are selected, the unselected ones are drawn dimmed with a border.
            // With no selection, every bar uses its own color.
            if (! isItemSelected(i) && someItemsSelected()) {
               g.setColor(colorDimFill);
               g.fill(rectangle);
               g.setColor(colorDimBorder);
               g.setStroke(UtilitiesDrawing.getDefaultStroke());
               g.draw(rectangle);
            } else {
               g.setColor(colors.get(i));
               g.fill(rectangle);
            }
            gain += spacing;
         }
         // The clip is cleared so the grid, including its labels, is not limited to the plot area.
         g.setClip(null);
      }
      if (grid != null) {
         grid.draw(g);
      }
   }

   /**
    * The reusable rectangle is transient. It must be recreated after deserialization, or
    * paintChartArea would find it null.
    */
   private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
      in.defaultReadObject();
      rectangle = new Rectangle2D.Double();
   }

}
