/*
 * Newton variant that keeps the factored Jacobian between calls. It rebuilds the factors every 10
 * iterations, or when a solve starts with Beginning.
 */
package com.xj.anylogic.engine.internal.numeric_methods;

import com.xj.anylogic.engine.ActiveObjectIntegrationManager;

public class Newton_NAE_F extends Newton_NAE {
  public Newton_NAE_F(ActiveObjectIntegrationManager fs, int ny, int nx) {
    super(fs, ny, nx);
  }
  
  public int SOLVE(double x, double xend, double y[], double z[], int iflag, int ISOLOUT, double rtolX, double atolX ) {
    if(iflag == Beginning) ipr = 0;
    else
          ipr = 1;
    inorm = 1;
    nJc = 10;
    
    return SOLVE_COMMON( x,  xend, y, z, iflag,  ISOLOUT,  rtolX,  atolX );
  }
  
  @Override
public String MethodTitle()      {		return "Fast_Newton"; 				}
  
}
