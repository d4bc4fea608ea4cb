package com.xj.anylogic.engine.internal.numeric_methods;

import Jama.Matrix;
import Jama.SingularValueDecomposition;

/** Class Lsqp calculates a polynomial that will fit a set of data points
*   to the polynomial specified by the user in a least-square sense.
*/

public class LSQP {
private int N;
private int NP;
private double[] X=null;
private double[] FX=null;
private double[][] A=null;
private double[] koeff=null;
private double[][] AFX=null;
private double[][] Akoeff=null;

public LSQP (int Order, double[] XX, double[] FF) {
 N=XX.length;
 NP=Order;
 // Needs more samples than coefficients for an overdetermined fit.
 if (N<=NP) throw new IllegalArgumentException ("Order of the polinomial is too high");
 X=new double[N];
 FX=new double[N];
 A=new double[N][NP+1];
 // The input arrays are used by reference; later changes to them affect the fit.
 X=XX;
 FX=FF;
 check(X);
 for (int i=0;i<N;i++) A[i][0]=1.0;
 // Vandermonde rows: A[i][j] = X[i]^j, e.g. X=2, NP=2 gives 1, 2, 4.
 for (int i=0;i<N;i++) for (int j=1; j<=NP; j++) A[i][j]=A[i][j-1]*X[i];

 }
private void check(double[] xx) {
 for (int i=1;i<N;i++) if (xx[i-1]>=xx[i]) throw new IllegalArgumentException 
     ("Data samples must be in the increasing order");
 }
/** Method Solve finds an overdetermined system of linear equations and
*   finds an approximate solution (p(x), which is a p degree polynomial)
*   that will minimize the sum of the squares of the distances between the  
*   computed solution to an overdetermined system of linear Equations and 
*   the true solution.   There must be more equations than unknowns to work 
*   with an overdetermined system (Degree of the polynomial should be less 
*   than N).
*/
public double[] solve (int NDegree) {
  int Desired_Rank=0;
 
  double tolerance=0.0;
  Matrix B=new Matrix(A);

/* Set up least squares equation Akoeff=AFX and solve */

  
  AFX=new double[N][1];
  Akoeff=new double[NDegree+1][1];
  koeff=new double[NDegree+1];
  for (int i=0;i<N;i++) AFX[i][0]=FX[i];
  Matrix BFX=new Matrix(AFX);
      
  SingularValueDecomposition SVD=new SingularValueDecomposition(B); 
       
/* Compute 1/Sigma(i) */
  Matrix Sigma_inv=new Matrix(NDegree+1,NDegree+1);
  for (int i=0;i<=NDegree;i++) {
    double S_K=SVD.getS().get(i,i); 
    // A zero singular value means the columns are dependent, e.g. duplicate x values, so no unique
    // fit exists.
    if (S_K==0.0) throw new IllegalArgumentException 
      ("The matrix of normal system is singular.");
    Sigma_inv.set(i,i,1/S_K);
    }     

/* Compute pseudo inverse */
   Matrix AatA_INV=new Matrix(NDegree+1,1);
   // Pseudo inverse solution: coefficients = V * Sigma^-1 * U^T * f.
   AatA_INV=SVD.getV().times(Sigma_inv.times(SVD.getU().transpose().times(BFX)));
   Akoeff=AatA_INV.getArray();
 
  for (int i=0;i<=NDegree;i++) koeff[i]=Akoeff[i][0];

  return koeff;
  }

/** Method get evaluates the fitted polynomial at x.  */

public double get (double x) {
int I;
double res;
if (NP!=0) {
	res = koeff[NP]*x+koeff[NP-1];
	for( I = 2;I<=NP;I++) res=res*x+koeff[NP-I]; 
	}
	else {
	res= koeff[0];
	}
return res;
}

}
