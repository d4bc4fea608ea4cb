package com.xj.anylogic.engine;

/**
 * Event with rate. The event executes the action and then restarts itself with a new time,
 * which is exponentially distributed with the given rate. 
 */
public class EventRate extends Event {
	private static final long serialVersionUID = -2986351354475002611L;

	// -1.0 means the event has not been started
	private double rate = -1.0;
	
	@Override
	public String getName() {
		return getActiveObject().getNameOf(this);
	}

	@Override
	public void reset() {
		doCancel();
		rate = -1.0;
	}

	@Override
	public void restart() {
		doCancel();
		// Negative evaluated rates are clamped to 0, which leaves the event unscheduled.
		rate = Math.max(0, getActiveObject().evaluateRateOf(this));
		if (rate > 0) {
			scheduleIn(getActiveObject().exponential(rate));
		}
	}
	
	/** This constructor should not be directly used in the model code */
	public EventRate(ActiveObject owner) {
		super(owner);
	}

	/**
	 * Starts the event
	 */
	@Override
	public void start() {
		rate = Math.max(0, getActiveObject().evaluateRateOf(this));
		if (rate > 0) {
			scheduleIn(getActiveObject().exponential(rate));
		}
	}
	
	/** Re-evaluates the rate and reschedules the event if the rate has changed. */
	public void onChange() {
		if (rate < 0) {
			return;
		}
		// Changes raised by this event's own action are ignored here; execute reschedules it
		// afterwards.
		if (getActiveObject().getEngine().getCurrentEventOriginator() == this) {
			return;
		}		
		double newRate = Math.max(0, getActiveObject().evaluateRateOf(this));
		if (newRate == rate) return;
		
		// A rate of zero cancels the event; the rate becomes 0, so a later return to the old rate
		// is rescheduled.
		if (newRate == 0.0) {
			doCancel();
			rate = 0;
			return;
		}

		doCancel();
		rate = newRate;
		scheduleIn(getActiveObject().exponential(rate));
	}

	@Override
	void execute() {
		super.execute();
		try {
			getActiveObject().executeActionOf(this);
		} finally {
			// Rescheduling happens even if the action throws, but only while the rate is positive,
			// so a reset inside the action stops the cycle.
			if (rate > 0) {
				rate = Math.max(0, getActiveObject().evaluateRateOf(this));
				if (rate > 0) {
					doCancel();
					scheduleIn(getActiveObject().exponential(rate));
				}
			}
		}
	}
}
