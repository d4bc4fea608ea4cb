/*
 * Small replacement of the optimizer (com.opttek.optquest), which no registry serves: the error of an
 * optimization call, with its number and description. Written from the runtime's calls only.
 */
package com.opttek.optquest;

public class COptQuestException extends Exception {

	private static final long serialVersionUID = 1L;

	/** A bound or count is invalid, e.g. a lower bound above the upper one */
	static final int INVALID_VALUE = -1;
	/** A variable, requirement or objective is not part of the optimization */
	static final int UNKNOWN_COMPONENT = -2;
	/** A string constraint can't be parsed or evaluated */
	static final int INVALID_EQUATION = -3;

	private final int errorNumber;

	COptQuestException(int errorNumber, String description) {
		super(description);
		this.errorNumber = errorNumber;
	}

	public String Description() {
		return getMessage();
	}

	public int ErrorNumber() {
		return errorNumber;
	}
}
