/*
 * Runs a statechart transition that fires after an exponentially distributed delay drawn from a
 * rate the active object evaluates. While it is active it stays registered with its statechart,
 * and onChange reschedules it whenever the rate differs. When it fires, the guard decides between
 * running the action and reporting that nothing changed.
 */
package com.xj.anylogic.engine;

public class TransitionRate extends Transition {
    private static final long serialVersionUID = 5829160005564839859L;

    private double rate = 0;

    public String getName() {
        return getActiveObject().getNameOf(this);
    }

    public TransitionRate(ActiveObject ao) {
        super(ao);
    }

    /**
     * A rate of zero or less schedules nothing, so the transition stays registered but idle until
     * onChange sees a positive rate.
     */
    public void start() {
        getActiveObject().getStatechartOf(this).addActiveTransition(this);
        rate = getActiveObject().evaluateRateOf(this);
        if (rate > 0) {
            scheduleIn(getActiveObject().exponential(rate));
        }
    }

    public void cancel() {
        doCancel();
        getActiveObject().getStatechartOf(this).removeActiveTransition(this);
    }

    void execute() {
        super.execute();
        if (!getActiveObject().testGuardOf(this)) {
            getActiveObject().nothingChanged();
            return;
        }
        getActiveObject().getStatechartOf(this).removeActiveTransition(this);
        getActiveObject().executeActionOf(this);
    }

    void onChange() {
        double newRate = getActiveObject().evaluateRateOf(this);
        if (newRate == rate) {
            return;
        } else if (newRate <= 0) {
            // The rate becomes 0 or less, so a later return to the old rate is rescheduled.
            doCancel();
            rate = 0;
        } else {
            doCancel();
            rate = newRate;
            scheduleIn(getActiveObject().exponential(rate));
        }
    }
}
