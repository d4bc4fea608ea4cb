/*
 * Draws each data item as a pie sector whose angle is its share of the sum, starting at twelve
 * o'clock and running clockwise. When some items are selected, the unselected sectors are drawn in
 * the dim colours with a border. With no items, or a sum that is not positive, the chart area
 * shows a plain oval in the background colour, if one is set. One `Arc2D` is reused for every
 * sector; it is transient and is recreated after deserialization.
 */
package com.xj.anylogic.engine.analysis;

import com.xj.anylogic.engine.Presentable;
import com.xj.anylogic.engine.internal.presentation.UtilitiesDrawing;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Arc2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.List;

/**
 * Pie chart. Represents set of values summed.
 */
public class PieChart extends Chart1DSum {

    private static final long serialVersionUID = 2375309794965686239L;

    /**
     * Reused for each sector; not serialized, so `readObject` must rebuild it or painting would
     * fail.
     */
    private transient Arc2D.Double arc;

    public PieChart( final Presentable owner, 
                     final boolean transparent, 
                     final int picWidth, 
                     final int picHeight, 
                     final int insetsLeft,
                     final int insetsTop,
                     final Color picBackgroundColor,
                     final Color picBorderColor,
                     final int insetsRight,
                     final int insetsBottom,
                     final int legendVerticalAlign,
                     final int legendHorizontalAlign,
                     final Color legendBackgroundColor,
                     final Color dataBorderColor,
                     final Color dataCaptionColor,
                     final int dataCaptionFontSize,
                     final int format,
                     final List<DataItem> dataItems,
                     final List<String> captions,
                     final List<Color> colors 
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
            format,
            dataItems,
            captions,
            colors
        );
        arc = new Arc2D.Double();
    }    

    public PieChart( Presentable owner, int picWidth, int picHeight ){
        super( owner, picWidth, picHeight );
        arc = new Arc2D.Double();
    }
        
    @Override
    public void refresh(){
    
        // Legend and fractions are updated before the inherited refresh runs.
        refreshLegendAndFractions();
        super.refresh();
    }
    
    @Override
    protected void paintChartArea( Graphics2D g2d, int chartAreaWidth, int chartAreaHeight ){
        if( dataItems.size() > 0 && sum > 0 ){
            double a1 = 0;
            for( int i = 0; i < dataItems.size(); ++i ){
                // `a2` is this item's sweep in radians and `a1` the sum of the sweeps before it.
                // `Arc2D` measures degrees counterclockwise from three o'clock, so `90 - a1`
                // starts at the top and a negative extent sweeps clockwise. Example: fractions
                // 0.25 and 0.75 give arcs (90, -90) and (0, -270).
                double a2 = 2 * Math.PI * fractions.get( i );
                arc.setArc( 0, 0, chartAreaWidth, chartAreaHeight, 90 - Math.toDegrees( a1 ), -Math.toDegrees( a2 ), Arc2D.PIE );

                // Dimming applies only when a selection exists and this item is not part of it;
                // selected items and the no-selection case use the item's own colour.
                if( !isItemSelected( i ) && someItemsSelected() ){
                    g2d.setColor( colorDimFill );
                    g2d.fill( arc );

                    g2d.setColor( colorDimBorder );
                    g2d.setStroke( UtilitiesDrawing.getDefaultStroke() );
                    g2d.draw( arc );
                    
                }else{
                    g2d.setColor( colors.get( i ) );
                    g2d.fill( arc );
                }
                
                a1 += a2;
            }
        }else if( properties.picBackgroundColor != null ){
            g2d.setColor( properties.picBackgroundColor );
            g2d.fillOval( 0, 0, chartAreaWidth - 1, chartAreaHeight - 1 );
        }
    }
    
    private void readObject( ObjectInputStream in ) throws IOException, ClassNotFoundException {
        // Restores the serialized fields first, then recreates the transient arc.
        in.defaultReadObject();
        arc = new Arc2D.Double();
    }

}
