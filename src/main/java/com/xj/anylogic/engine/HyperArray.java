package com.xj.anylogic.engine;

import com.xj.anylogic.engine.internal.Messages;
import com.xj.anylogic.engine.internal.Utils;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Multi-dimensional array: a one-dimensional <code>double</code> array
 * indexed by {@link Dimension}s.
 * 
 */
public
class HyperArray
implements
	Serializable
{
    private static final long serialVersionUID = -78811125921911764L;
    
    /**
     * Index value meaning that the index of the respective dimension
     * iterates over all its values in subset operations.
     */
    public static final int INDEX_CAN_VARY = -1;
    
    /*
     * Operation codes for operationOnSubset
     */
    private static final int OPERATION_SUM = 0;
    private static final int OPERATION_MUL = 1;
    private static final int OPERATION_MIN = 2;
    private static final int OPERATION_MAX = 3;
    
    
    /**
     * The element at index positions (p0, p1, ...) is stored at data[p0*multipliers[0] +
     * p1*multipliers[1] + ...]; all three arrays are set once in the constructor and only data
     * changes afterwards.
     */
    private Dimension[] dimensions;
    private int[] multipliers;
    private double[] data;
    
    /**
     * Creates the array with the specified dimensions.
     * 
     *  @throws RuntimeException if any of the dimensions is <code>null</code>
     */
    public
    HyperArray(Dimension... dimensions) 
    {
        this.dimensions = dimensions;
        multipliers = new int[dimensions.length];
        
        /*
         * Contiguously store values according to the following formula:
         * 
         *              i0 + i1*n0 + i2*n0*n1 + i3*n0*n1*n2 + ...
         */
        
        int size = 1;
        // Example: sizes 2, 3, 4 give multipliers 1, 2, 6 and size 24. A dimension of size 0 makes
        // size 0, and no dimensions gives size 1, a scalar.
        for (int index = 0;  index < dimensions.length;  ++index) {
            size *= dimensions[index].size();
            multipliers[index] = index == 0 ? 1 : multipliers[index - 1] * dimensions[index - 1].size();
        }
        
        data = new double[size];
    }

    /**
     * Creates the array with the specified dimensions and initializes
     * it with values from the given <code>values</code> array.
     * The first dimension is varying fastest, i.e.:<br>
     * <code>[(0,0,0)]->(0), [(1,0,0)]->(1), [(0,1,0)]->(n0), [(1,1,0)]->(n0+1),
     * [(0,0,1)]->(n0*n1), [(1,1,1)]->(n0*n1+n0+1) </code>, etc.
     * 
     * @throws RuntimeException if any of the dimensions is <code>null</code>
     */
    public
    HyperArray(double[] values, Dimension... dimensions) {
        this(dimensions);
        // If values is shorter, the remaining elements stay 0.0; if it is longer, the extra values
        // are ignored.
        System.arraycopy(values, 0, data, 0, Math.min(data.length, values.length));
    }
    
    /**
     * Creates the array with the specified dimensions and sets all its
     * elements to <code>value</code>.
     * 
     * @throws RuntimeException if any of the dimensions is <code>null</code>
     */
    public
    HyperArray(double value, Dimension... dimensions) {
        this(dimensions);
        Arrays.fill(data, value);
    }
    
    /**
     * Creates a copy of <code>source</code> with its own data.
     * 
     */
    public
    HyperArray(HyperArray source) {
        // The dimensions array is shared with source, not copied; only data is separate.
        dimensions = source.dimensions;
        multipliers = source.multipliers; // Note: no need for a copy since this array is immutable
        
        data = new double[source.data.length];
        // The copy is separate, so writes to this array never show in source.
        System.arraycopy(source.data, 0, data, 0, data.length);
    }
    
    /**
     * Returns the array's dimensions. Note that the order of dimensions is important:
     * the first dimension is varying fastest, the second - second fastest, etc.
     * Do not modify the contents of the returned array.
     * 
     *  @return non-<code>null</code> array with <code>n>=0</code> dimensions
     */
    public
    Dimension[] getDimensions() {
        return dimensions;
    }
    
    /**
     * Returns the size of the array, i.e. n0 * n1 * ... * nn-1 (or 1 for zero
     * dimension arrays).
     * 
     *  @return non-negative number (0 if any of the dimensions are empty)
     */
    public
    int size() {
        return data.length;
    }
    
    /**
     * Returns the array data. This includes all elements of the array.
     * Note that the order of elements in the array corresponds to the definition
     * order of indexes in its dimensions. The first dimension is varying fastest,
     * the second - second fastest, etc.
     * Note also that no copy is returned; hence, do not modify
     * contents of the array.
     * 
     *  @return the array elements. If there are no dimensions (i.e. this is a
     *  scalar), an array with a single element with index <code>0</code> is returned;
     *  if some of the dimensions are empty, an empty array is returned
     *    
     */
    public
    double[] getData() {
        return data;
    }
    
    /**
     * Returns the position of the specified index in the internal storage.
     * Note that multi-dimensional array can contain identical indexes in different
     * dimensions, that is why we work with dimensions and dimension indexes,
     * rather than just indexes in this array.
     * 
     *  @param indexes dimension indexes. Their number must match
     *    the number of dimensions in this array, i.e., must be equal to the length
     *    of array returned by {@link #getDimensions()}. 
     * 
     *  @throws RuntimeException if given indexes don't match the array dimensions,
     *    i.e. if they're not from this array, or if their number doesn't match the
     *    number of dimensions in the array 
     */
    public
    int getPosOf(int... indexes) {
        // This check is needed because the loop below indexes both arrays by d.
        if (indexes.length != dimensions.length) {
            throw new RuntimeException(Messages.errorElementsAndDimensionsDontMatch);
        }
        int result = 0;
        for (int d = 0;  d < dimensions.length;  ++d) {
            // A negative position means the index does not belong to dimension d.
            int i = dimensions[d].getIndexPosition(indexes[d]);
            if (i < 0) {
                throw new RuntimeException(String.format(
                    Messages.errorIndexIsNotInDimension,
                    dimensions[d].getName(), indexes[d]
                ));
            }
            // Example: with multipliers 1, 2, 6 and positions (1, 2, 3), the result is 1 + 4 + 18
            // = 23, the last element of a 24-element array.
            result += i * multipliers[d];
        }
        return result;
    }
    
    /**
     * Returns the value at the specified position.
     * 
     *  @throws RuntimeException if given indexes don't match the array dimensions,
     *    i.e. if they're not from this array, or if their number doesn't match the
     *    number of dimensions in the array
     */
    public
    double get(int... indexes) {
        return data[getPosOf(indexes)];
    }
    
    /**
     * Sets the value at the specified position.
     * 
     *  @throws RuntimeException if given indexes don't match the array dimensions,
     *    i.e. if they're not from this array, or if their number doesn't match the
     *    number of dimensions in the array
     */
    public
    void set(double value, int... indexes) {
        data[getPosOf(indexes)] = value;
    }
    
    /**
     * Sets array data from a <code>double[]</code> that contains all elements
     * of this array. Note that the order of elements in the input array
     * corresponds to the definition order of indexes in array dimensions.
     * The first dimension is varying fastest, the second - second fastest,
     * etc.  
     * 
     *  @param values the elements to set. If there are no dimensions (i.e. this
     *    is a scalar), this array must have a single element with index <code>0</code>.
     *    If this array is longer than the internal HyperArray length, only as much
     *    data will be copied as can fit.
     */
    public
    void set(double[] values) {
        System.arraycopy(values, 0, data, 0, Math.min(data.length, values.length));
    }
    
    /**
     * Sets array data from given <code>double[]</code>, starting from its
     * element with index <code>offsetIdx</code>.
     * See also {@link #set(double[])}
     * 
     */
    public
    void setData(double[] data, int offsetIdx) {
        // If offsetIdx is greater than data.length, the copy length is negative and
        // System.arraycopy throws.
        System.arraycopy(data, offsetIdx, this.data, 0, Math.min(this.data.length, data.length - offsetIdx));
    }
    
    /**
     * Sets all elements of the array to <code>value</code>
     */
    public
    void set(double value) {
        Arrays.fill(data, value);
    }
    
    /**
     * Copies the elements of the <code>source</code> array to this array.
     * Dimensions are not checked.
     */
    public
    void copyFrom(HyperArray source) {
    	/*
    	 * Do not restrict source array dimensions. Just copy elements.
    	 * If array isn't long enough, ArrayIndexOut... will be thrown. 
    	 */
        System.arraycopy(source.data, 0, data, 0, data.length);
    }
    
    void add(HyperArray that) { // package-level!
        // Only the common prefix is added; extra elements on either side are left untouched.
        for (int i = 0, l = Math.min(data.length, that.data.length);  i < l;  ++i)
            data[i] += that.data[i];
    }
    
    /**
     * Sums all elements of this array.
     *  
     * @return the sum; <code>0.0</code> if array is empty.
     */
    public
    double sum() {
        double result = 0.0;
        for (int i = 0, z = data.length;  i < z;  ++i)
            result += data[i];
        
        return result;
    }

    /**
     * Computes the average value of all elements of the array.
     * 
     *  @return the average, or <code>0.0</code> if array is empty.
     */
    public
    double average() {
        // The guard avoids 0.0/0 producing NaN for an empty array.
        return data.length > 0 ? sum() / data.length : 0.0;
    }

    /**
     * Calculates standard deviation of this array elements.
     * 
     *  @return standard deviation; <code>0.0</code> if array has less than 2 elements.
     */
    public
    double stddev() {
        // A single element would make the divisor (data.length-1) zero.
        if (data.length < 2)
            return 0.0;
        
        double sumOfSquares = 0.0;
        double avg = average();
        for (int i = 0, z = data.length;  i < z;  ++i) {
            double diff = data[i] - avg;
            sumOfSquares += diff*diff;
        }
        
        return Math.sqrt(sumOfSquares/(data.length-1));
    }

    /**
     * Returns smallest value contained in this array.
     * 
     *  @return the array minimum; <code>Double.POSITIVE_INFINITY</code>
     *    if array is empty.
     */
    public
    double min() {
        // A NaN element never compares less, so it never becomes the result.
        double result = Double.POSITIVE_INFINITY;
        for (int i = 0, z = data.length;  i < z;  ++i)
            if (data[i] < result)
                result = data[i];
        
        return result;
    }
    
    /**
     * Returns the largest value contained in this array.
     * 
     *  @return the maximum element of this array; <code>Double.NEGATIVE_INFINITY</code>
     *    if array is empty.
     */
    public
    double max() {
        double result = Double.NEGATIVE_INFINITY;
        for (int i = 0, z = data.length;  i < z;  ++i)
            if (data[i] > result)
                result = data[i];
        
        return result;
    }
    
    /**
     * Returns <code>true</code> if <code>that</code> has the same dimensions and
     * all its elements are equal to respective elements of this array.
     */
    public
    boolean equal(HyperArray that) {
        // Dimensions are compared element by element with their equals. Arrays.equals on doubles
        // treats NaN as equal to NaN and 0.0 as different from -0.0.
        if (!Arrays.equals(dimensions, that.dimensions))
            return false;
        
        return Arrays.equals(data, that.data);
    }
    
    /**
     * Returns <code>true</code> if all elements of the array are equal to the value.
     */
    public
    boolean equal(double value) {
        // Because != is used, a NaN element or a NaN value always gives false.
        for (int i = 0, z = data.length;  i < z;  ++i)
            if (data[i] != value)
                return false;
        
        return true;
    }
    
    public
    boolean hasNegativeValues() {
        for (int i = 0, z = data.length;  i < z;  ++i)
            if (data[i] < 0)
                return true;
        
        return false;
    }
    
    /**
     * Sums elements of the array over the subset defined by <code>indexes</code>:
     * a position holding {@link #INDEX_CAN_VARY} iterates over all indexes of its
     * dimension, the other positions are fixed.
     *  
     *  @return sum of elements of the subset
     */
    public
    double sum(int... indexes) {
        return operationOnSubset(OPERATION_SUM, indexes);
    }
    
    /**
     * Multiplies elements of the array over the subset defined by <code>indexes</code>.
     * See {@link #sum(int...)} for more detailed information.
     *  
     *  @return product of elements of the subset
     */
    public
    double prod(int... indexes) {
        return operationOnSubset(OPERATION_MUL, indexes);
    }
    
    /**
     * Returns the minimum value of elements of the array over the subset defined
     * by <code>indexes</code>.
     * See {@link #sum(int...)} for more detailed information.
     *  
     *  @return minimum value of elements of the subset
     */
    public
    double min(int... indexes) {
        return operationOnSubset(OPERATION_MIN, indexes);
    }
    
    /**
     * Returns the maximum value of elements of the array over the subset defined
     * by <code>indexes</code>.
     * See {@link #sum(int...)} for more detailed information.
     * 
     *  @return maximum value of elements of the subset
     */
    public
    double max(int... indexes) {
        return operationOnSubset(OPERATION_MAX, indexes);
    }
    
    private
    double operationOnSubset(int operationCode, int... indexes) { // 'operationCode' is one of OPERATION_* values
        // The caller's array is copied because myIndexes is advanced in place, while indexes still
        // records which positions vary.
        int[] myIndexes = new int[indexes.length];
        System.arraycopy(indexes, 0, myIndexes, 0, indexes.length);
        
        // Make all INDEX_CAN_VARY positions point to the first index of their dimension
        for (int idxPos = 0;  idxPos < indexes.length;  ++idxPos)
            if (indexes[idxPos] == INDEX_CAN_VARY)
                myIndexes[idxPos] = dimensions[idxPos].indexes[0];
        
        
        double result;
        switch (operationCode) {
        case OPERATION_SUM: result = 0.0;
        break; case OPERATION_MUL: result = 1.0;
        break; case OPERATION_MIN: result = Double.POSITIVE_INFINITY;
        break; case OPERATION_MAX: result = Double.NEGATIVE_INFINITY;
        break; default:
            throw new RuntimeException(
                new StringBuilder()
                    .append("HyperArray.operationOnSubset: illegal operation code: ")
                    .append(operationCode).toString()
            );
        }
        outer:
        for (;;) {
            // getPosOf checks each fixed index and the index count on every step, so a wrong fixed
            // index throws on the first iteration.
            double val = data[getPosOf(myIndexes)];
            switch (operationCode) {
            case OPERATION_SUM: result += val;
            break; case OPERATION_MUL: result *= val;
            break; case OPERATION_MIN: if (val < result) result = val;
            break; case OPERATION_MAX: if (result < val) result = val;
            break; default:
                /* Do nothing - operation code has already been checked */
            }
            
            // This part advances row indexes to point to next row 
            for (int idxPos = 0;  idxPos < indexes.length;  ++idxPos) {
                // This works like an odometer over the varying positions; the earliest varying
                // position turns fastest. Example: two varying dimensions of sizes 2 and 3 visit 6
                // elements. If no position varies, exactly one element is read.
                if (indexes[idxPos] == INDEX_CAN_VARY) {
                    int idx_i = dimensions[idxPos].getIndexPosition(myIndexes[idxPos]) + 1;
                    if (idx_i < dimensions[idxPos].size()) {
                        // A varying dimension must be non-empty, or indexes[0] in the reset above
                        // fails before this is reached.
                        myIndexes[idxPos] = dimensions[idxPos].indexes[idx_i];
                        continue outer; // Continue adding elements to result
                    }
                    else {
                        // This position has wrapped back to its first index, so the loop carries
                        // over to the next varying position. When every varying position has
                        // wrapped, the loop falls through to the break.
                        myIndexes[idxPos] = dimensions[idxPos].indexes[0];
                        continue;
                    }
                }
            }
            // If we're here, 'result' holds its final value, no more rows left
            break outer;
        }
        
        return result;
    }
    
    @Override
    public
    String toString() {
        StringBuilder result = new StringBuilder();
        final String sep = ", ";
        
        if (dimensions.length > 0)
            result.append("[ ");
        
        for (int d = 0;  d < dimensions.length;  ++d) {
            result.append(dimensions[d].getName());
            result.append(d == dimensions.length-1 ? " ]" : sep);
        }
        
        // With no dimensions, data has exactly one element.
        if (dimensions.length == 0)
            return result.toString() + Utilities.format(data[0]);
        
        /*
         * For arrays with more than one dimension, a table of the first two
         * dimensions (rows and columns) is printed for each combination of
         * indexes of the remaining dimensions.
         * Note: columns are of different width depending on their contents.
         * */
        StringBuilder outputBuffer = result;
        
        // Dimension 0 always forms the rows, matching the layout where it varies fastest.
        Dimension rowsDim = dimensions[0];
        
        // The following determines the width of leftmost (row index) column
        int maxRowNameLen = 0;
        for (int r = 0;  r < rowsDim.size();  ++r) {
            maxRowNameLen = Math.max(
                maxRowNameLen, rowsDim.getIndexName(rowsDim.indexes[r]).length()
            );
        }
        
        // The following handles 1-dimensional arrays: prints each value in new line
        if (dimensions.length == 1) {
            // Print the (index name + data) for each row
            for (int row = 0;  row < rowsDim.size();  ++row) {
                int idx = rowsDim.indexes[row];
                outputBuffer.append(Utils.LINE_SEPARATOR);
                appendIndented(outputBuffer, rowsDim.getIndexName(idx), maxRowNameLen);
                // Indexing data by row directly is valid because multipliers[0] is 1 and there is
                // only one dimension.
                outputBuffer.append(Utilities.format(data[row]));
            }
            return outputBuffer.toString();
        }
        
        // Note: the remainder of this method handles dimensions.length >= 2
        
        Dimension colsDim = dimensions[1];
        
        /*
         * Current indexes of all dimensions: positions 0 and 1 are set for each
         * table cell, positions 2.. select the table being printed.
         */
        int[] matDims = new int[dimensions.length];
        
        // Positions 0 and 1 are filled per cell below; the other positions start at the first
        // table.
        for (int d = 2;  d < dimensions.length;  ++d)
            matDims[d] = dimensions[d].indexes[0];
        
        int[] colWidth = new int[colsDim.size()];
        
        outer:
        for (;;) {
            if (dimensions.length > 2) {
                outputBuffer.append(Utils.LINE_SEPARATOR);
                
                outputBuffer.append("[ .., .., ");
                for (int d = 2;  d < dimensions.length;  ++d) {
                    outputBuffer.append(dimensions[d].getIndexName(matDims[d]));
                    outputBuffer.append(d < dimensions.length-1 ? sep : " ]:");
                }
            }
            
            // Initialize column widths with lengths of their names
            for (int col = 0;  col < colsDim.size();  ++col) {
                // Widths are recomputed for each table, so different tables can have different
                // column widths.
                colWidth[col] = colsDim.getIndexName(colsDim.indexes[col]).length();
            }
            
            /*
             * Here we iterate over all (row, col) values and calculate column widths.
             */
            for (int row = 0;  row < rowsDim.size();  ++row) {
                matDims[0] = rowsDim.indexes[row];
                for (int col = 0;  col < colsDim.size();  ++col) {
                    matDims[1] = colsDim.indexes[col];
                    colWidth[col] = Math.max(colWidth[col], Utilities.format(this.get(matDims)).length());
                }
            }
            
            outputBuffer.append(Utils.LINE_SEPARATOR);
            
            // First appends an empty cell, then column names
            appendIndented(outputBuffer, "", maxRowNameLen);
            // Write all column names
            for (int col = 0;  col < colsDim.size();  ++col)
                appendIndented(outputBuffer, colsDim.getIndexName(colsDim.indexes[col]), colWidth[col]);
                        
            // Print the (index name + data) for each row
            for (int row = 0;  row < rowsDim.size();  ++row) {
                matDims[0] = rowsDim.indexes[row];
                
                outputBuffer.append(Utils.LINE_SEPARATOR);
                appendIndented(outputBuffer, rowsDim.getIndexName(matDims[0]), maxRowNameLen);
                
                for (int col = 0;  col < colsDim.size();  ++col) {
                    matDims[1] = colsDim.indexes[col];
                    appendIndented(outputBuffer, Utilities.format(this.get(matDims)), colWidth[col]);
                }
            }
            
            /*
             * This part advances indexes matDims[2...] to point to the next table,
             * carrying over to the next dimension like a multi-digit counter.
             */
            for (int d = 2;  d < dimensions.length;  ++d) {
                // This carries over from dimension 2 upward, so dimension 2 changes fastest
                // between tables, as in the storage order.
                int nextIdx = dimensions[d].getIndexPosition(matDims[d]) + 1;
                if (nextIdx < dimensions[d].size()) {
                    matDims[d] = dimensions[d].indexes[nextIdx];
                    continue outer;
                }
                else {
                    matDims[d] = dimensions[d].indexes[0];
                    continue;
                }
            }
            
            break; // All tables have been printed
        }
        
        return outputBuffer.toString();
    }
    
    private
    static
    void appendIndented(StringBuilder builder, String value, int width) {
        final int inset = 3;
        // The cell is padded to width plus 3 spaces. Example: width 5 and "ab" give "ab" followed
        // by 6 spaces. Callers pass widths at least as large as the value's length.
        final int nSpaces = width - value.length() + inset;
        builder.append(value);
        for (int i = 0;  i < nSpaces;  ++i)
            builder.append(' ');
    }
}
