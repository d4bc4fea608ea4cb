package com.xj.anylogic.engine.internal;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * A file chooser filter that shows directories and the files with one extension.
 */
public class FileExtensionFilter extends FileFilter {

	private final String description;
	/** The extension without its dot */
	private final String extension;

	public FileExtensionFilter(String description, String extension) {
		// A leading dot is dropped, so ".csv" and "csv" give the same filter.
		this.extension = extension.startsWith(".") ? extension.substring(1) : extension; //$NON-NLS-1$
		this.description = description + " (*." + this.extension + ")"; //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	public boolean accept(File file) {
		// The comparison ignores case, lowering both names in the default locale.
		return file.isDirectory() || file.getName().toLowerCase().endsWith('.' + extension.toLowerCase());
	}

	@Override
	public String getDescription() {
		return description;
	}

	/**
	 * Returns the file, with the extension added if its name has none.
	 */
	public File addExtensionIfNone(File file) {
		// Any dot counts as an extension, so "data.v2" is returned unchanged.
		return file.getName().indexOf('.') >= 0 ? file : new File(file.getPath() + '.' + extension);
	}
}
