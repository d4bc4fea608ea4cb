package com.xj.anylogic.engine;

import com.xj.anylogic.engine.internal.Messages;
import com.xj.anylogic.engine.internal.Utils;
import com.xj.anylogic.engine.internal.numeric_methods.LSQP;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Arrays;

/**
 * A deterministic function, whose values are given by a table. Can be a 1D dimensional function of 
 * an argument. Can return a value given a value of an argument. Both argument and value may be of 
 * double type only. Supports many different interpolation methods:
 * <ul>
 * <li>no interpolation means that only those argument values that are defined in the table may be specified when 
 * requesting a function value. Then the value of the table is returned.
 * <li>stepwise interpolation means that a function value returns the nearest smaller argument value that is defined 
 * in the table. Then the value, which corresponds to that argument value, is returned.
 * <li>linear interpolation means that a function value is computed by linear interpolation between two nearest argument
 *  values defined in the table.
 * <li>spline interpolation means that a function value is computed by spline interpolation between two nearest argument 
 * values defined in the table.
 * <li>polynomial approximation builds a single approximating polynomial for all defined values. 
 * </ul>
 * The terms 'two nearest argument values' for the latter interpolation algorithms means function arguments that are used in the 
 * definition of the table of the function, and they are nearest with regard to stepwise interpolation algorithm.
 * <p>
 * Also it's possible to set behavior of the function if its actual argument goes out of range:
 * <ul>
 * <li>error action means exception is raised.
 * <li>nearest available action means that a value of function is taken from a table according to the nearest argument value of the table
 * <li>predefined value action means that the function takes the same predifined value in any "out of ragge" situation
 * <li>repeat action means that the function periodically repeats its values according to the segment from the smallest to the largest argument values.
 * <li>extrapolate action means the nearest value for stepwise interpolation and curve extrapolation for higher-order interpolations of the function.
 * </ul>
 */

public class TableFunction implements Serializable {
	private static final long serialVersionUID = 1850888821115257512L;

	// types of table interpolation
	/* In f(x), if x not present, error */public static final int INTERPOLATION_NONE = 0;
	/* In f(x), for x not present, step */public static final int INTERPOLATION_STEP = 1;
	/* In f(x), for x not present, linear */public static final int INTERPOLATION_LINEAR = 2;
	/* In f(x), for x not present, spline */public static final int INTERPOLATION_SPLINE = 3;
	/* In f(x), for x not present, approximate */public static final int INTERPOLATION_APPROXIMATION = 4;

	// types of actions on values out of range
	/* In f(x), if x out of range, error */public static final int OUTOFRANGE_ERROR = 0;
	/* In f(x), if x out of range, nearest value (replace x by nearest value from range) */public static final int OUTOFRANGE_NEAREST = 1;
	/* In f(x), if x out of range, custom value (f(x)=value) */public static final int OUTOFRANGE_CUSTOM = 2;
	/* In f(x), if x out of range, repeat values (continue repeating function with cycle=range size) */public static final int OUTOFRANGE_REPEAT = 3;
	/* In f(x), if x out of range, extrapolate value (for INTERPOLATION_STEP same as OUTOFRANGE_NEAREST) */public static final int OUTOFRANGE_EXTRAPOLATE = 4;

	/** type of table interpolation */
	private int interpolationType;
	/** type of action on values out of range */
	private int outOfRangeType;
	/** value that is used as custom value in OUT_OF_RANGE_CUSTOM flag set */
	private double outOfRangeDefaultValue;
	/** Values of function arguments */
	private double[] xpoints;
	/** Values of function values */
	private double[] ypoints;
	/** Second derivatives for splines. Only for 'spline' interpolation */
	private double[] y2points;
	/** Uses for interpolation apporximation */
	private transient LSQP approximation;
	/** Method of approximation. Only for 'approximation' iterpolation */
	private int approximationOrder;

	/**
	 * Constructs the table function
	 * 
	 * @param xpoints
	 *            {@code double[]} the array of arguments
	 * @param ypoints
	 *            {@code double[]} the array of values
	 * @param interpolationType
	 *            {@code int}
	 * @param outOfRangeType
	 *            {@code int}
	 * @param outOfRangeDefaultValue
	 *            {@code double}
	 * @deprecated use
	 *             {@link #TableFunction(double[], double[], int, int, int, double)}
	 */
	@Deprecated
	public TableFunction(double[] xpoints, double[] ypoints,
			int interpolationType, int outOfRangeType,
			double outOfRangeDefaultValue) {
		// The deprecated form always passes approximation order 1.
		this(xpoints, ypoints, interpolationType, 1, outOfRangeType,
				outOfRangeDefaultValue);
	}

	/**
	 * Constructs the table function
	 * 
	 * @param xpoints
	 *            {@code double[]} the array of arguments
	 * @param ypoints
	 *            {@code double[]} the array of values
	 * @param interpolationType
	 *            {@code int}
	 * @param approximationOrder
	 *            {@code int}
	 * @param outOfRangeType
	 *            {@code int}
	 * @param outOfRangeDefaultValue
	 *            {@code double}
	 */
	public TableFunction(double[] xpoints, double[] ypoints,
			int interpolationType, int approximationOrder, int outOfRangeType,
			double outOfRangeDefaultValue) {

		checkInterpolationType(interpolationType);
		this.interpolationType = interpolationType;

		// The order is validated only for approximation, and it is checked against the point count
		// before the arrays themselves are validated.
		if (this.interpolationType == INTERPOLATION_APPROXIMATION)
			checkApproximationOrder(approximationOrder, xpoints);
		this.approximationOrder = approximationOrder;

		checkOutOfRangeAction(outOfRangeType);
		this.outOfRangeType = outOfRangeType;

		this.outOfRangeDefaultValue = outOfRangeDefaultValue;

		// This must come last, because it reads interpolationType to decide whether to build
		// spline or approximation data.
		setArgumentsAndValues(xpoints, ypoints);
	}

	/**
	 * Returns the value corresponding to the argument value
	 * 
	 * @param xvalue
	 *            the argument
	 * @return the value
	 */
	public double get(double xvalue) {

		// Without interpolation, only an exact argument match returns a value. The out-of-range
		// action is ignored, and an empty table always throws.
		if (interpolationType == INTERPOLATION_NONE) {

			// no interpolation - only direct value match allowed
			if (xpoints.length >= 2) {
				// indexOf clamps to 0 below the first argument and to the last index above the
				// range, so a non-matching value fails the equality test and throws.
				int index = indexOf(xvalue);
				if (xvalue == xpoints[index])
					return ypoints[index];
			} else if (xpoints.length == 1 && xvalue == xpoints[0])
				return ypoints[0];
			throw new RuntimeException(String.format(
					Messages.TableFunction_errorNotMatchingArgumentWithoutInterpolation,
					xvalue));
		}

		// here we use value-substitution approach for out of range values

		if (xpoints.length < 2) {

			// degenerate case

			double value;
			// With fewer than two points there is nothing to interpolate. One point gives its y on
			// an exact match. Otherwise NEAREST, REPEAT and EXTRAPOLATE return that y, or NaN when
			// the table is empty.
			if (xpoints.length == 1) {
				// single point - exact match or out of range
				value = ypoints[0];
				if (xvalue == xpoints[0])
					return value;
			} else
				// no points - out of range
				value = Double.NaN;

			switch (outOfRangeType) {
			case OUTOFRANGE_CUSTOM:
				return outOfRangeDefaultValue;
			case OUTOFRANGE_ERROR:
				throw new RuntimeException(String.format(
						Messages.TableFunction_errorArgumentOutOfRange,
						xvalue));
			case OUTOFRANGE_EXTRAPOLATE:
			case OUTOFRANGE_NEAREST:
			case OUTOFRANGE_REPEAT:
				return value;

			}

		}

		if (xvalue < xpoints[0] || xpoints[xpoints.length - 1] < xvalue) {

			// value is out of interpolation range

			switch (outOfRangeType) {
			case OUTOFRANGE_CUSTOM:
				// extrapolate value (by custom value)
				return outOfRangeDefaultValue;
			case OUTOFRANGE_ERROR:
				throw new RuntimeException(String.format(
						Messages.TableFunction_errorArgumentOutOfRange,
						xvalue));
			case OUTOFRANGE_NEAREST:
				// extrapolate value (by value of nearest argument)
				return xvalue < xpoints[0] ? ypoints[0]
						: ypoints[ypoints.length - 1];
			case OUTOFRANGE_REPEAT: {
				// replace range with periodically repeated intervals
				double range = xpoints[xpoints.length - 1] - xpoints[0];
				// compute number of time periods interval must be shifted in
				// either direction to obtain input condition
				int ncycles = (int) ((xvalue - xpoints[0]) / range);
				xvalue = ncycles > 0 ? xvalue - ncycles * range : xvalue
						+ (-ncycles + 1) * range;
				// check that the above fudge has worked
				if (xvalue < xpoints[0]
						|| xvalue >= xpoints[xpoints.length - 1])
					xvalue = xpoints[0];
				// Control falls through to the interpolation below using the shifted argument.
				break;
			}
			// The argument is kept as is. STEP then gives the nearest end value because indexOf
			// clamps, while LINEAR and SPLINE extend the first or last segment.
			case OUTOFRANGE_EXTRAPOLATE:
				break;
			}

		}

		switch (interpolationType) {

		case INTERPOLATION_STEP:
			return ypoints[indexOf(xvalue)];

		case INTERPOLATION_LINEAR: {
			int index = indexOf(xvalue);
			// Index n-1 means x is at or beyond the last point. Only EXTRAPOLATE steps back one
			// index to reuse the last segment.
			if (index == xpoints.length - 1) {
				if (outOfRangeType == OUTOFRANGE_EXTRAPOLATE)
					index--;
				else
					return ypoints[ypoints.length - 1];
			}
			// With points (0,0) and (10,20), x = 2.5 gives 0 + 20 * 2.5 / 10 = 5.
			return ypoints[index]
					+ (ypoints[index + 1] - ypoints[index])
					* (xvalue - xpoints[index])
					/ (xpoints[index + 1] - xpoints[index]);
		}

		case INTERPOLATION_SPLINE:

			int index = indexOf(xvalue);
			if (index == xpoints.length - 1) {
				if (outOfRangeType == OUTOFRANGE_EXTRAPOLATE)
					index--;
				else
					return ypoints[ypoints.length - 1];
			}
			// a and b are the weights of the left and right points and always sum to 1. The cubic
			// correction uses the second derivatives built by prepareSpline and is zero at both
			// segment ends.
			double h_index = xpoints[index + 1] - xpoints[index], a = (xpoints[index + 1] - xvalue)
					/ h_index, b = (xvalue - xpoints[index]) / h_index;
			return a * ypoints[index]
					+ b
					* ypoints[index + 1]
					+ ((a * a * a - a) * y2points[index] + (b * b * b - b)
							* y2points[index + 1]) * (h_index * h_index) / 6.0;

		case INTERPOLATION_APPROXIMATION:
			// With EXTRAPOLATE the polynomial is evaluated at the raw argument, with no clamping.
			return approximation.get(xvalue);
		default:
			throw new RuntimeException(String.format(
					Messages.TableFunction_errorInvalidInterpolationType,
					interpolationType));
		}
	}

	/**
	 * Sets arguments and values of the function.
	 * 
	 * @param newArguments
	 *            {@code double[]}
	 * @param newValues
	 *            {@code double[]} the new values
	 */
	public void setArgumentsAndValues(double[] newArguments,
			double[] newValues) {

		// The given arrays are stored without copying and are sorted in place, so the caller's
		// arrays get reordered.
		xpoints = newArguments;
		ypoints = newValues;

		if (xpoints.length != ypoints.length) {
			throw new RuntimeException(
					Messages.TableFunction_errorArgumentsAndValuesDontMatch);
		}

		// make sure arguments are always in the ascending order

		if (xpoints.length > 1) {
			boolean unordered;
			// This is a bubble sort that swaps each y together with its x so the pairs stay
			// aligned. It repeats passes until one makes no swap, which is O(n^2) in the worst
			// case.
			do {
				unordered = false;
				for (int i = 0; i < xpoints.length - 1; i++)
					if (xpoints[i + 1] < xpoints[i]) {
						double xtmp = xpoints[i];
						xpoints[i] = xpoints[i + 1];
						xpoints[i + 1] = xtmp;
						double ytmp = ypoints[i];
						ypoints[i] = ypoints[i + 1];
						ypoints[i + 1] = ytmp;
						unordered = true;
					}
			} while (unordered);

			// also check that there are no duplicate arguments
			for (int i = 0; i < xpoints.length - 1; i++)
				if (xpoints[i] == xpoints[i + 1])
					throw new RuntimeException(String.format(
							Messages.TableFunction_errorDuplicateArguments,
							xpoints[i]));
		}

		// Derived spline or approximation data is rebuilt after every change of points.
		if (interpolationType == INTERPOLATION_SPLINE)
			prepareSpline();
		if (interpolationType == INTERPOLATION_APPROXIMATION)
			prepareApproximation();
	}

	/**
	 * Returns the array of arguments of the function.
	 * 
	 * @return {@code double[]}
	 */
	public double[] getArguments() {
		return xpoints;
	}

	/**
	 * Returns the array of values of the function.
	 * 
	 * @return {@code double[]}
	 */
	public double[] getValues() {
		return ypoints;
	}

	/**
	 * Returns the number of points of the function
	 * 
	 * @return {@code int}
	 */
	public int getLength() {
		return xpoints.length;
	}

	/**
	 * Returns next (after xvalue) argument value of the function
	 * 
	 * @param xvalue
	 *            the argument value
	 * @return next (after xvalue) argument value of the function
	 */
	public double getNextArgument(double xvalue) {

		// With one point, that point is the next argument only for values below it. Otherwise, and
		// for an empty table, the result is infinity.
		if (xpoints.length < 2) {

			// degenerate case

			if (xpoints.length == 1 && xvalue < xpoints[0])
				return xpoints[0];
			else
				return Double.POSITIVE_INFINITY;
		}

		// The result is the next table argument strictly greater than x. An x equal to a table
		// argument yields the following one.
		if (outOfRangeType != OUTOFRANGE_REPEAT) {

			if (xvalue < xpoints[0])
				return xpoints[0];
			if (xpoints[xpoints.length - 1] <= xvalue)
				return Double.POSITIVE_INFINITY;
			return xpoints[indexOf(xvalue) + 1];
		}

		double offset = 0;

		if (xvalue < xpoints[0]
				|| xpoints[xpoints.length - 1] <= xvalue) {

			// replace value with corresponding value in original range

			double range = xpoints[xpoints.length - 1] - xpoints[0];
			// compute number of time periods interval must be shifted in
			// either direction to obtain input condition

			int ncycles = (int) ((xvalue - xpoints[0]) / range);
			// offset maps the shifted result back to the caller's period. For arguments {0, 4,
			// 10}, x = 23 gives offset -20 and x 3, so the result is 4 + 20 = 24.
			offset = ncycles > 0 ? -ncycles * range : (-ncycles + 1) * range;
			xvalue = Utilities.limit(xpoints[0], xvalue + offset,
					xpoints[xpoints.length - 1]);
			// An x landing on the last point is moved to the start of the period. For x = -10 the
			// offset becomes 10 and the result is 4 - 10 = -6.
			if (xvalue == xpoints[xpoints.length - 1]) {
				xvalue = xpoints[0];
				offset -= range;
			}

		}

		return xpoints[indexOf(xvalue) + 1] - offset;
	}

	/**
	 * Sets type of interpolation of the function.
	 * 
	 * @param newType
	 *            {@code int}
	 */
	public void setInterpolationType(int newType) {

		// Setting the same type again is a no-op, so no derived data is recomputed.
		if (newType == interpolationType)
			return;

		checkInterpolationType(newType);
		interpolationType = newType;

		if (xpoints != null && interpolationType == INTERPOLATION_SPLINE)
			prepareSpline();

		// when switching to approximation, the approximation is re-calculated
		if (interpolationType == INTERPOLATION_APPROXIMATION) {
			checkApproximationOrder(approximationOrder, xpoints);
			prepareApproximation();
		}
	}

	/**
	 * Approximation order. Ignored if interpolation is not approximation.
	 * Default setting = 1 ==> linear approximation. 2 ==> square approximation.
	 * 3 ==> cube aproximation.
	 * 
	 * @param approximationOrder
	 *            {@code int}
	 */
	public void setApproximationOrder(int approximationOrder) {
		// The order is validated against the current points even when the interpolation type is
		// not approximation.
		checkApproximationOrder(approximationOrder, xpoints);

		if (approximationOrder == this.approximationOrder)
			return;

		this.approximationOrder = approximationOrder;
		if (interpolationType == INTERPOLATION_APPROXIMATION)
			prepareApproximation();
	}

	/**
	 * Returns approximation order
	 * 
	 * @return approximationOrder
	 */
	public int getApproximationOrder() {
		return this.approximationOrder;
	}

	/**
	 * Calculates polynom coefficients for approximation
	 */
	private void prepareApproximation() {
		// an existing approximation object is overwritten
		approximation = new LSQP(approximationOrder, xpoints, ypoints);
		approximation.solve(approximationOrder);
	}

	/**
	 * Checks the interpolation type. If it is not a valid type, throws
	 * exception.
	 * 
	 * @param interpolationType
	 *            {@code int}
	 */
	private static void checkInterpolationType(int interpolationType) {
		switch (interpolationType) {
		case INTERPOLATION_NONE:
		case INTERPOLATION_STEP:
		case INTERPOLATION_LINEAR:
		case INTERPOLATION_SPLINE:
		case INTERPOLATION_APPROXIMATION:
			break;
		default:
			throw Utils
					.dropLastFromStack(new IllegalArgumentException(
							String
									.format(
											Messages.TableFunction_errorInvalidInterpolationType_ValidTypesAre_,
											interpolationType,
											"INTERPOLATION_NONE, INTERPOLATION_STEP, INTERPOLATION_LINEAR, INTERPOLATION_SPLINE, INTERPOLATION_APPROXIMATION"))); //$NON-NLS-1$
		}

	}

	/**
	 * Checks that the order of approximation is valid for the number of
	 * arguments of the function; throws exception otherwise.
	 * 
	 * @param approximationOrder
	 *            {@code int}
	 * @param X
	 *            {@code double[]}
	 */
	private static void checkApproximationOrder(int approximationOrder,
			double[] X) {
		// A polynomial of order k needs at least k + 1 points, so 3 points allow orders 0 to 2.
		if (approximationOrder < 0 || approximationOrder >= X.length) {
			throw Utils
					.dropLastFromStack(new IllegalArgumentException(
							String
									.format(
											Messages.TableFunction_errorInvalidApproximationOrder_,
											approximationOrder)));
		}
	}

	/**
	 * Returns the interpolation type of the function.
	 * 
	 * @return {@code int}
	 */
	public int getInterpolationType() {
		return interpolationType;
	}

	/**
	 * Sets the action of the function when its argument goes out of range.
	 * 
	 * @param outOfRangeType
	 *            {@code int}
	 */
	public void setOutOfRangeAction(int outOfRangeType) {

		// No recomputation is needed, because get applies the out-of-range action on each call.
		checkOutOfRangeAction(outOfRangeType);
		this.outOfRangeType = outOfRangeType;
	}

	/**
	 * Checks supposed action when value is out of range.
	 * 
	 * @param outOfRangeType
	 *            type of action {@code int}
	 */
	private void checkOutOfRangeAction(int outOfRangeType) {
		switch (outOfRangeType) {
		case OUTOFRANGE_ERROR:
		case OUTOFRANGE_NEAREST:
		case OUTOFRANGE_CUSTOM:
		case OUTOFRANGE_REPEAT:
		case OUTOFRANGE_EXTRAPOLATE:
			break;
		default:
			throw Utils
					.dropLastFromStack(new IllegalArgumentException(
							String
									.format(
											Messages.TableFunction_errorInvalidOutOfRangeActionType_ValidTypesAre_,
											outOfRangeType,
											"OUTOFRANGE_ERROR, OUTOFRANGE_NEAREST, OUTOFRANGE_CUSTOM, OUTOFRANGE_REPEAT, OUTOFRANGE_EXTRAPOLATE"))); //$NON-NLS-1$
		}
	}

	/**
	 * Returns the out of range type of the function.
	 * 
	 * @return {@code int}
	 */
	public int getOutOfRangeAction() {
		return outOfRangeType;
	}

	/**
	 * Sets the default value of the function if it's argument goes out of
	 * range.
	 * 
	 * @param value
	 *            {@code double}
	 */
	public void setOutOfRangeDefaultValue(double value) {
		outOfRangeDefaultValue = value;
	}

	/**
	 * Returns the default value of the function if it's argument goes out of
	 * range.
	 * 
	 * @return {@code double}
	 */
	public double getOutOfRangeDefaultValue() {
		return outOfRangeDefaultValue;
	}

	/**
	 * Constructs a string representation of this function
	 */
	@Override
	public String toString() {
		StringBuilder result = new StringBuilder(Messages.TableFunction_tableFunction);
		result.append(Utils.LINE_SEPARATOR);

		switch (interpolationType) {
		case INTERPOLATION_NONE:
			result.append(Messages.TableFunction_no_interpolation);
			break;

		case INTERPOLATION_STEP:
			result.append(Messages.TableFunction_step);
			break;

		case INTERPOLATION_LINEAR:
			result.append(Messages.TableFunction_linear);
			break;

		case INTERPOLATION_SPLINE:
			result.append(Messages.TableFunction_spline);
			break;
			
		case INTERPOLATION_APPROXIMATION:
			result.append(Messages.TableFunction_approximation);
			break;
		}
		result.append(Messages.TableFunction__interpolation)
				.append(Utils.LINE_SEPARATOR);

		result.append(Messages.TableFunction_ifArgumentIsOutOfRange);
		switch (outOfRangeType) {
		case OUTOFRANGE_ERROR:
			result.append(Messages.TableFunction_throwsException);
			break;

		case OUTOFRANGE_NEAREST:
			result.append(Messages.TableFunction_usesNearestArgValue);
			break;

		case OUTOFRANGE_CUSTOM:
			result.append(String.format(
					Messages.TableFunction_usesCustomValue,
					outOfRangeDefaultValue));
			break;
			
		case OUTOFRANGE_REPEAT:
			result.append(Messages.TableFunction_periodicallyRepeats);
			break;
			
		case OUTOFRANGE_EXTRAPOLATE:
			result.append(Messages.TableFunction_extrapolates);			
			break;
		}
		result.append(Utils.LINE_SEPARATOR);

		result.append(xpoints.length).append(Messages.TableFunction__rows)
				.append(Utils.LINE_SEPARATOR);
		for (int i = 0; i < xpoints.length; i++)
			result.append(Utilities.format(xpoints[i]))
					.append('\t')
					.append(Utilities.format(ypoints[i]))
					.append(Utils.LINE_SEPARATOR);

		return result.toString();
	}

	/**
	 * Returns index of the argument equal to or nearest lower argument of the
	 * given value. If the value is lower than the first argument, returns 0.
	 * 
	 * @param x
	 * @return {@code index point}
	 */
	int indexOf(double x) {
		/*
		 * At application level, the table is treated as a step function. If X
		 * is lower than a distribution start value, then interpolation is not
		 * possible and Y of the lowest point is used.
		 * 
		 * Given a sorted arrays of pairs of X and Y values, return the nearest
		 * lower or equal X.
		 */
		int index = Arrays.binarySearch(xpoints, x);
		/*
		 * if x is not found, take the index before the insertion point, but
		 * not less than 0
		 */
		if (index < 0) {
			// For a missing key, binarySearch returns -(insertion point) - 1, so this is the
			// insertion point minus 1. For arguments {0, 4, 10}: 5 maps to 1, -1 maps to -1 and is
			// clamped to 0, and 12 maps to 2.
			index = -index - 2;
			if (index < 0)
				index = 0;
		}

		return index;
	}

	private void prepareSpline() {

		int n = xpoints.length;

		double[] x = xpoints, y = ypoints;

		y2points = new double[n];

		// degenerate cases

		if (n < 2) {
			// get handles fewer than two points before using y2points, so these zeros are never
			// read for interpolation.
			if (n == 1)
				y2points[0] = 0.0;
			return;
		}

		double[] u = new double[n];

		// corner point on the left
		u[0] = y2points[0] = 0.0;

		// kernel points - solves tridiagonal equastion system for the second
		// derivatives
		// using Gauss method
		for (int i = 1; i <= n - 2; i++) {
			// sig is a damping coefficient of sweep
			double sig = (x[i] - x[i - 1]) / (x[i + 1] - x[i - 1]);
			// This is the forward sweep of the tridiagonal system. y2points temporarily holds the
			// elimination factors until back substitution.
			double p = sig * y2points[i - 1] + 2.0;
			y2points[i] = (sig - 1.0) / p;
			u[i] = (y[i + 1] - y[i]) / (x[i + 1] - x[i]) - (y[i] - y[i - 1])
					/ (x[i] - x[i - 1]);
			u[i] = (6.0 * u[i] / (x[i + 1] - x[i - 1]) - sig * u[i - 1]) / p;
		}

		// corner point on the right
		double qn, un;
		qn = un = 0.0;
		// Because qn and un are 0, the last second derivative is 0, as is the first. This gives a
		// natural spline.
		y2points[n - 1] = (qn - un * u[n - 2])
				/ (un * y2points[n - 2] + 1.0);

		// reverse substitution
		for (int i = n - 2; i >= 0; i--)
			y2points[i] = y2points[i] * y2points[i + 1] + u[i];
	}

	private void readObject(ObjectInputStream aInputStream)
			throws IOException, ClassNotFoundException {
		aInputStream.defaultReadObject();
		// rebuild the transient approximation
		if (interpolationType == INTERPOLATION_APPROXIMATION) {
			// approximation is transient and is rebuilt here. y2points is serialized, so it needs
			// no rebuild.
			prepareApproximation();
		}
	}

}
