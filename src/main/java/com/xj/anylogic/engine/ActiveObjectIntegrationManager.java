package com.xj.anylogic.engine;

import com.xj.anylogic.engine.internal.numeric_methods.DprNtn;
import com.xj.anylogic.engine.internal.numeric_methods.EulerExp;
import com.xj.anylogic.engine.internal.numeric_methods.EulerNtn;
import com.xj.anylogic.engine.internal.numeric_methods.FormulaEvaluationException;
import com.xj.anylogic.engine.internal.numeric_methods.Newton_NAE_F;
import com.xj.anylogic.engine.internal.numeric_methods.Newton_NAE_G;
import com.xj.anylogic.engine.internal.numeric_methods.Newton_NAE_M;
import com.xj.anylogic.engine.internal.numeric_methods.NumMethod;
import com.xj.anylogic.engine.internal.numeric_methods.RK4;

import java.util.HashMap;
import java.util.Map;

public class ActiveObjectIntegrationManager
{
    private int mathDiffEqCount = 0;
    private int mathAlgEqCount = 0;
    private double time = -1;
    // absolute precision
    private double ATOL = 1e-06;
    // relative precision
    private double RTOL = 1e-06;
    private double TTOL = 1e-03;
    private double HTOL = 1e-03;
    private double[] Y = null; // differential state if dim != 0
    private double[] Y0 = null; // copy of the Y before doing the step
    private double[] X = null; // algebraic state if dim != 0
    private double[] X0 = null;
    public int ISTART = 1;
    private int IOUT = 1;
    private ActiveObject activeObject;
    private boolean initialConditionsSolving;

    private Map<Integer, NumMethod> solvers = new HashMap<Integer, NumMethod>();
    private NumMethod solver = null;
    private int solverType = -1;

    /**
     * Picks the engine setting by equation mix: ODE only, NAE only, DAE for both, or no solver at
     * all. Solvers are cached per type, so switching back reuses an earlier instance.
     */
    private void ensureSolver(Engine engine)
    {
        int solverType;
        if (mathDiffEqCount > 0 && mathAlgEqCount == 0)
            solverType = engine.getSolverODE();
        else if (mathDiffEqCount == 0 && mathAlgEqCount > 0)
            solverType = engine.getSolverNAE();
        else if (mathDiffEqCount == 0 && mathAlgEqCount == 0)
            solverType = -1;
        else
            solverType = engine.getSolverDAE();

        if (solverType >= 0)
        {
            if (solverType != this.solverType)
            {
                NumMethod cachedSolver = solvers.get(solverType);
                if (cachedSolver == null)
                {
                    cachedSolver = createSolver(solverType);
                    solvers.put(solverType, cachedSolver);
                }
                this.solver = cachedSolver;
                this.solverType = solverType;
            }
        }
        else
        {
            this.solver = null;
            this.solverType = -1;
        }
    }

    /**
     * Codes 0-1 are ODE methods, 50-52 NAE methods and 100-101 DAE methods. Any other code yields
     * null, which doStep handles as "no solver".
     */
    private NumMethod createSolver(int solverType)
    {
        switch (solverType)
        {
        case 0:
            return new EulerExp(this, mathDiffEqCount, mathAlgEqCount, getHTOL());
        case 1:
            return new RK4(this, mathDiffEqCount, mathAlgEqCount, getHTOL());
        case 50:
            return new Newton_NAE_M(this, mathDiffEqCount, mathAlgEqCount);
        case 51:
            return new Newton_NAE_F(this, mathDiffEqCount, mathAlgEqCount);
        case 52:
            return new Newton_NAE_G(this, mathDiffEqCount, mathAlgEqCount);
        case 100:
            return new DprNtn(this, mathDiffEqCount, mathAlgEqCount);
        case 101:
            return new EulerNtn(this, mathDiffEqCount, mathAlgEqCount, getHTOL());
        default:
            return null;
        }
    }

    /**
     * The state arrays are created only for nonzero counts, so Y/Y0 or X/X0 stay null when their
     * count is 0. The solverType argument is ignored; the solver is chosen later in ensureSolver.
     */
    public ActiveObjectIntegrationManager(int diffEqCount, int algEqCount, int solverType)
    {
        this.mathDiffEqCount = diffEqCount;
        this.mathAlgEqCount = algEqCount;
        if (this.mathDiffEqCount > 0)
        {
            Y = new double[this.mathDiffEqCount];
            Y0 = new double[this.mathDiffEqCount];
        }
        if (this.mathAlgEqCount > 0)
        {
            X = new double[this.mathAlgEqCount];
            X0 = new double[this.mathAlgEqCount];
        }
    }

    /**
     * Evaluates the right part of the equation system.
     *
     * @param t
     *            time
     * @param Y
     *            Current value of differential state (IN)
     * @param X
     *            Algebraic state (IN)
     * @param deriv
     *            Derivative of differential state (OUT)
     * @param fx
     *            Residual values of algebraic state (OUT)
     */
    public int FEX(double t, double[] Y, double[] X, double[] deriv, double[] fx)
    {
        // Called back by the solver for each evaluation. Runtime failures in model formulas are
        // wrapped so the numeric methods can recognise them.
        try
        {
            // Initial-condition solving writes the trial state, re-applies the initial conditions,
            // then reads the residuals. Normal stepping runs the formulas instead.
            if (initialConditionsSolving)
            {
                activeObject.putScalarPhaseVectorForInitialConditions_xjal(Y, X);
                activeObject.assignInitialConditions_xjal();
                activeObject.getScalarRightPartForInitialConditions_xjal(deriv, fx);
            }
            else
            {
                activeObject.putScalarPhaseVector_xjal(Y, X);
                activeObject.formulasExecute_xjal();
                activeObject.getScalarRightPart_xjal(deriv, fx);
            }
            return 0;
        }
        catch (RuntimeException e)
        {
            throw new FormulaEvaluationException(e);
        }
    }

    public int SOLOUT(double t, double[] Y, double[] X)
    {
        return 1;
    }

    public double getATOL()
    {
        return ATOL;
    }

    public double getRTOL()
    {
        return RTOL;
    }

    public double getTTOL()
    {
        return TTOL;
    }

    public double getHTOL()
    {
        return HTOL;
    }

    public void setATOL(double aTOL)
    {
        ATOL = aTOL;
    }

    public void setHTOL(double hTOL)
    {
        HTOL = hTOL;
    }

    public void setRTOL(double rTOL)
    {
        RTOL = rTOL;
    }

    public void setTTOL(double tTOL)
    {
        TTOL = tTOL;
    }

    /**
     * Tolerances are refreshed from the engine on every step, so engine changes take effect on the
     * next step. Synchronized because the solver calls back through the shared activeObject field.
     */
    public synchronized int doStep(ActiveObject activeObject, double startTime, double step, boolean initialConditionsSolving)
    {
        time = startTime;
        Engine engine = activeObject.getEngine();
        setATOL(engine.getATOL());
        setRTOL(engine.getRTOL());
        setTTOL(engine.getTTOL());
        setHTOL(engine.getHTOL());
        ensureSolver(engine);
        if (this.solver instanceof RK4)
            ((RK4) this.solver).setH0(getHTOL());
        if (this.solver instanceof EulerNtn)
            ((EulerNtn) this.solver).setH0(getHTOL());

        this.activeObject = activeObject;
        // With no equations, only the formulas run; initial-condition solving is not expected in
        // this case.
        if (this.solver == null)
        {
            assert !initialConditionsSolving;
            activeObject.formulasExecute_xjal();
            this.activeObject = null;
            return 0;
        }

        this.initialConditionsSolving = initialConditionsSolving;

        if (initialConditionsSolving)
            activeObject.getScalarPhaseVectorForInitialConditions_xjal(Y, X);
        else
            activeObject.getScalarPhaseVector_xjal(Y, X);

        // Keeps the pre-step state in Y0/X0 before SOLVE overwrites Y and X in place.
        for (int i = 0; i < mathDiffEqCount; ++i)
            Y0[i] = Y[i];
        for (int i = 0; i < mathAlgEqCount; ++i)
            X0[i] = X[i];
        this.solver.Time = getTime();

        ISTART = 1; // step is started
        IOUT = 1; // full output
        // 0 is success and 1 success interrupted by SOLOUT; other codes are failures.
        int result = this.solver.SOLVE(getTime(), step, Y, X, ISTART, IOUT, RTOL, ATOL);
        if (result != NumMethod.nmSuccess && result != NumMethod.nmPredicatesTrue)
            throw new RuntimeException(this.solver.ErrorToString(result));

        // The solved state is written back to the object; for initial conditions, the initial
        // conditions are applied again afterwards.
        if (initialConditionsSolving)
        {
            this.activeObject.putScalarPhaseVectorForInitialConditions_xjal(Y, X);
            this.activeObject.assignInitialConditions_xjal();
        }
        else
            this.activeObject.putScalarPhaseVector_xjal(Y, X);

        ISTART = 0; // reset
        // Cleared so the manager does not keep the object alive between steps.
        this.activeObject = null;

        return 0;
    }

    public double getTime()
    {
        return time;
    }

    public void setTime(double time)
    {
        this.time = time;
    }

}
