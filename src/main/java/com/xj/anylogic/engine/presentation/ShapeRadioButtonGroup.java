/*
 * Wraps a Swing panel of radio buttons as a presentation control whose value is the zero-based
 * index of the selected button. Buttons are built from a text array, and a ButtonGroup keeps at
 * most one selected. A user click maps the clicked button's label back to an index in
 * actionPerformed, while setValue selects a button programmatically; both paths end in
 * startExecutingAction.
 */
package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.Presentable;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * Represents a group of mutually exclusive radio buttons.
 */

public class ShapeRadioButtonGroup extends ShapeControl implements ActionListener {
	private static final long serialVersionUID = 810861226341955834L;
	
	/**
	 * setBounds revalidates so the BoxLayout re-lays out the buttons after a resize. setEnabled
	 * passes the flag to every child, because disabling a Swing container does not disable its
	 * children.
	 */
	private JPanel jpanel = new JPanel() {
		private static final long serialVersionUID = 1206736101331865405L;

		public void setBounds(int x, int y, int width, int height) {
			super.setBounds(x,y,width,height);
			validate();
		};
		
		public void setEnabled(boolean enable) {
			super.setEnabled(enable);
			for (Component c : this.getComponents()) c.setEnabled(enable);
		}
	};
	
	private ButtonGroup group = new ButtonGroup();
	
	public ShapeRadioButtonGroup(Presentable presentable, boolean ispublic, 
			int x, int y, int width, int height, Color fillColor, Color lineColor,
			Font font, boolean vertical, String [] text) {
		// Buttons are built with default index 0, so the first button starts selected and `value`
		// keeps its initial 0.
		super(presentable, ispublic, x, y, width, height);
		
		initBackground(jpanel, fillColor);
		jpanel.setLayout(new BoxLayout(jpanel, vertical ? BoxLayout.Y_AXIS : BoxLayout.X_AXIS));
		createRadioButtons(text, fillColor, lineColor, font, 0);
	}

	@Override
	public void action() {
		presentable.executeShapeControlAction(id, index, value);
	}

	@Override
	public JComponent getJComponent() {
		return jpanel;
	}

	@Override
	public void setValueToDefault() {
		setValue(presentable.getShapeControlDefaultValueInt(id, index));
	}
	
	public int value;
	
	/**
	 *  Specifies zero based index of the selected radio button.
	 */
	public void setValue(int v) {
		setValue(v, false);
	}
	
	/**
	 * Specifies zero based index of the selected radio button.
	 */
	public void setValue(int v, boolean callAction) {
		// The two flags stay set only while the selection changes and the action starts, then both
		// are cleared. Because v is used as a component index, it must lie in 0..button count-1,
		// or getComponent throws ArrayIndexOutOfBoundsException.
		omitActionCall = !callAction;
		value = v;
		programmaticChange = true;
		((JRadioButton) jpanel.getComponent(v)).setSelected(true);
		startExecutingAction();
		programmaticChange = false;
		omitActionCall = false;
	}
	
	public int getValue() {
		return value;
	}

	ShapeRadioButtonGroup(Presentable presentable, int _id, int _index) {
		super(presentable, _id, _index);
		Color c = presentable.getShapeFillColor(_id, _index);
		initBackground(jpanel, c);
		boolean vertical = presentable.isShapeControlVertical(_id, _index);
		jpanel.setLayout(new BoxLayout(jpanel, vertical ? BoxLayout.Y_AXIS : BoxLayout.X_AXIS));
		String[] texts = presentable.getShapeControlTexts(_id, _index);
		Color lineColor = presentable.getShapeLineColor(_id, _index);
		Font font = presentable.getShapeFont(_id, _index);
		int defaultValue = presentable.getShapeControlDefaultValueInt(_id, _index);
		createRadioButtons(texts, c, lineColor, font, defaultValue);
		value = defaultValue;
	}
	
	private String[] texts;
	
	private void createRadioButtons(String[] t, Color fillColor, Color lineColor,
			Font font, int defaultValue) {
		// This is an identity check: passing the same array reference skips the rebuild, but an
		// equal copy still rebuilds every button.
		if (t == texts) return;
		// Old buttons leave the group before the panel is cleared, so the group holds no stale
		// buttons.
		for (Component c : jpanel.getComponents()) {
			group.remove((JRadioButton) c);
		}
		jpanel.removeAll();
		texts = t;
		if (texts != null) { 
			for (int i=0;i<texts.length;i++) {
				String text = texts[i];
				JRadioButton rb = new JRadioButton(text);
				initBackground(rb, fillColor);
				initForeground(rb, lineColor);
				rb.setFont(font);
				// A default index outside the array leaves no button selected.
				rb.setSelected(i==defaultValue);
				rb.addActionListener(this);
				jpanel.add(rb);
				group.add(rb);
			}
		}
		jpanel.validate();
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		String selectedText = ((JRadioButton) e.getSource()).getText();
		// Labels are matched by text, so duplicates resolve to the first match. For example, with
		// texts {"A","B","A"}, clicking the third button yields 0. With no match, the value stays
		// -1.
		value = -1;
		for (int i=0;i<texts.length;i++) {
			if (texts[i].equals(selectedText)) {
				value = i;
				break;
			}
		}
		startExecutingAction();
	}
	
}
