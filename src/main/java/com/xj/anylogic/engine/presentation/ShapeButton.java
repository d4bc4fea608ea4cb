package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.Presentable;
import com.xj.anylogic.engine.internal.Utils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;

/**
 * The button control of a model's button shape: a click runs the shape's action.
 */
public class ShapeButton extends ShapeControl implements ActionListener {

    private static final long serialVersionUID = 1L;

    private JButton jbutton = new JButton();

    /**
     * This is the model-based constructor. Its colors, font and text come from the presentable by
     * id and index.
     */
    public ShapeButton(Presentable presentable, int id, int index) {
        super(presentable, id, index);
        initBackground(jbutton, presentable.getShapeFillColor(id, index));
        initForeground(jbutton, presentable.getShapeLineColor(id, index));
        jbutton.setFont(presentable.getShapeFont(id, index));
        jbutton.setText(Utils.formatText(presentable.getShapeText(id, index)));
        jbutton.addActionListener(this);
    }

    public void action() {
        presentable.executeShapeControlAction(id, index);
    }

    public JComponent getJComponent() {
        return jbutton;
    }

    @Override
    public void update() {
        String model = Utils.formatText(presentable.getShapeText(id, index));
        // Only a changed text is set, so an unchanged label causes no new layout.
        if (!model.equals(jbutton.getText())) {
            jbutton.setText(model);
        }
    }

    public void actionPerformed(ActionEvent e) {
        startExecutingAction();
    }
}
