package com.xj.anylogic.engine.analysis;

import com.xj.anylogic.engine.Utilities;
import com.xj.anylogic.engine.internal.CSVUtilities;
import com.xj.anylogic.engine.internal.LineReader;
import com.xj.anylogic.engine.internal.Messages;
import com.xj.anylogic.engine.internal.PrintWriter;

/**
 * Represents a single data value that can be displayed in a chart and written
 * to or read from CSV.
 */
public class DataItem extends ChartItem {

    private static final long serialVersionUID = 3218494690348778002L;

    private double value = 0;

    /**
     * Sets the value of this data item.
     *
     * @param value
     *            The value to set.
     */
    public void setValue(double value) {
        // Rejects both infinities and NaN, since NaN fails both comparisons; the version is raised
        // only on success.
        if (value > Double.NEGATIVE_INFINITY && value < Double.POSITIVE_INFINITY) {
            this.value = value;
            version++;
        }
        else {
            throw new RuntimeException(String.format(Messages.DataItem_errorInvalidValue, value));
        }
    }

    /**
     * Gets the value of this data item.
     *
     * @return The value of this data item.
     */
    public final double getValue() {
        return value;
    }

    @Override
    public String toString() {
        return Utilities.format(value);
    }

    @Override
    public void update() {
        // does nothing
    }

    @Override
    protected final void writeToCSV(PrintWriter out, boolean includeSeed) {
        out.println(CSVUtilities.formatForCSV(value));
    }

    @Override
    protected final String readFromCSV(LineReader in) throws Exception {
        // Reads exactly one line; returning null signals no further content.
        setValue(CSVUtilities.parseDoubleFromCSV(in.readLine()));
        return null;
    }
}
