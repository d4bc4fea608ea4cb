package com.xj.anylogic.engine;

import com.xj.anylogic.engine.internal.Child;

/**
 * Abstract superclass for all transition classes
 * TransitionCondition, TransitionRate and TransitionMessage
 *
 * @see ActiveObject
 * @see Statechart
 * @see TransitionMessage
 * @see TransitionRate
 * @see TransitionCondition
 */

abstract public class Transition extends EventOriginator implements Child{
  
  private static final long serialVersionUID = 7359322031370285332L;
  
  /**
   * Each subclass must cancel its scheduled event and leave the statechart's active list.
   */
  @Override
  abstract public void cancel();
  
  protected Transition(ActiveObject activeObject) {
      super(activeObject);
  }

  @Override
  public void restoreOwner(Object owner) {
	  // This runs after deserialization. Any other owner type leaves the active object unchanged.
	  if(owner instanceof ActiveObject)
		  this.setActiveObject((ActiveObject)owner);
  }

  
}
