package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.internal.presentation.UtilitiesDrawing;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;

/**
 * Poly line shape.
 *
 */
public class ShapePolyLine extends ShapeMultiplePoints {
    /**
     * A polyline through the points in order. It is closed with a segment from the last point back
     * to the first when closed is true.
     */
    private static final long serialVersionUID = 8128094320579191353L;


    public ShapePolyLine() {
    }


    /**
     * Constructs a new shape containing the specified content provided in parameters.
     *
     * @param ispublic if <code>true</code>, this shape is public.
     * @param x x-coordinate of the shape
     * @param y y-coordinate of the shape
     * @param lineColor the border color
     * @param fillColor fill color
     * @param npoints number of points.
     * @param dx x-coordinate array values relative to the x coordinate.
     * @param dy y-coordinate array values relative to the y coordinate.
     * @param closed if <code>true</code>, this shape is closed.
     * @param lineWidth border width
     * @param lineStyle line style
     */
    public ShapePolyLine(boolean ispublic, double x, double y, Color lineColor, Color fillColor, int npoints, double[] dx, double[] dy, boolean closed, double lineWidth, int lineStyle) {
        // The casts send this call to the Object-typed constructor below instead of calling
        // itself.
        this(ispublic, x, y, (Object)lineColor, (Object)fillColor, npoints, dx, dy, closed, lineWidth, lineStyle);
    }

    public ShapePolyLine(boolean ispublic, double x, double y, Object lineColor, Object fillColor, int npoints, double[] dx, double[] dy, boolean closed, double lineWidth, int lineStyle) {
        this.ispublic = ispublic;
        this.x = x;
        this.y = y;
        this.lineColor = lineColor;
        this.fillColor = fillColor;
        // The arrays are stored as given, not copied, so the caller and this shape share them.
        // npoints is not checked against their length.
        this.npoints = npoints;
        this.dx = dx;
        this.dy = dy;
        this.closed = closed;
        this.lineWidth = (float) lineWidth;
        this.lineStyle = lineStyle;
    }


    /**
     * Returns length of the shape, which is the sum of the lengths of all segments
     * (including the closing segment if the shape is closed).
     * @return length of shape.
     */
    public double length() {
        double length = 0;
        // Sums the segments between consecutive points in use only. For example, the points (0,0),
        // (3,4), (3,0) give 5 + 4 = 9.
        for (int i = 1; i < npoints; i++) {
            double x = dx[i] - dx[i - 1];
            double y = dy[i] - dy[i - 1];
            length += Math.sqrt(x * x + y * y);
        }
        // With one point, the closing segment has length 0. With the example above, closing adds
        // the distance from (3,0) to (0,0), 3, for a total of 12.
        if (closed && npoints > 0) {
            double x = dx[npoints - 1] - dx[0];
            double y = dy[npoints - 1] - dy[0];
            length += Math.sqrt(x * x + y * y);
        }
        return length;
    }


    /**
     * <p>If user clicks this shape this method executes.</p>
     * <p>In practice you might use x,y coordinates of click to determine exact point which was clicked.</p>
     * @param x x relative to animation coordinate of mouse click.
     * @param y y relative to animation coordinate of mouse click.
     * @return <code>true</code> if you consumes click event(that is you don't want other shapes to handle it).
     */
    public boolean onClickAt(double x, double y, boolean ignoreZOrder) {
        if (!canHandleClick(ignoreZOrder)) {
            clickHandled = false;
            return false;
        }

        double px = UtilitiesDrawing.transformX(x, y, this.x, this.y, rotation, scalex);
        double py = UtilitiesDrawing.transformY(x, y, this.x, this.y, rotation, scaley);
        // The containment test gets only the points and not closed, so its result does not depend
        // on whether the shape is closed.
        clickHandled = UtilitiesDrawing.polyLineContains(px, py, npoints, dx, dy);
        if (clickHandled) {
            return onClick(px, py);
        } else {
            return false;
        }
    }


    /**
     * Returns <code>true</code> if (x,y) belongs to this shape.
     * To handle mouse clicking on the shape, use {@link #onClickAt(double, double, boolean)}.
     * The point is transformed into the coordinate system of this shape
     * (position, rotation and scale) before the check.
     * @param x x-coordinate of the point
     * @param y y-coordinate of the point
     * @return <code>true</code> if point belongs to shape.
     */
    public boolean contains(double x, double y) {
        return UtilitiesDrawing.polyLineContains(
                UtilitiesDrawing.transformX(x, y, this.x, this.y, rotation, scalex),
                UtilitiesDrawing.transformY(x, y, this.x, this.y, rotation, scaley),
                npoints, dx, dy);
    }


    /**
     * Draws poly line.
     * @param panel animation panel,  source of transformation matrix.
     * @param g2 graphic 2d.
     * @param t Affine transformation for this shape.
     * @param updated passed to {@link #isDrawNeeded(boolean)} to decide whether drawing is needed.
     * @see #ShapePolyLine(boolean, double, double, Color, Color, int, double[], double[], boolean, double, int)
     * @see com.xj.anylogic.engine.internal.presentation.UtilitiesDrawing#drawPolyLine
     *
     */
    public void draw(Panel panel, Graphics2D g2, AffineTransform t, boolean updated) {
        if (!isDrawNeeded(updated)) return;
        // The final false is passed as a fixed flag to the shared polyline drawing routine.
        UtilitiesDrawing.drawPolyLine(panel, g2, t, x, y, rotation, scalex, scaley,
                lineColor, fillColor, npoints, dx, dy, closed, lineWidth, lineStyle, false);
    }

    @Override
    public ShapePolyLine clone() {
        return (ShapePolyLine) super.clone();
    }
}
