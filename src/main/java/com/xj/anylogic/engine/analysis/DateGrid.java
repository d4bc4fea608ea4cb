/*
 * Draws date-labelled grid lines along an axis whose values are model time. validate turns the
 * data range into real instants and picks a calendar step from AVAILABLE_STEPS that keeps labels
 * apart and that the date pattern can show. It then snaps the range to step boundaries and stores
 * the bounds both as model time (min, max) and as epoch millis. draw walks a Calendar from
 * minInMillis to maxInMillis by that step and places each line within datamin..datamax. Time
 * conversions use the Presentable's engine, or the zero date and time unit given to
 * setIDEDrivenMode; after deserialization, readObject rebuilds dateCalc and restoreOwner supplies
 * the presentable.
 */
package com.xj.anylogic.engine.analysis;

import com.xj.anylogic.engine.Presentable;
import com.xj.anylogic.engine.internal.LanguageUtils;
import com.xj.anylogic.engine.internal.ObfuscatedString;
import com.xj.anylogic.engine.internal.Utils;
import com.xj.anylogic.engine.internal.presentation.UtilitiesDrawing;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

class DateGrid extends Grid {
    private static final long serialVersionUID = -1739132767978788929L;

    /**
     * Upper-bound lengths in milliseconds for each calendar unit, with a month taken as 31 days
     * and a year as 366 days; getModelTimeUnit also compares the engine's time unit against them.
     */
    public static final long MAX_SECOND = 1000;
    public static final long MAX_MINUTE = 60 * MAX_SECOND;
    public static final long MAX_HOUR = 60 * MAX_MINUTE;
    public static final long MAX_DAY = 24 * MAX_HOUR;
    public static final long MAX_MONTH = 31 * MAX_DAY;
    public static final long MAX_YEAR = 366 * MAX_DAY;

    private static final Step STEP_MILLISECOND = new Step(Calendar.MILLISECOND, 1);
    private static final Step STEP_SECOND = new Step(Calendar.SECOND, 1);
    private static final Step STEP_MINUTE = new Step(Calendar.MINUTE, 1);
    private static final Step STEP_HOUR_OF_DAY = new Step(Calendar.HOUR_OF_DAY, 1);
    private static final Step STEP_DAY_OF_MONTH = new Step(Calendar.DAY_OF_MONTH, 1);
    private static final Step STEP_MONTH = new Step(Calendar.MONTH, 1);
    private static final Step STEP_YEAR = new Step(Calendar.YEAR, 1);

    /**
     * Must stay sorted ascending by maxLengthInMillis, because Arrays.binarySearch with
     * Step.compareTo is used on it in validate and nextStep.
     */
    final static Step[] AVAILABLE_STEPS = new Step[]{
            STEP_MILLISECOND, new Step(Calendar.MILLISECOND, 5), new Step(Calendar.MILLISECOND, 10), new Step(Calendar.MILLISECOND, 50),
            new Step(Calendar.MILLISECOND, 100), new Step(Calendar.MILLISECOND, 500),

            STEP_SECOND, new Step(Calendar.SECOND, 5), new Step(Calendar.SECOND, 10), new Step(Calendar.SECOND, 15),
            new Step(Calendar.SECOND, 30),

            STEP_MINUTE, new Step(Calendar.MINUTE, 5), new Step(Calendar.MINUTE, 10), new Step(Calendar.MINUTE, 15),
            new Step(Calendar.MINUTE, 30),

            STEP_HOUR_OF_DAY, new Step(Calendar.HOUR_OF_DAY, 3), new Step(Calendar.HOUR_OF_DAY, 6), new Step(Calendar.HOUR_OF_DAY, 12),

            STEP_DAY_OF_MONTH, new Step(Calendar.DAY_OF_MONTH, 2), new Step(Calendar.DAY_OF_MONTH, 5),
            new Step(Calendar.DAY_OF_MONTH, 10), new Step(Calendar.DAY_OF_MONTH, 15),

            STEP_MONTH, new Step(Calendar.MONTH, 2), new Step(Calendar.MONTH, 3), new Step(Calendar.MONTH, 6),

            STEP_YEAR, new Step(Calendar.YEAR, 5)
    };

    private transient Presentable presentable;

    private final SimpleDateFormat formatter;
    /**
     * Scratch calendar used only by draw; it is not serialized, so readObject creates a new one.
     */
    private transient Calendar dateCalc = Calendar.getInstance(LanguageUtils.SYSTEM_LOCALE);//truly transient
    /**
     * Finest step whose ticks the date pattern can tell apart, from getMinFormattableStep;
     * validate never picks a smaller unit or a shorter step.
     */
    private final Step minFormattableStep;
    private long minInMillis;
    private long maxInMillis;
    private int nSteps;//only for labeling
    private Step step;

    private transient Date ideModelZeroDate;
    private transient long ideModelTimeUnits;

    DateGrid(Presentable presentable, int labelWidthMin, Font font, Color gridColor, Color labelColor, boolean paintLabels,
             String datePattern) {
        super(3, true, false, labelWidthMin, font, gridColor, labelColor, paintLabels);
        this.presentable = presentable;
        // Without a presentable there is no engine time unit to read, so one day is used.
        step = presentable != null ? getModelTimeUnit() : STEP_DAY_OF_MONTH;
        formatter = new SimpleDateFormat(datePattern, LanguageUtils.getLanguageLocale());
        minFormattableStep = getMinFormattableStep(datePattern);
        reset();
    }

    @Override
    synchronized void draw(Graphics2D g) {
        // min > max is the marker validate sets for an empty range, so nothing is drawn then.
        if (width <= 0 || height <= 0 || datamin >= datamax || min > max) return;
        prepareGraphics(g);
        final FontMetrics fontM = g.getFontMetrics();
        final int height = fontM.getAscent();
        dateCalc.setTimeInMillis(minInMillis);
        // Each label gets an equal share of the width, for example 400 px over 8 steps gives 50
        // px.
        final int stringWidthMax = nSteps > 0 ? width / nSteps : Integer.MAX_VALUE;
        while (dateCalc.getTimeInMillis() <= maxInMillis) {
            // Position of the tick between minInMillis and maxInMillis (0..1) is mapped linearly
            // onto min..max in model time, then normalized into datamin..datamax for drawGridLine.
            final double alpha = maxInMillis != minInMillis ?
                    (double) (dateCalc.getTimeInMillis() - minInMillis) / (maxInMillis - minInMillis) : 0;
            final double value01 = ((min + alpha * (max - min)) - datamin) / (datamax - datamin);
            String str = formatter.format(dateCalc.getTime());
            int strWidth;
            // Drops one trailing character at a time; stops at the empty string even if it still
            // does not fit.
            while ((strWidth = fontM.stringWidth(str)) > stringWidthMax && str.length() > 0) {
                // cut the label until it fits the available width
                str = str.substring(0, str.length() - 1);
            }
            drawGridLine(g, value01, str, strWidth, height);
            step.applyForward(dateCalc);
        }
    }

    @Override
    synchronized void reset() {
        super.reset();
        // Default range is model time 0..1; without a presentable the millis bounds are simply 0
        // and 1.
        min = 0;
        max = 1;
        minInMillis = presentable != null ? timeToDateInMillis(min) : 0L;
        maxInMillis = presentable != null ? timeToDateInMillis(max) : 1L;
        step = presentable != null ? getModelTimeUnit() : STEP_DAY_OF_MONTH;
        nSteps = 1;
    }

    @Override
    void validate() {
        // Both conversion paths need either an engine or an IDE zero date, so nothing can be
        // computed without one.
        if (presentable == null && ideModelZeroDate == null) {//early exit
            return;
        }
        final Calendar dateCalc = Calendar.getInstance(LanguageUtils.SYSTEM_LOCALE);
        long requiredMinInstant = timeToDateInMillis(datamin);
        long requiredMaxInstant = timeToDateInMillis(datamax);
        // A range that maps to a single instant gets max below min, which makes draw skip
        // painting.
        if (requiredMinInstant == requiredMaxInstant) {
            min = datamin;
            max = min - 1;
            return;
        }
        final Font labelFont = font;
        final Rectangle2D bounds = labelFont.getStringBounds(formatter.format(new Date(requiredMinInstant)),
                UtilitiesDrawing.fontRC.get());
        // Label width is rounded up to a multiple of 5 px plus a gap; for example a 42.3 px label
        // gives ceil(8.46)=9, 9*5+10=55 px, and a 500 px axis then allows max(500/55-1, 1)=8 bins.
        int labelWidth = (int) Math.ceil(bounds.getWidth() / 5) * 5 + 10;//+10 typical distance between labels
        final int maxNumberOfBins = Math.max(width / labelWidth - 1, 1);
        final double stepDouble = Math.ceil((double) (requiredMaxInstant - requiredMinInstant) / maxNumberOfBins);

        // The step must be long enough for the bins and for the pattern; for a 10-day range over 8
        // bins this is 108,000,000 ms (30 hours).
        final long minStepInMillis = Math.max((long) stepDouble, minFormattableStep.maxLengthInMillis());

        // Cannot be missing from AVAILABLE_STEPS, because getBestFittingStepUnit returns only the
        // shared STEP_ constants or minFormattableStep.
        Step stepUnit = getBestFittingStepUnit(requiredMinInstant, requiredMaxInstant);
        int i = Arrays.binarySearch(AVAILABLE_STEPS, stepUnit);
        if (i < 0) {
            throw new IllegalStateException();
        }

        // Example: the 10-day range starts at one day (86,400,000 ms), which is below 30 hours, so
        // nextStep moves up to two days.
        if (stepUnit.maxLengthInMillis() <= minStepInMillis) {
            // find higher multiplier
            while (stepUnit.maxLengthInMillis() < minStepInMillis) {
                stepUnit = nextStep(stepUnit);
            }
        } else {
            // choose lower unit
            while (i > 0 && AVAILABLE_STEPS[i - 1].maxLengthInMillis() >= minStepInMillis) {
                --i;
            }
            stepUnit = AVAILABLE_STEPS[i];
        }

        dateCalc.setTimeInMillis(requiredMinInstant);
        // The first tick is the data minimum floored to a step boundary and, if that falls before
        // the minimum, moved forward one step at a time; requiredMinInstant ends on the first tick
        // at or after the data minimum.
        stepUnit.applyFloor(dateCalc);
        while (dateCalc.getTimeInMillis() < requiredMinInstant) {
            stepUnit.applyForward(dateCalc);
            requiredMinInstant = dateCalc.getTimeInMillis();
        }

        int nSteps = 0;
        // Counts steps until the calendar reaches or passes the data maximum, then steps back once
        // if it overshot, so the last tick never lies past datamax.
        while (dateCalc.getTimeInMillis() < requiredMaxInstant) {
            stepUnit.applyForward(dateCalc);
            ++nSteps;
        }
        if (dateCalc.getTimeInMillis() > requiredMaxInstant) {
            stepUnit.applyBackward(dateCalc);
            --nSteps;
        }
        requiredMaxInstant = dateCalc.getTimeInMillis();

        step = stepUnit;

        minInMillis = requiredMinInstant;
        // The snapped bounds are converted back to model time, so min..max may be narrower than
        // datamin..datamax.
        min = dateInMillisToTime(minInMillis);

        maxInMillis = requiredMaxInstant;
        max = dateInMillisToTime(maxInMillis);

        this.nSteps = nSteps;
    }

    /**
     * Picks the unit from half the range: for a 10-day range half is 5 days, which is above a day
     * but not above 31 days, so the result is one day. The unit is raised to minFormattableStep
     * when it is finer than that.
     */
    private Step getBestFittingStepUnit(long requiredMinInstant, long requiredMaxInstant) {
        Step stepUnit;
        final long stepInMillis = (long) Math.ceil((requiredMaxInstant - requiredMinInstant) / 2.0);
        if (stepInMillis > MAX_YEAR) {
            stepUnit = STEP_YEAR;
        } else if (stepInMillis > MAX_MONTH) {
            stepUnit = STEP_MONTH;
        } else if (stepInMillis > MAX_DAY) {
            stepUnit = STEP_DAY_OF_MONTH;
        } else if (stepInMillis > MAX_HOUR) {
            stepUnit = STEP_HOUR_OF_DAY;
        } else if (stepInMillis > MAX_MINUTE) {
            stepUnit = STEP_MINUTE;
        } else if (stepInMillis > MAX_SECOND) {
            stepUnit = STEP_SECOND;
        } else {
            stepUnit = STEP_MILLISECOND;
        }
        if (stepUnit.compareTo(minFormattableStep) < 0) {
            stepUnit = minFormattableStep;
        }
        return stepUnit;
    }

    /**
     * Once a zero date is set, conversions use it and ideModelTimeUnits instead of the engine, and
     * validate runs even without a presentable.
     */
    void setIDEDrivenMode(Date modelZeroDate, long modelTimeUnits) {
        this.ideModelZeroDate = modelZeroDate;
        this.ideModelTimeUnits = modelTimeUnits;
        validate();// validate again if required
    }

    /**
     * Maps the time unit in milliseconds to a one-unit Step; a week becomes seven days, and any
     * other value falls back to one day (with an assertion when assertions are on).
     */
    private Step getModelTimeUnit() {
        final int stepUnit;
        int stepAmount = 1;
        long timeUnits = ideModelZeroDate == null ? presentable.getEngine().getTimeUnit() : ideModelTimeUnits;
        if (timeUnits == MAX_MINUTE) {
            stepUnit = Calendar.MINUTE;
        } else if (timeUnits == MAX_DAY) {
            stepUnit = Calendar.DAY_OF_MONTH;
        } else if (timeUnits == MAX_SECOND) {
            stepUnit = Calendar.SECOND;
        } else if (timeUnits == MAX_HOUR) {
            stepUnit = Calendar.HOUR_OF_DAY;
        } else if (timeUnits == 7 * MAX_DAY) {
            stepUnit = Calendar.DAY_OF_MONTH;
            stepAmount = 7;
        } else if (timeUnits == 1L) {
            stepUnit = Calendar.MILLISECOND;
        } else {
            assert false;
            stepUnit = Calendar.DAY_OF_MONTH;
        }
        return new Step(stepUnit, stepAmount);
    }

    /**
     * Needs a non-null presentable whenever no IDE zero date is set.
     */
    private long timeToDateInMillis(double time) {
        return ideModelZeroDate == null ? presentable.getEngine().timeToDate(time).getTime() :
                Utils.timeToDate(time, ideModelZeroDate, ideModelTimeUnits).getTime();
    }

    private double dateInMillisToTime(long date) {
        final Date d = new Date(date);
        return ideModelZeroDate == null ? presentable.getEngine().dateToTime(d) :
                Utils.dateToTime(d, ideModelZeroDate, ideModelTimeUnits);
    }

    private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
        s.defaultReadObject();
        dateCalc = Calendar.getInstance(LanguageUtils.SYSTEM_LOCALE);
    }

    /**
     * Restores the transient presentable after deserialization; any other owner type leaves it
     * unchanged.
     */
    void restoreOwner(Object owner) {
        if (owner instanceof Presentable) {
            this.presentable = (Presentable) owner;
        }
    }

    /**
     * Checks pattern letters from the finest unit to the coarsest, so the finest letter present
     * decides; for example "dd.MM.yyyy" has no S, s, m or hour letter but has d, giving one day.
     */
    private static Step getMinFormattableStep(String datePattern) {
        final Step minFormattableStep;
        if (datePattern.indexOf('S') >= 0) {
            minFormattableStep = STEP_MILLISECOND;
        } else if (datePattern.indexOf('s') >= 0) {
            minFormattableStep = STEP_SECOND;
        } else if (datePattern.indexOf('m') >= 0) {
            minFormattableStep = STEP_MINUTE;
        } else if (datePattern.indexOf('H') >= 0 || datePattern.indexOf('k') >= 0 || datePattern.indexOf('K') >= 0 ||
                datePattern.indexOf('h') >= 0 || datePattern.indexOf('a') >= 0) {
            minFormattableStep = STEP_HOUR_OF_DAY;
        } else if (datePattern.indexOf('d') >= 0 || datePattern.indexOf('D') >= 0 || datePattern.indexOf('F') >= 0 ||
                datePattern.indexOf('E') >= 0) {
            minFormattableStep = STEP_DAY_OF_MONTH;
        } else if (datePattern.indexOf('M') >= 0 || datePattern.indexOf('w') >= 0 || datePattern.indexOf('W') >= 0) {
            minFormattableStep = STEP_MONTH;
        } else {
            minFormattableStep = STEP_YEAR;
        }
        return minFormattableStep;
    }

    /**
     * Returns the next longer entry of AVAILABLE_STEPS, or the insertion point when the step is
     * not listed. Beyond the last entry, year steps keep growing and any other unit throws.
     */
    static Step nextStep(Step stepUnit) {
        int i = Arrays.binarySearch(AVAILABLE_STEPS, stepUnit);
        if (i < 0) {// stepUnit not found in AVAILABLE_STEPS
            i = -i - 1;
        } else {
            ++i;
        }
        // stepUnit is highest in AVAILABLE_STEPS
        if (i == AVAILABLE_STEPS.length) {
            if (stepUnit.stepUnit == Calendar.YEAR) {
                final double v = Math.log10(stepUnit.stepAmount);
                // Year amounts that are powers of ten are multiplied by 5 and others by 2, giving
                // 5, 10, 50, 100, 500 and so on.
                long stepAmount = Math.abs(v - Math.round(v)) < 0.001d ?
                        stepUnit.stepAmount * 5L : stepUnit.stepAmount * 2L;
                // Stops before the amount overflows the int field or before amount times MAX_YEAR
                // overflows a long in maxLengthInMillis.
                if (stepAmount > Integer.MAX_VALUE || stepAmount > Long.MAX_VALUE / MAX_YEAR) {
                    throw new IllegalStateException(
                            new ObfuscatedString(new long[]{6672234715109625880L, -6619626301246004345L,
                                    -4699467568435296525L, -4442563690160351833L, 2585766085625358769L,
                                    7883115222946838234L, -1819812762992033018L, 5050349300684483560L,
                                    8065644596931058153L, 6799555184038610493L, 7394876704822820695L}).toString());
                }
                return new Step(Calendar.YEAR, (int) stepAmount);
            } else {
                throw new IllegalStateException(
                        new ObfuscatedString(new long[]{-7151412723557080228L, -229865013221464029L,
                                8306739486443895355L, -27259339075969750L, -9181763557972076044L,
                                -3011478616506471058L, 8800027237569870979L, -7869524621521271210L,
                                -3157698990307061584L, 7925524658580201171L, 1735374418878145976L,
                                4345189885124556993L, 2285167754573260883L, -5047543214862311643L}).toString());
            }
        }
        return AVAILABLE_STEPS[i];
    }

    /**
     * A calendar field plus an amount; ordering goes by maxLengthInMillis alone, so steps of
     * different units with equal lengths compare as 0 while equals still tells them apart.
     */
    static class Step implements Comparable<Step>, Serializable {
        private static final long serialVersionUID = -1813737683392564175L;

        private final int stepUnit;
        private final int stepAmount;

        /**
         * Index-to-constant table for months; getMonthNumber is its inverse and lets applyFloor do
         * arithmetic on months.
         */
        private static int[] MONTHS = new int[]{Calendar.JANUARY, Calendar.FEBRUARY, Calendar.MARCH, Calendar.APRIL,
                Calendar.MAY, Calendar.JUNE, Calendar.JULY, Calendar.AUGUST, Calendar.SEPTEMBER, Calendar.OCTOBER,
                Calendar.NOVEMBER, Calendar.DECEMBER};

        Step(int stepUnit, int stepAmount) {
            this.stepUnit = stepUnit;
            this.stepAmount = stepAmount;
        }

        long maxLengthInMillis() {
            final long ms;
            switch (stepUnit) {
                case Calendar.MILLISECOND:
                    ms = 1l;
                    break;
                case Calendar.SECOND:
                    ms = MAX_SECOND;
                    break;
                case Calendar.MINUTE:
                    ms = MAX_MINUTE;
                    break;
                case Calendar.HOUR_OF_DAY:
                    ms = MAX_HOUR;
                    break;
                case Calendar.DAY_OF_MONTH:
                    ms = MAX_DAY;
                    break;
                case Calendar.MONTH:
                    ms = MAX_MONTH;
                    break;
                case Calendar.YEAR:
                    ms = MAX_YEAR;
                    break;
                default:
                    ms = 1;
            }
            // Multiplied as long, so a 5-year step gives 5 * 31,622,400,000 ms without int
            // overflow.
            return stepAmount * ms;
        }

        void applyForward(Calendar c) {
            c.add(stepUnit, stepAmount);
        }

        void applyBackward(Calendar dc) {
            dc.add(stepUnit, -stepAmount);
        }

        /**
         * Clears every field finer than the unit, then rounds the unit's own field down to a
         * multiple of stepAmount; for example hour 14 with a 3-hour step becomes 12, and June with
         * a 3-month step becomes April (index 5 floors to 3).
         */
        void applyFloor(Calendar c) {
            dropInsufficientFields(c);
            switch (stepUnit) {
                case Calendar.YEAR:
                    c.set(Calendar.YEAR, floor(c.get(Calendar.YEAR)));
                    break;
                case Calendar.MONTH:
                    c.set(Calendar.MONTH, MONTHS[floor(getMonthNumber(c.get(Calendar.MONTH)))]);
                    break;
                case Calendar.DAY_OF_MONTH:
                    // Days start at 1, so the value is shifted to 0-based before flooring: day 17
                    // with a 5-day step gives floor(16)=15, then 16.
                    c.set(Calendar.DAY_OF_MONTH, floor(c.get(Calendar.DAY_OF_MONTH) - 1) + 1);
                    break;
                case Calendar.HOUR_OF_DAY:
                    c.set(Calendar.HOUR_OF_DAY, floor(c.get(Calendar.HOUR_OF_DAY)));
                    break;
                case Calendar.MINUTE:
                    c.set(Calendar.MINUTE, floor(c.get(Calendar.MINUTE)));
                    break;
                case Calendar.SECOND:
                    c.set(Calendar.SECOND, floor(c.get(Calendar.SECOND)));
                    break;
                case Calendar.MILLISECOND:
                    c.set(Calendar.MILLISECOND, floor(c.get(Calendar.MILLISECOND)));
                    break;
            }
        }

        private int floor(int v) {
            // Math.floor on a double keeps rounding downward for negative values, where integer
            // division would round toward zero.
            return (int) Math.floor(((double) v) / stepAmount) * stepAmount;
        }

        private void dropInsufficientFields(Calendar c) {
            // cases fall through to reset every field finer than the step unit
            switch (stepUnit) {
                case Calendar.YEAR:
                    c.set(Calendar.MONTH, Calendar.JANUARY);
                case Calendar.MONTH:
                    c.set(Calendar.DAY_OF_MONTH, 1);
                case Calendar.DAY_OF_MONTH:
                    c.set(Calendar.HOUR_OF_DAY, 0);
                case Calendar.HOUR_OF_DAY:
                    c.set(Calendar.MINUTE, 0);
                case Calendar.MINUTE:
                    c.set(Calendar.SECOND, 0);
                case Calendar.SECOND:
                    c.set(Calendar.MILLISECOND, 0);
            }
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + stepAmount;
            result = prime * result + stepUnit;
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            final Step other = (Step) obj;
            if (stepAmount != other.stepAmount)
                return false;
            if (stepUnit != other.stepUnit)
                return false;
            return true;
        }

        @Override
        public int compareTo(Step step) {
            return Double.compare(maxLengthInMillis(), step.maxLengthInMillis());
        }

        private static int getMonthNumber(int month) {
            switch (month) {
                case Calendar.JANUARY:
                    return 0;
                case Calendar.FEBRUARY:
                    return 1;
                case Calendar.MARCH:
                    return 2;
                case Calendar.APRIL:
                    return 3;
                case Calendar.MAY:
                    return 4;
                case Calendar.JUNE:
                    return 5;
                case Calendar.JULY:
                    return 6;
                case Calendar.AUGUST:
                    return 7;
                case Calendar.SEPTEMBER:
                    return 8;
                case Calendar.OCTOBER:
                    return 9;
                case Calendar.NOVEMBER:
                    return 10;
                case Calendar.DECEMBER:
                    return 11;
            }
            throw new IllegalStateException(String.format(
                    new ObfuscatedString(new long[]{5118395309832165223L, 2671790527462596743L, -2732845250748361484L, -3976458166367511670L}).toString(), //$NON-NLS-1$
                    month));
        }

        /**
         * Replaces a deserialized step with the equal shared instance from AVAILABLE_STEPS when
         * there is one, and keeps this object otherwise.
         */
        protected Object readResolve() throws ObjectStreamException {
            for (Step step : AVAILABLE_STEPS)
                if (step.equals(this)) return step;
            return this;
        }
    }
}
