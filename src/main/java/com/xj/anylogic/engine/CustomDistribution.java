package com.xj.anylogic.engine;

import com.xj.anylogic.engine.internal.Messages;
import com.xj.anylogic.engine.internal.Utils;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Random;

public class CustomDistribution implements Serializable {
	
	private static final long serialVersionUID = 370375483283313803L;
	
	public static final int INTERPOLATION_NONE = 0;
	public static final int INTERPOLATION_STEP = 1;
	public static final int INTERPOLATION_LINEAR = 2;
	
	private Random rng;
	private final int interpolationType;
	private final double[] values;
	private final double[] rates;
	private final double[] sums;
	private final double integral;

	public CustomDistribution(double values[], int rates[]) {
		this(values, prepareRates(rates, values), INTERPOLATION_STEP);
	}
	
	public CustomDistribution(double values[], int rates[], Random rng) {
		this(values, rates);
		this.rng = rng;
	}

	private static double[] prepareRates(int rates[], double values[]) {
		// When there is one more value than there are rates, the last rate is left at 0; only the
		// step sum reads rates up to n-2, so that slot is never used.
		int sz = values.length == rates.length + 1 ? values.length : rates.length;
		double[] res = new double[sz];
		for (int i = 0; i < rates.length; ++i) {
			res[i] = (double) rates[i];
		}
		return res;
	}
	
	public CustomDistribution(double values[], double rates[], int interpolationType) {
		// The arrays are kept by reference and sorted in place below, so the caller's arrays are
		// reordered.
		this.values = values;
		this.rates = rates;
		this.interpolationType = interpolationType;
		if (values.length != rates.length) {
			throw new RuntimeException(Messages.CustomDistribution_errorValueAndRateDontMatch);
		}
		if (values.length <= 1) {
			throw new RuntimeException(Messages.CustomDistribution_errorAtLeast2ValuesRequired);
		}
		// A bubble sort on values that swaps each rate along with its value, keeping every pair
		// together.
		for (;;) {
			boolean swaped = false;
			for (int i = 0; i < values.length - 1; ++i) {
				if (values[i + 1] < values[i]) {
					// interchange items
					double v0 = values[i];
					values[i] = values[i + 1];
					values[i + 1] = v0;
					v0 = rates[i];
					rates[i] = rates[i + 1];
					rates[i + 1] = v0;
					swaped = true;
				}
			}
			if (!swaped) {
				break;
			}
		}
		for (int i = 0; i < values.length - 1; ++i) {
			if (values[i] == values[i + 1]) {
				throw new RuntimeException(String.format(Messages.CustomDistribution_errorDuplicateValues, values[i]));
			}
		}
		
		// The last rate is not checked for being negative; under step interpolation it never
		// enters the sum.
		for (int i = 0; i < rates.length - 1; ++i) {
			if (rates[i] < 0) {
				throw new RuntimeException(String.format(Messages.CustomDistribution_errorNegativeProbabilityRate, rates[i]));
			}
		}
		// prepare "sums" array: a cumulative curve
		// a uniform random number from 0 to integral is then searched for in sums[]
		// with binary search, which gives the index in values[]
		// case INTERPOLATION_NONE
		//   sums(i) is the sum of rates(0), ..., rates(i - 1)
		// case INTERPOLATION_STEP
		//   integral = integral (from v(0) to v(n - 1)) of the step function
		//     height of step i (i = 0, ..., n - 2) is rates(i)
		//   sums(i) is the integral from v(0) to v(i), starting from sums(0) = 0
		// case INTERPOLATION_LINEAR
		//   integral = integral (from v(0) to v(n-1)) of linear function which is defined by points
		//	 sums is the result of partial integrals (with different upper limit)
		double sum = 0;
		sums = new double[values.length];
		switch (interpolationType) {
		case INTERPOLATION_NONE:
			for (int i = 0; i  < rates.length; ++i) {
				sums[i] = sum;
				sum += rates[i];
			}
			break;
		case INTERPOLATION_STEP:
			for (int i = 1; i < values.length; ++i) {
				// Values {0, 2, 5} with rates {1, 3, ...} give sums {0, 2, 11}; the third rate is
				// unused.
				sum += (values[i] - values[i - 1]) * rates[i - 1];
				sums[i] = sum;
			}
			break;
		case INTERPOLATION_LINEAR:
			for (int i = 1; i < values.length; ++i) {
				sum += (values[i] - values[i - 1]) * (rates[i] + rates[i - 1]) / 2;
				sums[i] = sum;
			}
			break;
		default:
			throw new RuntimeException(String.format(Messages.CustomDistribution_errorInvalidInterpolationType, interpolationType));
		}
		// A zero or negative total would make every draw degenerate, so it is rejected.
		if (sum <= 0) {
			throw new RuntimeException(Messages.CustomDistribution_errorInvalidRateIntegral);
		}
		integral = sum;
	}
	
	public CustomDistribution(TableFunction data) {
		this(data.getArguments(), data.getValues(), convertInterpolationTypeFromTableFunction(data.getInterpolationType()));
	}

	public CustomDistribution(double values[], double rates[], int interpolationType, Random rng) {
		this(values, rates, interpolationType);
		this.rng = rng;
	}
	
	public CustomDistribution(TableFunction data, Random rng) {
		this(data);
		this.rng = rng;
	}

	public CustomDistribution(double values[]) {
		if (values == null || values.length == 0) {
			throw new RuntimeException(Messages.CustomDistribution_errNoObservations);
		}
		Arrays.sort(values);
		this.values = values;
		// n sorted observations span n-1 unit gaps for interpolation; adding one ulp lets a draw
		// at the top still reach the last index.
		double integral = values.length - 1;
		integral += Math.ulp(integral);
		this.integral = integral;
		rates = null;
		sums = null;
		interpolationType = INTERPOLATION_STEP;
	}
	
	public CustomDistribution(double values[], Random rng) {
		this(values);
		this.rng = rng;
	}

	public CustomDistribution(int values[]) {
		if (values == null || values.length == 0) {
			throw new RuntimeException(Messages.CustomDistribution_errNoObservations);
		}
		Arrays.sort(values);
		this.values = new double[values.length];
		for (int i = 0; i < values.length; ++i) {
			this.values[i] = values[i];
		}
		// The integral is the observation count here, but get picks an index directly instead of
		// using it.
		this.integral = values.length;
		rates = null;
		sums = null;
		interpolationType = INTERPOLATION_NONE;
	}
	
	public CustomDistribution(int values[], Random rng) {
		this(values);
		this.rng = rng;
	}

	//-- generating
	public double get(Random rng) {
		if (sums == null) { // empirical distribution
			if (interpolationType == INTERPOLATION_STEP) {
				double v = Utilities.uniform(0, integral, rng);
				// v is a position in observation-index units; rounding up picks the upper
				// observation of the gap, and the loops below widen it to the whole run of equal
				// values.
				int i1 = Math.min((int) Math.ceil(v), values.length - 1);
				int i2 = i1;
				while (++i2 < values.length && values[i2] == values[i1]) {
					// search for the greatest index with the same value
				}
				--i2;
				i1 = i1 - 1;
				while (i1 >= 0 && values[i1] == values[i2]) {
					// search for the smallest index with the same value
					--i1;
				}
				// now
				//   v(i1) < v(i1 + 1) = v(i1 + 2) = ... = v(i2 - 1) = v(i2) < v(i2 + 1)
				//   v(i1 + 1) = v(i1 + 2) = ... = v(i2 - 1) = v(i2) is the value we are looking for
				if (i1 < 0) { // all values from 0 to i2 are the same
					return values[0];
				}
				if (i2 == i1) {
					return values[i2];
				}
				// result is between v(i1) and v(i2)
				return values[i1] + (values[i2] - values[i1]) * (v - i1) / (i2 - i1);
			} else {
				int i = Utilities.uniform_discr(0, values.length - 1, rng);
				return values[i];
			}
		} else {
			double u = Utilities.uniform(0, integral, rng);
			int i1 = 0, i2 = sums.length - 1, i;
			// Binary search keeps sums[i1] <= u below sums[i2] until the two indices are adjacent.
			while (i2 - i1 > 1) {
				i = (i1 + i2) / 2;
				if (u < sums[i]) {
					i2 = i;
				} else {
					i1 = i;
				}
			}
			// now i1, i2 are adjacents and
			// Case NONE: sums(i1) <= u < sums(i2)
			// Case STEP or LINEAR: sums(i1) <= u <= sums(i2)
			if (interpolationType == INTERPOLATION_NONE) {
				if (sums[i2] <= u) {
					return values[i2];
				} else {
					return values[i1];
				}
			} else { // STEP or LINEAR
				// A zero-width interval with no mass gives its left value instead of dividing by
				// zero.
				if (sums[i1] == sums[i2]) {
					return values[i1];
				}
				if (interpolationType == INTERPOLATION_STEP) {
					return Utilities.uniform(rng) * (values[i2] - values[i1]) + values[i1];
				} else {
					double rate1 = rates[i1];
					double rate2 = rates[i2];
					double avgRate = (rate1 + rate2) / 2;
					// Rates are divided by their mean so the trapezium density integrates to 1
					// over (0, 1).
					double x = random_trapezium(rng, rate1 / avgRate, rate2 / avgRate);
					return x * (values[i2] - values[i1]) + values[i1];
				}
			}
		}
	}
	
	public double get() {
		if (rng == null) {
			throw new RuntimeException(Messages.CustomDistribution_errorNoRNGDuringGet);
		}
		return get(rng);
	}
	
	public double get(double min, double max, double shift, double scale, Random rng) {
		double b;
		if (min > max) {
			b = max; max = min; min = b;
		} else if (min == max) {
			return min;
		}
		// With scale 0 every draw equals shift; outside [min, max] the retry loop below would
		// never stop, so it is rejected.
		if (scale == 0) {
			// shift is the only value which is possible
			if (shift < min || shift > max) {
				throw new RuntimeException(Messages.CustomDistribution_errorStretchIsZero);
			}
		}
		double x = shift;
		// Draws are repeated until one falls in [min, max]; a narrow range against the
		// distribution's support can loop for a long time.
		do {
			x = get(rng) * scale + shift;
		} while (x < min || x > max);
		return x;
	}
	
	public double get(double min, double max, double shift, double scale) {
		if (rng == null) {
			throw new RuntimeException(Messages.CustomDistribution_errorNoRNGDuringGet);
		}
		return get(min, max, shift, scale, rng);
	}
	
	//-- service
	String briefInfo() {
		StringBuilder b = new StringBuilder();
		toStringType(b);
		return b.toString();
	}

	private void toStringType(StringBuilder b) {
		if (sums == null) { // empirical
			b.append(Messages.CustomDistribution_tostr_empirical);
			b.append(interpolationType == INTERPOLATION_STEP ? Messages.CustomDistribution_tostr_empiricalContinuous : Messages.CustomDistribution_tostr_empiricalDiscrete);
		} else {
			b.append(Messages.CustomDistribution_interpolationType_);
			switch (interpolationType) {
			case INTERPOLATION_NONE: b.append(Messages.CustomDistribution_noInterpolation); break;
			case INTERPOLATION_LINEAR: b.append(Messages.CustomDistribution_linear); break;
			case INTERPOLATION_STEP: b.append(Messages.CustomDistribution_step); break;
			}
		}
	}
	
	@Override
	public String toString() {
		StringBuilder b = new StringBuilder(Messages.CustomDistribution_customDistribution_toString_part);
		b.append(Utils.LINE_SEPARATOR);
		toStringType(b);
		b.append(Utils.LINE_SEPARATOR);
		b.append(Messages.CustomDistribution_randomNumberGenerator_).append(rng == null ? Messages.CustomDistribution_notSet_RNG : Messages.CustomDistribution_set_RNG);
		b.append(Utils.LINE_SEPARATOR);
		b.append(values.length);
		if (rates != null) {
			// matrix
			b.append(Messages.CustomDistribution__rows).append(Utils.LINE_SEPARATOR);
			for (int i = 0; i < values.length; ++i) {
				b.append(Utilities.format(values[i])).append('\t')
				.append(Utilities.format(rates[i])).append(Utils.LINE_SEPARATOR);
			}
		} else {
			// vector
			b.append(Messages.CustomDistribution_tostr__observations).append(Utils.LINE_SEPARATOR);
			int maxObservations = Math.min(100, values.length);
			for (int i = 0; i < maxObservations; ++i) {
				b.append(Utilities.format(values[i])).append(Utils.LINE_SEPARATOR);
			}
			if (values.length > 100) {
				b.append("...").append(Utils.LINE_SEPARATOR);
			}
		}
		return b.toString();
	}
	
	//-- implementation
	
	// generate a random variable on (0, 1) for distribution with density, which is a linear function
	// between 0 and 1, density(0) = "rate0", density(1) = "rate1"
	private double random_trapezium(Random rng, double rate0, double rate1) {
		if (rate0 == rate1) {
			// uniform distribution
			return Utilities.uniform(rng);
		}
		// inverse of the distribution function applied to a uniform random number U on (0, 1)
		return (Math.sqrt(rate0 * rate0 + 2 * (rate1 - rate0) * Utilities.uniform(rng)) - rate0) / (rate1 - rate0);
		
	}
	
	/**
	 * The input codes 0, 1 and 2 happen to equal the constants here, but they are mapped one by
	 * one so the two numberings stay independent.
	 */
	private static int convertInterpolationTypeFromTableFunction(int interpolationType) {
		switch (interpolationType) {
		case 0: return INTERPOLATION_NONE;
		case 2: return INTERPOLATION_LINEAR;
		case 1: return INTERPOLATION_STEP;
		default: 
			throw new RuntimeException(String.format(Messages.CustomDistribution_errorNotSupportedTableFunctionInterpolationType, interpolationType));
		}
	}
	
}
