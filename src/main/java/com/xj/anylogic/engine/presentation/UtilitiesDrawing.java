package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.Presentable;
import com.xj.anylogic.engine.internal.Messages;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.HeadlessException;
import java.awt.geom.AffineTransform;

/**
 * <p>This class provides static utility methods for working with 2D graphics used by AnyLogic animation system.</p>
 */
public final class UtilitiesDrawing
{
	/**
	 * Static-only class; the throw also blocks creation through reflection.
	 */
	private UtilitiesDrawing()
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * Returns default font used in animation.
	 * @return The default font
	 */
	public static Font getDefaultFont()
	{
		// Every method here forwards to the internal class of the same name, so behavior and
		// validation live there.
		return com.xj.anylogic.engine.internal.presentation.UtilitiesDrawing.getDefaultFont();
	}

	/**
	 * Returns default font of the given size used in animation.
	 * @param size The size of the font
	 * @return The default font
	 */
	public static Font getDefaultFont(int size)
	{
		return com.xj.anylogic.engine.internal.presentation.UtilitiesDrawing.getDefaultFont(size);
	}

	/**
	 * Returns the given font size adjusted for the current display settings.
	 *
	 * @param desiredSize A desired font size that will be adjusted.
	 * @return Adjusted value that needs to be used in the actual font for it to have {@code desiredSize} font size.
	 * @throws RuntimeException
	 *         if this method is called in headless mode
	 */
	public static int getAdjustedFontSize(int desiredSize)
	{
		try
		{
			// Only HeadlessException is translated; any other exception from the internal call
			// passes through unchanged.
			return com.xj.anylogic.engine.internal.presentation.UtilitiesDrawing.getAdjustedFontSize(desiredSize);
		}
		catch (HeadlessException e)
		{
			// Wrapping in an unchecked exception with a message shows why the size can't be
			// computed without a display.
			throw new RuntimeException(Messages.UtilitiesDrawing_errorCalculatingAdjustedFontSize_InHeadlessMode, e);
		}
	}

	/**
	 * Returns the default stroke used for drawing lines.
	 *
	 * @return
	 *         The default stroke
	 */
	public static BasicStroke getDefaultStroke()
	{
		return com.xj.anylogic.engine.internal.presentation.UtilitiesDrawing.getDefaultStroke();
	}

	/**
	 * Returns the thinnest stroke that can be supported by this environment.
	 *
	 * @return
	 *         The thinnest stroke
	 */
	public static BasicStroke getThinnestStroke()
	{
		return com.xj.anylogic.engine.internal.presentation.UtilitiesDrawing.getThinnestStroke();
	}

	/**
	 * Initializes the default fonts used in animation.
	 * 
	 * @deprecated This method is kept for API compatibility.
	 */
	@Deprecated
	public static void setDefaultFonts()
	{
		// Kept only so existing callers still compile; it still runs the internal initialization.
		com.xj.anylogic.engine.internal.presentation.UtilitiesDrawing.setDefaultFonts();
	}

	/**
	 * Determines whether the specified point lays inside the arc.
	 *
	 * @param px         X coordinate of point's position
	 * @param py         Y coordinate of point's position
	 * @param width      width of base rectangle (ellipse) area
	 * @param height     height of base rectangle (ellipse) area
	 * @param startAngle start angle of the arc
	 * @param arcAngle   angular extent of the arc, relative to the start angle
	 * @return {@code true} if point position is inside the arc, {@code false} otherwise
	 */
	public static boolean arcContains(double px, double py, double width, double height, double startAngle, double arcAngle)
	{
		return com.xj.anylogic.engine.internal.presentation.UtilitiesDrawing.arcContains(px, py, width, height, startAngle, arcAngle);
	}

	/**
	 * Determines whether the specified point lays inside the curve's area.
	 *
	 * @param px     X coordinate of point's position
	 * @param py     Y coordinate of point's position
	 * @param points number of point coordinates
	 * @param x      array of X coordinates
	 * @param y      array of Y coordinates
	 * @return {@code true} if point position is inside the curve, {@code false} otherwise
	 */
	public static boolean curveContains(double px, double py, int points, double x[], double y[])
	{
		return com.xj.anylogic.engine.internal.presentation.UtilitiesDrawing.curveContains(px, py, points, x, y);
	}

	/**
	 * Draws an arc with specified parameters using specified Graphics2D.
	 *
	 * @param panel           Panel from which or for which the callback is called.
	 * @param g2d             graphics information for 2D image.
	 * @param transform       graphics transform.
	 * @param px              X coordinate of point's position, in Java awt pixels.
	 * @param py              Y coordinate of point's position, in Java awt pixels.
	 * @param width           Width of base rectangle of the arc.
	 * @param height          Height of base rectangle of the arc.
	 * @param lineWidth       The width of the line of the arc frame.
	 * @param borderColor     arc frame color.
	 * @param fillColor       arc inner color.
	 * @param startAngle      start angle in degrees.
	 * @param arcAngle        degrees of the arc.
	 * @param xHotSpot        hot spot X coordinate.
	 * @param yHotSpot        hot spot Y coordinate.
	 * @param scalingFactor   scaling factor applied to the layer on which drawing is taking place.
	 * @param drawCallId      integer identifier of the drawing phase.
	 */
	public static void drawArc(Panel panel, Graphics2D g2d, AffineTransform transform, double px, double py, double width, double height, double lineWidth, java.awt.Color borderColor, java.awt.Color fillColor, double startAngle, double arcAngle, double xHotSpot, double yHotSpot, double scalingFactor, int drawCallId)
	{
		com.xj.anylogic.engine.internal.presentation.UtilitiesDrawing.drawArc(panel, g2d, transform, px, py, width, height, lineWidth, borderColor, fillColor, startAngle, arcAngle, xHotSpot, yHotSpot, scalingFactor, drawCallId);
	}

	/**
	 * Draws a non-smooth curve line with specified parameters using specified Graphics2D.
	 *
	 * @param p                        panel from which or for which the callback is called.
	 * @param g2d                      graphics information for 2D image.
	 * @param transform                graphics transform.
	 * @param x                        X coordinate of the curve's position.
	 * @param y                        Y coordinate of the curve's position.
	 * @param width                    width of the curve area.
	 * @param height                   height of the curve area.
	 * @param borderWidth              width of the curve line.
	 * @param borderColor              curve line color.
	 * @param fillColor                curve inner color.
	 * @param vertices                 number of curve vertices
	 * @param coordX                   array of X coordinates of the curve vertices
	 * @param coordY                   array of Y coordinates of the curve vertices
	 * @param isClosed                 {@code true} if curve is closed, {@code false} otherwise
	 * @param transformationCoefficent transformation coefficient value
	 * @param drawCallId               integer identifier of the drawing phase.
	 * @deprecated Use the overload with the {@code isSmooth} parameter instead
	 */
	@Deprecated
	public static void drawCurve(Panel p, Graphics2D g2d, AffineTransform transform, double x, double y, double width, double height, double borderWidth, java.awt.Color borderColor, java.awt.Color fillColor, int vertices, double[] coordX, double[] coordY, boolean isClosed, double transformationCoefficent, int drawCallId)
	{
		// The old signature means a non-smooth curve, so isSmooth is passed as false.
		drawCurve(p, g2d, transform, x, y, width, height, borderWidth, borderColor, fillColor, vertices, false, coordX, coordY, isClosed, transformationCoefficent, drawCallId);
	}

	/**
	 * Draws a curve line with specified parameters using specified Graphics2D.
	 *
	 * @param p                        panel from which or for which the callback is called.
	 * @param g2d                      graphics information for 2D image.
	 * @param transform                graphics transform.
	 * @param x                        X coordinate of the curve's position.
	 * @param y                        Y coordinate of the curve's position.
	 * @param width                    width of the curve area.
	 * @param height                   height of the curve area.
	 * @param borderWidth              width of the curve line.
	 * @param borderColor              curve line color.
	 * @param fillColor                curve inner color.
	 * @param vertices                 number of curve vertices
	 * @param isSmooth                 {@code true} if the curve is smooth, {@code false} otherwise
	 * @param coordX                   array of X coordinates of the curve vertices
	 * @param coordY                   array of Y coordinates of the curve vertices
	 * @param isClosed                 {@code true} if curve is closed, {@code false} otherwise
	 * @param transformationCoefficent transformation coefficient value
	 * @param drawCallId               integer identifier of the drawing phase.
	 */
	public static void drawCurve(Panel p, Graphics2D g2d, AffineTransform transform, double x, double y, double width, double height, double borderWidth, java.awt.Color borderColor, java.awt.Color fillColor, int vertices, boolean isSmooth, double[] coordX, double[] coordY, boolean isClosed, double transformationCoefficent, int drawCallId)
	{
		com.xj.anylogic.engine.internal.presentation.UtilitiesDrawing.drawCurve(p, g2d, transform, x, y, width, height, borderWidth, borderColor, fillColor, vertices, isSmooth, coordX, coordY, isClosed, transformationCoefficent, drawCallId);
	}

	/**
	 * Draws an image with specified parameters using specified Graphics2D.
	 *
	 * @param p               panel from which or for which the callback is called.
	 * @param g               graphics information for 2D images.
	 * @param t               graphics transform.
	 * @param x               X coordinate of point's position.
	 * @param y               Y coordinate of point's position.
	 * @param width           image width in Java awt pixels.
	 * @param height          image height in Java awt pixels.
	 * @param state           agent's state.
	 * @param scalingFactor   scaling factor applied to the layer on which drawing is taking place.
	 * @param drawCallId      identifier of the drawing phase.
	 * @param presentable     the presentable object the image belongs to.
	 * @param imagePath       the relative or absolute path to the image.
	 * @param rootPathImage   root path of the images.
	 */
	public static void drawImage(Panel p, Graphics2D g, AffineTransform t, double x, double y, double width, double height, double state, double scalingFactor, double drawCallId, Presentable presentable, String imagePath, String rootPathImage)
	{
		// The two extra zeros are fixed for the internal overload's additional parameters;
		// drawCallId is passed as the double declared here.
		com.xj.anylogic.engine.internal.presentation.UtilitiesDrawing.drawImage(p, g, t, x, y, width, height, state, 0, 0, scalingFactor, drawCallId, presentable, imagePath, rootPathImage);
	}

	/**
	 * Draws a line with specified parameters using specified Graphics2D.
	 *
	 * @param p                        panel from which or for which the callback is called.
	 * @param g2d                      graphics information for 2D image.
	 * @param t                        graphics transform.
	 * @param x                        X coordinate of point's position.
	 * @param y                        Y coordinate of point's position.
	 * @param width                    line width in Java awt pixels.
	 * @param height                   line height in Java awt pixels.
	 * @param lineWidth                The width of the line.
	 * @param lineColor                line color.
	 * @param xHotSpot                 hot spot X coordinate.
	 * @param yHotSpot                 hot spot Y coordinate.
	 * @param scalingFactor            scaling factor applied to the layer on which drawing is taking place.
	 * @param drawCallId               integer identifier of the drawing phase.
	 */
	public static void drawLine(Panel p, Graphics2D g2d, AffineTransform t, double x, double y, double width, double height, double lineWidth, java.awt.Color lineColor, double xHotSpot, double yHotSpot, double scalingFactor, int drawCallId)
	{
		com.xj.anylogic.engine.internal.presentation.UtilitiesDrawing.drawLine(p, g2d, t, x, y, width, height, lineWidth, lineColor, xHotSpot, yHotSpot, scalingFactor, drawCallId);
	}

	/**
	 * Draws an oval with specified parameters using specified Graphics2D.
	 *
	 * @param panel           Panel from which or for which the callback is called.
	 * @param g2d             graphics information for 2D image.
	 * @param transform       graphics transform.
	 * @param px              X coordinate of point's position, in Java awt pixels.
	 * @param py              Y coordinate of point's position, in Java awt pixels.
	 * @param width           Width of base rectangle for oval
	 * @param height          Height of base rectangle for oval
	 * @param lineWidth       The width of the oval's border line
	 * @param borderColor     oval's border line color
	 * @param fillColor       oval's inner color
	 * @param xHotSpot        hot spot X coordinate.
	 * @param yHotSpot        hot spot Y coordinate.
	 * @param scalingFactor   scaling factor applied to the layer on which drawing is taking place.
	 * @param drawCallId      integer identifier of the drawing phase.
	 */
	public static void drawOval(Panel panel, Graphics2D g2d, AffineTransform transform, double px, double py, double width, double height, double lineWidth, java.awt.Color borderColor, java.awt.Color fillColor, double xHotSpot, double yHotSpot, double scalingFactor, int drawCallId)
	{
		com.xj.anylogic.engine.internal.presentation.UtilitiesDrawing.drawOval(panel, g2d, transform, px, py, width, height, lineWidth, borderColor, fillColor, xHotSpot, yHotSpot, scalingFactor, drawCallId);
	}

	/**
	 * Draws a pixel with specified color using specified Graphics2D.
	 *
	 * @param panel           panel from which or for which the callback is called.
	 * @param g2d             graphics information for 2D image.
	 * @param transform       graphics transform.
	 * @param x               X coordinate of point's position, in Java awt pixels.
	 * @param y               Y coordinate of point's position, in Java awt pixels.
	 * @param color           The pixel color.
	 */
	public static void drawPixel(Panel panel, Graphics2D g2d, AffineTransform transform, double x, double y, java.awt.Color color)
	{
		com.xj.anylogic.engine.internal.presentation.UtilitiesDrawing.drawPixel(panel, g2d, transform, x, y, color);
	}

	/**
	 * Draws a polyline with specified parameters using specified Graphics2D.
	 *
	 * @param p                      panel from which or for which the callback is called.
	 * @param g2d1                   graphics information for 2D image.
	 * @param t                      graphics transform.
	 * @param x                      X coordinate of the polyline's position.
	 * @param y                      Y coordinate of the polyline's position.
	 * @param width                  width of the polyline area.
	 * @param height                 height of the polyline area.
	 * @param borderWidth            width of the polyline.
	 * @param borderColor            polyline color.
	 * @param fillColor              polyline inner color.
	 * @param vertices               number of polyline vertices
	 * @param coordX                 array of X coordinates of the polyline vertices
	 * @param coordY                 array of Y coordinates of the polyline vertices
	 * @param isClosed               {@code true} if polyline is closed, {@code false} otherwise
	 * @param scalingFtactor         scaling coefficient value
	 * @param drawCallId             integer identifier of the drawing phase.
	 */
	public static void drawPolyLine(Panel p, Graphics2D g2d1, AffineTransform t, double x, double y, double width, double height, double borderWidth, java.awt.Color borderColor, java.awt.Color fillColor, int vertices, double[] coordX, double[] coordY, boolean isClosed, double scalingFtactor, int drawCallId)
	{
		// The trailing false is fixed for the internal overload's extra parameter, so this public
		// form never sets it.
		com.xj.anylogic.engine.internal.presentation.UtilitiesDrawing.drawPolyLine(p, g2d1, t, x, y, width, height, borderWidth, borderColor, fillColor, vertices, coordX, coordY, isClosed, scalingFtactor, drawCallId, false);
	}

	/**
	 * Draws a rectangle with specified parameters using specified Graphics2D.
	 *
	 * @param p               panel from which or for which the callback is called.
	 * @param g2d             graphics information for 2D image.
	 * @param transform       graphics transform.
	 * @param px              X coordinate of point's position, in Java awt pixels.
	 * @param py              Y coordinate of point's position, in Java awt pixels.
	 * @param width           rectangle's width
	 * @param height          rectangle's height
	 * @param borderWidth     rectangle's border width
	 * @param borderColor     rectangle's border color
	 * @param fillColor       rectangle's inner color
	 * @param xHotSpot        hot spot X coordinate.
	 * @param yHotSpot        hot spot Y coordinate.
	 * @param scalingFactor   scaling factor applied to the layer on which drawing is taking place.
	 * @param drawCallId      integer identifier of the drawing phase.
	 */
	public static void drawRectangle(Panel p, Graphics2D g2d, AffineTransform transform, double px, double py, double width, double height, double borderWidth, java.awt.Color borderColor, java.awt.Color fillColor, double xHotSpot, double yHotSpot, double scalingFactor, int drawCallId)
	{
		com.xj.anylogic.engine.internal.presentation.UtilitiesDrawing.drawRectangle(p, g2d, transform, px, py, width, height, borderWidth, borderColor, fillColor, xHotSpot, yHotSpot, scalingFactor, drawCallId);
	}

	/**
	 * Draws a rounded rectangle with specified parameters using specified Graphics2D.
	 *
	 * @param panel            panel from which or for which the callback is called.
	 * @param g2d              graphics information for 2D image.
	 * @param transform        graphics transform.
	 * @param px         X coordinate of point's position, in Java awt pixels.
	 * @param py         Y coordinate of point's position, in Java awt pixels.
	 * @param width       rectangle's width
	 * @param height      rectangle's height
	 * @param borderWidth  rectangle's border width
	 * @param borderColor rectangle's border color
	 * @param fillColor   rectangle's inner color
	 * @param arcWidth    the width of the corner arc
	 * @param arcHeight    height of the corner arc
	 * @param xHotSpot     hot spot X coordinate.
	 * @param yHotSpot     hot spot Y coordinate.
	 * @param drawCallId   integer identifier of the drawing phase.
	 */
	public static void drawRoundedRectangle(Panel panel, Graphics2D g2d, AffineTransform transform, double px, double py, double width, double height, double borderWidth, java.awt.Color borderColor, java.awt.Color fillColor, double arcWidth, double arcHeight, double xHotSpot, double yHotSpot, int drawCallId)
	{
		// No scalingFactor is taken here, unlike drawRectangle; the internal call receives none.
		com.xj.anylogic.engine.internal.presentation.UtilitiesDrawing.drawRoundedRectangle(panel, g2d, transform, px, py, width, height, borderWidth, borderColor, fillColor, arcWidth, arcHeight, xHotSpot, yHotSpot, drawCallId);
	}

	/**
	 * Draws a text with specified parameters using specified Graphics2D.
	 *
	 * @param panel     panel from which or for which the callback is called.
	 * @param graphics  graphics information for 2D image.
	 * @param transform graphics transform.
	 * @param px        X coordinate of point's position, in Java awt pixels.
	 * @param py        Y coordinate of point's position, in Java awt pixels.
	 * @param width     text component width in Java awt pixels.
	 * @param height    text component height in Java awt pixels.
	 * @param scale     the scale value.
	 * @param color     text color.
	 * @param text      text content.
	 * @param font      text font.
	 * @param drawPhase integer identifier of the drawing phase.
	 */
	public static void drawText(Panel panel, Graphics2D graphics, AffineTransform transform, double px, double py, double width, double height, double scale, java.awt.Color color, String text, Font font, int drawPhase)
	{
		com.xj.anylogic.engine.internal.presentation.UtilitiesDrawing.drawText(panel, graphics, transform, px, py, width, height, scale, color, text, font, drawPhase);
	}

	/**
	 * Determines whether the specified point lays inside the oval.
	 *
	 * @param px     X coordinate of point's position
	 * @param py     Y coordinate of point's position
	 * @param width  oval's width
	 * @param height oval's height
	 * @return {@code true} if point position is inside the oval, {@code false} otherwise
	 */
	public static boolean ovalContains(double px, double py, double width, double height)
	{
		return com.xj.anylogic.engine.internal.presentation.UtilitiesDrawing.ovalContains(px, py, width, height);
	}

	/**
	 * Determines whether the specified point lays inside the polyline.
	 *
	 * @param px     X coordinate of point's position
	 * @param py     Y coordinate of point's position
	 * @param points number of coordinates for the polyline border
	 * @param x      x coordinates for the polyline (array)
	 * @param y      y coordinates for the polyline (array)
	 * @return {@code true} if point position is inside the polyline, {@code false} otherwise
	 */
	public static boolean polyLineContains(double px, double py, int points, double x[], double y[])
	{
		return com.xj.anylogic.engine.internal.presentation.UtilitiesDrawing.polyLineContains(px, py, points, x, y);
	}

	/**
	 * Determines whether the specified point lays inside the rectangle.
	 *
	 * @param px     X-coordinate of point's position
	 * @param py     Y-coordinate of point's position
	 * @param width  rectangle's width
	 * @param height rectangle's height
	 * @return {@code true} if point position is inside the rectangle, {@code false} otherwise
	 */
	public static boolean rectangleContains(double px, double py, double width, double height)
	{
		return com.xj.anylogic.engine.internal.presentation.UtilitiesDrawing.rectangleContains(px, py, width, height);
	}

	/**
	 * Returns {@code true} if point with coordinates (px, py) is inside the rounded-corner-rectangle
	 * with size (width , height), with arc size arcSize.
	 *
	 * @param px      X-coordinate of point's position
	 * @param py      Y-coordinate of point's position
	 * @param width   rectangle's width
	 * @param height  rectangle's height
	 * @param arcSize the corner's arcSize
	 * @return {@code true} if point position is inside the rectangle (or corner arc), {@code false} otherwise
	 */
	public static boolean roundedRectangleContains(double px, double py, double width, double height, double arcSize)
	{
		return com.xj.anylogic.engine.internal.presentation.UtilitiesDrawing.roundedRectangleContains(px, py, width, height, arcSize);
	}

	/**
	 * Determines whether the specified point lays inside the text component.
	 *
	 * @param px     X-coordinate of point's position
	 * @param py     Y-coordinate of point's position
	 * @param text   text content
	 * @param font   text font
	 * @param height text component height
	 * @return {@code true} if point position is inside the text component, {@code false} otherwise
	 */
	public static boolean textContains(double px, double py, String text, Font font, int height)
	{
		return com.xj.anylogic.engine.internal.presentation.UtilitiesDrawing.textContains(px, py, text, font, height);
	}

	/**
	 * Transform x coordinate in Java awt model reference frame from agent reference frame.
	 *
	 * @param px                 the x coordinate in agent's reference frame.
	 * @param py                 the y coordinate in agent's reference frame.
	 * @param angleAgentRotation the agent's rotation angle.
	 * @param state              agent's state.
	 * @param xHotSpot           hot spot x coordinate.
	 * @param yHotSpot           hot spot y coordinate.
	 *
	 * @return the x coordinate in Java awt reference frame.
	 */
	public static double transformX(double px, double py, double angleAgentRotation, double state, double xHotSpot, double yHotSpot)
	{
		// transformX and transformY take identical inputs; call both with the same values to get
		// one consistent point.
		return com.xj.anylogic.engine.internal.presentation.UtilitiesDrawing.transformX(px, py, angleAgentRotation, state, xHotSpot, yHotSpot);
	}

	/**
	 * Transform y coordinate in Java awt model reference frame from agent reference frame.
	 *
	 * @param px                 the x coordinate in agent's reference frame.
	 * @param py                 the y coordinate in agent's reference frame.
	 * @param angleAgentRotation the agent's rotation angle.
	 * @param state              agent's state.
	 * @param xHotSpot           hot spot x coordinate.
	 * @param yHotSpot           hot spot y coordinate.
	 *
	 * @return the y coordinate in Java awt reference frame.
	 */
	public static double transformY(double px, double py, double angleAgentRotation, double state, double xHotSpot, double yHotSpot)
	{
		return com.xj.anylogic.engine.internal.presentation.UtilitiesDrawing.transformY(px, py, angleAgentRotation, state, xHotSpot, yHotSpot);
	}
}
