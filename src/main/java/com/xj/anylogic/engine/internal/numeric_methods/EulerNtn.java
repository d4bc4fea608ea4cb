/*
 * Integrates y' = f(t, y) from Time to out_time with fixed-step explicit Euler. When the system is
 * a DAE, each step is preceded by a Newton solve of the algebraic part. SOLVE repeats
 * StepEvaluation, which chooses the step, and DoStep, which gets derivatives in RY from the
 * integration manager and advances y and Time. When iout is 1, SOLOUT runs after each step. Any
 * nonzero code ends the loop and is returned; ErrorToString turns codes into text.
 */
package com.xj.anylogic.engine.internal.numeric_methods;

import com.xj.anylogic.engine.ActiveObjectIntegrationManager;

/**
 *   The class for solution of DAE with Euler method 
 */

public class EulerNtn extends NumMethod {
	/**
	 * Cleared by StepEvaluation when it chooses the final, shortened step.
	 */
	private boolean Continue = false;
	private double H0 = 0;
	private int NY  = 0;

	protected boolean isDAE = true;
	protected Newton_NAE Newton = null;

	private double[] RY = null;
	private double[] RX = null;

	public int NFCN = 0;
	public int NSTEP = 0;
	public int NACCPT = 0;
	public int NREJCT = 0;
	protected String ExpStr="";

	public EulerNtn (ActiveObjectIntegrationManager iMng, int NDim, int NParm, double h0) {
		super(iMng, NDim, NParm);
		NY = NDim;
		H0 = h0;
		if (NDim>0) RY = new double[NDim];
		if (NParm>0) {
			RX = new double[NParm];
			// isDAE still holds its initializer value true here, so the Newton solver is built
			// whenever NParm is positive; a subclass may reset both afterwards.
			if (isDAE)
				Newton = new Newton_NAE_F(iMng, NDim, NParm);
		}
	}

	public int SOLVE
	(double t, double out_time, double[] y, 
		double[] dy, int itol, int iout, double rtol, double atol) {
		double h = 0;
		int res = 0;
		if (NY<=0) return -1;  // Empty ODE system

		Time = t;
		Continue = true;
		try {
			while (Continue) {
				h=StepEvaluation(out_time);
				res=DoStep(h,y,dy,rtol,atol);
				if (res!=0)
					break;		
				else {
					if (iout==1)
						res=integratorManager.SOLOUT(Time,y,dy);
					if (res!=0)
						break;
				}
			}
		}
		catch (Exception e) { // Unexpected Exception
			if (e instanceof FormulaEvaluationException)
				throw ((FormulaEvaluationException)e).getCause();
			// Kept so that ErrorToString(-8) can report it.
			ExpStr="EXCEPTION:  "+e.toString();
			return -8;
		}
		return res;
	}

	private double StepEvaluation(double out_time) {
		double h;
		// Example: with Time 0.9, H0 0.3 and out_time 1, 1 < 1.2, so h becomes 0.1 and the loop
		// stops after this step.
		if (out_time>=Time+H0)
			h=H0;
		else { 	
			// Change last step
			h=out_time-Time;
			Continue=false;
		}
		return h;
	}

	private int DoStep (double h, double[] y,  double[]  dy, double rtol, double atol) {
		int IT=0,IA=0;
		// The algebraic solve uses tolerances ten times tighter than the caller's.
		double rtolNewton=rtol*0.1;
		double atolNewton=atol*0.1;
		if (isDAE&&Newton!=null) {  // DAE-solver
			int retCode=Newton.SOLVE(Time,Time,y,dy,1,0,rtolNewton,atolNewton);
			if (retCode!=0) return retCode;
		}
		int retCode=integratorManager.FEX(Time, y, dy, RY, RX);
		if (retCode!=0) return retCode;
		for (int i=0;i<NY;i++)	y[i]=y[i]+h*RY[i];  // Euler step;
		// Counts one derivative evaluation per accepted step.
		NFCN++;
		Time=Time+h;
		return retCode;
	}

	public void setH0(double h0){
		H0=h0;
	}
	public String MethodTitle(){
		String res="EulerNtn";
		if (isDAE&&Newton!=null) // DAE-solver
			res+="_plus_"+Newton.MethodTitle();
		return res;
	}

	public String ErrorToString(int errorcode) {
		String res;
		switch (errorcode) {
		case 0: // Successful completion 
			res="COMPUTATION SUCCESSFUL";
			break;
		case 1: // Successful completion : Interrupted by the user
			res="COMPUTATION SUCCESSFUL, INTERRUPTED by SOLOUT";
			break;	
		case -1: // Input is not consistent 
			res="Input is not consistent";
			break;
		case -8:  // Exception during method's run/Error in expression
			res =ExpStr;
			break;
		case 22: // Error in DAE
			res="Error in equations";
			break;
		case 23:  // Error in expression
			res="Error in formulas";
			break;
		case 25: // Error in conditional expression
			res="Error in predicates";
			break;
		default:
			res="IER = "+errorcode+":  Internal error";
		}
		return res;
	}


}
