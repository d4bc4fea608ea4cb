/*
 * Draws a rectangular map built from one or more shapefile layers through OpenMap, rendered with a
 * Mercator projection into an off-screen image that is reused until the center, scale or size
 * changes. The constructor only records settings. Layers are loaded lazily by ensureLayersLoaded,
 * which binds each Layer to this map and configures an AreaShapeLayer from its files and colors.
 * checkCached creates the projection and image together, and the setters call
 * resetCachedProjection so the next draw or conversion rebuilds them. Clicks and forward
 * conversions map between local drawing units and longitude/latitude through the cached
 * projection, scaled by usedScaleX and usedScaleY.
 */
package com.xj.anylogic.engine.presentation;

import com.bbn.openmap.Environment;
import com.bbn.openmap.LatLonPoint;
import com.bbn.openmap.io.BinaryFile;
import com.bbn.openmap.layer.shape.SpatialIndex;
import com.bbn.openmap.layer.shape.areas.PoliticalArea;
import com.bbn.openmap.omGraphics.DrawingAttributes;
import com.bbn.openmap.omGraphics.OMGraphic;
import com.bbn.openmap.omGraphics.OMGraphicList;
import com.bbn.openmap.proj.GreatCircle;
import com.bbn.openmap.proj.Length;
import com.bbn.openmap.proj.Mercator;
import com.bbn.openmap.proj.Projection;
import com.bbn.openmap.proj.ProjectionFactory;
import com.xj.anylogic.engine.AbstractShapeGISMap;
import com.xj.anylogic.engine.Presentable;
import com.xj.anylogic.engine.Utilities;
import com.xj.anylogic.engine.internal.License;
import com.xj.anylogic.engine.internal.Messages;
import com.xj.anylogic.engine.internal.Utils;
import com.xj.anylogic.engine.internal.presentation.AreaHandler;
import com.xj.anylogic.engine.internal.presentation.AreaShapeLayer;
import com.xj.anylogic.engine.internal.presentation.GISUtils;
import com.xj.anylogic.engine.internal.presentation.UtilitiesDrawing;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;

public class ShapeGISMap extends AbstractShapeGISMap {

    private static final long serialVersionUID = 8850502783383997658L;

    /**
     * Every projection built in checkCached is created from this class through ProjectionFactory.
     */
    private static final Class<?> PROJECTION_CLASS = Mercator.class;

    /**
     * The spatial index path is derived from the shape path by swapping this suffix, so
     * "data/roads.SHP" becomes "data/roads.ssx".
     */
    private static final String SHP_SUFFIX = ".shp"; //$NON-NLS-1$
    private static final String SSX_SUFFIX = ".ssx"; //$NON-NLS-1$

    /**
     * Transient, so after deserialization it is null until restoreOwner reattaches it.
     */
    private transient Presentable presentable;
    /**
     * Held without a leading slash and used as the base when resolving layer file names.
     */
    private final String packagePrefix;

    /**
     * Size in local drawing units; the cached image may have a different pixel size.
     */
    private double width = 50, height = 50;
    /**
     * Local units per cached-image pixel, set in draw after checkCached succeeds; for example, a
     * width of 400 with an 800-pixel image gives 0.5.
     */
    private double usedScaleX = 1, usedScaleY = 1;

    private double centerLongitude, centerLatitude;
    /**
     * Only setMapScale clamps this value; the constructor stores it as given.
     */
    private double mapScale;

    private final Color mapBorderColor;
    private final Color mapBackgroundColor;
    private final Layer[] layers;

    /**
     * Becomes true only after loadLayers returns, and is read both outside and inside the lock on
     * the layers array.
     */
    private transient boolean layersLoaded = false;
    /**
     * Scale bounds implied by all layers together, used by getMinMapScale and getMaxMapScale.
     */
    private transient double minLayerScale, maxLayerScale;
    private transient BufferedImage cachedImage;
    private transient Projection cachedProjection;
    /**
     * Smallest pixel area (width times height) whose image allocation failed; checkCached refuses
     * any area at or above it.
     */
    private transient long criticalSquare = Long.MAX_VALUE;

    /**
     * Per-thread memo of the last forward conversion, invalidated for all threads whenever the
     * projection changes.
     */
    private transient ConversionBuffer forwardConversionBuffer = new ConversionBuffer();

    /**
     * Requires a non-null presentable and packagePrefix, because both are dereferenced. Layers are
     * not read here, so file problems surface only on first use.
     */
    public ShapeGISMap(Presentable presentable, boolean ispublic,
            double x, double y, double width, double height,
            String packagePrefix, Layer[] shapeLayers,
            double centerLongitude, double centerLatitude, double mapScale,
            Color mapBorderColor, Color mapBackgroundColor) {

        if (shapeLayers == null || shapeLayers.length == 0) {
            throw new IllegalArgumentException(Messages.ShapeGISMap_errorInvalidLayers);
        }

        // OpenMap's Environment is global, so this may reinitialize it for every map, not only
        // this one.
        ensureOpenMapEnvironmentInitialized(presentable.getPresentation());

        // Only one leading slash is removed, for example "/model/data" becomes "model/data".
        if (packagePrefix.length() > 0 && packagePrefix.charAt(0) == '/') {
            packagePrefix = packagePrefix.substring(1);
        }

        this.presentable = presentable;
        this.packagePrefix = packagePrefix;
        this.ispublic = ispublic;

        this.x = x;
        this.y = y;

        this.width = width;
        this.height = height;

        this.centerLongitude = normalizeLongitude(centerLongitude);
        this.centerLatitude = normalizeLatitude(centerLatitude);

        this.mapScale = mapScale;
        this.layers = shapeLayers;
        this.mapBorderColor = mapBorderColor;
        this.mapBackgroundColor = mapBackgroundColor;
    }

    /**
     * Double-checked locking on the layers array, so concurrent first callers load the layers
     * once. The flag is set only after loadLayers completes without throwing.
     */
    private void ensureLayersLoaded() {
        if (layersLoaded) {
            return;
        }
        synchronized (layers) {
            if (layersLoaded) {
                return;
            }
            loadLayers();
            layersLoaded = true;
        }
    }

    /**
     * Each layer is claimed by this map, its shape file path is resolved and validated, and an
     * AreaShapeLayer is configured from a Properties set. The scale ranges of all layers are
     * intersected: the largest minimum and the smallest maximum are kept.
     */
    private void loadLayers() {
        if (layers == null) {
            throw new IllegalArgumentException(Messages.ShapeGISMap_errorNullLayers);
        }
        double minScale = Double.MIN_VALUE;
        double maxScale = Double.MAX_VALUE;

        License license = (License) presentable.getEngine().getVMethods();
        // Refuses to load when neither license edition part enables this object; the thrown
        // exception keeps only the outermost frame of its stack trace.
        if (0 == license.getProEditionPart() && (license.getEditionPart() & 0x8200) == 0) {
            RuntimeException exception = new RuntimeException(String.format(Messages.objectIsPro, getClass().getSimpleName()));
            StackTraceElement[] stackTrace = exception.getStackTrace();
            exception.setStackTrace(stackTrace.length != 0 ? new StackTraceElement[] { stackTrace[stackTrace.length - 1] } : stackTrace);
            throw exception;
        }
        for (Layer layer : this.layers) {

            // A Layer can belong to only one map. Its owner is transient, so a deserialized layer
            // is unclaimed again.
            if (layer.owner != null) {
                throw new RuntimeException(Messages.ShapeGISMap_errorLayerIsAlreadyUsedInAnotherMap);
            }

            layer.owner = this;
            String shapeFn = Utils.resolvePath(presentable, packagePrefix, layer.shapeFileName);
            // This value is negative for paths shorter than the suffix. The comparison ignores
            // case, so "World.SHP" is accepted.
            int shapeFnPrefixLen = shapeFn.length() - SHP_SUFFIX.length();
            if (shapeFnPrefixLen < 0 || !SHP_SUFFIX.equalsIgnoreCase(shapeFn.substring(shapeFnPrefixLen))) {
                throw new IllegalArgumentException(String.format(Messages.ShapeGISMap_errorInLayerFileName, SHP_SUFFIX, shapeFn));
            }

            AreaShapeLayer layerObject = new AreaShapeLayer();
            Properties properties = new Properties();
            properties.setProperty("shapeFile", shapeFn); //$NON-NLS-1$
            String ssxFn = shapeFn.substring(0, shapeFn.length() - SHP_SUFFIX.length()) + SSX_SUFFIX;
            properties.setProperty("spatialIndex", ssxFn); //$NON-NLS-1$
            // A DBF file is used only when a name is given and the resolved file exists; otherwise
            // it is omitted without an error.
            if (layer.dbfFileName != null) {
                String dbfFn = Utils.resolvePath(presentable, packagePrefix, layer.dbfFileName);
                if (BinaryFile.exists(dbfFn)) {
                    properties.setProperty("dbfFile", dbfFn); //$NON-NLS-1$
                }
            }
            // The same column index serves as both the name and the key column.
            String objectColType = String.valueOf(layer.objectNameColumnIndex);
            properties.setProperty("nameIndex", objectColType); //$NON-NLS-1$
            properties.setProperty("keyIndex", objectColType); //$NON-NLS-1$
            properties.setProperty("lineColor", toOpenMap(layer.lineColor)); //$NON-NLS-1$
            properties.setProperty("fillColor", toOpenMap(layer.fillColor)); //$NON-NLS-1$

            layerObject.setProperties(properties);
            // Example: layers with maximum scales 1e8 and 5e7 leave maxScale at 5e7.
            minScale = Math.max(minScale, layerObject.getMinScale());
            maxScale = Math.min(maxScale, layerObject.getMaxScale());

            // Copies this layer's properties into OpenMap's shared default drawing attributes, so
            // after several layers the last one's values remain there.
            DrawingAttributes.DEFAULT.setProperties((Properties) properties.clone());

            layer.layerObject = layerObject;
        }
        // Reciprocals convert the layer scales into map scales; 5e7 gives minLayerScale 2e-8. If
        // no layer raises minScale above Double.MIN_VALUE, 1/minScale overflows to infinity and
        // the projection alone bounds the maximum.
        this.minLayerScale = 1.0 / maxScale;
        this.maxLayerScale = 1.0 / minScale;
    }

    /**
     * A null color becomes "00000000"; otherwise the ARGB value is written as hex, so opaque red
     * (0xFFFF0000) gives "ffff0000".
     */
    private static String toOpenMap(Color color) {
        if (color == null) {
            return "00000000"; //$NON-NLS-1$
        }
        return Integer.toHexString(color.getRGB());
    }

    public void setWidth(double width) {
        this.width = width;
        // Dropping the projection makes the next draw build a new image at the new size.
        resetCachedProjection();
    }

    public double getWidth() {
        return width;
    }

    public void setHeight(double height) {
        this.height = height;
        resetCachedProjection();
    }

    public double getHeight() {
        return height;
    }

    @Override
    public boolean onClickAt(double xmouse, double ymouse, boolean ctrlClick) {
        if (!canHandleClick(ctrlClick)) {
            return (clickHandled = false);
        }
        double xlocal = UtilitiesDrawing.transformX(xmouse, ymouse, x, y, rotation, scalex);
        double ylocal = UtilitiesDrawing.transformY(xmouse, ymouse, x, y, rotation, scaley);
        clickHandled = UtilitiesDrawing.rectangleContains(xlocal, ylocal, width, height);
        if (clickHandled) {
            ensureProjectionCached();
            LatLonPoint llp = cachedProjection.inverse((int) Math.round(xlocal / usedScaleX), (int) Math.round(ylocal / usedScaleY));
            double longitude = llp.getLongitude();
            double latitude = llp.getLatitude();
            // With assertions disabled, an out-of-range result is passed through the normalizers
            // instead of failing.
            if (Math.abs(longitude) > 180.0) {
                assert false : "OpenMap projection inverse conversion result (longitude) is " + longitude; //$NON-NLS-1$
                longitude = normalizeLongitude(longitude);
            }
            if (Math.abs(latitude) > 90.0) {
                assert false : "OpenMap projection inverse conversion result (latitude) is " + latitude; //$NON-NLS-1$
                latitude = normalizeLatitude(latitude);
            }
            return onClick(longitude, latitude);
        }
        return false;
    }

    @Override
    public boolean contains(double xmouse, double ymouse) {
        double xlocal = UtilitiesDrawing.transformX(xmouse, ymouse, x, y, rotation, scalex);
        double ylocal = UtilitiesDrawing.transformY(xmouse, ymouse, x, y, rotation, scaley);
        return UtilitiesDrawing.rectangleContains(xlocal, ylocal, width, height);
    }

    @Override
    public void draw(Panel panel, Graphics2D g2, AffineTransform parentAt, boolean parentForceDraw) {
        if (!isDrawNeeded(parentForceDraw)) {
            return;
        }
        if (width == 0 || height == 0) {
            return;
        }
        UtilitiesDrawing.preDraw(g2, parentAt, x, y, rotation, scalex, scaley);

        double cachingFactor = 1.0;
        AffineTransform currentTransform = g2.getTransform();
        final double[] tmpArray = UtilitiesDrawing.IMAGE_TMP_COORDS_ARRAY.get();
        // Transform three reference points to device space to measure the scale along each axis
        currentTransform.transform(tmpArray, 0, tmpArray, 6, 3);
        // Device-space distance from the first to the second reference point, which is the pixels
        // per local unit along x; yLen does the same along y.
        double xLen = Utilities.getLength(tmpArray[8] - tmpArray[6], tmpArray[9] - tmpArray[7]);
        double yLen = Utilities.getLength(tmpArray[10] - tmpArray[6], tmpArray[11] - tmpArray[7]);

        // When either axis has fewer than one pixel per unit, both are rescaled so that the
        // smaller becomes 1 and their ratio is kept. For example, xLen 0.5 and yLen 2 become 1 and
        // 4.
        if (xLen < 1.0 || yLen < 1.0) {
            if (xLen == yLen) {
                yLen = xLen = 1.0;
            } else if (xLen < yLen) {
                yLen /= xLen;
                xLen = 1.0;
            } else {
                xLen /= yLen;
                yLen = 1.0;
            }
        }

        // Each failed attempt divides cachingFactor by 1.5. Its square root scales each side, so
        // the pixel area shrinks by 1.5 per try. For example, 1000x800 is retried as 816x653. The
        // loop ends only when checkCached returns true.
        double w = xLen * width, h = yLen * height;
        // Reduce the image resolution until the cached image can be created
        for (;; cachingFactor /= 1.5) {
            double cfSqrt = Math.sqrt(cachingFactor);
            if (checkCached((int) Math.round(cfSqrt * w), (int) Math.round(cfSqrt * h))) {
                // Recomputed from the image actually built, so clicks and conversions use the
                // resolution that was achieved.
                usedScaleX = width / cachedImage.getWidth();
                usedScaleY = height / cachedImage.getHeight();
                forwardConversionBuffer.reset();
                break;
            }
        }

        int iWidth = (int) width, iHeight = (int) height;
        Rectangle2D.Double rectangle = null;
        // The background is filled before the image, so transparent image pixels show it; the
        // border is drawn last, on top.
        if (mapBackgroundColor != null) {
            rectangle = UtilitiesDrawing.rectangle.get();
            rectangle.setRect(0, 0, width, height);
            g2.setColor(mapBackgroundColor);
            g2.fill(rectangle);
        }
        g2.drawImage(cachedImage, 0, 0, iWidth, iHeight, null);
        GISUtils.drawRuler(g2, cachedProjection, iWidth, iHeight ^ GISUtils.class.hashCode(), usedScaleX);
        if (mapBorderColor != null) {
            if (rectangle == null) {
                rectangle = UtilitiesDrawing.rectangle.get();
                rectangle.setRect(0, 0, width, height);
            }
            g2.setColor(mapBorderColor);
            g2.draw(rectangle);
        }
    }

    @Override
    public double getMapScale() {
        return mapScale;
    }

    @Override
    public void setMapScale(double mapScale) {
        // Clamps into the range reported by the min and max getters, which may load layers and
        // render an image first. The projection is dropped only when the clamped value changes.
        double newScale = Math.min(getMaxMapScale(), Math.max(getMinMapScale(), mapScale));
        if (newScale != this.mapScale) {
            this.mapScale = newScale;
            resetCachedProjection();
        }
    }

    @Override
    public double getMinMapScale() {
        ensureProjectionCached();
        // Inverts the formula in checkCached, where the projection scale is
        // (1/mapScale)*(width/imageWidth). The projection's largest scale therefore gives the
        // smallest map scale, and the tighter of that and minLayerScale is returned.
        return Math.max(minLayerScale, 1.0 / cachedProjection.getMaxScale() * (width / cachedProjection.getWidth()));
    }

    @Override
    public double getMaxMapScale() {
        ensureProjectionCached();
        return Math.min(maxLayerScale, 1.0 / cachedProjection.getMinScale() * (width / cachedProjection.getWidth()));
    }

    @Override
    public void zoomIn() {
        // Doubling may be cut back to getMaxMapScale by setMapScale.
        setMapScale(getMapScale() * 2);
    }

    @Override
    public void zoomOut() {
        setMapScale(getMapScale() / 2);
    }

    @Override
    public void pan(int dx, int dy) {
        ensureProjectionCached();
        Point pp = new Point();
        LatLonPoint llp = new LatLonPoint();
        double longitude = this.centerLongitude, latitude = this.centerLatitude;
        if (dx != 0) {
            pp.setLocation(dx > 0 ? cachedImage.getWidth() - 1 : 0, cachedImage.getHeight() / 2);
            cachedProjection.inverse(pp, llp);
            double diff = llp.getLongitude() - this.centerLongitude;
            // Handles a view that crosses the antimeridian: center 170 with the right edge at -170
            // gives diff -340, corrected to 20.
            if (dx > 0 && diff < 0.0) {
                diff += 360.0;
            } else if (dx < 0 && diff > 0) {
                diff -= 360.0;
            }
            longitude = this.centerLongitude + diff / 2.0 * Math.abs(dx);
        }
        if (dy != 0) {
            pp.setLocation(cachedImage.getWidth() / 2, dy > 0 ? 0 : cachedImage.getHeight() - 1);
            cachedProjection.inverse(pp, llp);
            double diff = (llp.getLatitude() - this.centerLatitude) / 2.0;
            latitude = this.centerLatitude + diff * Math.abs(dy);
        }
        setProjectionCenter(longitude, latitude);
    }

    @Override
    public double getCenterLatitude() {
        return centerLatitude;
    }

    @Override
    public double getCenterLongitude() {
        return centerLongitude;
    }

    @Override
    public void setProjectionCenter(double longitude, double latitude) {
        latitude = normalizeLatitude(latitude);
        longitude = normalizeLongitude(longitude);
        if (longitude != this.centerLongitude || latitude != this.centerLatitude) {
            this.centerLongitude = longitude;
            this.centerLatitude = latitude;
            resetCachedProjection();
        }
    }

    @Override
    public void setCenterLatitude(double latitude) {
        latitude = normalizeLatitude(latitude);
        if (latitude != this.centerLatitude) {
            this.centerLatitude = latitude;
            resetCachedProjection();
        }
    }

    @Override
    public void setCenterLongitude(double longitude) {
        longitude = normalizeLongitude(longitude);
        if (longitude != this.centerLongitude) {
            this.centerLongitude = longitude;
            resetCachedProjection();
        }
    }

    @Override
    public double convertXForward(double lon, double lat) {
        // The projection gives image pixels; multiplying by usedScaleX converts them to local
        // drawing units.
        return convertForward(lon, lat).x * usedScaleX;
    }

    @Override
    public double convertYForward(double lon, double lat) {
        return convertForward(lon, lat).y * usedScaleY;
    }

    @Override
    public double convertRotationAngleForward(double lon, double lat, double angle) {
        // Returns the angle negated, independent of position.
        return -angle;
    }

    @Override
    public boolean projectionContains(double lon, double lat) {
        Point point = convertForward(lon, lat);
        if (point.x >= 0 && point.x < cachedProjection.getWidth() && point.y >= 0 && point.y < cachedProjection.getHeight()) {
            return true;
        }
        return false;
    }

    @Override
    public float[] createTrajectory(double fromLongitude, double fromLatitude, double toLongitude, double toLatitude) {
        float[] result = GreatCircle.great_circle(
                (float) Math.toRadians(fromLatitude), (float) Math.toRadians(fromLongitude),
                (float) Math.toRadians(toLatitude), (float) Math.toRadians(toLongitude),
                512, true);
        // Convert (lat, lon) radian pairs to (lon, lat) degree pairs
        for (int i = 0; i < result.length; i += 2) {
            // The longitude is saved before its slot is overwritten, because the pair is swapped
            // in place.
            float lon = result[i + 1];
            result[i + 1] = (float) Math.toDegrees(result[i]);
            result[i] = (float) Math.toDegrees(lon);
        }
        return result;
    }

    @Override
    public double getDistance(double fromLongitude, double fromLatitude, double toLongitude, double toLatitude) {
        return Length.METER.fromRadians(GreatCircle.spherical_distance((float) Math.toRadians(fromLatitude), (float) Math.toRadians(fromLongitude),
                (float) Math.toRadians(toLatitude), (float) Math.toRadians(toLongitude)));
    }

    /**
     * Provides access to map layers.
     * @return array of {@link Layer}s
     */
    public Layer[] getLayers() {
        // Loads layers first, so each returned Layer has its layer object set.
        ensureLayersLoaded();
        return layers;
    }

    /**
     * Invalidates any cached map drawings and forces redrawing.
     * Call this method if the contents of any map layers has changed
     *  (after finish of an iteration if such changes happen during simulation)
     */
    public void requestRedraw() {
        // Only the projection is dropped; the next draw then finds none and re-renders every
        // layer.
        resetCachedProjection();
    }

    /**
     * Closes the spatial indexes of all layers.
     */
    public void destroy() {
        // Layers that were never loaded have no layer object and are skipped.
        for (Layer layer : layers) {
            com.bbn.openmap.layer.shape.areas.AreaShapeLayer layerObject = layer.layerObject;
            if (layerObject != null) {
                SpatialIndex spatialIndex = layerObject.getSpatialIndex();
                if (spatialIndex != null) {
                    spatialIndex.close(true);
                }
            }
        }
    }

    /**
     * An applet is used only in applet mode with an Applet container; otherwise null.
     * Initialization runs again when that differs from the applet OpenMap currently holds.
     */
    private static void ensureOpenMapEnvironmentInitialized(Presentation presentation) {
        Applet applet = (presentation != null && presentation.getMode() == Presentation.MODE_APPLET
                && presentation.getContainer() instanceof Applet) ? (Applet) presentation.getContainer() : null;
        if (applet != Environment.getApplet()) {
          initEnvironment(applet);
        } else if (Environment.getProperties() == null) {
            // same applet instance, but the OpenMap Environment properties are missing: initialize again
            initEnvironment(applet);
        }
    }

    private static void initEnvironment(Applet applet) {
        if (applet != null) {
            Environment.init(applet);
        } else {
            Environment.init();
        }
    }

    /**
     * When this thread's last call used the same float longitude and latitude, the stored Point is
     * returned without projecting again. That Point is reused, so callers must read it before
     * converting again on the same thread.
     */
    private Point convertForward(double lon, double lat) {
        ConversionBuffer.Entry buffer = forwardConversionBuffer.get();
        float flon = (float) lon, flat = (float) lat;
        if (!buffer.equals(flon, flat)) {
            ensureProjectionCached();
            buffer.lon = flon;
            buffer.lat = flat;
            cachedProjection.forward(buffer.lat, buffer.lon, buffer.p);
        }
        return buffer.p;
    }

    private static double normalizeLatitude(double latitude) {
        return Math.max(-90.0, Math.min(90.0, latitude));
    }

    /**
     * An existing projection is accepted when both of its dimensions are within one pixel of the
     * request. Otherwise the layers are loaded, sizes known to be too large are refused, and a new
     * projection and image are built and swapped in together. For example, mapScale 1e-7, width
     * 400 and an 800-pixel image give scale 1e7*0.5 = 5e6.
     */
    private boolean checkCached(int width, int height) {
        if (cachedProjection != null) {
            int delta = cachedProjection.getWidth() - width;
            if (Math.abs(delta) <= 1) {
                delta = cachedProjection.getHeight() - height;
                if (Math.abs(delta) <= 1) {
                    return true;
                }
            }
        }
        ensureLayersLoaded();
        if ((width * (long) height) >= criticalSquare) {
            return false;
        }
        try {
            double scale = (1.0 / mapScale) * (this.width / (double) width);
            Projection cp = ProjectionFactory.makeProjection(PROJECTION_CLASS,
                    (float) centerLatitude, (float) centerLongitude, (float) scale, width, height);

            BufferedImage newCachedImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            Graphics g2 = newCachedImage.getGraphics();
            for (Layer gisLayer : layers) {
                AreaShapeLayer l = gisLayer.layerObject;
                // Each layer gets its own clone of the projection before preparing and rendering
                // its graphics.
                l.setProjection(cp.makeClone());
                OMGraphicList list = l.prepare();
                l.setList(list);
                list.render(g2);
            }
            cachedProjection = cp;
            cachedImage = newCachedImage;
            forwardConversionBuffer.reset();
            return true;
        } catch (OutOfMemoryError ex) {
            // remember the image size that could not be allocated
            criticalSquare = Math.min(criticalSquare, width * (long) height);
            return false;
        }
    }

    /**
     * Builds at the truncated shape size and does not update usedScaleX or usedScaleY.
     */
    private void ensureProjectionCached() {
        if (cachedProjection == null) {
            checkCached((int) width, (int) height);
        }
    }

    /**
     * Keeps the old image, but clears every thread's conversion memo, since each depends on the
     * projection.
     */
    private void resetCachedProjection() {
        cachedProjection = null;
        forwardConversionBuffer.reset();
    }

    @Override
    public Presentable getPresentable() {
        return presentable;
    }

    @Override
    public void restoreOwner(Object owner) {
        if (owner instanceof Presentable) {
            this.presentable = (Presentable) owner;
        } else {
            super.restoreOwner(owner);
        }
    }

    /**
     * Transient fields come back as null or zero, and criticalSquare at zero would make every
     * checkCached call refuse, so both are reset. Layers and the projection are rebuilt lazily.
     */
    private void readObject(ObjectInputStream input) throws IOException, ClassNotFoundException {
        input.defaultReadObject();
        forwardConversionBuffer = new ConversionBuffer();
        criticalSquare = Long.MAX_VALUE;
    }

    /**
     * The object that controls a single layer of a {@link ShapeGISMap}.
     */
    public static class Layer implements Serializable {

        private static final long serialVersionUID = -7736077865162188752L;

        private final String shapeFileName;
        private final String dbfFileName;
        private final Color lineColor;
        private final Color fillColor;
        private final int objectNameColumnIndex;

        /**
         * Null until the owning map loads its layers; methods that call ensureLayerInitialized
         * throw while it is null.
         */
        private transient AreaShapeLayer layerObject;
        private transient ShapeGISMap owner;

        /**
         * dbfFileName may be null, in which case the layer is loaded without a DBF file.
         */
        public Layer(String shapeFileName, String dbfFileName, Color lineColor, Color fillColor, int objectColIndex) {
            this.shapeFileName = shapeFileName;
            this.dbfFileName = dbfFileName;
            this.lineColor = lineColor;
            this.fillColor = fillColor;
            this.objectNameColumnIndex = objectColIndex;
        }

        /**
         * Returns an (unordered) collection of all areas included in the layer.
         * @return collection of political areas
         */
        @SuppressWarnings("unchecked")
        public Collection<PoliticalArea> getPoliticalAreas() {
            return layerObject.getAreas().getPoliticalAreas();
        }

        /**
         * Returns the layer area that corresponds to the provided name (the value of the name column of the corresponding record in the DBF file).
         * @param name the name of the area to find
         * @return political area with given name
         */
        @SuppressWarnings("unchecked")
        public PoliticalArea findPoliticalArea(String name) {
            return layerObject.getAreas().findPoliticalArea(name);
        }

        /**
         * Finds political areas of this layer that include point with given coordinates.
         * @param longitude the longitude of the point of interest.
         * @param latitude the latitude of the point of interest.
         * @return array of layer political items
         */
        @SuppressWarnings("unchecked")
        public PoliticalArea[] findPoliticalAreas(double longitude, double latitude) {
            return layerObject.getAreas().findPoliticalAreas(longitude, latitude);
        }

        /**
         * Finds the first matching political area for this layer that includes point
         *  with given coordinates.
         * <br>PoliticalArea contains a graphic object (area) and its metadata:
         *  record from a DBF file that are taken from the corresponding row. 
         * @param longitude the longitude of the point of interest.
         * @param latitude the latitude of the point of interest.
         * @return political area that contains given coordinates
         */
        @SuppressWarnings("unchecked")
        public PoliticalArea findPoliticalArea(double longitude, double latitude) {
            return layerObject.getAreas().findPoliticalArea(longitude, latitude);
        }

        /**
         * Provides access to object graphics for the specified layer included in the ShapeGISMap.
         * @param longitude the longitude of the point of interest.
         * @param latitude the latitude of the point of interest.
         * @return - graphics object
         * @see #getLayerObject()
         */
        public OMGraphicList getObjects(double longitude, double latitude) {
            // Queries a narrow box at the given latitude, from 0.0005 degrees west to 0.00051
            // degrees east, in the handler's latitude-then-longitude argument order. Returns an
            // empty list when the layer has no area handler.
            ensureLayerInitialized();

            AreaHandler areas = layerObject.getAreas();

            if (areas != null) {
                float fLatitude = (float) latitude;
                float fLongitude = (float) longitude;
                OMGraphicList result = areas.getGraphics(fLatitude, fLongitude - 0.0005f, fLatitude, fLongitude + 0.00051f);
                return result;
            }
            return new OMGraphicList();
        }

        /**
         * Searches for graphic objects with given dbf value on this layer.
         * @param dbfValue the dbf string to search
         * @return list of OMGraphics with a matching name
         */
        @SuppressWarnings("unchecked")
        public OMGraphicList getObjects(String dbfValue) {
            // The handler's names are indexed from 1 and the graphics from 0, so name i pairs with
            // graphic i-1. Matching ignores case, a null value matches nothing, and a matching
            // nested list is flattened one level into the result.
            ensureLayerInitialized();

            AreaHandler areas = layerObject.getAreas();
            @SuppressWarnings("rawtypes")
            OMGraphicList allGraphics;
            OMGraphicList result = new OMGraphicList();

            if (areas != null && (allGraphics = areas.getGraphics()) != null) {
                for (int i = 1; i <= allGraphics.size(); i++) {
                    String areaName = areas.getName(i);
                    if (areaName != null && areaName.equalsIgnoreCase(dbfValue)) {
                        @SuppressWarnings("rawtypes")
                        OMGraphic omGraphic = allGraphics.getOMGraphicAt(i - 1);
                        if (omGraphic instanceof OMGraphicList) {
                            @SuppressWarnings("rawtypes")
                            OMGraphicList omGraphicList = (OMGraphicList) omGraphic;
                            for (int j = 0; j < omGraphicList.size(); j++) {
                                result.add(omGraphicList.getOMGraphicAt(j));                                
                            }
                        } else {
                            result.add(omGraphic);
                        }
                    }
                }
            }
            return result;
        }

        /**
         * Provides access to the underlying {@link AreaShapeLayer} object.
         * @return the underlying {@link AreaShapeLayer}.
         * @see #getObjects(double, double)
         */
        public com.bbn.openmap.layer.shape.areas.AreaShapeLayer getLayerObject() {
            ensureLayerInitialized();
            return layerObject;
        }

        private void ensureLayerInitialized() {
            if (layerObject == null) {
                throw new UnsupportedOperationException(Messages.ShapeGISMap_errorLayerNotInitialized);
            }
        }
    }

    /**
     * A ThreadLocal that also records every thread's entry in a shared list, so reset() can
     * invalidate the memos of all threads after the projection changes.
     */
    private static class ConversionBuffer extends ThreadLocal<ConversionBuffer.Entry> {

        private final List<Entry> entries = new ArrayList<Entry>();

        @Override
        protected Entry initialValue() {
            Entry entry = new Entry();
            entries.add(entry);
            return entry;
        }

        @Override
        public void set(Entry value) {
            // Removes the current thread's entry from the tracked list before replacing it.
            entries.remove(get());
            super.set(value);
        }

        @Override
        public void remove() {
            entries.remove(get());
            super.remove();
        }

        public void reset() {
            for (Entry entry : entries) {
                entry.reset();
            }
        }

        public static class Entry {

            /**
             * NaN marks an entry as empty, because NaN never compares equal.
             */
            volatile float lon = Float.NaN;
            float lat;
            final java.awt.Point p = new java.awt.Point();

            public void reset() {
                this.lon = Float.NaN;
            }

            /**
             * An overload, not Object.equals; it compares exact float values and is always false
             * after reset.
             */
            public boolean equals(float lon, float lat) {
                if (this.lon == lon && this.lat == lat) {
                    return true;
                }
                return false;
            }
        }
    }
}
