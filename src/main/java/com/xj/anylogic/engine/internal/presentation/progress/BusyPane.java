/*
 * Overlays a component with a busy indicator shared by several owners. Each start call registers
 * an owner with its message and optional interrupt action, and the pane stays running until every
 * registered owner has called stop. The owner map is guarded by its own lock, while the interrupt
 * button, the initial-delay flag and the zoom state are touched from painting and Swing timers.
 * Painting may first play a zoom-in fade of a snapshot set by displayZoomIn, then draws the
 * inherited glass, and finally a rounded highlight holding the current owner's message above the
 * interrupt button, which appears only after a three-second delay.
 */
package com.xj.anylogic.engine.internal.presentation.progress;

import com.xj.anylogic.engine.internal.GrayGlass;
import com.xj.anylogic.engine.internal.Messages;
import com.xj.anylogic.engine.internal.Utils;
import com.xj.anylogic.engine.internal.presentation.UtilitiesDrawing;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.Serializable;
import java.util.LinkedHashMap;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.Timer;

/**
 * 
 * A consumer must use synchronization to access non-EDT-confined fields
 */

public class BusyPane extends GrayGlass {

	private static final long serialVersionUID = 8567738424736874157L;

	private static final String INITIAL_MESSAGE = Messages.BusyPane_pleaseWait; 

	/**
	 * Quality rendering, antialiasing and fractional font metrics, applied both to the zoom-in
	 * animation and to the message text.
	 */
	protected RenderingHints hints = null;

	/**
	 * displayZoomIn ignores requests whose timeout in milliseconds is shorter than this.
	 */
	public static final int TRANSITION_ANIMATION_MIN_TIME = 80;

	/*
	 * @ThreadSafe
	 */
	private final Color highlightColor = new Color(255, 255, 255, 192);

	/*
	 * @ThreadSafe
	 */
	private LinkedHashMap<Object, OwnerConfig> messagesByOwner = new LinkedHashMap<Object, OwnerConfig>(16, 0.75f, true);

	/**
	 * Created lazily by refreshInterruptButton and then reused; its action is swapped to whichever
	 * owner is current.
	 */
	private JButton interruptButton = null;

	/**
	 * True during the initial period when the interrupt button is not shown
	 */
	private boolean initialDelay = true;

	/**
	 * Set by start, displayZoomIn and setActiveState, and cleared only when the last owner stops
	 * or a zoom ends with no owners; isActive also consults the inherited state.
	 */
	private boolean active = false;

	public BusyPane() {
		super();
		this.hints = new RenderingHints(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		hints.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		hints.put(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
		// With no layout manager, refreshInterruptButton sizes and centres the button by hand.
		setLayout(null);
	}

	/**
	 * Marks the pane as active
	 */
	public void setActiveState() {
		active = true;
	}

	public void start(Object owner) {
		// Registers the owner without an interrupt button.
		start(owner, null, null);
	}

	/**
	 * @param interruptName - must be non-null to use the interrupt functionality. Name to be displayed on the interrupt button.
	 */
	public void start(Object owner, final String interruptName, Runnable interruptAction) {
		boolean first;
		synchronized (messagesByOwner) {
			// The emptiness check and the insert happen under one lock; a repeated start for a
			// registered owner replaces its config, resets its message and restarts nothing.
			first = messagesByOwner.isEmpty();
			messagesByOwner.put(owner, new OwnerConfig(INITIAL_MESSAGE, interruptName, interruptAction));
		}
		if (first) {
			initialDelay = true;

			// While initialDelay is true, refreshInterruptButton keeps the button hidden, so a job
			// stopped within three seconds never shows it.
			final Timer timer = new Timer(3000, null);
			timer.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent evt) {
					// Stopping in its first tick makes this timer fire once; the repaint and
					// refresh then reveal the button for the current owner.
					timer.stop();
					initialDelay = false;
					repaint();
					refreshInterruptButton();
				}
			});

			active = true;
			super.start();
			timer.start();
		}
		repaint();
		refreshInterruptButton();
	}

	public void stop(Object owner) {
		boolean last;
		synchronized (messagesByOwner) {
			// With no owners the call returns at once, which leaves a running zoom-in, started
			// without any owner, to be ended by its own timer.
			if (messagesByOwner.isEmpty()) {
				return;
			}
			// An unknown owner leaves the map unchanged, so last stays false.
			messagesByOwner.remove(owner);
			last = messagesByOwner.isEmpty();
		}
		if (last) {
			super.stop();
			active = false;
		}
		repaint();
		refreshInterruptButton();
	}

	private JButton refreshInterruptButton() {
		OwnerConfig config;
		synchronized (messagesByOwner) {
			// Only the config is read under the lock; the button itself is updated outside it.
			config = messagesByOwner.isEmpty() ? null : getCurrentConfig();
		}
		// Hidden when no owner is registered, the current owner gave no interrupt name, or the
		// three-second delay is still running.
		if (config == null || config.interruptButton == null || initialDelay) {
			if (interruptButton != null) {
				interruptButton.setVisible(false);
			}
			return null;
		}

		if (interruptButton == null) {
			interruptButton = new JButton();
			interruptButton.setCursor(Cursor.getDefaultCursor());
			add(interruptButton);
		}
		// OwnerConfig is itself the Action, so this sets the label to the interrupt name and makes
		// a click run that owner's interrupt action.
		interruptButton.setAction(config);
		interruptButton.setSize(interruptButton.getPreferredSize());
		// doPaintComponent places the message 10 pixels above this centred position.
		interruptButton.setLocation((getWidth() - interruptButton.getWidth()) / 2, (getHeight() - interruptButton.getHeight()) / 2);
		interruptButton.setVisible(true);
		return interruptButton;
	}

	@Override
	public void doPaintComponent(Graphics g) {
		// zoomInTimeout is positive only between displayZoomIn and its timer's final tick, which
		// resets it to -1.
		if (zoomInTimeout > 0) {
			long t = System.currentTimeMillis();
			if (t < zoomInTime) {
				int w = zoomInImage.getWidth();
				int h = zoomInImage.getHeight();

				if (w > 10 && h > 10) {
					Graphics2D g2 = (Graphics2D) g.create();
					try {
						// The clip is inset one pixel inside the snapshot rectangle at (zoomInX0,
						// zoomInY0), so the scaled image stays within it.
						g2.setClip(zoomInX0 + 1, zoomInY0 + 1, w - 2, h - 2);
						// The ratio falls from 1 at the start to 0 at the deadline: with a 400 ms
						// timeout and 100 ms elapsed it is 300 / 400 = 0.75 before the transition
						// function; the result later serves as the snapshot's opacity, so it fades
						// out.
						float transProgress = Utils.transitionFunction(((float) (zoomInTime - t)) / zoomInTimeout);

						g2.setRenderingHints(hints);

						g2.translate(zoomInX0, zoomInY0);

						AffineTransform originalTransform = null;
						if (!Double.isNaN(zoomInX) && !Double.isNaN(zoomInY)) {
							// scale only if the 'x' and 'y' values are set
							double scalePivotFactor = Math.min(((double) w) / 50, ((double) h) / 40);
							originalTransform = g2.getTransform();
							if (scalePivotFactor > 1) {
								double scale = 1 + scalePivotFactor * (1 - transProgress);
								// Translating by (1 - scale) times the point before scaling keeps
								// (zoomInX, zoomInY) fixed on screen, so the image zooms in around
								// that point.
								g2.translate((1 - scale) * zoomInX, (1 - scale) * zoomInY);
								g2.scale(scale, scale);
							}
						}

						// draw zoom-in image
						Composite composite = g2.getComposite();
						g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, transProgress));
						g2.drawImage(zoomInImage, 0, 0, null);

						// draw square showing position of the model on base image
						if (originalTransform != null) {
							// The original composite and transform are restored, so the rectangle
							// is drawn opaque and unscaled.
							g2.setComposite(composite);
							g2.setTransform(originalTransform);
							g2.setStroke(UtilitiesDrawing.getDefaultStroke());
							g2.setColor(Color.BLACK);
							// The rectangle grows from zero size at the zoom point (transProgress
							// 1) to the whole snapshot from (0, 0) (transProgress 0); at 0.5 on a
							// 500 by 400 image it is 250 by 200, starting halfway to the point.
							g2.drawRect((int) (zoomInX * transProgress), (int) (zoomInY * transProgress), (int) (w * (1 - transProgress)), (int) (h * (1 - transProgress)));
						}
					} finally {
						g2.dispose();
					}
				}
			}

			// During a zoom with no owners only the snapshot is drawn; the glass and the message
			// are skipped.
			synchronized (messagesByOwner) {
				if (messagesByOwner.isEmpty()) {
					return; // model started stopping and the image being painted stopped to display
				}
			}
		}

		super.doPaintComponent(g);
		final OwnerConfig config;
		final int interruptButtonW;
		final int interruptButtonH;
		synchronized (messagesByOwner) {
			if (messagesByOwner.isEmpty()) {
				return; // model completely stopped during the previous statement
			}
			// Reading the config and refreshing the button in one lock keeps the text and button
			// sizes from the same owner; refreshInterruptButton re-enters the same monitor, which
			// Java allows.
			config = getCurrentConfig();
			JButton interruptButton = refreshInterruptButton();
			interruptButtonW = interruptButton != null ? interruptButton.getWidth() : 0;
			interruptButtonH = interruptButton != null ? interruptButton.getHeight() : 0;
		}

		final int w = getWidth();
		final int h = getHeight();
		Graphics2D g2 = (Graphics2D) g.create();
		try {
			g2.setRenderingHints(hints);
			g2.setFont(UtilitiesDrawing.getDefaultFont());
			
			// draw centered text
			Rectangle2D bounds = g2.getFont().getStringBounds(config.message, UtilitiesDrawing.fontRC.get());
			int x = (int) ((w - bounds.getWidth()) / 2);
			int minXOfAll = Math.min(x, (w - interruptButtonW) / 2);
			// center a text in the glass pane if no button, otherwise place it between the top side and the button
			int y = interruptButtonH > 0 ? ((h - interruptButtonH) / 2) - 10 - ((int) bounds.getHeight()) : ((int) ((h - bounds.getHeight()) / 2));
			RoundRectangle2D.Double shadowShape = UtilitiesDrawing.roundedRectangle.get();
			int spacing = 10;
			// The highlight pads text and button by 10 pixels; in the example it starts at (140,
			// 102), is 120 wide and 16 + 34 + 20 = 70 high, ending 10 pixels below the button.
			shadowShape.setRoundRect(
					minXOfAll - spacing, y - spacing,
					Math.max(bounds.getWidth(), interruptButtonW) + 2 * spacing,
					bounds.getHeight() + (interruptButtonH > 0 ? interruptButtonH + 10 : 0) + 2 * spacing,
					2 * spacing, 2 * spacing);
			g2.setColor(highlightColor);

			g2.fill(shadowShape);
			g2.setColor(Color.BLACK);
			// drawString takes a baseline, so the ascent is added to put the top of the text at y.
			g2.drawString(config.message, x, y + g2.getFontMetrics().getAscent());

		} finally {
			g2.dispose();
		}
	}

	@Override
	public void setBounds(int x, int y, int width, int height) {
		// Bounds may change without a subsequent paint, so the interrupt button is repositioned here.
		super.setBounds(x, y, width, height);
		refreshInterruptButton();
	}

	private OwnerConfig getCurrentConfig() {
		// Callers hold the lock and have checked that the map is not empty, since next() on an
		// empty iterator throws. The map is in access order, so this is the owner least recently
		// started or given a message.
		return messagesByOwner.values().iterator().next();
	}

	public void setMessage(Object owner, String message) {
		synchronized (messagesByOwner) {
			OwnerConfig config = messagesByOwner.get(owner);
			if (config == null) {
				return;
			}
			// Configs are immutable, so a new one keeps the interrupt name and action; the get and
			// put move this owner to the end of the access order. Messages for unregistered owners
			// are dropped.
			messagesByOwner.put(owner, config.changeMessage(message));
		}
		repaint();
		refreshInterruptButton();
	}

	private BufferedImage zoomInImage;
	private int zoomInX0;
	private int zoomInY0;

	private double zoomInX;
	private double zoomInY;

	private long zoomInTime;
	private long zoomInTimeout = -1L;

	public void displayZoomIn(final BufferedImage image, int x0, int y0, double x, double y, long timeout) {
		// Skipped when the timeout is below the minimum or the pane or inherited glass is already
		// active, so a zoom never starts over a running busy state.
		if (timeout >= TRANSITION_ANIMATION_MIN_TIME && !isActive()) {
			active = true;
			this.zoomInImage =  image;
			this.zoomInX0 = x0;
			this.zoomInY0 = y0;

			this.zoomInX = x;
			this.zoomInY = y;

			long t = System.currentTimeMillis();

			zoomInTimeout = timeout;
			// Absolute deadline; painting compares the current time with it to derive progress.
			zoomInTime = t + zoomInTimeout;

			// Repeating 40 ms timer that drives the animation by repainting and ends the zoom
			// after the deadline.
			final Timer timer = new Timer(40, null);
			timer.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent evt) {
					if (System.currentTimeMillis() > zoomInTime) {
						timer.stop();

						boolean last;
						synchronized (messagesByOwner) {
							last = messagesByOwner.isEmpty();
						}
						// The inherited glass and the active flag are released only if no owner
						// has started meanwhile; otherwise the busy state carries on.
						if (last) {
							BusyPane.super.stop();
						}
						zoomInTimeout = -1L;
						zoomInImage = null;

						if (last) {
							active = false;
						}
					}
					repaint();
				}
			});
			timer.setRepeats(true);

			super.start();
			timer.start();
		}
	}

	@Override
	public boolean isActive() {
		// True while an owner or a zoom holds the pane, or while the inherited glass reports
		// itself active.
		return active || super.isActive();
	}

	/**
	 * Holds one owner's message, interrupt name and interrupt action, and doubles as the Swing
	 * Action of the interrupt button.
	 */
	private static class OwnerConfig extends AbstractAction implements Serializable {

		private static final long serialVersionUID = 6361594051795710603L;

		private final String message;
		/**
		 * The interrupt name; null means no button for this owner.
		 */
		private final String interruptButton;

		private final Runnable interruptAction;

		public OwnerConfig(String message, String interruptButton, Runnable interruptAction) {
			super();
			this.message = message;
			this.interruptButton = interruptButton;
			this.interruptAction = interruptAction;
			if (interruptButton != null) {
				// Action.NAME becomes the button text once the action is set on it.
				putValue(Action.NAME, interruptButton);
			}
		}

		public OwnerConfig changeMessage(String message) {
			return new OwnerConfig(message, interruptButton, interruptAction);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Runs on the event thread when the button is clicked.
			interruptAction.run();
		}

	}

}
