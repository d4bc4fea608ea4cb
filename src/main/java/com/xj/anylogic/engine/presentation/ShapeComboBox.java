package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.Presentable;
import com.xj.anylogic.engine.internal.License;
import com.xj.anylogic.engine.internal.Messages;
import com.xj.anylogic.engine.internal.Utils;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JComponent;

/**
 * Combo box.
 * <p/>
 * Combo box extends {@link ShapeControl}, which has a number of inherited methods for manipulating shape position,
 * size, color, rotation, angle of view, etc.
 *
 * @see ActiveObjectEntity#getPresentation()
 */
public class ShapeComboBox extends ShapeControl implements ActionListener {

    private static final long serialVersionUID = 2861831380777839301L;

    /** The selected item */
    public String value;

    private JComboBox jcombobox = new JComboBox();
    private final int valueType;
    /**
     * valueInternal is the last accepted value. Invalid edits are rolled back to it.
     */
    private String valueInternal = "";
    private String[] texts;

    /**
     * The main constructor.
     *
     * @param presentable       the model-based container of shapes.
     * @param ispublic          whether this shape is visible on the screen
     * @param x                 the x-coordinate of where to draw the input shape
     * @param y                 the y-coordinate of where to draw the input shape
     * @param width             the width of the input shape
     * @param height            the height of the input shape
     * @param color             the colors of the input shape
     * @param textColor         the color of the text of the input shape
     * @param textFont          the font of the text of the input shape
     * @param texts             the initial list of text items of this combobox
     * @param isEditable        a boolean value specifying whether the combo box field should be editable.
     */
    @Deprecated
    public ShapeComboBox(Presentable presentable, boolean ispublic, int x, int y, int width, int height,
                         Color color, Color textColor, Font textFont, String[] texts, boolean isEditable) {
        this(presentable, ispublic, x, y, width, height, color, textColor, textFont, texts, isEditable, TYPE_STRING);
    }

    /**
     * The main constructor.
     *
     * @param presentable       the model-based container of shapes.
     * @param ispublic          whether this shape is visible on the screen
     * @param x                 the x-coordinate of where to draw the input shape
     * @param y                 the y-coordinate of where to draw the input shape
     * @param width             the width of the input shape
     * @param height            the height of the input shape
     * @param color             the colors of the input shape
     * @param textColor         the color of the text of the input shape
     * @param textFont          the font of the text of the input shape
     * @param texts             the initial list of text items of this combobox
     * @param isEditable        a boolean value specifying whether the combo box field should be editable.
     * @param valueType         defines the data type of the {@link #value} variable. Choose one of the following: {@link
     *                          #TYPE_STRING}, {@link #TYPE_INT}, {@link #TYPE_DOUBLE}.
     */
    public ShapeComboBox(Presentable presentable, boolean ispublic, int x, int y, int width, int height,
                         Color color, Color textColor, Font textFont, String[] texts, boolean isEditable, int valueType) {
        super(presentable, ispublic, x, y, width, height);
        // The type is validated before setItems, because checkItems parses the items according to
        // valueType.
        this.valueType = checkValueType(valueType);
        initBackground(jcombobox, color);
        initForeground(jcombobox, textColor);
        jcombobox.setFont(textFont);
        setItems(texts);
        jcombobox.setEditable(isEditable);
        // The licence check comes before the listener is attached, so a rejected instance never
        // reacts to events.
        if (((License) this.presentable.getEngine().getVMethods()).getProEditionPart() == 0) {
            RuntimeException e = new RuntimeException(String.format(Messages.objectIsPro,
                    getClass().getSimpleName()));
            StackTraceElement[] stackTrace = e.getStackTrace();
            e.setStackTrace(stackTrace.length > 0 ?
                    new StackTraceElement[]{stackTrace[stackTrace.length - 1]} :
                    stackTrace);
            throw e;
        }
        jcombobox.addActionListener(this);
    }

    private static int checkValueType(int val) {
        if (val != TYPE_STRING && val != TYPE_DOUBLE && val != TYPE_INT)
            throw new IllegalArgumentException(String.format(Messages.ShapeControl_errorInvalidValueType,
                    val, "TYPE_STRING, TYPE_DOUBLE, TYPE_INT"));
        return val;
    }

    public void action() {
        presentable.executeShapeControlAction(id, index, value);
    }

    public JComponent getJComponent() {
        return jcombobox;
    }

    @Override
    public void setValueToDefault() {
        setValue(presentable.getShapeControlDefaultValueString(id, index));
    }

    /**
     * Sets a new value in the control.
     *
     * @param newValue new value as text.
     */
    public void setValue(String newValue) {

        setValue(newValue, false);
    }

    public void setValue(String newValue, boolean executeAction) {
        // A null value is ignored. So is text that cannot be parsed for a numeric type; the
        // current selection stays.
        if (newValue != null)
            try {
                newValue = fixValue(newValue);
                setValueNoCheck(newValue, executeAction);
            }
            catch (NumberFormatException e) {
                // invalid values are ignored
            }
    }

    /**
     * This normalizes text for the value type. For TYPE_DOUBLE, " 3,5 " becomes "3.5". For
     * TYPE_INT, "2.6" becomes "3" and "2,4" becomes "2". Null throws for numeric types and gives
     * "" for strings. When no repair works, the original exception is rethrown.
     */
    private String fixValue(String newValue) throws NumberFormatException {
        if (newValue == null)
            switch (valueType) {
                case TYPE_DOUBLE:
                case TYPE_INT:
                    throw new NumberFormatException("null");
                case TYPE_STRING:
                default:
                    return "";
            }
        switch (valueType) {
            case TYPE_DOUBLE:
                newValue = newValue.trim();
                try {
                    Double.parseDouble(newValue);
                }
                catch (NumberFormatException e) {
                    try {
                        newValue = newValue.replace(',', '.');
                        Double.parseDouble(newValue);
                    }
                    catch (NumberFormatException ee) {
                        // if cannot fix number, throw the first exception
                        throw e;
                    }
                }
                break;
            case TYPE_INT:
                newValue = newValue.trim();
                try {
                    Integer.parseInt(newValue);
                }
                catch (NumberFormatException e) {
                    try {
                        // Integer parsing failed, so the text is read as a double and rounded;
                        // "7.5" becomes "8".
                        double d = Math.round(Double.parseDouble(newValue));
                        newValue = format(d);
                    }
                    catch (NumberFormatException ee) {
                        try {
                            double d = Math.round(Double.parseDouble(newValue.replace(',', '.')));
                            newValue = format(d);
                        }
                        catch (NumberFormatException eee) {
                            // if cannot fix number, throw the first exception
                            throw e;
                        }
                    }
                }
                break;
        }
        return newValue;
    }

    /**
     * Sets the displayed value for a new one, converting it from double-type number to String representation and
     * depending on the {@link #valueType type of the value}: INT - the value is rounded, DOUBLE, STRING - no format
     * is applied.
     *
     * @param newValue  New value represented with double-type number.
     */
    public void setValue(double newValue) {
        setValue(newValue, false);
    }

    public void setValue(double newValue, boolean executeAction) {
        // No parsing is needed here. For TYPE_INT, 2.6 becomes "3"; for other types the text is
        // String.valueOf, e.g. "2.6".
        String val = format(newValue);
        setValueNoCheck(val, executeAction);
    }

    private String format(double newValue) {
        return valueType == TYPE_INT ? String.valueOf((int) Math.round(newValue)) : String.valueOf(newValue);
    }

    private void setValueNoCheck(String newValue, boolean executeAction) {
        omitActionCall = !executeAction;
        programmaticChange = true;
        // setSelectedItem fires an ActionEvent. The flags make startExecutingAction skip it unless
        // executeAction is true.
        jcombobox.setSelectedItem(newValue);
        valueInternal = newValue;
        programmaticChange = false;
        omitActionCall = false;
    }

    /** Returns the text of the currently selected item as a string. */
    public String getValue() {
        return (String) jcombobox.getSelectedItem();
    }

    /** Returns the text of the currently selected item as the int value. */
    public int getIntValue() {
        try {
            return Integer.parseInt(getValue());
        }
        catch (Exception e) {
            throw new RuntimeException(String.format(Messages.ShapeControl_errorInControl, getName(), e.toString()), e);
        }
    }

    /** Returns the text of the currently selected item as the double value. */
    public double getDoubleValue() {
        try {
            return Double.parseDouble(getValue());
        }
        catch (Exception e) {
            throw new RuntimeException(String.format(Messages.ShapeControl_errorInControl, getName(), e.toString()), e);
        }
    }

    ShapeComboBox(Presentable presentable, int id, int index) {
        super(presentable, id, index);
        valueType = checkValueType(presentable.getShapeControlValueType(id, index));
        initBackground(jcombobox, presentable.getShapeFillColor(id, index));
        initForeground(jcombobox, presentable.getShapeLineColor(id, index));
        jcombobox.setFont(presentable.getShapeFont(id, index));
        // For the model-based constructor, items come from the presentable with executeAction
        // false.
        setItems(presentable.getShapeControlTexts(id, index), false);
        // A nonzero control type means the field is editable.
        jcombobox.setEditable(presentable.getShapeControlType(id, index) != 0);
        setValueToDefault();

        // This is the same Pro check as the public constructor, done through Utils.dropStack.
        if (((License) this.presentable.getEngine().getVMethods()).getProEditionPart() == 0)
            throw Utils.dropStack(new RuntimeException(String.format(Messages.objectIsPro, getClass().getSimpleName())));
        jcombobox.addActionListener(this);
    }

    @Override
    void executeAction() {
        value = getValue();
        super.executeAction();
    }

    public String[] getItems() {
        return texts;
    }

    /**
     * The method sets the new list of items of the combo box
     *
     * @param items the new list of items
     */
    public void setItems(String[] items) {
        setItems(items, false);
    }

    /**
     * The method sets the new list of items of the combo box
     *
     * @param items         the new list of items
     * @param executeAction Whether to call the {@link #action()},
     * which is executed when the control's value changes
     */
    public void setItems(String[] items, boolean executeAction) {
        // This is an identity comparison. Passing the same array again, even with changed
        // contents, does nothing.
        if (items == texts)
            // nothing changed
            return;
        // Items are validated before any change, so a bad item leaves the old list and selection
        // in place.
        checkItems(items);

        programmaticChange = true;
        omitActionCall = true;
        // The old selection is remembered so it can be restored after the list is rebuilt.
        Object item = jcombobox.getSelectedItem();

        // with this line, we get a callback ActionEvent from combobox with 'selectedIndex' = -1, if the internal variables of this class are already changed!
        jcombobox.setSelectedIndex(-1);

        jcombobox.removeAllItems();
        if (items != null)
            for (String s : items) {
                jcombobox.addItem(s);
            }
        // even if executeAction == true, do not execute action if new selected item is the same as old
        if (item == null) {
            executeAction = false;
        } else {
            jcombobox.setSelectedItem(item);
            // If the old item was restored as the selection, the value did not change and no
            // action runs.
            if (executeAction && item.equals(jcombobox.getSelectedItem()))
                executeAction = false;
        }
        // texts is never null after a call; null items give an empty array.
        texts = items != null ? items : new String[0];
        // omitActionCall is cleared while programmaticChange is still true, so a requested action
        // runs at once.
        omitActionCall = false;
        if (executeAction)
            startExecutingAction();
        programmaticChange = false;
    }

    /**
     * i is kept outside the loop so the error can report the index and text of the first bad item.
     */
    private void checkItems(String[] items) {
        if (items == null)
            return;
        int i = 0;
        try {
            if (valueType == TYPE_DOUBLE) {
                for (; i < items.length; i++)
                    Double.parseDouble(items[i]);
            } else if (valueType == TYPE_INT) {
                for (; i < items.length; i++)
                    Integer.parseInt(items[i]);
            }
        }
        catch (NumberFormatException e) {
            NumberFormatException ee = new NumberFormatException(
                    String.format(Messages.ShapeComboBox_errorWhenParsingItem, i, items[i]));
            ee.setStackTrace(e.getStackTrace());
            throw ee;
        }
    }

    void startExecutingAction() {
        // This covers events caused by setValueNoCheck and setItems while they hold
        // omitActionCall.
        if (omitActionCall)
            return;
        String val = getValue();
        try {
            // User-typed text is normalized, e.g. "3,5" becomes "3.5" for TYPE_DOUBLE. If the text
            // changed, the control is updated without a second action.
            String newVal = fixValue(val);
            if (!newVal.equals(val))
                setValueNoCheck(newVal, false);
            else
                valueInternal = val;
            super.startExecutingAction();
        }
        catch (NumberFormatException e) {
            // restore to valueInternal
            setValue(valueInternal, false);
        }
    }

    public void actionPerformed(ActionEvent e) {
        startExecutingAction();
    }
}
