package com.xj.anylogic.engine.internal;

/**
 * Active view.
 */
public interface ActiveView {

	/**
	 * Initiates initialization of view.
	 * 
	 */
	void start();

	/**
	 * Finalizes graphic resources and reinitializes to initial state.
	 */
	void stop();
	
	/**
	 * Returns true whether this view is active and should be stopped/started at model start/stop event
	 */
	boolean isActive();

	/**
	 * Refreshes the active view.
	 */
	void refresh();

}
