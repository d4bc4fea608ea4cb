package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.Presentable;
import com.xj.anylogic.engine.Utilities;
import com.xj.anylogic.engine.internal.Messages;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.IOException;
import java.io.ObjectInputStream;

import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * A text field on presentation, with the text as value.
 * Supports both integer and floating-point values as strings. Has the <tt>value</tt> member accessible within the code.
 * Permits to run actions taken on the value of the control. Note, that these actions
 * are launched only when you finish editing the value: 
 * e.g. press Enter, or the text field loses focus.
 *
 */
public class ShapeTextField extends ShapeControl implements FocusListener, KeyListener {
	
	private static final long serialVersionUID = 8846118861755981113L;
	/**
	 * The value of the text field. Used when executing code from "Code on action" tab. Equals to the text inside text field when action is executed.
	 */
	public String value;
	
	private JTextField jtextfield = new JTextField();
	private final int valueType;
	private String valueInternal = "";
	private double min = Double.NEGATIVE_INFINITY;
	private double max = Double.POSITIVE_INFINITY;
	
	private static Color defaultBackgroundColor = null;
	private static Color defaultTextColor = null;
	
	public ShapeTextField(Presentable presentable, boolean present, int x, int y, int w, int h, Color backgroundColor, Color textColor, Font font) {
		// The short form passes 2 as the value type and NaN bounds; setRange only runs for numeric
		// types, so NaN limits never reach it when 2 is TYPE_STRING.
		this(presentable, present, x, y, w, h, backgroundColor, textColor, font, 2, Double.NaN, Double.NaN); 
	}
	
	public ShapeTextField(Presentable presentable, boolean present, int x, int y, int w, int h, Color backgroundColor, Color textColor, Font font, int valueType, double min, double max) {
		super(presentable, present, x, y, w, h);
		ensureDefaultColorsInitialized(true);
		this.valueType = checkValueType(valueType);
		initBackground(jtextfield, backgroundColor);
		initForeground(jtextfield, textColor);
		
		jtextfield.setFont(font);
		jtextfield.setHorizontalAlignment(SwingConstants.RIGHT);
		// A numeric field starts at "0" so that setRange can parse the current text with
		// getDoubleValue before any default is applied.
		if (valueType == TYPE_DOUBLE || valueType == TYPE_INT) {
			jtextfield.setText("0");
			setRange(min, max);
		}
		jtextfield.addFocusListener(this);
		jtextfield.addKeyListener(this);
	}
	

	private static int checkValueType(int valueType) {
		if (valueType != TYPE_STRING && valueType != TYPE_DOUBLE && valueType != TYPE_INT) 
			throw new IllegalArgumentException(String.format(Messages.ShapeControl_errorInvalidValueType, valueType, "TYPE_STRING, TYPE_DOUBLE, TYPE_INT")); //$NON-NLS-1$
		return valueType;
	}

	@Override
	public void action() {
		presentable.executeShapeControlAction(id, index, value);
	}

	@Override
	public JComponent getJComponent() {
		return jtextfield;
	}

	public void setBackgroundColor(Color backgroundColor) {
		if (backgroundColor == UtilitiesColor.CONTROL_DEFAULT) {
			assert defaultBackgroundColor != null : "An internal error occurred when trying to obtain default background color"; //$NON-NLS-1$
			backgroundColor = defaultBackgroundColor;
		}
		if (backgroundColor != null) {
			if (jtextfield.isOpaque() != (backgroundColor.getAlpha() > 0))
				jtextfield.setOpaque(backgroundColor.getAlpha()>0);
			jtextfield.setBackground(backgroundColor);	
		} else {
			assert false : "Background color of control cannot be null"; //$NON-NLS-1$
		}		
	}
	
	public void setTextColor(Color textColor) {
		if (textColor == UtilitiesColor.CONTROL_DEFAULT) {
			assert defaultTextColor != null : "An internal error occurred when trying to obtain default text color"; //$NON-NLS-1$
			textColor = defaultTextColor;
		}
		jtextfield.setForeground(textColor);
	}
	
	@Override
	public void setValueToDefault() {
		setText(presentable.getShapeControlDefaultValueString(id, index));
	}
	
	/**
	 * Sets the value of the text field as string
	 * @param text The new value in string form.
	 */
	public void setText(String text) {
		setText(text, false);
	}

	/**
	 * Sets the value of the text field as string
	 * @param text The new value in string form.
	 * @param notifyIfChanges Indicates whether action code will be called if the value changed.
	 */
	public void setText(String text, boolean notifyIfChanges) {
		try {
			setTextNoCheck(fixText(text), notifyIfChanges);
		} catch (NumberFormatException ex) {}
	}
	
	/**
	 * Sets the value of the text field as number.
	 * @param number The new value in number form
	 */
	public void setText(double number) {
		setText(number, false);
	}

	/**
	 * Sets the value of the text field as number.
	 * @param number The new value in number form
	 * @param notifyIfChanges Indicates whether action code will be called if the value changed.
	 */
	public void setText(double number, boolean notifyIfChanges) {
		setTextNoCheck(format(fixNumber(number)), notifyIfChanges);
	}
	
	private String format(double number) {
		return valueType == TYPE_INT ? String.valueOf((int)number) : String.valueOf(number);
	}
	
	private void setTextNoCheck(String text, boolean notifyIfChanges) {
		// Both flags are raised before the text is set so that listeners reacting to the change
		// see it as programmatic; they are cleared in reverse order afterwards.
		omitActionCall = !notifyIfChanges;
		programmaticChange = true;
		jtextfield.setText(text);
		// valueInternal keeps the last accepted text, which startExecutingAction restores when the
		// user types something that cannot be parsed.
		valueInternal = text;
		startExecutingAction();
		programmaticChange = false;
		omitActionCall = false;
	}

	private double fixNumber(double number) {
		if (valueType == TYPE_INT) {
			// Math.round rounds halves upward, so 2.5 becomes 3 and -2.5 becomes -2, before the
			// value is clamped to the range.
			number = Math.round(number);
		}
		return Utilities.limit(min, number, max);
	}
	
	/**
	 * Returns the text itself when it parses and lies in range, otherwise a normalized or clamped
	 * string; throws NumberFormatException for null or unparsable numeric input.
	 */
	private String fixText(String text) throws NumberFormatException { 
		// checks whether the text complies with the format and 
		// checks that a value is within range and 
		// replaces it with one of two boundary values if a value is beyond the range 
		
		if (text == null)
		{
			switch (valueType) {
			case TYPE_DOUBLE:
			case TYPE_INT:
				throw new NumberFormatException("null");
			case TYPE_STRING:
			default: 
				return ""; //$NON-NLS-1$
			}
		}
		
		switch (valueType) {
		case TYPE_DOUBLE:
			text = text.trim();
			double value;
			try {
				value = Double.parseDouble(text);
			} catch (NumberFormatException ex) {
				try {
					// A second attempt accepts a comma as the decimal separator, so "3,5" is read
					// as 3.5; if that also fails, the first exception is rethrown.
					text = text.replace(',', '.');
					value = Double.parseDouble(text);
				} catch (NumberFormatException ex2) {
					throw ex;
				}
			}
			// Only out-of-range values are rewritten; an in-range double keeps the user's
			// spelling, apart from trimming and comma replacement.
			if (value < min) {
				text = format(min);
			} else if (value > max) {
				text = format(max);
			}
			break;
		case TYPE_INT:
			text = text.trim();
			double dvalue;
			try {
				dvalue = Integer.parseInt(text);
			} catch (NumberFormatException ex) {
				try {
					// Non-integer input such as "2.6" is rounded to 3, and the text is then
					// rewritten through format as "3".
					dvalue = Math.round(Double.parseDouble(text));
				} catch (NumberFormatException ex2) {
					try {
						dvalue = Math.round(Double.parseDouble(text.replace(',', '.')));
					} catch (NumberFormatException ex3) {
						throw ex;
					}
				}
				text = format(dvalue);
			}
			// The int range is already ceiled and floored by setRange, so format(min) and
			// format(max) yield whole numbers inside the range.
			if (dvalue < min)
				text = format(min);
			else if (dvalue > max)
				text = format(max);
			break;
		case TYPE_STRING:	
		default:
		}
		return text;
	}

	/**
	 * Gets value of the control as string  
	 * @return value of the control as string 
	 */
	public String getText() {
		return jtextfield.getText();
	}

	/**
	 * Gets integer value of the control
	 * @return <code>int</code> value of the control
	 */
	public int getIntValue() {
		try {
			return Integer.parseInt(getText());
		} catch (Exception ex) {
			throw new RuntimeException(String.format(Messages.ShapeControl_errorInControl, getName(), ex.toString()), ex);
		}
	}
	
	/**
	 * Gets double (real) value of the control
	 * @return <code>double</code> value of the control
	 */
	public double getDoubleValue() {
		try {
			return Double.parseDouble(getText());
		} catch (Exception ex) {
			throw new RuntimeException(String.format(Messages.ShapeControl_errorInControl, getName(), ex.toString()), ex);
		}
	}
	
	/**
	 * Sets boundary values for the numeric value. Not allowed if text field is created with TYPE_STRING.
	 * @param min Minimum value
	 * @param max Maximum value
	 */
	public void setRange(double min, double max) {
		setRange(min, max, false);
	}

	/**
	 * Sets boundary values for the numeric value. Not allowed if text field is created with TYPE_STRING.
	 * @param min Minimum value
	 * @param max Maximum value
	 * @param notifyIfChanges Indicates whether scheduled action should execute if <code>setRange</code> call results in value update
	 */
	public void setRange(double min, double max, boolean notifyIfChanges) {
		ensureSupportsRange();
		if (valueType == TYPE_INT) {
			// For integer fields the bounds are pulled inward to whole numbers within int range,
			// e.g. (0.5, 9.7) becomes (1, 9).
			min = Math.max(Integer.MIN_VALUE, Math.ceil(min));
			max = Math.min(Integer.MAX_VALUE, Math.floor(max));
		}
		// A range of 0..0 is treated as unset and widened to 0..100 instead of being rejected as
		// empty.
		if (min == 0 && max == 0) {
			max = 100;
		}
		if (min >= max)
			throw new RuntimeException(String.format(Messages.ShapeTextField_errorInvalidRange, min, max));
		// An unchanged range returns early, so repeated update calls do not rewrite the text or
		// trigger the action.
		if (min == this.min && max == this.max)
			return; // nothing changed
		
		this.min = min;
		this.max = max;
		
		omitActionCall = !notifyIfChanges;
		programmaticChange = true;
		// getDoubleValue throws a RuntimeException if the current text does not parse as a double.
		double value = getDoubleValue();		
		if (value < min)
			setText(min, notifyIfChanges);
		else if (value > max)
			setText(max, notifyIfChanges);
		programmaticChange = false;		
		omitActionCall = false;		
	}
	
	private void ensureSupportsRange() {
		if (valueType != TYPE_DOUBLE && valueType != TYPE_INT)
			throw new UnsupportedOperationException(String.format(Messages.ShapeControl_errorRangeNotSupported, getName()));
	}

	/**
	 * Returns min value for the text field. Not allowed if text field is created with TYPE_STRING.
	 * @return Min value for the text field
	 */
	public double getMin() {
		ensureSupportsRange();
		return min;
	}
	
	/**
	 * Returns max value for the text field. Not allowed if text field is created with TYPE_STRING.
	 * @return Max value for the text field
	 */
	public double getMax() {
		ensureSupportsRange();
		return max;
	}
	
	
	////////////////////////////////////////////////////////////////////
	/*
	 * xjal constructor
	 */
	ShapeTextField(Presentable presentable, int id, int index) {
		// Builds the field from the presentable's stored settings and then applies the default
		// value, after the range so that the default is clamped to it.
		super(presentable, id, index);
		ensureDefaultColorsInitialized(true);
		valueType = checkValueType(presentable.getShapeControlValueType(id, index));
		Color backgroundColor = presentable.getShapeFillColor(id, index); 
		Color textColor = presentable.getShapeLineColor(id, index);
		initBackground(jtextfield, backgroundColor);
		initForeground(jtextfield, textColor);		 
		
		jtextfield.setFont(presentable.getShapeFont(id, index));
		jtextfield.setHorizontalAlignment(SwingConstants.RIGHT);
		
		if (valueType == TYPE_DOUBLE || valueType == TYPE_INT) {
			jtextfield.setText("0");
			setRange(presentable.getShapeControlMinimum(id, index), presentable.getShapeControlMaximum(id, index));
		}
		
		setValueToDefault();
		
		jtextfield.addFocusListener(this);
		jtextfield.addKeyListener(this);
	}
	
	@Override
	void executeAction() {
		// value is refreshed from the text right before the action runs, so action code sees
		// exactly what is shown.
		value = getText();
		super.executeAction();
	}
	
	@Override
	public void update() {
		if (valueType == TYPE_DOUBLE || valueType == TYPE_INT)
			setRange(presentable.getShapeControlMinimum(id, index), presentable.getShapeControlMaximum(id, index), false);
	}
	
	private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		ois.defaultReadObject();
		ensureDefaultColorsInitialized(false);
	}
	
	@Override
	void startExecutingAction() {
		// omitActionCall is set while text is changed programmatically without notification, so
		// the focus and key handlers do not fire the action then.
		if (omitActionCall)
			return;
		String text = getText(); 
		try {
			String fixed = fixText(text);
			if (!fixed.equals(text)) {
				// The corrected text is written with notification off to avoid re-entering this
				// method; the action still runs once below.
				setTextNoCheck(fixed, false);
			} else {
				valueInternal = text;				
			}
			super.startExecutingAction();
		} catch (NumberFormatException ex) { 
			// Unparsable input is replaced by the last accepted text and no action is executed.
			setText(valueInternal, false);
		}	
	}

	/* Event handling */

	@Override
	public void focusGained(FocusEvent e) { }

	@Override
	public void focusLost(FocusEvent e) {
		startExecutingAction(); // Not using getText() here since it will be called in startExecutingAction anyway.
	}

	@Override
	public void keyPressed(KeyEvent e) {
		if (e.getKeyCode() == KeyEvent.VK_ENTER) {
			startExecutingAction();
		}
	}

	@Override
	public void keyReleased(KeyEvent e) { }

	@Override
	public void keyTyped(KeyEvent e) { }

	
	private void ensureDefaultColorsInitialized(boolean useExisting) {
		// The defaults are shared by all instances and are captured only once, from the first
		// field created or deserialized.
		if (defaultBackgroundColor == null && defaultTextColor == null) {
			// After deserialization jtextfield may carry custom colors, so a fresh field is used
			// to read the look-and-feel defaults.
			JTextField tempField = useExisting ? jtextfield : new JTextField(); // create an additional field.
			defaultBackgroundColor = tempField.getBackground();
			defaultTextColor = tempField.getForeground();
		}
	}

}
