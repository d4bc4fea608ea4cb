package com.xj.anylogic.engine.internal.numeric_methods;

import com.xj.anylogic.engine.ActiveObjectIntegrationManager;

/**
 *   The class for solution of DAE with Euler Explicit  method 
 */

public class EulerExp extends EulerNtn {
	public EulerExp (ActiveObjectIntegrationManager iMng, int NDim, int NParm, double h0) {
		super (iMng, NDim, NParm, h0);
		// Set after the parent constructor, which has already built a Newton solver when NParm >
		// 0; nulling it here disables the algebraic solve.
		isDAE = false;
		Newton = null;
}
}
