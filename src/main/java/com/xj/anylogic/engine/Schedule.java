package com.xj.anylogic.engine;

import com.xj.anylogic.engine.internal.Child;
import com.xj.anylogic.engine.internal.LanguageUtils;
import com.xj.anylogic.engine.internal.Messages;
import com.xj.anylogic.engine.internal.Utils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Assists in automation of changes to data series which have a length of time
 * (for example, parameters over time).
 *
 * @param <V>
 *            Type of elementary blocks — an object which is moved between
 *            intervals.
 */
public class Schedule < V extends Serializable > implements Serializable, Child {

    private transient Utilities owner;
    private boolean calendarType;
    private long period;
    private long timeUnitInMillis;
    private int calendarTimeUnit;
    private int periodInTimeUnits;
    private long baseSnapTo;
    private final int firstDOW;
    private long intMillisArgs[];
    private Object intMillisValues[];

    private long exceptionStarts[];
    private long exceptionEnds[];
    private boolean joinFirstLastAnnualExceptions = false;
    private Object exceptionValues[];
    private int notAnnualExceptionsCount;

    private Calculator calculatorSingle;
    private transient CalculatorPallel calculatorParallel;
    private static final long serialVersionUID = 8265392098248102883L;

    //annual exceptions are set with the following year in mind:
    private static final int ANNUAL_EXCEPTION_YEAR;
    private static final long ANNUAL_EXCEPTION_MIN;
    private static final long ANNUAL_EXCEPTION_MAX;
    /**
     * Annual exceptions are stored as dates in the fixed year 2008, a leap year, so 29 February
     * fits. MIN and MAX bound that year in the system locale's calendar.
     */
    static
    {
        ANNUAL_EXCEPTION_YEAR = 2008;
        Calendar c = Calendar.getInstance(LanguageUtils.SYSTEM_LOCALE);
        c.set(ANNUAL_EXCEPTION_YEAR, Calendar.JANUARY, 1, 0, 0, 0);
        c.set(Calendar.MILLISECOND, 0);
        ANNUAL_EXCEPTION_MIN = c.getTimeInMillis();
        c.set(Calendar.YEAR, ANNUAL_EXCEPTION_YEAR + 1);
        ANNUAL_EXCEPTION_MAX = c.getTimeInMillis();
    }

    /**
     * Creates the schedule.
     * 
     * @param owner
     *            owner {@link Utilities}
     * @param calendarType
     *            true — calendar-specific, that is the period is associated
     *            with the calendar; otherwise — it is a numeric
     * @param firstDOW
     *            first day of the week, used only for calendar-specific
     *            schedules with weeks as time units.
     * @param period
     *            schedule period in milliseconds; it must be a positive
     *            multiple of the time unit length.
     * @param timeUnitMillis
     *            time unit length, in milliseconds
     * @param snapTo
     *            time near which the schedule is aligned; if null, the date of
     *            model time 0 is used for calendar-specific schedules and 0
     *            otherwise.
     * @param defaultValue
     *            value used between the given intervals, or the only value if
     *            there are no ordinary intervals or events.
     * @param intMillisArgs
     *            interval beginnings or event moments, in milliseconds; the
     *            last entries are exceptions if annualExceptionFlags is given.
     * @param intMillisArgsLimits
     *            optional: the ends of the intervals; null if only events are
     *            specified.
     * @param intMillisValues
     *            values obtained on each interval (or at each event).
     * @param mergeEqual
     *            true if a sequence with the same values which follow each
     *            other should be merged.
     * @param annualExceptionFlags
     *            flags for each exception (the last entries of the argument
     *            arrays), true if the exception is repeated annually; or null
     *            if there are no exceptions.
     * @param singleThreaded
     *            true to use a single calculator; false to use a separate
     *            calculator for each thread.
     */
    public Schedule(Utilities owner, boolean calendarType, int firstDOW,
            long period, long timeUnitMillis, Long snapTo, V defaultValue,
            long intMillisArgs[], long intMillisArgsLimits[],
            Object[] intMillisValues, boolean mergeEqual,
            boolean annualExceptionFlags[], boolean singleThreaded) {
        this.owner = owner;
        // firstDOW matters only for calendar schedules counted in weeks (604,800,000 ms = 7 days).
        // Any other combination uses the locale default.
        if (!calendarType || timeUnitMillis != 604800000L) {
            firstDOW = Calendar.getInstance(LanguageUtils.SYSTEM_LOCALE).getFirstDayOfWeek();
        }
        this.firstDOW = firstDOW;
        setIntervals(calendarType, period,
                timeUnitMillis, snapTo, defaultValue,
                intMillisArgs, intMillisArgsLimits,
                intMillisValues, mergeEqual, annualExceptionFlags);
        // Exactly one calculator field is non-null. getCalculator and readObject rely on this.
        if( singleThreaded )
            calculatorSingle = new Calculator();
        else
            calculatorParallel = new CalculatorPallel();
    }


    private Calendar createCalendar() {
        Calendar c = Calendar.getInstance(LanguageUtils.SYSTEM_LOCALE);
        c.setFirstDayOfWeek(firstDOW);
        return c;
    }

    private Calculator getCalculator() {
        return calculatorSingle != null ? calculatorSingle : calculatorParallel.get();
    }

    private void setIntervals(boolean calendarType, long period,
            long timeUnitInMillis, Long snapTo, V defaultValue,
            long intMillisArgs[], long intMillisArgsLimits[],
            Object intMillisValues[], boolean mergeEqual,
            boolean annualExceptionFlags[]
    ) {
        this.calendarType = calendarType;
        this.period = period;
        if( calendarType ) {
            setCalendarTimeUnits(timeUnitInMillis);
        }
        this.timeUnitInMillis = timeUnitInMillis;
        // The period must be a whole positive number of time units. For example, 3 days =
        // 259,200,000 ms with daily units gives periodInTimeUnits = 3.
        if (period <= 0 || period % timeUnitInMillis != 0) {
            throw new RuntimeException(String.format(
                    com.xj.anylogic.engine.internal.Messages.Schedule_errInvalidPeriod,
                    period, formatIntMillisArg(period), timeUnitInMillis,
                    formatTimeUnits(timeUnitInMillis) ) );
        }
        periodInTimeUnits = (int) (period / timeUnitInMillis);

        // Without snapTo, a calendar schedule aligns to the date of model time 0. A numeric one
        // aligns to millis 0, which convertSnapTo maps through timeToDateInMillis.
        if( snapTo == null )
            snapTo = calendarType ? engine().timeToDateInMillis(0.0) : 0L;
        baseSnapTo = convertSnapTo(snapTo, calendarType, period,
                timeUnitInMillis);
        buildSchedule(defaultValue, intMillisArgs, intMillisArgsLimits,
                    intMillisValues, mergeEqual, annualExceptionFlags);
    }

    /**
     * Number of milliseconds in a single time unit of the schedule.
     * 
     * @return number of milliseconds
     */
    public long getTimeUnits() {
        return timeUnitInMillis;
    }

    /**
     * Returns time in model units till the next event after the current time.
     * 
     * @see #getTimeoutToNextValue(double)
     */
    public double getTimeoutToNextValue() {
        return getTimeOfNextValue() - engine().time();
    }

    /**
     * Returns the time in model units from the given time until the next
     * event that occurs after it.
     * 
     * @see #getTimeOfNextValue(double)
     * @param t
     *            reference point in time (in model units)
     */
    public double getTimeoutToNextValue(double t) {
        return getTimeOfNextValue(t) - t;
    }

    /**
     * Returns the relative time [model units] to the beginning of the next
     * interval from the specified date.
     * 
     * @see #getTimeoutToNextValue(double)
     * @param date
     *            reference point in time
     * @return a relative time, or {@code Double.NaN} if the date is
     *         {@code null}.
     */
    public double getTimeoutToNextValue(Date date) {
        if (date == null)
            return Double.NaN;
        return getTimeOfNextValue(date) - engine().dateToTime(date);
    }

    /**
     * Gets the beginning of the next interval in model units.
     * 
     * @see #getDateOfNextValue()
     */
    public double getTimeOfNextValue() {
        return getTimeOfNextValue(engine().time());
    }

    /**
     * The beginning of the next interval in model units after the specified
     * time.
     * 
     * @see #getTimeOfNextValue()
     * @param t
     *            time (in model units).
     * @return time of beginning of next interval.
     */
    public double getTimeOfNextValue(double t) {
        if ( !Double.isInfinite(t) && !Double.isNaN(t))
            return getTimeOfNextValue(engine().timeToDateInMillis(t));
        return Double.NaN;
    }

    /**
     * The beginning of the next interval after the specified date.
     * 
     * @see #getTimeOfNextValue()
     * @param date
     *            the reference point in time.
     * @return time of beginning of next interval.
     */
    public double getTimeOfNextValue(Date date) {
        if (date == null)
            return Double.NaN;
        return getTimeOfNextValue(date.getTime());
    }

    /**
     * Obtains the date of the beginning of the next interval in the model
     * time.
     * 
     * @see #getTimeoutToNextValue()
     */
    public Date getDateOfNextValue() {
        return getDateOfNextValue(engine().time());
    }

    /**
     * The date of the beginning of the next interval after the specified
     * time.
     * 
     * @see #getDateOfNextValue()
     * @param t
     *            time (in model units).
     * @return date of beginning of next interval.
     */
    public Date getDateOfNextValue(double t) {
        if ( !Double.isInfinite(t) && !Double.isNaN(t))
            return getDateOfNextValue(engine().timeToDateInMillis(t));
        return null;
    }

    /**
     * The beginning of the next interval after the specified date.
     * 
     * @see #getDateOfNextValue()
     * @param date
     *            the reference point in time.
     * @return date of beginning of next interval.
     */
    public Date getDateOfNextValue(Date date) {
        if (date == null)
            return null;
        return getDateOfNextValue(date.getTime());
    }

    /**
     * The value defined on the next interval.
     * 
     * @see #getNextValue(double)
     * @see #getTimeOfNextValue()
     */
    public V getNextValue() {
        return getNextValue(engine().time());
    }

    /**
     * The value defined on the next interval in model units after the specified
     * time.
     * 
     * @see #getNextValue()
     * @see #getTimeOfNextValue(double)
     * @param t
     *            time (in model units).
     * @return value,  or {@code null} if the time is {@link Double#NaN} or
     *         {@link Double#POSITIVE_INFINITY} or {@link Double#NEGATIVE_INFINITY}.
     */
    public V getNextValue(double t) {
        if ( !Double.isInfinite(t) && !Double.isNaN(t))
            return getNextValue(engine().timeToDateInMillis(t));
        return null;
    }

    /**
     * The value defined on the next interval after the specified date.
     * 
     * @see #getNextValue()
     * @see #getTimeOfNextValue(Date)
     * @param date
     *            time.
     * @return value, or {@code null} if the date is {@code null}.
     */
    public V getNextValue(Date date) {
        if (date == null)
            return null;
        return getNextValue(date.getTime());
    }

    /**
     * Obtains the beginning of the current interval (in model units).
     * 
     * @see #getDateOfValue(double)
     */
    public double getTimeOfValue() {
        return getTimeOfValue(engine().time());
    }

    /**
     * The beginning of the current interval, relative to the specified model
     * time.
     * 
     * @see #getTimeOfValue()
     * @param t
     *            time (in model units).
     * @return time of beginning of the current slot.
     */
    public double getTimeOfValue(double t) {
        if ( !Double.isInfinite(t) && !Double.isNaN(t))
            return getTimeOfValue(engine().timeToDateInMillis(t));
        return Double.NaN;
    }

    /**
     * The beginning of the current interval according to the specified date.
     * 
     * @see #getTimeOfValue()
     * @param date
     *            the reference point in time.
     * @return time of beginning of the current slot.
     */
    public double getTimeOfValue(Date date) {
        if (date == null)
            return Double.NaN;
        return getTimeOfValue(date.getTime());
    }

    /**
     * Obtains the date of the beginning of the current interval, in the model
     * time.
     */
    public Date getDateOfValue() {
        return getDateOfValue(engine().time());
    }

    /**
     * Returns the date of the beginning of the interval containing the
     * specified model time.
     */
    public Date getDateOfValue(double t) {
        if ( !Double.isInfinite(t) && !Double.isNaN(t))
            return getDateOfValue(engine().timeToDateInMillis(t));
        return null;
    }

    /**
     * Returns the date of the beginning of the interval at which the specified
     * date occurs.
     */
    public Date getDateOfValue(Date date) {
        if (date == null)
            return null;
        return getDateOfValue(date.getTime());
    }

    /**
     * Returns the value which is defined on the current interval for the model
     * time.
     */
    public V getValue() {
        return getValue(engine().time());
    }

    /**
     * Returns the value which is defined on the current interval for the given
     * time.
     */
    public V getValue(double t) {
        if ( !Double.isInfinite(t) && !Double.isNaN(t))
            return getValue(engine().timeToDateInMillis(t));
        return null;
    }

    /**
     * Returns the value which is defined on the current interval for the given
     * date.
     */
    public V getValue(Date date) {
        if (date == null)
            return null;
        return getValue(date.getTime());
    }

    @Override
    public String toString() {
        Date lastDate = getDateOfValue();
        Date nextDate = getDateOfNextValue();
        String str = String.format(
                com.xj.anylogic.engine.internal.Messages.Schedule_toString1, periodInTimeUnits,
                formatTimeUnits(timeUnitInMillis), formatValue(getValue()),
                getTimeOfValue(), lastDate != null ? Utilities
                        .formatDayOfWeek(Utilities.getDayOfWeek(lastDate),
                                false) : "-", lastDate != null ? Utilities
                        .format(lastDate) : "-", nextDate != null ? formatValue(getNextValue()) : "-" );
        if( nextDate != null ) {
            str += String.format(
                    com.xj.anylogic.engine.internal.Messages.Schedule_toString2, getTimeoutToNextValue(),
                    Utilities.formatDayOfWeek(Utilities.getDayOfWeek(nextDate), false),
                    Utilities.format(nextDate));
        }
        return str;
    }

    static String formatValue(Object value) {
        if (value instanceof Boolean) {
            return ((Boolean )value).booleanValue() ? com.xj.anylogic.engine.internal.Messages.Schedule_on : com.xj.anylogic.engine.internal.Messages.Schedule_off;
        } else if (value instanceof Double) {
            return Utilities.format(((Double) value).doubleValue());
        } else if (value instanceof Integer) {
            return Utilities.format(((Integer) value).intValue());
        } else {
            return String.valueOf(value);
        }
    }

    /**
     * Calendar schedules accept only weeks and days, because those are the only units stepped with
     * Calendar.add.
     */
    private void setCalendarTimeUnits(long timeUnits) {
        if( timeUnits == 604800000L ) {
            calendarTimeUnit = Calendar.WEEK_OF_YEAR;
        } else if( timeUnits == 86400000L ) {
            calendarTimeUnit = Calendar.DAY_OF_MONTH;
        } else {
            throw new RuntimeException( String.format(
                    com.xj.anylogic.engine.internal.Messages.Schedule_errInvalidTimeUnits, timeUnits, formatTimeUnits(timeUnits) ) );
        }
    }

    /**
     * Converts snapTo (point in time used for "committing" numeric portion of
     * intervals) to "aligned" snapTo: the beginning of the first week/day in
     * the period (taking into consideration the first day of the week).
     * 
     * @param time
     *            original snapTo time
     * @param calendarType
     *            calendar-specific schedules are aligned differently.
     * @param period
     *            schedule's period (in millis).
     * @param timeUnits
     *            time units (in millis).
     * @return "aligned" snapTo to be used for "committing" numeric portion of
     *         time and generating schedule values.
     */
    private long convertSnapTo(long time, boolean calendarType, long period,
            long timeUnits) {
        long baseSnapTo;
        if( calendarType ) {
            Calendar c = createCalendar();
            c.setTimeInMillis(time);
            Utils.dropTime(c);
            if( timeUnits == 604800000L ) {
                c.set(Calendar.DAY_OF_WEEK, firstDOW);
            } else if( timeUnits != 86400000L ) {
                throw new RuntimeException( String.format(
                    com.xj.anylogic.engine.internal.Messages.Schedule_errInvalidTimeUnits,
                    timeUnitInMillis, formatTimeUnits(timeUnitInMillis) ) );
            }
            baseSnapTo = c.getTimeInMillis();
        } else {
            // numeric: round down to snapTo = converted(start of time unit)
            baseSnapTo = time - (time % timeUnits);
            baseSnapTo = engine().timeToDateInMillis((double) baseSnapTo / engine().getTimeUnit());
        }
        return baseSnapTo;
    }

    /**
     * The trailing annualExceptionFlags.length entries of the argument arrays are exceptions and
     * the rest are ordinary. intMillisArgsLimits may cover all entries or only the exceptions.
     * Exceptions are built after the ordinary intervals, which must be set first.
     */
    private void buildSchedule(V defaultValue, long intMillisArgs[],
            long intMillisArgsLimits[], Object intMillisValues[],
            boolean mergeEqual,
            boolean annualExceptionFlags[]) {
        final int annualExceptionsCount = annualExceptionFlags != null ? annualExceptionFlags.length : 0;
        // Accepted limits lengths: null, equal to all arguments, or equal to the exception count
        // only.
        if (intMillisArgs == null
                || intMillisValues == null
                || (intMillisArgsLimits != null
                    && intMillisArgsLimits.length != intMillisArgs.length
                    && (annualExceptionsCount == 0 || intMillisArgsLimits.length != annualExceptionsCount))
                || (intMillisArgs.length != intMillisValues.length)
                || (annualExceptionsCount > intMillisArgs.length)) {
            throw new IllegalArgumentException(
                    String.format( Messages.Schedule_errArraysDontMatch,
                    intMillisArgs != null ? intMillisArgs.length : "<null>",
                    intMillisArgsLimits != null ? intMillisArgsLimits.length : "<null>",
                    intMillisValues != null ? intMillisValues.length : "<null>",
                    annualExceptionFlags != null ? annualExceptionFlags.length : "<null>" ) );
        }
        // First create all non-exception intervals flat:
        final int notAnnualExceptionsCount = intMillisArgs.length - annualExceptionsCount;
        // Limits longer than the exception list mean ordinary entries are intervals. Otherwise
        // they are events. With no ordinary entries, a null intMillisArgs marks a constant
        // schedule holding the default value.
        if (intMillisArgsLimits != null && intMillisArgsLimits.length > annualExceptionsCount)
            buildIntervals(defaultValue, intMillisArgs, intMillisArgsLimits,
                    intMillisValues, notAnnualExceptionsCount, mergeEqual);
        else if( intMillisArgs.length == annualExceptionsCount) {
            this.intMillisArgs = null;
            this.intMillisValues = new Object[] { defaultValue };
        } else
            buildEvents(intMillisArgs, intMillisValues,
                    notAnnualExceptionsCount, mergeEqual);
        // Then create annual exceptions and exclude them from flat intervals:
        if (annualExceptionsCount > 0)
            buildExceptions(intMillisArgs, intMillisArgsLimits,
                    intMillisValues, annualExceptionFlags);
        else {
            this.notAnnualExceptionsCount = 0;
            this.exceptionStarts = this.exceptionEnds = new long[0];
            this.exceptionValues = new Object[0];
        }
    }

    /**
     * Turns start/end pairs in [0, period] into a sorted list of change points covering one
     * period. Gaps get defaultValue. An end of 0 with a nonzero start means up to the period end.
     * An end before the start wraps around the period, and its head [0, end) is added as a
     * separate interval.
     */
    private void buildIntervals(V defaultValue, long intMillisArgs[],
            long intEnds[], Object intVals[],
            int intervalsLength,
            boolean mergeEqual) {
        List< Interval > l = new ArrayList< Interval >(intervalsLength);
        final boolean noMerge = !mergeEqual;
        long iStart;
        long iEnd;
        // Tracks whether the last processed interval wrapped, so its head starts at 0. In that
        // case the leading default-value gap is dropped below, because the head already covers the
        // period start.
        boolean last_0_to_something_interval = false;
        for (int i = 0; i < intervalsLength; ++i) {
            iStart = intMillisArgs[i];
            iEnd = intEnds[i];
            if (iStart < 0 || iEnd < 0)
                throw new RuntimeException(String.format(
                        com.xj.anylogic.engine.internal.Messages.Schedule_errNegativeStartEnd,
                        iStart, iEnd));
            if (iStart >= period || iEnd > period)
                throw new RuntimeException(String.format(
                        com.xj.anylogic.engine.internal.Messages.Schedule_errStartEndOutOfPeriod,
                        iStart, formatIntMillisArg(iStart), iEnd,
                        formatIntMillisArg(iEnd)) );
            if (iStart != 0 && iEnd == 0)
                iEnd = period;
            if (iStart == 0 || iEnd == period)
                last_0_to_something_interval = false;
            if (iEnd < iStart) {
                addInterval(l, new Interval(0, iEnd, intVals[i]), noMerge);
                last_0_to_something_interval = true;
                iEnd = period;
            }
            addInterval( l, new Interval(iStart, iEnd, intVals[i]), noMerge);
        }
        /*
         * at this point 'l' contains start and end of all intervals that are
         * not equal to default value. We should find what is the value between
         * the end of one interval and start of the next in order to form the
         * list of elementary periods. This list will consist of start times,
         * and corresponding values.
         */
        List< Long > starts = new ArrayList< Long >();
        List< Object > values = new ArrayList< Object >();
        for( int iInterval = 0; iInterval < l.size(); ++iInterval ) {
            Interval currentInterval = l.get(iInterval);
            if( currentInterval.start != currentInterval.end ) {
                starts.add(currentInterval.start);
                values.add(currentInterval.value);
            }
            long nextStart;
            if( iInterval + 1 < l.size() )
                nextStart = l.get(iInterval + 1).start;
            else
                nextStart = l.get(0).start + period;
            if( currentInterval.end != nextStart ) {
                starts.add(currentInterval.end);
                values.add(defaultValue);
            }
        }
        if( last_0_to_something_interval ) {
            starts.remove(0);
            values.remove(0);
        } else if( !starts.isEmpty() &&
                starts.get(starts.size()-1).longValue() == period ) {
            starts.add(0, starts.remove(starts.size()-1) - period);
            values.add(0, values.remove(starts.size()-1));
        }
        // finally set output:
        intMillisArgs = new long[starts.size()];
        for( int i = 0; i < intMillisArgs.length; ++i )
            intMillisArgs[i] = starts.get(i).longValue();
        this.intMillisArgs = intMillisArgs;
        intMillisValues = values.toArray();
        this.intMillisValues = intMillisValues;
    }

    /**
     * For calendar schedules the offset is shown as days (or weeks and days) plus hh:mm. For
     * example, 90,000,000 ms gives 1 day 01:00. Numeric offsets are shown in whole time units.
     */
    private String formatIntMillisArg(long argument) {
        if (calendarType) {
            long min = argument / 60000L;
            int minutes = (int) (min % 60);
            long hr = min / 60;
            int hours = (int) (hr % 24);
            long day = hr / 24;
            if (timeUnitInMillis != 604800000L) {
                int days = (int) day;
                StringBuilder sb = new StringBuilder();
                sb.append(days).append(
                            com.xj.anylogic.engine.internal.Messages.Schedule_day_)
                            .append(hours < 10 ? "0" : "").append(hours)
                            .append( ':').append(minutes < 10 ? "0" : "")
                            .append(minutes);
                return sb.toString();
            } else {
                int days = (int) (day % 7);
                int weeks = (int) (day / 7);
                StringBuilder sb = new StringBuilder();
                sb.append(weeks).append(
                            com.xj.anylogic.engine.internal.Messages.Schedule_week_).append(days).append(
                            com.xj.anylogic.engine.internal.Messages.Schedule_day_).append(hours < 10 ? "0" : "")
                            .append(hours).append( ':').append(minutes < 10 ? "0" : "")
                            .append(minutes);
                return sb.toString();
            }
        } else {
            return (argument / timeUnitInMillis) + " "
                    + formatTimeUnits(timeUnitInMillis);
        }

    }

    private static String formatTimeUnits(long intMillisInTimeUnits) {
        if( intMillisInTimeUnits == 3600000L )
            return com.xj.anylogic.engine.internal.Messages.Schedule_hours;
        if (intMillisInTimeUnits == 86400000L)
            return com.xj.anylogic.engine.internal.Messages.Schedule_days;
        if (intMillisInTimeUnits == 60000L)
            return com.xj.anylogic.engine.internal.Messages.Schedule_minutes;
        if (intMillisInTimeUnits == 604800000L)
            return com.xj.anylogic.engine.internal.Messages.Schedule_weeks;
        if (intMillisInTimeUnits == 1000L)
            return com.xj.anylogic.engine.internal.Messages.Schedule_seconds;
        if (intMillisInTimeUnits == 1L)
            return com.xj.anylogic.engine.internal.Messages.Schedule_milliseconds;
        return com.xj.anylogic.engine.internal.Messages.Schedule_timeUnits;
    }

    /**
     * Events hold no duration: each value holds from its moment until the next event. Moments are
     * reduced modulo period and sorted. Events at the same moment, or repeating the previous value
     * when mergeEqual is set, are dropped. This needs at least one event; otherwise l.get fails on
     * an empty list.
     */
    private void buildEvents(long intMillisArgs[], Object intMillisValues[],
            int len, boolean mergeEqual) {
        List<Interval> l = new ArrayList< Interval >(len);
        for( int i = 0; i < len; ++i ) {
            long start = intMillisArgs[i];
            if( start < 0 )
                throw new RuntimeException(String.format(
                        com.xj.anylogic.engine.internal.Messages.Schedule_errNegativeStart, start));
            // end is unused for events; 0 is only a placeholder.
            l.add(new Interval((start % period), 0, intMillisValues[i]));
        }
        Collections.sort(l);
        Interval last = l.get(l.size()-1);
        // last starts as the final sorted event, so the first event is compared with its
        // predecessor across the period wrap.
        for( Iterator<Interval> iter = l.iterator(); iter.hasNext(); ) {
            Interval event = iter.next();
            if( event != last &&
                ( event.start == last.start || mergeEqual && eq(event.value, last.value) ) ) {
                iter.remove();
                continue;
            }
            last = event;
        }
        this.intMillisArgs = new long[l.size()];
        intMillisValues = new Object[this.intMillisArgs.length];
        for( int i = 0; i < this.intMillisArgs.length; ++i ) {
            last = l.get(i);
            this.intMillisArgs[i] = last.start;
            intMillisValues[i] = last.value;
        }
        this.intMillisValues = intMillisValues;
    }

    private boolean eq(Object a, Object b) {
        return a != null ? a.equals(b) : b == null;
    }
    
    /**
     * Organizes the exception intervals, annual and non-annual.
     * 
     * @param intArgs
     *            interval beginnings; the last xyflags.length entries are the
     *            exceptions
     * @param intMillisArgsLimits
     *            the ends of the intervals
     * @param intValues
     *            values of the intervals
     * @param xyflags
     *            for each exception, true if it is repeated annually
     */
    private void buildExceptions(long intArgs[], long intMillisArgsLimits[],
            Object intValues[], boolean xyflags[]) {
        final Calendar c = createCalendar();
        final int lenE = intArgs.length - xyflags.length;
        final int intervalsLength = xyflags.length;
        final List<Interval> annualExceptions = new ArrayList< Interval >(
                intervalsLength);
        final List<Interval> regularExceptions = new ArrayList< Interval >(
                intervalsLength);
        // years where there are intervals of regularExceptions:
        final Set< Integer > regularExceptionYears = new HashSet< Integer >();
        joinFirstLastAnnualExceptions = false;
        // k indexes limits. When limits cover all entries, the exceptions start at lenE; when they
        // cover only the exceptions, they start at 0.
        for( int i = lenE, j = 0, k = intMillisArgsLimits.length > xyflags.length ? lenE : 0;
                i < intArgs.length;
                ++i, ++j, ++k ) {
            final long iStart = intArgs[i];
            final long iEnd = intMillisArgsLimits[k];
            if (iStart > iEnd) {
                throw new RuntimeException(String.format(
                        com.xj.anylogic.engine.internal.Messages.Schedule_errEndBeforeStart,
                        Utilities.format(new Date(iStart)),
                        Utilities.format(new Date(iEnd))));
            }
            if( xyflags[j] ) {
                //process annual exception intervals, moved into the reference year:
                final int y = ANNUAL_EXCEPTION_YEAR - getYear(c, iStart);
                final long startReal = setYear(c, iStart, ANNUAL_EXCEPTION_YEAR);
                long endAnnual = setYear(c, iEnd, getYear(c, iEnd) + y);
                boolean fullYear = false;
                if( startReal == ANNUAL_EXCEPTION_MIN ||
                    endAnnual == ANNUAL_EXCEPTION_MAX ) {
                    joinFirstLastAnnualExceptions = false;
                }
                // The wrapped part is added as [Jan 1, endInJan) of the reference year. endInJan
                // is capped at one year after the start so a wrapped interval never overlaps its
                // own beginning. joinFirstLastAnnualExceptions tells the calculator that the first
                // and last entries form one span.
                if( endAnnual > ANNUAL_EXCEPTION_MAX ) {
                    // crossing the end of the reference year
                    if( startReal != ANNUAL_EXCEPTION_MIN ) {
                        joinFirstLastAnnualExceptions = true;
                        long endInJan = Math.min(endAnnual,
                                setYear(c, startReal, ANNUAL_EXCEPTION_YEAR +1));
                        endInJan = setYear(c, endInJan, ANNUAL_EXCEPTION_YEAR);
                        addInterval(annualExceptions,
                                new Interval(ANNUAL_EXCEPTION_MIN, endInJan,
                                        intValues[i]), true);
                        for( int year : regularExceptionYears ) {
                            subtractInterval( regularExceptions, new Interval(
                                    setYear(c, ANNUAL_EXCEPTION_MIN, year),
                                    setYear(c, endInJan, year),
                                    null
                                    ));
                        }
                    }
                    endAnnual = ANNUAL_EXCEPTION_MAX;
                    fullYear = true;
                } else {
                    if( endAnnual == ANNUAL_EXCEPTION_MAX ) {
                        fullYear = true;
                    }
                }
                addInterval(annualExceptions, new Interval(startReal,
                        endAnnual, intValues[i]), true);
                // clean up regular exceptions from the same interval:
                for( int year : regularExceptionYears ) {
                    subtractInterval( regularExceptions, new Interval(
                            setYear(c, startReal, year),
                            setYear(c, endAnnual, year + (fullYear ? 1 : 0) ),
                            null
                            ));
                }
            } else {
                // process regular exceptions
                int startYear = getYear(c, iStart);
                final int endYear = getYear(c, iEnd);
                for( ; startYear <= endYear; ++startYear )
                    regularExceptionYears.add(startYear);
                addInterval(regularExceptions, new Interval(iStart, iEnd,
                        intValues[i]), true);
            }
        }
        // finally set output:
        this.notAnnualExceptionsCount = regularExceptions.size();
        this.exceptionStarts = new long[notAnnualExceptionsCount + annualExceptions.size()];
        this.exceptionEnds = new long[exceptionStarts.length];
        this.exceptionValues = new Object[exceptionStarts.length];
        int i = 0;
        for( Interval event : regularExceptions ) {
            this.exceptionStarts[i] = event.start;
            this.exceptionEnds[i] = event.end;
            this.exceptionValues[i] = event.value;
            i++;
        }
        for( Interval event : annualExceptions ) {
            this.exceptionStarts[i] = event.start;
            this.exceptionEnds[i] = event.end;
            this.exceptionValues[i] = event.value;
            i++;
        }
    }

    private static long setYear(Calendar c, long timeInMillis, int year) {
        c.setTimeInMillis(timeInMillis);
        c.set(Calendar.YEAR, year);
        return c.getTimeInMillis();
    }

    private static int getYear(Calendar c, long timeInMillis) {
        c.setTimeInMillis(timeInMillis);
        return c.get(Calendar.YEAR);
    }
    
    private static class Interval implements Comparable< Interval > {
        private final long start;
        private final long end;
        private final Object value;

        private Interval(long start, long end, Object value) {
            this.start = start;
            this.end = end;
            this.value = value;
        }

        public int compareTo(Interval o) {
            return start > o.start ? 1 : (start < o.start ? -1 : 0);
        }

        private boolean isEmpty() {
            return start == end;
        }
    }

    /**
     * Inserts an interval into a list kept sorted by start and non-overlapping, so the new
     * interval wins on overlap. Overlapped parts of neighbours are trimmed or removed. When
     * mergeEqual is false, an interval with the same value as its neighbour is merged into it
     * instead of splitting it. Note that the flag is named opposite to its effect here.
     */
    private void addInterval(List< Interval > list,
            Interval toAdd, boolean mergeEqual ) {
        // locate place where interval should take place:
        int pos = Collections.binarySearch(list, toAdd);
        // An existing interval has the same start. Intervals ending before toAdd ends are dropped;
        // one ending later keeps its tail after toAdd.end.
        if( pos >= 0 ) {
            if( toAdd.isEmpty() ) {
                // It's in the list already and empty, nothing to add...
                return;
            }
            while( pos < list.size() ) {
                Interval prev = list.get(pos);
                if( toAdd.end < prev.end ) {
                    if( mergeEqual || !eq(toAdd.value, prev.value) ) {
                        list.set(pos, new Interval(
                                toAdd.end, prev.end, prev.value) );
                        list.add(pos, toAdd);
                    }
                    return;
                }
                list.remove(pos);
            }
            list.add(toAdd);
        } else {
            pos = -pos-1;
            // check previous and subtract intersecting parts if any
            if( pos > 0 ) {
                Interval prev = list.get(pos - 1);
                if( prev.end > toAdd.start ) {
                    // We are inside previous interval
                    if( mergeEqual || !eq(toAdd.value, prev.value) ) {
                        subtractFromPrevInterval(list, toAdd, pos, prev);
                    } else {
                        // Merge...
                        if( !toAdd.isEmpty() ) {
                            list.remove( -- pos );
                            toAdd = new Interval(prev.start,
                                    Math.max(prev.end, toAdd.end), toAdd.value);
                        }
                    }
                }
            }
            // subtract from following intervals...
            for( ; pos < list.size(); ) {
                Interval next = list.get(pos);
                // Empty intervals are kept only where they do not share a start with the next
                // interval. Such zero-length markers are preserved as instants.
                if( toAdd.end <= next.start ) {
                    if( toAdd.end < next.start || !toAdd.isEmpty() )
                        list.add(pos, toAdd);
                    return;
                }
                if( toAdd.end < next.end ) {
                    // next interval remains
                    if( mergeEqual || !eq(toAdd.value, next.value) ) {
                        list.set(pos, new Interval(
                                toAdd.end, next.end, next.value) );
                        list.add( pos, toAdd );
                    } else {
                        list.set(pos, new Interval(
                                toAdd.start, next.end, toAdd.value) );
                    }
                    return;
                }
                list.remove(pos);
            }
            list.add(toAdd);
        }
    }

    /**
     * Cuts prev to end at toAdd.start. If prev extends past toAdd, the remainder is reinserted
     * after it, which splits prev in two.
     */
    private static void subtractFromPrevInterval(List< Interval > list,
            Interval toAdd, int pos, Interval prev) {
        list.set(pos - 1, new Interval(
                prev.start, toAdd.start, prev.value) );
        if( toAdd.end < prev.end ) {
            list.add(pos, new Interval(
                    toAdd.end, prev.end, prev.value) );
        }
    }


    /**
     * Removes the span of toSub from a sorted, non-overlapping list. Values in toSub are ignored.
     */
    private void subtractInterval( List< Interval > list, Interval toSub ) {
        int pos = Collections.binarySearch(list, toSub);
        if( pos < 0 )
            pos = -pos-1;
        if( pos > 0 ) {
            // check previous...
            Interval prev = list.get(pos-1);
            if( prev.end > toSub.start ) {
                subtractFromPrevInterval(list, toSub, pos, prev);
            }
        }
        if( toSub.isEmpty() )
            return;
        for( ; pos < list.size(); ) {
            Interval next = list.get(pos);
            if( next.end <= toSub.end ) {
                list.remove(pos);
            } else if( next.start < toSub.end ) {
                // the tail of the next interval remains
                list.set(pos, new Interval(
                        toSub.end, next.end, next.value));
                return;
            } else {
                return;
            }
        }
    }

    private Engine engine() {
        return owner.getEngine();
    }

    private static int getDSTAndZoneOffset(Calendar c) {
        return c.get( Calendar.DST_OFFSET ) + c.get( Calendar.ZONE_OFFSET );
    }

    /**
     * Counts whole calendar days from c's time up to time and leaves c on that day. The floor
     * estimate uses 86,400,000 ms per day. A remainder in [0, 22h) is accepted as is; larger or
     * negative remainders come from DST-length days and are corrected day by day.
     */
    private static int countFullDaysBefore(Calendar c, long time) {
        int steps = (int) Math.floor((time - c.getTimeInMillis()) / 8.64E07);
        c.add(Calendar.DAY_OF_MONTH, steps);
        long remainder = time - c.getTimeInMillis();
        // A remainder between 0 and 22 hours means the day count is exact;
        // otherwise step by days to compensate for DST shifts:
        if( remainder >= 0 && remainder < 79200000L ) {
            return steps;
        }
        while( c.getTimeInMillis() < time ) {
            c.add(Calendar.DAY_OF_MONTH, 1);
            steps ++;
        }
        while( c.getTimeInMillis() > time ) {
            c.add(Calendar.DAY_OF_MONTH, -1);
            steps --;
        }
        return steps;
    }

    private long getMillisOfNextValue(long time) {
        Calculator calc = getCalculator();
        calc.ensureCalculated(time);
        return calc.calculatedNextDate;
    }

    private Date getDateOfNextValue(long time) {
        long ms = getMillisOfNextValue(time);
        return ms != Long.MAX_VALUE ? new Date(ms) : null;
    }

    private double getTimeOfNextValue(long time) {
        long ms = getMillisOfNextValue(time);
        return ms != Long.MAX_VALUE ? engine().dateInMillisToTime(ms) : Double.POSITIVE_INFINITY;
    }

    private V getNextValue(long time) {
        Calculator calc = getCalculator();
        calc.ensureCalculated(time);
        return calc.calculatedNextValue;
    }

    private long getMillisOfValue(long time) {
        Calculator calc = getCalculator();
        calc.ensureCalculated(time);
        return calc.calculatedCurrentDate;
    }

    private Date getDateOfValue(long time) {
        long ms = getMillisOfValue(time);
        return ms != Long.MIN_VALUE ? new Date(ms) : null;
    }

    private double getTimeOfValue(long time) {
        long ms = getMillisOfValue(time);
        return ms != Long.MIN_VALUE ? engine().dateInMillisToTime(ms) : Double.NEGATIVE_INFINITY;
    }

    private V getValue(long time) {
        Calculator calc = getCalculator();
        calc.ensureCalculated(time);
        return calc.calculatedCurrentValue;
    }

    /**
     * Moves c back to the last offset change before its time. It first steps by hours, then
     * refines by minutes, and ends at the first minute carrying the original offset.
     */
    private static void findPreviousDSTEvent(Calendar c) {
        int prev = getDSTAndZoneOffset( c );
        c.set(Calendar.SECOND, 0 );
        c.set(Calendar.MILLISECOND, 0 );
        do
        {
            c.add( Calendar.HOUR_OF_DAY, -1 );
        } while( getDSTAndZoneOffset(c) == prev );
        c.add( Calendar.HOUR_OF_DAY, 1 );
        do
        {
            c.add( Calendar.MINUTE, -1 );
        } while( getDSTAndZoneOffset(c) == prev );
        c.add( Calendar.MINUTE, 1 );
    }

    /**
     * Checks whether c's wall clock shows the hour and minute implied by the offset's time of day.
     * A mismatch means that moment fell into a skipped DST hour.
     */
    private static boolean checkHourMinutePositionMatches(Calendar c, long timeUnitInMillis) {
        long time = timeUnitInMillis / 60000L;
        int minutes = (int) (time % 60);
        time = time / 60;
        int hours = (int) (time % 24);
        if (   c.get(Calendar.HOUR_OF_DAY) != hours
            || c.get(Calendar.MINUTE) != minutes
        )
            return false;
        return true;
    }

    // snap is already set to beginning of one of the weeks (or days)
    private static int addDayPosition(Calendar c, long timeUnitInMillis) {
        int days = (int) (timeUnitInMillis / 86400000L);
        c.add(Calendar.DAY_OF_MONTH, days);
        int currentDST = getDSTAndZoneOffset(c);
        timeUnitInMillis %= 86400000L;
        c.set(Calendar.MILLISECOND, (int) (timeUnitInMillis % 1000));
        timeUnitInMillis /= 1000;
        c.set(Calendar.SECOND, (int) (timeUnitInMillis % 60));
        timeUnitInMillis /= 60;
        c.set(Calendar.MINUTE, (int) (timeUnitInMillis % 60));
        timeUnitInMillis /= 60;
        // Calendar.HOUR is the 12-hour field. It sets the intended hour only while AM_PM is still
        // AM, which holds after the day start is snapped.
        c.set(Calendar.HOUR, (int) (timeUnitInMillis % 24));
        return currentDST;
    }

    @Override
    public void restoreOwner(Object owner) {
        if( owner instanceof Utilities )
            this.owner = ((Utilities)owner);
    }


    /**
     * The parallel calculator is transient, so it is rebuilt whenever no single calculator was
     * deserialized. owner is transient too and is restored separately through restoreOwner.
     */
    private void readObject(java.io.ObjectInputStream in )
            throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();
        if( calculatorSingle ==null )
            calculatorParallel = new CalculatorPallel();
    }

    /**
     * Not serialized. readObject recreates it, so every thread gets its own Calculator after
     * deserialization as well.
     */
    private class CalculatorPallel extends ThreadLocal< Calculator >
    {
        @Override
        protected Calculator initialValue()
        {
            // schedule calculator will be run in multiple threads.
            // Each needs its own 'state'. As such, using ThreadLocal is a good way.
            return new Calculator();
        }
    }

    /**
     * Holds mutable lookup state: a Calendar, a moving snapTo and the last computed window. One
     * instance must not be shared between threads, which is why the parallel mode keeps one per
     * thread.
     */
    private class Calculator implements Serializable {
        private static final long serialVersionUID = -3308115396796191810L;
        private long snapTo;
        private final Calendar c;
        private long calculatedCurrentDate;
        private V calculatedCurrentValue;
        private long calculatedNextDate;
        private V calculatedNextValue;

        public Calculator() {
            c = createCalendar();
            snapTo = baseSnapTo;
        }

        /**
         * The cached window is half-open: [calculatedCurrentDate, calculatedNextDate). A fresh
         * Calculator has both at 0, so the check fails for every time and the first call always
         * computes.
         */
        private void ensureCalculated(long time) {
            if( time >= calculatedCurrentDate && time < calculatedNextDate)
                return;
            calculateFields(time, true);
        }

        /**
         * Resolution order is fixed: a non-annual exception covering the time wins, then an annual
         * exception, then the ordinary periodic intervals. With store false nothing is cached and
         * only the value is returned, which is how exception handlers peek at the value that
         * follows an exception without recursing into another store.
         */
        private V calculateFields(long time, boolean store) {
            int notAnnualIndex = -1;
            if( notAnnualExceptionsCount > 0 ) {
                int nonAnnualEx = Arrays.binarySearch(exceptionStarts, 0,
                        notAnnualExceptionsCount,
                        time);
                if( nonAnnualEx >= 0 ) {
                    // We are on the first value of some non-annual interval
                    if( exceptionStarts[nonAnnualEx] != exceptionEnds[nonAnnualEx] ) {
                        if( store )
                            calcDataInsideNonAnnualException(nonAnnualEx);
                        return (V)exceptionValues[nonAnnualEx];
                    } else {
                        notAnnualIndex = nonAnnualEx + 1;
                    }
                } else {
                    notAnnualIndex = -nonAnnualEx-1;
                    if( notAnnualIndex > 0 ) {
                        nonAnnualEx = notAnnualIndex - 1;
                        // We are inside the previous interval:
                        if( time >= exceptionStarts[nonAnnualEx] &&
                            time < exceptionEnds[nonAnnualEx] ) {
                            if( store )
                                calcDataInsideNonAnnualException(nonAnnualEx);
                            return (V)exceptionValues[nonAnnualEx];
                        }
                    }
                }
            }
            int annualIndex = -1;
            if( exceptionStarts.length > notAnnualExceptionsCount ) {
                long tyear = setYear( c, time, ANNUAL_EXCEPTION_YEAR );
                int annual = Arrays.binarySearch(exceptionStarts,
                        notAnnualExceptionsCount,
                        exceptionStarts.length,
                        tyear);
                if( annual >= notAnnualExceptionsCount ) {
                    // We are on the first value of some annual interval
                    if( exceptionStarts[annual] != exceptionEnds[annual] ) {
                        if( store )
                            calcDataInsideAnnualException(annual, getYear(c, time), notAnnualIndex);
                        return (V)exceptionValues[annual];
                    } else {
                        annualIndex = annual + 1;
                    }
                } else {
                    annualIndex = -annual-1;
                    if( annualIndex > notAnnualExceptionsCount ) {
                        annual = annualIndex - 1;
                        // We are inside the previous interval:
                        if( tyear >= exceptionStarts[annual] &&
                            tyear < exceptionEnds[annual] ) {
                            if( store )
                                calcDataInsideAnnualException(annual, getYear(c, time), notAnnualIndex);
                            return (V)exceptionValues[annual];
                        }
                    }
                }
            }
            if( intMillisArgs != null ) {
                int idx = getNextOrdinaryChangeIdx(time);
                if( calendarType ) {
                    c.setTimeInMillis(time);
                    int oldDst_ZoneOffset0 = getDSTAndZoneOffset(c);
                    long snapTo0 = snapTo;
                    c.setTimeInMillis(snapTo);
                    int prevIdx = decrementMillisArgsIdx(idx);
                    int currentDST = addDayPosition(c, intMillisArgs[prevIdx]);
                    int newDst_ZoneOffset = getDSTAndZoneOffset(c);
                    // beginning of the current slot, corrected below for DST changes
                    long firstSlot = c.getTimeInMillis();
                    // The offset at the slot is lower than the offset right after adding whole
                    // days, so a fall-back transition lies between. The computed slot can then
                    // land after the queried time, and slots are walked back until one starts at
                    // or before it.
                    if( currentDST > newDst_ZoneOffset ) {
                        // fall back: step back until the slot starts no later than 'time'
                        for( ; firstSlot > time; firstSlot = c.getTimeInMillis() ) {
                            c.setTimeInMillis(snapTo);
                            prevIdx = decrementMillisArgsIdx(prevIdx);
                            addDayPosition(c, intMillisArgs[prevIdx]);
                        }
                    } else if( currentDST < newDst_ZoneOffset
                            && !checkHourMinutePositionMatches(c, intMillisArgs[prevIdx]) ) {
                        // spring forward: the hour and minute of the slot were skipped
                        do
                        {
                            c.setTimeInMillis(snapTo);
                            prevIdx = incrementMillisArgsIdx(prevIdx);
                            addDayPosition(c, intMillisArgs[prevIdx]);
                        } while( !checkHourMinutePositionMatches(c, intMillisArgs[prevIdx]) );
                        long secondSlot = c.getTimeInMillis();
                        findPreviousDSTEvent(c);
                        firstSlot = c.getTimeInMillis();
                        if( secondSlot != firstSlot ) {
                            prevIdx = decrementMillisArgsIdx(prevIdx);
                        }
                    }
                    // decrement and increment may have shifted snapTo by whole periods while
                    // searching. It is restored so the next-slot search below starts from the same
                    // period as the current slot.
                    snapTo = snapTo0;
                    Serializable currentValue = (Serializable)intMillisValues[prevIdx];
                    if( !store ) {
                        return (V) currentValue;
                    }
                    calculatedCurrentValue = (V) currentValue;
                    calculatedCurrentDate = firstSlot;
                    // The same for the next slot
                    c.setTimeInMillis(snapTo);
                    addDayPosition(c, intMillisArgs[idx]);
                    long firstSlotNext = c.getTimeInMillis();
                    int prevDst_ZoneOffset = getDSTAndZoneOffset(c);
                    // Mirrors the current-slot correction: with a fall-back between the queried
                    // time and the next slot, the search walks back to the last slot still at the
                    // old offset, then steps forward one slot to reach the first slot after the
                    // change.
                    if( oldDst_ZoneOffset0 > prevDst_ZoneOffset ) {
                        // Fall back: find the first slot after the offset change:
                        do {
                            c.setTimeInMillis(snapTo);
                            idx = decrementMillisArgsIdx(idx);
                            addDayPosition(c, intMillisArgs[idx]);
                        } while( getDSTAndZoneOffset(c) == prevDst_ZoneOffset );
                        c.setTimeInMillis(snapTo);
                        idx = incrementMillisArgsIdx(idx);
                        addDayPosition(c, intMillisArgs[idx]);
                        firstSlotNext = c.getTimeInMillis();
                    } else if( oldDst_ZoneOffset0 < prevDst_ZoneOffset
                        && !checkHourMinutePositionMatches(c, intMillisArgs[idx]) ) {
                        do
                        {
                            c.setTimeInMillis(snapTo);
                            idx = incrementMillisArgsIdx(idx);
                            addDayPosition(c, intMillisArgs[idx]);
                        } while( !checkHourMinutePositionMatches(c, intMillisArgs[idx]) );
                        long secondSlot = c.getTimeInMillis();
                        findPreviousDSTEvent(c);
                        firstSlotNext = c.getTimeInMillis();
                        if( secondSlot != firstSlotNext ) {
                            idx = decrementMillisArgsIdx(idx);
                        }
                    }
                    calculatedNextDate = firstSlotNext;
                    calculatedNextValue = (V)intMillisValues[idx];
                } else {
                    // Numeric schedules use plain millisecond arithmetic with no calendar or DST
                    // handling. If the next change is the first entry, the current interval is the
                    // last one of the previous period, so its base is snapTo minus one period.
                    long snapTo0 = snapTo;
                    int idx0 = idx - 1;
                    if( idx0 < 0 ) {
                        idx0 = intMillisArgs.length - 1;
                        snapTo0 -= period;
                    }
                    Serializable currentValue = (Serializable)intMillisValues[idx0];
                    if( !store ) {
                        return (V) currentValue;
                    }
                    calculatedCurrentValue = (V) currentValue;
                    calculatedCurrentDate = snapTo0 + intMillisArgs[idx0];
                    calculatedNextDate = snapTo + intMillisArgs[idx];
                    calculatedNextValue = (V) intMillisValues[idx];
                }
            } else {
                // With no ordinary changes the default value holds forever. MIN_VALUE and
                // MAX_VALUE act as open bounds, so ensureCalculated always hits the cache;
                // exceptions below may still narrow the window.
                if( !store ) {
                    return (V) intMillisValues[0];
                }
                calculatedCurrentValue = (V) intMillisValues[0];
                calculatedNextValue = null;
                calculatedCurrentDate = Long.MIN_VALUE;
                calculatedNextDate = Long.MAX_VALUE;
            }
            // Ordinary or default results are clipped by the nearest surrounding exceptions, so
            // the cached window never spans an exception boundary.
            fixCurrentAndNextChangesByNonAnnualException(notAnnualIndex);
            if( annualIndex >= notAnnualExceptionsCount ) {
                int currentYear;
                int nextYear = currentYear = getYear( c, time );
                int prevAnnualIndex = annualIndex - 1;
                // The time lies before the first annual exception of its year. The previous one is
                // the last entry, which belongs to the preceding year unless its end rolled over
                // into the year after the reference year.
                if( prevAnnualIndex < notAnnualExceptionsCount ) {
                    // the previous annual interval is the last one of the preceding year
                    prevAnnualIndex = exceptionStarts.length - 1;
                    if( getYear(c, exceptionEnds[prevAnnualIndex]) == ANNUAL_EXCEPTION_YEAR ) {
                        currentYear --;
                    }
                }
                long annualStart = setYear(c, exceptionEnds[prevAnnualIndex], currentYear);
                if( annualStart > calculatedCurrentDate ) {
                    calculatedCurrentDate = annualStart;
                }
                if( annualIndex == exceptionStarts.length ) {
                    // the next annual interval is the first one of the next year
                    annualIndex = notAnnualExceptionsCount;
                    nextYear ++;
                }
                long annualEnd = setYear(c, exceptionStarts[annualIndex], nextYear);
                if( annualEnd < calculatedNextDate ) {
                    calculatedNextDate = annualEnd;
                    if( exceptionStarts[annualIndex] != exceptionEnds[annualIndex] ) {
                        calculatedNextValue = (V)exceptionValues[annualIndex];
                    } else {
                        calculatedNextValue = calculatedCurrentValue;
                    }
                }
            }
            // Sanity check on the cached window. The extra text is added when the current date
            // falls in 2038 or later.
            if( calculatedNextDate < calculatedCurrentDate ) {
                c.setTimeInMillis(calculatedCurrentDate);
                throw new IllegalStateException( String.format(
                        Messages.Schedule_errInternalNextDateLessThanCurrent,
                        new Date(calculatedNextDate),
                        new Date(calculatedCurrentDate),
                        c.get(Calendar.YEAR) >= 2038 ? String.format(Messages.Schedule_errInternalNextDateLessThanCurrent_2038comment) : "",
                        engine().time(), engine().date() ) );
            }
            return calculatedCurrentValue;
        }

        /**
         * Stepping past the last entry moves snapTo forward one calendar period; decrement below
         * mirrors it. Both mutate snapTo, which callers save and restore.
         */
        private int incrementMillisArgsIdx(int idx) {
            idx++;
            if( idx == intMillisArgs.length ) {
                idx = 0;
                c.setTimeInMillis(snapTo);
                c.add(calendarTimeUnit, periodInTimeUnits);
                snapTo = c.getTimeInMillis();
            }
            return idx;
        }
        private int decrementMillisArgsIdx(int idx) {
            idx--;
            if( idx < 0 ) {
                idx = intMillisArgs.length - 1;
                c.setTimeInMillis(snapTo);
                c.add(calendarTimeUnit, -periodInTimeUnits);
                snapTo = c.getTimeInMillis();
            }
            return idx;
        }

        /**
         * Sets snapTo to the start of the period containing time and returns the index of the
         * first ordinary change strictly after time. On wraparound it returns 0 and advances
         * snapTo one period. An exact hit on a start returns the following index, so time counts
         * as inside the interval that begins there.
         */
        private int getNextOrdinaryChangeIdx(long time) {
            long difference = time - snapTo;
            long intMillis;
            if( calendarType ) {
                // The floor estimate can be off near DST changes or uneven months. The two loops
                // below correct it so that snapTo never exceeds time and the next period starts
                // after time.
                int steps = (int) Math.floor((double) difference / (double) period);
                c.setTimeInMillis(snapTo);
                c.add(calendarTimeUnit, steps * periodInTimeUnits);
                // moving to the first week ahead:
                for( ; c.getTimeInMillis() < time; c.add(calendarTimeUnit, periodInTimeUnits) )
                {
                }
                // roll back to start of last valid period: 
                for( ; c.getTimeInMillis() > time; c.add(calendarTimeUnit, -periodInTimeUnits) )
                {
                }
                snapTo = c.getTimeInMillis();
                // Offset inside the period is built from whole calendar days plus wall-clock time
                // of day, not raw elapsed millis. This keeps positions aligned with wall-clock
                // time across DST changes.
                long days = countFullDaysBefore(c, time);
                c.setTimeInMillis(time);
                intMillis =   c.get(Calendar.MILLISECOND)
                              + c.get(Calendar.SECOND) * 1000L
                              + c.get(Calendar.MINUTE) * 60L * 1000L
                              + c.get(Calendar.HOUR_OF_DAY) * 60L * 60L * 1000L
                              + days                   * 24L * 60L * 60L * 1000L;
            } else {
                // Java's % keeps the dividend's sign. For example, difference = -5 with period =
                // 24 gives -5, and adding the period gives 19, the position in the previous
                // period.
                intMillis = difference % period;
                if( intMillis < 0 )
                    intMillis += period;
                snapTo = time - intMillis;
            }
            int idx = Arrays.binarySearch(intMillisArgs, intMillis);
            if( idx >= 0 )
                idx ++;
            else
                idx = - idx - 1;
            if( idx == intMillisArgs.length ) {
                // Next change is the next period
                idx = 0;
                if( calendarType ) {
                    c.setTimeInMillis(snapTo);
                    c.add(calendarTimeUnit, periodInTimeUnits);
                    snapTo = c.getTimeInMillis();
                } else {
                    snapTo += period;
                }
            }
            return idx;
        }

        private void calcDataInsideNonAnnualException(int idx) {
            calculatedCurrentDate = exceptionStarts[idx];
            calculatedCurrentValue = (V) exceptionValues[idx];
            calculatedNextDate = exceptionEnds[idx];
            calculatedNextValue = calculateFields(
                    calculatedNextDate, false);
        }

        /**
         * With joined first and last annual exceptions, the first entry actually began in the
         * previous year at the last entry's start. Likewise the last entry ends at the first
         * entry's end in the next year.
         */
        private void calcDataInsideAnnualException(int idx,
                int currentYear,
                int nonAnnualIndex) {
            // Index notAnnualExceptionsCount is the January head of a wrapped interval, so the
            // true start lies in the previous year.
            if( joinFirstLastAnnualExceptions && idx == notAnnualExceptionsCount ) {
                calculatedCurrentDate = setYear(c, exceptionStarts[exceptionStarts.length-1], currentYear-1);
            } else {
                calculatedCurrentDate = setYear(c, exceptionStarts[idx], currentYear);
            }
            calculatedCurrentValue = (V) exceptionValues[idx];
            long newNextDate;
            if( joinFirstLastAnnualExceptions && idx == exceptionStarts.length-1 ) {
                newNextDate = setYear(c, exceptionEnds[notAnnualExceptionsCount], currentYear + 1);
            } else {
                // the interval may end in the following year
                if( getYear(c, exceptionEnds[idx]) != ANNUAL_EXCEPTION_YEAR ) {
                    currentYear ++;
                }
                newNextDate = setYear(c, exceptionEnds[idx], currentYear);
            }
            calculatedNextDate = newNextDate;
            fixCurrentAndNextChangesByNonAnnualException(nonAnnualIndex);
            // has not changed?
            if( calculatedNextDate == newNextDate ) {
                calculatedNextValue = calculateFields(
                        calculatedNextDate, false);
            }
        }

        /**
         * nonAnnualIndex is the insertion point among non-annual starts. The previous exception's
         * end can only raise the current date, and the next one's start can only lower the next
         * date. A zero-length exception keeps the current value.
         */
        private void fixCurrentAndNextChangesByNonAnnualException(
                int nonAnnualIndex) {
            if( nonAnnualIndex < 0 )
                return;
            if( nonAnnualIndex > 0 )
            {
                long prevNonAnnualEnd = exceptionEnds[nonAnnualIndex - 1]; 
                if( prevNonAnnualEnd > calculatedCurrentDate )
                {
                    calculatedCurrentDate = prevNonAnnualEnd;
                }
            }
            if( nonAnnualIndex < notAnnualExceptionsCount ) {
                long nonAnnualStart = exceptionStarts[nonAnnualIndex];
                if( nonAnnualStart < calculatedNextDate ) {
                    calculatedNextDate = nonAnnualStart;
                    if( exceptionStarts[nonAnnualIndex] != exceptionEnds[nonAnnualIndex] )
                    {
                        calculatedNextValue = (V)exceptionValues[nonAnnualIndex];
                    } else {
                        calculatedNextValue = calculatedCurrentValue;
                    }
                }
            }
        }

    }

}
