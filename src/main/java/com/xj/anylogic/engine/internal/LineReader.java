package com.xj.anylogic.engine.internal;

import java.io.IOException;

/**
 * A source of text lines, read one at a time.
 */
public interface LineReader {

	/**
	 * Returns the next line, or null at the end of input.
	 */
	String readLine() throws IOException;
}
