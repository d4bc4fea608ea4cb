package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.Presentable;
import com.xj.anylogic.engine.Utilities;
import com.xj.anylogic.engine.internal.Messages;
import com.xj.anylogic.engine.internal.Utils;
import com.xj.anylogic.engine.internal.presentation.UIUtils;

import java.awt.Color;

import javax.swing.JComponent;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.basic.BasicSliderUI;

/**
 * Represents a double or integer value selection slider.
 *  
 * <br><br><i><b>Technical details:</b> 
 * ShapeSlider is a JSlider Swing component wrapper class. 
 * The slider can be oriented horizontally or vertically.</i>
 */
public class ShapeSlider extends ShapeControl implements ChangeListener {
	private static final long serialVersionUID = 9158151635131743046L;

	private final JSlider jslider = new JSlider();
	
	public double value;

	/**
	 * Numeric type of the slider value (0 for double, 1 for integer).
	 */
	private final int valueType;


	/**
	 * Lower bound of selected value range.
	 */
	private double min;
	

	/**
	 * Upper bound of selected value range.
	 */
	private double max;
	
	/**
	 * Slider resolution.
	 */
	private int ticks;
	
	/**
	 * Slider precision (number of decimal points in the slider value)
	 */
	private int precision;
    
	/**
	 * Deprecated constructor of the slider.
	 * Creates a slider located at the position (_x, _y) with specified size, background color, orientation,
	 * and range.
	 * @param _presentable presentable for which this shape is being created 
	 * @param _ispublic	defines whether the ShapeControl is public or not 
	 * @param _x	x-coordinate of the slider location 
	 * @param _y	y-coordinate of the slider location
	 * @param _width	width of slider
	 * @param _height	height of slider 
	 * @param _color	 color of slider's background 
	 * @param _vertical	slider orientation (true for vertical, false for horizontal)
	 * @param _min	lower bound of selected value range
	 * @param _max	upper bound of selected value range
	 * @deprecated Use {@link #ShapeSlider(Presentable, boolean, int, int, int, int, Color, boolean, double, double, int)} instead. 
	 * Deprecated constructor implies the double value type (0) by default. 
	 */
	@Deprecated
	public ShapeSlider(Presentable _presentable, boolean _ispublic, 
			int _x, int _y, int _width, int _height,
			Color _color, boolean _vertical, double _min, double _max) {
		this(_presentable, _ispublic, _x, _y, _width, _height, _color, _vertical, _min, _max, 0);
	}
	
	/**
	 * Creates a slider located at the position (_x, _y) with specified size, background color, orientation,
	 * range, and value type.
	 * @param _presentable presentable for which this shape is being created
	 * @param _ispublic	defines whether the ShapeControl is public or not 
	 * @param _x	x-coordinate of the slider location 
	 * @param _y	y-coordinate of the slider location
	 * @param _width	width of slider
	 * @param _height	height of slider
	 * @param _color	color of slider's background
	 * @param _vertical	slider orientation (true for vertical, false for horizontal)
	 * @param _min	lower bound of selected value range
	 * @param _max	upper bound of selected value range
	 * @param _valueType determines whether the slider value is double-precision number (0) 
	 * or integer (1).
	 */
	public ShapeSlider(Presentable _presentable, boolean _ispublic, 
			int _x, int _y, int _width, int _height,
			Color _color, boolean _vertical, double _min, double _max, int _valueType) {
		super(_presentable, _ispublic, _x, _y, _width, _height);
		// On OS code 789 the basic UI is forced before the other appearance settings are applied.
		if (Utils.getOS() == 789) {
			jslider.setUI(new BasicSliderUI(jslider));
		}
		ticks=100;
		precision=2;
		valueType=checkValueType(_valueType);
		initBackground(jslider,_color);
		// For double values the slider counts ticks from 0 up to ticks, which maps to min..max.
		if (_valueType==0) jslider.setMinimum(0); 
		jslider.setOrientation(_vertical?JSlider.VERTICAL:JSlider.HORIZONTAL);
		setRange(_min, _max);
		UIUtils.fixSliderAppearance(jslider);
		jslider.addChangeListener(this);
	}
	
	private static int checkValueType(int _valueType) {
		// Only 0 (double) and 1 (int) are accepted.
		if (_valueType != 0 && _valueType != 1) throw new IllegalArgumentException(String.format(Messages.ShapeControl_errorInvalidValueType, _valueType,"TYPE_DOUBLE, TYPE_INT")); 		
		return _valueType;
	}
	
	@Override
	public void action() {
		presentable.executeShapeControlAction(id, index, value);
	}

	@Override
	public JComponent getJComponent() {
		return jslider;
	}

	@Override
	public void setValueToDefault() {
		// The default is clamped into [min, max] before it is applied.
		setValue(Utilities.limit(min, presentable.getShapeControlDefaultValueDouble(id, index),max));
	}
	
	/**
	 * Sets the value of the slider. 
	 * 
	 * @param v new value of the slider
	 */
	public void setValue(double v) {
		setValue(v, false);
	}
	
	/**
	 * Sets the value of the slider and control the execution of the slider's action code.
	 * 
	 * @param v new value of the slider
	 * @param _callAction if <code>true</code>, execute slider's action code
	 */
	public void setValue(double v, boolean _callAction) {
		omitActionCall = !_callAction;
		programmaticChange = true;
		// In double mode the value is mapped to a tick. Example: min 0, max 10, ticks 1000, v 2.5
		// gives 250.
		if (valueType == 0) jslider.setValue((int)Math.round((v-min)/(max-min)*ticks));
		else jslider.setValue((int) Math.round(v));
		programmaticChange = false;
		omitActionCall = false;
	}

	
	/**
	 * Returns the value of the slider 
	 * @return value of the slider
	 */
	public double getValue() {
		double value;
		if (valueType == 0) {
			// This rounds to precision decimals and then clamps to the range. Example: tick 250 of
			// 1000 on 0..10 gives 2.5.
			value = Math.round((min + (max-min)*jslider.getValue()/ticks)*Math.pow(10, precision))/Math.pow(10, precision);
			if (value < min) value=min;
			else if (value > max) value=max;
		}
		else value = jslider.getValue();
		return value;
	}

	
	/**
	 * Returns the <code>int</code> value of the slider 
	 * @return int value of the slider 
	 */
	public int getIntValue() {
		// (int) truncates the double value of the slider.
		return (int) getValue();
	}

	
	/**
	 * Sets a range of selected values for the slider.
	 * @param _min	lower bound of selected value range
	 * @param _max	upper bound of selected value range 
	 */
	public void setRange(double _min, double _max) {
		setRange(_min, _max, false);
	}
	
	/**
	 * Sets a range of selected values for the slider, and controls the execution of the action code on slider.
	 * @param _min	lower bound of selected value range
	 * @param _max	upper bound of selected value range 
	 * @param _callAction if <code>true</code>, execute slider's action code 
	 */
	public void setRange(double _min, double _max, boolean _callAction) {
		if (valueType==1) {
			// For int sliders the bounds shrink to whole numbers, so 0.5..9.5 becomes 1..9.
			_min=Math.ceil(_min);
			_max=Math.floor(_max);
		}
		// A 0..0 range becomes 0..100.
		if (_min==0 && _max==0) _max=100;
		// Invalid ranges throw, including ones that become empty after integer rounding.
		if (_min>=_max) throw new RuntimeException(String.format(Messages.ShapeSlider_errorInvalidRange, _min, _max));
		// An unchanged range returns early, before the flags are touched.
		if (_min==min && _max==max) return;
		double oldValue = min < max ? getValue() : Double.NaN;
		min=_min;
		max=_max;
		omitActionCall = !_callAction;
		programmaticChange = true;
		if (valueType == 0) {
			double range=max-min;
			// This gives about 2 significant decimals past the range's magnitude. A range of 10
			// gives 1, a range of 0.5 gives 2.
			int pr=2-(int) (Math.log(range)/Math.log(10));
			precision=Math.max(Math.max(getPrecision(min), getPrecision(max)), pr);
			while (true) {
				// ticks is range times 10^precision. Example: a range of 10 with precision 2 gives
				// 1000. A saturated cast lowers the precision and tries again.
				ticks=(int)(range*Math.pow(10, precision));
				if (ticks == Integer.MAX_VALUE) {
					precision--;
					continue;
				}
				break;
			}
			jslider.setMaximum(ticks);
			if (!Double.isNaN(oldValue)) jslider.setValue((int)Math.round((Utilities.limit(min, oldValue, max)-min)/(max-min)*ticks));
		}
		else {
			jslider.setMinimum((int) _min);
			jslider.setMaximum((int) _max);
		}
		programmaticChange = false;
		omitActionCall = false;
	}
	
	/**
	 * Returns the lower bound of selected value range of the slider.
	 * @return lower bound of selected value range
	 */
	public double getMin() {
		return min;
	}
	
	/**
	 * Returns the upper bound of selected value range of the slider.
	 * @return upper bound of selected value range
	 */
	public double getMax() {
		return max;
	}
	
	ShapeSlider(Presentable presentable, int shapeId, int shapeIndex) {
		super(presentable, shapeId, shapeIndex);
		
		// The ordering matches the public constructor, but the default value is applied before the
		// listener is attached, so it triggers no action.
		if (Utils.getOS() == 789) {
			jslider.setUI(new BasicSliderUI(jslider));
		}
		ticks = 100;
		precision = 2;
		valueType = checkValueType(presentable.getShapeControlValueType(shapeId, shapeIndex));
		Color color=presentable.getShapeFillColor(shapeId, shapeIndex);
		initBackground(jslider,color);
		Color linecolor=presentable.getShapeLineColor(shapeId, shapeIndex);
		initForeground(jslider,linecolor);
		if (valueType==0) jslider.setMinimum(0); 
		jslider.setOrientation(presentable.isShapeControlVertical(shapeId,shapeIndex)?JSlider.VERTICAL:JSlider.HORIZONTAL);
		setRange(presentable.getShapeControlMinimum(shapeId,shapeIndex),
				presentable.getShapeControlMaximum(shapeId,shapeIndex));
		UIUtils.fixSliderAppearance(jslider);
		// The default is set before the listener is attached, so it does not fire the action.
		setValueToDefault();
		jslider.addChangeListener(this);
	}
	
	/**
	 * Assigns a slider value to the Shape property.
	 */
	@Override 
	void executeAction() {
		// value is refreshed from the slider just before the action runs, so action() sees the
		// current value.
		value = getValue();
		super.executeAction();
	}
		
	/**
	 * Refreshes the slider range. 
	 */
	@Override 
	public void update() {
		setRange(presentable.getShapeControlMinimum(id, index),presentable.getShapeControlMaximum(id, index));
	}
		
	
	/**
	 * Returns slider precision (number of decimal points which slider value renders).
	 */
	private int getPrecision(double num) {
		// For whole numbers this returns zero or a negative count of trailing zeros. Example: 500
		// gives -2.
		int i=0;
		if (num==(int) num) {
			while (--i>=-20) {
				if (num*Math.pow(10, i)!=(int) (num*Math.pow(10, i))) return i+1;
			}
			return i+1;
		}
		else {
			do {
				// For fractions this returns the decimal digit count, up to 20. Example: 0.25
				// gives 2.
				if (num*Math.pow(10, i)==(int) (num*Math.pow(10, i))) return i;
			} while (++i<=20);
			return i-1;
		}
	}

	/**
	 * Calls startExecutingAction() on slider value changed (if adjusting not in progress).
	 */
	@Override
	public void stateChanged(ChangeEvent e) {
		// Events during dragging are ignored, so the action runs only once the drag ends.
		if (jslider.getValueIsAdjusting()) return;
		startExecutingAction();
	}

}
