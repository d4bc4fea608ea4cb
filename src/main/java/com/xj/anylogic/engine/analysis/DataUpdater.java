package com.xj.anylogic.engine.analysis;

import com.xj.anylogic.engine.internal.Messages;

import java.io.Serializable;

/**
 * Base class for objects that update the contents of a data item. Classes
 * derived from this one should override <code>update</code> methods for those
 * chart items that need to be updated.
 *
 * @see DataSet
 * @see HistogramData
 */
public class DataUpdater implements Serializable {

    private static final long serialVersionUID = 2877190654801130229L;

    /**
     * Null updater that does nothing
     */
    static final DataUpdater NULL_UPDATER = new DataUpdater();

    public void update(DataSet data) {
        // base class does nothing
    }

    /**
     * Returns the horizontal coordinate for the value passed to the method
     * {@link DataSet#add(double)}
     *
     * Override the method to specify the horizontal coordinate. The method
     * should always return a valid value. The default implementation throws
     * {@link UnsupportedOperationException}.
     *
     * @return The horizontal coordinate for the value passed to the method
     *         {@link DataSet#add(double)}
     */
    public double getDataXValue() {
        throw new UnsupportedOperationException(Messages.DataUpdater_errNoHorizAxisValueForAdd);
    }

    public void update(HistogramData data) {
        // base class does nothing
    }

    public void update(Histogram2DData data) {
        // base class does nothing
    }

    public void update(StatisticsContinuous stats) {
        // base class does nothing
    }

    public void update(StatisticsDiscrete stats) {
        // base class does nothing
    }
}
