package com.xj.anylogic.engine;

import com.xj.anylogic.engine.internal.Messages;

import java.io.Serializable;
import java.util.Date;

/**
 * EventOriginator is the generic class for the fired events. 
 */
public abstract class EventOriginator implements Serializable {
	private static final long serialVersionUID = 1202986965789539700L;

	/**
	 * Returns name of the event originator. 
	 * @return the name
	 */
	public abstract String getName();
	
	/**
	 * Returns full name of the event. 
	 * It is the full name of its {@link #getActiveObject()} 
	 * joined with the string returned by the {@link #getName()} method.
	 * 
	 * @return the full name string
	 */
	public String getFullName() {
		return activeObject.getFullName() + '.' + getName();
	}

	@Override
	public String toString() {
		return getFullName() + (isActive() ? 
				Messages.EventOriginator_scheduledIn
				+ Utilities.format(getRest()) + "]"
				: Messages.EventOriginator_inactive);
	}
	
	/**
	 * Returns the active object, to which this event originator belongs.
	 * @return the active object instance
	 */
	public ActiveObject getActiveObject() {
		return activeObject;
	}
	
	/**
	 * Transient: after deserialization the owner must be restored through setActiveObject.
	 */
	private transient ActiveObject activeObject;
	private EventEntry eventEntry; // null if not scheduled

	/**
	 * Is event scheduled.
	 * @return does the agent have a scheduled event
	 */
	public boolean isActive() {
		// An event counts as scheduled exactly while it holds an event entry; cancel, execute and
		// destroy all clear it.
		if (eventEntry != null) return true;
		return false;
	}

	/**
	 * Returns the time interval until this event occurs.
	 * The result is positive infinity if the event is not active.
	 * 
	 * @return the rest time
	 */
	public double getRest() {
		if (eventEntry != null) return eventEntry.time - activeObject.time();
		return Double.POSITIVE_INFINITY;
	}

	protected EventOriginator(ActiveObject activeObject) {
		this.activeObject = activeObject;
	}

	/**
	 * Schedules the event in the given time interval from now.
	 * If there is the scheduled event in this object then an error is reported 
	 * (one event can be scheduled only once). 
	 * 
	 * @param interval the time interval until the event occurs
	 */
	protected void scheduleIn(double interval) {
		scheduleTo(activeObject.time() + interval);
	}

	/**
	 * Schedules the event on the given time point.
	 * If there is the scheduled event in this object then an error is reported 
	 * (one event can be scheduled only once). 
	 * 
	 * @param timePoint the time of when the event occurs
	 */
	protected void scheduleTo(double timePoint) {
		if (eventEntry != null) {
			activeObject.getEngine().error(getFullName() + Messages.EventOriginator_tryingToScheduleTheEventTwice);
		}
		
		// Scheduling at positive infinity leaves the event inactive, with no entry created.
		if (timePoint == Double.POSITIVE_INFINITY) return;
		
		// Written as !(>=) so NaN time points also fail this check.
		if (!(timePoint >= activeObject.time())) {
			activeObject.getEngine().error(getFullName() + Messages.EventOriginator_negativeTimeout + (timePoint - activeObject.time()));
		}
		eventEntry = activeObject.getEngine().createEventEntry(this, timePoint);
	}

	/**
	 * Schedules the event on the given time point.
	 * If there is the scheduled event in this object then an error is reported 
	 * (one event can be scheduled only once). 
	 * 
	 * @param date the time point date
	 */
	protected void scheduleTo(Date date) {
		scheduleTo(activeObject.dateToTime(date));
	}

	/**
	 * Deletes the planned execution of the event. 
	 * @deprecated
	 */
	@Deprecated
	public void cancel() {
		doCancel();
	}
	
	/**
	 * Deletes the planned execution of the event. 
	 */
	protected final void doCancel() {
		if (eventEntry != null) {
			activeObject.getEngine().deleteEventEntry(eventEntry);
			eventEntry = null;
		}
	}

	/**
	 * Called when the event occurs; clears the scheduled event entry.
	 */
	void execute() {
		// Clears the entry before subclasses run the action, so the action may schedule the event
		// again without triggering the double-schedule error.
		eventEntry = null;
	}

	/**
	 * This method should be called on deletion of the source.
	 * It cancels the scheduled event if there is any.
	 */
	public void onDestroy() {
		if (eventEntry != null) {
			activeObject.getEngine().deleteEventEntry(eventEntry);
			eventEntry = null;
		}
	}

	/**
	 * This method should be used on deserialization of the object for 
	 * initializing of the field {@link #activeObject}.
	 * @param activeObject the new ActiveObject of this event originator
	 */
	void setActiveObject(ActiveObject activeObject) {
		this.activeObject = activeObject;
	}	
}
