/*
 * Adapts a java.io.PrintWriter to this package's PrintWriter interface. Each call goes unchanged
 * to the writer given to the constructor, which is not checked for null.
 */
package com.xj.anylogic.engine.internal;

final class PrintWriterWrapper implements PrintWriter {
	private final java.io.PrintWriter pw;

	PrintWriterWrapper(java.io.PrintWriter pw) {
		this.pw = pw;
	}

	@Override
	public void print(int i) {
		pw.print(i);
	}

	@Override
	public void print(char c) {
		pw.print(c);
	}

	@Override
	public void print(String s) {
		pw.print(s);
	}

	@Override
	public void println() {
		pw.println();
	}

	@Override
	public void println(int i) {
		pw.println(i);
	}

	@Override
	public void println(String s) {
		pw.println(s);
	}
}
