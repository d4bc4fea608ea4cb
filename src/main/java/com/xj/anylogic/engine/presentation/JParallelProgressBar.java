package com.xj.anylogic.engine.presentation;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * The progress of the parallel simulations of an experiment: one thin bar for each worker.
 */
public class JParallelProgressBar extends JComponent {

	private static final long serialVersionUID = 1L;

	private double[] progress = new double[0];
	private TimerTask repaintTask;

	public JParallelProgressBar() {
		setPreferredSize(new Dimension(100, 14));
		setForeground(UtilitiesColor.BLUE);
	}

	/**
	 * Sets the progress of each worker, from 0 to 1.
	 */
	void setProgress(double[] progress) {
		// A copy is kept, so later changes to the caller's array do not show until the next call.
		this.progress = progress.clone();
		repaint();
	}

	/**
	 * Repaints the bars each second with the timer, while it is set.
	 */
	void setWorkerTimer(Timer timer) {
		// A TimerTask cannot be scheduled again, so the old one is cancelled and a new one is
		// made. A null timer just stops the repaints.
		if (repaintTask != null) {
			repaintTask.cancel();
			repaintTask = null;
		}
		if (timer != null) {
			repaintTask = new TimerTask() {
				@Override
				public void run() {
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							repaint();
						}
					});
				}
			};
			timer.schedule(repaintTask, 0, 1000);
		}
	}

	@Override
	protected void paintComponent(Graphics g) {
		int w = getWidth(), h = getHeight();
		g.setColor(Color.GRAY);
		g.drawRect(0, 0, w - 1, h - 1);
		// The field is read once, so the whole loop uses a single array even if setProgress
		// replaces it meanwhile.
		double[] p = progress;
		if (p.length == 0)
			return;
		// Example: height 14 and 3 workers give bars 12 / 3 = 4 px high, at y = 1, 5 and 9.
		double barHeight = (double) (h - 2) / p.length;
		g.setColor(getForeground());
		for (int i = 0; i < p.length; i++) {
			int y = 1 + (int) (i * barHeight);
			int y2 = 1 + (int) ((i + 1) * barHeight);
			// Progress is clamped to 0..1. Every bar is at least 1 px high, even when there are
			// more workers than pixels.
			g.fillRect(1, y, (int) Math.round((w - 2) * Math.max(0, Math.min(1, p[i]))), Math.max(1, y2 - y));
		}
	}
}
