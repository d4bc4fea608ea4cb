package com.xj.anylogic.engine;

import java.util.Date;

/**
 * An event that occurs after a timeout. In cyclic mode it is re-scheduled
 * after each occurrence, starting from the first occurrence time.
 */
public class EventTimeout extends Event {

	private static final long serialVersionUID = 9153502068480898776L;
	
	/**
	 * Infinity means no suspended remainder; execute() briefly sets 0 to detect a reset or restart
	 * made by the action.
	 */
	private double resumeTimeout = Double.POSITIVE_INFINITY;
	
	public String getName() {
		return getActiveObject().getNameOf(this);
	}

	public void reset() {
		doCancel();
		resumeTimeout = Double.POSITIVE_INFINITY;
	}
	
	public void restart() {
		reset();
		scheduleIn(getActiveObject().evaluateTimeoutOf(this));
	}
	
	public void restart(double timeout) {
		reset();
		scheduleIn(timeout);
	}

	public void restartTo(double datetime) {
		reset();
		scheduleTo(datetime);
	}

	public void restartTo(Date datetime) {
		reset();
		scheduleTo(datetime);
    }

	/**
	 * Suspends the timer: cancels it and remembers the remaining time,
	 * so that {@link #resume()} can continue it later.
	 */
	public void suspend() {
		double rest = getRest();
		reset();
		resumeTimeout = rest;
	}
	
	/**
	 * Continues a suspended timer with the remaining time, if any.
	 */
	public void resume() {
		// Only a finite remainder is resumed; after reset() or a fresh start nothing happens.
		if (resumeTimeout<Double.POSITIVE_INFINITY) 
			restart(resumeTimeout);
	}

	public EventTimeout(final ActiveObject activeObject) {
		super(activeObject);
	}

	public void start() {
        final int mode = getActiveObject().getModeOf(this);
        if (mode == ActiveObject.EVENT_TIMEOUT_MODE_CYCLIC 
        	|| mode == ActiveObject.EVENT_TIMEOUT_MODE_ONCE) {
    		double time = getActiveObject().getFirstOccurrenceTime(this);
    		final double here = getActiveObject().time();
    		// For a start time already in the past, a one-time event is not scheduled at all; a
    		// cyclic one skips forward by whole timeouts to the first time not before now.
    		if (time < here) {
    			if (mode == ActiveObject.EVENT_TIMEOUT_MODE_ONCE) 
    				return;
    			final double timeout = getActiveObject().evaluateTimeoutOf(this);
    			// Example: first time 2, now 9, timeout 3 gives 2 + 2*3 = 8, which is still before
    			// 9, so one more timeout makes 11.
    			time += ((int)((here-time)/timeout))*timeout;
    			if (time < here) 
    				time += timeout;
    		}
    		scheduleTo(time);
		}
	}

    void execute() {
        super.execute();
		// Keep the suspended remainder so the action cannot lose it; the finally block restores it
		// even if the action throws.
		assert resumeTimeout==Double.POSITIVE_INFINITY : "Timeout check in the execute() of EventTimeout";
		double tmptimeout = resumeTimeout;
		// 0 marks that the action has not reset or restarted the timer
		resumeTimeout = 0.0;
		try {
			getActiveObject().executeActionOf(this);
		} finally {
	        // A cyclic event is re-scheduled only when the action did not reset or restart
	        // it, since reset() sets the marker back to infinity.
	        if (getActiveObject().getModeOf(this) == ActiveObject.EVENT_TIMEOUT_MODE_CYCLIC 
	        	&& resumeTimeout == 0.0) 
				scheduleIn(getActiveObject().evaluateTimeoutOf(this));
			resumeTimeout = tmptimeout;
		}
    }

}
