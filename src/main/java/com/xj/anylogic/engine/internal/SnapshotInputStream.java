/*
 * Object stream for snapshots that carries the format version and an Engine. The Engine must be
 * set with setEngine before any readObject code calls getEngine.
 */
package com.xj.anylogic.engine.internal;

import com.xj.anylogic.engine.Engine;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

/**
 * Входной канал для десериализации снимков, хранящий движок и версию снимка.
 */
public class SnapshotInputStream extends ObjectInputStream {

	private Engine engine = null;

	private final SnapshotVersion version;

	public SnapshotInputStream(InputStream in, SnapshotVersion version) throws IOException {
		super(in);
		this.version = version;
	}

	public void setEngine(Engine engine) {
		this.engine = engine;
	}

	/**
	 * Static so that readObject methods, which only receive an ObjectInputStream, can reach the
	 * Engine. Throws if the stream is of another type or no Engine was set.
	 */
	public static Engine getEngine(ObjectInputStream in) {
		if (in instanceof SnapshotInputStream) {
			Engine engine = ((SnapshotInputStream) in).engine;
			if (engine != null) {
				return engine;
			}
		}
		throw new RuntimeException(Messages.SnapshotInputStream_errorNoEngineInSnapshot);
	}

	public SnapshotVersion getVersion() {
		return version;
	}
}
