/*
 * Tracks soft references by reference identity. While the lock count is above zero, each live
 * referent is also held strongly in the map value, so it cannot be collected; at other times the
 * values are null. Nested lock/unlock pairs only adjust the count.
 */
package com.xj.anylogic.engine.internal;

import java.lang.ref.SoftReference;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Реализация поддержки групповой блокировки списка мягких ссылок.
 *
 */
public class SoftReferenceRegistry<T> {
	private final Map<SoftReference<T>, T> lockableReferences = new IdentityHashMap<SoftReference<T>, T>();
	private int locked = 0;

	public synchronized void register(SoftReference<T> ref) {
		T object = ref.get();
		if (object != null) {
			// Registering during a lock pins the referent at once; an already cleared reference is
			// not stored.
			lockableReferences.put(ref, locked > 0 ? object : null);
		}
	}

	public synchronized void unregister(SoftReference<T> ref) {
		lockableReferences.remove(ref);
	}

	public synchronized void lock() {
		locked++;
		if (locked > 1) {
			return;
		}
		// Only the first lock pins referents, and it drops entries whose referent is already gone.
		for (Iterator<Map.Entry<SoftReference<T>, T>> i = lockableReferences.entrySet().iterator(); i
				.hasNext();) {
			Map.Entry<SoftReference<T>, T> t = i.next();
			T object = t.getKey().get();
			if (object != null) {
				t.setValue(object);
			} else {
				i.remove();
			}
		}
	}

	public synchronized void unlock() {
		locked--;
		if (locked > 0) {
			return; // ещё остаются другие блокировки
		}
		// The last unlock releases every pin. An entry with a null value, as after an unlock that
		// had no matching lock, throws.
		for (Map.Entry<SoftReference<T>, T> t : lockableReferences.entrySet()) {
			if (t.getValue() != null && t.getKey().get() != null) {
				t.setValue(null);
			} else {
				throw new IllegalStateException();
			}
		}
	}
}
