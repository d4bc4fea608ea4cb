package com.xj.anylogic.engine.internal;

/**
 * A reference whose value may be changed, e.g. from an inner class.
 */
public class MutableRef<T> {

	/**
	 * Null until set, when made with no value.
	 */
	private T value;

	public MutableRef() {
	}

	public MutableRef(T value) {
		this.value = value;
	}

	public T get() {
		return value;
	}

	public void set(T value) {
		this.value = value;
	}
}
