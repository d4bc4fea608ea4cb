package com.xj.anylogic.engine.internal;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * Note: hanging cache during huge file reading may cause out of memory
 */
final class CachingLineReader implements LineReader {

	/**
	 * Contains at least last remembered line (aka currently rememered one)
	 */
	private List<String> cache = new ArrayList<String>();
	/**
	 * If {@link #writingToCache} then index of cache element where putting next remembered line
	 * else position of next line to read in {@link #cache}
	 */
	private int cacheNextReadingPos = 0;

	boolean writingToCache = false;

	private final LineNumberReader reader;

	public CachingLineReader(Reader in) {
		reader = new LineNumberReader(in);
	}

	public String readLine() throws IOException {
		if (writingToCache) {
			// Replays cached lines first, so after a restore the remembered lines are read again
			// before new input.
			if (cacheNextReadingPos < cache.size())
				return cache.get(cacheNextReadingPos++);
			final String line = reader.readLine();
			// While remembering, every line read from the source, including a null at end of
			// input, is kept for a later restore.
			cache.add(line);
			cacheNextReadingPos = cache.size(); // ensure that next line will be read after this one
			return line;
		} else {
			if (cacheNextReadingPos < cache.size())
				return cache.set(cacheNextReadingPos++, null);
			return reader.readLine();
		}
	}

	public int getLineNumber() {
		// Subtracts lines still cached but not yet returned; e.g. source at line 10 with 3 unread
		// cached lines gives 7.
		return reader.getLineNumber() - (cache.size() - cacheNextReadingPos);
	}

	public void rememberLine() {
		if (writingToCache)
			throw new IllegalStateException("Already has remembered line"); //$NON-NLS-1$
		writingToCache = true;
		// Keeps only cached lines not yet read, moved to the front, so the remembered position
		// becomes index 0.
		if (cacheNextReadingPos >= cache.size())
			cache.clear();
		else if (cacheNextReadingPos > 0)
			cache = new ArrayList<String>(cache.subList(cacheNextReadingPos, cache.size()));
		cacheNextReadingPos = 0; // put remembered line here
	}

	public void forgetLine(boolean restore) {
		if (!writingToCache)
			throw new IllegalStateException("Has no remembered line"); //$NON-NLS-1$
		writingToCache = false;
		// Without restore, cached lines already read are dropped and unread ones are returned first.
		if (!restore) 
			cache = new ArrayList<String>(cache.subList(cacheNextReadingPos, cache.size()));
		// restore cacheNextReadingPos to remembered line 
		cacheNextReadingPos = 0;
	}

	public void close() throws IOException {
		writingToCache = false;
		cache.clear();
		cacheNextReadingPos = 0;
		reader.close();
	}

}
