package com.xj.anylogic.engine.internal.numeric_methods;

import com.xj.anylogic.engine.ActiveObjectIntegrationManager;

/**
 *   The class for solution of DAE with the explicit Runge-Kutta method of Dormand and Prince
 *   (order 5 with an embedded order 4 error estimate, adaptive step size); the algebraic part is
 *   solved by Newton at each stage
 */

public class DprNtn extends NumMethod {
	// Dormand-Prince coefficients
	private static final double C2 = 1.0 / 5, C3 = 3.0 / 10, C4 = 4.0 / 5, C5 = 8.0 / 9;
	/**
	 * These are the stage rows of the Dormand-Prince tableau; each row sums to its C, e.g. 3/40 +
	 * 9/40 = 3/10. The zero weights A72 and E2 are left out.
	 */
	private static final double A21 = 1.0 / 5;
	private static final double A31 = 3.0 / 40, A32 = 9.0 / 40;
	private static final double A41 = 44.0 / 45, A42 = -56.0 / 15, A43 = 32.0 / 9;
	private static final double A51 = 19372.0 / 6561, A52 = -25360.0 / 2187, A53 = 64448.0 / 6561, A54 = -212.0 / 729;
	private static final double A61 = 9017.0 / 3168, A62 = -355.0 / 33, A63 = 46732.0 / 5247, A64 = 49.0 / 176, A65 = -5103.0 / 18656;
	private static final double A71 = 35.0 / 384, A73 = 500.0 / 1113, A74 = 125.0 / 192, A75 = -2187.0 / 6784, A76 = 11.0 / 84;
	// differences between the order 5 and the order 4 weights
	private static final double E1 = 71.0 / 57600, E3 = -71.0 / 16695, E4 = 71.0 / 1920, E5 = -17253.0 / 339200, E6 = 22.0 / 525, E7 = -1.0 / 40;

	/**
	 * The step limit applies to one call of SOLVE, since NSTEP restarts at 0 every call.
	 */
	protected int NMAX = 100000;
	private int NY = 0;

	/**
	 * Present only when there are algebraic unknowns (NParm > 0). Every derivative evaluation then
	 * solves them first.
	 */
	protected Newton_NAE Newton = null;

	/**
	 * Sized NDim, and left null for an empty system, which SOLVE refuses before any use. YS holds
	 * each stage's argument, then the error estimate.
	 */
	private double[] K1, K2, K3, K4, K5, K6, K7, YS, Y5;
	private double[] RX = null;
	/**
	 * The step size that the last step proposed; the next call starts from it.
	 */
	private double H = 0;
	private boolean newtonStarted;
	private double rtolNewton, atolNewton;

	/**
	 * NFCN, NACCPT and NREJCT are never reset here; they add up over all calls.
	 */
	public int NFCN = 0;
	public int NSTEP = 0;
	public int NACCPT = 0;
	public int NREJCT = 0;
	protected String ExpStr="";

	public DprNtn (ActiveObjectIntegrationManager iMng, int NDim, int NParm) {
		super(iMng, NDim, NParm);
		NY = NDim;
		if (NDim>0) {
			K1 = new double[NDim]; K2 = new double[NDim]; K3 = new double[NDim]; K4 = new double[NDim];
			K5 = new double[NDim]; K6 = new double[NDim]; K7 = new double[NDim];
			YS = new double[NDim]; Y5 = new double[NDim];
		}
		if (NParm>0) {
			RX = new double[NParm];
			Newton = new Newton_NAE_F(iMng, NDim, NParm);
		}
	}

	/**
	 * Integrates from t to out_time. Returns 0 on success, 1 when SOLOUT asked to stop, -1 for an
	 * empty system, -2 when this call needed more than NMAX steps, -3 when the step size became too
	 * small, nonzero codes of the formulas, -8 for a failure of the Newton solver (with its text)
	 * or an unexpected exception; see ErrorToString.
	 */
	public int SOLVE
	(double t, double out_time, double[] y,
		double[] z, int itol, int iout, double rtol, double atol) {
		if (NY<=0) return nmInputError;  // Empty ODE system

		Time = t;
		// Newton runs ten times tighter than the integration tolerances.
		rtolNewton = rtol*0.1;
		atolNewton = atol*0.1;
		// In each call the first Newton solve starts from scratch, and later ones continue from
		// the last solution.
		newtonStarted = false;
		NSTEP = 0;
		try {
			// This is the derivative at the start. After that, each accepted step supplies K1.
			int res = F(Time, y, z, K1);
			if (res!=0) return res;
			double span = out_time-Time;
			// With no saved step size, or one larger than the span, the first step tries the whole
			// span.
			if (H<=0 || H>span) H = span;
			// The loop ends when the remaining span is within DeltaT relative to |Time| (absolute
			// below 1), so rounding can't force a tiny last step.
			while (out_time-Time > DeltaT*Math.max(1.0, Math.abs(Time))) {
				if (++NSTEP > NMAX) return nmNMAXExceeded;
				// The last step is clipped so that it lands on out_time.
				double h = Math.min(H, out_time-Time);
				res = DoStep(h, y, z, rtol, atol);
				if (res!=0) return res;
				double err = ErrorNorm(y, rtol, atol);
				// The step size follows the error estimate of order 5, kept within [0.2, 5] times.
				double fac = err==0 ? 5 : Math.max(0.2, Math.min(5, 0.9*Math.pow(err, -0.2)));
				// An error of 0.5 gives fac = 0.9 * 0.5^(-0.2), about 1.03; an error of 32 gives
				// 0.45; an error of 0 gives the cap of 5.
				if (err<=1) {
					NACCPT++;
					Time += h;
					System.arraycopy(Y5, 0, y, 0, NY);
					// First same as last: the last stage is the derivative at the new point.
					double[] k = K1; K1 = K7; K7 = k;
					H = h*fac;
					// A negative SOLOUT result stops at the accepted point, with y already
					// updated.
					if (iout==1 && integratorManager.SOLOUT(Time, y, z)<0)
						return nmPredicatesTrue;
				} else {
					NREJCT++;
					// A rejected step never grows, and Time and y stay at the start of the step.
					H = h*Math.min(1, fac);
					if (H < DeltaMin()*Math.max(1.0, Math.abs(Time))) return nmSmallStep;
					// The algebraic state must belong to the start of the step again.
					res = F(Time, y, z, K1);
					if (res!=0) return res;
				}
			}
		}
		catch (Exception e) { // Unexpected Exception
			// The model formula's own exception leaves the solver unwrapped. Any other exception
			// becomes nmUnnamedError, with its text kept in ExpStr.
			if (e instanceof FormulaEvaluationException)
				throw ((FormulaEvaluationException)e).getCause();
			ExpStr="EXCEPTION:  "+e.toString();
			return nmUnnamedError;
		}
		return nmSuccess;
	}

	/**
	 * Evaluates the derivatives at (t, y): first solves the algebraic unknowns z there.
	 */
	private int F(double t, double[] y, double[] z, double[] dy) {
		if (Newton!=null) {  // DAE-solver
			// z is solved in place at time t for this y. On failure, Newton's text is kept in
			// ExpStr.
			int retCode=Newton.SOLVE(t,t,y,z,newtonStarted ? Continuation : Beginning,0,rtolNewton,atolNewton);
			if (retCode!=0) {
				ExpStr = Newton.ErrorToString(retCode);
				return nmUnnamedError;
			}
			newtonStarted = true;
		}
		NFCN++;
		// RX is null when there are no algebraic unknowns.
		return integratorManager.FEX(t, y, z, dy, RX);
	}

	/**
	 * Computes the stages of one step of size h from (Time, y); the order 5 result goes to Y5 and
	 * its derivative to K7.
	 */
	private int DoStep(double h, double[] y, double[] z, double rtol, double atol) {
		int res;
		// Each call of F solves z again at its stage, so after DoStep, z belongs to (Time + h,
		// Y5). Stages 6 and 7 both sit at Time + h.
		for (int i=0;i<NY;i++) YS[i]=y[i]+h*A21*K1[i];
		if ((res=F(Time+C2*h, YS, z, K2))!=0) return res;
		for (int i=0;i<NY;i++) YS[i]=y[i]+h*(A31*K1[i]+A32*K2[i]);
		if ((res=F(Time+C3*h, YS, z, K3))!=0) return res;
		for (int i=0;i<NY;i++) YS[i]=y[i]+h*(A41*K1[i]+A42*K2[i]+A43*K3[i]);
		if ((res=F(Time+C4*h, YS, z, K4))!=0) return res;
		for (int i=0;i<NY;i++) YS[i]=y[i]+h*(A51*K1[i]+A52*K2[i]+A53*K3[i]+A54*K4[i]);
		if ((res=F(Time+C5*h, YS, z, K5))!=0) return res;
		for (int i=0;i<NY;i++) YS[i]=y[i]+h*(A61*K1[i]+A62*K2[i]+A63*K3[i]+A64*K4[i]+A65*K5[i]);
		if ((res=F(Time+h, YS, z, K6))!=0) return res;
		for (int i=0;i<NY;i++) Y5[i]=y[i]+h*(A71*K1[i]+A73*K3[i]+A74*K4[i]+A75*K5[i]+A76*K6[i]);
		// K7 is the derivative at the order 5 result. It feeds the error estimate and, if the step
		// is accepted, becomes the next K1.
		if ((res=F(Time+h, Y5, z, K7))!=0) return res;
		// The error estimate goes to YS.
		for (int i=0;i<NY;i++) YS[i]=h*(E1*K1[i]+E3*K3[i]+E4*K4[i]+E5*K5[i]+E6*K6[i]+E7*K7[i]);
		return nmSuccess;
	}

	/**
	 * Returns the root mean square of the error estimate scaled by the tolerances; a step is
	 * accepted when it is at most 1.
	 */
	private double ErrorNorm(double[] y, double rtol, double atol) {
		double sum = 0;
		for (int i=0;i<NY;i++) {
			// Each component is scaled by the larger of its old and new magnitude. With atol 1e-6,
			// rtol 1e-3 and |y| = 2, sk is 0.002001. NY > 0 here because SOLVE refuses an empty
			// system.
			double sk = atol+rtol*Math.max(Math.abs(y[i]), Math.abs(Y5[i]));
			sum += (YS[i]/sk)*(YS[i]/sk);
		}
		return Math.sqrt(sum/NY);
	}

	public String MethodTitle(){
		String res="DprNtn";
		if (Newton!=null) // DAE-solver
			res+="_plus_"+Newton.MethodTitle();
		return res;
	}

	public String ErrorToString(int errorcode) {
		String res;
		switch (errorcode) {
		case nmSuccess: // Successful completion
			res="COMPUTATION SUCCESSFUL";
			break;
		case nmPredicatesTrue: // Successful completion : Interrupted by the user
			res="COMPUTATION SUCCESSFUL, INTERRUPTED by SOLOUT";
			break;
		case nmInputError: // Input is not consistent
			res="Input is not consistent";
			break;
		case nmNMAXExceeded:
			res="The number of steps is greater than NMAX = "+NMAX;
			break;
		case nmSmallStep:
			res="The step size becomes too small";
			break;
		case nmUnnamedError:  // Exception during method's run/Error in expression
			res =ExpStr;
			break;
		case nmEquationError: // Error in DAE
			res="Error in equations";
			break;
		case nmFormulaError:  // Error in expression
			res="Error in formulas";
			break;
		case nmPredicatesError: // Error in conditional expression
			res="Error in predicates";
			break;
		default:
			// The codes not known here belong to the Newton solver, when there is one.
			res = Newton!=null ? Newton.ErrorToString(errorcode) : "IER = "+errorcode+":  Internal error";
		}
		return res;
	}
}
