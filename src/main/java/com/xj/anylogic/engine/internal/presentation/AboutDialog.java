package com.xj.anylogic.engine.internal.presentation;

import com.xj.anylogic.engine.internal.Messages;
import com.xj.anylogic.engine.internal.ObfuscatedString;
import com.xj.anylogic.engine.internal.Utils;
import com.xj.anylogic.engine.presentation.Presentation;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;

public class AboutDialog extends JDialog implements ActionListener {

    private static final long serialVersionUID = 3407877330606378815L;
    
    private final Presentation presentation;
    private JTextPane textPane;

	private AboutDialog(Presentation presentation) {
		super(presentation.getFrame(), Messages.AboutDialog_title, true);
		// Without an owner frame there is no window to take an icon from, so one is loaded from a
		// resource beside Presentation.
		if (presentation.getFrame() == null){
			setIconImage(new ImageIcon(
					Presentation.class.getResource(
							new ObfuscatedString(
									new long[]{
											-2607123242180583054L, 8202474876914434175L, 8737033618871586868L
											}).toString())).getImage());
		}
		// Blocks every window of the application until the dialog closes, not only the owner
		// frame.
		setModalityType(ModalityType.APPLICATION_MODAL);
		// Must be set before the content pane is built, because the text pane's hyperlink listener
		// receives it.
		this.presentation = presentation;
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		setContentPane(createContentPane());
	}

	private Container createContentPane(){
		JPanel contentPane = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.BOTH;
		c.gridx = 0;
		c.gridy = 0;
		// Only the top panel gets extra space; the later rows have weighty 0 and keep their
		// preferred height.
		c.weightx = 1.;
		c.weighty = 1.;
		contentPane.add(createTopPanel(), c.clone());
		
		c.gridy++;
		c.weighty = 0.;
		contentPane.add(new JSeparator(), c.clone());

		c.gridy++;
		contentPane.add(createBottomPanel(), c.clone());
		
		return contentPane;
	}

	private JPanel createTopPanel(){
		JPanel topPanel = new JPanel(new BorderLayout());
		topPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		topPanel.setBackground(java.awt.Color.WHITE);

		JLabel label = new JLabel(new ImageIcon(getAboutIconData()));
		label.setVerticalAlignment(SwingConstants.TOP);
		label.setBackground(java.awt.Color.WHITE);
		topPanel.add(label, BorderLayout.WEST);
		
		topPanel.add(getTextPane(), BorderLayout.CENTER);
		
		return topPanel;
	}

	private JTextPane getTextPane(){
		if (textPane == null){
			textPane = new JTextPane();
	        textPane.setContentType(new ObfuscatedString(
	        		new long[]{
	        				-492806224874938898L, -261530359603435321L, 5318710266244467276L
	        		}).toString());

			// The content type is set first so that the markup in the text is interpreted under
			// it.
			textPane.setText(createAboutText());

			
			// Takes the default label font so the text matches the rest of the dialog.
			JLabel label = new JLabel();
	        textPane.setFont(label.getFont());
	        textPane.addHyperlinkListener(new HyperlinkListener(presentation, this));
	        
			textPane.setBackground(java.awt.Color.WHITE);
	        textPane.setInheritsPopupMenu(true);
	        textPane.setEditable(false);
	        textPane.setHighlighter(null);
		}
		return textPane;
	}
	
	private JPanel createBottomPanel(){
		JPanel panel = new JPanel(new BorderLayout());
		panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		// The empty center panel takes the spare width, pushing the button to the right edge.
		panel.add(new JPanel(), BorderLayout.CENTER);
		final JButton button = new JButton(Messages.OK_dialogButton);
		button.addActionListener(this);
		panel.add(button, BorderLayout.EAST);
		
		return panel;
	}

	private String createAboutText(){
		String s = ""; //$NON-NLS-1$
		try{
			s+= "<br>" + String.format(Messages.AboutDialog_systemInfo_JRE_Version, System.getProperty("java.version")); //$NON-NLS-1$ //$NON-NLS-2$
			String arch = null;
			switch (Utils.getArch()){
			case 1011:
				arch = "32-bit"; //$NON-NLS-1$
				break;
			case 1213:
				arch = "64-bit"; //$NON-NLS-1$
				break;
			default:
				break;
			}
			if (arch != null){
				s += "<br>" + String.format(Messages.AboutDialog_systemInfo_JRE_Architecture, arch); //$NON-NLS-1$
			}
		}
		catch (Throwable t){
			// A failure while collecting system details must not stop the dialog; any lines added
			// before the failure are kept.
			Utils.processThreadDeath(t);
		}
		
		// The closing break is added only when at least one system line was added.
		if (s.length() > 0){
			s+="<br>";
		}
		
		return String.format(Messages.AboutDialog_text, Utils.getVersion(), s);
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		dispose();		
	}

	static public void show(Presentation presentation){
		AboutDialog dialog = new AboutDialog(presentation);
		// Packing first gives the dialog its final size, so centering on the frame is correct.
		dialog.pack();
		dialog.setLocationRelativeTo(presentation.getFrame());
		dialog.setVisible(true);
	}
}
