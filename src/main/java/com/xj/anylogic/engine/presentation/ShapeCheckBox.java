package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.Presentable;
import com.xj.anylogic.engine.internal.Utils;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

/**
 * Checkbox.
 * <p/>
 * Checkbox  extends {@link ShapeControl}, which has a number of inherited methods for manipulating shape position,
 * size, color, rotation, angle of view, etc.
 *
 * @see ActiveObjectEntity#getPresentation()
 */
public class ShapeCheckBox extends ShapeControl implements ActionListener {

    private static final long serialVersionUID = -169005508825031116L;

    /**
     * checkbox state (<i>false</i> - unchecked, <i>true</i> - checked)
     */
    public boolean value;

    /**
     * The Swing component is the real state holder. isSelected reads from it, not from value.
     */
    private JCheckBox jcheckbox = new JCheckBox();

    /**
     * The main constructor.
     *
     * @param presentable     the model-based container of shapes.
     * @param ispublic        whether this shape is visible on the screen
     * @param x               the x-coordinate of where to draw the input shape
     * @param y               the y-coordinate of where to draw the input shape
     * @param width           the width of the input shape
     * @param height          the height of the input shape
     * @param color           the colors of the input shape
     * @param textColor       the color of the text of the input shape
     * @param textFont        the font of the text of the input shape
     * @param textOnLeft      the text of the checkbox
     */
    public ShapeCheckBox(Presentable presentable, boolean ispublic, int x, int y, int width, int height,
                         Color color, Color textColor, Font textFont, String textOnLeft) {
        // This public constructor creates a control with no model id; ShapeControl sets id to -1
        // and index to 0.
        super(presentable, ispublic, x, y, width, height);
        initBackground(jcheckbox, color);
        initForeground(jcheckbox, textColor);
        jcheckbox.setFont(textFont);
        jcheckbox.setText(textOnLeft);
        jcheckbox.addActionListener(this);
    }

    /**
     * This passes the value field, which executeAction refreshes from the checkbox just before
     * calling action().
     */
    public void action() {
        presentable.executeShapeControlAction(id, index, value);
    }

    public JComponent getJComponent() {
        return jcheckbox;
    }

    @Override
    public void setValueToDefault() {
        setSelected(presentable.getShapeControlDefaultValueBoolean(id, index));
    }

    /**
     * Sets the selected state of the control.
     *
     * @param checkBoxValue <i>true</i>      if the button is to be selected, <i>false</i>&nbsp;otherwise
     */
    public void setSelected(boolean checkBoxValue) {
        setSelected(checkBoxValue, false);
    }

    /**
     * Sets the selected state of the control.
     *
     * @param checkBoxValue <i>true</i>      if the button is to be selected, <i>false</i>&nbsp;otherwise
     * @param executeAction Whether to call the {@link #action()},
     * which is executed when the control's value changes
     */
    public void setSelected(boolean checkBoxValue, boolean executeAction) {
        // The flags must be set before the state changes and reset afterwards. omitActionCall
        // suppresses the action, and programmaticChange makes it run at once instead of through
        // the control manager.
        omitActionCall = !executeAction;
        programmaticChange = true;
        jcheckbox.setSelected(checkBoxValue);
        // JCheckBox.setSelected does not fire ActionEvents, so the action is started explicitly
        // here. With executeAction false it returns immediately.
        startExecutingAction();
        programmaticChange = false;
        omitActionCall = false;
    }

    /**
     * Returns the selected state of the control.
     */
    public boolean isSelected() {
        return jcheckbox.isSelected();
    }

    /**
     * Sets the text of this component to the specified object.
     *
     * @param text the text to be set
     */
    public void setText(Object text) {
        jcheckbox.setText(Utils.formatText(text));
    }

    /**
     * Returns the text of this component.
     */
    public String getText() {
        return jcheckbox.getText();
    }

    /**
     * This is the model-based constructor. Its colors, font, text and default value come from the
     * presentable by id and index.
     */
    ShapeCheckBox(Presentable presentable, int id, int index) {
        super(presentable, id, index);
        initBackground(jcheckbox, presentable.getShapeFillColor(id, index));
        initForeground(jcheckbox, presentable.getShapeLineColor(id, index));
        jcheckbox.setFont(presentable.getShapeFont(id, index));
        jcheckbox.setText(Utils.formatText(presentable.getShapeText(id, index)));
        // The default is applied before the listener is attached. The action is not run here
        // because setSelected(boolean) passes executeAction false.
        setValueToDefault();
        jcheckbox.addActionListener(this);
    }

    @Override
    void executeAction() {
        // value is refreshed from the component so that action() sees the current state.
        value = isSelected();
        super.executeAction();
    }

    @Override
    public void update() {
        String model = Utils.formatText(presentable.getShapeText(id, index));
        String jcomp = jcheckbox.getText();
        // This is a null-aware comparison. The component text is reset only when the model text
        // differs.
        if (jcomp == null ? model != null : !jcomp.equals(model)) {
            jcheckbox.setText(model);
        }
    }

    public void actionPerformed(ActionEvent e) {
        startExecutingAction();
    }
}
