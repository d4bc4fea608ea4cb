/*
 * Integrates the differential variables y with the classic fixed-step fourth-order Runge-Kutta
 * method, calling FEX for derivatives in DY and passing z and the scratch RA through to it. SOLVE
 * repeatedly asks StepEvaluation for the next step length and DoStep to advance y and Time, and
 * can report after each step through SOLOUT. StepEvaluation clears the shared Cycle flag once it
 * picks the step that reaches xend.
 */
package com.xj.anylogic.engine.internal.numeric_methods;

import com.xj.anylogic.engine.ActiveObjectIntegrationManager;

public class RK4  extends NumMethod
{
    private boolean Cycle = false;
    private double H0 = 0;
    private int NY = 0;
    private double DY[] = null;
    private double RA[] = null;
    protected String ExpStr = "";
    
    /**
     * Per-component storage for one step: the start value and the first three stage increments
     * h*f.
     */
    private class rk4App
    {
        double Y0 = 0;
        double K1 = 0,
        K2 = 0,
        K3 = 0;
    }
    ;
    
    private rk4App App[] = null;
    
    /**
     * H0 is the nominal step. With ny <= 0 no buffers exist and SOLVE returns nmInputError.
     */
    public RK4(ActiveObjectIntegrationManager fs, int ny,int nx,double h0)
    {
        super  (fs,ny,nx);
        NY = ny;
        H0=h0;
        if (ny>0 )
        {
            DY = new double[ny];
            App = new rk4App[ny];
            for (int i=0;i<ny;i++) App[i] = new rk4App();
        }
        if (nx>0 )
            RA = new double[nx];
    }
    /**
     * Takes effect at the next StepEvaluation.
     */
    public void setH0 ( double h0)
    {
        H0=h0;
    }
    
    public int SOLVE (double x, double xend, double y[], double z[], int iflag, int ISOLOUT, double rtolX, double atolX)
    {
        if (NY <=0)return nmInputError;
        int iret=nmSuccess;
        // Integration restarts from x on each call, so Time left from an earlier call is
        // discarded.
        Time=x;
        Cycle = true;
        
        try
        {
            while (Cycle)
            {
                iret = DoStep(StepEvaluation(xend),y,z);
                if  (iret!= nmSuccess)
                    return iret;
                if (ISOLOUT==1)
                    iret = integratorManager.SOLOUT(Time,y,z);
                // Any non-zero SOLOUT reply, such as 1 for an interruption, stops the loop and is
                // returned.
                if (iret!=0)
                    return iret;
            }
        } catch (Exception e)
	{
          // Formula errors propagate as their cause. Any other exception becomes nmUnnamedError,
          // with its text kept in ExpStr.
          if (e instanceof FormulaEvaluationException){
            throw (RuntimeException)((FormulaEvaluationException)e).getCause();
          }
	  ExpStr="EXCEPTION:  "+e.toString();
	  iret=nmUnnamedError;
	}
        return iret;
    }
    
    
    /**
     * Takes full H0 steps while more than H0 remains, and shortens the step that reaches TEnd to
     * the remainder. For example, Time 0, TEnd 1 and H0 0.3 give three 0.3 steps and a last one of
     * about 0.1. A remainder of DeltaT or less yields h = 0, and DoStep then leaves y unchanged.
     */
    private double StepEvaluation(double TEnd)
    {
        double h;
        
        if(TEnd>Time+H0)
        {
            h=H0;
        }
        
        else
            if (TEnd > Time + DeltaT)
            {
                Cycle = false;
                h=TEnd - Time;
            }
            else
            {
                Cycle = false;
                h=0;
            }
            
            return h;
    }
    
    @Override
    public String MethodTitle()  {return "RK4";}
    
    
    /**
     * Each stage restarts from the saved Y0: k1 at Time, k2 and k3 at Time + h/2, and k4 at Time +
     * h, combined as (k1 + 2k2 + 2k3 + k4)/6. Time advances inside the step, so an FEX failure
     * returns with Time and y at an intermediate stage.
     */
    private int DoStep(double h,double y[],double z[])
    {
        int iret=0;
        for (int i=0; i<NY; i++)
        {
            App[i].Y0=y[i];
        }
        
        iret=integratorManager.FEX(Time, y, z, DY, RA);
        if  (iret!=0)
            return iret;
        for (int i=0; i<NY; i++)
        {
            double dk1 = h*DY[i];
            y[i]=App[i].Y0 + 0.5*dk1;
            App[i].K1=dk1;
        }
        Time+=0.5*h;
        iret=integratorManager.FEX(Time, y, z, DY, RA);
        if  (iret!=0) return iret;
        for (int i=0; i<NY; i++)
        {
            double dk2 = h*DY[i];
            y[i]=App[i].Y0 + 0.5*dk2;
            App[i].K2=dk2;
        }
        
        iret=integratorManager.FEX(Time, y, z, DY, RA);
        if  (iret!=0) return iret;
        for (int i=0; i<NY; i++)
        {
            double dk3 = h*DY[i];
            y[i]=App[i].Y0 + dk3;
            App[i].K3=dk3;
        }
        Time+=0.5*h;
        iret=integratorManager.FEX(Time, y, z, DY, RA);
        if  (iret!=0) return iret;
        for (int i=0; i<NY; i++) y[i]=App[i].Y0+(App[i].K1 + 2*App[i].K2 + 2*App[i].K3 + h*DY[i])/6.0;
        return iret;
    }
    
    /**
     * Only the codes RK4 or SOLOUT can produce get fixed text; nmUnnamedError returns the captured
     * exception text.
     */
    public String ErrorToString(int err)
    {
        String str= "";
        switch (err)
        {
            case nmSuccess		: str= "COMPUTATION SUCCESSFUL"; break;
            case nmInputError		: str= "Input is not consistent"; break;
            case 1                 : str= "COMPUTATION SUCCESSFUL, INTERRUPTED by SOLOUT"; break;
            case nmEquationError: str= "Error in equations"; break;
            case nmFormulaError: str= "Error in formulas"; break;
            case nmPredicatesError: str= "Error in predicates"; break;
            case nmUnnamedError: str =  ExpStr;break;
            default			:  str=  "IER = "+err+":  Something wrong";
        }
        return str;
    }
}
