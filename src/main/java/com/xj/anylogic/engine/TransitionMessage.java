package com.xj.anylogic.engine;

/**
 * Implements internal support of message transition in the statechart. This
 * class shouldn't be used directly.
 * 
 * @see ActiveObject
 * @see State
 * @see StateSimple
 * @see TransitionMessage
 * @see Statechart
 */
public class TransitionMessage extends Transition {

	private static final long serialVersionUID = -3268846626063793546L;

	@Override
	public String getName() {
		return getActiveObject().getNameOf(this);
	}

	public TransitionMessage(ActiveObject activeObject) {
		super(activeObject);
	}

	public void start() {
		// add that to evaluate transition when the corresponding message is
		// received
		getActiveObject().getStatechartOf(this).addActiveTransition(this);
	}

	@Override
	public void cancel() {

		// cancel the scheduled event
		doCancel();

		// remove from currently active transition list
		getActiveObject().getStatechartOf(this).removeActiveTransition(this);

		// remove any buffered message so that it cannot be used later
		this.message = null;
	}

	/**
	 * If this transition is not active and the message matches it (via
	 * testMessageOf()), schedules the transition and buffers the message for
	 * later use by the execute() method.
	 * 
	 * @return {@code true} if the message was accepted
	 */
	boolean onReceiveMessage(Object message) {
		boolean res = false;
		// A matching message is refused while an event is already pending. It then stays in the
		// statechart queue for a later check.
		if (!isActive() && getActiveObject().testMessageOf(this, message)) {
			scheduleIn(0);
			// The message is held until execute uses it for the action.
			this.message = message;
			res = true;
		}
		return res;
	}

	/**
	 * An int message is tested as an Integer, and its action receives the int.
	 */
	boolean onReceiveMessage(int message) {
		boolean res = onReceiveMessage((Object) message);
		if (res) {
			this.message = null;
			intmessage = message;
		}
		return res;
	}

	private Object message; // buffered message

	private int intmessage; // integer message
	
	/**
	 * Tests the guard; if it is true, deactivates the transition and executes
	 * its action with the buffered message.
	 */
	@Override
	void execute() {

		super.execute();

		// test if guard of transition is true at this moment
		if (!getActiveObject().testGuardOf(this)) {
			getActiveObject().nothingChanged();
			return;
		}

		// remove it from the active transition list
		getActiveObject().getStatechartOf(this).removeActiveTransition(this);

		if (message != null) {
			Object msg = message;
			// The buffer is cleared before the action runs, so the same message cannot be
			// delivered twice.
			message = null;
			getActiveObject().executeActionOf(this, msg);
		}
		else {
			getActiveObject().executeActionOf(this, intmessage);
		}
	}
}
