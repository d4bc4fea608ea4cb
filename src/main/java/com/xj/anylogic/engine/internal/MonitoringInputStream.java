package com.xj.anylogic.engine.internal;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream that reports its position after each read, e.g. to show the progress of loading
 * a file.
 */
public abstract class MonitoringInputStream extends FilterInputStream {

	/**
	 * Bytes read or skipped so far; it only grows.
	 */
	private long position;

	public MonitoringInputStream(InputStream in) {
		super(in);
	}

	/**
	 * Called after each read with the number of bytes read so far.
	 */
	public abstract void onPositionChanged(long position);

	@Override
	public int read() throws IOException {
		// At the end of the stream read gives -1 and nothing is counted.
		int b = super.read();
		if (b >= 0)
			advance(1);
		return b;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		// FilterInputStream.read(byte[]) calls this method, so whole-array reads are counted once,
		// here. A result of -1 or 0 reports nothing.
		int n = super.read(b, off, len);
		if (n > 0)
			advance(n);
		return n;
	}

	@Override
	public long skip(long n) throws IOException {
		// Skipped bytes count as read, so the position follows the place in the underlying stream.
		long skipped = super.skip(n);
		if (skipped > 0)
			advance(skipped);
		return skipped;
	}

	@Override
	public boolean markSupported() {
		// A reset would move the underlying stream back without moving the position, so marks are
		// refused.
		return false;
	}

	private void advance(long n) {
		position += n;
		onPositionChanged(position);
	}
}
