/*
 * Sign helpers that return doubles.
 */
package com.xj.anylogic.engine.internal.numeric_methods;

/**
* Additional math methods
*/

public class Mathadd { 
  
    /**
     * Both zero and NaN give 0.0.
     */
    public static double sign (double a) {
      if (a>0) return 1.0;
      if (a<0) return -1.0;
      return 0.0;
      }
	       
      
    /**
     * Gives a's magnitude with b's sign; sign(-3, 0) is 3.
     */
    public static double sign (double a,double b) {
      if (b>=0) return Math.abs(a);
      return -Math.abs(a);
      }
	       
}
