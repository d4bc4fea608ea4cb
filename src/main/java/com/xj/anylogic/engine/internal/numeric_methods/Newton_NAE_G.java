/*
 * Full Newton: SOLVE rebuilds the Jacobian at the start of every solve and after every iteration,
 * and keeps the inherited "Classic_Newton" title.
 */
package com.xj.anylogic.engine.internal.numeric_methods;

import com.xj.anylogic.engine.ActiveObjectIntegrationManager;

public class Newton_NAE_G extends Newton_NAE {
  public Newton_NAE_G(ActiveObjectIntegrationManager fs, int ny, int nx) {
    super(fs, ny, nx);
  }
  
  public int SOLVE(double x, double xend, double y[], double z[], int iflag, int ISOLOUT, double rtolX, double atolX ) {
    ipr = 0;
    inorm = 1;
    nJc = 1;
    
    return SOLVE_COMMON( x,  xend, y, z, iflag,  ISOLOUT,  rtolX,  atolX );
    
  }
}
