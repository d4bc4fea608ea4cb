package com.xj.anylogic.engine;

import com.xj.anylogic.engine.internal.Child;

/**
 * Event is the special type of the AnyLogic agent. 
 * It contains the implementation of the action, which will be executed at some time moment.
 * This class is abstract. Two types of events are possible: event with condition (EventCondition) and event with rate (EventRate).
 */
public abstract class Event extends EventOriginator implements Child {
	private static final long serialVersionUID = -1520506063614898539L;

	/**
	 * Resets the event
	 */
	public abstract void reset();

	/**
	 * Resets and starts the event
	 */
	public abstract void restart();

	/** This constructor should not be directly used in the model code */
	protected Event(ActiveObject owner) {
		super(owner);
	}

	/**
	 * Starts the event
	 */
	public abstract void start();
	
	@Override
	public void restoreOwner(Object father) {
		// Only an ActiveObject owner is restored; any other parent is ignored.
		if (father instanceof ActiveObject) { 		
			setActiveObject((ActiveObject)father);
		}		
	}
}
