package com.xj.anylogic.engine.analysis;

import com.xj.anylogic.engine.TableFunction;
import com.xj.anylogic.engine.Utilities;
import com.xj.anylogic.engine.internal.CSVUtilities;
import com.xj.anylogic.engine.internal.LineReader;
import com.xj.anylogic.engine.internal.Messages;
import com.xj.anylogic.engine.internal.PrintWriter;
import com.xj.anylogic.engine.internal.Utils;

/**
 * A cyclic data set of (X,Y) points with specified capacity. Once this of data
 * set is filled up to its capacity, all new data pushes previously added data
 * to come to the start of the data set.
 */
public class DataSet extends ChartItem {

    private static final long serialVersionUID = 879409527620309777L;

    private double[] datax; // buffer of x values
    private double[] datay; // buffer of y values
    private double xmin; // minimum value for x
    private double xmax; // maximum value for x
    private double ymin; // minimum value for y
    private double ymax; // maximum value for y
    private int capacity; // in items
    private int icurrent; // index of current item in storage array
    /**
     * Before the buffer first wraps, items occupy 0..icurrent; afterwards the oldest item is at
     * icurrent+1.
     */
    private boolean datafull; // true if datax and datay contain capacity
                              // elements, false if they contain icurrent+1
                              // elements
    private boolean allowDuplicateX = true; // allow data sets with equal x
                                            // values
    private boolean allowDuplicateY = true; // allow data sets with equal y
                                            // values
    private DataUpdater updater;

    /**
     * Create a new data set with the given capacity. At least one point must be
     * stored in the data set as it overwrites the previous points when it is
     * full.
     *
     * @param capacity
     *            The capacity of newly created data set, in points.
     * @throws RuntimeException
     *             if the capacity less than 1.
     */
    public DataSet(int capacity) {
        this(capacity, null);
    }

    /**
     * Create a new data set with the given capacity. At least one point must be
     * stored in the data set as it overwrites the previous points when it is
     * full.
     *
     * @param capacity
     *            The capacity of newly created data set, in points.
     * @param updater
     *            The object that updates this data set on {@link #update()}.
     *            May be null.
     * @throws RuntimeException
     *             if the capacity less than 1.
     */
    public DataSet(int capacity, DataUpdater updater) {
        if (capacity <= 0) {
            throw new RuntimeException(String.format(Messages.DataSet_errorInvalidCapacity, capacity));
        }
        this.capacity = capacity;
        this.datax = new double[capacity];
        this.datay = new double[capacity];
        // Null is replaced by the do-nothing updater so update() and add(y) never dereference
        // null.
        this.updater = updater != null ? updater : DataUpdater.NULL_UPDATER;
        reset();
    }

    /**
     * Switches the object updater to the one which does not change anything.
     * The data set stops being automatically updated.
     */
    public void destroyUpdater() {
        updater = DataUpdater.NULL_UPDATER;
    }

    /**
     * Remove all previously stored data points from this data set. Note that
     * this operation does not deallocate the data set, so its capacity stays
     * intact.
     */
    public synchronized void reset() {
        xmin = Double.POSITIVE_INFINITY;
        xmax = Double.NEGATIVE_INFINITY;
        ymin = Double.POSITIVE_INFINITY;
        ymax = Double.NEGATIVE_INFINITY;
        // -1 marks an empty set: size() is 0 and the next add writes index 0.
        icurrent = -1;
        datafull = false;
        version++;
    }

    /**
     * Change the capacity of this data set, in points.
     *
     * @param cap
     *            New capacity of the data set.
     * @throws RuntimeException
     *             if the specified number of points less than 1.
     */
    public synchronized void setCapacity(int cap) {
        if (cap <= 0) {
            throw new RuntimeException(String.format(Messages.DataSet_errorInvalidCapacity, cap));
        }

        double[] newdatax = new double[cap];
        double[] newdatay = new double[cap];

        // When shrinking, only the newest items are kept: copying starts at the newest and walks
        // backwards.
        int items = Math.min(size(), cap); // number of items to copy to resized
                                           // data set

        // reset all min-max values, then fill them as the data is copied to the
        // new storage
        // (cannot copy previous values, as they might be wrong now, since some
        // data is dropped)
        xmin = Double.POSITIVE_INFINITY;
        xmax = Double.NEGATIVE_INFINITY;
        ymin = Double.POSITIVE_INFINITY;
        ymax = Double.NEGATIVE_INFINITY;

        int ifrom = icurrent; // index in the existing storage from where the
                              // data is copied, last to first
        for (int i = items - 1; i >= 0; i--) {

            newdatax[i] = datax[ifrom];
            if (newdatax[i] < xmin) {
                xmin = newdatax[i];
            }
            if (xmax < newdatax[i]) {
                xmax = newdatax[i];
            }

            newdatay[i] = datay[ifrom];
            if (newdatay[i] < ymin) {
                ymin = newdatay[i];
            }
            if (ymax < newdatay[i]) {
                ymax = newdatay[i];
            }

            // Steps back one slot with wraparound; adding capacity first keeps the result
            // non-negative, e.g. from 0 with capacity 5 it goes to 4.
            ifrom = (ifrom + capacity - 1) % capacity;
        }

        // save new storage arrays and index of the last item
        capacity = cap;
        datax = newdatax;
        datay = newdatay;
        icurrent = items - 1;
        // The copied items fill 0..items-1 in order, so the new buffer starts unwrapped.
        datafull = items == cap;
        version++;
    }

    /**
     * Gets the capacity of this data set.
     *
     * @return Capacity of this data set, in data points.
     */
    public int getCapacity() {
        return capacity;
    }

    /**
     * Sets whether the data points with duplicate Y values are to be added to
     * the data set.
     *
     * Otherwise, when a new point has the same Y value as the last point, its X
     * value replaces the X value of the last point.
     *
     * @param allow
     *            Specifies whether duplicate Y values are allowed in the data
     *            set.
     */
    public void allowDuplicateY(boolean allow) {
        allowDuplicateY = allow;
    }

    /**
     * Returns whether duplicate Y values are allowed in the data set.
     *
     * @return True if duplicate Y values are allowed in the data set.
     * @see #allowDuplicateY(boolean)
     */
    public boolean duplicateYAllowed() {
        return allowDuplicateY;
    }

    /**
     * Sets whether the data points with duplicate X values are to be added to
     * the data set.
     *
     * Otherwise, when a new point has the same X value as the last point, its Y
     * value replaces the Y value of the last point.
     *
     * @param allow
     *            Specifies whether duplicate X values are allowed in the data
     *            set.
     */
    public void allowDuplicateX(boolean allow) {
        allowDuplicateX = allow;
    }

    /**
     * Returns whether duplicate X values are allowed in the data set.
     *
     * @return True if duplicate X values are allowed in the data set.
     * @see #allowDuplicateX(boolean)
     */
    public boolean duplicateXAllowed() {
        return allowDuplicateX;
    }

    /**
     * Add the specified point (x, y) to the data set.
     *
     * @param x
     *            Coordinate value to add.
     * @param y
     *            Coordinate value to add.
     */
    public synchronized void add(double x, double y) {
        // x + y is NaN if either is NaN, so one check covers both; infinities of equal sign still
        // pass.
        if (Double.isNaN(x + y)) {
            throw new RuntimeException(String.format(Messages.DataItem_errorInvalidValue, (x + y)));
        }

        version++;
        boolean again = false;
        // With duplicates disallowed, a repeated last x or y updates the last point in place
        // instead of adding one.
        if (!allowDuplicateX && icurrent >= 0 && x == datax[icurrent]) {
            // if duplicates are not allowed and this is the same as previous x,
            // then replace with new y, if allowed
            datay[icurrent] = y;
            again = true;
        }
        if (!allowDuplicateY && icurrent >= 0 && y == datay[icurrent]) {
            // if duplicates are not allowed and this is the same as previous y,
            // then replace with new x, if allowed
            datax[icurrent] = x;
            again = true;
        }
        // Min/max are widened even when the point replaced the last one, so old extremes may stay
        // in the range.
        if (x < xmin) {
            xmin = x;
        }
        if (x > xmax) {
            xmax = x;
        }
        if (y < ymin) {
            ymin = y;
        }
        if (y > ymax) {
            ymax = y;
        }
        if (again) {
            return;
        }

        // Set when the write is about to wrap to index 0, so the buffer counts as full from then
        // on.
        if (!datafull && icurrent + 1 == capacity) {
            datafull = true;
        }
        icurrent = (icurrent + 1) % capacity;

        boolean recalc = false; // true if need to recalculate min/max values
        if (datafull) {
            // the item at current index is going to be erased; recalculate
            // min/max if needed
            double xold = datax[icurrent];
            double yold = datay[icurrent];
            // If the overwritten point was on or outside any bound, it may have been an extreme,
            // so a full rescan is needed.
            if (!(xold > xmin && xold < xmax && yold > ymin && yold < ymax)) {
                recalc = true;
            }
        }

        datax[icurrent] = x;
        datay[icurrent] = y;
        if (recalc) {
            xmin = Double.POSITIVE_INFINITY;
            xmax = Double.NEGATIVE_INFINITY;
            ymin = Double.POSITIVE_INFINITY;
            ymax = Double.NEGATIVE_INFINITY;
            // Scans the whole buffer, which is valid because recalc only happens when the buffer
            // is full.
            for (int i = 0; i < datax.length; i++) {
                double xi = datax[i];
                double yi = datay[i];
                if (xi < xmin) {
                    xmin = xi;
                }
                if (xi > xmax) {
                    xmax = xi;
                }
                if (yi < ymin) {
                    ymin = yi;
                }
                if (yi > ymax) {
                    ymax = yi;
                }
            }
        }
    }

    /**
     * Add a number to this data set. In most cases, it would be more convenient
     * to use next method {@link #add(double, double)}. But if you want to make
     * a data set with only y values, you can use this method.
     *
     * @param y
     *            The ordinate (vertical component) of the new point. The
     *            abscissa value is assigned automatically from value returned
     *            by {@link DataUpdater#getDataXValue()}.
     *
     * @throws UnsupportedOperationException
     *             if the {@link DataUpdater} does not support automatically
     *             setting of horizontal coordinate.
     *
     * @see DataUpdater#getDataXValue()
     */
    public synchronized void add(double y) {
        // Throws UnsupportedOperationException unless the updater overrides getDataXValue.
        add(updater.getDataXValue(), y);
    }

    /**
     * Fills this data set with points from another data set. If this data set
     * contains any points, they are all removed and the capacity and contents
     * are updated to match the specified data set. The data points that are
     * added are being copied, so they can live independently in each of the
     * data sets.
     *
     * @param from
     *            The DataSet from which data is filled.
     */
    public synchronized void fillFrom(DataSet from) {
        // Copies arrays, so later changes to either set do not affect the other.
        capacity = from.capacity;
        datax = new double[from.datax.length];
        datay = new double[from.datay.length];
        System.arraycopy(from.datax, 0, datax, 0, from.datax.length);
        System.arraycopy(from.datay, 0, datay, 0, from.datay.length);
        icurrent = from.icurrent;
        datafull = from.datafull;
        xmin = from.xmin;
        xmax = from.xmax;
        ymin = from.ymin;
        ymax = from.ymax;
        version++;
    }

    /**
     * Fills this data set with points from specified table function. If this
     * data set contains any points, they are all removed and data set capacity
     * is changed to match the number of data points in the supplied table
     * function.
     *
     * @param from
     *            The TableFunction from which data is filled.
     */
    public synchronized void fillFrom(TableFunction from) {
        reset();
        double[] arguments = from.getArguments();
        double[] values = from.getValues();
        // An empty table function makes setCapacity throw, because capacity must be at least 1.
        setCapacity(arguments.length);

        for (int i = 0; i < arguments.length; i++) {
            add(arguments[i], values[i]);
        }
        version++;
    }

    @Override
    public void update() {
        updater.update(this);
    }

    public double getXMin() {
        return xmin;
    }

    public double getXMax() {
        return xmax;
    }

    public double getYMin() {
        return ymin;
    }

    public double getYMax() {
        return ymax;
    }

    /**
     * Returns the number of points in this data set
     *
     * @return number of points in the data set
     */
    public synchronized int size() {
        // When not full, icurrent+1 is the count, which is 0 after reset.
        return datafull ? capacity : icurrent + 1;
    }

    /**
     * Returns the coordinate of a certain point from the data set.
     *
     * @param i
     *            Index of the data point to retrieve.
     * @return x coordinate of the point with specified index
     */
    public synchronized double getX(int i) {
        if (i < 0 || size() <= i) {
            throw new RuntimeException(String.format(Messages.DataSet_errorIndexOutOfBounds, i));
        }

        // When full, the oldest point sits just after the newest; index 0 maps there.
        int istart = datafull ? (icurrent + 1) % capacity : 0;
        return datax[(istart + i) % capacity];
    }

    /**
     * Returns the coordinate of a certain point from the data set.
     *
     * @param i
     *            Index of the data point to retrieve.
     * @return y coordinate of the point with specified index
     */
    public synchronized double getY(int i) {
        if (i < 0 || size() <= i) {
            throw new RuntimeException(String.format(Messages.DataSet_errorIndexOutOfBounds, i));
        }

        int istart = datafull ? (icurrent + 1) % capacity : 0;
        return datay[(istart + i) % capacity];
    }

    /**
     * Returns the string representation (tab separated values) of the contents
     * of the data set.
     *
     * @return Data set converted to string.
     */
    @Override
    public synchronized String toString() {
        StringBuilder result = new StringBuilder();
        // Output is capped at 1000 rows, with a footer giving how many more were omitted.
        int nitems = Math.min(size(), 1000);
        for (int i = 0; i < nitems; i++) {
            result.append(Utilities.format(getX(i))).append('\t').append(Utilities.format(getY(i))).append(Utils.LINE_SEPARATOR);
        }

        if (size() > nitems) {
            result.append(String.format(Messages.DataSet_nMoreItemsFooter, size() - nitems));
        }

        return result.toString();
    }

    @Override
    protected final void writeToCSV(PrintWriter out, boolean includeSeed) {
        out.println("\"x\";\"y\""); //$NON-NLS-1$
        int size = size();
        for (int i = 0; i < size; i++) {
            out.print(CSVUtilities.formatForCSV(getX(i)));
            out.print(';');
            out.print(CSVUtilities.formatForCSV(getY(i)));
            out.println();
        }
        // The empty line ends the block; readFromCSV stops on it.
        out.println();
    }

    @Override
    protected final String readFromCSV(LineReader in) throws Exception {
        String S = in.readLine();
        if (!"\"x\";\"y\"".equals(S)) { //$NON-NLS-1$
            throw new Exception(String.format(Messages.DataSet_errorReadInvalidFirstLine, S));
        }
        reset();

        int delimiterPosition;
        while (true) {
            S = in.readLine();
            if (S == null) {
                throw CSVUtilities.newEOFException();
            }
            // An empty line ends the data; reaching end of input before it is an error.
            if (S.length() == 0) {
                break;
            }

            delimiterPosition = S.indexOf(';');
            if (delimiterPosition < 0) {
                throw new Exception(Messages.DataSet_errorReadExpected2NumbersInRow);
            }
            // Points pass through add, so duplicate rules and capacity wrapping apply while
            // reading.
            add(
                    CSVUtilities.parseDoubleFromCSV(S.substring(0, delimiterPosition)),
                    CSVUtilities.parseDoubleFromCSV(S.substring(delimiterPosition + 1)));
        }
        return null;
    }
}
