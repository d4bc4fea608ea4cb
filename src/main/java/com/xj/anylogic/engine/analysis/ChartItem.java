package com.xj.anylogic.engine.analysis;

import com.xj.anylogic.engine.internal.CSVDataProvider;

import java.io.Serializable;

/**
 * Base class for data item (DataSet) displayed in a chart.
 */
public class ChartItem extends CSVDataProvider implements Serializable {

    private static final long serialVersionUID = -6143680076835645392L;

    /**
     * Counter raised on every change to the item's data, so viewers can detect updates by
     * comparing versions.
     */
    protected long version = 0;

    /**
     * Update this object's values with new data. Does nothing by default.
     */
    public void update() {
    }

    public long getVersion() {
        return version;
    }
}
