package com.xj.anylogic.engine.internal.presentation;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * A blank icon of the size of another icon: it keeps the place of that icon.
 */
public class EmptyIcon implements Icon {

	/**
	 * Both sizes are read once, here, so a later change to the other icon's size is not followed.
	 */
	private final int width, height;

	/**
	 * Keeps the place of the given icon: it has the same width and height but paints nothing.
	 */
	public EmptyIcon(Icon icon) {
		width = icon.getIconWidth();
		height = icon.getIconHeight();
	}

	public int getIconWidth() {
		return width;
	}

	public int getIconHeight() {
		return height;
	}

	public void paintIcon(Component c, Graphics g, int x, int y) {
	}
}
