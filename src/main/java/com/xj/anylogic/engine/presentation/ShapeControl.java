package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.ActiveObject;
import com.xj.anylogic.engine.Presentable;
import com.xj.anylogic.engine.internal.Child;
import com.xj.anylogic.engine.internal.Messages;
import com.xj.anylogic.engine.internal.presentation.UtilitiesDrawing;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;

import javax.swing.JComponent;

/**
 * Interactive controls (buttons, checkboxes, radio buttons, sliders and scrollbars)
 * present in the shapes-based presentation area.
 * <p/>
 * ShapeControl extends {@link Shape}, which has a number of inherited methods for manipulating shape position, size, color, rotation, angle of view,
 * etc.
 * <p/>
 * Classes based on this abstract class implement standard controls found in many graphical user interfaces (Button, Check
 * Box, Radio Button, Scrollbar, and Slider).
 * <p/>
 * Each control should be built into the presentation using a programming method.
 *
 * @see Shape
 * @see ShapeButton
 * @see ShapeCheckBox
 * @see ShapeComboBox
 * @see ShapeRadioButton
 * @see ShapeScrollBar
 * @see ShapeSlider
 * @see ActiveObjectEntity#getPresentation()
 * @see Presentation
 */
public abstract class ShapeControl extends Shape implements Child {

    private static final long serialVersionUID = -6664736475155082359L;

    /**
     * Numeric value - double precision floating-point number
     *
     * @see ShapeComboBox
     * @see ShapeControl
     */
    public static final int TYPE_DOUBLE = 0;

    /**
     * Numeric value - integer
     *
     * @see ShapeComboBox
     * @see ShapeControl
     */
    public static final int TYPE_INT = 1;

    /**
     * Textual value
     *
     * @see ShapeComboBox
     * @see ShapeControl
     */
    public static final int TYPE_STRING = 2;

    /**
     * The owner is not serialized and is set again through restoreOwner.
     */
    transient protected Presentable presentable;
    /**
     * confirmed is true only for model-based controls, which have an id; public-constructor
     * controls start unconfirmed.
     */
    private transient boolean confirmed;
    /** Shape id */
    protected final int id;
    /** Shape index */
    protected final int index;

    protected double width, height;

    transient protected boolean programmaticChange = false;
    transient protected boolean omitActionCall = false;

    /**
     * This method is executed when the state of the control changes.
     */
    public abstract void action();

    /**
     * Returns embedded control.
     */
    public abstract JComponent getJComponent();

    /** Whether this control is enabled (i.e. receives user actions) */
    public void setEnabled(boolean enabled) {
        getJComponent().setEnabled(enabled);
    }

    public boolean isEnabled() {
        return getJComponent().isEnabled();
    }

    /**
     * Sets the initial value in a control based on its properties obtained from the
     * {@link Presentable#getShapeControlDefaultValueBoolean(int, int) model-based} (container of shapes).
     */
    public void setValueToDefault() {
    }

    public void setWidth(double width) {
        this.width = width;
    }

    public double getWidth() {
        return width;
    }

    public void setHeight(double height) {
        this.height = height;
    }

    public double getHeight() {
        return height;
    }

    protected ShapeControl(Presentable presentable, boolean ispublic, int x, int y, int width, int height) {
        // An id of -1 marks a control created by the public constructor, with no model definition.
        this.id = -1;
        this.index = 0;
        this.presentable = presentable;
        this.ispublic = ispublic;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    protected ShapeControl(Presentable presentable, int id, int index) {
        this.presentable = presentable;
        this.id = id;
        this.index = index;
        confirmed = true;
    }

    void startExecutingAction() {
        if (omitActionCall) {
            return;
        }
        // Programmatic changes run the action synchronously. User events are handed to the
        // presentable's control manager.
        if (programmaticChange) {
            // programmatic change: execute the action immediately
            executeAction();
        } else {
            presentable.getShapeControlManager().startExecutingAction(this);
        }
    }

    void executeAction() {
        // action() runs first; an ActiveObject owner is then notified through onChange.
        action();
        Presentable p = getPresentable();
        if (p instanceof ActiveObject) {
            ((ActiveObject) p).onChange();
        }
    }

    void setConfirmed(boolean confirmed) {
        this.confirmed = confirmed;
    }

    boolean isConfirmed() {
        return confirmed;
    }

    void setAdded(boolean added) {
        // Adding or removing twice is a no-op. isAdded checks whether the component's parent is
        // the presentation panel.
        if (added == isAdded()) {
            return;
        }
        if (added) {
            presentable.getPresentation().getPanel().add(getJComponent());
        } else {
            presentable.getPresentation().getPanel().remove(getJComponent());
        }
    }

    boolean isAdded() {
        return (getJComponent().getParent() == presentable.getPresentation().getPanel());
    }

    @Override
    public boolean onClickAt(double xv, double yv, boolean setManually) {
        if (!canHandleClick(setManually)) {
            clickHandled = false;
            return false;
        }

        double x = UtilitiesDrawing.transformX(xv, yv, this.x, this.y, rotation, scalex);
        double y = UtilitiesDrawing.transformY(xv, yv, this.x, this.y, rotation, scaley);

        // click is really handled only if click area contains click point
        clickHandled = UtilitiesDrawing.rectangleContains(x, y, width, height);
        if (clickHandled)
            return onClick(x, y);
        else
            return false;
    }

    /** Returns true if the control area contains the given point. */
    public boolean contains(double xv, double yv) {
        double x = UtilitiesDrawing.transformX(xv, yv, this.x, this.y, rotation, scalex);
        double y = UtilitiesDrawing.transformY(xv, yv, this.x, this.y, rotation, scaley);
        return UtilitiesDrawing.rectangleContains(x, y, width, height);
    }

    boolean isIdentical(Presentable p, int i, int t) {
        if (p != presentable || i != id || t != index) {
            return false;
        }
        return true;
    }

    @Override
    public Presentable getPresentable() {
        return presentable;
    }

    @Override
    public void restoreOwner(Object owner) {
        if (owner instanceof Presentable) {
            presentable = (Presentable) owner;
        } else {
            super.restoreOwner(owner);
        }
    }

    @Override
    public Shape clone() {
        return super.clone();
    }

    /** Updates the control GUI */
    public void update() {
    }

    public void draw(Panel panel, Graphics2D g, AffineTransform t, boolean forceDraw) {
        if (!isDrawNeeded(forceDraw))
            return;
        UtilitiesDrawing.drawControl(panel, g, t, this);
    }

    static void initBackground(JComponent c, Color backgroundColor) {
        // This is an identity comparison with the sentinel, which keeps the Swing look-and-feel
        // default.
        if (backgroundColor == UtilitiesColor.CONTROL_DEFAULT) {
            // nothing to do
            return;
        }
        if (backgroundColor != null) {
            // Alpha 0 makes the component transparent instead of setting a background color.
            if (backgroundColor.getAlpha() == 0) {
                c.setOpaque(false);
            } else {
                c.setBackground(backgroundColor);
            }
        } else {
            assert false : "Background color of control cannot be null";
        }
    }

    static void initForeground(JComponent c, Color color) {
        if (color == UtilitiesColor.CONTROL_DEFAULT) {
            // nothing to do
            return;
        }
        assert color != null : "Foreground color of control cannot be null";
        c.setForeground(color);
    }

    @Override
    protected Shape createClone(ShapeGroup sg) {
        // Controls wrap a live Swing component and cannot be cloned.
        throw new UnsupportedOperationException(Messages.ShapeControl_cloneNotSupported);
    }
}
