/*
 * Solves a nonlinear algebraic system F(x, y, z) = 0 for the NX unknowns z by Newton iteration,
 * with y held fixed and the residuals supplied by the integration manager's FEX. SOLVE_COMMON sets
 * Time to xend, runs NTDF8 and, on success, can report the result through SOLOUT. NTDF8 gets a
 * forward-difference Jacobian from fmjy, which factors it in place through dgeco and dgefa. Each
 * iteration then solves with dgesl and subtracts the correction from z. The factors in FJACx and
 * ipvt persist between calls, and the ipr and nJc values that subclasses set before SOLVE_COMMON
 * decide when they are rebuilt.
 */
package com.xj.anylogic.engine.internal.numeric_methods;

import com.xj.anylogic.engine.ActiveObjectIntegrationManager;

public class Newton_NAE extends NumMethod {

    /**
     * Iteration cap for NTDF8. The constructor multiplies it by NX, so NX = 3 gives a cap of 300,
     * and the loop test lets nit reach 301.
     */
    protected int NMAX = 100;
    /**
     * Lower bound on a usable tolerance, and the scale of the finite-difference step in fmjy.
     */
    public double UROUND = FloatChar.EPS;
    protected int NX = 0;
    protected int NY = 0;
    /**
     * Derivative buffer of length NY handed to FEX; the Newton code itself never reads it.
     */
    protected double DY[] = null;
    /**
     * Reset on each NTDF8 run. Each Jacobian build adds NX + 1 residual evaluations to nfcn.
     */
    public int nfcn = 0, njac = 0, nit = 0;
    /**
     * If ipr is 0, NTDF8 builds the Jacobian before iterating. If inorm is 1, it uses the
     * norm-based convergence test, and for any other value the componentwise one. nJc is the
     * number of iterations between Jacobian rebuilds.
     */
    protected int ipr = 0, inorm = 1, nJc = 1;
    /**
     * Scratch vectors of length NX. In fmjy, w2 gets the unperturbed residual and w1 the perturbed
     * ones. In NTDF8, w1 holds the residual and then the Newton correction.
     */
    protected double w1[] = null, w2[] = null;
    /**
     * After fmjy this holds the LU factors of the Jacobian, not the Jacobian itself, and dgesl
     * reads it in that form.
     */
    protected double FJACx[][] = null;
    protected int ipvt[] = null;
    /**
     * Text returned by ErrorToString for nmUnnamedError: an exception message or "No convergence".
     */
    protected String ExpStr = "";

    /**
     * With NX <= 0 no work arrays are allocated, and SOLVE_COMMON rejects the call with
     * nmInputError.
     */
    public Newton_NAE(ActiveObjectIntegrationManager fs, int ny, int nx) {
        super(fs, ny, nx);
        NX = nx;
        NY = ny;
        if (NX > 0) {
            w1 = new double[NX];
            w2 = new double[NX];
            FJACx = new double[NX][NX];
            ipvt = new int[NX];
            NMAX *= NX;
        }
        if (NY > 0) {
            DY = new double[NY];
        }
    }


    /**
     * The start x and iflag play no part here; the system is solved at Time = xend.
     */
    protected int SOLVE_COMMON(double x, double xend, double y[], double z[], int iflag, int ISOLOUT, double rtolX, double atolX) {
        int iret = nmSuccess;
        if (NX <= 0) {
            return nmInputError;
        }

        Time = xend;
        try {
            iret = NTDF8(Time, y, z, rtolX, atolX);
            if (iret == nmSuccess) {
                // SOLOUT's reply replaces nmSuccess, so a non-zero answer such as 1 (interrupted)
                // reaches the caller.
                if (ISOLOUT == 1) {
                    iret = integratorManager.SOLOUT(Time, y, z);
                }
            }
        } catch (Exception e) {
            // Formula errors are unwrapped and their cause is rethrown, so they propagate instead
            // of becoming a status code. Any other exception is logged and turned into
            // nmUnnamedError, with its text kept in ExpStr.
            if (e instanceof FormulaEvaluationException){
                throw (RuntimeException)((FormulaEvaluationException)e).getCause();
            }
            System.err.println("Exception: " + e);
            ExpStr = "EXCEPTION:  " + e.toString();
            iret = nmUnnamedError;
        }

        return iret;
    }

    @Override
    public String MethodTitle() {
        return "Classic_Newton";
    }

    @Override
    public String ErrorToString(int err) {
        String str = "";
        switch (err) {
            case nmSuccess:
                str = "COMPUTATION SUCCESSFUL";
                break;
            case nmInputError:
                str = "Input is not consistent";
                break;
            case nmNMAXExceeded:
                str = "The number of calculated right-hand side function greater then NMAX = " + NMAX;
                break;
            case nmSingularMatrix:
                str = "Matrix of solved linear system is numerically singular";
                break;
            case nmSlowConvergence:
                str = "The convergence is too slow";
                break;
            case nmHighTolerance:
                str = "Requested tolerance is raised too high";
                break;
            case 1:
                str = "COMPUTATION SUCCESSFUL, INTERRUPTED by SOLOUT";
                break;
            case nmEquationError:
                str = "Error in equations";
                break;
            case nmFormulaError:
                str = "Error in formulas";
                break;
            case nmPredicatesError:
                str = "Error in predicates";
                break;
            case nmUnnamedError:
                str = ExpStr;
                break;
            default:
                str = "IER = " + err + ":  Something wrong";
                break;
        }
        return str;
    }

    /**
     * Runs the Newton loop on z in place. MITER counts the iterations since the last Jacobian
     * build, and when it reaches nJc the Jacobian is rebuilt and its base residual reused. The
     * method returns nmSuccess once the correction is within tolerance, a failure code from the
     * divergence checks, or nmNMAXExceeded once nit passes NMAX.
     */
    protected int NTDF8(double x, double y[], double z[],
                        double RTOLW, double ATOLW) {
        // Lower edge of the band [0.95, 1) of contraction ratios that count as slow convergence.
        final double C = 0.95;
        nfcn = njac = nit = 0;
        int MITER = 0;
        // Starting at 1 makes the first contraction estimate THET equal to the square of the first
        // step norm.
        double lbambOld = 1;
        int ilp = 0, ip = 0;
        double lbamb;
        int IRET;

        // dgesl needs factors, so the first build happens before the loop. ipr then stays 1, which
        // lets a later call reuse FJACx if a subclass leaves ipr set.
        if (ipr == 0) {   // call fmjy
            IRET = fmjy(x, y, z);
            if (IRET != nmSuccess) {
                return IRET;
            }
            ipr = 1;
            njac++;
            nfcn += NX + 1;
        }

        do {
            // With nJc = 1 this branch runs on every iteration after the first, giving full
            // Newton. A larger nJc keeps one factorization for several steps.
            if (MITER == nJc) {   // Jacobian is refreshed every nJc iterations
                MITER = 0;
                IRET = fmjy(x, y, z);
                if (IRET != nmSuccess) {
                    return IRET;
                }
                njac++;
                nfcn += NX + 1;
                // Slow-convergence counting restarts with the fresh Jacobian.
                ilp = 0;
                // After a refresh, the residual at z itself is the one fmjy computed in w2.
                System.arraycopy(w2, 0, w1, 0, NX);
                dgesl(FJACx, NX, NX, ipvt, w1, 0);
            } else {
                // The residual at the current z goes straight into w1, which dgesl then overwrites
                // with the correction.
                IRET = integratorManager.FEX(x, y, z, DY, w1);
                if (IRET != nmSuccess) {
                    return IRET;
                }
                nfcn++;
                dgesl(FJACx, NX, NX, ipvt, w1, 0);
            }
            MITER++;
            nit++;
            // z is updated before the test, so on nmSuccess it already includes the last
            // correction.
            for (int i = 0; i < NX; i++) {
                z[i] -= w1[i];
            }

            // Norm test: stop when ||dz||2 <= RTOLW*||z||2 + ATOLW. If that bound falls below
            // UROUND, the request cannot be met in double precision.
            if (inorm == 1) {
                lbamb = dnrm2(NX, w1);
                double W2 = dnrm2(NX, z);
                double UNWRM = RTOLW * W2 + ATOLW;

                if (UNWRM < UROUND) {
                    return nmHighTolerance;
                }

                if (lbamb <= UNWRM) {
                    return nmSuccess;
                }

                // THET equals (lbamb / lbambOld)^2, the squared ratio of successive step norms.
                // For example, steps of 0.5 then 0.4 give 0.64.
                double THQ = lbamb / (lbambOld * lbambOld);
                lbambOld = lbamb;
                double THET = THQ * lbamb;

                // Three consecutive non-shrinking steps (THET >= 1) end with "No convergence", and
                // any shrinking step resets that run.
                if (THET >= 1.0) {
                    ip++;
                } else {
                    ip = 0;
                }

                if (ip >= 3) {
                    ExpStr = "No convergence";
                    return nmUnnamedError;
                }

                // Ratios in [0.95, 1) are only reset by a Jacobian rebuild, so three of them since
                // the last rebuild give nmSlowConvergence.
                if (THET >= C && THET < 1) {
                    ilp++;
                }

                if (ilp >= 3) {
                    return nmSlowConvergence;
                }
            } else {
                // Componentwise test: every |dz_i| must be within RTOLW*|z_i| + ATOLW. This path
                // has no divergence checks, so only NMAX limits it.
                double W2;
                if (Math.max(RTOLW * dnrm2(NX, z), ATOLW) < UROUND) {
                    return nmHighTolerance;
                }

                boolean ok = true;
                for (int i = 0; i < NX && ok; i++) {
                    W2 = RTOLW * Math.abs(z[i]);
                    if (Math.abs(w1[i]) > (W2 + ATOLW)) {
                        ok = false;
                    }
                }
                if (ok) {
                    return nmSuccess;
                }
            }
        } while (nit <= NMAX);

        return nmNMAXExceeded;
    }

    /**
     * Builds dF/dz by forward differences and factors it. w2 receives F at the unperturbed z,
     * which NTDF8 reuses. Column j comes from perturbing z[j] alone, evaluating into w1 and
     * dividing the difference by the step. dgeco's reciprocal condition estimate then decides
     * whether the matrix is singular.
     */
    private int fmjy(double x, double y[], double z[]) {
        final double TOL = 1e-5;
        int IRET = nmSuccess;

        double HH;
        IRET = integratorManager.FEX(x, y, z, DY, w2);

        if (IRET != nmSuccess) {
            return IRET;
        }
        double RPHJ;
        double norm = 0;

        // finite-difference approximation of the Jacobian, column by column
        for (int j = 0; j < NX; j++) {
            RPHJ = z[j];
            // The step is sqrt(UROUND * max(1e-5, |z_j|)). The 1e-5 floor keeps it nonzero when
            // z_j is 0, and for z_j = 1 it is sqrt(UROUND).
            HH = Math.sqrt(UROUND * Math.max(TOL, Math.abs(RPHJ)));
            z[j] = RPHJ + HH;

            IRET = integratorManager.FEX(x, y, z, DY, w1);

            if (IRET != nmSuccess) {
                return IRET;
            }

            for (int i = 0; i < NX; i++) {
                FJACx[i][j] = (w1[i] - w2[i]) / HH;
            }
            // Restoring z[j] before the next column keeps every column a single-variable
            // perturbation.
            z[j] = RPHJ;
        }

        norm = dgeco(FJACx, NX, NX, ipvt);

        // The matrix counts as singular when the reciprocal condition number is too small to
        // change 1.0 when added to it.
        if (norm + 1 == 1) {
            IRET = nmSingularMatrix;
        }

        return IRET;
    }

    /**
     * Factors a in place and returns an estimate of its reciprocal condition number in the 1-norm.
     * anorm is the largest column absolute sum, taken before factoring. It then solves the
     * transposed system with a right-hand side of plus or minus ek entries chosen to make the
     * solution grow, and solves with the factors again. The result is rcond = ynorm / anorm, with
     * ynorm tracking the rescalings of z. A zero matrix gives 0.
     */
    private double dgeco(double a[][], int lda, int n, int ipvt[]) {
        int j, k, kb, l;
        double ek, t, wk, wkm;
        double anorm, rcond, s;
        double ynorm, sm, z[] = new double[n];

        anorm = 0;
        for (j = 0; j < n; j++) {
            s = 0.0;
            for (int i = 0; i < n; i++) {
                s += Math.abs(a[i][j]);
            }
            anorm = Math.max(anorm, s);
        }

        dgefa(a, lda, n, ipvt);

        ek = 1.0;
        for (j = 0; j < n; j++) {
            z[j] = 0.0;
        }
        // Solves U^T w = e, choosing the sign of each e_k by which choice gives the larger running
        // sum.
        for (k = 0; k < n; k++) {
            if (z[k] != 0.0) {
                ek = Mathadd.sign(ek, -z[k]);
            }
            if (Math.abs(ek - z[k]) > Math.abs(a[k][k])) {
                s = Math.abs(a[k][k]) / Math.abs(ek - z[k]);
                for (int i = 0; i < n; i++) {
                    z[i] *= s;
                }
                ek *= s;
            }
            wk = ek - z[k];
            wkm = -ek - z[k];
            s = Math.abs(wk);
            sm = Math.abs(wkm);
            if (a[k][k] != 0.0) {
                wk /= a[k][k];
                wkm /= a[k][k];
            } else {
                wk = 1.0;
                wkm = 1.0;
            }
            for (j = k + 1; j < n; j++) {
                sm += Math.abs(z[j] + wkm * a[k][j]);
                z[j] += wk * a[k][j];
                s += Math.abs(z[j]);
            }
            if (s < sm) {
                t = wkm - wk;
                wk = wkm;
                for (j = k + 1; j < n; j++) {
                    z[j] += t * a[k][j];
                }
            }
            z[k] = wk;
        }
        s = 0;
        for (int i = 0; i < n; i++) {
            s += Math.abs(z[i]);
        }
        s = 1 / s;
        for (int i = 0; i < n; i++) {
            z[i] *= s;
        }

        // Finishes the transposed solve with L^T, undoing the pivot swaps in reverse order.
        for (kb = 0; kb < n; kb++) {
            k = n - kb - 1;
            if (k < n - 1) {
                t = 0;
                for (int i = k + 1; i < n; i++) {
                    t += a[i][k] * z[i];
                }
                z[k] = z[k] + t;
            }
            if (Math.abs(z[k]) > 1) {
                s = 1 / Math.abs(z[k]);
                for (int i = 0; i < n; i++) {
                    z[i] = z[i] * s;
                }
            }
            l = ipvt[k];
            t = z[l];
            z[l] = z[k];
            z[k] = t;
        }

        s = 0;
        for (int i = 0; i < n; i++) {
            s += Math.abs(z[i]);
        }
        s = 1 / s;
        for (int i = 0; i < n; i++) {
            z[i] *= s;
        }

        // Solves L v = y with the swaps in forward order; ynorm records every rescaling.
        ynorm = 1.0;
        for (k = 0; k < n; k++) {
            l = ipvt[k];
            t = z[l];
            z[l] = z[k];
            z[k] = t;
            if (k < n - 1) {
                for (int i = k + 1; i < n; i++) {
                    z[i] += t * a[i][k];
                }
            }
            if (Math.abs(z[k]) > 1) {
                s = 1 / Math.abs(z[k]);
                for (int i = 0; i < n; i++) {
                    z[i] *= s;
                }
                ynorm *= s;
            }
        }
        s = 0;
        for (int i = 0; i < n; i++) {
            s += Math.abs(z[i]);
        }
        s = 1 / s;
        for (int i = 0; i < n; i++) {
            z[i] *= s;
        }
        ynorm *= s;

        // Back substitution with U. A zero pivot is replaced by 1 so the estimate can still
        // finish.
        for (kb = 0; kb < n; kb++) {
            k = n - kb - 1;
            if (Math.abs(z[k]) > Math.abs(a[k][k])) {
                s = Math.abs(a[k][k]) / Math.abs(z[k]);
                for (int i = 0; i < n; i++) {
                    z[i] *= s;
                }
                ynorm *= s;
            }
            if (a[k][k] != 0) {
                z[k] /= a[k][k];
            } else {
                z[k] = 1;
            }
            double t1 = -z[k];
            for (int i = 0; i < k; i++) {
                z[i] += t1 * a[i][k];
            }
        }

        s = 0;
        for (int i = 0; i < n; i++) {
            s += Math.abs(z[i]);
        }
        s = 1 / s;
        for (int i = 0; i < n; i++) {
            z[i] *= s;
        }
        ynorm *= s;
        if (anorm != 0) {
            rcond = ynorm / anorm;
        } else {
            rcond = 0;
        }
        return rcond;
    }

    /**
     * Gaussian elimination with partial pivoting, done in place. For column k, ipvt[k] records the
     * row of the largest entry, and that row is swapped with row k. The negated multipliers
     * -a[i][k]/a[k][k] are stored below the diagonal so that dgesl adds instead of subtracting.
     * Returns -1, or the index of the last zero pivot, whose column is skipped.
     */
    private int dgefa(double a[][], int lda, int n, int ipvt[]) {
        int nm1, info, k, l;
        info = -1;
        nm1 = n - 1;

        double t = 0;
        for (k = 0; k < nm1; k++) {
            l = 0;
            t = Math.abs(a[k][k]);
            for (int i = 1; i < n - k; i++) {
                if (Math.abs(a[k + i][k]) > t) {
                    l = i;
                    t = Math.abs(a[k + i][k]);
                }
            }
            l = l + k;
            ipvt[k] = l;
            if (a[l][k] == 0.0) {
                info = k;
            } else {
                if (l != k) {
                    t = a[l][k];
                    a[l][k] = a[k][k];
                    a[k][k] = t;
                }
                t = -1.0 / a[k][k];
                for (int i = 0; i < n - k - 1; i++) {
                    a[k + 1 + i][k] *= t;
                }
                for (int j = k + 1; j < n; j++) {
                    t = a[l][j];
                    if (l != k) {
                        a[l][j] = a[k][j];
                        a[k][j] = t;
                    }
                    for (int i = 0; i < n - k - 1; i++) {
                        a[k + 1 + i][j] += t * a[k + 1 + i][k];
                    }
                }

            }

        }

        // The last row has no elimination step, so it is its own pivot and only its diagonal is
        // checked for zero.
        ipvt[n - 1] = n - 1;
        if (a[n - 1][n - 1] == 0.0) {
            info = n - 1;
        }
        return info;
    }

    /**
     * Solves with the factors from dgefa and overwrites b with the solution. job 0 solves A x = b:
     * it applies the swaps and stored multipliers, then back-substitutes with U. Any other job
     * solves the transposed system, with U^T first and then L^T, undoing the swaps in reverse.
     */
    private void dgesl(double a[][], int lda,
                       int n, int ipvt[],
                       double b[], int job) {
        if (n <= 0) {
            return;
        }

        int k, l;
        double t;

        if (job == 0) {
            for (k = 0; k < n - 1; k++) {
                l = ipvt[k];
                t = b[l];
                if (k != l) {
                    b[l] = b[k];
                    b[k] = t;
                }
                for (int i = 0; i < n - k - 1; i++) {
                    b[k + 1 + i] += t * a[k + 1 + i][k];
                }
            }

            for (int kb = 0; kb < n; kb++) {
                k = n - kb - 1;
                b[k] /= a[k][k];
                t = -b[k];
                for (int i = 0; i < k; i++) {
                    b[i] += t * a[i][k];
                }
            }
        }

        else {
            for (k = 0; k < n; k++) {
                t = 0;
                for (int i = 0; i < k; i++) {
                    t += a[i][k] * b[i];
                }
                b[k] = (b[k] - t) / a[k][k];
            }

            if (n >= 2) {
                for (int kb = 2; kb <= n; kb++) {
                    k = n - kb;
                    for (int i = 0; i < n - k - 1; i++) {
                        b[k] += a[k + 1 + i][k] * b[k + 1 + i];
                    }
                    l = ipvt[k];
                    if (k != l) {
                        t = b[l];
                        b[l] = b[k];
                        b[k] = t;
                    }
                }
            }
        }
    }

    /**
     * Euclidean norm of the first n entries, summing the squares directly.
     */
    private double dnrm2(int n, double x[]) {
        double norm = 0;

        for (int i = 0; i < n; i++) {
            norm += x[i] * x[i];
        }

        norm = Math.sqrt(norm);

        return norm;
    }
}
