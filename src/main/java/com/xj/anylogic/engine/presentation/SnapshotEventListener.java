package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.internal.License;
import com.xj.anylogic.engine.internal.Messages;
import com.xj.anylogic.engine.internal.Utils;

/**
 * Listener for events for snapshot saving and loading. 
 * Test methods can create such a listener and wait for 
 * snapshot to be saved or loaded.
 *
 */
public class SnapshotEventListener {
	private volatile Presentation presentation = null;
	private final boolean actOnlyOnce;
	
	/**
	 * Creates a snapshot event listener which can be called multiple times.
	 * Use {@link #SnapshotEventListener(boolean)} with flag set to <code>true</code> 
	 * to create a listener which would be removed from presentation after the first event.
	 */
	public SnapshotEventListener() {
		this(false);
	}
	
	/**
	 * @param <b>actOnlyOnce</b> Flag to remove the listener after one call of event handler
	 */
	public SnapshotEventListener(boolean actOnlyOnce) {
		this.actOnlyOnce = actOnlyOnce;
	}
	
	/**
	 * Called when the snapshot specified by name was successfully loaded onto current engine.
	 * @param name Name of the snapshot loaded
	 */
	public void snapshotLoaded(String name) { }
	
	/**
	 * Called when the snapshot specified by name was successfully saved from current engine.
	 * @param name Name of the snapshot saved
	 */
	public void snapshotSaved(String name) { }
	
	/**
	 * Notifies of an error happened during saving or loading snapshot with given name.
	 * @param name Name of the snapshot being saved or loaded
	 * @param e Exception which caused the error, if any
	 */
	public void errorOccured(String name, Throwable e) { }
	
	/**
	 * Method indended only for AnyLogic internal usage, not to be called directly or overridden.
	 * @xjdoc Hidden API method.
	 */
	final void notifySnapshotLoaded(String name) {
		// A one-time listener is removed before the handler runs, so a handler that triggers
		// another snapshot event is not called again.
		if (actOnlyOnce && presentation != null) {
			presentation.removeSnapshotEventListener(this);
		}
		try {
			snapshotLoaded(name);
		} catch (Throwable e) {
			Utils.processThreadDeath(e);
			e.printStackTrace();
		}
	}
	
	/**
	 * Method indended only for AnyLogic internal usage, not to be called directly or overridden.
	 * @xjdoc Hidden API method.
	 */
	final void notifySnapshotSaved(String name) {
		if (actOnlyOnce && presentation != null) {
			presentation.removeSnapshotEventListener(this);
		}
		try {
			snapshotSaved(name);
		} catch (Throwable e) {
			Utils.processThreadDeath(e);
			e.printStackTrace();
		}
	}

	/**
	 * Method indended only for AnyLogic internal usage, not to be called directly or overridden.
	 * @xjdoc Hidden API method.
	 */
	final void notifyErrorOccured(String name, Throwable e) {
		if (actOnlyOnce && presentation != null) {
			presentation.removeSnapshotEventListener(this);
		}
		try {
			errorOccured(name, e);
		} catch (Throwable e1) {
			Utils.processThreadDeath(e1);
			e1.printStackTrace();
		}
	}
	
	/**
	 * Method indended only for AnyLogic internal usage, not to be called directly or overridden.
	 * @xjdoc Hidden API method.
	 */
	final void setPresentation(Presentation presentation) {
		// The listener can only be attached when getProEditionPart is nonzero; otherwise setting
		// it fails.
		if (((License)presentation.getExperiment().getEngine().getVMethods()).getProEditionPart() != 0)
			this.presentation = presentation;
		else {
			RuntimeException cause = new RuntimeException(Messages.snapshotIsPro);
			StackTraceElement[] stackTrace = cause.getStackTrace();
			// The stack trace is cut down to its outermost frame before the exception is thrown.
			cause.setStackTrace(stackTrace.length > 0 ? new StackTraceElement[] { stackTrace[stackTrace.length - 1] } : stackTrace);
			throw cause;
		}
	}

}
