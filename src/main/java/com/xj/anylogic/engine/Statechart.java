package com.xj.anylogic.engine;

import com.xj.anylogic.engine.internal.Child;
import com.xj.anylogic.engine.internal.Messages;
import com.xj.anylogic.engine.internal.Utils;

import java.io.Serializable;
import java.util.LinkedList;

/**
 * Implements activation mechanism of a state machine. This class shouldn't be
 * used directly.
 * 
 * @see ActiveObject
 * @see Transition
 * @see TransitionMessage
 * @see TransitionRate
 * @see TransitionCondition
 */

public class Statechart implements Serializable, Child {
	private static final long serialVersionUID = -1292165324460661780L;

	/**
	 * Not serialized; restoreOwner sets it again after deserialization, and every method that
	 * reaches the owner needs it set first.
	 */
	private transient ActiveObject activeObject;

	// active state
	private short activeState;

	// active transitions
	protected Transition[] activeTransitions;
	protected int nActive = 0;
	
	// queue of messages
	private LinkedList<Object> queue;

	// simulation model time of timestamp of last message in queue
	private double queuetimestamp = Double.NEGATIVE_INFINITY;

	public String getName() {
		return activeObject.getNameOf(this);
	}

	/**
	 * Returns the hierarchical path name of the statechart, for example
	 * main.firm1.ui. Full name is a period-delimited string of all agent names
	 * from top-level agent to this statechart name. It can be used in
	 * simulation output for better traceability of the simulation.
	 */
	public String getFullName() {
		return getActiveObject().getFullName() + '.' + getName();
	}

	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder(getFullName());
		buf.append(Utils.LINE_SEPARATOR);

		// dump current state
		buf.append(Messages.Statechart_currentState_).append(
				getActiveObject().getNameOfState(getActiveSimpleState()))
				.append(Utils.LINE_SEPARATOR);

		// dump the list of active transitions
		buf.append(Messages.Statechart_activeTransitions).append(" [")
				.append(nActive).append("]:");
		for (int i = 0; i < nActive; i++) {
			buf.append(activeTransitions[i]).append(' ');
		}

		// if queue was created, dump messages it contains
		if (queue == null)
			return buf.toString();

		buf.append(Utils.LINE_SEPARATOR);
		buf.append(Messages.Statechart_messagesQueue).append(" [")
				.append(queue.size()).append("]:").append(Utils.LINE_SEPARATOR);

		int count = 0;
		for (Object message : queue) {
			buf.append(count++).append(": ").append(message)
					.append(Utils.LINE_SEPARATOR);
			// Only the first 10 queued messages are printed, followed by "...", so a long queue
			// cannot make the dump grow without bound.
			if (count == 10){
				buf.append("...").append(Utils.LINE_SEPARATOR); //$NON-NLS-1$
				break;
			}
				
		}

		return buf.toString();
	}

	public ActiveObject getActiveObject() {
		return activeObject;
	}

	public boolean receiveMessage(Object message) {
		// foreach active transition
		boolean res = false;
		// Every active message transition is offered the message, not just the first one that
		// matches. The result is true if at least one of them accepted it.
		for (int i = 0; i < nActive; i++) {
			Transition t = activeTransitions[i];
			if (t instanceof TransitionMessage
					&& ((TransitionMessage) t).onReceiveMessage(message))
				res = true;
		}
		return res;
	}
	
	public boolean receiveMessage(int msg) {
		// The int is tested as an Integer, and the action of the transition receives the int.
		boolean res = false;
		for (int i = 0; i < nActive; i++) {
			Transition t = activeTransitions[i];
			if (t instanceof TransitionMessage
					&& ((TransitionMessage) t).onReceiveMessage(msg))
				res = true;
		}
		return res;
	}

	public boolean isStateActive(short state) {

		if (state == activeState)
			return true;

		// A composite state is active when it contains the active simple state. That test is left
		// to the owner.
		return activeObject.stateContainsState(state, activeState);
	}

	public short getActiveSimpleState() {
		// composite states are not considered here
		return activeState;
	}

	public void fireEvent(Object event) {

		// The queue is created lazily, so toString and check treat null as "no messages ever
		// fired".
		if (queue == null)
			queue = new LinkedList<Object>();

		double time = getActiveObject().time();

		// remove old messages that have nobody to process them
		if (queuetimestamp < time)
			queue.clear();

		queue.addLast(event);
		queuetimestamp = time;

		check();
	}

	public Statechart(ActiveObject activeObject, short nTransitions) {
		this.activeObject = activeObject;

		activeTransitions = new Transition[nTransitions];
	}

	public void start() {
		activeObject.executeActionOf(this);
	}

	// XJAL method
	public void setActiveState_xjal(short activeState) {
		this.activeState = activeState;
	}

	void addActiveTransition(Transition transition) {
		// There is no bounds check. More transitions active at once than the nTransitions given to
		// the constructor throws ArrayIndexOutOfBoundsException.
		activeTransitions[nActive++] = transition;

		// A transition that has just become active may accept a message already waiting in the
		// queue.
		check();
	}

	void removeActiveTransition(Transition transition) {
		for (int i = 0; i < nActive; i++) {
			if (activeTransitions[i] == transition) {
				// Later entries are shifted left, so the remaining transitions keep their order.
				for (; i < nActive - 1; i++)
					activeTransitions[i] = activeTransitions[i + 1];
				nActive--;
				return;
			}
		}
		throw new RuntimeException(
				"INTERNAL ERROR: a statechart transition being deactivated is not active");//$NON-NLS-1$
	}

	// XJAL method
	public void onChange() {

		// foreach active transition
		for (int i = 0; i < nActive; i++) {
			Transition t = activeTransitions[i];
			if (t instanceof TransitionRate)
				((TransitionRate) t).onChange();
			else if (t instanceof TransitionCondition)
				((TransitionCondition) t).onChange();
		}
	}

	public void onDestroy() {
		// on destroy, deactivate all active transitions
		for (int i = 0; i < nActive; i++) {
			activeTransitions[i].onDestroy();
		}
		nActive = 0;
	}

	/**
	 * Queued messages are offered in arrival order. The first one accepted is consumed together
	 * with every message before it. For example, with queue [a, b, c] where b is accepted, i = 1,
	 * so a and b are removed and c stays.
	 */
	private void check() {

		if (queue == null)
			return;

		if (getActiveObject().time() > queuetimestamp) {
			// messages are from an earlier time, discard them
			queue.clear();
			return;
		}

		int i = 0;
		for (Object msg : queue) {
			if (receiveMessage(msg))
				break;
			else
				i++;
		}

		// If no message was accepted, i equals the size and the queue is left unchanged.
		if (i < queue.size())
			// remove the message that triggered a transition and all before it
			for (int j = 0; j <= i; j++)
				queue.removeFirst();
	}

	@Override
	public void restoreOwner(Object owner) {
		if(owner instanceof ActiveObject)
			activeObject=(ActiveObject)owner;
	}
}
