/*
 * Keeps a histogram with a fixed number of interval counts (`pdf`) whose lower bound and interval
 * width move so that every added value lands in some interval. `add` places the first value near
 * the middle of the range. A value beyond either edge first shifts the counts toward the empty
 * side, then merges runs of adjacent intervals into one wider interval if still needed. After each
 * change, `ilowfilled` and `nfilled` mark the window from the minimum's interval to the last
 * interval; drawing, `getXMin`/`getXMax` and the CDF rebuild in `updateCDF` all use that window.
 * `readFromCSV` restores the same state from the field lines that `writeExtraParamsToCSV` writes
 * and from the table rows, and rebuilds the CDF instead of reading it.
 */
package com.xj.anylogic.engine.analysis;

import com.xj.anylogic.engine.Utilities;
import com.xj.anylogic.engine.internal.CSVUtilities;
import com.xj.anylogic.engine.internal.LineReader;
import com.xj.anylogic.engine.internal.Messages;
import com.xj.anylogic.engine.internal.PrintWriter;

/**
 * Histogram that automatically adjusts its lower bound and interval width
 * so that all added values fit into the fixed number of intervals.
 */
public class HistogramSmartData extends HistogramData {

    private static final long serialVersionUID = 2312395612428666557L;
    
    /**
     * The same label is written by `writeExtraParamsToCSV` and expected by `readFromCSV`, so both
     * must keep the identical text.
     */
    private static final String LOWER_BOUND_PREFIX = "\"Lower Bound\";";
    
    /**
     * Restored by `reset`, and compared with the value in a CSV file, which must match exactly.
     */
    private final double initialIntervalWidth;

    /**
     * Left edge of interval 0; the right edge of the whole range is `low + pdf.length *
     * intervalWidth`.
     */
    private double low;

    /**
     * Index of the interval holding `statistics.min()`; `nfilled` counts intervals from there to
     * the last index.
     */
    private int ilowfilled = 0;
    private int nfilled = 0;

    public HistogramSmartData( 
            int nIntervals,
            double initialIntervalWidth,
            boolean calcCDF,
            boolean calcPercentiles,
            double lowPercent,
            double highPercent
    ) {
        this( nIntervals, initialIntervalWidth, calcCDF, calcPercentiles, lowPercent, highPercent, null );
    }
    
    public HistogramSmartData( 
            int nIntervals,
            double initialIntervalWidth,
            boolean calcCDF,
            boolean calcPercentiles,
            double lowPercent,
            double highPercent, 
            DataUpdater updater
    ) {
        super( nIntervals, calcCDF, calcPercentiles, lowPercent, highPercent, updater );
        this.initialIntervalWidth = initialIntervalWidth;
        // Start at the initial width; zooming only ever multiplies it by whole factors.
        this.intervalWidth = initialIntervalWidth;
    }

    
    @Override
    public synchronized void reset(){
        super.reset();
        // `low` is left as it is here because `add` recomputes it whenever the statistics count is
        // zero.
        intervalWidth = initialIntervalWidth;
        ilowfilled = 0;
        nfilled = 0;
    }
    
    @Override
    public synchronized void add( double val ) {
        int n = pdf.length;
        
        // The first value sets the grid so that it falls about half way along. Example: n = 10,
        // width 1, val = 7.3 gives low = (7 - 5) * 1 = 2, range [2, 12), and the value lands in
        // interval 5.
        if ( statistics.count() == 0 ){
            low = ( Math.floor( val / intervalWidth ) - n / 2 ) * intervalWidth;
        }else if ( !( val - low <= Integer.MAX_VALUE * intervalWidth ) ){
            throw new RuntimeException( String.format( Messages.HistogramSmartData_errorTooDistantValue, val ) );
        }
        
        double high = low + n * intervalWidth;
        
        double range = high - low;
        // May be negative or at least n here; it is only used to choose the case below.
        int ival = (int) Math.floor( ( val - low ) / intervalWidth );

        // let's see if we need either re-interval or extend the range
        if ( ival >= n || val >= high ) { // we're out of range on the right
            // Moves the minimum's interval to index 0. The intervals below it are empty, so no
            // count is dropped, and the freed room appears on the right.
            ShiftLeft( (int) ( ( statistics.min() - low ) / intervalWidth ) );
            
            if ( val >= low + n * intervalWidth ) {
                // `times` is the number of current range lengths needed to reach `val` from `low`,
                // and one more if `val` sits exactly on that edge. Example: low = 0, n = 10, width
                // 1, val = 25: times = 3, 25 < 30, zoom by 3 to width 3, range [0, 30). With val =
                // 30, the factor is 4.
                double times = Math.ceil( ( val - low ) / range );
                ZoomRight( val >= low + n * intervalWidth * times ? (int) times + 1 : (int) times );
            }
        } else if ( ival < 0 ) { // out of range on the left
            // `ifill` is the interval holding the maximum, capped at n - 1. Shifting right by `n -
            // 1 - ifill` moves the maximum into the last interval and frees room on the left.
            int ifill = Math.min( n - 1, (int) ( ( statistics.max() - low ) / intervalWidth ) );
            ShiftRight( n - 1 - ifill );
            
            // `ival + shift` is the value's index after the shift; if it is still negative, the
            // range must grow leftward.
            if ( ival + n - 1 - ifill < 0 ) {
                // `range` still equals `n * width` because a shift does not change the width.
                // Example: low = 0 after the shift, n = 10, width 1, val = -15: times = ceil(25 /
                // 10) = 3, and -15 is not below -20, so zoom by 3: low becomes -20, width 3, range
                // [-20, 10).
                double times = Math.ceil( ( low + range - val ) / range );
                ZoomLeft( val < low - n * intervalWidth * ( times - 1 ) ? (int) times + 1 : (int) times );
            }
        }

        // A diagnostic only: it prints to standard error and changes no state.
        if ( ival == pdf.length - 1 && val >= low + n * intervalWidth ) {
            System.err.println( "HistogramSmartData.add(): ival == pdf.length - 1 && val >= (low + n * intervalWidth)" );
        }
        
        // Recomputed after any shift or zoom, since low and intervalWidth may have changed;
        // truncation matches floor because val - low is now non-negative. A value just below the
        // upper edge may round to n, so the index is at most n - 1.
        ival = Math.min( (int) ( ( val - low ) / intervalWidth ), n - 1 );
        
        pdf[ival]++;
        // `pdfmax` only grows here; shifting and zooming may also raise it, and `reset` restores
        // it through the superclass.
        if ( pdf[ival] > pdfmax ) {
            pdfmax = pdf[ival];
        }
        
        statistics.add( val );
        
        // The filled window runs from the interval holding the minimum to the last interval
        // n - 1, which holds the maximum or lies right of it.
        ilowfilled = (int) ( ( statistics.min() - low ) / intervalWidth );
        nfilled = n - ilowfilled;
        
        if ( calcCDF ) {
            updateCDF();
        }
        
        // The change counter is bumped once per added value, after all counts and the CDF are
        // current.
        version += 1;
    }
    
    /**
     * Rebuilds cumulative counts over the filled window only; intervals outside it keep whatever
     * they held before. With percentiles on, it records the first interval whose cumulative
     * fraction reaches `lowPercent` and the first reaching `1 - highPercent`. The markers -1 and n
     * mean not reached. Example: 100 values, lowPercent 0.05: the first interval with `cdf >= 5`.
     */
    private void updateCDF(){
        int n = pdf.length;
        
        double count = statistics.count();

        ilowpercent = -1;
        ihighpercent = n;
        
        double percent;
        for ( int i = ilowfilled; i < ilowfilled + nfilled ; ++i ) {
            if ( i == ilowfilled ) {
                cdf[i] = pdf[i];
            } else {
                cdf[i] = cdf[i - 1] + pdf[i];
            }

            if ( calcPercentiles ) {
                percent = cdf[i] / count;
                if ( ilowpercent == -1 && lowPercent > 0 && percent >= lowPercent ) {
                    ilowpercent = i;
                }
                if ( ihighpercent == n && highPercent > 0 && percent >= 1. - highPercent ) {
                    ihighpercent = i;
                }
            }
        }

    }
    
    public double getIntervalWidth(){
        return intervalWidth;
    }
    
    public double getLowerBound(){
        return low;
    }
    
    @Override
    public double getXMin(){
        // Left edge of the interval holding the minimum, not the lower bound of the whole range.
        return low + ilowfilled * intervalWidth;
    }
    
    @Override
    public double getXMax(){
        // Because `nfilled = n - ilowfilled` after an add, this equals the right edge of the whole
        // range.
        return low + (ilowfilled + nfilled) * intervalWidth;
    }
    
    @Override
    protected int firstIntervalToDraw(){
        return ilowfilled;
    }

    @Override
    protected int noOfIntervalsToDraw(){
        return nfilled;
    }
    
    @Override
    protected void writeExtraParamsToCSV( PrintWriter writer ) {
        writer.print( "\"Initial Interval Width\";" );
        writer.println( CSVUtilities.formatForCSV( initialIntervalWidth ) );
        writer.print( LOWER_BOUND_PREFIX );
        writer.println( CSVUtilities.formatForCSV( low ) );
    }
    
    @Override
    protected final String readFromCSV( LineReader reader ) throws Exception {
        final String[] predefinedValues = { "Specified", "Automatically detected" };
        String autoRange = CSVUtilities.getStringFromCSVFieldLine( "\"Values Range\";", reader.readLine() );
        if ( !predefinedValues[1].equalsIgnoreCase( autoRange ) ){
            throw new Exception( String.format( Messages.HistogramSmartData_errorReadInvalidValuesRange, predefinedValues[1] ) );
        }
        
        int nBins = CSVUtilities.getIntFromCSVFieldLine( "\"Number Of Intervals\";", reader.readLine() );
        if ( nBins != nIntervals ){
            throw new Exception( Messages.HistogramData_errorReadInvalidNumberOfIntervals );
        }
        
        // Clears earlier data once the mode and interval count have been checked; a wrong initial
        // width found later still leaves the histogram cleared.
        reset();
        
        final String[] switchValues = { "Disabled", "Enabled" };
        calcPercentiles = switchValues[1].equalsIgnoreCase( CSVUtilities.getStringFromCSVFieldLine( "\"Percentiles\";", reader.readLine() ) );
        
        if ( calcPercentiles ){
            lowPercent = CSVUtilities.getDoubleFromCSVFieldLine( "\"Low Percent\";", reader.readLine() );
            highPercent = CSVUtilities.getDoubleFromCSVFieldLine( "\"High Percent\";", reader.readLine() );
        }
        
        double initWidth = CSVUtilities.getDoubleFromCSVFieldLine( "\"Initial Interval Width\";", reader.readLine() );
        if ( initWidth != initialIntervalWidth ){
            throw new Exception( Messages.HistogramSmartData_errorReadInvalidInitialIntervalWidth );
        }
        
        low = CSVUtilities.getDoubleFromCSVFieldLine( LOWER_BOUND_PREFIX, reader.readLine() );

        // The statistics reader may hand back the line that follows its block; otherwise the next
        // line is read as the table header.
        String line = statistics.readFromCSV( reader );
        if ( line == null ){
            line = reader.readLine();
        }

        // The header decides whether each row carries a fourth CDF column.
        if ( "\"From\";\"To\";\"PDF(hits)\";\"CDF(cum hits)\"".equals( line ) ){
            calcCDF = true;
        } else if ( "\"From\";\"To\";\"PDF(hits)\"".equals( line ) ){
            calcCDF = false;
        } else {
            throw new Exception( 
                String.format( 
                    Messages.HistogramData_errorReadUnsupportedTableHeader,
                    line 
                )
            );
        }
        
        boolean firstLine = true;
        // Provisional window covering every interval, used only until the first row fixes the real
        // width and window.
        ilowfilled = 0;
        nfilled = nIntervals;
        // The bounds are re-evaluated on each pass, so the window set by the first row takes
        // effect immediately.
        for ( int i = firstIntervalToDraw(); i < firstIntervalToDraw() + noOfIntervalsToDraw(); ++i ) {
            line = reader.readLine();
            if ( line == null ){
                throw CSVUtilities.newEOFException();
            }
            
            if ( line.length() == 0 ) {
                Utilities.traceln( Messages.HistogramData_warningReadInsufficientDataInTheTable );
                if ( firstLine ) {
                    nBins = 0; // no data rows: fall back to the initial state
                    intervalWidth = initialIntervalWidth;
                    ilowfilled = 0;
                    nfilled = 0;
                }
                break;
            }
            
            int begin = 0;
            int end = line.indexOf( ';' );
            if ( end < 0 ){
                throw new Exception( getReadingCSVTableExceptionMessage() ); 
            }
            
            begin = end + 1;
            end = line.indexOf( ';', begin );
            if ( end < 0 ){
                throw new Exception( getReadingCSVTableExceptionMessage() ); 
            }
            
            if ( firstLine ) {
                firstLine = false;
                // Width is the first row's To minus From. Example: a row "2.0;2.5;7" gives 0.5.
                intervalWidth = CSVUtilities.parseDoubleFromCSV( line.substring( begin, end ) ) - CSVUtilities.parseDoubleFromCSV( line.substring( 0, begin - 1 ) );
                // Rebuilds the window from the stored minimum and lower bound, and restarts the
                // index at `ilowfilled`, so the first row's count goes into the interval holding
                // the minimum.
                ilowfilled = (int) ( ( statistics.min() - low ) / intervalWidth );
                nfilled = nIntervals - ilowfilled; 
                i = firstIntervalToDraw();
            }

            begin = end + 1;
            // The PDF column ends at the next `;` when a CDF column follows, otherwise at the end
            // of the line.
            if ( calcCDF ) {
                end = line.indexOf( ";", begin );
            } else {
                end = line.length();
            }
            if ( end < 0 ){
                throw new Exception( getReadingCSVTableExceptionMessage() ); 
            }
            int h = Integer.parseInt( line.substring( begin, end ) );
            pdf[i] = h;

            if ( h > pdfmax ) {
                pdfmax = h;
            }

        } // for i
        
        // A non-empty last row means one more line is read; if that line is empty, it is treated
        // as the end of the block and null is returned.
        if ( line.length() > 0 ){
            line = reader.readLine();
            if ( line != null && line.length() == 0 ){
                line = null;
            }
        } else {
            line = null;
        }
        
        // The CDF is recomputed from the restored counts rather than taken from the file.
        if ( calcCDF ){
            updateCDF();
        }

        version += 1;
        
        return line;
    }

    /**
     * Merges each run of n adjacent intervals into one, writing the sums from the left. `low`
     * stays fixed, so the range grows to the right, and the tail is cleared. Example: len 10, n 3:
     * sums of [0..2], [3..5], [6..8] and [9] go to 0, 1, 2 and 3; the loop ends at i = 12, so 4..9
     * are zeroed.
     */
    private void ZoomRight( int n ) {
        if ( n == 1 ){
            return;
        }

        int len = pdf.length;

        int i = 0;
        for ( ; i < len; i += n ) {
            int h = 0;
            for ( int j = i; j < i + n && j < len; ++j ) {
                h += pdf[j];
            }
            pdf[i / n] = h;
            if ( pdf[i / n] > pdfmax ) {
                pdfmax = pdf[i / n];
            }
        }

        for ( int j = i / n; j < len; ++j ) {
            pdf[j] = 0;
        }

        // The width changes only after the counts are regrouped; a factor of 1 returns early and
        // leaves everything unchanged.
        intervalWidth *= n;
    }

    /**
     * Mirror of `ZoomRight`: groups runs of n from the right end and packs their sums against the
     * right side. Example: len 10, n 3: groups ending at 9, 6, 3 and 0 go to ii = 9, 8, 7 and 6,
     * and 0..5 are cleared.
     */
    private void ZoomLeft( int n ) {
        if ( n == 1 ){
            return;
        }

        int len = pdf.length;

        int i = len - 1;
        int ii = 0;
        for ( ; i > -1; i -= n ) {
            int h = 0;
            for ( int j = i; j > i - n && j > -1; --j ) {
                h += pdf[j];
            }
            ii = ( ( n - 1 ) * ( len - 1 ) + i ) / n;

            pdf[ii] = h;
            if ( pdf[ii] > pdfmax ) {
                pdfmax = pdf[ii];
            }
        }

        for ( int j = ii - 1; j > -1; --j ) {
            pdf[j] = 0;
        }

        // Moving `low` by `len * width * (n - 1)` before the width is multiplied keeps the right
        // edge `low + len * width` where it was.
        low -= len * intervalWidth * ( n - 1 );
        intervalWidth *= n;
    }

    /**
     * Moves counts n places toward index 0 and clears the last n intervals. `add` passes the
     * minimum's interval index, so the dropped leading intervals are empty.
     */
    private void ShiftLeft( int n ) {
        if ( n == 0 ) {
            return;
        }

        int len = pdf.length;
        int i = 0, j = 0;

        for ( ; i + n < len; ++i ) {
            pdf[i] = pdf[i + n];
        }

        j = len - n;
        for ( ; j < len; ++j ) {
            pdf[j] = 0;
        }

        // Raising `low` by n widths keeps every count at the same position on the value axis.
        low += n * intervalWidth;
    }

    /**
     * Mirror of `ShiftLeft`: moves counts n places toward the end, clears the first n intervals
     * and lowers `low` by n widths. `add` chooses n so the dropped trailing intervals are empty.
     */
    private void ShiftRight( int n ) {
        if ( n == 0 ) {
            return;
        }

        int len = pdf.length;
        int i = 0, j = 0;

        for ( i = len - 1; i > n - 1; --i ) {
            pdf[i] = pdf[i - n];
        }

        j = n - 1;
        for ( ; j > -1; --j ) {
            pdf[j] = 0;
        }

        low -= n * intervalWidth;
    }
}
