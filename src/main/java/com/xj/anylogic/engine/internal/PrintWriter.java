/*
 * Minimal text output contract: printing of int, char and String values, with or without a line
 * end.
 */
package com.xj.anylogic.engine.internal;

/**
 * Интерфейс для вывода текста.
 */
public interface PrintWriter {
	void print(int i);

	void print(char c);

	void print(String s);

	void println();

	void println(int i);

	void println(String s);
}
