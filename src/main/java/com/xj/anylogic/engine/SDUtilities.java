package com.xj.anylogic.engine;

import com.xj.anylogic.engine.internal.Messages;

/**
 * Utility methods for general System Dynamics.
 * 
 */
public
class SDUtilities
{
    /**
     * This prevents instantiation, even through reflection.
     */
    private SDUtilities() { throw new UnsupportedOperationException(); }
    
    //----------------------------------------------------------------
    
    /**
     * Calculates the area under the <code>lookup</code> between <code>from</code>
     * and <code>to</code> values. This area is equal to an integral of the table
     * function between <code>from</code> and <code>to</code>.
     * 
     * @throws IllegalArgumentException if <code>tblFun</code> doesn't meet the Vensim lookup requirements
     */
    public static
    double getTableFunctionArea(
        TableFunction tblFun,
        double from,
        double to
    ) {
        // An empty or reversed interval returns 0.0 before tblFun is checked, so an unsupported
        // table does not throw in this case.
        if (from >= to)
            return 0.0;
        
        requireVensimLookup(tblFun);
        
        double[] x = tblFun.getArguments();
        if (x.length == 0)
            return Double.NaN;
        
        double[] y = tblFun.getValues();
        int from_i = tblFun.indexOf(from);
        int to_i   = tblFun.indexOf(to);
        
        // If both from and to values are "after" the last element
        if (from_i == x.length-1)
            return (to - from) * y[from_i];
        
        double result = 0.0;
        
        // If to is at or before the first argument, the whole interval is in the constant region
        // before it.
        if (to <= x[0])
            return (to - from) * y[0];
        // The part past the last argument is constant at the last value. Decrementing to_i keeps
        // the loop from reading y[i+1] beyond the end.
        if (to_i == x.length-1) {
            result += (to - x[to_i]) * y[to_i];
            --to_i;
        }
        // The part before the first argument is constant at the first value.
        if (from < x[0])
            result += (x[0] - from) * y[0];
        
        // Trapezoids: (x_i, y_0) is the start point, (x_0, y_i) is the end point
        for (int i = from_i;  i <= to_i;  ++i) {
            double x_i = x[i];
            double y_0 = y[i];
            double x_0 = x[i+1];
            double y_i = y[i+1];
            // The segment is clipped at from by linear interpolation. Example: x = {0, 10}, y =
            // {0, 10}, from = 2, to = 6 clips the segment to (2, 2)-(6, 6), giving area 4 * 8 / 2
            // = 16.
            if (from > x_i) {
                y_0 += (y_i - y_0)*(from - x_i)/(x_0 - x_i);
                x_i = from;
            }
            // The end is clipped using the possibly already-moved start x_i, so a segment holding
            // both from and to is clipped at both ends.
            if (to < x_0) {
                y_i = y_0 + (y_i - y_0)*(to - x_i)/(x_0 - x_i);
                x_0 = to;
            }

            result += (x_0 - x_i) * (y_i + y_0) / 2.0;
        }
        
        return result;  
    }
    
    /**
    * Performs extrapolated LOOKUP on <code>tblFun</code> at <code>argument</code>.
    * <p/>
    * <code>tblFun</code> must use linear interpolation and the out-of-range action
    * required for Vensim lookups.<br>
    * 
    * Behavior:
    * <ul>
    *   <li> linearly extrapolate if <code>argument</code> is below the lowest or above the highest argument;
    *   <li> regular <code>LOOKUP</code> otherwise. 
    * </ul>
    *
    * @param tblFun the table function to extrapolate
    * @param argument the argument at which the extrapolation is done
    * 
    * @return the value of the function at <code>argument</code>; <code>NaN</code>
    *     if the function has no arguments
    *     
    * @throws IllegalArgumentException if the requirements specified for <code>tblFun</code> are not met     
    */
    public static
    double lookupExtrapolate(TableFunction tblFun, double argument) {
        requireVensimLookup(tblFun);
        
        double[] x = tblFun.getArguments();
        double[] y = tblFun.getValues();
        // pos is computed before the length checks but is used only when there are at least two
        // arguments.
        int pos = x.length - 1;
        
        if (x.length == 0)
            return Double.NaN;
        if (x.length == 1)
            return y[0];

        if (argument < x[0]) {
            // This extends the first segment. Example: x = {0, 10}, y = {0, 20}, argument = -5
            // gives -10.
            return y[0]+(y[1]-y[0]) * (argument-x[0]) / (x[1]-x[0]);
        }
        else if (argument > x[pos]) {
            // This extends the last segment in the same way past the last argument.
            return y[pos-1]+(y[pos]-y[pos-1]) * (argument-x[pos-1]) / (x[pos]-x[pos-1]);
        }
        else {
            return tblFun.get(argument);
        }
    }
    
    /**
    * Performs SLOPE on <code>tblFun</code> at <code>argument</code> with the direction
    * defined by <code>direction</code> argument.<br>
    *
    * <code>tblFun</code> must use linear interpolation and the out-of-range action
    * required for Vensim lookups.
    * <br><br>
    * 
    * <b>Notes</b><ol>
    * <li>If <code>direction &lt; 0</code> and <code>argument</code> is not strictly
    * inside the argument range, NaN is returned</ol>
    *
    * @param tblFun the table function to find slope for
    * @param argument the argument at which the slope is calculated
    * @param direction the direction of approach
    * 
    * @return slope for given argument
    *     
    * @throws IllegalArgumentException if the requirements specified for <code>tblFun</code> are not met       
    */
    public static
    double lookupSlope(TableFunction tblFun, double argument, double direction) {
        requireVensimLookup(tblFun);
        
        double[] x = tblFun.getArguments();
        double[] y = tblFun.getValues();
        
        if (x.length == 0)
            return Double.NaN;
        
        // A negative direction needs an argument strictly inside the range; zero gives 0 outside
        // the range. Any positive direction skips both checks.
        if      (direction < 0) {
            if ((argument <= x[0]) || (argument >= x[x.length-1]))
                return Double.NaN;
        }
        else if (direction == 0) {
            if ((argument < x[0]) || (argument > x[x.length-1]))
                return 0;
        }
        
        // A single point has no segment, so its slope is 0.
        if (x.length == 1)
            return 0.0;
        
        int pos = tblFun.indexOf(argument);
        // For argument = last value use the last segment
        if (pos == x.length-1)
            --pos;
        double slope = (y[pos+1]-y[pos]) / (x[pos+1]-x[pos]);
        // At an end point with zero direction, the slope is halved, as if it were averaged with a
        // flat extension of 0.
        if ((direction == 0) && ((argument == x[x.length-1]) || (argument == x[0])))
            return slope/2.0;
        else {
            if ((argument == x[pos]) && (pos > 0)) {
                // At an interior breakpoint, the slopes of the two adjacent segments are averaged.
                // Example: slopes 2 and 4 give 3.
                return (slope + (y[pos]-y[pos-1])/(x[pos]-x[pos-1])) / 2;
            }
            else {
                return slope;
            }
        }
    }
    
    /**
    * Performs backward LOOKUP on <code>tblFun</code> at <code>argument</code>.
    * <p/>
    * <code>tblFun</code> must use linear interpolation and the out-of-range action
    * required for Vensim lookups.<br>
    * 
    * Behavior: the value at the argument position found for <code>argument</code>
    * is returned; below the first argument the first value is returned.
    *
    * @param tblFun the table function to apply LOOKUPBACKWARD on
    * @param argument the argument at which LOOKUPBACKWARD is performed
    * 
    * @return the value of the function at <code>argument</code>
    *     
    * @throws IllegalArgumentException if the requirements specified for <code>tblFun</code> are not met     
    */
    public static
    double lookupBackward(TableFunction tblFun, double argument) {
        requireVensimLookup(tblFun);
        
        double[] x = tblFun.getArguments();
        double[] y = tblFun.getValues();
        
        if (x.length == 0)
            return Double.NaN;
        if (argument < x[0]) {
            // Below the first argument, the first value is returned instead of the result of
            // indexOf.
            return y[0];
        }
        else
            return y[tblFun.indexOf(argument)];
    }
    
    /**
    * Performs forward LOOKUP on <code>tblFun</code> at <code>argument</code>.
    * <p/>
    * <code>tblFun</code> must use linear interpolation and the out-of-range action
    * required for Vensim lookups.<br>
    * 
    * Behavior: the value of the next argument is returned, unless
    * <code>argument</code> matches an argument exactly or is beyond the last one.
    *
    * @param tblFun the table function to apply LOOKUPFORWARD on
    * @param argument the argument at which LOOKUPFORWARD is performed
    * 
    * @return the value of the function at <code>argument</code>
    *     
    * @throws IllegalArgumentException if the requirements specified for <code>tblFun</code> are not met     
    */
    public static
    double lookupForward(TableFunction tblFun, double argument) {
        requireVensimLookup(tblFun);
        
        double[] x = tblFun.getArguments();
        double[] y = tblFun.getValues();
        
        if (x.length == 0)
            return Double.NaN;
        if (argument < x[0]) {
            return y[0];
        }
        else {
            int pos = tblFun.indexOf(argument);
            // The next value is used only when argument lies strictly between two arguments.
            return ( (pos == x.length-1) || (x[pos] == argument) ) ? y[pos] : y[pos+1];
        }
    }
    
    /**
    * Performs INVERT of <code>tblFun</code> at <code>value</code>.
    * <p/>
    * <code>tblFun</code> must use linear interpolation and the out-of-range action
    * required for Vensim lookups.<br>
    * 
    * Behavior: if there is only one value, its argument is returned if it equals
    * <code>value</code>, otherwise NaN; else the segments are searched from the
    * first one for a segment whose values enclose <code>value</code>.
    *
    * @param tblFun the table function to apply INVERT on
    * @param value the value at which INVERT is performed
    * 
    * @return the argument with which given function value can be obtained (assuming linear interpolation)
    *     within the first found range where the given value is in between respective function
    *     values at its edges. NaN is returned if no such range is found.
    *     
    * @throws IllegalArgumentException if the requirements specified for <code>tblFun</code> are not met     
    */
    public static
    double lookupInvert(TableFunction tblFun, double value) {
        requireVensimLookup(tblFun);
        double[] x = tblFun.getArguments();
        double[] y = tblFun.getValues();
        if (x.length == 0)
            return Double.NaN;
        if (x.length == 1)
            return (value == y[0]) ? x[0] : Double.NaN;
        else {
            // length is the last segment start, so i+1 stays within the arrays.
            final int length = x.length - 2;
            for (int i = 0;  i <= length;  ++i) {
                // Rising and falling segments are handled separately so that value can lie between
                // y[i] and y[i+1] in either order. Example: y from 4 to 2 over x from 0 to 2, with
                // value 3, gives x = 1.
                if (y[i+1] >= y[i]) {
                    if ((value >= y[i]) && (value <= y[i+1])) {
                        double x_i = x[i];
                        // A flat segment matching value returns its left end instead of dividing
                        // by zero.
                        if (y[i] != y[i+1]) {
                            x_i += (x[i+1]-x[i])*(value-y[i])/(y[i+1]-y[i]);
                        }
                        return x_i;
                    }
                }
                else {
                    if ((value <= y[i] && value >= y[i+1])) {
                        double x_i = x[i];
                        if (y[i] != y[i+1]) {
                            x_i += (x[i+1] - x[i])*(value-y[i])/(y[i+1]-y[i]);
                        }
                        return x_i;
                    }
                }
            }
            return Double.NaN;
        }
    }
    
    //================================================================
    
    private static
    void requireVensimLookup(TableFunction tblFun) {
        if (tblFun.getInterpolationType() != 2)
            throw new IllegalArgumentException(Messages.SDUtilities_errorLookupLinearInterpolationRequired);
        if (tblFun.getOutOfRangeAction() != 1)
            throw new IllegalArgumentException(Messages.SDUtilities_errorLookupOutOfRangeRequired);
    }
}
