/*
 * Base class through which a model object describes its shapes by index i and replica j. The
 * engine uses it to draw those shapes, hit-test clicks on them, and restore shape owners after
 * deserialization. Shape i is either the object returned by getPersistentShape or, when that is
 * null, a generated shape whose type, pose, geometry and style come from the overridable getShape…
 * accessors; the one-argument final forms read replica 0. Drawing and hit-testing start at
 * top-level group 0 or -1, recurse through group contents, and dispatch on getShapeType. Controls
 * are reached through the panel's ShapeControlManager, and finishReadObject_xjal restores owners
 * before readCustomData runs.
 */
package com.xj.anylogic.engine;

import com.xj.anylogic.engine.analysis.Chart;
import com.xj.anylogic.engine.analysis.Chart2DPlot;
import com.xj.anylogic.engine.analysis.DataItem;
import com.xj.anylogic.engine.analysis.DataSet;
import com.xj.anylogic.engine.analysis.Histogram;
import com.xj.anylogic.engine.analysis.Histogram2D;
import com.xj.anylogic.engine.analysis.Histogram2DData;
import com.xj.anylogic.engine.analysis.HistogramData;
import com.xj.anylogic.engine.internal.Child;
import com.xj.anylogic.engine.internal.License;
import com.xj.anylogic.engine.internal.Messages;
import com.xj.anylogic.engine.internal.ObfuscatedString;
import com.xj.anylogic.engine.internal.Utils;
import com.xj.anylogic.engine.internal.presentation.UtilitiesDrawing;
import com.xj.anylogic.engine.presentation.Panel;
import com.xj.anylogic.engine.presentation.Presentation;
import com.xj.anylogic.engine.presentation.ReplicatedShape;
import com.xj.anylogic.engine.presentation.Shape;
import com.xj.anylogic.engine.presentation.Shape3DPhantom;
import com.xj.anylogic.engine.presentation.ShapeControl;
import com.xj.anylogic.engine.presentation.ShapeControlManager;
import com.xj.anylogic.engine.presentation.ShapeGroup;
import com.xj.anylogic.engine.presentation.UtilitiesColor;
import com.xj.anylogic.engine.presentation.ViewArea;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * The class <code>Presentable</code> provides mechanisms for drawing objects and interaction of users
 * with animated objects in a model.
 */
abstract public class Presentable implements Serializable
{
  /**
   * Fixed stream id: serialized instances can be read back only while this value matches the one
   * used when they were written.
   */
  private static final long serialVersionUID = 4139754851030496823L;

  /**
   * Zero-length default for group content; one shared instance is enough because nothing can be
   * stored in an empty array.
   */
  private static final int[] EMPTY_INT_ARRAY = new int[0];

  /**
   * Type codes returned by getShapeType; drawShape, onShapeClickAt and contains switch on them to
   * pick the routine for a generated shape.
   */
  public static final int SHAPE_GROUP = 0;
  public static final int SHAPE_PIXEL = 1;
  public static final int SHAPE_LINE = 2;
  public static final int SHAPE_POLYLINE = 3;
  public static final int SHAPE_CURVE = 4;
  public static final int SHAPE_ARC = 5;
  public static final int SHAPE_RECTANGLE = 6;
  public static final int SHAPE_ROUNDED_RECTANGLE = 7;
  public static final int SHAPE_OVAL = 8;
  public static final int SHAPE_TEXT = 9;
  public static final int SHAPE_IMAGE = 10;
  public static final int SHAPE_CAD = 11;
  /**
   * Codes from button to combobox and all chart, listbox, file chooser and progress bar codes are
   * drawn by a single UtilitiesDrawing.drawControl call, which receives position and scale but no
   * rotation.
   */
  public static final int SHAPE_BUTTON = 12;
  public static final int SHAPE_CHECKBOX = 13;
  public static final int SHAPE_RADIOBUTTONS = 14;
  public static final int SHAPE_SLIDER = 15;
  public static final int SHAPE_TEXTFIELD = 16;
  public static final int SHAPE_COMBOBOX = 17;
  /**
   * A shape of this type takes its content from getShapeEmbeddedObject, which must yield an
   * ActiveObject or an ActiveObjectCollection.
   */
  public static final int SHAPE_EMBEDDED_OBJECT = 18;
  public static final int SHAPE_CHART_STACK = 19;
  public static final int SHAPE_CHART_PIE = 20;
  public static final int SHAPE_CHART_BAR = 21;
  public static final int SHAPE_CHART_PLOT = 22;
  public static final int SHAPE_CHART_TIME_PLOT = 23;
  public static final int SHAPE_CHART_TIME_STACK = 24;
  public static final int SHAPE_CHART_TIME_COLOR = 25;
  public static final int SHAPE_CHART_HISTOGRAM = 26;
  public static final int SHAPE_CHART_HISTOGRAM2D = 27;
  public static final int SHAPE_LISTBOX = 28;
  public static final int SHAPE_FILECHOOSER = 29;
  public static final int SHAPE_PROGRESSBAR = 30;

  //Z Navigation.
  public static final int NAVIGATION_NONE = 0;
  public static final int NAVIGATION_FULL = 1;
  public static final int NAVIGATION_LIMITED_TO_Z_ABOVE_ZERO = 2;
  public static final int NAVIGATION_ROTATION_ONLY = 3;

  //Line style.
  public static final int LINE_STYLE_SOLID = 0;
  public static final int LINE_STYLE_DOTTED = 1;
  public static final int LINE_STYLE_DASHED = 2;

  //Text alignment.
  public static final int ALIGNMENT_LEFT = 0;
  public static final int ALIGNMENT_CENTER = 1;
  public static final int ALIGNMENT_RIGHT = 2;

  //CAD drawing attributes.
  public static final int CAD_INVERTED = 1;
  /**
   * The default getShapeCADDrawingAttributes only yields CAD_INVERTED or 0, so this value appears
   * only when a subclass returns it.
   */
  public static final int CAD_ANTIALIASING = 2;

  /**
   * getShapeControlManager tolerates a null engine, but getExperiment and validateLicense
   * dereference it directly.
   */
  abstract public Engine getEngine();
  /**
   * validateLicense reads the mode of this presentation; a null result is allowed there.
   */
  abstract public Presentation getPresentation();

  /**
   * Goes through the engine, so it requires getEngine() to be non-null.
   */
  public Experiment<?> getExperiment()
  {
    return getEngine().getExperiment();
  }

  /**
   * The default gives no persistent object for any index, so every shape is generated from the
   * accessors below. A non-null result replaces those accessors for that index: drawPresentation
   * and drawModel cast it to Shape, and group members must be a Shape or a ReplicatedShape.
   */
  public Object getPersistentShape(int i)
  {
    return null;
  }

  //For generated presentation.
  public String getNameOfShape(int i) { assert false;  return null; }
  public int getShapeType(int i)      {  assert false; return 0;}
  /**
   * A count of 1 handles only replica 0; 0 or a negative count makes drawShape, onShapeClickAt and
   * contains skip the shape, since their loops run while j is below the count.
   */
  public int getShapeReplication(int i){ return 1;}
  /**
   * Member indices of a group, in drawing order. drawShapeGroup and restoreShapesOwner accept null
   * here, but groupContains and onShapeGroupClickAt read its length directly, so a group that can
   * be clicked or tested must return an array.
   */
  public int[] getShapeGroupContent(int i){ return EMPTY_INT_ARRAY;}
  public Object getShapeEmbeddedObject(int i){assert false; return null;}
  /**
   * Resolves replica j of an embedded shape: a single ActiveObject is returned whatever j is, a
   * collection is indexed by j, and null stays null; any other type fails the cast with
   * ClassCastException.
   */
  public final ActiveObject getShapeEmbeddedObject(int i, int j)
  {
    // Read once so the type tests and the cast all see the same object.
    Object object = getShapeEmbeddedObject(i);
    if(object == null)
      return null;
    else if(object instanceof ActiveObject)
      return (ActiveObject)object;
    else
      return ((ActiveObjectCollection<?>)object).get(j);
  }

  /**
   * isShapeVisible is checked by drawing, clicking and contains; isShapePublic is consulted only
   * when publicShapesViewMode is true, and contains ignores it.
   */
  public boolean isShapeVisible(int i){ return true; }
  public boolean isShapePublic(int i) { return true; }

  /**
   * Pose of replica j. The two-argument forms are the ones to override; the final one-argument
   * forms always read replica 0. The defaults place a shape at the origin, unrotated, at unit
   * scale.
   */
  public double getShapeX(int i, int j)             {  return 0.0;   }
  public final double getShapeX(int i)              {  return getShapeX(i, 0);}
  public double getShapeY(int i, int j)             {  return 0.0;   }
  public final double getShapeY(int i)              {  return getShapeY(i, 0);}
  public double getShapeRotation(int i, int j)      {  return  0.0;  }
  public final double getShapeRotation(int i)       {  return getShapeRotation(i, 0);}
  public double getShapeScaleX(int i, int j)        {  return  1.0;  }
  public final double getShapeScaleX(int i)         {  return getShapeScaleX(i, 0);}
  public double getShapeScaleY(int i, int j)        {  return  1.0;  }
  public final double getShapeScaleY(int i)         {  return getShapeScaleY(i, 0);}
  /**
   * A null fill is passed through as is to the drawing routines; the line colour defaults to
   * black.
   */
  public Color getShapeFillColor(int i, int j)      {  return null;    }
  public final Color getShapeFillColor(int i)       {  return getShapeFillColor(i, 0);}
  public Color getShapeLineColor(int i1, int i2)    {  return UtilitiesColor.BLACK;    }
  public final Color getShapeLineColor(int i)       {  return getShapeLineColor(i, 0);}

  /**
   * Width and style of the outline; lineContains on a click adds 2 to this width.
   */
  public double getShapeLineWidth(int i, int j)     {  return  1.0; }
  public final double getShapeLineWidth(int i)      {  return getShapeLineWidth(i, 0);}

  public int getShapeLineStyle(int i, int j)        {  return LINE_STYLE_SOLID;}
  public final int getShapeLineStyle(int i)         {  return getShapeLineStyle(i, 0);}
  /**
   * Line extent handed to drawLine and lineContains together with the line's origin.
   */
  public double getShapeLineDx(int i, int j)        { assert false; return 0.0;}
  public final double getShapeLineDx(int i)         { return getShapeLineDx(i, 0);}
  public double getShapeLineDy(int i, int j)        { assert false; return 0.0;}
  public final double getShapeLineDy(int i)         { return getShapeLineDy(i, 0);}
  /**
   * Default size 200 by 100, used by rectangles, rounded rectangles, images, CAD drawings and
   * controls both for drawing and for rectangleContains.
   */
  public double getShapeWidth(int i, int j)         {  return 200.0; }
  public final double getShapeWidth(int i)          { return getShapeWidth(i, 0); }
  public double getShapeHeight(int i, int j)        {  return 100.0; }
  public final double getShapeHeight(int i)         {  return getShapeHeight(i, 0);}
  /**
   * radiusX serves ovals, arcs and, alone, the corner of rounded rectangles.
   */
  public double getShapeRadiusX(int i, int j)       {  assert false; return  0.0; }
  public final double getShapeRadiusX(int i)        {  return getShapeRadiusX(i, 0);}
  public double getShapeRadiusY(int i, int j)       {  assert false;  return  0.0;}
  public final double getShapeRadiusY(int i)        {  return getShapeRadiusY(i, 0);}
  /**
   * Arc start defaults to 0, while the swept angle has no usable default.
   */
  public double getShapeArcStartAngle(int i, int j) {  return  0.0; }
  public final double getShapeArcStartAngle(int i)  {  return getShapeArcStartAngle(i, 0); }
  public double getShapeArcAngle(int i, int j)      {  assert false; return  0.0; }
  public final double getShapeArcAngle(int i)       {  return getShapeArcAngle(i, 0); }
  /**
   * Point count and offset arrays for polylines and curves; the count travels with the arrays to
   * the drawing and containment routines.
   */
  public int getShapeNPoints(int i, int j)          {  assert false; return 0;       }
  public final int getShapeNPoints(int i)           {  return getShapeNPoints(i, 0);       }
  public double[] getShapePointsDx(int i, int j)    {  assert false; return null;       }
  public final double[] getShapePointsDx(int i)     {  return getShapePointsDx(i, 0);       }
  public double[] getShapePointsDy(int i, int j)    {  assert false; return null;       }
  public final double[] getShapePointsDy(int i)     {  return getShapePointsDy(i, 0);       }
  /**
   * Open by default, so polylines and curves are not closed unless overridden.
   */
  public boolean isShapeClosed(int i, int j)        {  return false; }
  public final boolean isShapeClosed(int i)         {  return isShapeClosed(i, 0);}
  public boolean isShapeWithManualControlPoints(int i, int j){return false;}
  public final boolean isShapeWithManualControlPoints(int i)
  {
    return isShapeWithManualControlPoints(i, 0);
  }

  /**
   * The raw text object goes through Utils.formatText before drawing or hit-testing, so any object
   * can be returned here.
   */
  public Object getShapeText(int i, int j)          { assert false; return null;}
  public final Object getShapeText(int i)           {  return getShapeText(i, 0);}
  /**
   * Font defaults to UtilitiesDrawing.getDefaultFont() and alignment to ALIGNMENT_LEFT.
   */
  public Font getShapeFont(int i, int j)            {  return UtilitiesDrawing.getDefaultFont(); }
  public final Font getShapeFont(int i)             {  return getShapeFont(i, 0);}
  public int getShapeTextAlignment(int i, int j)    {  return ALIGNMENT_LEFT;}
  public final int getShapeTextAlignment(int i)     {  return getShapeTextAlignment(i, 0);}

  /**
   * Prefix passed with image and CAD file names to the loaders in UtilitiesDrawing.
   */
  public String getShapePackagePrefix(int i)         {  assert false; return ""; }
  /**
   * drawShape selects getShapeImageFileNames(i, j)[getShapeImageNumber(i, j)]. With the default
   * number 0 the first name is used; a number outside the array throws
   * ArrayIndexOutOfBoundsException.
   */
  public String[] getShapeImageFileNames(int i, int j){ assert false; return null;}
  public final String[] getShapeImageFileNames(int i){ return getShapeImageFileNames(i, 0);}

  /**
   * CAD file, visible layers and custom layer colours, all passed to UtilitiesDrawing.drawCAD.
   */
  public String getShapeCADFileName(int i, int j)         { assert false;  return null;}
  public String[] getShapeCADVisibleLayerNames(int i, int j){assert false; return new String[0];}
  public Color[] getShapeCADCustomLayerColors(int i, int j) {assert false; return new Color[0];}
  public final String getShapeCADFileName(int i)         {return getShapeCADFileName(i, 0);}
  @Deprecated
  public boolean isShapeCADNegative(int i, int j)        {  assert false; return false; }
  @Deprecated
  public boolean isShapeCADNegative(int i)               {  return isShapeCADNegative(i, 0); }
  /**
   * Default derived from the deprecated flag: true gives CAD_INVERTED (1), false gives 0.
   */
  public int getShapeCADDrawingAttributes(int i, int j)  {  return (isShapeCADNegative(i, j) ? CAD_INVERTED : 0); }
  public int getShapeCADDrawingAttributes(int i)         {  return getShapeCADDrawingAttributes(i, 0); }

  public int getShapeImageNumber(int i, int j)      {  return 0;}
  public final int  getShapeImageNumber(int i)      {  return getShapeImageNumber(i, 0);}

  /**
   * Controls are enabled unless overridden.
   */
  public boolean isShapeControlEnabled(int i, int j){return true;}
  public final boolean isShapeControlEnabled(int i) {return isShapeControlEnabled(i, 0);}

  /**
   * Value type and numeric range of a control; the range getters have no usable default.
   */
  public int getShapeControlValueType(int i, int j){assert false;  return -1;}
  public final double getShapeControlValueType(int i){return getShapeControlValueType(i, 0);}
  public double getShapeControlMinimum(int i, int j){assert false; return 0.0;}
  public final double getShapeControlMinimum(int i) {return getShapeControlMinimum(i, 0);}
  public double getShapeControlMaximum(int i, int j){assert false; return 0.0;}
  public final double getShapeControlMaximum(int i) {return getShapeControlMaximum(i, 0);}
  public boolean isShapeControlVertical(int i, int j){return false;}
  public final boolean isShapeControlVertical(int i) {return isShapeControlVertical(i, 0);}

  /**
   * Item labels of a control, in one- or two-dimensional form.
   */
  public String[] getShapeControlTexts(int i, int j){assert false; return null;}
  public final String[] getShapeControlTexts(int i){ return getShapeControlTexts(i, 0);}
  public String[][] getShapeControlTexts2D(int i, int j){assert false; return null;}
  public final String[][] getShapeControlTexts2D(int i){return getShapeControlTexts2D(i, 0);}

  /**
   * Control kind and whether several items may be selected, both of which must be overridden where
   * read.
   */
  public int getShapeControlType(int i, int j){assert false; return 0;}
  public final int getShapeControlType(int i){return getShapeControlType(i, 0);}

  public boolean getShapeControlMultipleSelectionMode(int i, int j){assert false; return false;}
  public final boolean getShapeControlMultipleSelectionMode(int i){return getShapeControlMultipleSelectionMode(i, 0);}

  /**
   * Default values, one per value type: false, 0, 0.0 and null.
   */
  public boolean getShapeControlDefaultValueBoolean(int i, int j){return false;}
  public final boolean getShapeControlDefaultValueBoolean(int i){return getShapeControlDefaultValueBoolean(i, 0);}
  public int getShapeControlDefaultValueInt(int i, int j){return 0;}
  public final int getShapeControlDefaultValueInt(int i){return getShapeControlDefaultValueInt(i, 0);}
  public double getShapeControlDefaultValueDouble(int i, int j){return 0.0;}
  public final double getShapeControlDefaultValueDouble(int i){return getShapeControlDefaultValueDouble(i, 0);}
  public String getShapeControlDefaultValueString(int i, int j){return null;}
  public final String getShapeControlDefaultValueString(int i){return getShapeControlDefaultValueString(i, 0);}
  /**
   * The one-argument form forwards its value and last argument unchanged with replica 0 inserted.
   */
  public String getShapeControlProgressString(int i, int j, double v, int k){return null;}
  public final String getShapeControlProgressString(int i, double v, int j)
  {
    return getShapeControlProgressString(i, 0, v, j);
  }

  //Executing actions.
  public void executeShapeControlAction(int i, int j){}
  public void executeShapeControlAction(int i, int j, boolean v){}
  public void executeShapeControlAction(int i, int j, int v){}
  public void executeShapeControlAction(int i, int j, double v){}
  public void executeShapeControlAction(int i, int j, String v){}
  public void executeShapeControlAction(int i, int j, String v, String[] viewAreaArray){}

  /*
  Called when the selection in the collection shown by a shape changes.

  shapeIndex - index of the shape the collection belongs to
  replicaIndex - index of the shape replica
  newIndexes - indexes of the selected collection elements
  */
  public void onSelectionChanged(int shapeIndex, int replicaIndex, int[] newIndexes, boolean interactiveAction){}

  /*
  Called when an item of a controlled collection is removed.

  shapeIndex - index of the shape the collection belongs to
  replicaIndex - index of the shape replica
  removeIndex - index of the removed item
  */
  public void onItemRemoved(int shapeIndex, int replicaIndex, int removeIndex, boolean wasSelected){}

  //Chart accessors
  public Chart.Properties getShapeChartProperties(int i, int j){assert false; return null;}
  /**
   * Per-shape chart data lists; none has a usable default, so each chart type must override the
   * ones it uses.
   */
  public ArrayList<DataItem> getShapeChartDataItems(int i, int j){assert false; return null;}
  public ArrayList<DataSet> getShapeChartDataSets(int i, int j){assert false; return null;}
  public ArrayList<HistogramData> getShapeChartHistograms(int i, int j){assert false; return null;}
  public ArrayList<Histogram2DData> getShapeChartHistograms2D(int i, int j){assert false; return null;}
  public ArrayList<String> getShapeChartDataTitles(int i, int j){assert false; return null;}
  public ArrayList<Color> getShapeChartDataColors(int i, int j){assert false; return null;}
  public ArrayList<Chart2DPlot.Appearance> getShapeChartDataPlotOptions(int i, int j){assert false; return null;}
  /**
   * Sign picks the colour: 2.5, 0.0 and even -0.0 (since -0.0 >= 0 is true) give blue, -0.5 gives
   * red, and NaN gives red because every comparison with NaN is false.
   */
  public Color getShapeChartColorFromDouble(int i, int j, double v)
  {
    return v >= 0 ? UtilitiesColor.BLUE : UtilitiesColor.RED;
  }
  public ArrayList<Histogram.Appearance> getShapeChartHistogramOptions(int i, int j){assert false; return null;}
  public ArrayList<Histogram2D.Appearance> getShapeChartHistogram2DOptions(int i, int j){assert false; return null;}

  /**
   * Returns null when there is no engine or the engine has no presentation; otherwise the manager
   * of that presentation's panel, which is assumed non-null.
   */
  public ShapeControlManager getShapeControlManager()
  {
    if(getEngine() == null)
      return null;

    // Uses the engine's presentation, not this object's getPresentation().
    Presentation p = getEngine().getPresentation();
    if(p == null)
      return null;
    return p.getPanel().getShapeControlManager();
  }

  /**
   * Null when no manager is available; otherwise the manager looks the control up by this object,
   * shape index and replica.
   */
  public ShapeControl getShapeControl(int i, int j)
  {
    ShapeControlManager m = getShapeControlManager();
    return m == null ? null : m.findControl(this, i, j);
  }
  public ShapeControl getShapeControl(int i) {return getShapeControl(i, 0);}

  /**
   * Does nothing when no manager is available.
   */
  public void setControlValueToDefault(int i, int j)
  {
    ShapeControlManager m = getShapeControlManager();
    if(m != null)
      m.setControlValueToDefalt(this, i, j);
  }
  public void setControlValueToDefault(int i) {setControlValueToDefault(i, 0);}

  //Returns the number of view areas of the object.
  public int getViewAreas(Map<String, ViewArea> nameToArea)
  {
    // The default declares no view areas and leaves nameToArea untouched.
    return 0;
  }

  /*
  Draws presentation shapes.
  */
  public final void drawPresentation(Panel panel, Graphics2D g2D, boolean publicShapesViewMode)
  {

    // The caller's transform is both the base passed to the shapes and the state restored
    // afterwards, so shapes may change g2D freely.
    AffineTransform transform = g2D.getTransform();

    // Index 0 is the top-level group of this tree; a persistent object draws itself, otherwise the
    // generated shape is drawn.
    Object object = getPersistentShape(0);

    if(object == null)
    {
      drawShape(0, panel, g2D, transform, publicShapesViewMode);
    }
    else
    {
      ((Shape)object).draw(panel, g2D, transform, publicShapesViewMode);
    }
    // Restores the caller's transform whatever the shapes left on g2D.
    g2D.setTransform(transform);

  }

  /*
  Draws model shapes.
  */
  public final void drawModel(Panel panel, Graphics2D g2D, boolean publicShapesViewMode)
  {

    // Same flow as drawPresentation, but for top-level index -1.
    AffineTransform transform = g2D.getTransform();

    Object object = getPersistentShape(-1);

    if(object == null)
    {
      drawShape(-1, panel, g2D, transform, publicShapesViewMode);
    }
    else
    {
      ((Shape)object).draw(panel, g2D, transform, publicShapesViewMode);
    }
    g2D.setTransform(transform);

    // Resets the stroke so drawModelElements starts with the default stroke rather than the last
    // one a shape set.
    g2D.setStroke(UtilitiesDrawing.getDefaultStroke());
    drawModelElements(panel, g2D, publicShapesViewMode);
  }

  /**
   * Hook for model elements drawn after the shapes; the default draws nothing.
   */
  public void drawModelElements(Panel panel, Graphics2D g2D, boolean publicShapesViewMode)
  {
  }

  /*
  Returns true when (x, y) is inside the object in the model.
  */
  public static boolean modelElementContains(double width, double height,
                                             double x, double y)
  {
    // Delegates the width/height containment test unchanged.
    return UtilitiesDrawing.modelElementContains(width, height, x, y);
  }
  public static boolean modelElementContains(double radiusX, double radiusY,
                                             double angle, double arcAngle,
                                             double x, double y)
  {
    // Delegates the radius/angle containment test unchanged.
    return UtilitiesDrawing.modelElementContains(radiusX, radiusY, angle, arcAngle, x, y);
  }

  /*
  Called after the shapes of a group are drawn.
  */
  public void onShapeGroupDraw(int i, int j, Panel panel, Graphics2D g2D){}

  /**
   * Routes clicks to top-level group 0; onClickIconAt uses group -1 instead.
   */
  public final boolean onClickPresentationAt(double x, double y,
                                             boolean publicShapesViewMode)
  {
    return onClickTopLevelGroupAt(true, x, y, publicShapesViewMode);
  }

  public final boolean onClickIconAt(double x, double y,
                                     boolean publicShapesViewMode)
  {
    return onClickTopLevelGroupAt(false, x, y, publicShapesViewMode);
  }

  /**
   * Containment for tree 0 with no click handlers and no public-shape filter; iconContains does
   * the same for -1.
   */
  public final boolean presentationContains(double x, double y)
  {
    return topLevelGroupContains(true, x, y);
  }

  public final boolean iconContains(double x, double y)
  {
    return topLevelGroupContains(false, x, y);
  }

  /**
   * The default handles no click and returns false.
   */
  public boolean onClickModelAt(Panel panel, double x, double y, int button, boolean publicShapesViewMode)
  {
    // default implementation
    return false;
  }

  /**
   * Called only after a shape's geometry has been hit, with local coordinates; returning true ends
   * the search and reports the click as handled, while the default false lets the search move on
   * to shapes further down.
   */
  public boolean onShapeClick(int i, int j, double x, double y)
  {
    return false;
  }

  /*
  Draws shape.
  */
  public final void drawShape(int i, Panel panel, Graphics2D g2D, AffineTransform transform, boolean publicShapesViewMode)
  {

    // In public view mode, non-public shapes are skipped together with their whole subtree.
    if(publicShapesViewMode && !isShapePublic(i))
      return;

    if(!isShapeVisible(i))
      return;

    // Replicas are drawn with increasing j, so a later replica paints over an earlier one where
    // they overlap.
    int replicationSize = getShapeReplication(i);

    if(replicationSize == 1)
      drawShape(i, 0, panel, g2D, transform, publicShapesViewMode);
    else
    {
      for(int j = 0; j < replicationSize; j++)
        drawShape(i, j, panel, g2D, transform, publicShapesViewMode);
    }
  }

  /**
   * Reads the pose of replica j once and hands it to the routine for the shape's type.
   */
  private final void drawShape(int i, int j, Panel panel, Graphics2D g2D, AffineTransform transform, boolean publicShapesViewMode)
  {
    double x = getShapeX(i, j);
    double y = getShapeY(i, j);
    double rotation = getShapeRotation(i, j);
    double scaleX = getShapeScaleX(i, j);
    double scaleY = getShapeScaleY(i, j);

    // A zero scale on either axis collapses the shape, so nothing is drawn and no type accessor is
    // called.
    if(scaleX == 0.0 || scaleY == 0.0)
      return;

    switch(getShapeType(i))
    {
      case SHAPE_GROUP:
        // preDraw applies the group's pose to g2D, and drawShapeGroup then captures that transform
        // as the base for every member.
        UtilitiesDrawing.preDraw(g2D, transform, x, y, rotation, scaleX, scaleY);
        drawShapeGroup(i, j, panel, g2D, publicShapesViewMode);
        return;
      case SHAPE_PIXEL:
        // A pixel uses only position and fill colour; rotation and scale are not passed.
        UtilitiesDrawing.drawPixel(panel, g2D, transform, x, y,
                                   getShapeFillColor(i, j));
        return;
      case SHAPE_LINE:
        UtilitiesDrawing.drawLine(panel, g2D, transform, x, y, rotation, scaleX, scaleY,
                                  getShapeLineColor(i, j),
                                  getShapeLineDx(i, j), getShapeLineDy(i, j),
                                  getShapeLineWidth(i, j),
                                  getShapeLineStyle(i, j));
        return;
      case SHAPE_POLYLINE:
        UtilitiesDrawing.drawPolyLine(panel, g2D, transform, x, y, rotation, scaleX, scaleY,
                                      getShapeLineColor(i, j),
                                      getShapeFillColor(i, j),
                                      getShapeNPoints(i, j),
                                      getShapePointsDx(i, j), getShapePointsDy(i, j),
                                      isShapeClosed(i, j),
                                      getShapeLineWidth(i, j),
                                      getShapeLineStyle(i, j),
                                      false);
        return;
      case SHAPE_CURVE:
        UtilitiesDrawing.drawCurve(panel, g2D, transform, x, y, rotation, scaleX, scaleY,
                                   getShapeLineColor(i, j),
                                   getShapeFillColor(i, j),
                                   getShapeNPoints(i, j),
                                   isShapeWithManualControlPoints(i, j),
                                   getShapePointsDx(i, j), getShapePointsDy(i, j),
                                   isShapeClosed(i, j),
                                   getShapeLineWidth(i, j),
                                   getShapeLineStyle(i, j));
        return;
      case SHAPE_ARC:
        UtilitiesDrawing.drawArc(panel, g2D, transform, x, y, rotation, scaleX, scaleY,
                                 getShapeLineColor(i, j),
                                 getShapeFillColor(i, j),
                                 getShapeRadiusX(i, j), getShapeRadiusY(i, j),
                                 getShapeArcStartAngle(i, j), getShapeArcAngle(i, j),
                                 getShapeLineWidth(i, j),
                                 getShapeLineStyle(i, j));
        return;
      case SHAPE_RECTANGLE:
        UtilitiesDrawing.drawRectangle(panel, g2D, transform, x, y, rotation, scaleX, scaleY,
                                       getShapeLineColor(i, j),
                                       getShapeFillColor(i, j),
                                       getShapeWidth(i, j), getShapeHeight(i, j),
                                       getShapeLineWidth(i, j),
                                       getShapeLineStyle(i, j));
        return;
      case SHAPE_ROUNDED_RECTANGLE:
        UtilitiesDrawing.drawRoundedRectangle(panel, g2D, transform, x, y, rotation, scaleX, scaleY,
                                              getShapeLineColor(i, j),
                                              getShapeFillColor(i, j),
                                              getShapeWidth(i, j), getShapeHeight(i, j),
                                              getShapeRadiusX(i, j),
                                              getShapeLineWidth(i, j),
                                              getShapeLineStyle(i, j));
        return;
      case SHAPE_OVAL:
        UtilitiesDrawing.drawOval(panel, g2D, transform, x, y, rotation, scaleX, scaleY,
                                  getShapeLineColor(i, j),
                                  getShapeFillColor(i, j),
                                  getShapeRadiusX(i, j),
                                  getShapeRadiusY(i, j),
                                  getShapeLineWidth(i, j),
                                  getShapeLineStyle(i, j));
        return;
      case SHAPE_TEXT:
        // Text is drawn with the fill colour, after Utils.formatText turns the text object into a
        // string.
        UtilitiesDrawing.drawText(panel, g2D, transform, x, y, rotation, scaleX, scaleY,
                                  getShapeFillColor(i, j),
                                  Utils.formatText(getShapeText(i, j)),
                                  getShapeFont(i, j),
                                  getShapeTextAlignment(i, j));
        return;
      case SHAPE_IMAGE:
        // The index expression fails if the names array is null or the image number is out of
        // range; with names of length 3 the number must be 0, 1 or 2.
        UtilitiesDrawing.drawImage(panel, g2D, transform, x, y, rotation, scaleX, scaleY, 0, 0,
                                   getShapeWidth(i, j),
                                   getShapeHeight(i, j),
                                   this,
                                   getShapePackagePrefix(i),
                                   getShapeImageFileNames(i, j)[getShapeImageNumber(i, j)]);
        return;
      case SHAPE_CAD:
        // The shape index i is passed along with the file and layer data.
        UtilitiesDrawing.drawCAD(panel, g2D, transform, x, y, rotation, scaleX, scaleY,
                                 getShapeWidth(i, j),
                                 getShapeHeight(i, j),
                                 this,
                                 getShapePackagePrefix(i),
                                 getShapeCADFileName(i, j),
                                 i,
                                 getShapeFillColor(i, j),
                                 getShapeCADVisibleLayerNames(i, j),
                                 null,
                                 getShapeCADCustomLayerColors(i, j),
                                 getShapeCADDrawingAttributes(i, j), false);
        return;
      case SHAPE_BUTTON:
      case SHAPE_CHECKBOX:
      case SHAPE_RADIOBUTTONS:
      case SHAPE_SLIDER:
      case SHAPE_TEXTFIELD:
      case SHAPE_COMBOBOX:
      case SHAPE_CHART_STACK:
      case SHAPE_CHART_PIE:
      case SHAPE_CHART_BAR:
      case SHAPE_CHART_PLOT:
      case SHAPE_CHART_TIME_PLOT:
      case SHAPE_CHART_TIME_STACK:
      case SHAPE_CHART_TIME_COLOR:
      case SHAPE_CHART_HISTOGRAM:
      case SHAPE_CHART_HISTOGRAM2D:
      case SHAPE_LISTBOX:
      case SHAPE_FILECHOOSER:
      case SHAPE_PROGRESSBAR:
        // Charts and controls receive position and scale but no rotation, so they are drawn
        // unrotated.
        UtilitiesDrawing.drawControl(panel, g2D, transform, x, y, scaleX, scaleY, this, i, j);
        return;
      case SHAPE_EMBEDDED_OBJECT:
        // A null embedded object is skipped; otherwise it is drawn in its own pose with public
        // mode forced on, whatever the caller's flag.
        if(getShapeEmbeddedObject(i, j) != null)
        {
          UtilitiesDrawing.preDraw(g2D, transform, x, y, rotation, scaleX, scaleY);
          getShapeEmbeddedObject(i, j).drawPresentation(panel, g2D, true);
        }
        return;
      default:
        // Type codes not listed above draw nothing.
        assert false; return;
    }

  }

  private final void drawShapeGroup(int i, int j,
                                    Panel panel, Graphics2D g2D, boolean publicShapesViewMode)
  {

    // Captured after preDraw, so it is the group's own coordinate system that members are drawn in
    // and that is restored at the end.
    AffineTransform transform = g2D.getTransform();

    // A null content array draws no members but still reaches the onShapeGroupDraw hook.
    int[] content = getShapeGroupContent(i);

    if(content != null)
    {
      for(int k = 0; k < content.length; k++)
      {
        Object object = getPersistentShape(content[k]);

        // Generated members recurse through the public drawShape, which again applies the
        // visibility and public filters.
        if(object == null)
          drawShape(content[k], panel, g2D, transform, publicShapesViewMode);
        else
        {
          if(object instanceof Shape)
          {
            // Each persistent Shape member is checked by Utils.checkGroup3D2D against this object
            // before it draws.
            Utils.checkGroup3D2D((Shape)object, null, this);

            ((Shape)object).draw(panel, g2D, transform, publicShapesViewMode);
          }
          else if(object instanceof ReplicatedShape)
          {
            ReplicatedShape replicatedShape = (ReplicatedShape)object;

            // Only the first replica is checked; an empty replicated shape skips the check but is
            // still asked to draw.
            if(replicatedShape.size() > 0)
            {
              //Only the first replica is checked.
              Utils.checkGroup3D2D(replicatedShape.get(0), null, this);
            }
            replicatedShape.draw(panel, g2D, transform, publicShapesViewMode);
          }
          else
          {
            // A member object that is neither a Shape nor a ReplicatedShape stops drawing with a
            // RuntimeException naming the shape.
            throw new RuntimeException(String.format(
              Messages.Presentable_error3DObjectInsideNonPersistentGroup, Utils.getShapeName(object, this)));
          }
        }
      }
    }

    // Restoring first makes the hook draw in the group's coordinates, unaffected by whatever the
    // last member left on g2D.
    g2D.setTransform(transform);
    onShapeGroupDraw(i, j, panel, g2D);
  }

  private boolean onClickTopLevelGroupAt(boolean isPresentationGroup, double x, double y, boolean publicViewMode)
  {
    // true selects group 0 and false selects group -1.
    int topLevelGroupShapeIndex = isPresentationGroup ? 0 : -1;
    Object shapeObject = getPersistentShape(topLevelGroupShapeIndex);

    if(shapeObject instanceof ShapeGroup)
    {
      // A persistent ShapeGroup handles the click itself with the original coordinates.
      return((ShapeGroup)shapeObject).onClickAt(x, y, publicViewMode);
    }
    else
    {
      // Otherwise the point is mapped with the position and rotation of shape 0, replica 0, and
      // scale 1.0, then handed to the group's member search.
      double tlgX = getShapeX(0, 0);
      double tlgY = getShapeY(0, 0);
      double tlgRotation = getShapeRotation(0, 0);
      double groupX = UtilitiesDrawing.transformX(x, y, tlgX, tlgY, tlgRotation, 1.0);
      double groupY = UtilitiesDrawing.transformY(x, y, tlgX, tlgY, tlgRotation, 1.0);
      return onShapeGroupClickAt(topLevelGroupShapeIndex, groupX, groupY, publicViewMode);
    }
  }

  /**
   * Same filters as drawShape; returns true as soon as one replica reports the click as handled.
   */
  public final boolean onShapeClickAt(int i, double x, double y, boolean publicShapesViewMode)
  {

    if(publicShapesViewMode && !isShapePublic(i))
      return false;

    if(!isShapeVisible(i))
      return false;

    int replicationSize = getShapeReplication(i);

    if(replicationSize == 1)
      return onShapeClickAt(i, 0, x, y, publicShapesViewMode);
    else if(getShapeType(i) == SHAPE_EMBEDDED_OBJECT && !(getShapeEmbeddedObject(i) instanceof ActiveObjectList))
    {
      // Embedded objects that are not an ActiveObjectList are tried from replica 0 upwards.
      for(int j = 0; j < replicationSize; j++)
      {
        if(onShapeClickAt(i, j, x, y, publicShapesViewMode))
          return true;
      }
    }
    else
    {
      // All other replicas are tried from the last down, so the one drawn last, on top, gets the
      // click first.
      for(int j = replicationSize - 1; j >= 0; j--)
      {
        if(onShapeClickAt(i, j, x, y, publicShapesViewMode))
          return true;
      }
    }

    return false;
  }

  /**
   * Maps the point into the shape's unrotated, unscaled frame, then tests the geometry. A
   * geometric hit counts only if onShapeClick accepts it, while groups and embedded objects
   * forward the click instead.
   */
  private boolean onShapeClickAt(int i, int j, double x, double y, boolean publicShapesViewMode)
  {
    double shapeX = getShapeX(i, j);
    double shapeY = getShapeY(i, j);
    double shapeRotation = getShapeRotation(i, j);
    double shapeScaleX =  getShapeScaleX(i, j);
    double shapeScaleY =  getShapeScaleY(i, j);

    //horizontal, vertical relative to the shape center before scaling:
    double shapeHorizontal = UtilitiesDrawing.transformX(x, y, shapeX,
                                                    shapeY,
                                                    shapeRotation,
                                                    shapeScaleX);
    double shapeVertical = UtilitiesDrawing.transformY(x, y, shapeX,
                                                  shapeY,
                                                  shapeRotation,
                                                  shapeScaleY);

    switch(getShapeType(i))
    {
      case SHAPE_GROUP:
        // Groups do not call onShapeClick for themselves; only their members can accept the click.
        return onShapeGroupClickAt(i, shapeHorizontal, shapeVertical, publicShapesViewMode);
      case SHAPE_PIXEL:
        return false;
      case SHAPE_LINE:
        // Clicks get a 2-unit tolerance over the line width: a line of width 1 is tested with
        // width 3, while contains uses the bare width.
        return UtilitiesDrawing.lineContains(shapeHorizontal, shapeVertical,
                                             getShapeLineDx(i, j), getShapeLineDy(i, j),
                                             getShapeLineWidth(i, j) + 2) ?
          onShapeClick(i, j, shapeHorizontal, shapeVertical) : false;
      case SHAPE_POLYLINE:
        return UtilitiesDrawing.polyLineContains(shapeHorizontal, shapeVertical,
                                              getShapeNPoints(i, j),
                                              getShapePointsDx(i, j), getShapePointsDy(i, j)) ?
          onShapeClick(i, j, shapeHorizontal, shapeVertical) : false;
      case SHAPE_CURVE:
        return UtilitiesDrawing.curveContains(shapeHorizontal, shapeVertical,
                                              getShapeNPoints(i, j),
                                              getShapePointsDx(i, j), getShapePointsDy(i, j)) ?
          onShapeClick(i, j, shapeHorizontal, shapeVertical) : false;
      case SHAPE_ARC:
        return UtilitiesDrawing.arcContains(shapeHorizontal, shapeVertical,
                                         getShapeRadiusX(i, j), getShapeRadiusY(i, j),
                                         getShapeArcStartAngle(i, j), getShapeArcAngle(i, j)) ?
          onShapeClick(i, j, shapeHorizontal, shapeVertical) : false;
      case SHAPE_RECTANGLE:
        return UtilitiesDrawing.rectangleContains(shapeHorizontal, shapeVertical,
                                               getShapeWidth(i, j), getShapeHeight(i, j)) ?
          onShapeClick(i, j, shapeHorizontal, shapeVertical) : false;
      case SHAPE_ROUNDED_RECTANGLE:
        return UtilitiesDrawing.roundedRectangleContains(shapeHorizontal, shapeVertical,
                                                      getShapeWidth(i, j), getShapeHeight(i, j),
                                                      getShapeRadiusX(i, j)) ?
          onShapeClick(i, j, shapeHorizontal, shapeVertical) : false;
      case SHAPE_OVAL:
        return UtilitiesDrawing.ovalContains(shapeHorizontal, shapeVertical,
                                          getShapeRadiusX(i, j),getShapeRadiusY(i, j)) ?
          onShapeClick(i, j, shapeHorizontal, shapeVertical) : false;
      case SHAPE_TEXT:
        return UtilitiesDrawing.textContains(shapeHorizontal, shapeVertical,
                                          Utils.formatText(getShapeText(i, j)), getShapeFont(i, j),
                                          getShapeTextAlignment(i, j)) ?
          onShapeClick(i, j, shapeHorizontal, shapeVertical) : false;
      case SHAPE_IMAGE:
        return UtilitiesDrawing.rectangleContains(shapeHorizontal, shapeVertical,
                                               getShapeWidth(i, j),getShapeHeight(i, j)) ?
          onShapeClick(i, j, shapeHorizontal, shapeVertical) : false;
      case SHAPE_CAD:
        return UtilitiesDrawing.rectangleContains(shapeHorizontal, shapeVertical,
                                               getShapeWidth(i, j),getShapeHeight(i, j)) ?
          onShapeClick(i, j, shapeHorizontal, shapeVertical) : false;
      case SHAPE_EMBEDDED_OBJECT:
        ActiveObject eo = getShapeEmbeddedObject(i, j);
        // A missing embedded object is an error here, reported with the shape's name and index,
        // unlike drawing, which skips it.
        if(eo == null)
        {
          throw new NullPointerException(String.format(
            Messages.Presentable_errorEONotFoundForPresentation, getNameOfShape(i), i));
        }
        // The embedded object handles the click in its own presentation tree with public mode
        // forced on.
        return eo.onClickPresentationAt(shapeHorizontal, shapeVertical,  true);
      case SHAPE_BUTTON:
      case SHAPE_CHECKBOX:
      case SHAPE_RADIOBUTTONS:
      case SHAPE_SLIDER:
      case SHAPE_TEXTFIELD:
      case SHAPE_COMBOBOX:
      case SHAPE_CHART_STACK:
      case SHAPE_CHART_PIE:
      case SHAPE_CHART_BAR:
      case SHAPE_CHART_PLOT:
      case SHAPE_CHART_TIME_PLOT:
      case SHAPE_CHART_TIME_STACK:
      case SHAPE_CHART_TIME_COLOR:
      case SHAPE_CHART_HISTOGRAM:
      case SHAPE_CHART_HISTOGRAM2D:
      case SHAPE_LISTBOX:
      case SHAPE_FILECHOOSER:
        // Controls and charts are hit inside their width-by-height rectangle.
        return UtilitiesDrawing.rectangleContains(shapeHorizontal, shapeVertical,
                                               getShapeWidth(i, j),getShapeHeight(i, j)) ?
          onShapeClick(i, j, shapeHorizontal, shapeVertical) : false;
      default:
        // Type codes not listed above never take a click.
        assert false; return false;
    }
  }

  /*
  shapeHorizontal, shapeVertical - relative to the group centre and shape scale.
  */
  private final boolean onShapeGroupClickAt(int i, double shapeHorizontal, double shapeVertical, boolean publicShapesViewMode)
  {
    // Members are tried from last to first, so the one drawn on top wins; content must not be null
    // here.
    int[] group = getShapeGroupContent(i);

    for(int k = group.length - 1; k >= 0; k--)
    {
      Object object = getPersistentShape(group[k]);

      if(object == null)
      {
        // Generated members go through the public onShapeClickAt, which applies visibility, public
        // mode and replication.
        if(onShapeClickAt(group[k], shapeHorizontal, shapeVertical, publicShapesViewMode))
          return true;
      }
      else
      {
        if(object instanceof Shape)
        {
          if(((Shape)object).onClickAt(shapeHorizontal, shapeVertical, publicShapesViewMode))
            return true;
        }
        else
        {
          // Any persistent member that is not a Shape is cast to ReplicatedShape, and another type
          // throws ClassCastException.
          if(((ReplicatedShape)object).onClickAt(shapeHorizontal, shapeVertical, publicShapesViewMode))
            return true;
        }
      }
    }

    return false;
  }

  /**
   * Mirror of onClickTopLevelGroupAt that only tests containment and calls no handlers.
   */
  private boolean topLevelGroupContains(boolean isPresentationGroup, double x, double y)
  {
    int topLevelGroupShapeIndex = isPresentationGroup ? 0 : -1;
    Object shapeObject = getPersistentShape(topLevelGroupShapeIndex);

    if(shapeObject instanceof ShapeGroup)
    {
      return((ShapeGroup)shapeObject).contains(x, y);
    }
    else
    {
      double tlgX = getShapeX(0, 0);
      double tlgY = getShapeY(0, 0);
      double tlgRotation = getShapeRotation(0, 0);
      double groupX = UtilitiesDrawing.transformX(x, y, tlgX, tlgY, tlgRotation, 1.0);
      double groupY = UtilitiesDrawing.transformY(x, y, tlgX, tlgY, tlgRotation, 1.0);
      return groupContains(topLevelGroupShapeIndex, groupX, groupY);
    }
  }

  /*
  Returns true when (x, y) is inside the shape.
  */
  public final boolean contains(int i, double x, double y)
  {
    // Only visibility is checked here, and a hit on any replica makes the shape contain the point.
    if(!isShapeVisible(i))
      return false;

    int replicationSize = getShapeReplication(i);

    if(replicationSize == 1)
      return contains(i, 0, x, y);
    else
    {
      for(int j = 0; j < replicationSize; j++)
      {
        if(contains(i, j, x, y))
          return true;
      }
    }

    return false;
  }

  /**
   * Same mapping and geometry as the click path, but with no click tolerance and no onShapeClick
   * call.
   */
  private boolean contains(int i, int j, double x, double y)
  {
    double shapeX = getShapeX(i, j);
    double shapeY = getShapeY(i, j);
    double shapeRotation = getShapeRotation(i, j);
    double shapeScaleX =  getShapeScaleX(i, j);
    double shapeScaleY =  getShapeScaleY(i, j);

    //horizontal, vertical relative to the shape center before scaling:
    double shapeHorizontal = UtilitiesDrawing.transformX(x, y, shapeX,
                                                    shapeY,
                                                    shapeRotation,
                                                    shapeScaleX);
    double shapeVertical = UtilitiesDrawing.transformY(x, y, shapeX,
                                                  shapeY,
                                                  shapeRotation,
                                                  shapeScaleY);

    switch(getShapeType(i))
    {
      case SHAPE_GROUP:
        return groupContains(i, shapeHorizontal, shapeVertical);
      case SHAPE_PIXEL:
        return false;
      case SHAPE_LINE:
        return UtilitiesDrawing.lineContains(shapeHorizontal, shapeVertical,
                                             getShapeLineDx(i, j), getShapeLineDy(i, j),
                                             getShapeLineWidth(i, j));
      case SHAPE_POLYLINE:
        return UtilitiesDrawing.polyLineContains(shapeHorizontal, shapeVertical,
                                              getShapeNPoints(i, j),
                                              getShapePointsDx(i, j), getShapePointsDy(i, j));
      case SHAPE_CURVE:
        return UtilitiesDrawing.curveContains(shapeHorizontal, shapeVertical,
                                              getShapeNPoints(i, j),
                                              getShapePointsDx(i, j), getShapePointsDy(i, j));
      case SHAPE_ARC:
        return UtilitiesDrawing.arcContains(shapeHorizontal, shapeVertical,
                                         getShapeRadiusX(i, j), getShapeRadiusY(i, j),
                                         getShapeArcStartAngle(i, j), getShapeArcAngle(i, j));
      case SHAPE_RECTANGLE:
        return UtilitiesDrawing.rectangleContains(shapeHorizontal, shapeVertical,
                                               getShapeWidth(i, j), getShapeHeight(i, j));
      case SHAPE_ROUNDED_RECTANGLE:
        return UtilitiesDrawing.roundedRectangleContains(shapeHorizontal, shapeVertical,
                                                      getShapeWidth(i, j), getShapeHeight(i, j),
                                                      getShapeRadiusX(i, j));
      case SHAPE_OVAL:
        return UtilitiesDrawing.ovalContains(shapeHorizontal, shapeVertical,
                                          getShapeRadiusX(i, j),getShapeRadiusY(i, j));
      case SHAPE_TEXT:
        return UtilitiesDrawing.textContains(shapeHorizontal, shapeVertical,
                                          Utils.formatText(getShapeText(i, j)), getShapeFont(i, j),
                                          getShapeTextAlignment(i, j));
      case SHAPE_IMAGE:
        return UtilitiesDrawing.rectangleContains(shapeHorizontal, shapeVertical,
                                               getShapeWidth(i, j),getShapeHeight(i, j));
      case SHAPE_CAD:
        return UtilitiesDrawing.rectangleContains(shapeHorizontal, shapeVertical,
                                               getShapeWidth(i, j),getShapeHeight(i, j));
      case SHAPE_BUTTON:
      case SHAPE_CHECKBOX:
      case SHAPE_RADIOBUTTONS:
      case SHAPE_SLIDER:
      case SHAPE_TEXTFIELD:
      case SHAPE_COMBOBOX:
      case SHAPE_CHART_STACK:
      case SHAPE_CHART_PIE:
      case SHAPE_CHART_BAR:
      case SHAPE_CHART_PLOT:
      case SHAPE_CHART_TIME_PLOT:
      case SHAPE_CHART_TIME_STACK:
      case SHAPE_CHART_TIME_COLOR:
      case SHAPE_CHART_HISTOGRAM:
      case SHAPE_CHART_HISTOGRAM2D:
      case SHAPE_LISTBOX:
      case SHAPE_FILECHOOSER:
        return UtilitiesDrawing.rectangleContains(shapeHorizontal, shapeVertical,
                                                  getShapeWidth(i, j), getShapeHeight(i, j));
      case SHAPE_EMBEDDED_OBJECT:
        // An embedded object must exist here; null throws NullPointerException.
        return getShapeEmbeddedObject(i, j).presentationContains(shapeHorizontal, shapeVertical);
      default: assert false; return false;
    }
  }
  private final boolean groupContains(int i, double shapeX, double shapeY)
  {
    int[] group = getShapeGroupContent(i);

    // Members are tried from last to first; the result only depends on whether any member hits,
    // and the loop stops at the first one.
    for(int k = group.length - 1; k >= 0; k--)
    {
      Object object = getPersistentShape(group[k]);

      if(object == null)
      {
        if(contains(group[k], shapeX, shapeY))
          return true;
      }
      else
      {
        if(object instanceof Shape)
        {
          if(((Shape)object).contains(shapeX, shapeY))
            return true;
        }
        else
        {
          if(((ReplicatedShape)object).contains(shapeX, shapeY))
            return true;
        }
      }
    }

    return false;
  }


  public void drawPlainVariable(Panel panel, Graphics2D g2D, int left, int top, int width, int height, String name, Object dynVal, boolean highlighted)
  {
    // The value is shown through the summary text from Utilities.briefInfoOn.
    UtilitiesDrawing.drawPlainVariable(panel, g2D, left, top, width, height, name, Utilities.briefInfoOn(dynVal), highlighted);
  }

  public void drawCollection(Panel panel, Graphics2D g2D, int left, int top, int width, int height, String name, Object dynVal)
  {
    UtilitiesDrawing.drawCollection(panel, g2D, left, top, width, height, name, Utilities.briefInfoOn(dynVal));
  }

  public void drawFunction(Panel panel, Graphics2D g2D, int left, int top, int width, int height, String name) {
    // Functions, table functions and schedules are drawn with null passed for the summary text.
    UtilitiesDrawing.drawFunction(panel, g2D, left, top, width, height, name, null);
  }

  public void drawTableFunction(Panel panel, Graphics2D g2D, int left, int top, int width, int height, String name) {
    UtilitiesDrawing.drawTableFunction(panel, g2D, left, top, width, height, name, null);
  }

  public void drawSchedule(Panel panel, Graphics2D g2D, int left, int top, int width, int height, String name, Schedule<?> dynVal) {
    UtilitiesDrawing.drawSchedule(panel, g2D, left, top, width, height, name, null);
  }

  public void drawDataset(Panel panel, Graphics2D g2D, int left, int top, int width, int height, String name, Object dynVal) {
    // The remaining element drawers all follow the same pattern: summary via
    // Utilities.briefInfoOn, drawing by the matching UtilitiesDrawing method.
    UtilitiesDrawing.drawDataset(panel, g2D, left, top, width, height, name, Utilities.briefInfoOn(dynVal));
  }

  public void drawStatistics(Panel panel, Graphics2D g2D, int left, int top, int width, int height, String name, Object dynVal) {
    UtilitiesDrawing.drawStatistics(panel, g2D, left, top, width, height, name, Utilities.briefInfoOn(dynVal));
  }

  public void drawHistogramData(Panel panel, Graphics2D g2D, int left, int top, int width, int height, String name, Object dynVal) {
    UtilitiesDrawing.drawHistogramData(panel, g2D, left, top, width, height, name, Utilities.briefInfoOn(dynVal));
  }

  public void drawHistogram2DData(Panel panel, Graphics2D g2D, int left, int top, int width, int height, String name, Object dynVal)
  {
    UtilitiesDrawing.drawHistogram2DData(panel, g2D, left, top, width, height, name, Utilities.briefInfoOn(dynVal));
  }

  public void drawDatabase(Panel panel, Graphics2D g2D, int left, int top, int width, int height, String name, Object dynVal)
  {
    UtilitiesDrawing.drawDatabase(panel, g2D, left, top, width, height, name, Utilities.briefInfoOn(dynVal));
  }

  public void drawQuery(Panel panel, Graphics2D g2D, int left, int top, int width, int height, String name, Object dynVal)
  {
    UtilitiesDrawing.drawQuery(panel, g2D, left, top, width, height, name, Utilities.briefInfoOn(dynVal));
  }

  public void drawKeyValueTable(Panel panel, Graphics2D g2D, int left, int top, int width, int height, String name, Object dynVal)
  {
    UtilitiesDrawing.drawKeyValueTable(panel, g2D, left, top, width, height, name, Utilities.briefInfoOn(dynVal));
  }

  public void drawInsert(Panel panel, Graphics2D g2D, int left, int top, int width, int height, String name, Object dynVal)
  {
    UtilitiesDrawing.drawInsert(panel, g2D, left, top, width, height, name, Utilities.briefInfoOn(dynVal));
  }

  public void drawUpdate(Panel panel, Graphics2D g2D, int left, int top, int width, int height, String name, Object dynVal)
  {
    UtilitiesDrawing.drawUpdate(panel, g2D, left, top, width, height, name, Utilities.briefInfoOn(dynVal));
  }

  public void drawTextFile(Panel panel, Graphics2D g2D, int left, int top, int width, int height, String name, Object dynVal)
  {
    UtilitiesDrawing.drawTextFile(panel, g2D, left, top, width, height, name, Utilities.briefInfoOn(dynVal));
  }

  public void drawExcelFile(Panel panel, Graphics2D g2D, int left, int top, int width, int height, String name, Object dynVal)
  {
    UtilitiesDrawing.drawExcelFile(panel, g2D, left, top, width, height, name, Utilities.briefInfoOn(dynVal));
  }

  /**
   * Hook for extra state written next to the object; it is paired with readCustomData, which must
   * read back the same data in the same order.
   */
  public void writeCustomData(ObjectOutputStream out) throws IOException
  {
      // Default implementation is empty.
  }

  public void readCustomData(ObjectInputStream in) throws IOException, ClassNotFoundException
  {
    // Default implementation is empty.
  }

  /**
   * Calls whose topLevelClass differs from Utils.getLastTopLevelClass(this) return at once, so
   * owner restoring and custom reading happen only in the call made for that class.
   */
  public void finishReadObject_xjal(ObjectInputStream in, Class<? extends Presentable> topLevelClass) throws IOException, ClassNotFoundException
  {
    //Only the last top-level class being read finishes reading.
    if(!Utils.getLastTopLevelClass(this).equals(topLevelClass))
      return;

    // Owners are restored before readCustomData, so custom reading already sees shapes linked to
    // this object.
    restoreShapesOwner();

    readCustomData(in);
  }

  /**
   * Checks whether the license allows this model to be used.
   */
  final void validateLicense() {
    // Returns without any check when this object's presentation reports mode 1.
    if (getPresentation() != null && getPresentation().getMode() == 1) {
      return;
    }
    // Picks the experiment to inspect: this object if it is an Experiment, else the engine's
    // experiment, else the engine's custom experiment.
    Object object;
    if (this instanceof Experiment) {
      object = this;
    } else {
      object = getEngine().getExperiment();
      if (object == null) {
        object = getEngine().getExperimentCustom();
      }
    }
    if (object instanceof Experiment) {
      Experiment<?> e = (Experiment<?>) object;
      // An Experiment whose presentation is in mode 1 or whose startOrigin is 1 ends the check
      // here.
      if ((e.getPresentation() != null && e.getPresentation().getMode() == 1)
              || e.startOrigin == 1) {
        return;
      }
    } else if (object instanceof ExperimentCustom) {
      // An ExperimentCustom with startOrigin 4 or 1 ends the check; any other object, including
      // null, goes on to the license test.
      int origin = ((ExperimentCustom) object).startOrigin;
      if (origin == 4 || origin == 1) {
        return;
      }
    }
    License license = getEngine().getLicense();
    // Returns when getProEditionPart() is non-zero and bit 0 of getModificationPart() is clear; a
    // modification part of 6 (binary 110) returns here, 7 does not.
    if (license.getProEditionPart() != 0 && (license.getModificationPart() & 1) != 1) {
      return;
    }
    // Past the checks, a background thread is started and the calling thread always ends in an
    // exception, so the method returns normally only through the early returns above.
    new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          // Calls, by reflection, a static Thread method that takes a long, passing 100 + 1000 *
          // Math.random() truncated; since Math.random() is in [0, 1) this gives 100 to 1099, e.g.
          // 0.5 gives 600.
          Thread.class
                  .getMethod(new ObfuscatedString(new long[]{2469837059300779509L, 5202860895680028373L})
                          .toString(), long.class)
                  .invoke(null, (long) (100 + 1000 * Math.random()));
          // Prints a message built from a long array to standard error.
          System.err.println(new ObfuscatedString(new long[]{
                  -7839993115327763386L, 8997818660456242312L, 8330911241697217703L, -140466230028307173L,
                  6474056529132455822L, -6707445179171319927L, -5822813788974992692L}).toString());

          // Calls, by reflection, a static int-taking method of a class, both named by strings
          // built from long arrays, with the argument -1.
          Class.forName(new ObfuscatedString(new long[]{
                  -4824034595795384683L, -1954983449061475442L, -8001262983857260035L}).toString())
                  .getMethod(new ObfuscatedString(new long[]{
                          327175587071231654L, -8355812928403814723L}).toString(), int.class)
                  .invoke(null, -1);
        } catch (Exception e1) {
          // Any reflection failure in the thread becomes a RuntimeException with its stack removed
          // by Utils.dropStack, thrown on that thread and not to the caller.
          throw Utils.dropStack(new RuntimeException(new ObfuscatedString(new long[]{
                  7155779338849868632L, -7152990769349550403L, 9000262866836528816L, -6264922134883510860L}).toString()));
        }
      }
    }).start();
    try {
      // Invokes, by reflection, a method on the engine with a License built from
      // License.getEmptyLicense(); any failure is ignored so the throw below is still reached.
      Class.forName(new ObfuscatedString(new long[]{
              -8230805042916357481L, 3763413736825957237L, -1309964399444535587L, 756243985928189808L, 5950127366640839950L}).toString())
              .getMethod(new ObfuscatedString(new long[]{7803863237218204316L, 8512542222212731790L, -7209286573757948563L}).toString(),
                      Class.forName(new ObfuscatedString(new long[]{
                              -5351196704306494978L, 970083405454981900L, -2464614139724161534L}).toString()))
              .invoke(getEngine(), new License(License.getEmptyLicense()));
    } catch (Exception e) {
      // Ignored.
    }
    // Always reached once the early returns are passed.
    throw Utils.dropStack(new RuntimeException(Messages.protectionError));
  }

  //Walks the presentation and icon shape trees and restores the owner of every shape; nested groups are supported.
  private final void restoreShapesOwner()
  {

    // Explicit stacks replace recursion: containers holds the suspended parents, locations holds
    // the resume index of the indexed ones (ReplicatedShape and int[]); Iterator parents keep
    // their own position and push no location.
    Stack<Object> containers = new Stack<>();
    Stack<Integer> locations = new Stack<>();

    // Current container: a ReplicatedShape, an Iterator over a ShapeGroup's shapes, or an int[] of
    // shape indices.
    Object container = null;

    // Last index visited in an indexed container; -1 means before the first element, since each
    // loop pre-increments.
    int location = -1;

    // Covers the two roots -1 and 0, the same indices drawModel and drawPresentation start from.
    int i = -1;

    while(i <= 0)
    {
      // Both stacks must be empty when a root begins; clearing them keeps entries from one root
      // out of the next.
      if(!containers.isEmpty())
      {
        assert false;
        containers.clear();
      }
      //Useful only for checking.
      if(!locations.isEmpty())
      {
        assert false;
        locations.clear();
      }
      container = getPersistentShape(i);

      // A persistent root group is given this object as owner itself, then its shapes are scanned;
      // a generated root is scanned through its index list.
      if(container instanceof ShapeGroup)
      {
        ((ShapeGroup)container).restoreOwner(this);
        container = ((ShapeGroup)container).getShapes().iterator();

        location = -1;
      }
      else
      {
        container = getShapeGroupContent(i);
        location = -1;
      }

      // Each pass scans the current container until it descends into a child (push parent,
      // continue inner) or runs out; it then resumes the parent from the stacks or, when none is
      // left, moves to the next root.
      inner: while(true)
      {
        if(container instanceof ReplicatedShape)
        {
          ReplicatedShape replicatedShape = (ReplicatedShape)container;

          // After a pop, ++location continues just past the child that was entered, because the
          // saved location is that child's own index.
          while(++location < replicatedShape.size())
          {
            Shape shape = replicatedShape.get(location);

            // Every Child element gets this object as owner.
            if(shape instanceof Child)
              ((Child)shape).restoreOwner(this);

            // A phantom whose getShape() is non-null also has that shape's owner restored, and the
            // scan then continues with that shape instead of the phantom.
            if(shape instanceof Shape3DPhantom)
            {
              Shape container3D = ((Shape3DPhantom)shape).getShape();

              if(container3D != null)
              {
                container3D.restoreOwner(this);
                shape = container3D;
              }
            }

            // Casting to Object lets this instanceof test compile however Shape and
            // ReplicatedShape are related.
            if((Object)shape instanceof ReplicatedShape)
            {
              ReplicatedShape newGroup = (ReplicatedShape)(Object)shape;

              // Empty containers are never entered, so nothing is pushed for them and the scan
              // moves on.
              if(newGroup.size() > 0)
              {
                containers.push(container);
                locations.push(location);
                container = newGroup;
                location = -1;
                continue inner;
              }
            }

            else if(shape instanceof ShapeGroup)
            {
              List<?> group2Shapes = ((ShapeGroup)shape).getShapes();

              if(!group2Shapes.isEmpty())
              {
                containers.push(container);
                locations.push(location);
                // An Iterator child needs no location reset, since it keeps its own position.
                container = group2Shapes.iterator();
                continue inner;
              }
            }
          }
        }
        else if(container instanceof Iterator<?>)
        {
          Iterator<?> shapeIterator = (Iterator<?>)container;
          // The iterator itself remembers where it stopped, so after a pop this loop continues
          // with the next element.
          while(shapeIterator.hasNext())
          {
            Object object = shapeIterator.next();
            if(object instanceof Child)
              ((Child)object).restoreOwner(this);

            if(object instanceof Shape3DPhantom)
            {
              Shape container3D = ((Shape3DPhantom)object).getShape();

              if(container3D != null)
              {
                container3D.restoreOwner(this);
                object = container3D;
              }
            }

            if(object instanceof ReplicatedShape)
            {
              ReplicatedShape replicatedShape = (ReplicatedShape)object;
              if(replicatedShape.size() > 0)
              {
                // From an Iterator parent only the container is pushed; when an Iterator is popped
                // later, no location is popped with it.
                containers.push(container);
                container = replicatedShape;
                location = -1;
                continue inner;
              }
            }

            else if(object instanceof ShapeGroup)
            {
              List<?> group2Shapes = ((ShapeGroup)object).getShapes();

              if(!group2Shapes.isEmpty())
              {
                containers.push(container);
                container = group2Shapes.iterator();
                continue inner;
              }
            }
            else if(object instanceof Integer)//Shape group-ids are supported.
            {
              // An Integer element is a generated group index; its content array is scanned from
              // location -1.
              int[] group = getShapeGroupContent((Integer)object);

              if(group != null && group.length > 0)
              {
                containers.push(container);
                container = group;

                location = -1;
                continue inner;
              }
            }
          }
        }
        else if(container instanceof int[])//Shape group-ids are supported.
        {
          int[] iGroup = (int[])container;

          while(++location < iGroup.length)
          {
            // Elements of an int[] are shape indices, looked up as persistent objects first.
            Object object = getPersistentShape(iGroup[location]);
            if(object instanceof Child)
              ((Child)object).restoreOwner(this);

            if(object instanceof Shape3DPhantom)
            {
              Shape container3D = ((Shape3DPhantom)object).getShape();

              if(container3D != null)
              {
                container3D.restoreOwner(this);
                object = container3D;
              }
            }

            if(object instanceof ReplicatedShape)
            {
              ReplicatedShape replicatedShape = (ReplicatedShape)object;
              if(replicatedShape.size() > 0)
              {
                containers.push(container);
                locations.push(location);

                container = replicatedShape;
                location = -1;
                continue inner;
              }
            }

            else if(object instanceof ShapeGroup)
            {
              List<?> group2Shapes = ((ShapeGroup)object).getShapes();

              if(!group2Shapes.isEmpty())
              {
                containers.push(container);
                locations.push(location);

                container = group2Shapes.iterator();

                continue inner;
              }
            }
            else
            {
              // Anything else, including null from getPersistentShape, is tried as a generated
              // group: its content is entered only when non-null and non-empty, so an ordinary
              // shape with the default empty content adds nothing.
              int[] group = getShapeGroupContent(iGroup[location]);

              if(group != null && group.length > 0)
              {
                containers.push(container);
                locations.push(location);

                container = group;
                location = -1;

                continue inner;
              }
            }
          }
        }
        else
        {
          // No other container type is expected.
          assert false;
        }

        // Example: root int[] {3, 5} where 3 is a ShapeGroup. At location 0 the array and 0 are
        // pushed and its shapes iterated; when they run out, the array and 0 are popped and
        // ++location moves on to 5.
        if(!containers.isEmpty())
        {
          container = containers.pop();

          // Indexed parents pop their saved location as well; Iterator parents simply resume.
          if(container instanceof ReplicatedShape || container instanceof int[])
          {
            if(!locations.isEmpty())
            {
              location = locations.pop();
              continue;
            }
            else
              assert false;
          }
          else
            continue;
        }

        // Both stacks are empty, so this root is done; after root 0 the outer loop ends.
        i++;
        break inner;
      }
    }
  } // restoreShapesOwner()

}
