/*
 * Small replacement of the map toolkit's file access (com.bbn.openmap.io.BinaryFile), which no
 * registry serves. Written from the runtime's calls only.
 */
package com.bbn.openmap.io;

import java.io.File;

public class BinaryFile {

	/**
	 * Returns true if a file of that name exists.
	 */
	public static boolean exists(String name) {
		return new File(name).isFile();
	}
}
