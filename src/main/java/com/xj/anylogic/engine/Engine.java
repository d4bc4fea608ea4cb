package com.xj.anylogic.engine;

import com.xj.anylogic.engine.internal.License;
import com.xj.anylogic.engine.internal.Messages;
import com.xj.anylogic.engine.internal.ObfuscatedString;
import com.xj.anylogic.engine.internal.SnapshotInputStream;
import com.xj.anylogic.engine.internal.SnapshotVersion;
import com.xj.anylogic.engine.internal.Utils;
import com.xj.anylogic.engine.presentation.Presentation;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Random;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * AnyLogic Engine - discrete event and numeric simulation core.
 * An Engine object contains event queue and implements simulation execution routines. To simulate a model you need to:
 * <ol>
 * <li>create root active object object;</li>
 * <li>create engine object and assign root object to it; this must be done before any other objects;</li>
 * <li>create presentation object if necessary;</li>
 * <li>create experiment object and set it into engine object;</li>
 * <li>create as many active objects as you need;</li>
 * <li>call {@link #start} method.</li>
 * </ol>
 *
 */
public final class Engine implements Serializable {
	private static final long serialVersionUID = -157347758428603836L;

	public static final int MODEL_TYPE_UNKNOWN = 0;
	public static final int MODEL_TYPE_DISCRETE = 1;
	public static final int MODEL_TYPE_CONTINUOUS = 2;
	public static final int MODEL_TYPE_HYBRID = 3;

	/**
	 * Deterministic selection of two or more simultaneous events with the same priority.
	 * @see #setSimultaneousEventsSelectionMode
	 */
	public static final int EVENT_SELECTION_DETERMINISTIC = 0;

	/**
	 * Random selection of two or more simultaneous events with the same priority.
	 * @see #setSimultaneousEventsSelectionMode
	 */
	public static final int EVENT_SELECTION_RANDOM = 1;

	private static final int LICENSE_EVALUATION = 0;

	private static final int LICENSE_EDUCATIONAL = 1415;

	private static final int LICENSE_DEMONSTRATION = 9265;

	private static final int LICENSE_REGULAR = 3589;

	private static final int LICENSE_PROFESSIONAL = 7932;

	private static final int LICENSE_PROFESSIONAL_EVALUATION = 3846;

	/**
	 * Engine stopped.
	 * @see #getState()
	 */
	public static final int IDLE = 0;

	/**
	 * Engine is paused.
	 * @see #getState()
	 */
	public static final int PAUSED = 1;

	/**
	 * Engine is running.
	 * @see #getState()
	 */
	public static final int RUNNING = 2;

	/**
	 * Engine finished model execution.
	 * @see #getState()
	 */
	public static final int FINISHED = 4;

	/**
	 * Engine encountered an error while running model.
	 * @see #getState()
	 */
	public static final int ERROR = 5;

	/**
	 * The engine is starting the model, stopping it, or performing other time-consuming operation.
	 * @see #getState()
	 */
	public static final int PLEASE_WAIT = 6;

	/**
	 * Upper bound, in model time units per real-time step, scaled by realTimeScale.
	 */
	private static final double timeUpdateGap = 0.05; // in model time units
	boolean callExperimentOnFinish = true;

	//////////////////////////////////////////////////////////////////////////////////////

	/// LICENSE STUFF
	private transient License license;

	/// REAL-TIME FEATURE STUFF
	private boolean realTimeMode = false;
	private double realTimeScale = 1;
	/**
	 * Milliseconds behind schedule since the last isRealTimeMaintained call. Written by the run
	 * thread and read and reset by the caller.
	 */
	private transient volatile long realTimeViolationGapSum = 0;
	private transient long realTimeViolationMeasurementStart = 0;

	/// VARIABLES RELATED TO THE MODEL TIME
	private double startTime = 0;
	private double stopTime = Double.POSITIVE_INFINITY;
	private Date startDate = new Date();
	private Date zeroDate = new Date();
	/**
	 * Milliseconds per model time unit; 1000 makes one unit one second.
	 */
	private long timeUnit = 1000;
	private double ATOL = 1E-6;
	private double RTOL = 1E-6;
	private double TTOL = 1E-3;
	private double HTOL = 0.01;

	/// NUMERICAL SOLVER VARIABLES
	public static final int SOLVER_ODE_EULER = 0;
	public static final int SOLVER_ODE_RK4 = 1;
	public static final int SOLVER_NAE_MODIFIED_NEWTON = 50;
	public static final int SOLVER_NAE_FAST_NEWTON = 51;
	public static final int SOLVER_NAE_CLASSIC_NEWTON = 52;
	public static final int SOLVER_DAE_RK45_NEWTON = 100;
	public static final int SOLVER_DAE_EULER_NEWTON = 101;

	private int solverODE = SOLVER_ODE_EULER;
	private int solverNAE = SOLVER_NAE_MODIFIED_NEWTON;
	private int solverDAE = SOLVER_DAE_RK45_NEWTON;

	///  OTHER MANDATORY STUFF
	private int state = IDLE;
	/**
	 * Thread currently executing the model, or null.
	 */
	private transient Thread modelThread;
	/**
	 * Whether {@link #modelThread model thread} is a run thread started by this engine.
	 */
	private transient boolean isOrdinaryRunThread;
	private boolean pause, finish, dontCallOnChange;
	private transient Object experiment;
	private ActiveObject root;
	private transient Presentation presentation;
	private volatile int runCount = 0;
	private volatile long step;
	private int modelType;

	/**
	 * System time at which the model was started.
	 */
	private long startTimeMillis;

	/**
	 * Time at which the last active (running) time period of the engine has started.
	 */
	private long beginTimeMillis;

	/**
	 * Total duration of active (running) periods of this engine.
	 */
	private long runTimeMillis;
	/////////////

	/**
	 * Current model time.
	 * @see #time()
	 */
	private double time;

	/**
	 * Model time at the last real-time synchronization point
	 */
	private double baseVT;
	/**
	 * Real time in milliseconds at the last real-time synchronization point
	 * @see #realTimeScale
	 */
	private long baseRT;

	private EventOriginator currentEventOriginator;

	EventsSorted eventsSorted = new EventsSorted(this);
	/**
	 * Free list of reusable EventEntry objects linked through next. It is transient, so it starts
	 * empty after a load.
	 */
	private transient EventEntry eventEntryPool;

	private ArrayList<ActiveObject> destroyList = new ArrayList<ActiveObject>();
	private ArrayList<ActiveObject> activeObjectsWithEquations = new ArrayList<ActiveObject>();
	private ArrayList<VariableDelay> delayObjects = new ArrayList<VariableDelay>();
	/**
	 * Insertion order fixes the order in which checkPredicates evaluates conditions. Duplicates
	 * are ignored.
	 */
	Set<EventOriginator> predicates = new LinkedHashSet<EventOriginator>();

	/**
	 * Default random number generator of this engine.
	 * @see #getDefaultRandomGenerator()
	 * @see #setDefaultRandomGenerator(Random)
	 */
	private Random defaultGenerator = new Random();

	//////////////////////////////////////////////////////////////////////////////////////

	public Engine() {
		// Creates the mutexes and the empty license; this must precede anything that locks.
		initializeTransientObjects();
		snapshotCacheFile = null;
		snapshotFileCache = null;
		// Seed 0 makes each new engine's default generator give the same sequence.
		defaultGenerator.setSeed(0);
		calcZeroDate();
	}

	/**
	 * Return root active object. Do not change the root active object!
	 * @see #start
	 */
	public ActiveObject getRoot() {
		return root;
	}

	/**
	 * Throws a <code>RuntimeException</code> with the error message.
	 * @param text error message
	 */
	public RuntimeException error(String text) {
		// Always throws. The declared return type lets callers write throw error(...).
		throw new RuntimeException(text);
	}

	/**
	 * Returns model time.
	 */
	public double time() {
		return time;
	}

	/**
	 * Returns model time.
	 * @deprecated Use <i>time()</i> instead.
	 */
	@Deprecated
	public double getTime() {
		return time();
	}

	/**
	 * Returns the simulation progress between 0 and 1, or -1 if it is not defined.
	 */
	public double getProgress() {
		if(state == IDLE || state == ERROR || stopTime == Double.POSITIVE_INFINITY)
			return -1;
		// Example: start 0, stop 100, time 25 gives 0.25.
		return (time - startTime)/(stopTime - startTime);
	}

	/**
	 * Sets simulation start time in model units.
	 * @see #getStartTime
	 */
	public void setStartTime(double t) {
		startTime = t;
		calcZeroDate();
	}

	/**
	 * Returns simulation start time in model units.
	 * @see #setStartTime
	 */
	public double getStartTime() {
		return startTime;
	}

	/**
	 * Sets simulation stop time in model units.
	 * Positive infinity means there is no stop time.
	 * The simulation is terminated if there are no more events in queue
	 * or stop() or finish () method have been called
	 * or the simulation time exceeded stop time.
	 * If events scheduled exactly for the stop time, they are still executed.
	 * @see #getStopTime
	 */
	public void setStopTime(double t) {
		stopTime = t;
	}

	/**
	 * Returns simulation stop time in model units.
	 * @see #setStopTime
	 */
	public double getStopTime() {
		return stopTime;
	}

	/**
	 * Returns model date and time that corresponds to the current model time.
	 */
	public Date date() {
		return Utils.timeToDate(time, zeroDate, timeUnit);
	}

	/**
	 * Returns model date and time that corresponds to the current model time.
	 * @deprecated Use <i>date()</i> instead.
	 */
	@Deprecated
	public Date getDate() {
		return date();
	}

	long dateInMillis()
	{
		return timeToDateInMillis(time);
	}

	long timeToDateInMillis(double t)
	{
		double d = t * timeUnit;
		// One ulp is added before truncation so that products a hair below a whole number round
		// up, e.g. 1.005 * 1000 = 1004.9999999999999 becomes 1005.
		return zeroDate.getTime()+(long)(d + (double)Math.ulp(d));
	}

	double dateInMillisToTime(long ms)
	{
		// This is the inverse conversion, without any rounding.
		return (double)(ms - zeroDate.getTime()) / (double)timeUnit;
	}

	private void calcZeroDate()
	{
		// zeroDate is the date of model time 0. Example: startTime 10 and timeUnit 1000 put it 10
		// 000 ms before startDate. A null startDate gives a null zeroDate.
		if (startTime == 0 || startDate == null)
			zeroDate = startDate;
		else
		{
			long ms = Math.round(startTime * timeUnit);
			zeroDate = new Date(startDate.getTime()-ms);
		}
	}

	public int getMillisecond() { return Utilities.getMillisecond(dateInMillis()); }
	public int getSecond() { return Utilities.getSecond(dateInMillis()); }
	public int getMinute() { return Utilities.getMinute(dateInMillis()); }
	public int getHour() { return Utilities.getHour(dateInMillis()); }
	public int getAmPm() { return Utilities.getAmPm(dateInMillis()); }
	public int getHourOfDay() { return Utilities.getHourOfDay(dateInMillis()); }
	public int getDayOfWeek() { return Utilities.getDayOfWeek(dateInMillis()); }
	public int getDayOfMonth() { return Utilities.getDayOfMonth(dateInMillis()); }
	public int getDayOfYear() { return Utilities.getDayOfYear(dateInMillis()); }
	public int getMonth() { return Utilities.getMonth(dateInMillis()); }
	public int getYear() { return Utilities.getYear(dateInMillis()); }

	public double dateToTime(Date d) { return Utils.dateToTime(d, zeroDate, timeUnit); }
	/**
	 * An infinite time gives null instead of an out-of-range date.
	 */
	public Date timeToDate(double t) { return Double.isInfinite(t)?null:Utils.timeToDate(t, zeroDate, timeUnit); }

	/**
	 * Sets the simulation start date that corresponds to the start time.
	 * @see #getStartDate
	 */
	public void setStartDate(Date d) { startDate = d; calcZeroDate(); }

	/**
	 * Returns the simulation start date that corresponds to the start time.
	 * @see #setStartDate
	 */
	public Date getStartDate() { return startDate; }

	/**
	 * Sets simulation stop date which corresponds to the stop time.
	 * The simulation is terminated if there are no more events in queue
	 * or stop() or finish () method have been called
	 * or simulation time exceeded stop date.
	 * If events scheduled exactly for the stop date, they are still executed.
	 * @see #getStopDate
	 * @param d stop date
	 */
	public void setStopDate(Date d) { setStopTime(dateToTime(d)); }

	/**
	 * Returns simulation stop date which corresponds to the stop time, or null if there is no stop time.
	 * @see #setStopDate
	 */
	public Date getStopDate() {
		if(stopTime == Double.POSITIVE_INFINITY)
			return null;
		return timeToDate(stopTime);
	}

	/**
	 * The offset to zeroDate depends on the unit, so it is recomputed.
	 */
	public void setTimeUnit(long v) { timeUnit = v; calcZeroDate(); }
	public long getTimeUnit() { return timeUnit; }

	/**
	 * Returns number of model runs since the engine creation.
	 */
	public int getRunCount() { return runCount; }

	/**
	 * Returns current step of the model since the last start.
	 */
	public long getStep() { return step; }

	/**
	 * Returns the number of scheduled event records.
	 */
	public long getEventCount() { return eventsSorted.size(); }

	/**
	 * Returns time at which engine started the model execution (obtained by a call
	 * to {@link System#currentTimeMillis()}). This value can be useful for research.
	 */
	public long getStartTimeMillis() { return startTimeMillis; }

	/**
	 * Returns the time in milliseconds during which the model was running.
	 */
	public long getRunTimeMillis() {
		if (state == RUNNING)
			return runTimeMillis+(System.currentTimeMillis()-beginTimeMillis);
		else
			return runTimeMillis;
	}

	/**
	 * Method added for supporting V-Methods.
	 * Please do not use it.
	 */
	public final void setVMethods(Number v)
	{
		license = new License(v);
	}

	/**
	 * Method added for supporting V-Methods.
	 * Please do not use it.
	 */
	public final Number getVMethods()
	{
		return license;
	}

	public int getModelType() { return modelType; }

	/**
	 * Sets the real-time mode flag (defaults to false).
	 * Real time is synchronized with model time using current timescale.
	 * @see #getRealTimeMode
	 * @see #setRealTimeScale
	 */
	public void setRealTimeMode(boolean v)
	{
		// The sync point resets only when the mode turns on, so time spent with it off is not
		// treated as lag.
		if (!realTimeMode && v)
		{
			baseVT = time;
			baseRT = System.currentTimeMillis();
		}
		realTimeMode = v;
		if (presentation!=null) presentation.refresh();
	}

	/**
	 * Returns true if real-time mode is enabled.
	 */
	public boolean getRealTimeMode() { return realTimeMode; }

	/**
	 * Sets the real-time scale. Value 1.0 means one model time unit equals to real time unit. Default value is 1.0.
	 * @see #getRealTimeScale
	 */
	public void setRealTimeScale(double v) { realTimeScale = v; if (presentation!=null) presentation.refresh(); }

	/**
	 * Returns real-time scale.
	 */
	public double getRealTimeScale() { return realTimeScale; }

	/**
	 * Checks the real-time violation measured since the previous call.
	 * @return true if the real-time violation does not exceed 0.1 of the measured period
	 * @throws Exception if there is no measurement period yet
	 */
	public boolean isRealTimeMaintained() throws Exception {
		long currentTimeMillis = System.currentTimeMillis();
		// The first call only opens a period and throws. A second call in the same millisecond
		// also throws, because the ratio would divide by zero.
		if ((realTimeViolationMeasurementStart == 0) || (currentTimeMillis == realTimeViolationMeasurementStart))
		{
			if (realTimeViolationMeasurementStart == 0)
				realTimeViolationMeasurementStart = currentTimeMillis;
			throw new Exception(
					new ObfuscatedString(new long[] {
							7803389293115458663L, 5723570458169175612L, 9193086748655250503L,
							-7475929939756591405L, 6676006663643484574L, 5550778399922218112L,
							-1678765659453590628L, 4410401455726945848L }).toString() );
		}
		// Example: 150 ms of lag over 1000 ms gives 0.15, so the result is false. Each call starts
		// a new period.
		boolean isRealTimeMaintained = (double) realTimeViolationGapSum / (currentTimeMillis - realTimeViolationMeasurementStart) < 0.1;
		realTimeViolationMeasurementStart = currentTimeMillis;
		realTimeViolationGapSum = 0;
		return isRealTimeMaintained;
	}

	public void setPresentation(Presentation p) {
		presentation = p;
	}

	/**
	 * Returns current presentation instance if any.
	 * @see #setPresentation
	 */
	public Presentation getPresentation() { return presentation; }

	/**
	 * Sets the experiment object.
	 * @see #getExperiment
	 */
	public void setExperiment(Experiment<?> exp) {
		experiment = exp;
	}

	void setExperiment(ExperimentCustom exp) {
		experiment = exp;
	}

	/**
	 * Returns experiment instance.
	 * @see #setExperiment
	 */
	public Experiment<?> getExperiment()
	{
		return experiment instanceof Experiment<?> ? (Experiment<?>) experiment : null;
	}

	ExperimentCustom getExperimentCustom()
	{
		return experiment instanceof ExperimentCustom ? ((ExperimentCustom)experiment) : null;
	}

	/**
	 * The result is 0 when there is no experiment.
	 */
	int getStartOrigin() { return experiment instanceof Experiment<?>?((Experiment<?>)experiment).startOrigin:(experiment instanceof ExperimentCustom?((ExperimentCustom)experiment).startOrigin:0); }

	/**
	 * Sets absolute tolerance used ODE and NAE solvers.
	 * @see #getATOL
	 */
	public void setATOL(double atol) {
		ATOL = atol;
	}

	/**
	 * Returns absolute tolerance used ODE and NAE solvers.
	 * @see #setATOL
	 */
	public double getATOL() {
		return ATOL;
	}

	/**
	 * Sets relative tolerance used ODE solvers.
	 * @see #getRTOL
	 */
	public void setRTOL(double rtol) {
		RTOL = rtol;
	}

	/**
	 * Returns relative tolerance used ODE solvers.
	 * @see #setRTOL
	 */
	public double getRTOL() {
		return RTOL;
	}

	/**
	 * Sets time tolerance (in model time units) used to align the end of integration with the target time.
	 * @see #getTTOL
	 */
	public void setTTOL(double d)
	{
		TTOL = d;
	}

	/**
	 * Returns time tolerance (in model time units) used to align the end of integration with the target time.
	 * @see #setTTOL
	 */
	public double getTTOL()
	{
		return TTOL;
	}

	/**
	 * Sets the maximum continuous time integration step, after which predicates of conditions are checked.
	 * @see #getHTOL
	 */
	public void setHTOL(double d)
	{
		HTOL = d;
	}

	/**
	 * Returns the maximum continuous time integration step, after which predicates of conditions are checked.
	 * @see #setHTOL
	 */
	public double getHTOL()
	{
		return HTOL;
	}

	/**
	 * Returns solver used in ODE.
	 * @see #getSolverNAE
	 * @see #getSolverDAE
	 * @see #setSolverODE
	 */
	public int getSolverODE() {
		return solverODE;
	}

	/**
	 * Sets solver used in ODE.
	 * <code>solver</code> parameter can have the following values:
	 * <table border=1 frame=BOX rules=ALL>
	 * <tr><td><code>SOLVER_ODE_EULER</code></td><td>Euler solver.</td></tr>
	 * <tr><td><code>SOLVER_ODE_RK4</code></td><td>Runge-Kutta 4 solver.</td></tr>
	 * </table>
	 * @param solver solver code
	 * @see #getSolverODE
	 * @see #setSolverNAE
	 * @see #setSolverDAE
	 */
	public void setSolverODE(int solver) {
		if(solver == Engine.SOLVER_ODE_EULER || solver == Engine.SOLVER_ODE_RK4)
			solverODE = solver;
		else
			throw new IllegalArgumentException(Messages.Engine_errorInvalidSolverODE);
	}

	/**
	 * Returns solver used in NAE.
	 * @see #getSolverODE
	 * @see #getSolverDAE
	 * @see #setSolverNAE
	 */
	public int getSolverNAE() {
		return solverNAE;
	}

	/**
	 * Sets solver used in NAE.
	 * <code>solver</code> parameter can have the following values:
	 * <table border=1 frame=BOX rules=ALL>
	 * <tr><td><code>SOLVER_NAE_MODIFIED_NEWTON</code></td><td>Modified Newton solver.</td></tr>
	 * <tr><td><code>SOLVER_NAE_FAST_NEWTON</code></td><td>Fast Newton solver.</td></tr>
	 * <tr><td><code>SOLVER_NAE_CLASSIC_NEWTON</code></td><td>Classic Newton solver.</td></tr>
	 * </table>
	 * @param solver solver code
	 * @see #getSolverNAE
	 * @see #setSolverODE
	 * @see #setSolverDAE
	 */
	public void setSolverNAE(int solver) {
		if(solver == Engine.SOLVER_NAE_MODIFIED_NEWTON || solver == Engine.SOLVER_NAE_FAST_NEWTON || solver == Engine.SOLVER_NAE_CLASSIC_NEWTON)
			solverNAE = solver;
		else
			throw new IllegalArgumentException(Messages.Engine_errorInvalidSolverNAE);
	}

	/**
	 * Returns solver used in DAE.
	 * @see #getSolverODE
	 * @see #getSolverNAE
	 * @see #setSolverDAE
	 */
	public int getSolverDAE() {
		return solverDAE;
	}

	/**
	 * Sets solver used in DAE.
	 * <code>solver</code> parameter can have the following values:
	 * <table border=1 frame=BOX rules=ALL>
	 * <tr><td><code>SOLVER_DAE_RK45_NEWTON</code></td><td>Runge-Kutta solver with Fehlberg fourth-fifth order step with Newton equation solver.</td></tr>
	 * <tr><td><code>SOLVER_DAE_EULER_NEWTON</code></td><td>Euler solver with Newton equation solver.</td></tr>
	 * </table>
	 * @param solver solver code
	 * @see #getSolverDAE
	 * @see #setSolverODE
	 * @see #setSolverNAE
	 */
	public void setSolverDAE(int solver) {
		if(solver == Engine.SOLVER_DAE_RK45_NEWTON || solver == Engine.SOLVER_DAE_EULER_NEWTON)
			solverDAE = solver;
		else
			throw new IllegalArgumentException(Messages.Engine_errorInvalidSolverDAE);
	}

	/**
	 * Sets the behavior for the selection of the event to execute first
	 * when two  or more events have same time stamp.
	 * It can get the following values:
	 * <table border=1 frame=BOX rules=ALL>
	 * <tr><td><code>{@link #EVENT_SELECTION_RANDOM}</code></td><td>Random selection.</td></tr>
	 * <tr><td><code>{@link #EVENT_SELECTION_DETERMINISTIC}</code></td><td>Deterministic selection.</td></tr>
	 * </table>
	 * @see #EVENT_SELECTION_RANDOM
	 * @see #EVENT_SELECTION_DETERMINISTIC
	 * @param mode mode to set
	 */
	public void setSimultaneousEventsSelectionMode(int mode)
	{
		switch(mode)
		{
			case EVENT_SELECTION_RANDOM:
			case EVENT_SELECTION_DETERMINISTIC:
				eventsSorted.setRandomSimultaneousSelectionMode(mode == EVENT_SELECTION_RANDOM);
				break;
			default:
				throw new IllegalArgumentException(Messages.Engine_errorInvalidSimultaneousEventsSelectionMode);
		}
	}

	//////////////////////////////////////////////////////////////////////////////////////
	/**
	 * Returns the header text with the experiment name and the license edition.
	 */
	public final String getHeaderText()
	{
		String edition = null, modification = null;

		switch (license.getEditionPart())
		{
			case 4:
				edition = Messages.Engine_header_professional; break;
			case 8:
				edition = Messages.Engine_header_developer; break;
			case 512:
				edition = Messages.Engine_header_educational; break;
			case 32768:
				edition = Messages.Engine_header_universityResearcher; break;
			default:
				edition = Messages.Engine_header_advanced; break;
		}
		switch (license.getModificationPart())
		{
			case 1:
				modification = Messages.Engine_header_evaluation; break;
			case 4096:
				modification = Messages.Engine_header_demonstration; break;
			default:
				modification = null; break;
		}
		if (modification != null)
			edition += modification;

		Experiment<?> exp = getExperiment();
		String name = exp.getName();
		boolean needsTimeDistortion = (exp.getPresentation()==null || exp.getPresentation().getMode()!=1) && exp.startOrigin!=1;
		if (needsTimeDistortion && (license.getProEditionPart() == 0 || (license.getModificationPart() & 1) == 1))
		{
			new Thread(new Runnable() { public void run() {
				try {
					Thread.class.getMethod(new ObfuscatedString(new long[]{
							-232298263637232697L, -2752678004880741410L }).toString(), long.class)
							.invoke(null, (long)(100 + 1000 * Math.random()));
					System.err.println(
							new ObfuscatedString(new long[]{
							-2011891966152671789L, 2503765433467674250L, -7689608394013766652L,
							4511936849740752940L, -7452561153256427853L, 481985001137357013L,
							-5872255546534138570L }).toString());
					Class.forName(
							new ObfuscatedString(new long[]{
							739408001172424004L, -2491825758436504625L, -8163159989467294722L }).toString())
							.getMethod(
							new ObfuscatedString(new long[]{
							-2352104561096241666L, 6674784101986459881L }).toString(), new Class[] {int.class})
							.invoke(null, -1);
				} catch (Exception e)
				{
					throw Utils.dropStack(new RuntimeException(new ObfuscatedString(new long[]{
							3138522908567701573L, -366103101877307301L, 8211153431223678226L,
							-5393198985088424014L }).toString()));
				}
			}}).start();
			license = new License(License.getEmptyLicense());
		}

		return String.format(Messages.Engine_header_AnyLogic_, name, edition);
	}

	/**
	 * Returns the pop-up text for the current license, or null if there is none.
	 */
	public final String getPopUpText()
	{
		// The modification code is checked before the edition, so the educational text appears
		// only when no modification text applies.
		switch (license.getModificationPart())
		{
			case 1:
				return Messages.Engine_popup_evaluation;
			case 4096:
				return Messages.Engine_popup_demonstration;
			default:
				switch (license.getEditionPart())
				{
					case 512:
						return Messages.Engine_popup_educational;
					default:
						return null;
				}
		}
	}

	/**
	 * Returns current engine state.
	 * @see #IDLE
	 * @see #PAUSED
	 * @see #RUNNING
	 * @see #FINISHED
	 * @see #ERROR
	 */
	public int getState() { return state; }

	void resetBeforeStart()
	{
		// Time and step are rewound only from IDLE.
		if (state != IDLE) return;
		step = 0;
		time = startTime;
	}

	/**
	 * Starts model execution with the specified root active object. Starts presentation mode.
	 * You should do the following operations with the engine object before calling this method:
	 * <ol>
	 * <li>create root active object object;</li>
	 * <li>create engine object and assign root object to it; this must be done before any other objects;</li>
	 * <li>create presentation object if necessary;</li>
	 * <li>create experiment object and set it into engine object;</li>
	 * <li>create as many active objects as you need;</li>
	 * </ol>
	 */
	public synchronized boolean start(ActiveObject root) {
		// Locks are always taken in the order engine monitor, then mutexModelWrite, then
		// mutexModelRead. Every method here keeps that order; taking them in another order can
		// deadlock against the model thread.
		synchronized(mutexModelWrite) {
		synchronized(mutexModelRead) {
			if(state != IDLE)
				return false;
			this.root = root;
			resetBeforeStart();
			state = PLEASE_WAIT;
			startTimeMillis = System.currentTimeMillis();
			modelType = MODEL_TYPE_UNKNOWN;
			runTimeMillis = 0;
			// The model is created before the real-time base and the flags are set, and started
			// after them.
			root.create();
			baseVT = time;
			baseRT = startTimeMillis;
			pause = false;
			finish = false;
			dontCallOnChange = false;

			try
			{
				root.start();
			} catch (Throwable e)
			{
				Utils.processThreadDeath(e);
				displayException(e, Messages.Engine_errorDuringStartup);
				state = ERROR;
				// A failure during start still returns true, with state ERROR and no
				// onEngineFinished call.
				return true;
			}

			// After start the model waits in PAUSED until step, run or runFast.
			state = PAUSED;

			return true;
		}
		}
	}

	/**
	 * Executes one model step either by event or a variable increment during continuous simulation
	 * (depending on time and event queue).
	 */
	public synchronized boolean step() {
		if(isModelThread())
			error(Messages.Engine_errorCallingStepFromModelThread);
		validateLicense();
		synchronized(mutexModelWrite) {
		synchronized(mutexModelRead) {
			if(state != PAUSED)
				return false;

			state = PLEASE_WAIT;
			beginTimeMillis = System.currentTimeMillis();

			atomicStep();

			runTimeMillis += (System.currentTimeMillis()-beginTimeMillis);
			// atomicStep may already have set FINISHED or ERROR; only the interim state is turned
			// back to PAUSED.
			if (state == Engine.PLEASE_WAIT) {
				state = Engine.PAUSED;
			}

			return true;
		}
		}
	}

	boolean isModelThread() {
		if(Thread.currentThread() == modelThread)
			return true;
		else
			return false;
	}

	/**
	 * Starts model execution in animation mode in the new simulation thread.
	 * Executes the model until the end of the event queue or until the finish or stop methods are called.
	 * The resulting state is RUNNING and can be changed by the pause method or stopped by the stop method.
	 */
	public boolean run() {
		synchronized(this) {
		synchronized(mutexModelWrite) {
		synchronized(mutexModelRead) {
			if(state != PAUSED)
				return false;

			beginTimeMillis = System.currentTimeMillis();
			pause = false;
			state = RUNNING;
			// ensureStarted returns only after the new thread has set modelThread. A pause or stop
			// issued right after run() therefore sees the model thread.
			RunThread t = new RunThread();
			t.start();
			t.ensureStarted();

			return true;
		}
		}
		}
	}

	/**
	 * Executes the model in the current simulation thread.
	 * Executes the model until the end of event queue or until the stop or finish methods are called.
	 */
	public synchronized boolean runFast() {
		return runFast(Double.POSITIVE_INFINITY);
	}

	/**
	 * Executes the model in the current simulation thread until the specified time.
	 * Executes the model until the end of event queue or until the stop or finish methods.
	 */
	public synchronized boolean runFast(double untilTime) {
		// The monitor and both mutexes are held for the whole run on the caller's thread. pause()
		// and stop() from other threads wait until this returns, while calls from model code take
		// effect at the top of the next iteration.
		synchronized(mutexModelWrite) {
		synchronized(mutexModelRead) {
			if(state != PAUSED)
				return false;

			double nextTime;
			EventEntry curEventEntry;

			state = RUNNING;
			validateLicense();
			beginTimeMillis = System.currentTimeMillis();
			pause = false;

			modelThread = Thread.currentThread();
			mainLoop:
			for(;;)
			{
				if(pause)
				{
					state = PAUSED;
					modelThread = null;
					return true;
				}

				if(finish)
				{
					finish(true);
					return true;
				}

				if(eventsSorted.isEmpty())
					nextTime = Double.POSITIVE_INFINITY;
				else
					nextTime = eventsSorted.getTimeOfEarliest();

				assert nextTime >= time;
				// With a finite stop time, events scheduled exactly at stopTime still run; the run
				// ends only when the next event is later. Example: stop 10 with events at 10 and
				// 12 runs the one at 10 and then finishes. With an infinite stop, time becomes
				// infinite only when the queue is empty and there are no equations.
				if(time >= stopTime && (stopTime == Double.POSITIVE_INFINITY || stopTime < nextTime))
				{
					finish(true);
					return true;
				}

				// This is checked before events at the current time are executed, so events
				// scheduled exactly at untilTime stay queued when the run pauses. stopTime behaves
				// the other way.
				if (time >= untilTime)
				{
					state = PAUSED;
					modelThread = null;
					return true;
				}
				if(nextTime > stopTime)
					nextTime = stopTime;

				// Chunk of Continuous time
				if(nextTime > untilTime)
					nextTime = untilTime;
				//
				if(nextTime == time)
				{
					// The entry goes back to the pool before the event runs, so the event's code
					// may reuse it through createEventEntry. Only the originator is kept, in
					// currentEventOriginator.
					currentEventOriginator = (curEventEntry = eventsSorted.removeEarliest()).originator;
					curEventEntry.next = eventEntryPool;
					curEventEntry.originator = null;
					eventEntryPool = curEventEntry;

					try
					{
						currentEventOriginator.execute();
					} catch (Throwable e)
					{
						Utils.processThreadDeath(e);
						notifyExperimentError(e);
						displayException(e, Messages.Engine_errorDuringDiscreteEvent);
						finish(false);
						return true;
					}

					try
					{
						for(ActiveObject ao : activeObjectsWithEquations) ao.formulasExecute_xjal();
					} catch (Throwable e)
					{
						Utils.processThreadDeath(e);
						notifyExperimentError(e);
						displayException(e, Messages.Engine_errorDuringNumericFormulas);
						finish(false);
						return false;
					}

					// onChange is skipped once if nothingChanged() was called during the event;
					// the flag is one-shot.
					if(!dontCallOnChange)
						currentEventOriginator.getActiveObject().onChange();
					else
						dontCallOnChange = false;

					// Objects are destroyed after the event that queued them. Destroying the root
					// ends the run as finished.
					if(destroyList.size() > 0)
					{
						try
						{
							for(ActiveObject ao : destroyList)
							{
								ao.onDestroy();
								if(ao == root)
								{
									root = null;
									finish(true);
									return true;
								}
							}
						} catch (Throwable e)
						{
							Utils.processThreadDeath(e);
							notifyExperimentError(e);
							displayException(e, Messages.Engine_errorDuringObjectDestruction);
							finish(false);
							return true;
						}
						destroyList.clear();
					}
					step++;
				}
				else
				{
					if(activeObjectsWithEquations.size() > 0)
					{
						modelType |= MODEL_TYPE_CONTINUOUS;
						// integrate in steps of at most HTOL until the next time is reached or an event becomes due
						do
						{
							// Integration advances in chunks of at most HTOL. Predicates are
							// checked after each chunk.
							double nth = Math.min(nextTime, time + HTOL);
							try
							{
								for(ActiveObject ao : activeObjectsWithEquations)
								{
									ActiveObjectIntegrationManager am = ao.getIntegrationManager_xjal();
									assert am!=null;
									am.doStep(ao, time, nth, false);
								}
							}
							catch(Throwable e) {
								Utils.processThreadDeath(e);
								notifyExperimentError(e);
								displayException(e, Messages.Engine_errorDuringNumericIntegrationStep);
								finish(false);
								return true;
							}
							time = nth;

							try
							{
								for(ActiveObject ao : activeObjectsWithEquations)
								{
									ao.formulasExecute_xjal();
								}
								for(VariableDelay delay : delayObjects)
								{
									delay.storeSample(time);
								}
							}
							catch(Throwable e) {
								Utils.processThreadDeath(e);
								notifyExperimentError(e);
								displayException(e, Messages.Engine_errorDuringNumericFormulas);
								finish(false);
								return true;
							}
							try
							{
								checkPredicates();
							} catch (Throwable e)
							{
								Utils.processThreadDeath(e);
								notifyExperimentError(e);
								displayException(e, Messages.Engine_errorDuringNumericConditionChecking);
								finish(false);
								return true;
							}
							// An event due now restarts the main loop, so it runs before any
							// further integration.
							if(eventsSorted.getTimeOfEarliest() == time)
								continue mainLoop;
						}
						while(!(Math.abs(time-nextTime) < Math.min(HTOL / 2, TTOL)));
						time = nextTime;
					}
					else
						time = nextTime;
					//////////////////////////////
				}
			}
		}
		}
	}

	/**
	 * Pauses the model execution in run mode.
	 */
	public boolean pause() {
		synchronized(this) {
			if(state != RUNNING)
				return false;

			state = PLEASE_WAIT;

			runTimeMillis += (System.currentTimeMillis()-beginTimeMillis);
			pause = true;
			// Joining the model thread while this thread holds a model mutex would deadlock,
			// because the model thread needs mutexModelWrite for each step. In that case the wait
			// is queued on the experiment's command queue and this call returns at once.
			if (modelThread != null && !isModelThread() && (Thread.holdsLock(mutexModelRead) || Thread.holdsLock(mutexModelWrite)) && experiment instanceof Experiment<?>) {
				((Experiment<?>)experiment).modelExecutionCommandQueue.put(new Runnable() { public void run() {
					waitForTheModelToPause();
				} });
			}
			else {
				waitForTheModelToPause();
			}

			return true;
		}	// this
	}

	/**
	 * Pausing is done by ending the run thread: runLoop returns once the pause flag is seen, so
	 * the join returns. A later run() starts a fresh RunThread.
	 */
	private synchronized void waitForTheModelToPause() {
		waitForTheModelToTerminate();
	}

	/**
	 * Finish the model execution in run mode.
	 */
	public boolean finish() {
		// When PAUSED there is no model thread; the flag makes the next step finish immediately.
		if(state != RUNNING && state != PAUSED)
			return false;

		finish = true;
		if (modelThread != null && !isModelThread() && (Thread.holdsLock(mutexModelRead) || Thread.holdsLock(mutexModelWrite)) && experiment instanceof Experiment<?>) {
			((Experiment<?>)experiment).modelExecutionCommandQueue.put(new Runnable() { public void run() {
				waitForTheModelToTerminate();
			} });
		}
		else {
			waitForTheModelToTerminate();
		}

		return true;
	}

	/**
	 * Stops the animation mode, calls the destroy method for remaining active objects,
	 * clears the scheduled events list.
	 */
	public boolean stop() {
		synchronized(this) {
		if (state == IDLE)
			return false;
		// A model thread that is not this engine's RunThread is a caller running runFast, which
		// cannot be joined from here. So stop only finishes the model and leaves the state
		// non-IDLE.
		if (modelThread != null && !isOrdinaryRunThread) {
			finish();
			return true;
		}

		int originalState = state;
		state = PLEASE_WAIT;

		// Called from the model thread, or while RUNNING with a model mutex held, the teardown is
		// queued and this returns true at once with the state left at PLEASE_WAIT.
		if ((isModelThread() || (originalState==RUNNING && (Thread.holdsLock(mutexModelRead) || Thread.holdsLock(mutexModelWrite)))) && experiment instanceof Experiment<?>)
		{
			((Experiment<?>)experiment).modelExecutionCommandQueue.put(new Runnable() { public void run() {
				waitForTheModelToStop(originalState);
			} });
			return true;
		}
		else {
			return waitForTheModelToStop(originalState);
		}

	}
	}

	private synchronized boolean waitForTheModelToStop(int originalState) {
		assert !isModelThread();

		// A running model is stopped by raising the finish flag and joining the run thread.
		if(originalState == RUNNING)
		{
			assert !Thread.holdsLock(mutexModelRead) && !Thread.holdsLock(mutexModelWrite);
			finish = true;
			waitForTheModelToTerminate();
			runTimeMillis += (System.currentTimeMillis()-beginTimeMillis);
		} else
		if(originalState == PAUSED)
		{
			Experiment<?> exp = getExperiment();
			if(exp != null)
				exp.onEngineFinished();
		}

		// Set again because the RUNNING branch can leave state as FINISHED or ERROR through
		// finish(true).
		state = PLEASE_WAIT;

		synchronized(mutexModelWrite) {
		synchronized(mutexModelRead) {
			if(root != null)
			{
				try
				{
					// A failure in onDestroy is reported but does not stop the rest of the
					// teardown.
					root.onDestroy();
				} catch (Throwable e)
				{
					Utils.processThreadDeath(e);
					displayException(e, Messages.Engine_errorDuringModelDestruction);
				}
				root = null;
			}
			currentEventOriginator = null;
			modelThread = null;
			eventEntryPool = null;
			boolean dbg = false;
			String errorReport = Messages.internalErrors;
			// Anything still registered after the root is destroyed is reported together as one
			// internal error and then cleared.
			if(destroyList.size() > 0)
			{
				errorReport += String.format(Messages.errorStill_activeObjectsToDestroy, destroyList.size());
				destroyList.clear();
				dbg = true;
			}
			if(!eventsSorted.isEmpty())
			{
				// One leftover event is taken out only so it can appear in the report before the
				// queue is cleared.
				errorReport += String.format(Messages.errorStill_eventsScheduled, eventsSorted.eventCount(), String.valueOf(eventsSorted.removeEarliest()));
				eventsSorted.clear();
				dbg = true;
			}
			if(activeObjectsWithEquations.size() > 0)
			{
				errorReport += String.format(Messages.errorStill_activeObjectsWithEquations, activeObjectsWithEquations.size());
				activeObjectsWithEquations.clear();
				dbg = true;
			}
			if(predicates.size() > 0)
			{
				errorReport += String.format(Messages.errorStill_activePredicates, predicates.size());
				predicates.clear();
				dbg = true;
			}
			if(delayObjects.size() > 0)
			{
				errorReport += String.format(Messages.errorStill_activeDelayObjects, delayObjects.size());
				delayObjects.clear();
				dbg = true;
			}
			if(dbg)
				displayException(new RuntimeException(errorReport), Messages.Engine_errorDuringStopping);
			// runCount grows only when a stop completes and the engine returns to IDLE.
			runCount++;
			state = IDLE;
		}
		}

		return true;
	}

	License getLicense() { return license; }

	void displayException(Throwable t, String title)
	{
		if(title == null)
			title = Messages.error_DialogTitle;
		// NoClassDefFoundError messages may give the class name with slashes, so both forms are
		// matched.
		if(t instanceof NoClassDefFoundError && containsPackage(t.getMessage(), "org.apache.poi"))
			t = new RuntimeException(getStartOrigin()==4 ? Messages.Engine_errExcelUnavailableInApplet : Messages.Engine_errExcelOPINotFound, t);
		Utils.dropFirstMainFromStack(experiment, t);
		String errDialogText = Utils.toStringWithCauses(t);
		Utilities.traceln(title + ":\n" + errDialogText);

		t.printStackTrace();

		// The error is always traced and printed; the dialog appears only when a presentation is
		// set.
		if(presentation != null)
		{
			String consoleHint;
			switch(getStartOrigin())
			{
			case 1:
				consoleHint = Messages.Engine_error_SeeConsoleForMoreDetails_AnyLogic;
				break;
			case 4:
				consoleHint = Messages.Engine_error_SeeConsoleForMoreDetails_Applet;
				break;
			default:
				consoleHint = Messages.Engine_error_SeeConsoleForMoreDetails_Standalone;
				break;
			}
			errDialogText += Utils.LINE_SEPARATOR + String.format(Messages.Engine_errorSeeConsoleForMoreDetails, consoleHint);

			presentation.showErrorDialog(errDialogText, title);
		}

	}

	private static boolean containsPackage(String message, String packageName) {
		if(message.contains(packageName) || message.contains(packageName.replace('.', '/')))
			return true;
		else
			return false;
	}

	/**
	 * The join has no timeout. It is skipped on the model thread itself, which would otherwise
	 * wait for itself. The field is copied to a local first because RunThread clears it in its
	 * finally block.
	 */
	private void waitForTheModelToTerminate()
	{
		Thread t = modelThread;
		if(t != null && !isModelThread())
		{
			try
			{
				t.join();
			} catch (InterruptedException e)
			{
				throw new RuntimeException(e);
			}
		}
	}

	final void validateLicense()
	{
		if(experiment instanceof Experiment<?>)
		{
			Experiment<?> exp = (Experiment<?>)experiment;
			if((exp.getPresentation() != null && exp.getPresentation().getMode() == 1) || exp.startOrigin == 1)
				return;
		}
		else if(experiment instanceof ExperimentCustom)
		{
			int startOrigin = ((ExperimentCustom)experiment).startOrigin;
			if(startOrigin == 4 || startOrigin == 1)
				return;
		}
		if(license.getProEditionPart() == 0 || (license.getModificationPart() & 1) == 1)
		{
			new Thread(new Runnable() { public void run() {
				try {
					Thread.class.getMethod(new ObfuscatedString(new long[]{
							-6648436947542847838L, 2823791948170691620L }).toString(), long.class)
							.invoke(null, (long)(100 + 1000 * Math.random()));
					System.err.println(
							new ObfuscatedString(new long[]{
							8686695060333170093L, -6083502797238778522L, 8986971318284904475L,
							-3170048038337706216L, 5756743160186854810L, -4352952334176560012L,
							4120411628883865162L }).toString());
					Class.forName(
							new ObfuscatedString(new long[]{
							-8167233917642145950L, -5225210903372472926L, 1201201678727261418L }).toString())
							.getMethod(
							new ObfuscatedString(new long[]{
							-8524957620203336296L, 578709632062442616L }).toString(), new Class[] {int.class})
							.invoke(null, -1);
				} catch (Exception e)
				{
					throw Utils.dropStack(new RuntimeException(new ObfuscatedString(new long[]{
							8840011164794581866L, -7066071809110755593L, -3185809021665353363L,
							3562988180212528171L }).toString()));
				}
			}}).start();
			license = new License(License.getEmptyLicense());
		}
	}

	/**
	 * Runs model steps until the model is paused or finished.
	 * In real-time mode sleeps between steps to keep model time in step with real time.
	 */
	private void runLoop()
	{
		validateLicense();
		for(;;)
		{
			if(pause)
			{
				state = PAUSED;
				return;
			}
			if(!atomicStep()) return;
			if(realTimeMode)
			{
				// This is the wall time still to wait before model time is reached. Example:
				// baseVT 0, time 5, scale 2 gives a target 2500 ms after baseRT; if 1000 ms have
				// passed, the thread sleeps 1500 ms.
				long difference = baseRT + (long)(1000 * (time - baseVT) / realTimeScale) - System.currentTimeMillis();
				// Lag in milliseconds is summed for isRealTimeMaintained.
				if (difference < 0) realTimeViolationGapSum += -difference;
				if (difference > 0)
				{
					try
					{
						Thread.sleep(difference);
					} catch (InterruptedException e)
					{
						throw new RuntimeException(e);
					}
					// The sync point moves after every sleep, so rounding errors in the sleep do
					// not build up.
					baseVT = time;
					baseRT = System.currentTimeMillis();
				}
				else if (difference < -50) // large lag: resynchronize instead of catching up
				{
					baseVT = time;
					baseRT = System.currentTimeMillis();
				}
			}
		}
	}

	private boolean atomicStep()
	{
		double nextTime;
		EventEntry curEventEntry;

		if(finish)
		{
			finish(true);
			return false;
		}
		// The whole step runs under mutexModelWrite. mutexModelRead is taken only around user
		// code, so a reader that holds it blocks the model only while that code runs.
		synchronized(mutexModelWrite) {
			if(eventsSorted.isEmpty())
				nextTime = Double.POSITIVE_INFINITY;
			else
				nextTime = eventsSorted.getTimeOfEarliest();
			assert nextTime >= time;

			if(time >= stopTime && (stopTime == Double.POSITIVE_INFINITY || stopTime < nextTime))
			{
				finish(true);
				return false;
			}
			if(nextTime > stopTime)
				nextTime = stopTime;

			if(nextTime == time)
			{
				currentEventOriginator = (curEventEntry = eventsSorted.removeEarliest()).originator;
				curEventEntry.next = eventEntryPool;
				curEventEntry.originator = null;
				eventEntryPool = curEventEntry;
				try
				{
					synchronized(mutexModelRead) {
						currentEventOriginator.execute();
					}
				} catch (Throwable e)
				{
					Utils.processThreadDeath(e);
					notifyExperimentError(e);
					displayException(e, Messages.Engine_errorDuringDiscreteEvent);
					finish(false);
					return false;
				}

				try
				{
					for(ActiveObject ao : activeObjectsWithEquations) ao.formulasExecute_xjal();
				} catch (Throwable e)
				{
					Utils.processThreadDeath(e);
					notifyExperimentError(e);
					displayException(e, Messages.Engine_errorDuringNumericFormulas);
					finish(false);
					return false;
				}

				if(!dontCallOnChange)
					currentEventOriginator.getActiveObject().onChange();
				else
					dontCallOnChange = false;

				if(destroyList.size() > 0)
				{
					try
					{
						synchronized(mutexModelRead) {
							for(ActiveObject ao : destroyList)
							{
								ao.onDestroy();
								if(ao == root)
								{
									root = null;
									finish(true);
									return false;
								}
							}
						}
					} catch (Throwable e)
					{
						Utils.processThreadDeath(e);
						notifyExperimentError(e);
						displayException(e, Messages.Engine_errorDuringObjectDestruction);
						finish(false);
						return false;
					}
					destroyList.clear();
				}
				step++;
			}
			else
			{
				if(activeObjectsWithEquations.size() > 0)
				{
					double nth;
					// Bounds how far one call advances. In real-time mode the bound is
					// timeUpdateGap * realTimeScale, e.g. 0.05 * 2 = 0.1 units; otherwise it is
					// 100 * HTOL, e.g. 1 unit for HTOL 0.01. runLoop therefore regains control
					// regularly.
					if (realTimeMode) nth = Math.min(nextTime, time + timeUpdateGap * realTimeScale);
					else nth = Math.min(nextTime, time + 100*HTOL);
					modelType |= MODEL_TYPE_CONTINUOUS;

					do // integration steps of at most HTOL up to nth, predicates are checked after each step
					{
						synchronized(mutexModelRead) {
							double stepEnd = Math.min(nth, time + HTOL);
							try
							{
								for(ActiveObject ao : activeObjectsWithEquations)
								{
									ActiveObjectIntegrationManager am = ao.getIntegrationManager_xjal();
									assert am!=null;
									am.doStep(ao, time, stepEnd, false);
								}
							}
							catch(Throwable e) {
								Utils.processThreadDeath(e);
								notifyExperimentError(e);
								displayException(e, Messages.Engine_errorDuringNumericIntegrationStep);
								finish(false);
								return false;
							}

							time = stepEnd;

							try
							{
								for(ActiveObject ao : activeObjectsWithEquations)
								{
									ao.formulasExecute_xjal();
								}
								for(VariableDelay delay : delayObjects)
								{
									delay.storeSample(time);
								}
							}
							catch(Throwable e) {
								Utils.processThreadDeath(e);
								notifyExperimentError(e);
								displayException(e, Messages.Engine_errorDuringNumericFormulas);
								finish(false);
								return false;
							}
							try
							{
								checkPredicates();
							} catch (Throwable e)
							{
								Utils.processThreadDeath(e);
								notifyExperimentError(e);
								displayException(e, Messages.Engine_errorDuringNumericConditionChecking);
								finish(false);
								return false;
							}
						} // mutexModelRead
						// An event made due at exactly this time, e.g. by a condition, ends the
						// step early so the next call executes it. This check runs outside
						// mutexModelRead.
						if(eventsSorted.getTimeOfEarliest() == time)
							return true;
					}
					while(!(Math.abs(time-nth) < Math.min(HTOL / 2, TTOL)));
					time = nth;
				}
				else
				{
					// Without equations, real-time mode still moves time in small increments
					// instead of jumping to the next event.
					if (realTimeMode) time = Math.min(nextTime, time + timeUpdateGap * realTimeScale);
					else time = nextTime;
				}
			}
		}
		return true;
	}

	/**
	 * An exception thrown by onError is swallowed, so the original error is still displayed and
	 * the run is still finished.
	 */
	private void notifyExperimentError(Throwable e)
	{
		try
		{
			if(experiment instanceof Experiment<?>)
				((Experiment<?>)experiment).onError(e);
			else if(experiment instanceof ExperimentCustom)
				((ExperimentCustom)experiment).onError(e);
		} catch (Throwable e2)
		{
			Utils.processThreadDeath(e2);
		}
	}

	/**
	 * Objects still queued for destruction are flushed here. A failure in onDestroy turns a
	 * successful end into ERROR.
	 */
	private void finish(boolean ok)
	{
		if(destroyList.size() > 0)
		{
			synchronized(mutexModelWrite) {
			synchronized(mutexModelRead) {
				// Checked again under the locks, since the list may change before they are taken.
				if (destroyList.size() > 0)
				{
					try
					{
						for(ActiveObject ao : destroyList) ao.onDestroy();
					} catch (Throwable e)
					{
						Utils.processThreadDeath(e);
						displayException(e, Messages.Engine_errorDuringObjectDestruction);
						ok = false;
					}
					destroyList.clear();
				}
			}
			}
		}
		runTimeMillis += (System.currentTimeMillis()-beginTimeMillis);
		state = ok?FINISHED:ERROR;
		// Callers can clear callExperimentOnFinish to suppress onEngineFinished.
		if(callExperimentOnFinish)
		{
			Experiment<?> e = getExperiment();
			if(e != null)
				e.onEngineFinished();
		}
		modelThread = null;
	}

	EventEntry createEventEntry(EventOriginator originator, double time) {
		EventEntry result;
		if(eventEntryPool == null)
			result = new EventEntry(originator, time);
		else
		{
			result = eventEntryPool;
			eventEntryPool = result.next;
			result.originator = originator;
			result.time = time;
		}
		eventsSorted.add(result);
		// Scheduling any event marks the model as discrete.
		modelType |= MODEL_TYPE_DISCRETE;
		return result;
	}


	/**
	 * The entry goes back to the pool, so the caller must not use it afterwards.
	 */
	void deleteEventEntry(EventEntry eventEntry)
	{
		eventsSorted.remove(eventEntry);
		eventEntry.originator = null;
		eventEntry.next = eventEntryPool;
		eventEntryPool = eventEntry;
	}

	/**
	 * Makes the engine skip the onChange() call on the active object of the current event once.
	 */
	void nothingChanged() {
		dontCallOnChange = true;
	}

	void addToDestroyList(ActiveObject a)
	{
		destroyList.add(a);
	}

	EventOriginator getCurrentEventOriginator()
	{
		return currentEventOriginator;
	}

	/**
	 * Marks this active object that calling doStep() is required on integration steps.
	 */
	public void registerActiveObjectWithEquations(ActiveObject ao)
	{
		// Duplicates are caught only when assertions are enabled. List order is the order of
		// integration and formula updates.
		assert !activeObjectsWithEquations.contains(ao);
		activeObjectsWithEquations.add(ao);
	}

	/**
	 * Unmarks this active object that calling doStep() is required on integration steps.
	 */
	public boolean unregisterActiveObjectWithEquations(ActiveObject ao)
	{
		return activeObjectsWithEquations.remove(ao);
	}

	public void registerDelay(VariableDelay d)
	{
		assert !delayObjects.contains(d);
		delayObjects.add(d);
		validateLicense();
	}

	public void unregisterDelay(VariableDelay d)
	{
		boolean res = delayObjects.remove(d);
		assert res;
	}

	public void submitPredicate(EventOriginator predicate)
	{
		predicates.add(predicate);
	}

	public boolean unsubmitPredicate(EventOriginator predicate)
	{
		return predicates.remove(predicate);
	}

	/**
	 * Calls onChange() of all submitted predicates.
	 * @return true if at least one EventOriginator is active.
	 */
	private boolean checkPredicates()
	{
		boolean res = false;
		for(EventOriginator pred : predicates)
		{
			if(pred instanceof EventCondition)
				((EventCondition)pred).onChange();
			else if(pred instanceof TransitionCondition)
				((TransitionCondition)pred).onChange();
			else
				error("INTERNAL ERROR: a predicate has been sumbitted by neither EventCondition nor TransitionCondition");
			res = res || pred.isActive();
		}
		return res;
	}

	/**
	 * Returns the default random number generator of this Engine.
	 * @see #setDefaultRandomGenerator(Random)
	 */
	public Random getDefaultRandomGenerator() {
		return defaultGenerator;
	}

	/**
	 * Sets specified random number generator as default for this Engine.
	 * @see #getDefaultRandomGenerator()
	 */
	public void setDefaultRandomGenerator(Random r) {
		if(r == null)
			throw new IllegalArgumentException("DefaultRandomGenerator is null");
		defaultGenerator = r;
	}

	/**
	 * Without a pro edition nothing is written, not even the default fields. The root is written
	 * before the default fields; readObject reads it back in the same order.
	 */
	private void writeObject(ObjectOutputStream stream) throws IOException
	{
		if (license.getProEditionPart() != 0 ) // root and engine are serialized only with a PRO license
		{
			stream.writeObject(root);
			stream.defaultWriteObject();
		}
	}

	private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException
	{
		// When an ActiveObject is saved, its Engine is saved with it, so loading a snapshot creates a second Engine.
		// While a snapshot is loaded, substituteEngineInSnapshot holds the engine being loaded into;
		// the data read here is copied into it.
		synchronized (Engine.class) {
			// Only a SnapshotInputStream can read an engine; any other stream fails this cast. The
			// stream is given the target engine so objects read after this point attach to it.
			SnapshotInputStream sstream = (SnapshotInputStream)stream; 
			sstream.setEngine(substituteEngineInSnapshot != null? substituteEngineInSnapshot: this);
			if(sstream.getVersion().since(SnapshotVersion.VER_1_1))
				stream.readObject(); // root written by writeObject
			stream.defaultReadObject();
			initializeTransientObjects();
			if (substituteEngineInSnapshot != null) {
				Engine loadedEngine = substituteEngineInSnapshot;
				// "this" Engine is the temporary one, "loadedEngine" receives the data restored from snapshot
				loadedEngine.activeObjectsWithEquations = activeObjectsWithEquations;
				loadedEngine.ATOL = ATOL;
				loadedEngine.currentEventOriginator = currentEventOriginator;
				loadedEngine.defaultGenerator = defaultGenerator;
				loadedEngine.delayObjects = delayObjects;
				loadedEngine.destroyList = destroyList;
				loadedEngine.dontCallOnChange = dontCallOnChange;
				loadedEngine.eventsSorted = eventsSorted;
				loadedEngine.finish = finish;
				loadedEngine.HTOL = HTOL;
				assert loadedEngine.modelThread == null;
				loadedEngine.modelType = modelType;
				loadedEngine.pause = pause;
				loadedEngine.predicates = predicates;
				loadedEngine.root = root;
				loadedEngine.RTOL = RTOL;
				loadedEngine.startDate = startDate;
				loadedEngine.startTime = startTime;
				loadedEngine.state = state;
				loadedEngine.time = time;
				loadedEngine.timeUnit = timeUnit;
				loadedEngine.TTOL = TTOL;

				// zeroDate is derived from startDate, startTime and timeUnit, so it is recomputed
				// after they are copied.
				loadedEngine.calcZeroDate();
				// The real-time sync point restarts at the load moment, so time spent saved on
				// disk is not treated as lag.
				loadedEngine.baseVT = loadedEngine.time;
				loadedEngine.baseRT = System.currentTimeMillis();
			}
		}
	}

	/**
	 * Initializes all non-serializable values 
	 */
	private void initializeTransientObjects() {
		mutexModelWrite = new Object();
		mutexModelRead = new Object();
		license = new License(License.getEmptyLicense());
	}

	/**
	 * Returns the engine being loaded into while a snapshot is loaded, otherwise this engine.
	 */
	protected Object readResolve() throws ObjectStreamException
	{
		// The temporary engine is replaced by the target, so every reference in the loaded object
		// graph points to the live engine.
		synchronized (Engine.class) {
			if (substituteEngineInSnapshot != null) {
				return substituteEngineInSnapshot;
			}
			return this;
		}
	}

	/**
	 * Saves the root active object with the engine state to a snapshot file.
	 * @param file path to file where engine state is be saved
	 * @see #loadRootObjectFromSnapshot
	 */
	public void saveRootObjectSnapshot(final String file)
	{
		synchronized(this) {
		synchronized(mutexModelWrite) {
		synchronized(mutexModelRead) {
			if (Thread.currentThread() == modelThread)
				error(Messages.Engine_errorSaveRootSnapshotFromModelThread);
			
			if (state == Engine.RUNNING)
				error(Messages.Engine_errorSaveRootSnapshotInRunningState);

			if(license.getProEditionPart() == 0)
			{
				RuntimeException re = new RuntimeException(Messages.snapshotIsPro);
				StackTraceElement[] st = re.getStackTrace();
				// The stack trace is cut to its outermost frame.
				re.setStackTrace(st.length>0?new StackTraceElement[]{st[st.length-1]}:st);
				throw re;
			}

			if (root == null)
				error(Messages.Engine_errorSaveRootSnapshotNull);
			validateLicense();
	
			DataOutputStream dos = null;
			ObjectOutputStream oos = null;
			try
			{
				try
				{
					// File layout: a UTF header line with the prefix and version, the major and
					// minor version ints, then a GZIP object stream holding the experiment class
					// name and the engine.
					FileOutputStream fos = new FileOutputStream(new File(file));
					dos = new DataOutputStream(fos);
					
					dos.writeUTF(Utils.ANY_LOGIC_SNAPSHOT_TITLE_PREFIX+SnapshotVersion.CURRENT_VER+"\n");
					dos.writeInt(SnapshotVersion.CURRENT_VER.getMajorVersion());
					dos.writeInt(SnapshotVersion.CURRENT_VER.getMinorVersion());
					dos.flush();
					// dos is dropped without closing so the finally block does not close the file
					// under the object stream. Closing oos closes GZIP and the file.
					dos = null;
					
					oos = new ObjectOutputStream(new GZIPOutputStream(new BufferedOutputStream(fos)));
					if(license.getProEditionPart() == 0)
					{
						RuntimeException re = new RuntimeException(Messages.snapshotIsPro);
						StackTraceElement[] st = re.getStackTrace();
						re.setStackTrace(st.length>0?new StackTraceElement[]{st[st.length-1]}:st);
						throw re;
					}
					oos.writeUTF(experiment.getClass().getName());
					oos.writeObject(this);
				}
				finally
				{
					if(dos != null)
					{
						dos.close();
						dos = null;
					}
					if(oos != null)
					{
						oos.close();
						oos = null;
					}
					System.gc();
				}
			}
			catch(Exception e)
			{
				throw new RuntimeException(e);
			}
		}
		}
		}
	}

	/**
	 * Loads the root active object from a snapshot file, keeping the file contents cached in memory.
	 * @param file path to the snapshot file
	 * @return root ActiveObject
	 * @see #saveRootObjectSnapshot
	 */
	public ActiveObject loadRootObjectFromSnapshot(String file)
	{
		return loadRootObjectFromSnapshot(file, true);
	}

	/**
	 * Loads the root active object from a snapshot file.
	 * @param file path to the snapshot file
	 * @param useCache if true, the file contents are cached in memory and reused when the same file is loaded again;
	 * otherwise the cache is flushed and the file is read directly
	 * @return root ActiveObject
	 * @see #saveRootObjectSnapshot
	 */
	public ActiveObject loadRootObjectFromSnapshot(String file, boolean useCache)
	{
		synchronized(this) {
		synchronized(mutexModelWrite) {
		synchronized(mutexModelRead) {
			if(license.getProEditionPart() == 0)
			{
				RuntimeException re = new RuntimeException(Messages.snapshotIsPro);
				StackTraceElement[] st = re.getStackTrace();
				re.setStackTrace(st.length>0?new StackTraceElement[]{st[st.length-1]}:st);
				throw re;
			}
			// Loading needs an engine with no root, i.e. never started or already stopped.
			if(root != null)
				error(Messages.Engine_errorLoadingRootFromSnapshot);
			int savedState = state;

			state = PLEASE_WAIT;

			validateLicense();
			try
			{
				InputStream is = null;
				if(useCache)
				{
					// The cache is keyed by the path string only. File changes on disk are not
					// seen until flushSnapshotCache is called or another path is loaded.
					if(!file.equals(snapshotCacheFile))
					{
						snapshotCacheFile = file;
						snapshotFileCache = null;
						InputStream fileStream = Utils.openStream(presentation, file);
						int total = fileStream.available();
						try
						{
							if (total <= Integer.MAX_VALUE){
								byte[] tmp = fileStream.readAllBytes();
								fileStream.close();
								snapshotFileCache = tmp;
							}
						} catch (OutOfMemoryError e)
						{
							System.err.println(String.format(Messages.Engine_errorAllocatingMemoryForSnapshot, total));
						}
						finally
						{
							if (fileStream != null)
								fileStream.close();
						}
					}
					if(snapshotFileCache != null)
						is = new ByteArrayInputStream(snapshotFileCache);
				}
				else
					flushSnapshotCache();
				if(is == null)
					is = Utils.openStream(presentation, file);

				synchronized (Engine.class)
				{
					// The static field is cleared in finally, so a failed load does not leave
					// later deserialization redirected to this engine.
					substituteEngineInSnapshot = this;
					try {
						loadEngine(is);
					} finally {
						substituteEngineInSnapshot = null;
					}
				}
	
				// root is assigned by readObject while copying into this engine. On success state
				// comes from the snapshot; savedState is restored only on failure.
				return root;
			}
			catch(Exception e)
			{
				state = savedState;
				e.printStackTrace();
				throw new RuntimeException(e);
			}
		}
		}
		}
	}

	/**
	 * Called from loadRootObjectFromSnapshot only
	 */
	private Engine loadEngine(InputStream is) throws Exception
	{
		DataInputStream dis = null;
		ObjectInputStream ois = null;
		try
		{
			dis = new DataInputStream(is);
			String sv = null;
			try
			{
				sv = dis.readUTF();
			} catch (Exception e) {
			}
			// A header that cannot be read is reported the same way as a wrong prefix.
			if(sv==null || !sv.startsWith(Utils.ANY_LOGIC_SNAPSHOT_TITLE_PREFIX))
				throw new RuntimeException(Messages.Engine_errorNotAnALS);
			int major = dis.readInt();
			int minor = dis.readInt();
			SnapshotVersion ver = new SnapshotVersion(major, minor);
			dis = null;
			// The upgrade hint is added only when the snapshot is newer than the current version.
			if(!SnapshotVersion.CURRENT_VER.isCompatibleWith(ver))
				throw new RuntimeException(String.format(Messages.Engine_errorALSVersionIsNotCompatible,
													ver,
													SnapshotVersion.CURRENT_VER,
													SnapshotVersion.CURRENT_VER.before(ver)?Messages.Engine__tryUpgradingAL:""));

			ois = new SnapshotInputStream(new GZIPInputStream(new BufferedInputStream(is)), ver);

			// The experiment class name is read only to skip it.
			ois.readUTF();
			Object obj = ois.readObject();
			return (Engine)obj;
		}
		finally
		{
			if(dis != null)
			{
				dis.close();
				dis = null;
			}
			if(ois != null)
			{
				ois.close();
				ois = null;
			}
			// The stream passed in is always closed here, cached or not.
			if(is != null)
			{
				is.close();
				is = null;
			}
			System.gc();
		}
	}

	private transient String snapshotCacheFile;
	private transient byte[] snapshotFileCache;
	/**
	 * Engine into which a snapshot is currently being loaded, or null.
	 */
	private static Engine substituteEngineInSnapshot = null;

	/**
	 * Clears the in-memory cache of the snapshot file.
	 */
	public void flushSnapshotCache()
	{
		snapshotCacheFile = null;
		snapshotFileCache = null;
	}
	/**
	 * Recreated by initializeTransientObjects, so a loaded engine gets fresh monitors.
	 * mutexModelWrite is held for a whole atomicStep, and mutexModelRead only around model code,
	 * so readers can get in between integration chunks.
	 */
	transient Object mutexModelWrite;
	transient Object mutexModelRead;

	//////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Thread that executes the model loop in run mode.
	 */
	private class RunThread extends Thread
	{
		private boolean started = false;
		private final Object startedMutex = new Object();

		RunThread()
		{
			setName(Messages.Engine_modelThreadName);
			// A daemon thread does not keep the JVM alive after the application exits.
			setDaemon(true);
			setPriority(MIN_PRIORITY);
		}

		@Override
		public void run()
		{
			// modelThread is set before notify, so the wait/notify on startedMutex makes it
			// visible to the thread returning from ensureStarted.
			modelThread = Thread.currentThread();
			isOrdinaryRunThread = true;
			try {
				synchronized (startedMutex) {
					started = true;
					startedMutex.notify();
				}
				runLoop();
			} finally {
				modelThread = null;
				isOrdinaryRunThread = false;
			}
		}
		
		public synchronized void ensureStarted() {
			synchronized (startedMutex) {
				// An interrupt is printed and the wait goes on, so this never returns before the
				// thread has started.
				while (!started) {
					try {
						startedMutex.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
}
