/*
 * Shows a small floating window on a presentation panel, anchored to a model point, with the
 * current value of one named field of a presentable object. The value can appear as text, as a
 * time chart, or in an editable text field. The constructor reads the field's declared type by
 * reflection to decide whether charting and editing are offered, then sizes and places the window.
 * update() is called repeatedly: it refreshes the text, appends chart samples and repositions the
 * window when the panel's view changes. Mouse handlers on an inner component drive moving,
 * resizing and the header buttons, and key and focus events of the edit field validate and commit
 * edits through the experiment's model action queue.
 */
package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.ActiveObject;
import com.xj.anylogic.engine.Engine;
import com.xj.anylogic.engine.Experiment;
import com.xj.anylogic.engine.HyperArray;
import com.xj.anylogic.engine.Presentable;
import com.xj.anylogic.engine.Utilities;
import com.xj.anylogic.engine.analysis.Chart2DPlot;
import com.xj.anylogic.engine.analysis.DataSet;
import com.xj.anylogic.engine.analysis.Plot;
import com.xj.anylogic.engine.internal.ObfuscatedString;
import com.xj.anylogic.engine.internal.Utils;
import com.xj.anylogic.engine.internal.presentation.UtilitiesDrawing;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * A transparent panel whose bounds cover both the rounded window and the gap to the origin point,
 * so a callout toward the origin can be drawn. The panel itself handles windowArea mouse events,
 * popup menu actions, and edit field key and focus events.
 */
@SuppressWarnings("serial")
  class Inspect
  extends JPanel
  implements MouseListener, MouseMotionListener, ActionListener, KeyListener,
             FocusListener
  {
  private static final long serialVersionUID = -5214374250518938914L;
  /**
   * Content mode codes passed to setContents; State.contents reuses 0 and 1 from the same
   * numbering.
   */
  private static final int CONTENTS_TEXT  = 0;
  private static final int CONTENTS_CHART = 1;
  private static final int CONTENTS_EDIT  = 2;
  
  
  /**
   * A constant hint text. validateField accepts it for any non-string type, and editCommit treats
   * it as a request to open the web site instead of as a value.
   */
  private static final String ANYLOGIC_HINT = (new ObfuscatedString(
    new long[] { -1563052428602503142L, -6977100214129110532L, 3076036982779287735L })).
    toString();
  /**
   * Matches an optionally signed run of digits with surrounding whitespace. validateField uses it
   * to tell an out-of-range int or long from text that is not a number at all: " -99999999999 "
   * matches but fails Integer.valueOf, so it is reported as out of range.
   */
  private Pattern integerPattern = Pattern.compile("\\s*\\-?\\d+\\s*");
  /**
   * Saves the edit field's own background while the field is tinted to show a validation error;
   * null means the field currently shows its normal background.
   */
  private Color editNormalBackground = null;
  
    private final Presentable presentable;
    private final String name;
    /**
     * Bit flags; when bit 0 is set the field is treated as read-only and editType becomes
     * TYPE_UNSUPPORTED.
     */
    private final int mode;
    /**
     * Model coordinates of the inspected point. They are converted to panel pixels by
     * Panel.xToScreen and yToScreen every time the component position is computed, so the window
     * follows the view.
     */
    private double xorigin;
    private double yorigin;
    /**
     * True until registerSubsequentInvocationClick is called or the window is restored;
     * isJustShown depends on it.
     */
    private boolean firstInvocation = true;
    /**
     * Offset of the window's top-left corner from the origin pixel. Positive values put the window
     * right of or below the origin, negative values left of or above it; the component's bounds
     * stretch to include the origin so the callout fits.
     */
    private int xoffset;
    private int yoffset;
    /**
     * Size of the visible rounded window, not of the whole component, which also spans the offset.
     */
    private int width;
    private int height;
    
    /**
     * Set only when the field type is a non-boolean, non-char primitive, a Number subclass or a
     * HyperArray.
     */
    private final boolean chartEnabled;

    /**
     * Edit type codes returned by getEditFieldType and switched on by convertToField and
     * validateField.
     */
    private final static int TYPE_DOUBLE = 0;
    private final static int TYPE_INT = 1;
    private final static int TYPE_BOOLEAN = 2;
    private final static int TYPE_STRING = 3;
    private final static int TYPE_LONG = 4;
    private final static int TYPE_FLOAT = 5;
    private final static int TYPE_SHORT = 6;
    private final static int TYPE_BYTE = 7;
    private final static int TYPE_CHAR = 8;

    /**
     * Marks a field that cannot be edited: final, read-only mode, a type with no code, or a field
     * that could not be found.
     */
    private final static int TYPE_UNSUPPORTED = 10;

    /**
     * Declared field type, used to find a set_ method and to print the type hint; null whenever
     * editing is unsupported.
     */
    private final Class<?> editClass;
    private final int editType;
    /**
     * True for reference types, where the literal text null is accepted and becomes a null value.
     */
    private final boolean editObject;

    private JComponent contents;    // Current contents (chart/text/edit field).
    private final JPopupMenu popupMenu;
    /**
     * Child sized and placed over the rounded window by setBounds; every mouse event handled by
     * this class comes from it, so handler coordinates are window-local.
     */
    private final JComponent windowArea;

    /**
     * Snapshot taken at mouse press: pointer position in parent coordinates plus the offsets and
     * size at that moment. Drags compute changes against it instead of adding per-event deltas.
     */
    private int xscreenpressed;
    private int yscreenpressed;
    private int xoffsetpressed;
    private int yoffsetpressed;
    private int widthpressed;
    private int heightpressed;
    /**
     * Drag modes chosen in mousePressed from where the press landed; cleared in mouseReleased.
     */
    private boolean resizing = false;
    private boolean moving = false;
    /**
     * Hover flags maintained by mouseMoved; paintComponent uses them to draw highlighted buttons
     * and header.
     */
    private boolean overHeader = false;
    private boolean overToggle = false;
    private boolean overEdit = false;
    private boolean overClose = false;
    private boolean overResize = false;
    /**
     * Reusable vertex buffers for the callout triangle: index 1 is the tip at the origin, and
     * indexes 0 and 2 sit 7 pixels either side of the window centre.
     */
    private int[] xs = new int[3];
    private int[] ys = new int[3];

    /**
     * Yellow window fill; the border and disabled colors are derived from it by darkening.
     */
    private static final Color colorBackground = UtilitiesColor.YELLOW;
    static final Color colorButtonSelectionBackground = UtilitiesColor.LIME_GREEN;
    private static final Color colorBorder = Inspect.colorBackground.darker().darker();
    static final Color colorDisabled = Inspect.colorBackground.darker();
    private static final Color colorContentsBackground = new Color(255, 255, 153);
    private static final BasicStroke stroke05 = new BasicStroke(0.5f);

    /**
     * Arc diameter of the rounded window corners, used both for drawing the border and for filling
     * the background.
     */
    private static final int cornerdiameter = 22;
    
    /**
     * Layout in pixels. The header row holds the title and three 11-pixel buttons 13 pixels apart;
     * the buttons fill the last 37 pixels before the right margin, and the title stops 39 pixels
     * short of it.
     */
    private static final int margin = 6;
    private static final int headerheight = 11;
    private static final int spaceafterheader = 2;
    private static final int resizewidth = 4;
    
    /**
     * Plot area size used when a chart is built from data sets; the window is then grown to fit
     * the plot's frame around that area.
     */
    private static final int initialChartAreaWidth = 100;
    private static final int initialChartAreaHeight = 100;
    
    /**
     * Minimum window sizes for each content mode, enforced on mode switches and while resizing.
     * The chart minimums are computed only when a data-set plot is built.
     */
    private static final int minWidthText = 81;
    private static final int minHeightText = 40;
    private static final int minWidthEdit = 151;
    private static final int minHeightEdit = 70;
    private int minWidthChart;
    private int minHeightChart;
    
    
    /**
     * Caps applied only to the initial auto-size of the text window; dragging can go past them.
     */
    private static final int maxwidth = 300;
    private static final int maxheight = 200;

    private JScrollPane textScrollPane;
    private JTextArea textArea;

    private JPanel editPane;
    private JTextField editTextField;
    private String editInitialText; // Used to compose field's display name 
                                    // (along with "*"), and also in commit.
    private JLabel infoTextField;

    /**
     * Either the plot's component, a panel wrapping the plot under a note, or a ChartArea that
     * records its own samples.
     */
    private JComponent chartArea;
    /**
     * Plot's desired outer size, set when a plot is built. setContents overwrites it with the
     * shortfall against the plot component's current size and grows the window by that amount.
     */
    private Dimension recommendedPlotSize;
    private Plot plot;
    /**
     * Engine time of the last ChartArea sample; starting at negative infinity makes the first
     * update always take a sample.
     */
    private double chartLastUpdateTime = Double.NEGATIVE_INFINITY;
    /**
     * Minimum model time between ChartArea samples. It is the run length divided by datasize, so a
     * finite run fills the buffer about once, or 0.2 for an unbounded run. Example: start 0 and
     * stop 1000 give a step of 2.
     */
    private double chartTimeStep;
    /**
     * Capacity of the ChartArea ring buffer, and the divisor for chartTimeStep.
     */
    private static final int datasize = 500;

    private Icons icons;


    /**
     * Must run on the event dispatch thread. Adds itself on top of the panel, builds the popup
     * menu, inspects the field's declared type to decide chart and edit availability, and starts
     * in text mode. It then auto-sizes the window and moves it so it stays within the panel.
     */
    Inspect(final Panel panel, final double xorigin, final double yorigin,
            final Presentable presentable, final String name, final int mode)
        {
        assert java.awt.EventQueue.isDispatchThread();

        this.xorigin = xorigin;
        this.yorigin = yorigin;

        this.presentable = presentable;
        this.name = name;
        this.icons = panel.getPresentation().icons;
        this.mode = mode;
        
        // Z order 0 puts the new window above the panel's other children.
        panel.add(this);
        panel.setComponentZOrder(this, 0);

        // Default placement: 20 pixels right of and below the origin.
        xoffset = 20;
        yoffset = 20;
        setOpaque(false);
        // Null layout: children are placed explicitly by setBounds and setupContentsBounds.
        setLayout(null);

        /* `windowArea' will intercept all mouse- related events within the
           displayed window */
        windowArea = new JComponent(){
            private static final long serialVersionUID = -3885310422902519078L;
            };
        windowArea.addMouseListener(this);
        windowArea.addMouseMotionListener(this);
        add(windowArea);
        

        JMenuItem mi;
        popupMenu = new JPopupMenu();
        // The copy item is added only when the clipboard can be reached. actionPerformed
        // identifies both items by comparing against the same message strings.
        if (Utils.canAccessSystemClipboard())
            {
            mi = new JMenuItem(com.xj.anylogic.engine.internal.Messages.Inspect_copy, icons.Copy);
            mi.addActionListener(this);
            popupMenu.add(mi);
            popupMenu.addSeparator();
            }
        mi = new JMenuItem(com.xj.anylogic.engine.internal.Messages.Inspect_close, icons.Close);
        mi.addActionListener(this);
        popupMenu.add(mi);
        
        {
        	// Collected in locals so each final field is assigned exactly once, whether reflection
        	// succeeds or throws.
        	boolean enableChart = false;
        	int editType = TYPE_UNSUPPORTED; 
        	boolean editObject = false;
        	Class<?> editClass = null;
	        // Only active objects and experiments are inspected by reflection; for any other
	        // presentable, chart and edit stay disabled.
	        if (presentable instanceof ActiveObject || presentable instanceof Experiment)
	            {
	            try
	                {
	                // getDeclaredField finds only fields declared on the class returned by
	                // getLastTopLevelClass, not inherited ones.
	                Field f = com.xj.anylogic.engine.internal.Utils.getLastTopLevelClass(presentable).
	                        getDeclaredField(name);
	                editClass = f.getType();
	                editObject = !editClass.isPrimitive();
	                if (isNumberType(editClass) || 
	                		 (HyperArray.class.isAssignableFrom(editClass))) 
	                	enableChart = true;
	                // Final fields, and mode bit 0, disable editing whatever the type.
	                editType = Modifier.isFinal(f.getModifiers()) || 
	                		   (mode & 1) != 0 ?
	                		   TYPE_UNSUPPORTED : getEditFieldType(editClass);
	                Engine e = presentable.getEngine();
	                double t = e.getStopTime() - e.getStartTime();
	                if (t == Double.POSITIVE_INFINITY)
	                	chartTimeStep = 0.2;
	                else chartTimeStep = t / datasize;
	                }
	            catch (Throwable err)
	                {
	                // Any failure, such as a missing field, falls back to a window that can only
	                // show text.
	                com.xj.anylogic.engine.internal.Utils.processThreadDeath(err);
	                // No such field in the presentable.
	                enableChart = false;
	                editType = TYPE_UNSUPPORTED;
	                }
	            } 
        	chartEnabled = enableChart;
        	this.editType = editType;
        	this.editObject = editObject;
        	// editClass is kept only when editing is possible, so getTypeString prints nothing for
        	// non-editable fields.
        	this.editClass = (editType != TYPE_UNSUPPORTED) ? editClass : null;
        }
        

        // Text mode first, so the text area's preferred size drives the initial window size.
        setContents(CONTENTS_TEXT);

        final Dimension dim = contents.getPreferredSize();

        // Width is the content width plus both margins, clamped to 81..300. Example: a preferred
        // text width of 120 gives 132.
        width = (int)Utilities.limit(
        		minWidthText, dim.width + 2*margin, maxwidth);
        // Height adds margins, header and gap, plus a horizontal scroll bar's height when the
        // width hit the 300 cap, because the text will then scroll sideways. The result is clamped
        // to 40..200.
        height = (int)Utilities.limit(
        		minHeightText, dim.height + 2*margin + headerheight + 
                spaceafterheader + 
                (width == maxwidth ?
                 (contents instanceof JScrollPane 
                 && ((JScrollPane)contents).getHorizontalScrollBar() != null ? 
                 ((JScrollPane)contents).getHorizontalScrollBar() : 
                 new JScrollBar(JScrollBar.HORIZONTAL)).getPreferredSize().height : 0), 
                 maxheight);

        // If the window would pass the panel's right edge, flip it to the left of the origin with
        // the same 20-pixel gap.
        if (componentX() + componentWidth() - panel.getWidth() > 0)
            /* Draw the window on the left */
            xoffset = - width - 20;

        // Sets xoffset to minus the origin's pixel x, which moves the component's left edge to
        // panel x 0.
        if (componentX() < 0)
            /* Compensate to keep the origin pixel within panel's area */
            xoffset = xoffset - componentX();

        // Same flip vertically: the window goes above the origin if it would pass the bottom edge.
        if (componentY() + componentHeight() - panel.getHeight() > 0)
            yoffset = - height - 20;

        if (componentY() < 0)
            yoffset = yoffset - componentY();

        // Only the size is set here; setSize goes through the overridden setBounds, and the
        // position is applied by the next update() through setLocation.
        setSize(componentWidth(), componentHeight());
        validate();
        }

    /**
     * Primitive numeric types and Number subclasses count; boolean and char do not. The result
     * decides whether charting is offered, with HyperArray checked separately.
     */
    private boolean isNumberType(Class<?> cl) {
    	if (cl.isPrimitive()) {
    		if (boolean.class.equals(cl) || char.class.equals(cl))
    			return false;
    		return true;
    	}
    	   
    	return Number.class.isAssignableFrom(cl);
    }

    /**
     * Recreates a window from a saved State. The constructor auto-sizes and places it, then the
     * saved offsets and size overwrite that and the saved content mode is reapplied. Clearing
     * firstInvocation makes isJustShown false for restored windows.
     */
    static Inspect restore(final Panel panel, final Presentable presentable,
                           final State state)
        {
        assert java.awt.EventQueue.isDispatchThread();

        final Inspect i = new Inspect(panel, state.xorigin, state.yorigin,
                                      presentable, state.name, state.mode);

        i.firstInvocation = false;
        i.xoffset = state.xoffset;
        i.yoffset = state.yoffset;
        i.width = state.width;
        i.height = state.height;

        i.setBounds(i.componentX(), i.componentY(),
                    i.componentWidth(), i.componentHeight());

        // saveState writes only 0 or 1 here, so a window restored from it opens in text or chart
        // mode, never in edit mode.
        i.setContents(state.contents);

        return i;
        }

    /**
     * Refreshes the window. It recomputes the text from the field, and either appends a chart
     * sample when enough model time has passed or asks the plot to update. The text and location
     * are then applied on the event dispatch thread, directly or through invokeLater. Does nothing
     * once the window has been removed from its panel.
     */
    void update()
        {
        if (getParent() == null)
            return;
        
        final String textAreaText;
        
        // Text is computed only once the text area exists; reflection errors become a readable
        // message instead of an exception.
        if (textArea != null)
            {
            String text;
            try
                { text = Utilities.inspectOf(getFieldValue(
                		presentable, name)); }
            catch (Exception ex)
                {
                if (ex instanceof IllegalAccessException)
                    text = com.xj.anylogic.engine.internal.Messages.Inspect_errorAccessNotPublic;
                else
                    text = String.format(com.xj.anylogic.engine.internal.Messages.Inspect_NA_exception, 
                    		com.xj.anylogic.engine.internal.Utils.getLastTopLevelClass(presentable), ex);
                   }
            textAreaText = text;
            }
        else textAreaText = null;

        if (chartArea instanceof ChartArea)
        	{
        	double currentTime = presentable.getEngine().time();
        	// Samples are limited to one per chartTimeStep of model time. chartLastUpdateTime
        	// moves only after a successful add, so a failed read is retried on the next call.
        	if (currentTime - chartLastUpdateTime >= chartTimeStep)
        		{
	        	try 
	        		{ 
	        		Object value = getFieldValue(presentable, name);
	        		// A HyperArray adds one value per data element; any other value must be a
	        		// Number. Any exception, such as a ClassCastException, skips the sample
	        		// without notice.
	        		if (value instanceof HyperArray)
	        			((ChartArea)chartArea).
	        				add(((HyperArray)value).getData(), currentTime); 
	        		else
	        			((ChartArea)chartArea).
	        				add(((Number)value).doubleValue(), currentTime);
	        		chartLastUpdateTime = currentTime;
	        		} 
	        	catch (Exception e){}
        		}
        	}
        else if (plot != null)
        	{
        	plot.update();
        	}
        
        if (SwingUtilities.isEventDispatchThread())
            {
            // Compares first so an unchanged text is not assigned again on every update.
            if (textAreaText != null && !textAreaText.equals(textArea.getText()))
                textArea.setText(textAreaText);

            // Repositions because the origin's pixel position depends on the panel's current view.
            setLocation(componentX(), componentY());
            }
        else
            {
            /* Apply the text and the location on the event dispatch thread. */
            SwingUtilities.invokeLater(new Runnable(){
                public void run(){

                    // The window may have been closed between scheduling and running.
                    if (getParent() == null)
                        return;

                    if (textAreaText != null && !textAreaText.equals(textArea.getText()))
                        textArea.setText(textAreaText);

                    setLocation(componentX(), componentY());
                    }});
            }
        }

    /**
     * Reads a declared field even when it is not public, by enabling access for the read and
     * switching it off again in finally. Throws NoSuchFieldException if that class does not
     * declare the field.
     */
    static Object getFieldValue(final Object object, final String name)
            throws NoSuchFieldException, IllegalAccessException
        {
        final Field f = getField(object, name);
        boolean publicField = Modifier.isPublic(f.getModifiers());
        if (!publicField)
            f.setAccessible(true);
        try
            { return f.get(object); }
        finally
        	{
        	if (!publicField)
	        	f.setAccessible(false);
        	}
        }

    /**
     * Writes the field with the same temporary-access pattern; editCommit uses it when no public
     * set_ method can be called.
     */
    static void setFieldValue(final Object object, final String name,
                              final Object value)
            throws NoSuchFieldException, IllegalAccessException
        {
        final Field f = getField(object, name);
        boolean publicField = Modifier.isPublic(f.getModifiers());
        if (!publicField)
        	f.setAccessible(true);
        try 
        	{
        	f.set(object, value);
        	}
        finally
        	{
        	if (!publicField)
        		f.setAccessible(false);
        	}
        }

    private static Field getField(final Object object, final String name)
            throws NoSuchFieldException
        { 
		return com.xj.anylogic.engine.internal.Utils.getLastTopLevelClass(object).
		getDeclaredField(name);
	}

    Presentable getPresentable() { return presentable; }
    public String getName() { return name; }

    /**
     * Removes the window and repaints the area it covered; the window must still be attached to a
     * parent.
     */
    void close()
        {
        final Container parent = getParent();
        parent.remove(this);
        parent.repaint();
        }

    /**
     * After this call isJustShown returns false, even at the same origin.
     */
    void registerSubsequentInvocationClick() { firstInvocation = false; }

    /**
     * True only before any registered repeat click, and only at exactly this origin, compared by
     * double equality.
     */
    boolean isJustShown(final double xOrigin, final double yOrigin)
        {
        /* A window restored from a saved state is not just shown. */
        return firstInvocation && xorigin ==  xOrigin && yorigin == yOrigin;
        }

    /**
     * Switches the displayed content. Edit mode re-reads the field each time to fill the text
     * field; if the read fails, the error text is shown read-only and editInitialText is null.
     * When the component actually changes, it is swapped in, refreshed and laid out, and the
     * window grows to the plot's size or the mode's minimum.
     */
    private void setContents(final int contentArea)
        {
        JComponent area;
        switch (contentArea)
            {
            case CONTENTS_TEXT:
                area = getTextScrollPane();
                break;
            case CONTENTS_CHART:
                area = getChartArea();
                break;
            case CONTENTS_EDIT:
                area = getEditPane();
                String text;
                try
                    { 
                	Object value = getFieldValue(
                			presentable, name);
                	// A null value shows as the word null for reference types, matching what
                	// convertToField accepts back.
                	text = value != null ? String.valueOf(value) : editObject ? "null" : "";
                	editInitialText = text; 
                	}
                catch (Exception ex)
                    {
                    if (ex instanceof IllegalAccessException)
                        text = com.xj.anylogic.engine.internal.Messages.Inspect_errorAccessNotPublic;
                    else
                        text = String.format(com.xj.anylogic.engine.internal.Messages.Inspect_NA_exception, 
                        		com.xj.anylogic.engine.internal.Utils.getLastTopLevelClass(presentable), ex);
                	editInitialText = null; // Commit was impossible, initial text is invalid.  
                    }
                infoTextField.setText(getTypeString());
                infoTextField.setForeground(Color.black);
                // The text field is read-only when the initial value could not be read, so there
                // is nothing to commit.
                editTextField.setEditable(editInitialText != null);
                editTextField.setText(text);
                break;
            default: throw new IllegalStateException();
            }
        
        // Switching to the component already shown skips the swap, resize and focus steps; edit
        // mode still gets its text re-filled above.
        if (contents != area)
            {
            if (contents != null)
                remove(contents);
            
            add(area);
            setComponentZOrder(area, 0);
            
            contents = area;
            // update() fills a new text area at once instead of waiting for the next periodic
            // call.
            update();
            
            setupContentsBounds();
            
            // Grows the window by how much the plot component falls short of its recommended size.
            // Example: recommended 240x180 with the plot laid out at 200x150 adds 40x30, and the
            // width and height of recommendedPlotSize are overwritten with those differences.
            if (recommendedPlotSize != null)
            	{
            	// adjust window size to fit chart area recommended dimensions
            	recommendedPlotSize.width = Math.max(0, recommendedPlotSize.width
            			- plot.getJComponent().getWidth());
            	recommendedPlotSize.height = Math.max(0, recommendedPlotSize.height
            			- plot.getJComponent().getHeight());
            	if (recommendedPlotSize.width > 0 
            			|| recommendedPlotSize.height > 0)
	                {
	                width += recommendedPlotSize.width;
	                height += recommendedPlotSize.height;
	                setSize(componentWidth(), componentHeight());
	                }
            	}
            else if (area == chartArea && plot != null 
            		&& (width < minWidthChart || height < minHeightChart))
	            {
            	width = Math.max(width, minWidthChart);
            	height = Math.max(height, minHeightChart);
	            setSize(componentWidth(), componentHeight());
	            }
            else if (area == editPane && 
            		(width < minWidthEdit || height < minHeightEdit))
	            {
	            width = Math.max(width, minWidthEdit);
	            height = Math.max(height, minHeightEdit);
	            setSize(componentWidth(), componentHeight());
	            }
            
            repaint();
            // Selects the whole value so typing replaces it, and takes focus so that leaving the
            // field commits through focusLost.
            if (contentArea == CONTENTS_EDIT)
            	{
                editTextField.selectAll();
            	editTextField.requestFocus();
            	}
            }
        }

    /**
     * Lazily builds a read-only text area without text highlighting in a borderless scroll pane,
     * using the same popup menu.
     */
    public JScrollPane getTextScrollPane()
        {
        if (textScrollPane == null)
            {
            textArea = new JTextArea(){
                private static final long serialVersionUID = -4147363328197366368L;

                /* Cheat Swing here so the viewport doesn't automatically
                   scroll down on population of the text area. */
                public void scrollRectToVisible(Rectangle aRect){}};
            textArea.setBackground(colorContentsBackground);
            textArea.setForeground(UtilitiesColor.BLACK);
            textArea.setFont(UtilitiesDrawing.fontInspectTextArea);
            textArea.setEditable(false);
            textArea.setHighlighter(null);
            textArea.setComponentPopupMenu(popupMenu);

            textScrollPane = new JScrollPane(textArea);
            textScrollPane.getViewport().setBackground(null);
            textScrollPane.setBackground(colorContentsBackground);
            textScrollPane.setBorder(BorderFactory.createEmptyBorder());
            }
        return textScrollPane;
        }

    /**
     * Lazily builds the chart. If the presentable has a field named _ds_ plus the field name
     * holding a DataSet or DataSet array, a Plot is built over those data sets. Otherwise, or if
     * that fails, a ChartArea is made with one series per HyperArray element, or one series for a
     * scalar. Exceptions are swallowed, so the result can be null.
     */
    @SuppressWarnings("unchecked")
	public JComponent getChartArea()
        {
        if (chartArea == null)
            {
            try  
            	{
                Object value = null;
                // A missing data-set field is not an error: value stays null and the ChartArea
                // path is taken.
                try { value = getFieldValue(presentable, "_ds_" + name); }
                catch (Exception e) {}
                
            	if (value != null) // a data set is defined for the field
    				try				{
    					String arrayNote = null;
    					List <DataSet> dsl; 
    					List <String> names;
    					List <Chart2DPlot.Appearance> appearances;
    					double yMin, yMax, xMax;
    					// Anything that is not a single DataSet is cast to DataSet[]; a different
    					// type throws and falls back to the ChartArea path.
    					if (!(value instanceof DataSet)) 
    						{	// DataSet array
    						DataSet[] dsArr = (DataSet[]) value;
        					dsl = new ArrayList<DataSet>(dsArr.length);
        					names = new ArrayList<String>(dsArr.length);
        					appearances = new ArrayList<Chart2DPlot.Appearance>(dsArr.length);
        					Object arrValue = getFieldValue(presentable, name);
        					StringBuilder getterName = new StringBuilder(name);
    	    				// Charting a data-set array needs the field itself to be a HyperArray,
    	    				// whose dimensions name each series.
    	    				if (!(arrValue instanceof HyperArray))
    	    					throw new Exception();
    	    				
    	    				HyperArray arr = (HyperArray) arrValue;
    	    				com.xj.anylogic.engine.Dimension[] dims = arr.getDimensions();
    	    				int ind;
    	    				// Turns flat index i into per-dimension positions, first dimension
    	    				// varying fastest, and names each series like name[a,b]. Example:
    	    				// dimension sizes 2 and 3 and i = 3 give 3 % 2 = 1 for the first, then
    	    				// 3 / 2 = 1 and 1 % 3 = 1 for the second.
    	    				for (int i = 0; i < dsArr.length; i++)
    	    					{
    	    					ind = i;
    	    					getterName.append('[');
    	    					for (int j = 0; j < dims.length; j++)
    	    						{
    	    						int dSize = dims[j].size();
    	    						getterName.append(dims[j].getIndexNameByPosition(ind % dSize));
    	    						if (j+1 < dims.length) 
    	    							getterName.append(',');
    	    						ind /= dSize;
    	    						}
								getterName.append(']');
    	    					names.add(getterName.toString());
    	    					// Cuts the builder back to the bare field name for the next
    	    					// series.
    	    					getterName.delete(name.length(), getterName.length());
    	    					}

    	    				yMin = Double.POSITIVE_INFINITY;
    	    				yMax = Double.NEGATIVE_INFINITY;
    	    				xMax = Double.NEGATIVE_INFINITY;
    	    				// Collects the overall y range and the largest x across all sets for
    	    				// label sizing. Series get evenly spaced hues starting at 0.6.
    	    				for (int i = 0; i < dsArr.length; i++)
								{
								DataSet ds = dsArr[i];
								yMin = Math.min(yMin, ds.getYMin());
								yMax = Math.max(yMax, ds.getYMax());
								xMax = Math.max(xMax, ds.getXMax());
								dsl.add(ds);
								appearances.add(new Chart2DPlot.Appearance(Color.getHSBColor(
									    0.6f + (float) i / (float) dsArr.length, 1f, 0.7f), 
									    true, 1, 0.5f, 0));
								}
    	    				// When there are fewer data sets than array elements, a note states
    	    				// how many were charted.
    	    				if (dsArr.length < arr.size()) arrayNote = String.format(
    	    						com.xj.anylogic.engine.internal.Messages.Inspect_first_ItemsOfArray_autoCreatedDataSet, 
    	    						dsArr.length);
    					} else
    						{ // single DataSet
	    					DataSet ds = (DataSet) value;
	    					dsl = new ArrayList<DataSet>(1);
	    					dsl.add(ds);
	    					names = new ArrayList<String>(1);
	    					names.add(name);
	    					appearances = new ArrayList<Chart2DPlot.Appearance>(1);
	    					appearances.add(new Chart2DPlot.Appearance(
	    						    Color.getHSBColor(
	    						    0.6f, 1f, 0.7f), true, 1, 0.5f, 0));
	    					yMin = ds.getYMin();
	    					yMax = ds.getYMax();
	    					xMax = ds.getXMax();
    						}
    					
    					// 25 pixels of legend space, only for a data-set array.
    					int legendHeight = 25 * (value instanceof DataSet[] ? 1 : 0);
    					Font normalFont = UtilitiesDrawing.
    							getDefaultFont();
    					FontRenderContext frc = UtilitiesDrawing.
    							fontRC.get();
    					
    					// Axis label width is the wider of the formatted y minimum and maximum, or
    					// 20 pixels while yMax is infinite.
    					int maxRunnerWidth = 20; 
    					if (!Double.isInfinite(yMax))
    						{
	                        int maxLabelWidthMin = (int)normalFont.getStringBounds(
	                        		Utilities.format(yMin), frc).getWidth();
	                        int maxLabelWidthMax = (int)normalFont.getStringBounds(
	                        		Utilities.format(yMax), frc).getWidth();
	    					maxRunnerWidth = Math.max(maxLabelWidthMin, maxLabelWidthMax);
    						}
    					
                        // Frame around the 100x100 plot area: space on the left for y labels,
                        // space at the top for a label line and the legend, and space on the right
                        // for half the x label's width.
                        LineMetrics lbox = normalFont.getLineMetrics("A,0%", frc);
                        int labelHeight = (int)lbox.getHeight();
                        // This local margin of 10 hides the window's margin of 6 inside this
                        // block.
                        final int margin = 10;
                        int yLabel = 4 + labelHeight / 2;
                        int xLabel = margin + maxRunnerWidth;
                        // x runner width also
                        int xRunnerHalfWidth = 8;
                        if (!Double.isInfinite(xMax))
                        	xRunnerHalfWidth = (int) (
                        			(normalFont.getStringBounds(Utilities.
                        				format(xMax), frc).getWidth()) / 2);
                        int frameHeight = margin + labelHeight;
                        int yFrame = frameHeight + yLabel + legendHeight;
                        int xFrame = xLabel + xRunnerHalfWidth + margin;
                        // These locals hide the window's width and height fields; they are the
                        // plot's full size and later become recommendedPlotSize.
                        int height = initialChartAreaHeight + yFrame;
                        int width = initialChartAreaWidth + xFrame;
                        plot = new Plot(presentable, false, 0, 0, 
            				width, height,
            				colorBackground, null,
            				margin + maxRunnerWidth, 
            				yLabel, 
            				initialChartAreaWidth, initialChartAreaHeight, 
            				colorContentsBackground, colorBorder, 
            				UtilitiesColor.black, 
            				legendHeight, (legendHeight > 0) ? 1 : 0, 0, 0., 0., 0, 0., 0., 1, 1,
            				colorBorder, UtilitiesColor.black,
            				dsl, names, appearances);
	                    // The note sits above the plot in a transparent panel, and that panel
	                    // becomes chartArea.
	                    if (arrayNote != null)
	                        {
	                        JPanel panel = new JPanel(new BorderLayout(0, 0));
	                        panel.setOpaque(false);
	                        panel.setBackground(null);
	                        JLabel label = new JLabel(arrayNote);
	                        label.setOpaque(false);
	                        label.setBackground(null);
	                        panel.add(label, BorderLayout.NORTH);
	                        panel.add(plot.getJComponent(), BorderLayout.CENTER);
	                        chartArea = panel;
	                        }
	                    else chartArea = plot.getJComponent();
	                    recommendedPlotSize = new Dimension(width, height);
	                    // Chart-mode minimums: the plot frame plus window margins, the 39-pixel
	                    // button strip and the header rows. Example: xFrame 60 gives a minimum
	                    // width of 111.
	                    minWidthChart = (xFrame + 6 + 39 + 6);
	                    minHeightChart = (yFrame + 6 + 11 + 2 + 6 + 1);
					}
				catch (final Exception caught) {}
            	// Fallback when no plot was built; a HyperArray field gets one series per data
            	// element.
            	if (chartArea == null)
                    {
                    Object fieldValue = getFieldValue(presentable, name);
                    
                    int size = fieldValue instanceof HyperArray ? 
                    		((HyperArray)fieldValue).getData().length : 1; 
                    chartArea = new ChartArea(size);
                    }
                // Uses the same copy/close popup menu as the text area.
                chartArea.setComponentPopupMenu(popupMenu);
            	}
            catch (final Exception caught) {}
            }
        return chartArea;
        }

    /**
     * Lazily builds the edit pane: a monospaced text field on top and a label for the type hint or
     * error below, laid out by GridBagLayout. This object listens to the field's keys and focus to
     * validate and commit.
     */
    public JPanel getEditPane()
        {
        if (editPane == null)
            {
            editTextField = new JTextField();
            Font font = editTextField.getFont();
            /* Use a monospaced font of the same style and size. */
            if (font != null) editTextField.setFont(new Font(
            		"Monospaced", font.getStyle(), font.getSize()));
            editTextField.addKeyListener(this);
            editTextField.addFocusListener(this);
            infoTextField = new JLabel();
            editPane = new JPanel(new GridBagLayout());
            editPane.setBackground(colorBackground);
            editPane.add(editTextField, new GridBagConstraints(0, 0, 1, 1, 
                    1.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, 
                    new Insets(0, 0, 0, 0), 0, 0));
            editPane.add(infoTextField, new GridBagConstraints(0, 1, 1, 1, 
                    1.0, 1.0, GridBagConstraints.SOUTH, GridBagConstraints.HORIZONTAL, 
                    new Insets(0, 0, 0, 0), 0, 0));
            }
        return editPane;
        }
    
    /**
     * Commits the edit field. Unchanged text, or a field whose initial value could not be read,
     * just returns to text mode, and invalid text keeps the editor open. Valid text is converted
     * on this thread and the write is queued on the experiment's model action queue. When the
     * write succeeds, the presentation is refreshed and text mode restored on the event dispatch
     * thread.
     */
    private void editCommit()
    	{
    	String newText = editTextField.getText();
    	if (editInitialText == null || editInitialText.equals(newText))
    		setContents(CONTENTS_TEXT);
    	else 
	        {
	        if (validateField(newText) == null)
	            {
	            try
	                {
	                // Recorded before queueing the write, so a later focusLost after Enter finds
	                // unchanged text and only returns to text mode.
	                editInitialText = newText;
	                // For string fields the hint text is an ordinary value; for other types it
	                // opens the web site instead of being stored.
	                if (editType == TYPE_STRING || !newText.equalsIgnoreCase(ANYLOGIC_HINT))
	                    {
		                final Object field = convertToField(newText);
		                final Experiment experiment = presentable.getExperiment();
		                experiment.mutexModelActionQueue.put(new Runnable()
			                {
			                public void run()
			            		{
			                    try
			                    	{ 
			                        // The write lock and then the read lock are held together, in
			                        // that order, while the value is assigned.
			                        synchronized (experiment.getMutexWrite_xjal())
			                            {
			                            synchronized (experiment.getMutexRead_xjal())
			                                {
			                                try
				                            	{
				                                // try to set value via setter first
				                                Method m = Utils.
				                            			getLastTopLevelClass(presentable).
				                            			getDeclaredMethod("set_" + name, 
				                            				editClass);
				                                int modifiers = m.getModifiers();
				                                if (!Modifier.isPublic(modifiers)
				                                		|| Modifier.isStatic(modifiers)) throw new Exception(); // just fire the catch block
				                                m.invoke(presentable, field);
				                            	}
			                                catch (Throwable t)
			                                	{
			                                	com.xj.anylogic.engine.internal.Utils.processThreadDeath(t);
			                                	// set value directly to field
			                                	setFieldValue(presentable, name, field);
			                                	}
			                                }
			                            }
			                    	
			                        // Swing changes go back to the event dispatch thread.
			                        SwingUtilities.invokeLater(new Runnable()
	                                    {
	                            		@Override
	                            		public void run() 
	                            			{ 
		                                    presentable.getPresentation().refresh();
		                                    setContents(CONTENTS_TEXT); 
	                            			}
	                                    });
			                    	}
			                    catch (Throwable t)
			                        {
			                        // A failure anywhere in the write, including in setFieldValue,
			                        // ends the task before the refresh, so the window stays in
			                        // edit mode.
			                        com.xj.anylogic.engine.internal.Utils.processThreadDeath(t);
			                        }
				            	}
			                });
		                }
	                else 
	                	{
	                	presentable.getPresentation().
	                		openAnyLogicWebSite();
	                	setContents(CONTENTS_TEXT);
	                	}
	                }
	            catch (Exception caught) {}
	            }
	        }
    	}
    
    /**
     * Turns edit text into a boxed value of the declared type. Strings are kept as typed except
     * the exact word null; other reference types also take null. Everything else is trimmed and
     * parsed, and a bad number throws NumberFormatException.
     */
    private Object convertToField(String text)
    	{
    	if (editType == TYPE_STRING) 
    		return "null".equals(text) ? null : text;
    	else if (editObject && "null".equals(text)) return null;
    		
    	
    	String normalized = text.trim();
    	switch (editType)
	        {
	        case TYPE_DOUBLE:
	        	return Double.valueOf(normalized);
	        case TYPE_INT:
	        	return Integer.valueOf(normalized);
	        case TYPE_BOOLEAN:
	        	// Text matching true or yes as tested by Utils.startsWithIgnoreCase, or exactly 1,
	        	// gives true; any other text gives false.
	        	if (normalized.length() > 0 && 
	        			(Utils.startsWithIgnoreCase("true", normalized) || 
	        			 Utils.startsWithIgnoreCase("yes", normalized) || 
	        			 "1".equals(normalized)))
		        	return true;
	        	else return false;
	        case TYPE_LONG:
	        	return Long.valueOf(normalized);
	        case TYPE_FLOAT:
	        	return Float.valueOf(normalized);
	        case TYPE_SHORT:
	        	return Short.valueOf(normalized);
	        case TYPE_BYTE:
	        	return Byte.valueOf(normalized);
	        case TYPE_CHAR:
	        	// Uses the first character of the trimmed text.
	        	return normalized.charAt(0);
	        default: return null; 
	        }
    	}
    
    /**
     * Returns null when the text is acceptable, otherwise a message for the info label. It runs on
     * every key event and before each commit.
     */
    private String validateField(String text)
    	{
    	switch (editType)
	    	{
	        // Boolean text must convert to true, start like false or no, be 0, or be null for a
	        // Boolean object; blank text is rejected.
	        case TYPE_BOOLEAN:
	        	String normalized = text.trim();
	        	if (normalized.length() == 0 || 
	        			(!Boolean.TRUE.equals(convertToField(normalized)) && 
	        			!Utils.startsWithIgnoreCase("false", normalized) && 
	        			!Utils.startsWithIgnoreCase("no", normalized) && 
	        			!"0".equals(normalized) && 
	        			!(editObject && "null".equals(text))))
	        		return com.xj.anylogic.engine.internal.Messages.Inspect_errorValidationBoolean;
	        	return null;
	        // A char needs exactly one untrimmed character, or the word null for a Character.
	        case TYPE_CHAR:
	        	return (text.length() != 1 && 
	        			!(editObject && "null".equals(text))) ? 
	        			com.xj.anylogic.engine.internal.Messages.Inspect_errorValidationChar : null;
	        case TYPE_STRING: return null;
	        default:
	        	// Numbers: blank text is rejected, the hint text is accepted, and otherwise a
	        	// trial conversion decides.
	        	if (text.trim().length() == 0)
	        		return com.xj.anylogic.engine.internal.Messages.Inspect_errorValidationString;
	        	if (text.equalsIgnoreCase(ANYLOGIC_HINT))
	        		return null; // show nothing; internal procedures ok
	        	try
					{
					convertToField(text);
					return null;
					}
				catch (NumberFormatException e)
					{
					// Parse errors whose message starts with the usual For input string prefix get
					// localized messages; int or long text that looks like an integer is reported
					// as out of range.
					if (e.getMessage() != null && 
							e.getMessage().
							startsWith("For input string: \""))
						{
						switch (editType)
							{
							case TYPE_INT:
							case TYPE_LONG:
								if (integerPattern.
										matcher(text).matches())
									return com.xj.anylogic.engine.internal.Messages.
										Inspect_errorValidationNumberOutOfRange;
							}
						return com.xj.anylogic.engine.internal.Messages.
							Inspect_errorValidationNumberParsing;
						}
					// exception is something else
					return e.getLocalizedMessage();
					}
				catch (Exception ex)
					{
					// Any other exception reports its own message.
					return ex.getLocalizedMessage();
					}
	    	}
    	} 
    
    /**
     * Maps a class to an edit type code, treating each primitive and its wrapper the same; String
     * is the only other supported class.
     */
    private static int getEditFieldType(Class<?> cl)
    	{
		return cl.equals(double.class) || cl.equals(Double.class) ? 
				TYPE_DOUBLE : cl.equals(int.class) || cl.equals(Integer.class) ? 
						TYPE_INT : cl.equals(boolean.class) || cl.equals(Boolean.class) ?
								TYPE_BOOLEAN : cl.equals(String.class) ? 
										TYPE_STRING : cl.equals(long.class) || cl.equals(Long.class) ? 
												TYPE_LONG : cl.equals(float.class) || cl.equals(Float.class) ?
														TYPE_FLOAT : cl.equals(short.class) || cl.equals(Short.class) ?
																TYPE_SHORT : cl.equals(byte.class) || cl.equals(Byte.class) ?
																		TYPE_BYTE : cl.equals(char.class) || cl.equals(Character.class) ?
																				TYPE_CHAR : TYPE_UNSUPPORTED;
    	}
    
    /**
     * Type hint shown under the edit field: a localized label, a colon and the simple class name,
     * or empty when editing is unsupported.
     */
    private String getTypeString()
    	{
		return editClass != null ? 
				com.xj.anylogic.engine.internal.Messages.Inspect_type + ": " + editClass.getSimpleName() : "";
    	}

    /**
     * Places the current contents inside the rounded window, below the header and inset by the
     * margin. Off the event dispatch thread it reschedules itself there. Example: window at 0,0
     * sized 200x120 gives bounds 6,19,188,95.
     */
    private void setupContentsBounds()
        {
        final JComponent area = contents;
        if (area == null)
            return;

        if (!SwingUtilities.isEventDispatchThread())
            {
            /* Bounds are set on the event dispatch thread. */
            SwingUtilities.invokeLater(new Runnable(){
                public void run(){
                    setupContentsBounds();
                    }});
            }
        else
            {
            area.setBounds(windowX() + margin, windowY() + margin + headerheight +
                           spaceafterheader, width - margin - margin,
                           height - margin - margin - headerheight - spaceafterheader);
            area.validate();
            }
        }

    /**
     * Draws in window-local coordinates by translating to windowX, windowY: border, an optional
     * callout toward the origin, background, three header buttons, the resize grip and the title.
     */
    public void paintComponent(final Graphics g)
        {
        super.paintComponent(g);
        final Graphics2D g2d = (Graphics2D)g;

        final boolean antialias = ((Panel)getParent()).isAntiAliasingEnabled();
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
            			antialias ? RenderingHints.VALUE_ANTIALIAS_ON : 
            				RenderingHints.VALUE_ANTIALIAS_OFF);
        g2d.translate(windowX(), windowY());
        g2d.setStroke(stroke05);

        g2d.setColor(colorBorder);
        g2d.drawRoundRect(0, 0, width - 1, height - 1, cornerdiameter,
                          cornerdiameter);

        // A callout is drawn only when the origin lies outside the window rectangle, meaning the
        // offset is positive or larger than the window size.
        if (xoffset > 0  || xoffset < -width  ||
            yoffset > 0  || yoffset < -height)
            {
            /* Draw a callout */
            if ((xoffset >= 0 && yoffset >= 0) || 
            	(xoffset <= -width && yoffset <= -height))
                {
                xs[0] = width/2 + 7;
                ys[0] = height/2 - 7;
                xs[2] = width/2 - 7;
                ys[2] = height/2 + 7;
                }
            else if ((xoffset <= -width && yoffset >= 0) || 
            		 (xoffset >= 0 && yoffset <= -height))
                {
                xs[0] = width/2 - 7;
                ys[0] = height/2 - 7;
                xs[2] = width/2 + 7;
                ys[2] = height/2 + 7;
                }
            else if (-width <= xoffset && xoffset <= 0)
                {
                xs[0] = width/2 - 7;
                ys[0] = height/2;
                xs[2] = width/2 + 7;
                ys[2] = height/2;
                }
            else if (-height <= yoffset && yoffset <= 0)
                {
                xs[0] = width/2;
                ys[0] = height/2 - 7;
                xs[2] = width/2;
                ys[2] = height/2 + 7;
                }

            // The tip is the origin pixel in window-local coordinates, which is minus the offset
            // in both the positive and the negative case.
            xs[1] = -xoffset;
            ys[1] = -yoffset;
            g2d.setColor(colorBackground);
            g2d.fillPolygon(xs, ys, 3);
            g2d.setColor(colorBorder);
            g2d.drawPolyline(xs, ys, 3);
            }

        // The background is filled after the callout so the triangle's part inside the window is
        // covered, leaving only the part outside visible.
        g2d.setColor(colorBackground);
        g2d.fillRoundRect(1, 1, width - 2, height - 2, cornerdiameter,
                          cornerdiameter);

        int x, y;

        /* Draw the buttons */
        x = width - margin - 26 - 11;
        y = margin;
        // In text mode the toggle shows the chart icon, or its disabled form when charting is
        // unavailable; in chart or edit mode it shows the text icon.
        g2d.drawImage(contents == textScrollPane ?
                      chartEnabled ? 
                      	overToggle ? 
                      		icons.inspectChartSel : icons.inspectChart :
                      			icons.inspectChartDisabled : 
                      				overToggle ? 
                      					icons.inspectTextSel : icons.inspectText, x, y, null);

        x += 13;
        g2d.drawImage(editType != TYPE_UNSUPPORTED ? 
        		overEdit ? icons.inspectEditSel : icons.inspectEdit : 
        			icons.inspectEditDisabled, x, y, null);
        
        x += 13;
        g2d.drawImage(overClose ? icons.inspectCloseSel : icons.inspectClose, 
                      x, y, null);

        int s;
        // Resize grip: an L of two bars in the bottom-right corner, larger and blue while hovered
        // or dragged.
        if (overResize || resizing)
            {
            s = 15;
            g2d.setColor(UtilitiesColor.ROYAL_BLUE);
            }
        else
            {
            s = 11;
            g2d.setColor(colorBorder);
            }
        g2d.fillRect(width - s, height - resizewidth, s, resizewidth);
        g2d.fillRect(width - resizewidth, height - s, resizewidth, s);

        // The title area leaves out the 39-pixel button strip; this local hides the width field.
        final int width = this.width - margin - margin - 39;
        if (overHeader || moving)
            {
            g2d.setColor(UtilitiesColor.GOLD);
            g2d.fillRect(margin, margin, width, headerheight);
            }
        
        g2d.setColor(UtilitiesColor.BLACK);
        g2d.setFont(UtilitiesDrawing.fontInspectTitle);
        g2d.setClip(margin, margin, width, headerheight);
        /* Compose display name */
        String result;
        // An asterisk marks edited text that has not been committed.
        if (contents == editPane && editInitialText != null && 
        		!editInitialText.equals(editTextField.getText()))
        	result = name + "*";
        else result = name;
        g2d.drawString(result, margin + 1, margin + headerheight - 2);
        g2d.setClip(null);

        g2d.translate(-windowX(), -windowY());
        }

    /**
     * Keeps windowArea over the rounded window and lays out the contents again whenever the
     * component bounds change; setSize and setLocation also pass through here.
     */
    public void setBounds(final int x, final int y, final int width, final int height)
        {
        super.setBounds(x, y, width, height);
        windowArea.setBounds(windowX(), windowY(), this.width, this.height);
        setupContentsBounds();
        }

    /* MouseListener & MouseMotionListener methods */

    
    public void mousePressed(final MouseEvent evt)
        {
        // Any press brings the window to the front.
        getParent().setComponentZOrder(this, 0);
        getParent().repaint();
        
        final int x = evt.getX();
        final int y = evt.getY();
        // Pointer in parent coordinates: the event is relative to windowArea, which sits at
        // windowX inside this component, which sits at getX.
        xscreenpressed = x + windowX() + getX();
        yscreenpressed = y + windowY() + getY();
        xoffsetpressed = xoffset;
        yoffsetpressed = yoffset;
        widthpressed = width;
        heightpressed = height;

        // The grip wins where it overlaps another area; presses elsewhere start no drag.
        if (withinResize(x, y))
            resizing = true;
        else if (withinHeader(x, y))
            moving = true;
        }

    
    public void mouseReleased(final MouseEvent evt)
        {
        // Applies the final drag position before the drag modes are cleared.
        mouseDragged(evt);
        if (getCursor().getType() != Cursor.DEFAULT_CURSOR)
            setCursor(Presentation.cursorDefault);
        resizing = false;
        moving = false;
        }

    
    /**
     * The toggle switches text to chart, and chart or edit back to text. If that changes the size,
     * the buttons have moved under the pointer, so a made-up move event refreshes the hover flags.
     */
    public void mouseClicked(final MouseEvent evt)
        {
        final int x = evt.getX();
        final int y = evt.getY();

        if (withinToggle(x, y) && (chartEnabled || contents == editPane))
            {
            Dimension oldSize = getSize();
        	setContents(contents != textScrollPane ? 
                        CONTENTS_TEXT : CONTENTS_CHART);
            if (!oldSize.equals(getSize()))
	            {
	            // the window size changed: refresh the hover state of the buttons
                mouseMoved(new MouseEvent(evt.getComponent(), 
            		MouseEvent.MOUSE_MOVED, evt.getWhen(),
            		evt.getModifiers(), evt.getX(), evt.getY(),
            		0, false));
	            }
            }
        else if (withinEdit(x, y) && editType != TYPE_UNSUPPORTED)
            setContents(contents != editPane ? CONTENTS_EDIT : CONTENTS_TEXT);
        else if (withinClose(x, y))
            close();
        }

    public void mouseEntered(final MouseEvent evt) {}

    
    /**
     * Clears all hover state once when the pointer leaves.
     */
    public void mouseExited(final MouseEvent evt)
        {
        if (overHeader  ||  overToggle  ||  overEdit  ||  overClose  ||  overResize)
            {
            overHeader = false;
            overToggle = false;
            overEdit = false;
            overClose = false;
            overResize = false;
            setCursor(Presentation.cursorDefault);
            repaint();
            }
        }

    
    /**
     * Total shift since the press, in parent coordinates, so any change in windowX or getX caused
     * by the drag itself cancels out.
     */
    public void mouseDragged(final MouseEvent evt)
        {
        final int xshift = evt.getX() + windowX() + getX() - xscreenpressed;
        final int yshift = evt.getY() + windowY() + getY() - yscreenpressed;
        if (xshift == 0 && yshift == 0) return; // nothing moved
        
        if (resizing)
            {
            if (getCursor().getType() != Cursor.SE_RESIZE_CURSOR)
                setCursor(Presentation.cursorResizeSE);
            boolean isChart = contents == chartArea && plot != null;
            boolean isEdit = contents == editPane; 
            // New size is the size at press plus the shift, never below the current mode's
            // minimum. Example: text mode at 120 wide dragged 60 pixels left gives max(81, 60) =
            // 81.
            width = Math.max(isChart ? minWidthChart : 
            	(isEdit ? minWidthEdit : minWidthText), widthpressed + xshift);
            height = Math.max(isChart ? minHeightChart : 
            	(isEdit ? minHeightEdit : minHeightText), heightpressed + yshift);
            setSize(componentWidth(), componentHeight());
            repaint();
            }
        else if (moving)
            {
            if (getCursor().getType() != Cursor.MOVE_CURSOR)
                setCursor(Presentation.cursorMove);
            // Moving changes only the offsets and the origin stays fixed, so dragging across the
            // origin moves the callout to the other side.
            xoffset = xoffsetpressed + xshift;
            yoffset = yoffsetpressed + yshift;
            // setBounds is needed instead of setLocation because the component's size also depends
            // on the offsets.
            setBounds(componentX(), componentY(), componentWidth(), componentHeight());
            }
        }

    
    /**
     * Updates the hover flags and repaints only if one changed; the cursor changes when the
     * pointer enters or leaves the header or the grip.
     */
    public void mouseMoved(final MouseEvent evt)
        {
        final int x = evt.getX();
        final int y = evt.getY();
        boolean b;
        boolean repaintRequired = false;

        b = withinHeader(x, y);
        if (b != overHeader)
            {
            overHeader = b;
            repaintRequired = true;
            setCursor(b ? Presentation.cursorMove : Presentation.cursorDefault);
            }

        b = withinToggle(x, y);
        if (b != overToggle)
            {
            overToggle = b;
            repaintRequired = true;
            }

        b = withinEdit(x, y);
        if (b != overEdit)
            {
            overEdit = b;
            repaintRequired = true;
            }

        b = withinClose(x, y);
        if (b != overClose)
            {
            overClose = b;
            repaintRequired = true;
            }

        b = withinResize(x, y);
        if (b != overResize)
            {
            overResize = b;
            repaintRequired = true;
            setCursor(b ? Presentation.cursorResizeSE : Presentation.cursorDefault);
            }

        if (repaintRequired)
            repaint();
        }

    /* ActionListener methods */

    public void actionPerformed(final ActionEvent evt)
        {
        // Commands are compared by reference with the message constants used as the menu item
        // texts, which JMenuItem returns as its default action command.
        final String command = evt.getActionCommand();
        if (command == com.xj.anylogic.engine.internal.Messages.Inspect_copy)
            {
            // Copy takes the text in text mode, the plot's own clipboard copy, or the ChartArea
            // samples as tab-separated rows.
            if (contents == textScrollPane)
                {
                textArea.selectAll();
                textArea.copy();
                }
            else if (plot != null) {
            	plot.copyToClipboard();
            	} else 
	            {
            	assert chartArea instanceof ChartArea;
	            Utilities.copyToClipboard(chartArea.toString());
	            }
            }
        else if (command == com.xj.anylogic.engine.internal.Messages.Inspect_close)
            close();
        }

	public void focusGained(FocusEvent e) {}

	/**
	 * Leaving the edit field commits, just as Enter does.
	 */
	public void focusLost(FocusEvent e)
		{
		editCommit();
		}

	public void keyPressed(KeyEvent e)
		{
		if (e.getKeyCode() == KeyEvent.VK_ENTER)
			editCommit();		
		}

	/**
	 * Validates again after each key, so the field's color and the label follow the current text.
	 */
	public void keyReleased(KeyEvent e)
		{
		validate(e);
		}


	public void keyTyped(KeyEvent e)
		{
		validate(e);
		}
	
	/**
	 * On error it saves the normal background once, tints the field and shows the message in red.
	 * On success it restores the background and shows the type hint.
	 */
	private void validate(KeyEvent e)
		{
		String error = validateField(editTextField.getText());
		if (error == null)
			{
			if (editNormalBackground != null) 
				{
				editTextField.setBackground(editNormalBackground);
				editNormalBackground = null;
				}
			infoTextField.setText(getTypeString());
			infoTextField.setForeground(Color.black);
			}
		else {
			if (editNormalBackground == null) 
				{	
				editNormalBackground = editTextField.getBackground();
				editTextField.setBackground(UtilitiesColor.lightCoral);
				}
			infoTextField.setText(error);
			infoTextField.setForeground(Color.red);
			}       
		}	

    /**
     * The window's position inside this component: the offset when positive, otherwise 0 because
     * the component then starts at the window.
     */
    private int windowX()
        { return xoffset <= 0  ?  0  :  xoffset; }

    private int windowY()
        { return yoffset <= 0  ?  0  :  yoffset; }

    /**
     * Component left edge in panel pixels: the origin pixel, moved left by a negative offset.
     * Example: origin at 300 and xoffset -120 give 180.
     */
    private int componentX()
        { 
	    return ((Panel)getParent()).xToScreen(xorigin) + (xoffset >= 0 ? 0 : xoffset); 
	    }

    private int componentY()
        { return ((Panel)getParent()).yToScreen(yorigin) + (yoffset >= 0 ? 0 : yoffset); }

    /**
     * The component spans the window plus any gap to the origin. With width 100: xoffset 20 gives
     * 120, -50 gives 100 because the origin is inside, and -130 gives 130.
     */
    private int componentWidth()
        { return xoffset >= 0 ? xoffset + width : xoffset >= -width ? width : -xoffset; }

    private int componentHeight()
        { return yoffset >= 0 ? yoffset + height : yoffset >= -height ? height : -yoffset; }

    /**
     * Hit tests in window-local coordinates, matching windowArea events.
     */
    private boolean withinHeader(final int x, final int y)
        {
        if (margin <= x  &&  x <= width - margin - 39  &&
            margin <= y  &&  y <= margin + headerheight)
            return true;
        else
            return false;
        }

    private boolean withinToggle(final int x, final int y)
        {
        if (width - margin - 26 - 11 <= x  &&  x <= width - margin - 26  &&
            margin <= y  &&  y <= margin + headerheight)
            return true;
        else
            return false;
        }

    private boolean withinEdit(final int x, final int y)
        {
        if (width - margin - 11 - 2 - 11 <= x  &&  x <= width - margin - 11 - 2  
        	&&  margin <= y  &&  y <= margin + headerheight)
            return true;
        else
            return false;
        }
    
    private boolean withinClose(final int x, final int y)
        {
        if (width - margin - 11 <= x  &&  x <= width - margin  &&
            margin <= y  &&  y <= margin + headerheight)
            return true;
        else
            return false;
        }

    /**
     * The grip's hit area is a 15-pixel square at the bottom-right corner, larger than the drawn
     * grip.
     */
    private boolean withinResize(final int x, final int y)
        {
        if (width - 11 - resizewidth <= x  &&  x <= width &&
            height - 11 - resizewidth <= y  &&  y <= height)
            return true;
        else
            return false;
        }

    /**
     * Records what restore needs: the presentable's class name, field name, origin, offsets, size,
     * mode and content kind. Edit mode is saved as text.
     */
    State saveState()
        {
        final State state = new State();

        state.presentable = com.xj.anylogic.engine.internal.Utils.getLastTopLevelClass(presentable).getName();
        state.name = name;
        state.xorigin = xorigin;
        state.yorigin = yorigin;

        state.xoffset = xoffset;
        state.yoffset = yoffset;
        state.width = width;
        state.height = height;
        
        state.contents = (contents == textScrollPane) ? 0 :
            (contents == chartArea) ? 1 : 0;
        state.mode = mode;

        return state;
        }

    /**
     * Serializable snapshot of one window; contents holds 0 for text and 1 for chart.
     */
    static class State
    implements Serializable
        {
        String presentable;
        String name;
        double xorigin;
        double yorigin;

        int xoffset;
        int yoffset;
        int width;
        int height;
        int contents;
        int mode;

        private static final long serialVersionUID = -1882064472522316525L;
        }

  /**
   * Self-drawn line chart over a ring buffer of datasize samples, each holding one value per
   * series plus its time. update() appends samples, and once the buffer is full the oldest sample
   * is overwritten.
   */
  private class ChartArea extends JComponent
      implements MouseListener
    {
	private static final long serialVersionUID = 2899140505131674205L;

	ChartArea(int arraySize)
    	{
        // One row of arraySize values per sample; series colors use the same hue scheme as the
        // plot series.
        data = new double[datasize][arraySize];
        colors = new Color[arraySize];
        for (int i = 0; i < arraySize; i++)
        	{
        	colors[i] = Color.getHSBColor(
        		    0.6f + (float) i / (float) arraySize, 1f, 0.7f);
        	}
        addMouseListener(this);
    	}
    
    private double[][] data;
    private double[] time = new double[datasize];
    private Color[] colors;

    /**
     * Next slot to write; once full is set it is also the oldest sample.
     */
    private int index = 0;
    private boolean full = false;
    /**
     * Running extremes over every value ever added, including overwritten samples; they set the y
     * scale.
     */
    private double min = Double.POSITIVE_INFINITY;
    private double max = Double.NEGATIVE_INFINITY;

    /**
     * Skips a sample whose values and time equal the previous one. Values are copied into the
     * buffer, so later changes to the source array do not affect stored points.
     */
    void add(double[] value, double presentationTime)
        {
        if (full  || index > 0)
            {
            final int prevIndex = (datasize + index - 1) % datasize;
            if (Arrays.equals(value, data[prevIndex]) 
            		&& presentationTime == time[prevIndex])
                /* No point in repeating the data point */
                return;
            }

        for (final double v: value)
            {
            if (v < min)
	            min = v;
	        if (max < v)
	            max = v;
            }
        System.arraycopy(value, 0, data[index], 0, data[index].length);
        time[index] = presentationTime;
        // After slot 499 the index wraps to 0 and full marks the buffer as wrapped.
        if (++index == datasize)
            {
            full = true;
            index = 0;
            }
        repaint();
        }
    /**
     * Scalar form of add, storing the value in series 0 with the same duplicate check and
     * wrap-around.
     */
    void add(double value, double presentationTime)
        {
        if (full  || index > 0)
            {
            final int prevIndex = (datasize + index - 1) % datasize;
            if (value == data[prevIndex][0] && presentationTime == time[prevIndex])
                /* No point in repeating the data point */
                return;
            }

        if (value < min)
            min = value;
        if (max < value)
            max = value;
        data[index][0] = value;
        time[index] = presentationTime;
        if (++index == datasize)
            {
            full = true;
            index = 0;
            }
        repaint();
        }

    /**
     * Lists samples from oldest to newest, one line each: the time, then each value after a tab.
     * Returns null when there are no samples.
     */
    public String toString()
        {
        if (!full  && index == 0)
            return null;

        final StringBuilder sb = new StringBuilder();

        // Example: with the buffer full and index 3, the listing runs from slot 3 around to slot
        // 2.
        final int start = !full ? 0 : index;
        final int end = (datasize + index - 1) % datasize;
        final int iter = datasize;

        int jndex = start;
        do
            {
            sb.append(time[jndex]);
            for (final double value: data[jndex])
                sb.append('\t').append(value);
            sb.append(Utils.LINE_SEPARATOR);
            if (jndex == end)
                return sb.toString();
            else
                jndex = (jndex + 1) % iter;
            }
        while (true);
        }

    /**
     * Draws a framed plot of the stored samples from oldest to newest, scaling time to the width
     * and the min..max range to the height with max at the top. The bottom 10 pixels hold the time
     * labels.
     */
    public void paintComponent(final Graphics g)
        {
        super.paintComponent(g);
        final Graphics2D g2d = (Graphics2D)g;
        final int width = getWidth();
        final int height = getHeight() - 10; // move down runners

        g2d.setColor(colorContentsBackground);
        g2d.fillRect(0, 0, width - 1, height - 1);
        g2d.setStroke(stroke05);
        g2d.setColor(colorDisabled);
        g2d.drawRect(0, 0, width - 1, height - 1);

        // At least two samples are needed to draw a segment.
        if (!full  && index < 2)
            /* Frame only */
            return;

        g2d.setClip(0, 0, width - 1, height + 9);

        final int start;    // Always at the first data item.
        final int end;

        int jndex;

        if (!full)
            start = 0;
        else
            start = index;

        end = (datasize + index - 1) % datasize;

        double difftime = time[end] - time[start];
        // A zero time span or flat values give a zero scale; flat values are drawn at mid-height.
        double xscale = (difftime == 0) ? 0f :
            (double)width/difftime;
        double yscale = (max == min) ? 0f :
            (double)height/(max - min);

        g2d.setStroke(stroke05);
        g2d.setColor(UtilitiesColor.DARK_BLUE);

        jndex = start;
        int x1, y1, x2, y2;
        // Draws a segment from each sample to the next, per series, until the newest sample is
        // reached.
        do
            {
            final int j = (jndex + 1) % datasize;
            x1 = (int)((time[jndex] - time[start])*xscale);
            x2 = (int)((time[j] - time[start])*xscale);
            for (int i = 0; i < data[0].length; i++) {
	            // Example: max 10, min 0 and height 100 put a value of 2.5 at y = 75.
	            y1 = (max == min)  ?  height/2  :  (int)((max - data[jndex][i])*yscale);
	            y2 = (max == min)  ?  height/2  :  (int)((max - data[j][i])*yscale);
	            if (x2 != x1  ||  y2 != y1)
	                {
	                g2d.setColor(colors[i]);
	                g2d.drawLine(x1, y1, x2, y2);
	                }
            }
            jndex = j;
            }
        while (jndex != end);

        // Labels: max at the top left and min at the bottom left, or one mid-height label when
        // flat, plus start and end times under the frame, the end right-aligned.
        g2d.setFont(UtilitiesDrawing.fontInspectLabel);
        g2d.setColor(UtilitiesColor.BLACK);
        if (max == min)
            {
            g2d.drawString(Utilities.format(max), 2, height/2 - 3);
            }
        else
            {
            g2d.drawString(Utilities.format(max), 2, 10);
            g2d.drawString(Utilities.format(min), 2, height - 3);
            }
        g2d.drawString(Utilities.format(time[start]), 2, height + 8);
        FontRenderContext frc = g2d.getFontRenderContext();
        String endText = Utilities.format(time[end]);
        g2d.drawString(endText, width - (int)(g2d.getFont().
        		getStringBounds(endText, frc).getWidth()) - 2, height + 8);

        g2d.setClip(null);
        }

    public void mousePressed(MouseEvent e)
        {
        }
    public void mouseReleased(MouseEvent e)
        {
        }

    public void mouseClicked(MouseEvent e)
        {
        }

    public void mouseEntered(MouseEvent e)
        {
        }
    public void mouseExited(MouseEvent e)
        {
        }
    }
  }
