package com.xj.anylogic.engine;

import com.xj.anylogic.engine.analysis.DataSet;
import com.xj.anylogic.engine.analysis.StatisticsContinuous;
import com.xj.anylogic.engine.analysis.StatisticsDiscrete;
import com.xj.anylogic.engine.internal.Messages;
import com.xj.anylogic.engine.internal.Utils;

import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.MathContext;
import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.Random;

/**
 * Functions that model code calls on its active objects and experiments: model time and date,
 * random numbers on the engine's default generator, formatting, geometry, statistics over
 * collections of active objects and output.
 */
public abstract class Utilities extends Presentable {
	private static final long serialVersionUID = 1L;

	// ============================================================= //
	//                        time and date                          //
	// ============================================================= //

	/**
	 * Returns the current model time.
	 */
	public double time() {
		return getEngine().time();
	}

	/**
	 * Returns the length of one second in model time units.
	 */
	public double second() {
		// The formula takes getTimeUnit() as milliseconds per model time unit, so a unit of 60000
		// makes one second 1000 / 60000 ≈ 0.0167 units.
		return 1000.0 / getEngine().getTimeUnit();
	}

	/**
	 * Returns the model time that corresponds to the given date.
	 */
	public double dateToTime(Date date) {
		return getEngine().dateToTime(date);
	}

	/**
	 * Each call builds a new Calendar in the default time zone and locale, so the getters follow
	 * the current default and share no state between threads.
	 */
	private static int getCalendarField(long dateInMillis, int field) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(dateInMillis);
		return c.get(field);
	}

	public static int getMillisecond(long date) { return getCalendarField(date, Calendar.MILLISECOND); }
	public static int getSecond(long date) { return getCalendarField(date, Calendar.SECOND); }
	public static int getMinute(long date) { return getCalendarField(date, Calendar.MINUTE); }
	/**
	 * HOUR is the 12-hour clock value, 0 to 11; combine it with getAmPm, or use getHourOfDay for 0
	 * to 23.
	 */
	public static int getHour(long date) { return getCalendarField(date, Calendar.HOUR); }
	public static int getAmPm(long date) { return getCalendarField(date, Calendar.AM_PM); }
	public static int getHourOfDay(long date) { return getCalendarField(date, Calendar.HOUR_OF_DAY); }
	/**
	 * Values run from Calendar.SUNDAY (1) to Calendar.SATURDAY (7).
	 */
	public static int getDayOfWeek(long date) { return getCalendarField(date, Calendar.DAY_OF_WEEK); }
	public static int getDayOfMonth(long date) { return getCalendarField(date, Calendar.DAY_OF_MONTH); }
	public static int getDayOfYear(long date) { return getCalendarField(date, Calendar.DAY_OF_YEAR); }
	/**
	 * MONTH is zero-based: Calendar.JANUARY is 0.
	 */
	public static int getMonth(long date) { return getCalendarField(date, Calendar.MONTH); }
	public static int getYear(long date) { return getCalendarField(date, Calendar.YEAR); }

	/**
	 * Returns the day of week of the date, one of the <code>Calendar.SUNDAY</code> ...
	 * <code>Calendar.SATURDAY</code> constants.
	 */
	public static int getDayOfWeek(Date date) {
		return getDayOfWeek(date.getTime());
	}

	/**
	 * Returns the name of a day of week (a <code>Calendar.DAY_OF_WEEK</code> value), long or short.
	 */
	public static String formatDayOfWeek(int dayOfWeek, boolean longName) {
		DateFormatSymbols symbols = DateFormatSymbols.getInstance();
		// The symbol arrays are indexed by the Calendar.DAY_OF_WEEK values 1 to 7; an index
		// outside the array throws ArrayIndexOutOfBoundsException.
		return (longName ? symbols.getWeekdays() : symbols.getShortWeekdays())[dayOfWeek];
	}

	// ============================================================= //
	//                        random numbers                         //
	// ============================================================= //

	private Random random() {
		return getEngine().getDefaultRandomGenerator();
	}

	/**
	 * Returns a uniformly distributed random number in [0, max).
	 */
	public double uniform(double max) {
		return uniform(0, max, random());
	}

	/**
	 * Returns a uniformly distributed random number in [min, max).
	 */
	public double uniform(double min, double max) {
		return uniform(min, max, random());
	}

	public static double uniform(Random r) {
		return r.nextDouble();
	}

	public static double uniform(double min, double max, Random r) {
		return min + (max - min) * r.nextDouble();
	}

	/**
	 * Returns a uniformly distributed random integer in [0, max], both ends included.
	 */
	public int uniform_discr(int max) {
		return uniform_discr(0, max, random());
	}

	/**
	 * Returns a uniformly distributed random integer in [min, max], both ends included.
	 */
	public int uniform_discr(int min, int max) {
		return uniform_discr(min, max, random());
	}

	public static int uniform_discr(int min, int max, Random r) {
		// nextInt needs a positive bound, so max < min throws IllegalArgumentException, and so
		// does a range wider than int: for Integer.MIN_VALUE to Integer.MAX_VALUE the bound
		// overflows to 0.
		return min + r.nextInt(max - min + 1);
	}

	/**
	 * Returns an exponentially distributed random number with the given rate (mean 1/rate).
	 */
	public double exponential(double rate) {
		// 1 - nextDouble() lies in (0, 1], so the logarithm is finite and the result is never
		// negative. A rate of 0 gives Infinity, or NaN when the draw is exactly 0.
		return -Math.log(1 - random().nextDouble()) / rate;
	}

	/**
	 * Returns true with the given probability.
	 */
	public boolean randomTrue(double probability) {
		// nextDouble() is in [0, 1), so a probability of 0 or less is never true and 1 or more is
		// always true.
		return random().nextDouble() < probability;
	}

	// ============================================================= //
	//                          formatting                           //
	// ============================================================= //

	/**
	 * Formats a number briefly: whole numbers without a fraction, others with up to 6 significant
	 * digits. The text parses back with <code>Double.parseDouble</code>.
	 */
	public static String format(double value) {
		if (Double.isNaN(value) || Double.isInfinite(value))
			return Double.toString(value);
		// The bound keeps the long cast exact; whole values from 1e15 up go on to the decimal
		// path. Here 3.0 gives "3" and -0.0 gives "0".
		if (value == Math.rint(value) && Math.abs(value) < 1e15)
			return Long.toString((long) value);
		// BigDecimal takes the exact binary value, which is then rounded to 6 significant digits:
		// 0.1 gives "0.1" and 2.0 / 3 gives "0.666667".
		BigDecimal d = new BigDecimal(value).round(new MathContext(6)).stripTrailingZeros();
		double abs = Math.abs(value);
		// Outside [1e-4, 1e15) BigDecimal's own notation is kept, so 1e20 gives "1E+20" instead of
		// a run of 21 digits. Both forms parse back with Double.parseDouble.
		return abs >= 1e-4 && abs < 1e15 ? d.toPlainString() : d.toString();
	}

	/**
	 * Formats a date with its time of day.
	 */
	public static String format(Date date) {
		return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(date);
	}

	private static String[] headingNames() {
		// Callers index eight names in 45° steps, clockwise from north; indexes 0, 2, 4 and 6 are
		// used as the hemisphere names.
		return Messages.Utilities_baseHeadingNames.split(",");
	}

	/**
	 * Formats a latitude in degrees with its hemisphere, e.g. "40.7128° N".
	 */
	public static String formatLatitude(double latitude) {
		// The hemisphere goes into the name, so the number is printed without its sign. A latitude
		// of exactly 0 takes the name at index 0.
		return format(Math.abs(latitude)) + "\u00b0 " + headingNames()[latitude >= 0 ? 0 : 4];
	}

	/**
	 * Formats a longitude in degrees with its hemisphere, e.g. "74.006° W".
	 */
	public static String formatLongitude(double longitude) {
		return format(Math.abs(longitude)) + "\u00b0 " + headingNames()[longitude >= 0 ? 2 : 6];
	}

	/**
	 * Formats a heading (radians clockwise from north) in degrees with the nearest of the eight
	 * compass directions.
	 */
	public static String formatGeoHeading(double heading) {
		// % keeps the sign of the dividend, so -90° gives -90, which the next step turns into 270.
		double degrees = Math.toDegrees(heading) % 360;
		if (degrees < 0)
			degrees += 360;
		// Rounding picks the nearest 45° step, and % 8 folds 360 back to 0: 350° gives round(7.78)
		// = 8, so index 0.
		return format(degrees) + "\u00b0 (" + headingNames()[(int) Math.round(degrees / 45) % 8] + ")";
	}

	/**
	 * Parses a whole integer in the default locale's format, e.g. "1,000".
	 */
	public static int parseInt(String text) throws ParseException {
		ParsePosition position = new ParsePosition(0);
		// This parse overload signals failure by returning null instead of throwing, so both null
		// and an unparsed tail must be checked. An integer instance stops at a decimal point, so
		// "1.5" stops at index 1 and fails.
		Number n = NumberFormat.getIntegerInstance().parse(text, position);
		if (n == null || position.getIndex() != text.length())
			throw new ParseException(text, position.getErrorIndex() >= 0 ? position.getErrorIndex() : position.getIndex());
		// Values beyond int wrap: "3,000,000,000" parses, then gives -1294967296.
		return n.intValue();
	}

	// ============================================================= //
	//                           geometry                            //
	// ============================================================= //

	public static double getDistance(double x1, double y1, double x2, double y2) {
		return getLength(x2 - x1, y2 - y1);
	}

	public static double getLength(double dx, double dy) {
		return Math.sqrt(dx * dx + dy * dy);
	}

	/**
	 * Returns the value limited to [min, max].
	 */
	public static double limit(double min, double value, double max) {
		// A NaN value fails both comparisons and is returned unchanged.
		return value < min ? min : value > max ? max : value;
	}

	// ============================================================= //
	//           statistics over collections of active objects       //
	// ============================================================= //

	/**
	 * Returns the value of the named field, or of the method without arguments, of the object.
	 */
	private static Object getNamedValue(Object object, String name, String errorIncorrectName, String errorWhenCalculating) {
		AccessibleObject member = null;
		// The search runs from the runtime class up to Object, and in each class a field wins over
		// a method of the same name, so a subclass member hides a superclass one.
		for (Class<?> c = object.getClass(); c != null && member == null; c = c.getSuperclass()) {
			try {
				member = c.getDeclaredField(name);
			} catch (NoSuchFieldException e) {
				try {
					// Without parameter types, only a method with no arguments is found.
					member = c.getDeclaredMethod(name);
				} catch (NoSuchMethodException e1) {
					// continue with the superclass
				}
			}
		}
		if (member == null)
			throw new RuntimeException(String.format(errorIncorrectName, name, object.getClass().getName()));
		try {
			// Failures here, including a refused setAccessible or an exception thrown by the
			// method, are all wrapped with the localized message.
			member.setAccessible(true);
			return member instanceof Field ? ((Field) member).get(object) : ((Method) member).invoke(object);
		} catch (Exception e) {
			throw new RuntimeException(String.format(errorWhenCalculating, name, object), e);
		}
	}

	private static double value(ActiveObject ao, String expression) {
		// A value that is not a Number throws ClassCastException and a null value throws
		// NullPointerException, neither with the localized message.
		return ((Number) getNamedValue(ao, expression, Messages.Utilities_errorIncorrectFieldName,
				Messages.Utilities_errorWhenCalculatingFieldValue)).doubleValue();
	}

	private static boolean test(ActiveObject ao, String condition) {
		// A null condition counts every object. A named condition must give a Boolean; a null
		// result fails on unboxing.
		return condition == null || (Boolean) getNamedValue(ao, condition, Messages.Utilities_errorIncorrectTriggerFieldName,
				Messages.Utilities_errorWhenCalculatingTriggerValue);
	}

	/**
	 * Returns the sum of the named value over the objects for which the named condition holds.
	 */
	public static double sum(ActiveObjectCollection<?> population, String expression, String condition) {
		// An empty population, or one where no object matches, gives 0.
		double sum = 0;
		for (ActiveObject ao : population)
			if (test(ao, condition))
				sum += value(ao, expression);
		return sum;
	}

	public static double sum(ActiveObjectCollection<?> population, String expression) {
		return sum(population, expression, null);
	}

	/**
	 * Returns the mean of the named value over the objects for which the named condition holds.
	 */
	public static double average(ActiveObjectCollection<?> population, String expression, String condition) {
		// The population is walked twice, evaluating the condition twice per object. With no
		// matching object the result is 0 / 0, that is NaN.
		return sum(population, expression, condition) / count(population, condition);
	}

	public static double average(ActiveObjectCollection<?> population, String expression) {
		return average(population, expression, null);
	}

	private static double extremum(ActiveObjectCollection<?> population, String expression, String condition, boolean max) {
		// NaN means no value yet, so objects whose value is NaN are skipped, and a population with
		// no matching object or only NaN values throws.
		double result = Double.NaN;
		for (ActiveObject ao : population) {
			if (test(ao, condition)) {
				double v = value(ao, expression);
				if (Double.isNaN(result) || (max ? v > result : v < result))
					result = v;
			}
		}
		if (Double.isNaN(result))
			throw new RuntimeException(Messages.Utilities_errorUnreachableMinMax);
		return result;
	}

	public static double min(ActiveObjectCollection<?> population, String expression, String condition) {
		return extremum(population, expression, condition, false);
	}

	public static double min(ActiveObjectCollection<?> population, String expression) {
		return extremum(population, expression, null, false);
	}

	public static double max(ActiveObjectCollection<?> population, String expression, String condition) {
		return extremum(population, expression, condition, true);
	}

	public static double max(ActiveObjectCollection<?> population, String expression) {
		return extremum(population, expression, null, true);
	}

	/**
	 * Returns the number of objects for which the named condition holds.
	 */
	public static int count(ActiveObjectCollection<?> population, String condition) {
		int count = 0;
		for (ActiveObject ao : population)
			if (test(ao, condition))
				count++;
		return count;
	}

	// ============================================================= //
	//                     information and output                    //
	// ============================================================= //

	/**
	 * Returns a one-line description of a model element, as drawn next to it.
	 */
	public static String briefInfoOn(Object object) {
		// The first matching type wins, so the order decides which description an object of
		// several of these types gets.
		if (object instanceof Number)
			return format(((Number) object).doubleValue());
		if (object instanceof EventOriginator) {
			EventOriginator e = (EventOriginator) object;
			return e.isActive() ? String.format(Messages.Utilities_scheduled_RemainingTime, format(e.getRest()))
					: Messages.Utilities_notScheduled;
		}
		if (object instanceof Schedule) {
			Schedule<?> s = (Schedule<?>) object;
			return Schedule.formatValue(s.getValue())
					+ String.format(Messages.Utilities_briefInfoOnSchedule_nextIn, format(s.getTimeoutToNextValue()));
		}
		if (object instanceof Environment)
			return ((Environment<?>) object).size() + Messages.Utilities__agents;
		if (object instanceof ActiveObjectCollection)
			return ((ActiveObjectCollection<?>) object).size() + Messages.Utilities__activeObjects;
		if (object instanceof Collection)
			return ((Collection<?>) object).size() + Messages.Utilities__elements;
		if (object instanceof Map)
			return ((Map<?, ?>) object).size() + Messages.Utilities__mapEntries;
		if (object instanceof DataSet)
			return ((DataSet) object).size() + Messages.Utilities__samples;
		if (object instanceof StatisticsDiscrete)
			return ((StatisticsDiscrete) object).count() + Messages.Utilities__samples;
		if (object instanceof StatisticsContinuous)
			return ((StatisticsContinuous) object).count() + Messages.Utilities__samples;
		// A null object gives "null".
		return String.valueOf(object);
	}

	/**
	 * Returns the full description of a value, as the inspect window shows it: one line per element
	 * of a collection, map or array.
	 */
	public static String inspectOf(Object object) {
		if (object instanceof Number)
			return format(((Number) object).doubleValue());
		// An Environment is not expanded, and neither are primitive arrays, since they are not
		// Object[]; both fall back to String.valueOf. An empty collection gives an empty string.
		Iterable<?> items = null;
		if (object instanceof Map)
			items = ((Map<?, ?>) object).entrySet();
		else if (object instanceof Iterable && !(object instanceof Environment))
			items = (Iterable<?>) object;
		else if (object instanceof Object[])
			items = java.util.Arrays.asList((Object[]) object);
		if (items == null)
			return String.valueOf(object);
		StringBuilder sb = new StringBuilder();
		for (Object item : items) {
			// The separator goes only between items, so there is no trailing line break.
			if (sb.length() > 0)
				sb.append(Utils.LINE_SEPARATOR);
			sb.append(item);
		}
		return sb.toString();
	}

	/**
	 * Prints the text and a line separator to the model's console.
	 */
	public static void traceln(String text) {
		System.out.println(text);
	}

	/**
	 * Puts the text on the system clipboard.
	 */
	public static void copyToClipboard(String text) {
		// In headless mode the toolkit's clipboard would throw; checking first gives the localized
		// message.
		if (GraphicsEnvironment.isHeadless())
			throw new RuntimeException(Messages.Utilities_errorCopyToClipboardInHeadlessMode);
		StringSelection selection = new StringSelection(text);
		// The selection also serves as its own clipboard owner.
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(selection, selection);
	}
}
