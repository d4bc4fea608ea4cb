/*
 * Modified Newton: SOLVE rebuilds the Jacobian at the start of each solve, then reuses its factors
 * for five iterations between rebuilds, using fewer residual evaluations.
 */
package com.xj.anylogic.engine.internal.numeric_methods;

import com.xj.anylogic.engine.ActiveObjectIntegrationManager;

public class Newton_NAE_M extends Newton_NAE {
  public Newton_NAE_M(ActiveObjectIntegrationManager fs, int ny, int nx) {
    super(fs, ny, nx);
  }
  
  public int SOLVE(double x, double xend, double y[], double z[], int iflag, int ISOLOUT, double rtolX, double atolX ) {
    ipr = 0;
    inorm = 1;
    nJc = 5;
    
    return SOLVE_COMMON( x,  xend, y, z, iflag,  ISOLOUT,  rtolX,  atolX );
    
  }
  
  @Override
public String MethodTitle()      {		return "Modified_Newton"; 				}
}
