package com.xj.anylogic.engine.analysis;

import com.xj.anylogic.engine.Presentable;
import com.xj.anylogic.engine.Utilities;
import com.xj.anylogic.engine.internal.Messages;
import com.xj.anylogic.engine.internal.Utils;
import com.xj.anylogic.engine.presentation.UtilitiesColor;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.List;

/** Base class for charts which contain only one data set */
public abstract class Chart1D extends Chart {

   // ================================================================================
   // The following fields are serialized
   
   private static final long serialVersionUID = 4316363062680510302L;

   /** Data items */
   protected List<DataItem> dataItems;
   /** Colors of data items */
   protected List<Color> colors;

   // ================================================================================

   @Override
   public String copyToClipboard() {
      // Each item produces one line: the title, a tab, then the item's own text form.
      StringBuilder buf = new StringBuilder();
      for (int i = 0; i < dataItems.size(); i++) {
         buf.append(titles.get(i)).append('\t').append(dataItems.get(i)).append(Utils.LINE_SEPARATOR);
      }
      String ret = buf.toString();
      Utilities.copyToClipboard(ret);
      return ret;
   }
   
   /**
    * Constructs a 1D chart. 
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
   public Chart1D(Presentable presentable, boolean visible,
         int x, int y, int width, int height, Color backgroundColor,
         Color borderColor, int marginLeft, int marginTop, int marginRight,
         int marginBottom, Color titleColor, Color axisColor,
         Color textColor, int legendPos, int legendDist, 
         List<DataItem> dataItems, List<String> titles, List<Color> colors) {
      super(presentable, visible, x, y, width, height, backgroundColor, borderColor, 
            marginLeft, marginTop, marginRight, marginBottom, titleColor, axisColor, textColor,
            legendPos, legendDist, titles);
      // With no data items, both lists start empty and the colors argument is ignored. Otherwise
      // the given lists are kept as they are, so later additions change them.
      if (dataItems == null) {
         this.dataItems = new ArrayList<DataItem>();
         this.colors = new ArrayList<Color>();
      } else {
         this.dataItems = dataItems;
         this.colors = colors;
      }
      setup();
   }

   /**
    * Creates a new 1D chart shape. This method is used while constructing experiment shapes only
    */
   public Chart1D(Presentable agent, int id, int index) {
      super(agent, id, index);
      dataItems = presentable.getShapeChartDataItems(id, index);
      colors = presentable.getShapeChartDataColors(id, index);
      setup();
   }

   public void addDataItem(DataItem dataItem, String title, Color color) {
      dataItems.add(dataItem);
      titles.add(title);
      colors.add(color);
      String value = Utilities.format(dataItem.getValue() !=0 ? dataItem.getValue() : 100.001); 
      // For sum charts with a legend, or on the percent scale, a placeholder "(100.0%)" is
      // appended until refresh computes the real share. && binds before ||.
      addLegendItem(title + ": " + value + (this instanceof Chart1DSum && properties.legendPos != 0
            || properties.scaleTypeX == 2 ? " (100.0%)" : ""));
   }

   public void addDataItem(DataItem dataItem) {
      addDataItem(dataItem, Messages.Chart1D_dataItem, UtilitiesColor.royalBlue);
   }
   
   /* (non-Javadoc)
    * @see com.xj.anylogic.engine.analysis.Chart#doRemove(com.xj.anylogic.engine.analysis.ChartItem)
    */
   @Override
   protected int doRemove(ChartItem dataItem) {
      // A non-negative result is taken as the removed item's index. The color at that index is
      // dropped so the lists stay aligned.
      int ret = super.doRemove(dataItem);
      if (ret >= 0) {
         colors.remove(ret);
      }
      return ret;
   }
   
   /**
    * Returns the color of the data item with the given index.
    */
   public Color getColor(int index) {
      return colors.get(index);
   }
   
   /**
    * Sets up the chart.
    */
   private void setup() {
      // Data items, titles and colors are read by a shared index, so there must be no nulls and
      // all three lists must have equal length.
      for (DataItem i : dataItems) {
         if (i == null) {
            throw new RuntimeException(Messages.Chart1D_errorNullDataItem);
         }
      }
      if (colors.size() != dataItems.size() || titles.size() != dataItems.size()) {
         throw new RuntimeException(Messages.Chart1D_errorDataItemsTitlesAndColorsDontMatch);
      }
      // items is the same list as dataItems, so removals done through the base class act on the
      // data items.
      items = dataItems;
      for (int i = 0; i < dataItems.size(); i++) {
         // Legend entries are added in item order, so a legend index always equals the item index.
         super.addLegendItem(titles.get(i) + ": " + Utilities.format(dataItems.get(i).getValue()));
      }
   }

   /* (non-Javadoc)
    * @see com.xj.anylogic.engine.analysis.Chart#paintLegendIcon(java.awt.Graphics2D, int)
    */
   @Override
   protected void paintLegendIcon(Graphics2D g, int i) {
      g.setColor(colors.get(i));
      // The legend icon is a 12-by-7 swatch whose bottom edge sits at y = 14.
      int height = 7;
      g.fillRect(5, 14 - height, 12, height);
   }
}
