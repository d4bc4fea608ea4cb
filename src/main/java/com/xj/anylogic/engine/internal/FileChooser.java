package com.xj.anylogic.engine.internal;

import com.xj.anylogic.engine.presentation.Presentation;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;
import javax.swing.filechooser.FileFilter;

/**
 * A GUI dialog for saving data to and opening files. 
 */
public class FileChooser {
        
    /**
     * Return value if approve (yes, ok) is chosen.
     */
    public static final int APPROVE_OPTION = 0;

    /**
     * Return value if cancel is chosen.
     */
    public static final int CANCEL_OPTION = 1;

    /**
     * Return value if an error occurred.
     */
    public static final int ERROR_OPTION = -1;
        
    
    private JFileChooser chooser;
    private CustomChooser customChooser;
    private String title;
    private List<FileFilter> filters = new ArrayList<FileFilter>(1); 
    private Boolean acceptAllFileFilterUsed;
    private FileFilter fileFilter;
    private File currentDirectory;
    private File selectedFile;
    
  
    /**
     * Use this text for the title bar.
     *
     * @param string The title text.  If this is null, the look and feel
     * default title text will be displayed.
     */
    public void setDialogTitle(String string) {
       title = string;
    }
    
    
    /**
     * Adds a filter to the list of user choosable file filters.
     *
     * @param filter the FileFilter to add to the choosable file filter
     *        list.
     */
    public void addChoosableFileFilter(FileExtensionFilter  filter) {
    	filters.add(filter);
    }
    
    /**
     * This is not the same as addChoosableFileFilter.  When
     * resetChoosableFileFilters is called, it will remove all
     * the FileFilters, including the "All Files" FileFilter.
     */
    public void resetChoosableFileFilters() {
    	filters.clear();
    }

	public void setAcceptAllFileFilterUsed(boolean value) {
		acceptAllFileFilterUsed = value;		
	}

	public void setFileFilter(FileExtensionFilter filter) {
		this.fileFilter = filter;
	}

	/**
     * Sets the current directory.
     *
     * @param dir the current directory to point to
     */
	public void setCurrentDirectory(File dir) {		
		this.currentDirectory = dir;
	}

	public void setSelectedFile(File file) {
		this.selectedFile = file;		
	}
	
    /**
     * Pops up a "Save File" file chooser dialog. Note that the
     * text that appears in the approve button is determined by
     * the L&F.
     *
     * @param parent The parent which this dialog is to be displayed
     *        relative to.
     * 
     * @throws HeadlessException if GraphicsEnvironment.isHeadless()
     * returns true.
     */
    public int showSaveDialog(Component parent) {
    	return show(true, parent);
    }

    /**
     * Pops up an "Open File" file chooser dialog. Note that the
     * text that appears in the approve button is determined by
     * the L&F.
     *
     * @param parent The parent which this dialog is to be displayed
     *        relative to.
     * 
     * @throws HeadlessException if GraphicsEnvironment.isHeadless()
     * returns true.
     */
    public int showOpenDialog(Component parent) {
    	return show(false, parent);
    }       

    /**
     * Pops up a file chooser dialog.
     */
    private int show(boolean forSave, Component parent) {
		// Once the fallback dialog has been created, JFileChooser is never tried again for this
		// object.
		if (customChooser == null) {
			try {
				if (chooser == null) {
					chooser = new JFileChooser();
				}
				if (title != null) {
					chooser.setDialogTitle(title);
				}
				// Filters are reapplied on every show, so settings changed between calls take
				// effect on the reused chooser.
				chooser.resetChoosableFileFilters();
				for (FileFilter filter : filters) {
					chooser.addChoosableFileFilter(filter);
				}		        	
				// A null flag leaves the chooser's own default in place.
				if (acceptAllFileFilterUsed != null) {
					chooser.setAcceptAllFileFilterUsed(acceptAllFileFilterUsed);
				}
				if (fileFilter != null) {
					chooser.setFileFilter(fileFilter);
				}
				if (currentDirectory != null) {
					chooser.setCurrentDirectory(currentDirectory);
				}		        	
				if (selectedFile != null) {
					chooser.setSelectedFile(selectedFile);
				}
				return forSave ? chooser.showSaveDialog(parent) : chooser.showOpenDialog(parent);
			} catch (Exception e) {
				chooser = null;
			}
		}
		// JFileChooser has failed: fall back to the simple dialog
		if (customChooser == null) {
			// The dialog is created once and reused; its text field keeps the last entered path
			// between calls.
			customChooser = new CustomChooser(JOptionPane.getFrameForComponent(parent));
		}
		if (title != null) {
			customChooser.setDialogTitle(title);
		}
		// Applied before the selected file, so a selected file overrides the directory-only path.
		if (currentDirectory != null) {
			customChooser.setCurrentDirectory(currentDirectory);
		}		        	
		if (selectedFile != null) {
			customChooser.setSelectedFile(selectedFile);
		}
		// Filters and the accept-all setting are not used by the fallback dialog.
		return customChooser.showChooser(forSave, parent);
	}
   
    /**
     * Returns the currently selected file filter.
     *
     * @return the FileFilter that is selected in the user interface.
     *    If no file filtering is in use, returns null.
     */
    public FileFilter getFileFilter() {
		// The fallback dialog has no filters, so null is returned once it is in use.
		if (customChooser != null) {
			return null;
		}
		if (chooser != null) {
			return chooser.getFileFilter();
		}
		return fileFilter;		
	}

    /**
     * Returns the selected file.This can be set either by the
     * programmer via <code>setSelectedFile</code> or by a user action, such as
     * either typing the filename into the UI or selecting the
     * file from a list in the UI.
     *
     * @see #setSelectedFile
     * @return the selected file
     */
	public File getSelectedFile() {
		if (customChooser != null) {
			return customChooser.getSelectedFile();
		}
		if (chooser != null) {
			return chooser.getSelectedFile();
		}
		return selectedFile;
	}

    /**
     * Returns the current directory.
     *
     * @return the current directory
     */
	public File getCurrentDirectory() {
		if (customChooser != null) {
			// Derived from the typed path; e.g. "C:\data\out.csv" gives "C:\data".
			return customChooser.getSelectedFile().getParentFile();
		}
		if (chooser != null) {
			return chooser.getCurrentDirectory();
		}
		if (currentDirectory != null) {
			return currentDirectory;
		}
		// Without a set directory, the parent of the preset file is used.
		if (selectedFile != null) {
			return selectedFile.getParentFile();
		}
		return null;
	}

    /**
     * Gets the string that goes in the FileChooser's titlebar.
     */
	public String getDialogTitle() {
		if (customChooser != null) {
			return customChooser.getTitle();
		}
		if (chooser != null) {
			return chooser.getDialogTitle();
		}
		return title;
	}	
	
	
    /**
	 * Simple file dialog used when JFileChooser fails
	 * (see {@link #show(boolean, Component) $} method).
	 */
	static class CustomChooser extends JDialog implements KeyListener, FocusListener {
		private static final long serialVersionUID = 6754871860600835519L;
		
		private JPanel mainPanel;
		private JTextField textFile;
		private JLabel labelError;
		private JButton buttonOK;
		private JButton buttonCancel;
		
		boolean ok = false;
		private boolean saveMode;
		private String title;
		
		public CustomChooser(Frame owner) {
			// Modal, so setVisible(true) in showChooser() blocks until the dialog is closed.
			super(owner, true);
			
            this.setContentPane(getMainPanel());            
            setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);	
            
            // Escape and Enter are bound to the Cancel and OK actions, with each button's label
            // used as the action key.
            getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
	            .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), getButtonCancel().getText());
	        getRootPane().getActionMap().put(getButtonCancel().getText(), getButtonCancel().getAction());
	        
	        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
	            .put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), getButtonOK().getText());
	        getRootPane().getActionMap().put(getButtonOK().getText(), getButtonOK().getAction());            
		}

		private JPanel getMainPanel() {
            if (mainPanel == null) {
                GridBagConstraints baseConstraints = new GridBagConstraints();
                mainPanel = new JPanel(new BorderLayout(12, 12));
                mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
                
                JPanel leftPanel = new JPanel(new GridBagLayout());                        
                baseConstraints.gridx = 0;
                baseConstraints.gridy = 0;
                baseConstraints.weightx = 0;
                baseConstraints.weighty = 0;
                baseConstraints.fill = GridBagConstraints.BOTH;
                baseConstraints.gridwidth = 2;
                leftPanel.add(new JLabel(String.format(Messages.FileChooser_yourSystemFails, 
                        Utils.getOS() == 123 
                        && System.getProperty(new ObfuscatedString(
                                new long[]{6885309669595354866L, -7300687222019646726L, 7082583292605957477L}).toString()
                            ).startsWith(new ObfuscatedString(new long[]{2226210590019519698L, -2252119460631978722L}).toString())
                            && System.getProperty(new ObfuscatedString(
                                new long[]{-6120834433968095964L, -3834773283500661132L, -6036460308567726170L}).toString()
                                ).startsWith(new ObfuscatedString(new long[]{-4777677645434569871L, -9071305502443632838L}).toString())
                        ? Messages.FileChooser_itIsKnownProblem : "")), baseConstraints.clone()); //$NON-NLS-1$
                baseConstraints.gridwidth = 1;
                
                // file field            
                baseConstraints.gridy++;
                baseConstraints.insets.top = 4;
                leftPanel.add(new JLabel(Messages.FileChooser_file), baseConstraints.clone()); 
                baseConstraints.gridx++;
                baseConstraints.weightx = 1;
                baseConstraints.insets.left = 4;
		        leftPanel.add(getTextFile(), baseConstraints.clone()); 
                
                // error label
                baseConstraints.gridx = 0;
                baseConstraints.weightx = 0;
                baseConstraints.gridwidth = 2;
                baseConstraints.gridy++;
                baseConstraints.insets.left = 0;
                leftPanel.add(getLabelError(), baseConstraints.clone()); 
                
                baseConstraints.gridy++;
                baseConstraints.weighty = 1;                
                leftPanel.add(new JPanel(), baseConstraints.clone());

                JPanel rightPanel = new JPanel(new GridLayout(2, 1, 8, 8));                        
		        rightPanel.add(getButtonOK());
		        rightPanel.add(getButtonCancel());
		        
		        JPanel buttonsPanel = new JPanel(new BorderLayout(0, 0));
		        buttonsPanel.add(rightPanel, BorderLayout.NORTH);
		        
                mainPanel.add(leftPanel, BorderLayout.CENTER);
                mainPanel.add(buttonsPanel, BorderLayout.EAST);
            }
            return mainPanel;
        }
		
	    private JButton getButtonOK() {
	        if (buttonOK == null) {
	            buttonOK = new JButton(new AbstractAction(Messages.OK_dialogButton) {
					private static final long serialVersionUID = 6565586174118303000L;

					// Checks again on click because the text may have changed since the last key
					// or focus event.
					public void actionPerformed(ActionEvent e) {
	            		// buttonOK is checkable so checks for validity
	        			if (!checkValid())
	        				return;
	                	ok = true;
	                	dispose();
	                }
	            });
	        }
	        return buttonOK;
	    }
	
	    private JButton getButtonCancel() {
	        if (buttonCancel == null) {
	            buttonCancel = new JButton(new AbstractAction(Messages.Cancel_dialogButton) {
					private static final long serialVersionUID = -3178192086591016724L;

					public void actionPerformed(ActionEvent e) {
	                	dispose();
	                }
	            });
	        }
	        return buttonCancel;
	    }
	
	    private JTextField getTextFile() {
			if (textFile == null) {
				textFile = new JTextField(""); //$NON-NLS-1$ 
				textFile.setColumns(40);
				textFile.addKeyListener(this);
				textFile.addFocusListener(this);
			}
			return textFile;
		}	
	    
	    private JLabel getLabelError() {
	        if (labelError == null) {
	            labelError = new JLabel(Messages.FileChooser_errorInvalidFile, 
	            		new ImageIcon(Presentation.class.getResource("error.gif")),	//$NON-NLS-1$ 
	            		SwingConstants.LEADING);
	            labelError.setVisible(false);
	        }
	        return labelError;
	    }

		/**
		 * {@inheritDoc}
		 */
		public void keyPressed(KeyEvent e) {
		}

		/**
		 * {@inheritDoc}
		 */
		public void keyReleased(KeyEvent e) {
			checkValid();
		}
	
		/**
		 * {@inheritDoc}
		 */
		public void keyTyped(KeyEvent e) {
			checkValid();
		}

		/**
		 * {@inheritDoc}
		 */
		public void focusGained(FocusEvent e) {
		}
	
		/**
		 * {@inheritDoc}
		 */
		public void focusLost(FocusEvent e) {
			checkValid();
		}	
		
		/**
		 * Validates the entered path and updates the error label and OK button.
		 * @return whether the entered path is acceptable
		 */
		final boolean checkValid() {
			boolean isValid = false;
			try {
				File file = new File(getTextFile().getText());
				// A directory is never accepted; in open mode the file must also exist, while save
				// mode accepts a new name.
				isValid = !file.isDirectory() && (saveMode || file.exists());
			} catch (Exception e) {
			}
			getLabelError().setVisible(!isValid);
			getButtonOK().setEnabled(isValid);
			return isValid;
		}

		public void setCurrentDirectory(File dir) {
			// Only fills the field when it is blank, so a path the user already entered is not
			// overwritten.
			if (getTextFile().getText().trim().length() == 0) {
				String canonicalPath = Utils.getCanonicalPath(dir);
				// Ends with a separator so the user types just a file name after the directory.
				if (!canonicalPath.endsWith(File.separator)) { 
					canonicalPath += File.separator;
				}
				getTextFile().setText(canonicalPath);
			}			
		}


		public void setSelectedFile(File file) {
			getTextFile().setText(Utils.getCanonicalPath(file));
		}


		public void setDialogTitle(String title) {
			this.title = title;
			super.setTitle(title);
		}


		/**
		 * Shows the modal dialog.
		 * @return {@link #APPROVE_OPTION} or {@link #CANCEL_OPTION}
		 */
		public int showChooser(boolean forSave, Component parent) {
			saveMode = forSave;
			// Reset before showing so closing without OK reports cancel.
			this.ok = false;
			// A title set explicitly takes precedence over the open/save default.
			super.setTitle(title != null ? title : forSave ? Messages.FileChooser_save_dialogTitle : 
				Messages.FileChooser_open_dialogTitle);
			getButtonOK().setText(forSave ? Messages.FileChooser_save_button : Messages.FileChooser_open_button);
			pack();
			setLocationRelativeTo(parent);
			// Sets the error label and OK button for the initial text before the dialog appears.
			checkValid();
			setVisible(true);
			return ok ? APPROVE_OPTION : CANCEL_OPTION;
		}


		public File getSelectedFile() {
			return new File(getTextFile().getText());
		}
	}    
}
