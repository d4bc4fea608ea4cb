/*
 * Base for the solvers. It holds the integration manager whose FEX and SOLOUT the subclasses call,
 * the current Time, and the shared status codes. Zero means success, negative codes are solver
 * failures, 22, 23 and 25 report equation, formula and predicate errors, and 1 is informational.
 */
package com.xj.anylogic.engine.internal.numeric_methods;

import com.xj.anylogic.engine.ActiveObjectIntegrationManager;

public abstract class NumMethod
{
  public double    Time                = 0;
  public final static double DeltaT    = FloatChar.EPS;
  /**
   * Values for SOLVE's iflag argument.
   */
  public final static int     Beginning   = 1;
  public final static int     Continuation = 0;
  public final static int  nmPredicatesError = 25;
  public final static int  nmFormulaError = 23;
  public final static int  nmEquationError = 22;
  public final static int  nmPredicatesTrue = 1;
  public final static int  nmSuccess = 0;
  public final static int  nmInputError = -1;
  public final static int  nmNMAXExceeded = -2;
  public final static int  nmSmallStep = -3;
  public final static int  nmStiffProblem = -4;
  public final static int  nmSingularMatrix = -5;
  public final static int  nmSlowConvergence = -6;
  public final static int  nmHighTolerance = -7;
  public final static int  nmUnnamedError = -8;

  public static double DeltaMin() {
    double delta = 1e-6;
    return FloatChar.EPS;
  }
  
  protected ActiveObjectIntegrationManager integratorManager = null;
  
  /**
   * Only the manager is kept; subclasses use ny and nx to size their own buffers.
   */
  public NumMethod(ActiveObjectIntegrationManager fs,int ny,int nx)      
  {
    integratorManager = fs;
  }
  
  /**
   * Does nothing and returns nmSuccess; the Newton subclasses and RK4 override it.
   */
  public int       SOLVE			(double x, double xend,  double[] y, double[] Equat, int iflag, int ISOLOUT, double rtolX, double atolX) {  return 0; };
  
  public abstract String  MethodTitle				();
  
  public abstract String	ErrorToString		(int Error);

}
