/*
 * Runs a statechart transition that fires once a timeout evaluated by the active object has
 * elapsed, and keeps it registered with its statechart while it is active.
 */
package com.xj.anylogic.engine;

public class TransitionTimeout extends Transition {
    private static final long serialVersionUID = -2672373213490006699L;

    public String getName() {
        return getActiveObject().getNameOf(this);
    }

    public TransitionTimeout(ActiveObject ao) {
        super(ao);
    }

    public void start() {
        scheduleIn(getActiveObject().evaluateTimeoutOf(this));
        getActiveObject().getStatechartOf(this).addActiveTransition(this);
    }

    public void cancel() {
        doCancel();
        getActiveObject().getStatechartOf(this).removeActiveTransition(this);
    }

    void execute() {
        super.execute();
        // A failed guard leaves the transition registered and only reports that nothing changed;
        // otherwise the transition is unregistered before its action runs.
        if (!getActiveObject().testGuardOf(this)) {
            getActiveObject().nothingChanged();
            return;
        }
        getActiveObject().getStatechartOf(this).removeActiveTransition(this);
        getActiveObject().executeActionOf(this);
    }
}
