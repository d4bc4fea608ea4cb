package com.xj.anylogic.engine.analysis;

import com.xj.anylogic.engine.Presentable;
import com.xj.anylogic.engine.Utilities;
import com.xj.anylogic.engine.internal.Messages;
import com.xj.anylogic.engine.internal.Utils;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Base class for 2D charts */
public abstract class Chart2D extends Chart {

   // ================================================================================
   // The following fields are serialized
   
   private static final long serialVersionUID = -7470567390314284417L;
   
   /** Data set list */
   protected List<DataSet> dataSets;
   
   // ================================================================================
   
   /**
    * Constructs a 2D chart.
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
    * @param scaleTypeY scale type on Y axis
    * @param minimumY lower bound if axis type is fixed
    * @param maximumY upper bound if axis type is fixed
    * @param gridPositionX grid position over X axis
    * @param gridPositionY grid position over Y axis
    * @param gridLineColor grid line color
    * @param gridTextColor grid text color
    * @param dataSets list of data sets
    * @param titles list of titles
    */
   public Chart2D(Presentable presentable, boolean visible, int x,
         int y, int width, int height, Color backgroundColor,
         Color borderColor, int marginLeft, int marginTop, int marginRight,
         int marginBottom, Color titleColor, Color axisColor,
         Color textColor, int legendPos, int legendDist, int scaleTypeY, double minimumY,
         double maximumY, int gridPositionX, int gridPositionY,
         Color gridLineColor, Color gridTextColor, List<DataSet> dataSets, List<String> titles) {
      // The Y axis and grid settings are stored after the base constructor and before setup().
      super(presentable, visible, x, y, width, height, backgroundColor, borderColor, 
            marginLeft, marginTop, marginRight, marginBottom, titleColor, axisColor, textColor, 
            legendPos, legendDist, titles);
      properties.scaleTypeY = scaleTypeY;
      properties.minimumY = minimumY;
      properties.maximumY = maximumY;
      properties.gridPositionX = gridPositionX;
      properties.gridPositionY = gridPositionY;
      properties.gridLineColor = gridLineColor;
      properties.gridTextColor = gridTextColor;
      // With no data sets an empty list is used. Otherwise the given list is kept as it is, and
      // addDataSet adds to it.
      if (dataSets == null) {
         this.dataSets = new ArrayList<DataSet>();
      } else {
         this.dataSets = dataSets;
      }
      setup();
   }
   
   /**
    * Creates a new 2D chart shape. This method is used while constructing experiment shapes only
    */
   public Chart2D(Presentable agent, int id, int index) {
      super(agent, id, index);
      dataSets = presentable.getShapeChartDataSets(id, index);
      setup();
   }
   
   protected void addDataSet(DataSet dataSet, String title) {
      // The data set, its title and its legend entry are added together, so their indexes stay
      // aligned.
      dataSets.add(dataSet);
      titles.add(title);
      addLegendItem(title);
   }

   /**
    * Sets up the chart.
    */
   private void setup() {
      for (DataSet ds : dataSets) {
         if (ds == null) {
            throw new RuntimeException(Messages.Chart2D_errorNullDataSet);
         }
      }
      if (titles.size() != dataSets.size()) {
         throw new RuntimeException(Messages.Chart2D_errorDataSetsAndTitlesDontMatch);
      }
      // items is the same list as dataSets, so removals done through the base class act on the
      // data sets.
      items = dataSets;
      for (int i = 0; i < dataSets.size(); i++) {
         addLegendItem(titles.get(i));
      }
   }

   /**
    * Returns the data sets as tab-separated text, one row per distinct X value.
    */
   protected String timeChartToString() {
      StringBuilder ret = new StringBuilder();
      ret.append('\t');
      for (String s : titles) {
         ret.append(s).append('\t');
      }
      ret.append(Utils.LINE_SEPARATOR);
      // index[j] is the last point of set j already written. -1 means the set has not started yet.
      int[] index = new int[dataSets.size()];
      Arrays.fill(index, -1);
      // Output stops after 1000 rows, and the footer is written once the last allowed row is out.
      int maxPrintedRecords = 1000;
      double x, minX = Double.POSITIVE_INFINITY;
      boolean firstX;
      for (int i = 0; i < maxPrintedRecords; i++) {
         firstX = true;
         for (int j = 0; j < dataSets.size(); j++) {
            DataSet ds = dataSets.get(j);
            // This picks the smallest next X over all sets. Rows come out in ascending X only if
            // each set's X values ascend. firstX makes the first candidate win regardless of the
            // previous minX.
            if (ds.size() > 0 && index[j] + 1 < ds.size() && (firstX || ds.getX(index[j] + 1) < minX)) {
               minX = ds.getX(index[j] + 1);
               firstX = false;
            }
         }
         // No set has any points left to write.
         if (firstX) { //just means we've printed all records
            break;
         }
         //advance indexes of data sets whose next X equals minX
         for (int j = 0; j < dataSets.size(); j++) {
            DataSet ds = dataSets.get(j);
            // Only sets whose next X exactly equals minX advance. A set with a repeated X consumes
            // one point per row, so each duplicate gets its own row.
            if (index[j] + 1 < ds.size() && ds.getX(index[j] + 1) == minX) {
               index[j]++;
            }
         }
         ret.append(Utilities.format(minX)).append('\t');
         for (int j = 0; j < dataSets.size(); j++) {
            DataSet ds = dataSets.get(j);
            int k = index[j];
            // The set's first point lies beyond this X, so the cell is left empty.
            if (k < 0) {
               ret.append('\t');
            } else if (ds.getX(k) == minX)  {
               ret.append(Utilities.format(ds.getY(k))).append('\t');
            } else {//interpolate
               // Linear interpolation between points k and k+1. For example, (0,10) and (4,30) at
               // X = 1 give 10 + 1*20/4 = 15.
               if (k < ds.size() - 1) {
                  double deltaX = ds.getX(k + 1) - ds.getX(k);
                  double deltaY = ds.getY(k + 1) - ds.getY(k);
                  x = ds.getY(k) + (minX - ds.getX(k)) * deltaY / deltaX;
                  ret.append(Utilities.format(x)).append('\t');
               } else {
                  //just past the end
                  ret.append('\t');
               }
            }
         }
         ret.append(Utils.LINE_SEPARATOR);
         if (i == maxPrintedRecords - 1) {
            ret.append(Messages.Chart2D_moreItemsAvailableFooter).append(Utils.LINE_SEPARATOR);
         }
      }
      return ret.toString();
   }
   
}
