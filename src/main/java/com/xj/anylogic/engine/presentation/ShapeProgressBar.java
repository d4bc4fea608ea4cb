package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.Presentable;
import com.xj.anylogic.engine.internal.License;
import com.xj.anylogic.engine.internal.Messages;

import java.awt.Color;

import javax.swing.JComponent;
import javax.swing.JProgressBar;

/**
 * Progress bar: a GUI element that shows the progress of a lengthy operation.
 */
public class ShapeProgressBar extends ShapeControl {
    private static final long serialVersionUID = -5011873141082970311L;

    /**
     * The Swing bar works in integer ticks from 0 to ticks. Double values are mapped onto that
     * range through min and max.
     */
    private JProgressBar jProgressBar = new JProgressBar();

    private double min;

    private double max;

    /**
     * The number of integer steps spanning max - min. setRange sets it to range × 10^precision.
     */
    private int ticks = 100;

    private int precision = 2;

    /**
     * Progress bar constructor
     * @param presentable presentation.
     * @param ispublic if <code>true</code>, this shape is public.
     * @param x x-coordinate
     * @param y y-coordinate
     * @param width width
     * @param height height
     * @param fillColor fill color
     * @param vertical <code>true</code> if this progress bar is vertical
     * @param minimum minimum value of this progress bar
     * @param maximum maximum value of this progress bar
     */
    public ShapeProgressBar(Presentable presentable,
                            boolean ispublic, int x, int y,
                            int width, int height,
                            Color fillColor, boolean vertical, double minimum, double maximum) {
        super(presentable, ispublic, x, y, width, height);
        initBackground(jProgressBar, fillColor);
        jProgressBar.setMinimum(0);
        jProgressBar.setOrientation(vertical ? JProgressBar.VERTICAL : JProgressBar.HORIZONTAL);
        setRange(minimum, maximum);
        if (((License)this.presentable.getEngine().getVMethods()).getProEditionPart() == 0){
            final RuntimeException e = new RuntimeException(String.format(Messages.objectIsPro, getClass().getSimpleName()));
            StackTraceElement[] trace = e.getStackTrace();
            if (trace.length > 0)
                e.setStackTrace(new StackTraceElement[]{trace[trace.length - 1]});
            throw e;
        }
    }

    /**
     * This method has no useful functionality ("on change" method is not used for progress bars).
     */
    public final void action() {
    }

    @Override
    public JComponent getJComponent() {
        return jProgressBar;
    }

    @Override
    public final void setValueToDefault() {
    }

    /**
     * Sets the value of the progress bar.
     *
     * @param value the new value.
     */
    public void setValue(double value) {
        programmaticChange = true;
        // Maps the value linearly onto 0..ticks. For example, with min 0, max 1 and ticks 100, the
        // value 0.257 becomes 26. Values outside the range are passed on unclamped.
        jProgressBar.setValue((int) Math.round((value - min) / (max - min) * ticks));
        programmaticChange = false;
    }

    /**
     * Sets the string displayed in the progress bar.
     *
     * @param value the new string. If <code>null</code>, no string is painted.
     */
    public void setProgressString(String value) {
        programmaticChange = true;
        // Turns on text painting only for a non-null string, so null hides the label.
        jProgressBar.setStringPainted(value != null);
        jProgressBar.setString(value);
        programmaticChange = false;
    }

    /**
     * Turns on or off the indeterminate progress mode of the progress bar.
     *
     * @param value <code>true</code> if the progress bar is in the determinate mode;
     *              <code>false</code> if the progress bar is in the indeterminate mode.
     * @see #setValue(double)
     */
    public void setDeterminate(boolean value) {
        // Indeterminate mode is changed only when it differs from the requested one.
        if (value != !jProgressBar.isIndeterminate())
            jProgressBar.setIndeterminate(!value);
    }

    /**
     * Gets the current value of this progress bar.
     *
     * @return the current value.
     */
    public double getValue() {
        // Converts ticks back to a value and rounds it to precision decimal places, removing
        // conversion noise. For example, 26 ticks of 100 over 0..1 gives 0.26. The result is then
        // clamped to min..max.
        double value = Math.round((min + (max - min) * jProgressBar.getValue() / ticks) * Math.pow(10, precision)) / Math.pow(10, precision);
        if (value < min)
            value = min;
        else if (value > max)
            value = max;
        return value;
    }

    /**
     * Gets the percent complete for this progress bar.
     *
     * @return the percent complete for this progress bar.
     */
    public int getPercent() {
        // Computed in long so value × 100 cannot overflow int when ticks is large.
        return (int) ((jProgressBar.getValue() * 100L) / jProgressBar.getMaximum());
    }

    /**
     * Sets the range of values between the endpoints of the progress bar.
     *
     * @param min minimum value.
     * @param max maximum value.
     */
    public void setRange(double min, double max) {
        // A range of 0..0 is treated as 0..100.
        if (min == 0 && max == 0)
            max = 100;
        // The range must be non-empty and increasing. Otherwise it throws, and the previous range
        // is kept.
        if (min >= max)
            throw new RuntimeException(String.format(Messages.ShapeProgressBar_errorInvalidRange, min, max));
        // An unchanged range leaves the ticks and the bar's maximum alone.
        if (min != this.min || max != this.max) {
            this.min = min;
            this.max = max;
            double range = max - min;
            // Aims for about three significant digits across the range. For example, a range of
            // 100 gives 2 - 2 = 0 decimals, and a range of 1 gives 2. The decimals of min or max
            // win when there are more of them.
            int fakePrecision = 2 - (int) (Math.log(range) / Math.log(10));
            precision = Math.max(Math.max(getPrecision(min), getPrecision(max)), fakePrecision);
            do {
                // When range × 10^precision saturates the int cast, precision is lowered until it
                // fits.
                ticks = (int) (range * Math.pow(10, precision));
                if (ticks == Integer.MAX_VALUE)
                    precision--;
                else
                    break;
            } while (true);
            programmaticChange = true;
            jProgressBar.setMaximum(ticks);
            programmaticChange = false;
        }
    }

    /**
     * Gets the minimum value of this progress bar.
     *
     * @return the minimum value.
     */
    public double getMin() {
        return min;
    }

    /**
     * Gets the maximum value of this progress bar.
     *
     * @return the maximum value.
     */
    public double getMax() {
        return max;
    }

    /**
     * Built from the presentable by id and index. The range must be set before the string and
     * value, because getValue and getPercent depend on it.
     */
    ShapeProgressBar(Presentable presentable, int id, int index) {
        super(presentable, id, index);
        initBackground(jProgressBar, presentable.getShapeFillColor(id, index));
        jProgressBar.setMinimum(0);
        jProgressBar.setOrientation(presentable.isShapeControlVertical(id, index) ? JProgressBar.VERTICAL : JProgressBar.HORIZONTAL);
        setRange(presentable.getShapeControlMinimum(id, index), presentable.getShapeControlMaximum(id, index));
        // The string is computed from the value and percent at the freshly set range, before the
        // default value is applied.
        setProgressString(presentable.getShapeControlProgressString(id, index, getValue(), getPercent()));
        setValue(presentable.getShapeControlDefaultValueDouble(id, index));
        setDeterminate(presentable.getShapeControlDefaultValueBoolean(id, index));
        if (((License)this.presentable.getEngine().getVMethods()).getProEditionPart() == 0){
            final RuntimeException e = new RuntimeException(String.format(Messages.objectIsPro, getClass().getSimpleName()));
            StackTraceElement[] trace = e.getStackTrace();
            if (trace.length > 0)
                e.setStackTrace(new StackTraceElement[]{trace[trace.length - 1]});
            throw e;
        }
    }

    @Override
    void executeAction() {
        // The progress bar has no user action, so this path must never be reached.
        throw new UnsupportedOperationException();
    }

    /**
     * Re-reads every setting from the presentable. The range is reset only when it changed, so
     * ticks and the maximum are not rebuilt every time.
     */
    public void update() {
        double min = presentable.getShapeControlMinimum(id, index);
        double max = presentable.getShapeControlMaximum(id, index);
        if (min != this.min || max != this.max) setRange(min, max);
        setProgressString(presentable.getShapeControlProgressString(id, index, getValue(), getPercent()));
        setValue(presentable.getShapeControlDefaultValueDouble(id, index));
        setDeterminate(presentable.getShapeControlDefaultValueBoolean(id, index));
    }

    /**
     * Returns the power of ten needed to make the value a whole number, as a count of decimals.
     * For example, 0.25 gives 2 and 3 gives 0. For integers it returns minus the number of
     * trailing zeros, so 300 gives -2. The search stops after about 20 steps in either direction.
     */
    private int getPrecision(double value) {
        boolean isIntegerValue = value == (int) value;
        int exponent = 0;
        if (isIntegerValue) {
            do {
                exponent--;
                double temp = value * Math.pow(10, exponent);
                if (temp != (int) temp)
                    return exponent + 1;
            } while (exponent >= -20);
            return exponent + 1;
        }
        do {
            double temp = value * Math.pow(10, exponent);
            if (temp == (int) temp)
                return exponent;
            exponent++;
        } while (exponent <= 20);
        return exponent - 1;
    }
}
