package com.xj.anylogic.engine.analysis;

import com.xj.anylogic.engine.Presentable;
import com.xj.anylogic.engine.Utilities;
import com.xj.anylogic.engine.internal.Utils;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

/** Parent class for charts which visualize some sum of 1D data */
public abstract class Chart1DSum extends Chart1D {

   // ================================================================================
   // The following fields are serialized
   
   private static final long serialVersionUID = 779053203586275851L;

   /** Total sum */
   protected double sum;
   /** Fractions */
   protected List<Double> fractions = new ArrayList<Double>();

   // ================================================================================

   @Override
   public String copyToClipboard() {
      // Each row holds the title, the item, and the item's fraction of the total as a value
      // between 0 and 1.
      StringBuilder buf = new StringBuilder();
      for (int i = 0; i < dataItems.size(); i++) {
         buf.append(titles.get(i)).append('\t').append(dataItems.get(i)).append('\t').
            append(Utilities.format(fractions.get(i))).append(Utils.LINE_SEPARATOR);
      }
      String ret = buf.toString();
      Utilities.copyToClipboard(ret);
      return ret;
   }
   
   /**
    * Constructs a 1D-based chart that visualizes some sum of its data. 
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
    * @param legendPos legend position
    * @param legendDist legend distance
    * @param dataItems list of data items
    * @param titles list of titles
    * @param colors list of colors
    */
   public Chart1DSum(Presentable presentable, boolean visible,
         int x, int y, int width, int height, Color backgroundColor,
         Color borderColor, int marginLeft, int marginTop, int marginRight,
         int marginBottom, Color titleColor, Color axisColor,
         Color textColor, int legendPos, int legendDist, 
         List<DataItem> dataItems, List<String> titles, List<Color> colors) {
      super(presentable, visible, x, y, width, height, backgroundColor, borderColor, 
            marginLeft, marginTop, marginRight, marginBottom, titleColor, axisColor, textColor, 
            legendPos, legendDist, dataItems, titles, colors);
      setup();
   }

   /**
    * Creates a new 1D-based chart shape that visualizes some sum of its data. This method is used while constructing experiment shapes only
    */
   public Chart1DSum(Presentable agent, int id, int index) {
      super(agent, id, index);
      setup();
   }

   /* (non-Javadoc)
    * @see com.xj.anylogic.engine.analysis.Chart1D#addDataItem(com.xj.anylogic.engine.analysis.DataItem, java.lang.String, java.awt.Color)
    */
   @Override
   public void addDataItem(DataItem dataItem, String title, Color color) {
      super.addDataItem(dataItem, title, color);
      // A zero fraction keeps fractions aligned with dataItems until the next refresh computes the
      // real value.
      fractions.add(0.0);
      refreshIfNotRunning();
   }

   /* (non-Javadoc)
    * @see com.xj.anylogic.engine.analysis.Chart1D#doRemove(com.xj.anylogic.engine.analysis.ChartItem)
    */
   @Override
   protected int doRemove(ChartItem dataItem) {
      int ret = super.doRemove(dataItem);
      if (ret >= 0) {
         // fractions is removed at the same index as the item and its color.
         fractions.remove(ret);
      }
      return ret;
   }
   
   /**
    * Sets up the chart.
    */
   private void setup() {
      // This runs after the field initializer and the Chart1D setup, so fractions is empty and the
      // legend entries already exist. It adds one zero per item.
      for (int i = 0; i < dataItems.size(); i++) {
         fractions.add(0.0);
      }
      if (properties.legendPos != 0) {
         for (int i = 0; i < dataItems.size(); i++) {
            setLegendItemText(i, getLegendItemText(i) + " (100.0%)");
         }
      }
   }

   /**
    * Refreshes legend item texts according to current data item values.
    * Recalculates the sum of all data items.
    */
   protected void refreshLegendAndFractions() {
      // The sum is rebuilt from scratch, so values that change between refreshes are always
      // reflected.
      sum = 0;
      //Fill legend items and calculate the sum of 1D data. 
      for (int i = 0; i < dataItems.size(); i++) {
         double x = dataItems.get(i).getValue();
         // The text is reset first, so repeated refreshes do not pile up percentage suffixes.
         if (properties.legendPos != 0) {
            setLegendItemText(i, titles.get(i) + ": " + Utilities.format(x));
         }
         sum += x;
      }
      //Calculate fractions and append percentages to legend items. 
      for (int i = 0; i < dataItems.size(); i++) {
         // When the sum is not positive (for example, values 5 and -5), every fraction is 0 and
         // the legend shows no percentage. For values 1 and 3 the fractions are 0.25 and 0.75.
         if (sum > 0) {
            fractions.set(i, dataItems.get(i).getValue() / sum);
            if (properties.legendPos != 0) {
               setLegendItemText(i, getLegendItemText(i) + " (" + 
                     percentFormat.format(100.0 * fractions.get(i)) + "%)");
            }
         } else {
            //If the sum is not positive, set fraction for each data item to zero.
            fractions.set(i, 0.0);
         }
      }
   }

}
