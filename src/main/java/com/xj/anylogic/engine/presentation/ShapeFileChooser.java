/*
 * A control that shows a read-only path field next to a "..." button. The button opens a file
 * dialog in open or save mode with the configured filters, and an approved choice is written into
 * the field before the control's action starts. executeAction copies the field text into value,
 * and action passes value to the presentable's executeShapeControlAction for this shape's id and
 * index. Settings come either from explicit constructor arguments or, in the package constructor,
 * from the presentable's shape attributes; that constructor also applies the default value. Both
 * constructors throw after setup when the license reports a pro edition part of 0.
 */
package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.Presentable;
import com.xj.anylogic.engine.internal.FileChooser;
import com.xj.anylogic.engine.internal.FileExtensionFilter;
import com.xj.anylogic.engine.internal.License;
import com.xj.anylogic.engine.internal.Messages;
import com.xj.anylogic.engine.internal.Utils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class ShapeFileChooser extends ShapeControl implements ActionListener {

    /** version id for serialization */
    private static final long serialVersionUID = -308716378090717778L;
    
    /**
     * Selector for file dialog mode: Open file dialog.
     * @see #ShapeFileChooser(Presentable, boolean, int, int, int, int, Color, Color, Font, String, int, String[][])
     * @see #ShapeFileChooser(Presentable, int, int)
     */
    public static final int TYPE_OPEN = 0;
    
    /**
     * Selector for file dialog mode: Save file dialog.
     * @see #ShapeFileChooser(Presentable, boolean, int, int, int, int, Color, Color, Font, String, int, String[][])
     * @see #ShapeFileChooser(Presentable, int, int)
     */
    public static final int TYPE_SAVE = 1;
    
    /**
     * File dialog window title.
     */
    private final String title;
    
    /**
     * File dialog mode.
     * @see #TYPE_OPEN
     * @see #TYPE_SAVE
     */
    private final int type;

	/**
     * File filters list.
     */
    private final String[][] fileNameFilters;
    
    /**
     * Selected file path.
     */
	public String value;

	/**
     * A <code>JTextField</code> object containing the file path.
     */
    private JTextField jtextfield = new JTextField() ;
    
    /**
     * A <code>JButton</code> object, used to call the file dialog.
     */
    private JButton jbutton = new JButton("...") ; //$NON-NLS-1$
    
    /**
     * A <code>JPanel</code> object containing the <code>JTextField</code> and the <code>JButton</code> objects.
     */
    private JPanel jpanel = new JPanel(new BorderLayout()) {
    	
        /** version id for serialization */
    	private static final long serialVersionUID = 2430256339117695993L;

    	@Override
        public void setBounds(int x, int y, int width, int height) {
        	// Revalidation after resizing makes BorderLayout lay out the field and button again at
        	// the new size.
        	super.setBounds(x, y, width, height); 
        	validate(); // we have to re-validate this container  
        }
    	
    	@Override
        public void setEnabled(boolean enabled){ 
            // Passes the enabled state on to the field and the button, because disabling a Swing
            // panel alone leaves its children active.
            super.setEnabled(enabled); 
            Component[] components = getComponents() ;
            for (int i = 0 ; i < components.length; i++) {
                components[i].setEnabled(enabled) ;
            }
        }
    } ;

	/**
	 * Creates new <code>ShapeFileChooser</code> object.
	 * @param presentable the object into whose presentation this ShapeFileChooser will be added
	 */
    public ShapeFileChooser(Presentable presentable, boolean ispublic, int x, int y, int width, int height, Color background,
                             Color foreground, Font font, String title, int type, String[][] fileNameFilters) {

    	// Unlike the package constructor, this one does not call setValueToDefault, so the field
    	// starts empty.
    	super(presentable, ispublic, x, y, width, height);
        initBackground(jtextfield, background);
        initForeground(jtextfield, foreground);
        jtextfield.setFont(font);
        this.title = title;
        this.type = type;
        this.fileNameFilters = fileNameFilters;
        prepareControls();
        
		// When the edition part is 0 the control is refused; the exception's stack trace is cut
		// down to its last frame, or left empty if it had none.
		if (((License) this.presentable.getEngine().getVMethods()).getProEditionPart() == 0) {
			RuntimeException ex = new RuntimeException(String.format(Messages.objectIsPro, getClass().getSimpleName()));
        	StackTraceElement[] stack = ex.getStackTrace();
        	StackTraceElement[] newStack = stack.length > 0 ? new StackTraceElement[] {stack[stack.length-1]} : stack;
        	ex.setStackTrace(newStack);
        	throw ex;
        }
    }

	@Override
	public void action() {
		presentable.executeShapeControlAction(id, index, value);
	}

    @Override
    public JComponent getJComponent() {
        return this.jpanel;
    }

    private void prepareControls() {
        // The field is not editable, so the path changes only through setValue or the dialog.
        this.jtextfield.setEditable(false);
    	this.jbutton.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        this.jbutton.addActionListener(this);
        // A transparent field makes the panel transparent too, and the panel always takes the
        // field's background colour.
        if (!this.jtextfield.isOpaque()) {
            this.jpanel.setOpaque(this.jtextfield.isOpaque());
        }
        this.jpanel.setBackground(this.jtextfield.getBackground());
        this.jpanel.add(this.jtextfield, BorderLayout.CENTER);
        this.jpanel.add(this.jbutton, BorderLayout.EAST);
    }
    
    @Override
    public void setValueToDefault() {
        setValue(this.presentable.getShapeControlDefaultValueString(this.id, this.index));
    }
    
    public void setValue(String path) {
        setValue(path, false);
    }

    public void setValue(String path, boolean setValueZ) {
        // omitActionCall is the negation of setValueZ, so setValue(path) sets it to true. Both
        // flags are set only around startExecutingAction and are reset afterwards. A null path
        // shows as an empty field.
        this.omitActionCall = !setValueZ;
    	this.programmaticChange = true;
        if (path != null) {
            this.jtextfield.setText(path);
        } else  {
            this.jtextfield.setText("");
        }
        startExecutingAction();
    	this.programmaticChange = false;
        this.omitActionCall = false;
    }
    
    public String getValue() {
        return this.jtextfield.getText();
    }

    ShapeFileChooser(Presentable presentable, int id, int index) {
        super(presentable, id, index);
        initBackground(this.jtextfield, presentable.getShapeFillColor(id, index)) ;
        initForeground(this.jtextfield, presentable.getShapeLineColor(id, index)) ;
        this.jtextfield.setFont(presentable.getShapeFont(id, index));
        // The title passes through Utils.formatText; any type code other than TYPE_OPEN later
        // opens a save dialog.
        this.title = Utils.formatText(presentable.getShapeText(id, index));
        this.type = presentable.getShapeControlType(id, index);
        // Each row of this array supplies the two FileExtensionFilter arguments, at indexes 0 and
        // 1.
        this.fileNameFilters = presentable.getShapeControlTexts2D(id, index);
        prepareControls();
        setValueToDefault();
        
        if (((License) this.presentable.getEngine().getVMethods()).getProEditionPart() == 0) {
        	RuntimeException ex = new RuntimeException(String.format(Messages.objectIsPro, getClass().getSimpleName()));
        	StackTraceElement[] stack = ex.getStackTrace();
        	StackTraceElement[] newStack = stack.length > 0 ? new StackTraceElement[] {stack[stack.length-1]} : stack;
        	ex.setStackTrace(newStack);
        	throw ex;
        }
    }

    @Override
    void executeAction() {
    	// The field text is copied into value before the superclass runs the action.
    	this.value = getValue();
    	super.executeAction() ;
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {
        FileChooser fc = new FileChooser();
        fc.setDialogTitle(this.title);
        // The current path preselects a file only if that file exists; otherwise no file or filter
        // is preselected.
        File selectedFile = new File(getValue());
        if (!selectedFile.exists()) {
        	selectedFile = null;
        }
        
        FileExtensionFilter defaultFilter = null;
        FileExtensionFilter f;
        for (int i = 0; i < this.fileNameFilters.length; i++) {
        	f = new FileExtensionFilter(this.fileNameFilters[i][0], this.fileNameFilters[i][1]);
        	fc.addChoosableFileFilter(f);
        	// Each filter that accepts the current file overwrites defaultFilter, so when two rows
        	// match, the later one wins.
        	if (selectedFile != null && f.accept(selectedFile)) {
        		defaultFilter = f;
        	}
        }
        // Removes the all-files choice, leaving only the configured filters.
        fc.setAcceptAllFileFilterUsed(false);
        if (defaultFilter != null) {
        	fc.setFileFilter(defaultFilter);
        }
        if (selectedFile != null) {
        	fc.setSelectedFile(selectedFile);
        }
        int result;
        if (this.type == ShapeFileChooser.TYPE_OPEN) {
            result = fc.showOpenDialog(getJComponent());
        } else {
            result = fc.showSaveDialog(getJComponent());
        }
        // 0: the dialog was approved
        if (result == 0) {
            File file = fc.getSelectedFile();
            // In save mode the chosen extension filter may append its extension when the file name
            // has none.
            if (this.type == ShapeFileChooser.TYPE_SAVE && fc.getFileFilter() instanceof FileExtensionFilter) {
            	file = ((FileExtensionFilter)fc.getFileFilter()).addExtensionIfNone(file);
            }
            // Unlike setValue, this path leaves omitActionCall and programmaticChange unset before
            // starting the action.
            this.jtextfield.setText(file.getAbsolutePath());
        	startExecutingAction();
        }
    }

}
