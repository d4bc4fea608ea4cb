package com.xj.anylogic.engine.analysis;

import com.xj.anylogic.engine.Utilities;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Draws grid lines on the chart.
 */
class Grid implements Serializable {

    private static final long serialVersionUID = 6104180726731539925L;

    private final int direction;
    private final boolean obeyRange;
    private final boolean showBounds;
    private final int textpos;
    final Font font;
    private final Color colorLine;
    private final Color colorText;
    private final boolean dashedLine;

    int width, height;
    double datamin, datamax;

    double min = -1, max = 1;

    private double step = 1;

    private static final BasicStroke strokeSolid = new BasicStroke();
    private static final BasicStroke strokeDashed = new BasicStroke(1.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_MITER, 10, new float[]{4, 3}, 0);

    private static final DecimalFormatSymbols englishFormatSymbols =
            new DecimalFormatSymbols(Locale.ENGLISH);

    private DecimalFormat formatter;

    private static double log10 = Math.log(10);

    /**
     * Constructor
     *
     * @param aDirection Orientation of the grid: 1 and 4 place the grid lines along the height,
     *                   2 and 3 along the width (4 and 2 with reversed positions).
     * @param aObeyRange If <code>true</code> the grid will not extend beyond the actual data range set with
     *                   {@link #setDataRange}. If <code>false</code>, the range is extended to whole grid steps.
     * @param showBounds Specifies whether to include the minimum and maximum values on the grid positions. This value
     *                   is always assumed to be <code>false</code> if <code>obeyRange</code> is <code>false</code>.
     * @param aTextPos   Specifies on which side of the graph text will be written.
     * @param aFont      The font for the text
     * @param aLineColor The color for the grid lines. If <code>null</code> the lines are not drawn.
     * @param aTextColor The color for the text and ticks. If <code>null</code> the text is not drawn.
     * @param aDashed    If <code>true</code> a dashed line will be used for the grid lines.
     */
    Grid(int aDirection, boolean aObeyRange, boolean showBounds, int aTextPos, Font aFont,
                Color aLineColor, Color aTextColor, boolean aDashed) {
        // Direction 1 and 4 lay lines along the height (horizontal lines), 2 and 3 along the width
        // (vertical lines); 2 and 4 flip positions so that value 0 sits at the far edge.
        direction = aDirection;
        obeyRange = aObeyRange;
        // Bounds are only drawn when the grid is clamped to the data range, so showBounds is
        // forced off otherwise.
        this.showBounds = showBounds && aObeyRange;
        textpos = aTextPos;
        font = aFont;
        // Grid lines keep the given hue but always use alpha 100 so they stay faint under and over
        // chart content.
        colorLine = aLineColor == null ? null : new Color(aLineColor.getRed(), aLineColor.getGreen(), aLineColor.getBlue(), 100);
        colorText = aTextColor;
        dashedLine = aDashed;
        // Puts min/max/step into their default state so draw works before any data range is set.
        reset();
    }

    /**
     * Initiates the state of the grid.
     */
    synchronized void reset() {
        datamin = 0;
        datamax = 0;

        min = -1;
        max = 1;
        step = 1;
    }

    /**
     * Sets the data range.
     *
     * @param aMin The minimum value in the data range.
     * @param aMax The maximum value in the data range.
     */
    synchronized void setDataRange(double aMin, double aMax) {
        // Infinite, NaN or inverted ranges fail this test and fall back to reset; NaN fails every
        // comparison so it also ends up here.
        if (Double.NEGATIVE_INFINITY < aMin && aMin <= aMax && aMax < Double.POSITIVE_INFINITY) {
            // Recomputing the step only on change keeps repeated refreshes with the same range
            // cheap.
            if (aMin != datamin || aMax != datamax) {
                datamin = aMin;
                datamax = aMax;
                validate();
            }
        } else {
            reset();
        }
    }

    /**
     * Sets the size of the surface on which the grid is drawn.
     *
     * @param aWidth  The width of the screen
     * @param aHeight The height of the screen
     */
    synchronized void setScreenSize(int aWidth, int aHeight) {
        // The step depends on pixel size, so a new size must trigger validate just like a new data
        // range.
        if (aWidth != width || aHeight != height) {
            width = aWidth;
            height = aHeight;
            validate();
        }
    }

    /**
     * Returns the minimum value of the grid range.
     *
     * @return The minimum value
     */
    double getMin() {
        // With obeyRange the chart maps exactly to the data bounds; otherwise to the widened
        // whole-step bounds from validate.
        return obeyRange ? datamin : min;
    }

    /**
     * Returns the maximum value of the grid range.
     *
     * @return The maximum value
     */
    double getMax() {
        return obeyRange ? datamax : max;
    }

    void setFormatPattern(String aPattern) {
        // English symbols keep the decimal separator a dot regardless of the default locale.
        formatter = new DecimalFormat(aPattern, englishFormatSymbols);
    }

    /**
     * Draws the grid.
     *
     * @param g The graphics context
     */
    synchronized void draw(Graphics2D g) {
        // With obeyRange an empty range (datamin == datamax) is skipped, since dRange would be
        // zero and every position a division by zero.
        if (width > 0 && height > 0 && (!obeyRange || (datamin < datamax && min <= max))) {
            prepareGraphics(g);
            FontMetrics fm = g.getFontMetrics();
            // Start with an unbounded lateral window; when bounds are shown it narrows so step
            // labels cannot overlap the min and max labels.
            int lateralCoord = Integer.MIN_VALUE;
            int lateralMaxCoord = Integer.MAX_VALUE;
            // The ascent serves as the label extent along vertical axes, where label height, not
            // width, decides overlap.
            int labelWidth = fm.getAscent();
            double dMin = obeyRange ? datamin : min;
            double dRange = obeyRange ? datamax - datamin : max - min;
            if (showBounds) {
                // The min label is drawn at position 0 with no grid line, only tick and text.
                String mins = formatter == null ? Utilities.format(datamin) : formatter.format(datamin);
                int wdth = fm.stringWidth(mins);
                drawGridLine(g, 0, mins, wdth, labelWidth, lateralCoord, lateralMaxCoord, null);
                // After drawing the min label, reserve half its extent at the min end; which end
                // that is, and whether it is a lower or upper limit, depends on the direction
                // flip.
                switch (direction) {
                    case 1:
                        lateralCoord = labelWidth / 2;
                        break;
                    case 2:
                        lateralMaxCoord = width - wdth / 2;
                        break;
                    case 3:
                        lateralCoord = wdth / 2;
                        break;
                    case 4:
                        lateralMaxCoord = height - labelWidth / 2;
                        break;
                }
                // Same for the max label at position 1, reserving the opposite end.
                String maxs = formatter == null ? Utilities.format(datamax) : formatter.format(datamax);
                wdth = fm.stringWidth(maxs);
                drawGridLine(g, 1, maxs, wdth, labelWidth, lateralCoord, lateralMaxCoord, null);
                switch (direction) {
                    case 1:
                        lateralMaxCoord = height - labelWidth / 2;
                        break;
                    case 2:
                        lateralCoord = wdth / 2;
                        break;
                    case 3:
                        lateralMaxCoord = width - wdth / 2;
                        break;
                    case 4:
                        lateralCoord = labelWidth / 2;
                        break;
                }
            }
            // Rounding the quotient absorbs floating error; e.g. min 0, max 1, step 0.2 gives
            // 5.000000001 or 4.99999 → 5, plus one for the closing line = 6 lines.
            int n = (int) Math.rint((max - min) / step) + 1;
            for (int i = 0; i < n; i++) {
                double scaledPos = min + i * step;
                // Positions are normalised to 0..1 against the displayed range, which is the data
                // range when obeyRange is set.
                double pos = (scaledPos - dMin) / dRange;
                String s = formatter == null ? Utilities.format(scaledPos) : formatter.format(scaledPos);
                drawGridLine(g, pos, s, fm.stringWidth(s), labelWidth, lateralCoord, lateralMaxCoord, colorLine);
            }
        }
    }

    /**
     * Called from {@link #draw}. Prepares graphics configuration.
     *
     * @param g The graphics context
     */
    void prepareGraphics(Graphics2D g) {
        // Antialiasing is turned off so one-pixel grid lines and ticks stay crisp.
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_OFF);
        g.setFont(font);
        g.setStroke(dashedLine ? strokeDashed : strokeSolid);
    }

    void drawGridLine(Graphics2D g, double pos, String text, int textWidth, int textHeight) {
        drawGridLine(g, pos, text, textWidth, textHeight, Integer.MIN_VALUE, Integer.MAX_VALUE, colorLine);
    }

    /**
     * Draws a grid line, a tick and corresponding text.
     * <p/>
     * Can be overridden in order to present the grid slightly different or in another way.
     *
     * @param g            The graphics context
     * @param pos          The position in the [0-1] range along the grid axis
     * @param text         The text to write next to the tick. May be <code>null</code> if {@link #colorText} is
     *                     <code>null</code>
     * @param textWidth    The width of the text
     * @param textHeight   The height of the text
     * @param lateralMin   The minimum position on lateral axis. To avoid clashes of the text with real axes.
     *                     Irrelevant if {@link #colorText} is <code>null</code>
     * @param lateralMax   The maximum position on lateral axis. To avoid clashes of the text with real axes
     *                     Irrelevant if {@link #colorText} is <code>null</code>
     * @param p_colorLines If <code>NULL</code>, only text and tick are drawn, without the grid line.
     */
    void drawGridLine(Graphics2D g, double pos, String text, int textWidth, int textHeight, int lateralMin, int lateralMax, Color p_colorLines) {
        switch (direction) {
            case 2:
                // Falls through to case 3 after mirroring the position; there is deliberately no
                // break.
                pos = 1.0 - pos;
            case 3: {
                int coord = (int) (width * pos);
                int halfTextWidth = textWidth / 2;
                // A label that would cross the lateral limits skips the whole line, grid line
                // included, so no line is left without its label.
                if (colorText != null && (coord - halfTextWidth < lateralMin || coord + halfTextWidth > lateralMax)) {
                    return;
                }
                if (p_colorLines != null) {
                    g.setColor(p_colorLines);
                    g.drawLine(coord, 0, coord, height);
                }
                if (colorText != null) {
                    g.setColor(colorText);
                    if (textpos == 1) {
                        g.drawLine(coord, height, coord, height + 4);
                        // textpos 1 puts the tick and label below the chart area; other values put
                        // them above at negative y, outside the drawing area.
                        g.drawString(text, coord - halfTextWidth + 2, height + 8 + textHeight);
                    } else {
                        g.drawLine(coord, 0, coord, -4);
                        g.drawString(text, coord - halfTextWidth + 2, -8);
                    }
                }
            }
            break;
            case 4:
                // Falls through to case 1 after mirroring, so value 0 lands at the bottom of the
                // area.
                pos = 1.0 - pos;
            case 1: {
                int coord = (int) (height * pos);
                int halfHeight = textHeight / 2;
                // Inverse test of the case 3 check: the line is drawn only when the label fits
                // within the lateral limits or no text is drawn.
                if (colorText == null || (coord - halfHeight >= lateralMin && coord + halfHeight <= lateralMax)) {
                    if (p_colorLines != null) {
                        g.setColor(p_colorLines);
                        g.drawLine(0, coord, width, coord);
                    }
                    if (colorText != null) {
                        g.setColor(colorText);
                        if (textpos != 1) {
                            g.drawLine(width, coord, width + 4, coord);
                            // Adding half the text height to the baseline vertically centres the
                            // label on the line.
                            g.drawString(text, width + 8, coord + halfHeight);
                        } else {
                            g.drawLine(-4, coord, 0, coord);
                            // Right-aligns the label 8 pixels left of the area, leaving room for
                            // the 4-pixel tick.
                            g.drawString(text, -textWidth - 8, coord + halfHeight);
                        }
                    }
                }
            }
            break;
        }
    }

    /**
     * Generates the grid values from the data range set by the user (the {@link #datamin}/{@link #datamax}).
     */
    void validate() {
        // Works from the raw data range; min and max are then rounded to whole steps below.
        min = datamin;
        max = datamax;
        //We know that #min <= #max
        if (min == max) {
            // A zero-width range cannot be divided into steps; with obeyRange draw skips it
            // anyway, otherwise it is widened by one on each side.
            if (obeyRange) {
                return;
            }
            min--;
            max++;
        }
        // Vertical axes need at least 25 pixels per step, horizontal ones 45, since labels there
        // are wider.
        int size = direction == 4 || direction == 1 ? height : width;
        int minTicks = direction == 4 || direction == 1 ? 25 : 45;
        double range = max - min;
        // E.g. range 100 over 300 pixels at 25 px → 12 steps → minStep ≈ 8.33. If size is below
        // minTicks the integer division gives 0 and minStep becomes infinite.
        double minStep = range / (size / minTicks);

        // Largest power of ten below the range: range 100 → 10^(2-1) = 10; range 37 → 10^(2-1) =
        // 10.
        double number = Math.pow(10, Math.ceil(Math.log(max - min) / log10) - 1);
        // Tries steps of 1/5, 1/2, 1, 2 and 5 of that power in turn and keeps the first not below
        // minStep; with minStep 8.33 and number 10 the result is 10.
        step = number / 5;
        if (step < minStep) {
            step = number / 2;
            if (step < minStep) {
                step = number;
                if (step < minStep) {
                    step = number * 2;
                    if (step < minStep) {
                        // The last option, 5 times number, is taken even if it is still below
                        // minStep.
                        step = number * 5;
                    }
                }
            }
        }

        if (obeyRange) {
            // Clamping inward keeps all step lines inside the data range; e.g. data 3..97 with
            // step 10 gives 10..90.
            min = Math.ceil(min / step) * step;
            max = Math.floor(max / step) * step;
        } else {
            // Widening outward makes the displayed range end on whole steps; data 3..97 with step
            // 10 gives 0..100.
            min = Math.floor(min / step) * step;
            max = Math.ceil(max / step) * step;
        }
    }

}
