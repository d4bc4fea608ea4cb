/*
 * Handles activated hyperlinks in Swing text components for a Presentation. A link whose
 * description equals a fixed string built at run time opens a modal license dialog. Any other
 * link's URL is passed to the presentation to open, and a failure is shown in an error dialog. The
 * license text pane gets its own listener with the dialog as calling window, so links inside the
 * license take the same path.
 */
package com.xj.anylogic.engine.internal.presentation;

import com.xj.anylogic.engine.Engine;
import com.xj.anylogic.engine.internal.LanguageUtils;
import com.xj.anylogic.engine.internal.Messages;
import com.xj.anylogic.engine.internal.ObfuscatedString;
import com.xj.anylogic.engine.presentation.Presentation;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.event.HyperlinkEvent;

class HyperlinkListener implements javax.swing.event.HyperlinkListener {

	private final Presentation presentation;
	private final Window callingWindow;

	HyperlinkListener(Presentation presentation, Window callingWindow) {
		this.presentation = presentation;
		this.callingWindow = callingWindow;
	}

	public void hyperlinkUpdate(HyperlinkEvent e) {
		if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
			// When the presentation's mode is 1, the calling window is disposed before the license
			// dialog or web site is opened.
			if (presentation.getMode() == 1) {
				callingWindow.dispose();
			}

			// The match uses the link's description string, not its URL.
			if (new ObfuscatedString(new long[]{-7581395978448543528L, 1816132143551607935L, 3160618194438082L}).toString().equals(e.getDescription())) {
				// show license
				showLicense();
			} else {
				try {
					// Any exception while opening is caught, and its message is shown over the
					// presentation's container instead of escaping into Swing event handling.
					presentation.openWebSite(e.getURL().toExternalForm());
				} catch (Exception e1) {
					JOptionPane.showMessageDialog(presentation.getContainer(), e1.getMessage(), Messages.openURL_errorTitle, JOptionPane.ERROR_MESSAGE);
				}
			}
		}
	}

	private void showLicense() {

		// The dialog is APPLICATION_MODAL, so setVisible(true) at the end blocks until it is
		// closed.
		final JDialog dialog = new JDialog(callingWindow, Messages.LicensePage_title, Dialog.ModalityType.APPLICATION_MODAL);
		final JTextPane textAreaLicense = new JTextPane();
		textAreaLicense.setBackground(Color.WHITE);
		textAreaLicense.setEditable(false);
		try {
			// Resource name variants are tried in the order returned, and the first one found
			// relative to Engine is loaded. If none exists, the pane stays empty. An IOException
			// from setPage is only printed, and the dialog still opens.
			final String[] loms = LanguageUtils.buildNLSResourceVariants(new ObfuscatedString(new long[]{3796915423175828882L, -7184186915897506329L}).toString(), "");
			for (final String lom : loms) {
				URL url = Engine.class.getResource(lom);
				if (url != null) {
					textAreaLicense.setPage(url);
					break;
				}
			}
		} catch (final IOException e) {
			e.printStackTrace();
		}

		textAreaLicense.addHyperlinkListener(new HyperlinkListener(presentation, dialog));

		JPanel buttonPanel = new JPanel(new BorderLayout());
		buttonPanel.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
		// The empty centre panel takes the spare width, which pushes the OK button to the right
		// edge.
		buttonPanel.add(new JPanel(), BorderLayout.CENTER);
		JButton buttonOK = new JButton(Messages.OK_dialogButton);
		buttonOK.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dialog.dispose();
			}
		});
		buttonPanel.add(buttonOK, BorderLayout.EAST);

		JPanel dialogPanel = new JPanel(new BorderLayout(8, 8));
		dialogPanel.add(new JLabel(Messages.LicensePage_scrollDown), BorderLayout.NORTH);
		dialogPanel.add(new JScrollPane(textAreaLicense, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER), BorderLayout.CENTER);
		dialogPanel.add(buttonPanel, BorderLayout.SOUTH);
		dialogPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		dialog.setContentPane(dialogPanel);

		dialog.setSize(600, 400);
		dialog.setLocationRelativeTo(callingWindow);

		dialog.addWindowListener(new WindowAdapter() {

			@Override
			public void windowOpened(WindowEvent e) {
				textAreaLicense.requestFocus();
				// The listener removes itself after the first open, so focus is requested only
				// once.
				dialog.removeWindowListener(this);
			}
		});

		dialog.setVisible(true);
	}

}
