/*
 * Shows a modal dialog with a message, a progress bar and an optional estimated-time-left row,
 * built through createProgressDialog. Callers feed it through the ProgressConsumer methods:
 * setProgress switches the bar between indeterminate and percentage modes. Once the configured
 * timeout has passed since the first setVisible(true), it also reveals the estimate row and fills
 * it with a remaining-time guess. dispose marks the dialog done so later setVisible calls are
 * ignored, and finish hides and disposes it.
 */
package com.xj.anylogic.engine.internal.presentation.progress;

import com.xj.anylogic.engine.internal.Messages;
import com.xj.anylogic.engine.internal.presentation.UIUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;
import java.awt.HeadlessException;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

class ProgressDialog extends JDialog implements ProgressConsumer {

	private static final long serialVersionUID = -7255203096118242975L;

	private JPanel jContentPane = null;
	private JProgressBar jProgressBar = null;
	private JLabel jLabelMessage = null;
	private JLabel jLabelTimeEstimation = null;

	/**
	 * Starts true, so the bar stays indeterminate until the first non-negative progress.
	 */
	private boolean unknownProgress = true;

	private boolean done = false;

	/**
	 * When set, the percentage text is painted only in determinate mode.
	 */
	private final boolean paintPercentString;

	/**
	 * A negative value disables the estimate row; otherwise it is the milliseconds after the first
	 * showing before an estimate appears.
	 */
	private final long timeEstimationShowTimeout;
	/**
	 * Stays -1 until setVisible(true) first runs; dispose resets it.
	 */
	private long timeStarted = -1;
	private JPanel bottomPanel;

	private ProgressDialog(Frame owner, String message, boolean paintPercentString, long timeEstimationShowTimeout) throws HeadlessException {
		// The string passed as message becomes the dialog title; the factory passes its title
		// argument here.
		super(owner, message);
		this.paintPercentString = paintPercentString;
		this.timeEstimationShowTimeout = timeEstimationShowTimeout;
		initialize();
	}

	private JProgressBar getJProgressBar() {
		if (jProgressBar == null) {
			jProgressBar = new JProgressBar();
			jProgressBar.setMinimum(0);
			jProgressBar.setMaximum(100);
			jProgressBar.setValue(0);
			if (unknownProgress) {
				jProgressBar.setIndeterminate(true);
			}
		}
		return jProgressBar;
	}

	public void setMessage(String message) {
		if (jLabelMessage == null) {
			return;
		}
		jLabelMessage.setText(message);
		invalidate();
		// The dialog only grows to fit a longer message; a shorter one keeps the current width.
		if (getPreferredSize().width > getWidth()) {
			pack();
			UIUtils.ensureWindowGoesIntoScreen(this);
		}
	}

	@Override
	public void dispose() {
		done = true;
		timeStarted = -1;
		if (unknownProgress) {
			// Switches off the indeterminate animation before the window is released.
			jProgressBar.setIndeterminate(false);
		}
		super.dispose();
	}

	/**
	 * This method initializes this dialog
	 */
	private void initialize() {
		// The window frame cannot close the dialog, only code can hide it; being modal, showing it
		// blocks the calling thread until it is hidden.
		this.setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
		this.setBounds(0, 0, 300, 80);
		this.setModal(true);
		this.setResizable(false);
		this.setContentPane(getJContentPane());
	}

	/**
	 * This method initializes jContentPane
	 *
	 * @return javax.swing.JPanel
	 */
	private JPanel getJContentPane() {
		if (jContentPane == null) {

			jLabelMessage = new JLabel();
			jContentPane = new JPanel();
			jContentPane.setLayout(new BorderLayout(5, 5));
			jContentPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
			jContentPane.add(getJProgressBar(), BorderLayout.CENTER);
			jContentPane.add(jLabelMessage, BorderLayout.NORTH);
			if (timeEstimationShowTimeout >= 0) {
				jLabelTimeEstimation = new JLabel("--:--:--"); //$NON-NLS-1$
				bottomPanel = new JPanel(new BorderLayout(20, 5));
				bottomPanel.add(new JLabel(Messages.ProgressDialog_estimatedTimeLeft), BorderLayout.WEST);
				bottomPanel.add(jLabelTimeEstimation, BorderLayout.EAST);
				bottomPanel.setVisible(false); // result arrangement of widgets becomes different if this panel is not visible
				jContentPane.add(bottomPanel, BorderLayout.SOUTH);
			}
		}
		return jContentPane;
	}

	public static ProgressDialog createProgressDialog(Component master, String message, String title, boolean paintPercentString, long timeEstimationShowTimeout) {
		ProgressDialog progressDialog = new ProgressDialog(JOptionPane.getFrameForComponent(master), title, paintPercentString, timeEstimationShowTimeout);
		int msgW = 0;
		progressDialog.setMessage(message);
		// Packing once with the estimate row shown records the width it needs; after packing
		// without the row, the dialog is widened to that width, so it does not start narrower than
		// the row it may reveal later.
		if (progressDialog.bottomPanel != null) {
			progressDialog.bottomPanel.setVisible(true);
			progressDialog.invalidate();
			progressDialog.pack();
			msgW = progressDialog.getWidth();
			progressDialog.bottomPanel.setVisible(false);
			progressDialog.invalidate();
		}
		progressDialog.pack();
		if (progressDialog.getWidth() < msgW) {
			progressDialog.setSize(msgW, progressDialog.getHeight());
		}
		// Centred over the master, then moved if needed so it stays on screen.
		progressDialog.setLocationRelativeTo(master);
		UIUtils.ensureWindowGoesIntoScreen(progressDialog);
		return progressDialog;

	}

	public void setProgress(int progress) {

		// A negative value switches to indeterminate mode and blanks the estimate to "-"; repeated
		// negative values change nothing.
		if (progress < 0) {
			if (!unknownProgress) {
				if (timeEstimationShowTimeout >= 0) {
					jLabelTimeEstimation.setText("-"); //$NON-NLS-1$
				}
				unknownProgress = true;
				getJProgressBar().setIndeterminate(true);
				if (paintPercentString) {
					getJProgressBar().setStringPainted(false);
				}
			}
		} else {
			if (unknownProgress) {
				unknownProgress = false;
				getJProgressBar().setIndeterminate(false);
				if (paintPercentString) {
					getJProgressBar().setStringPainted(true);
				}
			}
			// For example, 150 becomes 100.
			progress = Math.min(100, Math.max(0, progress)); // bound to [0..100] range
			getJProgressBar().setValue(progress);
			if (timeEstimationShowTimeout >= 0) {
				long now = System.currentTimeMillis();
				// No estimate appears until the timeout has passed and some progress exists, which
				// also keeps the division below from using zero.
				if (now - timeStarted >= timeEstimationShowTimeout && progress > 0) {
					if (!bottomPanel.isVisible()) {
						bottomPanel.setVisible(true);
						invalidate();
						pack();
						UIUtils.ensureWindowGoesIntoScreen(this);
					}
					// Elapsed time is scaled by the remaining share: 30000 ms elapsed at 25
					// percent gives 30000 / 25 * 75 / 1000 = 90 seconds, shown as 00:01:30.
					jLabelTimeEstimation.setText(timeToString(Math.round(((double) (now - timeStarted)) / progress * (100 - progress) / 1000)));
				}
			}
		}
	}

	/**
	 * Formats hh:mm:ss with two-digit padding: 3725 seconds give 62 minutes and 5 seconds, then 1
	 * hour and 2 minutes, so 01:02:05; hours above 99 print with more digits.
	 */
	private String timeToString(long seconds) {
		int minutes = (int) (seconds / 60);
		seconds -= minutes * 60;
		int hours = (minutes / 60);
		minutes -= hours * 60;
		StringBuilder sb = new StringBuilder();
		if (hours < 10) {
			sb.append('0');
		}
		sb.append(hours).append(':');
		if (minutes < 10) {
			sb.append('0');
		}
		sb.append(minutes).append(':');
		if (seconds < 10) {
			sb.append('0');
		}
		sb.append(seconds);
		return sb.toString();
	}

	@Override
	public void setVisible(boolean b) {
		// After dispose every call is ignored, even setVisible(false).
		if (done) {
			return;
		}
		// Only the first showing records the start, so estimates count from then.
		if (b && timeStarted < 0) {
			timeStarted = System.currentTimeMillis();
		}
		super.setVisible(b);
	}

	public void finish() {
		// Hiding comes before dispose, which sets done again and blocks any further setVisible
		// calls.
		this.setVisible(false);
		this.done = false;
		this.dispose();
	}

}
