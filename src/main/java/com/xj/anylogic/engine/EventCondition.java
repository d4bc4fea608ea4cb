package com.xj.anylogic.engine;

/**
 * Event with condition.
 * The execution is started when the condition becomes true.
 * When the engine executes the action, the condition is checked again. 
 */
public class EventCondition extends Event {
	private static final long serialVersionUID = 3737896961293832573L;
 
	private boolean monitoring = false;
	
	@Override
	public String getName() {
		return getActiveObject().getNameOf(this);
	}

	@Override
	public void reset() {
		doCancel();
		monitoring = false;
		getActiveObject().getEngine().unsubmitPredicate(this);
	}

	@Override
	public void restart() {
		doCancel();
		// Restart resumes monitoring and, like start, schedules an immediate execution if the
		// condition is already true.
		monitoring = true;
		getActiveObject().getEngine().submitPredicate(this);
		if (getActiveObject().testConditionOf(this)) {
			scheduleIn(0);
		}
	}
	
	public boolean isMonitoring() {
		return monitoring;
	}

	/** This constructor should not be directly used in the model code */
	public EventCondition(ActiveObject owner) {
		super(owner);
	}
	
	/**
	 * Starts the event
	 */
	@Override
	public void start() {
		doCancel();
		getActiveObject().getEngine().submitPredicate(this);
		monitoring = true;
		if (getActiveObject().testConditionOf(this)) {
			scheduleIn(0);
		}
	}
	
	/** Re-checks the condition and schedules or cancels the event accordingly. */
	public void onChange() {
		// While not monitoring (before start, after reset or after firing), changes are ignored.
		if (!monitoring) return;
		if (getActiveObject().testConditionOf(this)) {
			if (!isActive()) {
				scheduleIn(0);
			}
		} else {
			// Condition became false => Delete event entry if any
			doCancel();
		}
	}	

	@Override
	void execute() {
		super.execute();
		ActiveObject activeObject = getActiveObject();
		// The condition is re-checked at execution time; if it turned false meanwhile, the action
		// is skipped and monitoring stays on.
		if (!activeObject.testConditionOf(this)) {
			getActiveObject().nothingChanged();
			return;
		}
		// Cleared before the action so the action can call restart and keep monitoring; the
		// finally block unsubscribes only if it did not.
		monitoring = false;
		try {
			activeObject.executeActionOf(this);
		} finally {
			if (!monitoring) {
				activeObject.getEngine().unsubmitPredicate(this);
			}
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		getActiveObject().getEngine().unsubmitPredicate(this);
	}
}
