/*
 * Gives connectivity objects a fixed name and a one-time destroy step: destroy runs the subclass
 * hook doDestroy once, then marks the object destroyed, after which ensureNotDestroyed throws a
 * message built from formatFullName, the same text toString returns.
 */
package com.xj.anylogic.engine.connectivity;

import com.xj.anylogic.engine.internal.Messages;

abstract class ConnectivityBase extends SQLObjectsOwner {
	
	private static final long serialVersionUID = -8305985076036232734L;
	
	private final String name;
	private boolean destroyed = false;
	
	protected ConnectivityBase(String name) {
		super();
		this.name = name;
	}

	public final String getName() {
		return this.name;
	}

	protected final String formatFullName() {
		return name + " : " + getObjectTypeName(); //$NON-NLS-1$
	}
	
	protected abstract String getObjectTypeName();
	
	/**
	 * The flag is set only after doDestroy returns, so if the hook throws, a later call runs it
	 * again.
	 */
	public final void destroy() {
		if (!destroyed) {
			doDestroy();
			destroyed = true;
		}
	}
	
	protected void doDestroy() {
		// default implementation is empty
	}
	
	protected final void ensureNotDestroyed() {
		if (destroyed)
			throw new RuntimeException(String.format(Messages.ConnectivityBase_errorObjectIsDestroyed, formatFullName()));
	}
	
	@Override
	public String toString() {
		return formatFullName();
	}
	
}
