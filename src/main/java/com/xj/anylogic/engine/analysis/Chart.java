package com.xj.anylogic.engine.analysis;

import com.xj.anylogic.engine.Engine;
import com.xj.anylogic.engine.Presentable;
import com.xj.anylogic.engine.Utilities;
import com.xj.anylogic.engine.internal.Utils;
import com.xj.anylogic.engine.internal.presentation.UtilitiesDrawing;
import com.xj.anylogic.engine.presentation.ShapeControl;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.Locale;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Base class of the charts. A chart is a control whose component draws the whole chart: its
 * background, the chart area (drawn by the subclass in {@link #paintChartArea(Graphics2D, int, int)})
 * and the legend below it. A click on a legend item selects it; while some items are selected, the
 * others are drawn dimmed.
 */
public abstract class Chart extends ShapeControl {

   private static final long serialVersionUID = 1L;

   /**
    * The settings of a chart.
    */
   public static class Properties implements Serializable {
      private static final long serialVersionUID = 1L;

      /** Background and border of the whole chart, null for none */
      public Color backgroundColor, borderColor;
      /** Position and size of the chart area (the picture) inside the chart */
      public int picX, picY, picWidth, picHeight;
      /** Background and border of the chart area, null for none */
      public Color picBackgroundColor, picBorderColor;
      /** Legend: 0 for no legend, otherwise it is shown in the bottom legendSize pixels */
      public int legendPos, legendSize;
      public Color legendTextColor;
      /** Scales: 0 auto, 1 fixed, 2 percent (bar charts) */
      public int scaleTypeX, scaleTypeY;
      public double minimumX, maximumX, minimumY, maximumY;
      /** Grids: label position, 0 for no grid */
      public int gridPositionX, gridPositionY;
      public Color gridLineColor, gridTextColor;
      /** Bar charts: direction 1 up, 2 left, 3 right, 4 down; width relative to the slot */
      public int barDirection;
      public double relativeBarWidth;
      /** Time charts: the pattern of date labels, null for times */
      public String dateFormatPattern;
      /** Histograms */
      public boolean showPDF, showCDF, showMean, drawEnvelopes;
   }

   /** Height of one legend row */
   private static final int LEGEND_ROW = 16;

   /**
    * Subclasses fill items; items, titles and legendItems are kept index-aligned by doRemove.
    */
   protected List<? extends ChartItem> items;
   protected List<String> titles;
   protected Properties properties;

   protected Color colorDimFill = new Color(0xE0, 0xE0, 0xE0);
   protected Color colorDimBorder = new Color(0xB0, 0xB0, 0xB0);
   protected Color colorLegendTextSelected = Color.BLACK;
   /**
    * English symbols keep the decimal point a '.', whatever the default locale: 12.34 gives
    * "12.3".
    */
   protected NumberFormat percentFormat = new DecimalFormat("0.0", DecimalFormatSymbols.getInstance(Locale.ENGLISH)); //$NON-NLS-1$

   private final List<String> legendItems = new ArrayList<String>();
   /**
    * Bit i is the selection state of legend item i.
    */
   private final BitSet selectedItems = new BitSet();
   /**
    * resetVersionDrawn also sets -1, so the next refresh repaints unless the computed version
    * happens to equal -1.
    */
   private long versionDrawn = -1;

   /**
    * The component and legendBounds are not serialized. getJComponent builds the component again
    * when needed, and until the legend has been painted legendBounds stays null, so clicks are
    * ignored.
    */
   private transient JComponent component;
   /** Where the legend items were last drawn, in chart coordinates */
   private transient List<Rectangle> legendBounds;

   protected Chart(Presentable presentable, boolean visible, int x, int y, int width, int height,
         Color backgroundColor, Color borderColor, int picX, int picY, int picWidth, int picHeight,
         Color picBackgroundColor, Color picBorderColor, Color legendTextColor, int legendSize, int legendPos,
         List<String> titles) {
      super(presentable, true, x, y, width, height);
      this.visible = visible;
      properties = new Properties();
      properties.backgroundColor = backgroundColor;
      properties.borderColor = borderColor;
      properties.picX = picX;
      properties.picY = picY;
      properties.picWidth = picWidth;
      properties.picHeight = picHeight;
      properties.picBackgroundColor = picBackgroundColor;
      properties.picBorderColor = picBorderColor;
      properties.legendTextColor = legendTextColor;
      properties.legendSize = legendSize;
      properties.legendPos = legendPos;
      // A null title list becomes an empty list, so getTitle and doRemove work on it.
      this.titles = titles != null ? titles : new ArrayList<String>();
   }

   /**
    * Creates the chart of a model's chart shape: its settings and titles come from the presentable.
    */
   protected Chart(Presentable presentable, int id, int index) {
      super(presentable, id, index);
      properties = presentable.getShapeChartProperties(id, index);
      titles = presentable.getShapeChartDataTitles(id, index);
      width = presentable.getShapeWidth(id, index);
      height = presentable.getShapeHeight(id, index);
   }

   /**
    * A chart has no action.
    */
   @Override
   public void action() {
   }

   @Override
   public JComponent getJComponent() {
      if (component == null) {
         component = new JPanel(null) {
            private static final long serialVersionUID = 1L;

            @Override
            protected void paintComponent(Graphics g) {
               // A copy of the graphics keeps the scale from reaching Swing's own graphics; it is
               // disposed in finally even if painting throws.
               Graphics2D g2 = (Graphics2D) g.create();
               try {
                  // When the panel size differs from the chart size, the picture is scaled to fill
                  // it: a 200-wide chart in a 400-pixel panel is drawn at scale 2.
                  if (getWidth() != (int) width || getHeight() != (int) height) {
                     g2.scale(getWidth() / width, getHeight() / height);
                  }
                  Chart.this.paint(g2);
               } finally {
                  g2.dispose();
               }
            }
         };
         // Not opaque, because the background is painted only when backgroundColor is set.
         component.setOpaque(false);
         component.setBounds((int) x, (int) y, (int) width, (int) height);
         component.setPreferredSize(component.getSize());
         component.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
               // Pixel positions are mapped back to chart coordinates, the inverse of the paint
               // scale: x = 300 in a 400-pixel panel of a 200-wide chart gives 150.
               onLegendClick(e.getX() * width / component.getWidth(), e.getY() * height / component.getHeight());
            }
         });
      }
      return component;
   }

   /**
    * Draws the whole chart in chart coordinates.
    */
   void paint(Graphics2D g) {
      g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      int w = (int) width, h = (int) height;
      if (properties.backgroundColor != null) {
         g.setColor(properties.backgroundColor);
         g.fillRect(0, 0, w, h);
      }
      // The chart area gets its own translated copy so the legend and border keep chart
      // coordinates.
      Graphics2D area = (Graphics2D) g.create();
      try {
         area.translate(properties.picX, properties.picY);
         paintChartArea(area, properties.picWidth, properties.picHeight);
      } finally {
         area.dispose();
      }
      if (properties.legendPos != 0) {
         // The legend is drawn after the chart area, and the border after both, so each lies on
         // top of what came before.
         paintLegend(g, w, h);
      }
      if (properties.borderColor != null) {
         g.setColor(properties.borderColor);
         // drawRect covers width + 1 pixels, so w - 1 and h - 1 keep the border inside the
         // component.
         g.drawRect(0, 0, w - 1, h - 1);
      }
   }

   /**
    * Draws the background and the border of the chart area; subclasses draw their data over it.
    */
   protected void paintChartArea(Graphics2D g, int width, int height) {
      if (properties.picBackgroundColor != null) {
         g.setColor(properties.picBackgroundColor);
         g.fillRect(0, 0, width, height);
      }
      if (properties.picBorderColor != null) {
         g.setColor(properties.picBorderColor);
         g.drawRect(0, 0, width, height);
      }
   }

   /**
    * Draws the icon of the legend item i in a legend row whose top left corner is (0, 0); the text
    * starts at x = 20.
    */
   protected abstract void paintLegendIcon(Graphics2D g, int i);

   /**
    * Lays the legend items out in rows, left to right, in the bottom part of the chart.
    */
   private void paintLegend(Graphics2D g, int w, int h) {
      List<Rectangle> bounds = new ArrayList<Rectangle>();
      g.setFont(UtilitiesDrawing.getDefaultFont());
      int left = properties.picX;
      // A positive legendSize puts the legend in the bottom legendSize pixels; otherwise it starts
      // 20 pixels below the chart area.
      int top = properties.legendSize > 0 ? h - properties.legendSize : properties.picY + properties.picHeight + 20;
      int x = left, y = top;
      for (int i = 0; i < legendItems.size(); i++) {
         String text = legendItems.get(i);
         // 20 pixels for the icon, then the text and a 10-pixel gap.
         int itemWidth = 20 + g.getFontMetrics().stringWidth(text) + 10;
         // A new row starts only after at least one item, so an item wider than the chart gets a
         // row of its own instead of an endless run of empty rows.
         if (x > left && x + itemWidth > w) {
            x = left;
            y += LEGEND_ROW;
         }
         Graphics2D icon = (Graphics2D) g.create();
         try {
            icon.translate(x, y);
            paintLegendIcon(icon, i);
         } finally {
            icon.dispose();
         }
         g.setColor(isItemSelected(i) ? colorLegendTextSelected
               : properties.legendTextColor != null ? properties.legendTextColor : Color.BLACK);
         // The text baseline sits 14 pixels into the 16-pixel row.
         g.drawString(text, x + 20, y + 14);
         bounds.add(new Rectangle(x, y, itemWidth, LEGEND_ROW));
         x += itemWidth;
      }
      // The whole list is swapped in after drawing, so a click never sees a half-built list.
      legendBounds = bounds;
   }

   /**
    * A click on a legend item selects it or, if it is selected, clears the selection of it.
    */
   private void onLegendClick(double x, double y) {
      List<Rectangle> bounds = legendBounds;
      if (bounds == null) {
         return;
      }
      for (int i = 0; i < bounds.size(); i++) {
         if (bounds.get(i).contains(x, y)) {
            // The bit toggles, so a second click on the same item clears its selection.
            selectedItems.flip(i);
            getJComponent().repaint();
            return;
         }
      }
   }

   protected void addLegendItem(String text) {
      legendItems.add(text);
   }

   protected String getLegendItemText(int i) {
      return legendItems.get(i);
   }

   protected void setLegendItemText(int i, String text) {
      legendItems.set(i, text);
   }

   protected boolean isItemSelected(int i) {
      return selectedItems.get(i);
   }

   protected boolean someItemsSelected() {
      return !selectedItems.isEmpty();
   }

   /**
    * Redraws the chart if its items changed since it was last drawn.
    */
   public void refresh() {
      // The version mixes the item count with each item's version, as hashCode does: two items
      // with versions 3 and 5 give (2 * 31 + 3) * 31 + 5 = 2020. A collision leaves the chart
      // unrepainted; null items count as version 0.
      long version = items == null ? 0 : items.size();
      if (items != null) {
         for (ChartItem item : items) {
            version = 31 * version + item.getVersion();
         }
      }
      if (version != versionDrawn) {
         versionDrawn = version;
         getJComponent().repaint();
      }
   }

   /**
    * Refreshes the chart unless the model runs: a running model refreshes it with each frame.
    */
   protected void refreshIfNotRunning() {
      Engine engine = presentable != null ? presentable.getEngine() : null;
      if (engine == null || engine.getState() != Engine.RUNNING) {
         refresh();
      }
   }

   /**
    * Makes the next refresh redraw the chart, e.g. after a change of its settings.
    */
   protected void resetVersionDrawn() {
      versionDrawn = -1;
   }

   /**
    * A model's chart shape is refreshed when the panel confirms it.
    */
   @Override
   public void update() {
      refresh();
   }

   public ChartItem get(int i) {
      return items.get(i);
   }

   public int getCount() {
      return items.size();
   }

   public String getTitle(int i) {
      return titles.get(i);
   }

   /**
    * Removes the item with its title and legend entry; returns its index, or -1 if the chart
    * doesn't hold it.
    */
   protected int doRemove(ChartItem item) {
      // Removing the same index from every list keeps items, titles and legend entries aligned.
      int i = items.indexOf(item);
      if (i >= 0) {
         items.remove(i);
         titles.remove(i);
         legendItems.remove(i);
         // Selection bits above i move down one: selection {1, 3} minus item 1 becomes {2}.
         for (int j = i; j < legendItems.size(); j++) {
            selectedItems.set(j, selectedItems.get(j + 1));
         }
         selectedItems.clear(legendItems.size());
         resetVersionDrawn();
      }
      return i;
   }

   public void removeAll() {
      // Back to front, so the indexes of the items not yet removed don't shift.
      for (int i = getCount() - 1; i >= 0; i--) {
         doRemove(get(i));
      }
      // One refresh after all removals, not one for each item.
      refreshIfNotRunning();
   }

   /**
    * Copies the items to the clipboard, a line each: the title, a tab and the item. Returns the
    * text.
    */
   public String copyToClipboard() {
      StringBuilder buf = new StringBuilder();
      for (int i = 0; i < getCount(); i++) {
         buf.append(getTitle(i)).append('\t').append(get(i)).append(Utils.LINE_SEPARATOR);
      }
      String ret = buf.toString();
      // Throws in headless mode, after the text has been built.
      Utilities.copyToClipboard(ret);
      return ret;
   }
}
