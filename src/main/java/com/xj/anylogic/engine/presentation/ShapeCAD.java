package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.Presentable;
import com.xj.anylogic.engine.internal.Child;
import com.xj.anylogic.engine.internal.License;
import com.xj.anylogic.engine.internal.Messages;
import com.xj.anylogic.engine.internal.presentation.UtilitiesDrawing;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Represents CAD image object present in the shapes-based presentation.
 * <p/>
 * To edit the layers of the image use {@code setLayerVisible()}, {@code setCustomLayerColor()} and {@code setVisibleLayers()}.
 *
 * @see ShapeRasterImage
 * @see ActiveObjectEntity#getPresentation()
 */
public class ShapeCAD extends Shape implements Child {

    /**
     * The CAD image is a Pro edition shape. A Pro check at the end of construction rejects it when
     * the edition part is 0.
     */
    private static final long serialVersionUID = 7524622851694713382L;

    /**
     * This field is not serialized. restoreOwner sets it again after deserialization, and draw and
     * the Pro check rely on it.
     */
    private transient Presentable presentable;
    /** Image width in meters */
    private double width = 50;
    /** Image height in meters */
    private double height = 50;

    private final String packagePrefix;
    private final String filename;
    private final int id;
    private Color backgroundColor;

    /** Array of English names of image layers */
    private final String[] layerNames;
    /** Mapping of layer names to their indexes */
    private final Map<String, Integer> layerIndexes;
    /** Array of flags of visibility of image layers */
    private boolean[] layersVisibility;
    /** Custom colors of image layers. If not set, null. */
    private Color[] customLayerColors;
    /** Flags of drawing attributes */
    private final int drawingAttributes;
    /** Flag to redraw the image */
    private boolean needsRedraw;

    /**
     * Constructor.
     *
     * @param presentable owner of the shape.
     * @param ispublic    whether this shape is visible on the screen
     * @param x           x-coordinate of the shape center
     * @param y           y-coordinate of the shape center
     * @param width       width of the image
     * @param height      height of the shape
     * @param packagePrefix package prefix
     * @param filename    image file name
     * @param id          id - index of this CAD model in the model resources
     * @param backgroundColor background color for vector images
     * @param layerNames  English names of image layers
     * @param layerColors custom colors of image layers
     * @param swapYAxis   if true, the Y coordinate is swapped
     */
    public ShapeCAD(Presentable presentable, boolean ispublic, double x, double y,
                    double width, double height,
                    String packagePrefix, String filename, int id, Color backgroundColor,
                    String[] layerNames, Color[] layerColors, boolean swapYAxis) {
        this(presentable, ispublic, x, y, width, height, packagePrefix, filename, id, backgroundColor, layerNames, layerColors,
                swapYAxis ? 1 : 0
        );
    }


    /**
     * Constructor.
     *
     * @param presentable owner of the shape.
     * @param ispublic    whether this shape is visible on the screen
     * @param x           x-coordinate of the shape center
     * @param y           y-coordinate of the shape center
     * @param width       width of the image
     * @param height      height of the shape
     * @param packagePrefix package prefix
     * @param filename    image file name
     * @param id          id - index of this CAD model in the model resources
     * @param backgroundColor background color for vector images
     * @param layerNames  English names of image layers
     * @param layerColors custom colors of image layers
     * @param drawingAttributes Flags for advanced drawing settings
     */
    public ShapeCAD(Presentable presentable, boolean ispublic, double x, double y,
                    double width, double height,
                    String packagePrefix, String filename, int id, Color backgroundColor,
                    String[] layerNames, Color[] layerColors, int drawingAttributes) {
        this.ispublic = ispublic;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.presentable = presentable;
        this.packagePrefix = packagePrefix;
        this.filename = filename;
        this.id = id;
        this.backgroundColor = backgroundColor;
        // Both arrays are required and must be parallel: index i in layerNames and layerColors
        // describes the same layer. A null array or a length mismatch is rejected before any layer
        // state is built.
        if (layerNames == null || layerColors == null || layerNames.length != layerColors.length)
            throw new IllegalArgumentException(Messages.ShapeCAD_errorLayerNamesColors);
        this.layerNames = layerNames;
        layerIndexes = new HashMap<String, Integer>();
        // If a name appears twice, the later index wins. The earlier layer then cannot be reached
        // by name.
        for (int i = 0; i < layerNames.length; i++)
            layerIndexes.put(layerNames[i], i);
        // Every layer starts visible, whatever the image itself specifies.
        this.layersVisibility = new boolean[layerNames.length];
        Arrays.fill(layersVisibility, true);
        // The caller's array is kept by reference. setCustomLayerColor writes into it in place.
        this.customLayerColors = layerColors;
        this.drawingAttributes = drawingAttributes;
        // The licence check runs after all fields are assigned. It throws when getProEditionPart()
        // returns 0, so no instance is handed out in that case.
        if (((License) presentable.getEngine().getVMethods()).getProEditionPart() == 0) {
            RuntimeException e = new RuntimeException(String.format(Messages.objectIsPro,
                    getClass().getSimpleName()));
            // The stack trace is cut down to its last, outermost frame. An empty trace is left as
            // it is.
            StackTraceElement[] stackTrace = e.getStackTrace();
            e.setStackTrace(stackTrace.length > 0 ?
                    new StackTraceElement[]{stackTrace[stackTrace.length - 1]} :
                    stackTrace);
            throw e;
        }
    }

    /** Sets the width of the image in meters */
    public void setWidth(double width) {
        this.width = width;
    }

    public double getWidth() {
        return width;
    }

    /** Sets the height of the image in meters. */
    public void setHeight(double height) {
        this.height = height;
    }

    public double getHeight() {
        return height;
    }

    /** Returns the image file name */
    public String getImageFileName() {
        return filename;
    }

    /**
     * Returns English names of the layers.
     *
     * @see {@link #setVisibleLayers(String[])}, {@link #setLayerVisible}, {@link #isLayerVisible}
     */
    public String[] getLayerNames() {
        return layerNames;
    }

    /**
     * Returns true if the layer with the given name is visible.
     *
     * @param name English name of the layer
     */
    public boolean isLayerVisible(String name) {
        // An unknown name gives false instead of an exception, unlike setLayerVisible.
        Integer index = layerIndexes.get(name);
        if (index == null)
            return false;
        else
            return layersVisibility[index];
    }

    /**
     * Sets the visibility of the layer.
     *
     * @param name    English name of the layer
     * @param visible whether the layer is visible
     * @throws RuntimeException if the name of the layer is invalid
     */
    public void setLayerVisible(String name, boolean visible) {
        Integer index = layerIndexes.get(name);
        if (index == null)
            throw new RuntimeException(String.format(Messages.ShapeCAD_errLayerNotFound, name));
        // Only a real change of visibility requests a redraw.
        if (layersVisibility[index] != visible) {
            layersVisibility[index] = visible;
            needsRedraw = true;
        }
    }

    /**
     * Only sets the visible layers of the image. Other layers are set to not visible.
     *
     * @param names names of the visible layers
     */
    public void setVisibleLayers(String... names) {
        // All layers are cleared first, then only the listed names are made visible. An unknown
        // name throws from setLayerVisible.
        Arrays.fill(layersVisibility, false);
        for (String name : names)
            setLayerVisible(name, true);
        // The redraw is requested even when no names are given or the visibility did not change.
        needsRedraw = true;
    }

    /**
     * Returns custom color of the layer. May return null if layer has no custom color.
     *
     * @param name English name of the layer
     */
    public Color getCustomLayerColor(String name) {
        Integer index = layerIndexes.get(name);
        if (index == null)
            return null;
        else
            return customLayerColors[index];
    }

    /**
     * Sets the custom color of the layer.
     *
     * @param name  English name of the layer
     * @param color new custom layer color
     * @throws RuntimeException if the name of the layer is invalid
     */
    public void setCustomLayerColor(String name, Color color) {
        Integer index = layerIndexes.get(name);
        if (index == null)
            throw new RuntimeException(String.format(Messages.ShapeCAD_errLayerNotFound, name));
        // This is a null-aware comparison, so setting an equal color or null over null does
        // nothing.
        if (color != null ? !color.equals(customLayerColors[index]) : customLayerColors[index] != null) {
            customLayerColors[index] = color;
            // A color change on a hidden layer is stored without a redraw. It shows when a later
            // change forces one.
            if (layersVisibility[index])
                needsRedraw = true;
        }
    }

    /** Gets the background color of this image. */
    public Color getBackgroundColor() {
        return backgroundColor;
    }

    /** Sets the background color of this image. Only applies to vector images. */
    public void setBackgroundColor(Color backgroundColor) {
        // This is a null-aware comparison. An equal color, or null over null, does not trigger a
        // redraw.
        if (backgroundColor != null ? backgroundColor.equals(this.backgroundColor) : this.backgroundColor == null)
            return;
        this.backgroundColor = backgroundColor;
        needsRedraw = true;
    }

    @Override
    public boolean onClickAt(double xv, double yv, boolean setManually) {
        if (!canHandleClick(setManually)) {
            clickHandled = false;
            return false;
        }

        // The view point is mapped into the shape's local frame using its position, rotation and
        // scale. The hit test is then an axis-aligned rectangle check.
        double x = UtilitiesDrawing.transformX(xv, yv, this.x, this.y, rotation, scalex);
        double y = UtilitiesDrawing.transformY(xv, yv, this.x, this.y, rotation, scaley);

        clickHandled = UtilitiesDrawing.rectangleContains(x, y, width, height);
        if (clickHandled)
            return onClick(x, y);
        else
            return false;
    }

    public boolean contains(double xv, double yv) {
        double x = UtilitiesDrawing.transformX(xv, yv, this.x, this.y, rotation, scalex);
        double y = UtilitiesDrawing.transformY(xv, yv, this.x, this.y, rotation, scaley);
        return UtilitiesDrawing.rectangleContains(x, y, width, height);
    }

    public void draw(Panel panel, Graphics2D g, AffineTransform t, boolean forceDraw) {
        if (!isDrawNeeded(forceDraw))
            return;
        // needsRedraw tells the drawing code to rebuild the image. It is passed once, then
        // cleared. If drawing is skipped because isDrawNeeded is false, the flag stays set for the
        // next frame.
        UtilitiesDrawing.drawCAD(panel, g, t, x, y, rotation, scalex, scaley, width, height,
                presentable, packagePrefix, filename, id, backgroundColor,
                layerNames, layersVisibility, customLayerColors,
                drawingAttributes, needsRedraw);
        needsRedraw = false;
    }

    @Override
    public Presentable getPresentable() {
        return presentable;
    }

    @Override
    public void restoreOwner(Object owner) {
        // Any other owner type is handled by Shape.
        if (owner instanceof Presentable) {
            presentable = (Presentable) owner;
        } else {
            super.restoreOwner(owner);
        }
    }

    @Override
    public final ShapeCAD clone() {
        return (ShapeCAD) super.clone();
    }

    @Override
    protected Shape createClone(ShapeGroup sg) {
        // The visibility and color arrays are copied so that layer changes on the clone do not
        // affect this shape. layerNames and layerIndexes stay shared, and nothing here modifies
        // them.
        ShapeCAD s = (ShapeCAD) super.createClone(sg);
        // copy the arrays so the clone does not share them with this shape
        s.layersVisibility = new boolean[layersVisibility.length];
        System.arraycopy(layersVisibility, 0, s.layersVisibility, 0, layersVisibility.length);
        s.customLayerColors = new Color[customLayerColors.length];
        System.arraycopy(customLayerColors, 0, s.customLayerColors, 0, customLayerColors.length);
        return s;
    }
}
