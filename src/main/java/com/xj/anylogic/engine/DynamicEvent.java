package com.xj.anylogic.engine;

/**
 * Dynamic event of an active object. It is scheduled when created and stays registered
 * in its active object's dynamic events list until it is executed or {@link DynamicEvent#reset() reset}.
 *
 */
public class DynamicEvent extends EventOriginator{
	
	private static final long serialVersionUID = 9009157400532931438L;

	@Override
    public String getName() {
        return getClass().getSimpleName();
    }

    /**
     * Reset this dynamic event. Event is canceled and removed from its active object's dynamic events list.
     */
    public void reset(){
        // Cancel first, then leave the active object's list, so a reset event is neither pending
        // nor tracked.
        doCancel();
        getActiveObject().unregisterDynamicEvent(this);
    }

	/**
	 * Creates and schedule a dynamic event belonging to the given active object 'dt' time units from now.
	 * @param ctx active object to which calling dynamic event belongs
	 * @param dt time until the event executed
	 */
	public DynamicEvent(ActiveObject ctx, double dt) {
        super(ctx);
        scheduleIn(dt);
        // The event is registered only when scheduling left it active, so the list holds only
        // pending events.
        if (isActive()){
            getActiveObject().registerDynamicEvent(this);
        }
	}

    @Override
    public void execute() {
        super.execute();
        // Runs after the event body, so an executed event no longer stays in its active object's
        // list.
        getActiveObject().unregisterDynamicEvent(this);
    }
}
