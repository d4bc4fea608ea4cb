package com.xj.anylogic.engine;

import java.io.Serializable;

/**
 * EventEntry contains the event time and its owner.
 * The time parameter is used to decide which event to execute on the next iteration. 
 */
class EventEntry implements Serializable {
	private static final long serialVersionUID = 5088971888460551712L;

	/** Event time */
	double time;

	EventOriginator originator;
	
	/** Additional variables for RedBlackTree */
	transient EventEntry parent, left, right, next, prev;  
	transient boolean color; 
	
	EventEntry(EventOriginator originator, double time) {
		this.originator = originator;
		this.time = time;
	}

	@Override
	public String toString() {
		String s = originator == null ? "[null]" : originator.getFullName();
		return time + ":  " + s;
	}
}
