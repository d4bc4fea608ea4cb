package com.xj.anylogic.engine;

/**
 * Implements a transition that is activate by a condition (statement that does
 * not contain a C-type assignment like a=5) becoming {@code true}. This class
 * shouldn't be used directly.
 * <P>
 * 
 * @see ActiveObject
 * @see State
 * @see StateSimple
 * @see TransitionCondition
 * @see TransitionMessage
 * @see Statechart
 */
public class TransitionCondition extends Transition {

	private static final long serialVersionUID = -92831711682917406L;

	@Override
	public String getName() {
		return getActiveObject().getNameOf(this);
	}

	/**
	 * Constructs a TransitionCondition.
	 */
	public TransitionCondition(ActiveObject activeObject) {
		super(activeObject);
	}

	/**
	 * 
	 * <html> Register the condition at the engine<br>
	 * Test if its condition is true<br>
	 * if the condition is true, schedule action <br>
	 * add transition to the statechart's active transition list </html>
	 */
	public void start() {
		// add condition to the engine's predicate list
		getActiveObject().getEngine().submitPredicate(this);

		// test if its condition is initially true
		if (getActiveObject().testConditionOf(this)) {
			// and submit it as event
			scheduleIn(0);
		}
		// add as an active transition
		getActiveObject().getStatechartOf(this).addActiveTransition(this);
	}

	@Override
	public void cancel() {

		// cancel the scheduled event
		doCancel();

		// remove from currently active transition list
		getActiveObject().getStatechartOf(this).removeActiveTransition(this);

		// remove condition from the engine's predicate list
		getActiveObject().getEngine().unsubmitPredicate(this);
	}

	/**
	 * 
	 * <html>Test if its condition is still true<br>
	 * Test if the guard is true now<br>
	 * If both hold, deactivate the transition and execute its action<br>
	 * */
	@Override
	void execute() {
		// The condition is retested because it may have become false between scheduling and
		// execution.
		super.execute();

		ActiveObject act = getActiveObject();

		// test if condition of transition is true
		if (!act.testConditionOf(this)) {
			act.nothingChanged();
			return;
		}

		// condition is true, check the guard
		if (!act.testGuardOf(this)) {
			act.nothingChanged();
			return;
		}

		// remove it from the active transition list
		act.getStatechartOf(this).removeActiveTransition(this);

		// remove condition from the engine's predicate list
		act.getEngine().unsubmitPredicate(this);

		act.executeActionOf(this);
	}

	void onChange() {
		if (getActiveObject().testConditionOf(this)) {
			// An event is scheduled only when none is pending, so repeated changes never schedule
			// it twice. A false condition cancels the pending event.
			if (!isActive())
				scheduleIn(0);
		} else
			doCancel(); // turn OFF
	}

	@Override
	public void onDestroy() {
		// The statechart resets its own active list on destroy, so only the predicate registration
		// is removed here.
		super.onDestroy();
		// remove condition from the engine's predicate list
		getActiveObject().getEngine().unsubmitPredicate(this);
	}

}
