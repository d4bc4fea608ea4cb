package com.xj.anylogic.start;

import com.xj.anylogic.engine.ActiveObject;
import com.xj.anylogic.engine.ActiveObjectCollection;
import com.xj.anylogic.engine.Engine;

/**
 * The root active object of the start model.
 */
public class Main extends ActiveObject {

	private static final long serialVersionUID = 1L;

	/** The number that the experiment sets up */
	public int size;

	public Main(Engine engine, ActiveObject owner, ActiveObjectCollection<?> collection) {
		super(engine, owner, collection);
	}
}
