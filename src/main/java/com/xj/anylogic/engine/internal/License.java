package com.xj.anylogic.engine.internal;

/**
 * The licence value that the runtime's checks read. It holds the number it is given. No key format
 * is known here, so every part of it reads as unlicensed, whatever that number is.
 */
public class License extends Number {

	private static final long serialVersionUID = 1L;

	/**
	 * Held as given; a null value makes every conversion below throw NullPointerException.
	 */
	private final Number value;

	public License(Number value) {
		this.value = value;
	}

	/**
	 * Returns the value of a licence that holds nothing.
	 */
	public static Number getEmptyLicense() {
		return Integer.valueOf(0);
	}

	/**
	 * The parts and flags are always 0, whatever value is held.
	 */
	public int getEditionPart() {
		return 0;
	}

	public int getProEditionPart() {
		return 0;
	}

	public int getModificationPart() {
		return 0;
	}

	public int getLicenseFlags() {
		return 0;
	}

	@Override
	public int intValue() {
		// The conversions follow the held Number's own rules, so a Long beyond int range is
		// narrowed by intValue.
		return value.intValue();
	}

	@Override
	public long longValue() {
		return value.longValue();
	}

	@Override
	public float floatValue() {
		return value.floatValue();
	}

	@Override
	public double doubleValue() {
		return value.doubleValue();
	}
}
