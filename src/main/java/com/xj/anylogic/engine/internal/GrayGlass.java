package com.xj.anylogic.engine.internal;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.KeyAdapter;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseMotionAdapter;

import javax.swing.JComponent;

/**
 * A glass pane that greys the window and takes the user's input while a job runs.
 */
public class GrayGlass extends JComponent {

	private static final long serialVersionUID = 1L;

	/**
	 * An alpha of 96 out of 255 lets the window show through the grey.
	 */
	private final Color gray = new Color(128, 128, 128, 96);

	private boolean started;

	public GrayGlass() {
		setOpaque(false);
		// the listeners consume the input, so that the window below gets none
		addMouseListener(new MouseAdapter() {});
		addMouseMotionListener(new MouseMotionAdapter() {});
		addKeyListener(new KeyAdapter() {});
	}

	/**
	 * Shows the pane.
	 */
	public void start() {
		// The flag gates painting in paintComponent; repaint shows the grey at once.
		started = true;
		setVisible(true);
		repaint();
	}

	/**
	 * Hides the pane.
	 */
	public void stop() {
		started = false;
		setVisible(false);
	}

	public boolean isActive() {
		return started;
	}

	@Override
	protected void paintComponent(Graphics g) {
		// Paints nothing unless start has been called.
		if (isActive())
			doPaintComponent(g);
	}

	/**
	 * Greys the whole pane.
	 */
	public void doPaintComponent(Graphics g) {
		g.setColor(gray);
		g.fillRect(0, 0, getWidth(), getHeight());
	}
}
