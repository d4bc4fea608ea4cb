/*
 * Draws each data set as a polyline or as points in a rectangle scaled on both axes. `refresh`
 * finds the finite X and Y extremes over all data sets and passes them to any grid whose axis
 * takes its range from the data (scale type 0). `setup` checks fixed ranges (scale type 1) and
 * builds a grid for each axis whose grid position is not 0. It runs from the constructors and
 * whenever a scale is set. `paintChartArea` turns each axis into an origin and a length, then
 * draws unselected sets dimmed first and selected sets on top, and draws the grids last.
 */
package com.xj.anylogic.engine.analysis;

import com.xj.anylogic.engine.Presentable;
import com.xj.anylogic.engine.internal.Messages;
import com.xj.anylogic.engine.internal.presentation.UtilitiesDrawing;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.List;

/**
 * Plot. Represents set of values on two axes.
 */
public class Plot extends Chart2DPlot {

    private static final long serialVersionUID = -3081404804951469020L;
    
    // ------ Auto detected values limits ---------
    private double minX, maxX;
    /**
     * Set by `refresh`, together with `minX` and `maxX`, to the finite extremes over all data
     * sets; they stay at the opposite infinities when no set reports a finite value.
     */
    private double minY, maxY;
    // -------------------------------------------
    
    // --------------- Grid ----------------------
    private Grid gridX, gridY;
    // -------------------------------------------

    public Plot( 
            Presentable owner, 
            boolean transparent, 
            int picWidth, 
            int picHeight, 
            int insetsLeft, 
            int insetsTop,
            Color picBackgroundColor,
            Color picBorderColor,
            int insetsRight,
            int insetsBottom,
            int legendVerticalAlign, 
            int legendHorizontalAlign,
            Color legendBackgroundColor,
            Color dataBorderColor,
            Color dataCaptionColor,
            int dataCaptionFontSize,
            int legendPosition,
            int scaleTypeX,
            double minimumX,
            double maximumX,
            int scaleTypeY,
            double minimumY,
            double maximumY,            
            int gridPositionX,
            int gridPositionY,
            Color gridLineColor,
            Color gridCaptionColor,
            List<DataSet> dataSets,
            List<String> captions, 
            List<Appearance> appearances
    ){
        super(
            owner, 
            transparent, 
            picWidth, 
            picHeight, 
            insetsLeft, 
            insetsTop, 
            picBackgroundColor,
            picBorderColor, 
            insetsRight,
            insetsBottom,
            legendVerticalAlign, 
            legendHorizontalAlign,
            legendBackgroundColor,
            dataBorderColor, 
            dataCaptionColor, 
            dataCaptionFontSize,
            legendPosition,
            scaleTypeY,
            minimumY,
            maximumY,            
            gridPositionX,
            gridPositionY,
            gridLineColor,
            gridCaptionColor,
            dataSets,
            captions, 
            appearances
        );
        
        // The superclass takes only the Y scale, so the X scale is stored here before `setup`
        // checks both axes.
        properties.scaleTypeX = scaleTypeX;
        properties.minimumX = minimumX;
        properties.maximumX = maximumX;

        // Throws if a fixed range has its minimum not below its maximum, or a grid has an unknown
        // scale type.
        setup();
    }

    public Plot( Presentable owner, int picWidth, int picHeight ){
        super( owner, picWidth, picHeight );
        setup();
    }
    
    public void setFixedHorizontalScale( double minimumX, double maximumX ){
        // Scale type 1 means the axis uses the given range instead of the detected one.
        properties.scaleTypeX = 1;
        properties.minimumX = minimumX;
        properties.maximumX = maximumX;
        
        setup();
        
        // Called after `setup`, so the new grids are in place before the chart is marked for
        // drawing again.
        resetVersionDrawn();
    }
    
    @Override
    public void setFixedVerticalScale( double minimumY, double maximumY ){
        super.setFixedVerticalScale( minimumY, maximumY );
        
        // The grids are rebuilt so the Y grid uses the new fixed range.
        setup();
        
        resetVersionDrawn();
    }
    
    @Override
    public void refresh(){

        minX = Double.POSITIVE_INFINITY;
        maxX = Double.NEGATIVE_INFINITY;
        minY = Double.POSITIVE_INFINITY;
        maxY = Double.NEGATIVE_INFINITY;

        DataSet ds;
        for( int s = 0; s < dataSets.size(); ++s ){
            ds = dataSets.get( s );
            // Infinite extremes are skipped, so a data set reporting infinities does not stretch
            // the range.
            if( ds.getXMin() < minX && ds.getXMin() != Double.NEGATIVE_INFINITY ){
                minX = ds.getXMin();
            }
            if( ds.getXMax() > maxX && ds.getXMax() != Double.POSITIVE_INFINITY ){
                maxX = ds.getXMax();
            }
            if( ds.getYMin() < minY && ds.getYMin() != Double.NEGATIVE_INFINITY ){
                minY = ds.getYMin();
            }
            if( ds.getYMax() > maxY && ds.getYMax() != Double.POSITIVE_INFINITY ){
                maxY = ds.getYMax();
            }
        }

        // Only axes scaled from the data get the detected range; a fixed axis keeps the range set
        // in `setup`.
        if( gridX != null && properties.scaleTypeX == 0 ){
            gridX.setDataRange( minX, maxX );
        }
        if( gridY != null && properties.scaleTypeY == 0 ){
            gridY.setDataRange( minY, maxY );
        }
        super.refresh();
    }

    private void setup(){
        // The negated `<` also rejects NaN bounds.
        if( properties.scaleTypeX == 1 && !( properties.minimumX < properties.maximumX ) ){
            throw new RuntimeException( Messages.Chart_errorInvalidMinMaxX );
        }
        if( properties.scaleTypeY == 1 && !( properties.minimumY < properties.maximumY ) ){
            throw new RuntimeException( Messages.Chart_errorInvalidMinMaxY );
        }
        
        if( properties.gridPositionX != 0 ){
            gridX = new Grid( 3, properties.scaleTypeX != 0, properties.scaleTypeX == 1, properties.gridPositionX, UtilitiesDrawing.getDefaultFont(), properties.gridLineColor, properties.gridTextColor, true );

            // Sized to the whole picture for now; `paintChartArea` resizes it to the chart area
            // before each draw.
            gridX.setScreenSize( properties.picWidth, properties.picHeight );

            switch( properties.scaleTypeX ){
                case 0: 
                    break;

                case 1: 
                    gridX.setDataRange( properties.minimumX, properties.maximumX );
                    break;

                default: 
                    // Scale types are checked only for an axis that has a grid; without one,
                    // `paintChartArea` leaves an unknown type with origin 0 and length 0.
                    throw new RuntimeException( String.format( Messages.Chart_errorInvalidScaleTypeX, properties.scaleTypeX ) );
            }
        }
        
        if( properties.gridPositionY != 0 ){
            gridY = new Grid( 4, properties.scaleTypeY != 0, properties.scaleTypeY == 1, properties.gridPositionY, UtilitiesDrawing.getDefaultFont(), properties.gridLineColor, properties.gridTextColor, true );

            gridY.setScreenSize( properties.picWidth, properties.picHeight );

            switch( properties.scaleTypeY ){
                case 0: 
                    break;

                case 1: 
                    gridY.setDataRange( properties.minimumY, properties.maximumY );
                    break;

                default: 
                    throw new RuntimeException( String.format( Messages.Chart_errorInvalidScaleTypeY, properties.scaleTypeY ) );
            }
        }
    }
        
    @Override
    protected void paintChartArea( Graphics2D g2d, int chartAreaWidth, int chartAreaHeight ){
        super.paintChartArea( g2d, chartAreaWidth, chartAreaHeight );
        
        if( gridX != null ){
            // Grids are resized before their `getMin`/`getMax` are read for the scale below.
            gridX.setScreenSize( chartAreaWidth, chartAreaHeight );
        }
        if( gridY != null ){
            gridY.setScreenSize( chartAreaWidth, chartAreaHeight );
        }

        // Drawing data sets
        if( dataSets.size() > 0 ){
            // The clip keeps lines and points inside the chart area; it is removed before the
            // grids are drawn, so their captions can fall outside it.
            g2d.setClip( 0, 0, chartAreaWidth, chartAreaHeight );

            double scaleMinX = 0;
            double scaleLengthX = 0;
            double scaleMinY = 0;
            double scaleLengthY = 0;
            switch( properties.scaleTypeX ){
                case 0: 
                    // An auto-scaled axis uses its grid's range when it has a grid, otherwise the
                    // raw detected extremes.
                    scaleMinX = gridX == null ? minX : gridX.getMin();
                    scaleLengthX = ( gridX == null ? maxX : gridX.getMax() ) - scaleMinX; 
                    break;

                case 1: 
                    scaleMinX = properties.minimumX;
                    scaleLengthX = properties.maximumX - scaleMinX; 
                    break;
            }
            switch( properties.scaleTypeY ){
                case 0: 
                    scaleMinY = gridY == null ? minY : gridY.getMin();
                    scaleLengthY = ( gridY == null ? maxY : gridY.getMax() ) - scaleMinY; 
                    break;

                case 1: 
                    scaleMinY = properties.minimumY;
                    scaleLengthY = properties.maximumY - scaleMinY; 
                    break;
            }

            // Unselected sets are drawn dimmed before the selected ones, so the selected sets end
            // up on top.
            if( !someItemsSelected() ){
                for( int s = 0; s < dataSets.size(); ++s ){
                    drawDataSet( g2d, s, false,  scaleMinX, scaleLengthX, scaleMinY, scaleLengthY, chartAreaWidth, chartAreaHeight );
                }
            }else{
                for( int s = 0; s < dataSets.size(); ++s ){
                    if( !isItemSelected( s ) ){
                        drawDataSet( g2d, s, true, scaleMinX, scaleLengthX, scaleMinY, scaleLengthY, chartAreaWidth, chartAreaHeight );
                    }
                }
                for( int s = 0; s < dataSets.size(); ++s ){
                    if( isItemSelected( s ) ){
                        drawDataSet( g2d, s, false, scaleMinX, scaleLengthX, scaleMinY, scaleLengthY, chartAreaWidth, chartAreaHeight );
                    }
                }
            }
            
            g2d.setClip( null );
        }
        
        if( gridX != null ){
            gridX.draw( g2d );
        }
        if( gridY != null ){
            gridY.draw( g2d );
        }
    }

    /**
     * Maps each point to pixels, with `X = (x - scaleMinX) / scaleLengthX * width` and Y flipped,
     * so larger values appear higher. Example: scaleMinY 0, length 10, height 200, y = 2.5 gives Y
     * = 150. Segments between consecutive points follow the series' `Appearance`.
     */
    private void drawDataSet( Graphics2D g2d, int seriesIndex, boolean dimmed, double scaleMinX, double scaleLengthX, double scaleMinY, double scaleLengthY, int chartAreaWidth, int chartAreaHeight ){
        DataSet ds = dataSets.get( seriesIndex );
        
        Appearance ap = appearances.get( seriesIndex );
        
        int n = ds.size();
        if( n == 0 ) return;

        g2d.setColor( dimmed ? colorDimFill : ap.color );
        g2d.setStroke( ap.stroke );
                                
        // `n` now counts segments: one fewer than the number of points.
        n--;
        int ipoint = 0;
        int X1 = (int) ( ( ds.getX( ipoint ) - scaleMinX ) / scaleLengthX * chartAreaWidth );
        int Y1 = (int) ( chartAreaHeight - ( ds.getY( ipoint ) - scaleMinY ) / scaleLengthY * chartAreaHeight );
        
        if( ap.pointStyle != 0 && isVisible( X1, Y1, chartAreaWidth, chartAreaHeight ) ){
            drawPoint( g2d, X1, Y1, ap.pointStyle ); 
        }
        
        for( int i = 0; i < n; ++i ){
            int X2 = (int) ( ( ds.getX( ++ipoint ) - scaleMinX ) / scaleLengthX * chartAreaWidth );
            int Y2 = (int) ( chartAreaHeight - ( ds.getY( ipoint ) - scaleMinY ) / scaleLengthY * chartAreaHeight );
            
            if( X2 == X1 && Y2 == Y1 ){
                // if there're enough points then avoid trying to draw points when two
                // points of plot curve refer to the same pixel 
                continue;
            }
            
            // A segment is drawn when either end is visible. Interpolation type 1 draws a straight
            // line; any other type draws a horizontal step and then a vertical one.
            if( ap.drawLine && ( isVisible( X1, Y1, chartAreaWidth, chartAreaHeight ) || isVisible( X2, Y2, chartAreaWidth, chartAreaHeight ) ) ){
                if( ap.interpolationType == 1 ){
                    g2d.drawLine( X1, Y1, X2, Y2 );
                }else{  // stepped interpolation
                    g2d.drawLine( X1, Y1, X2, Y1 );
                    g2d.drawLine( X2, Y1, X2, Y2 );
                }
            }

            if( ap.pointStyle != 0 && isVisible( X2, Y2, chartAreaWidth, chartAreaHeight ) ){
                drawPoint( g2d, X2, Y2, ap.pointStyle ); 
            }

            // The end of this segment becomes the start of the next; a skipped duplicate pixel
            // leaves the start unchanged.
            X1 = X2;
            Y1 = Y2;
        }
    }

}
