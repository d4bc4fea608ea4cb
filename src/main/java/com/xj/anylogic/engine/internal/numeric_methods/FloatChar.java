package com.xj.anylogic.engine.internal.numeric_methods;

/**
 *   The class for computation of the floating point arithmetic 
 *   characteristics  
 */

public class FloatChar
{
	private static final double one = 1.0;
	private static final double two = 2.0;
	private static final double ZERO = 0.0;
	
	/**
	 * base of the machine
	 */
	public static int IBETA;
	public static double BETA;
	/**          
	 *  flag indicating (if 'IRND=1') that proper rounding ('IRND=1') or
	 *  chopping ('IRND=0') occurs in addition
	 **/
	public static int IRND;
	/**         
	 * number of base-IBETA digits in the floating point significant
	 **/
	public static int IT;
	/**
	 * smallest number such that (1.0 - BETA**(-NEGEP)) .ne. 1.0
	 **/
	public static int NEGEP;
	public static double EPSNEG;
	/**          
	 *  smallest number such that 1.0 + BETA**MACHEP .ne. 1.0.
	 * BETA**MACHEP is the smallest relative spacing.
	 **/
	public static int MACHEP;
	public static double EPS;
	/**
	 *  largest number
	 **/
	public static double XMAX;
	/**
	 *  smallest positive number, 1.0/XMAX may overflow
	 **/
	public static double XMIN;

	/**
	 *  number of guard digits for multiplication (0, if rounded,
	 *  1, if chopped)
	 **/
	public static int NGRD;

	/**
	 * largest and smallest exponents
	 **/
	public static int MAXEXP;
	public static int MINEXP;
	public static int IEXP;


	// Static initializer

	static {
		// Runs once on class load; all fields are static and shared.
		FLCHAR();             // Determining of the floating point 
	} 					      // arithmetic characteristics  


    /**
     * Subroutine FLCHAR determines the floating point arithmetic characteristics

    PARAMETERS (EXPLANATION)
    -----------------------------------------------------------------------
    IBETA   - the base of the machine
	IT  	- the number of base-IBETA digits in the floating point mantisa
	IRND    - the flag indicating (if IRND=1) the proper rounding (IRND=1) or
	                               (if IRND=0) the chopping during addition
	NEGEP   - the smallest number such that  (1.0-BETA**(-NEGEP)) .ne. 1.0
	IEXP    - the number of bits of the floating point exponent
	EPSNEG  - the representation of the number BETA**(-NEGEP)
	MACHEP  - the smallest number such that  1.0+ BETA**(MACHEP) .ne. 1.0
                BETA**(MACHEP) is number - the smallest relative spacing
	NGRD    - the number of guard digits for multiplication
	          (0 - if rounded, 1 - if chopped)
	EPS     - the representation of the number BETA**(MACHEP)
	XMAX    - the largest number
	XMIN    - the smallest positive number, 1.0/XMAX may overflow 
    -----------------------------------------------------------------------
     */
	private static void FLCHAR ()
	{
		double A, B, BETAIN, BETAP, BETA1, TEMP, TEMPA, TEMP1, Z;
		int I, I1, ITEMP, J, K, MX;

		/* 
      Determine IBETA and BETA
		 */

		A = one;
		TEMP = one;
		// Doubles A until adding one is lost, the first power of two beyond the significand's
		// precision.
		while (TEMP-one == ZERO) {
			A += A;
			TEMP = A + one;
			TEMP -= A;
		}
		B = one + one;
		// The smallest increment to A that survives is the radix.
		ITEMP = (int) (A + B - A);
		while (ITEMP == 0) {
			B += B;
			ITEMP = (int) (A + B - A);
		}
		IBETA = ITEMP;
		BETA = IBETA;

		/*
      Determine IT and IRND
		 */

		IT = 0;
		B = one;
		do {
			IT = IT + 1;
			B = B * BETA;
			TEMP = B + one;
			TEMP = TEMP - B;
		} while (TEMP-one == 0);

		IRND = 0;
		BETAP = BETA / two;
		TEMP = A + BETAP;
		TEMP = TEMP - A;
		if (TEMP!= 0) IRND = 1;
		BETA1 = A + BETA;
		TEMP = BETA1 + BETAP;
		TEMP = TEMP - BETA1;
		if ((IRND == 0)&&(TEMP!= 0)) IRND = 2;

        /* 
	  Determine NEGEP and EPSNEG
         */
		NEGEP = IT + 3;
		BETAIN = one / BETA;
		A = one;
		for (I = 1; I<=NEGEP; I++) A = A * BETAIN;
		// BETA**(-IT-3), reused as the starting point for the MACHEP search.
		B = A;   // kept as the starting value for MACHEP
		TEMP = one - A;
		while (TEMP-one == ZERO ){
			A = A * BETA;
			NEGEP = NEGEP - 1;
			TEMP = one - A;
		}
		NEGEP = - NEGEP;
		EPSNEG = A;

        /*
	  Determine MACHEP and EPS
	    */

		MACHEP = - IT - 3;
		A = B;
		TEMP = one + A;
		while (TEMP-one == ZERO) {
			A = A * BETA;
			MACHEP = MACHEP + 1;
			TEMP = one + A;
		}
		EPS = A;

        /*
	  Determine NGRD
	    */

		NGRD = 0;
		TEMP = one + EPS;
		if ( (IRND == 0)&&(TEMP*one - one)!= ZERO) NGRD = 1;

        /*
	  Determine IEXP
	    */

		I = 0;
		J = 1;
		K = 0;
		A = BETAIN;
		Z = one + EPS;
		while (true) {
			TEMP1 = A;
			A = TEMP1 * TEMP1;
			TEMPA = A * one;
			if ((TEMPA + TEMPA == ZERO)||(Math.abs(A) >= TEMP1)||(A * Z * BETAIN * BETA == A)) break;
			I = I + 1;
			J = J + J;
		}
		if (IBETA == 10) {
			IEXP = 2;
			I1 = IBETA;
			while (J >= I1) {
				I1 = I1 * IBETA;
				IEXP = IEXP + 1;
			}
			MX = I1 + I1 - 1;
		}
		else {
			IEXP = I + 1;
			MX = J + J;
		}

        /*
	  Determine MINEXP and XMIN
	    */

		while (true) {
			XMIN = TEMP1;
			TEMP1 = TEMP1 * BETAIN;
			TEMPA = TEMP1 * one;
			TEMP = TEMP1 * Z;
			// Walks down by one radix until underflow or the value stops decreasing; the last
			// representable value is XMIN.
			if ((TEMPA + TEMPA == ZERO)&&(Math.abs(TEMP1) >= XMIN)) break;
			J = J + 1;
			if ((TEMP * BETAIN * BETA == TEMP1)&&(TEMP != TEMP1)) {
				K = 3;
				XMIN = TEMP1;
				break;
			}
		}
		MINEXP = - J;

        /*
	  Determine MAXEXP and XMAX
	    */

		if( (IBETA != 10)&&( MX <= (J+J-3) ) ) {
			MX = MX + MX;
			IEXP = IEXP + 1;
		}
		MAXEXP = MX + MINEXP;
		IRND = IRND + K; 
		if (IRND  >= 2)MAXEXP = MAXEXP - 2;
		I = MAXEXP + MINEXP;
		if ( (IBETA == 2)&&(I == 0) ) MAXEXP = MAXEXP - 1;
		if( I >= 20 ) MAXEXP = MAXEXP - 1;
		if( TEMPA != TEMP1 )MAXEXP = MAXEXP - 2;
		XMAX = one - EPSNEG;
		if( (XMAX * one )!= XMAX)XMAX = one - BETA * EPSNEG;
		// Builds XMAX from the largest significand and scales it up by the exponent range without
		// overflowing in between.
		XMAX = XMAX / ( XMIN * BETA * BETA * BETA );
		I = MAXEXP + MINEXP + 3;
		if( I > 0 ) {
			for(J=1;J <= I;J++){
				if (IBETA == 2) XMAX = XMAX + XMAX;
				if (IBETA != 2) XMAX = XMAX * BETA;
			}
		}
	}

}
