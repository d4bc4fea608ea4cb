package com.xj.anylogic.engine.internal;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * An output stream that reports its position after each write, e.g. to show the progress of saving
 * a file.
 */
public abstract class MonitoringOutputStream extends FilterOutputStream {

	/**
	 * Bytes written so far; a write that throws adds nothing.
	 */
	private long position;

	public MonitoringOutputStream(OutputStream out) {
		super(out);
	}

	/**
	 * Called after each write with the number of bytes written so far.
	 */
	public abstract void onPositionChanged(long position);

	@Override
	public void write(int b) throws IOException {
		out.write(b);
		position++;
		onPositionChanged(position);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		// The whole range goes to out at once instead of byte by byte.
		// FilterOutputStream.write(byte[]) calls this method too. Bytes count only after out
		// accepts them, and a zero-length write still reports.
		out.write(b, off, len);
		position += len;
		onPositionChanged(position);
	}
}
