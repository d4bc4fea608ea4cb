package com.xj.anylogic.engine;

import com.xj.anylogic.engine.internal.ActionQueue;
import com.xj.anylogic.engine.internal.Messages;
import com.xj.anylogic.engine.internal.ObfuscatedString;
import com.xj.anylogic.engine.internal.Utils;
import com.xj.anylogic.engine.internal.presentation.UtilitiesDrawing;
import com.xj.anylogic.engine.presentation.Presentation;

import java.awt.Container;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Random;

/**
 * Base class for all AnyLogic experiments. <br> Every AnyLogic experiment
 * must be a subclass of this class.
 * The generic type {@code <ROOT>} is a class of the model's root object.
 */
public abstract class Experiment<ROOT extends ActiveObject> extends Utilities {
	private static final long serialVersionUID = -2331371218900966711L;

	// ============================================================= //
	//                     Final static fields                       //
	// ============================================================= //

	/**
	 * Status code: model is not running 
	 */
    public static final int IDLE = 0;
	/**
	 * Status code: model was started and paused
	 */
    public static final int PAUSED = 1;
	/**
	 * Status code: model is running (at least a part of) its simulation run
	 */
    public static final int RUNNING = 2;
	/**
	 * Status code: model finished its simulation run
	 */
    public static final int FINISHED = 4;
	/**
	 * Status code: AnyLogic error occurred while executing the model
	 */
    public static final int ERROR = 5;
	
	/**
	 * In this state the command STOP is disabled.
	 */
	public static final int PLEASE_WAIT = 6;

	/**
	 * Command code: open model results
	 */
	public static final int OPEN_RESULTS = 0;
	/**
	 * Command code: save model results
	 */
    public static final int SAVE_RESULTS = 1;
	/**
	 * Command code: open model snapshot
	 */
    public static final int OPEN_SNAPSHOT = 2;
	/**
	 * Command code: save model snapshot
	 */
    public static final int SAVE_SNAPSHOT = 3;
	/**
	 * Command code: run simulation run
	 */
    public static final int RUN = 4;
	/**
	 * Command code: step ahead
	 */
    public static final int STEP = 5;
	/**
	 * Command code: pause the simulation run
	 */
    public static final int PAUSE = 6;
	/**
	 * Command code: stop the simulation run
	 */
    public static final int STOP = 7;
	
	// ============================================================= //
	//                           Attributes                          //
	// ============================================================= //

    /**
     * Current name of the Experiment.
     */
    private String name;
    
    /**
     * Indicates if this experiment object has been destroyed
     * (used to guarantee 'destroyed' to be called once).
     */
    private boolean destroyed = false;
    
	/**
	 * File name of the snapshot to load the experiment root 
	 * object from.
	 */
	private String snapshotFileName = null;

    /**
     * Command line arguments for the simulation run. 
     * (Are just passed as a Experiment field;
     * no any other operation undertaken).
     */
    private String[] commandLineArguments = null;
	
    /**
     * One of the START_* codes, worked out once at construction from the call stack.
     */
    final int startOrigin;
	// ============================================================= //
	//                             public                            //
	// ============================================================= //
    
    /**
     * Sets name of the Experiment.
     */
    public void setName(String name) {
    	this.name = name;
    }
    
    /**
     * Returns name of the Experiment instance.
     */
	public String getName() {
		return name;
	}
	
	/**
	 * Reports an error to the engine, prefixed with the experiment name.
	 */
	public void error(String message) {
		getEngine().error(getName()+":"+Utils.LINE_SEPARATOR+message);
	}
	
	/**
	 * Returns the run counter.
	 */
	public int getRunCount() {
		return getEngine().getRunCount();
	}
	
	/**
	 * Returns the step counter.
	 */
	public long getStep() {
		return getEngine().getStep();
	}
	
	/**
	 * Returns current experiment state. 
	 * @return One of the state constants ({@link #IDLE}, {@link #PAUSED}, {@link #RUNNING}, 
	 *         {@link #FINISHED}, {@link #ERROR}). 
	 */
	public abstract int getState();
	
	/**
	 * Returns progress of the simulation run of the model. 
	 * @return Double in the range from 0 to 1, i.e. 1 means that the simulation run was finished already. 
	 */
	public abstract double getProgress();
	
	/**
	 * Returns the run duration in the simulated time.
	 * @return the difference between the current model time and the simulation start time expressed in seconds.
	 */
	public abstract double getRunTimeSeconds();

	/**
	 * Returns the width of the window of this experiment.
	 * Returns 800 by default.
	 */
	public int getWindowWidth() {
		return 800;
	}

	/**
	 * Returns the height of the window of this experiment.
	 * Returns 600 by default.
	 */
	public int getWindowHeight() {
		return 600;
	}

    /**
     * Returns Presentation of the experiment.
     */
	public Presentation getPresentation() {
		return presentation;
	}
	
	/**
	 * Runs the execution of the model.<br>
	 * If experiment state is IDLE it starts the simulation.<br>
	 * If experiment state is PAUSED model execution continues.
	 */
	public abstract void run();
	
	/**
	 * Executes one step of the model.
	 */
	public abstract void step();
	
	/**
	 * Pauses the execution of the model.
	 */
	public abstract void pause();
	
	/**
	 * Stops the execution of the model.
	 */
	public abstract void stop();
	
	/**
	 * Closes the experiment.
	 */
	public void close() {
		getPresentation().close();
	}
	
	
    /**
     * Returns true if the command is enabled now.
     * Else returns false.
     */
    public boolean isCommandEnabled(int commandId) {
    	int state = getState();
    	switch (commandId) {
    	      case OPEN_RESULTS:
    	      case SAVE_RESULTS:
    	    	  if (state==IDLE) 
    	    		  return true;
    	    	  else 
    	    		  return false;
    	      case OPEN_SNAPSHOT:
    	      case SAVE_SNAPSHOT:
    	    	  if (state!=IDLE && state!=PAUSED) 
    	    		  return false;
    	    	  else 
    	    		  return true;
    	      case RUN:
    	      case STEP:
    	    	  if (state!=IDLE && state!=PAUSED) 
    	    		  return false;
    	    	  else 
    	    		  return true;
    	      case PAUSE:
    	    	  if (state==RUNNING) 
    	    		  return true;
    	    	  else 
    	    		  return false;
    	      case STOP:
    	    	  // STOP is allowed in every state except IDLE and PLEASE_WAIT, including FINISHED
    	    	  // and ERROR.
    	    	  if (state!=IDLE && state!=PLEASE_WAIT) 
    	    		  return true;
    	    	  else 
    	    		  return false;
    	}
    	// An unknown command id is an error rather than being treated as disabled.
    	throw new RuntimeException(String.format(Messages.Experiment_errorIllegalCommandId, commandId));
    }   
	
	
	/**
	 * Sets the snapshot file to load the experiment root object from.
	 * Requires the Professional edition; otherwise throws an exception.
	 * <p>
	 * Example of using the method: <code>setLoadRootFromSnapshot("C:/snapshot.alsx")</code>;
	 */
	public final void setLoadRootFromSnapshot(String fileName) {
	    // Snapshot loading is refused when the license edition part is 0.
	    if (getEngine().getLicense().getProEditionPart()==0) {
        	RuntimeException e = new RuntimeException(Messages.snapshotIsPro);
        	// Keep only the outermost stack element
        	StackTraceElement[] stk = e.getStackTrace();
        	// The thrown exception keeps only the last stack element, the outermost caller, or an
        	// empty trace if there was none.
        	e.setStackTrace(stk.length>0? new StackTraceElement[]{stk[stk.length-1]}:stk);
        	throw e;
	    }
		snapshotFileName = fileName;
	}

	/**
	 * Returns if the experiment root object is to be loaded from the snapshot.
	 */
	public final boolean isLoadRootFromSnapshot() {
		return snapshotFileName!=null;
	}

	/**
	 * Returns snapshot file name to load the experiment root object from. 
	 * @see #setLoadRootFromSnapshot(String)
	 */
	public final String getSnapshotFileName() {
		return snapshotFileName;
	}

	/**
	 * Returns the command line arguments array.
	 * NEVER returns null.
	 */
    public final String[] getCommandLineArguments() {
    	// Filled in lazily so callers always get an array, empty when no arguments were set.
    	if (commandLineArguments==null) 
    		commandLineArguments = new String[0];
		return commandLineArguments;
    }
	
	/**
	 * Creates the model's root object.
	 * @param engine - the model's engine
	 */
	public abstract ROOT createRoot(Engine engine);

	/**
	 * Called before each simulation run.
	 */
	public void onBeforeSimulationRun(ROOT root) {}
	
	/**
	 * Called when simulating process finished.
	 */
	public void onEngineFinished() {}

	/**
	 * Resets the experiment state.
	 */
	public void reset() {}

    /**
     * The model setup logic.
     * Passed container is the container for the experiment presentation.
     */
	public void setup(Container presentationContainer) {}

	/**
	 * Triggered when the experiment is ready to customize the engine.
	 */
	public void setupEngine(Engine engine) {}
	
    /**
     * When invoked, the experiment should free all allocated system resources.
     */
	public void onDestroy() {}
	
	/**
	 * Is invoked when the experiment is destroyed.
	 */
	public void onDestroy_xjal() {
	    destroyed = true;
	}
	
	/**
	 * Initializes the default random number generator of the engine.
	 */
	public void initDefaultRandomNumberGenerator(Engine engine) {
        engine.setDefaultRandomGenerator(new Random());
	}

	/**
	 * Called when the execution is stopped due to an error.
	 */
    public void onError(Throwable e) {}

    /**
     * If the experiment is collected without being destroyed, destruction is still marked before
     * finalization.
     */
    @Override
	protected void finalize() throws Throwable {
    	// Make sure onDestroy_xjal() has been called before collection
    	if (!destroyed) 
    		onDestroy_xjal();
		super.finalize();
	}


	// ============================================================= //
	//                       private / protected                     //
	// ============================================================= //

	private static void prepareLookAndFeel() {
        Utils.setSystemLookAndFeel();
        UtilitiesDrawing.setDefaultFonts();
	}
    
    /**
     * The transient queues must be created before any other setup; readObject creates them again
     * after deserialization.
     */
    Experiment() {
    	initializeTransientObjects();

    	prepareLookAndFeel();

    	startOrigin = getStartOrigin(getClass());

    	// Experiments must not be declared in the engine package
    	final Class c = getClass();
    	// A subclass declared in the engine package is rejected with an exception whose stack is
    	// dropped.
    	if (c.getPackage().getName().equals(Experiment.class.getPackage().getName())) 
			throw Utils.dropStack(new RuntimeException(String.format(new ObfuscatedString(new long[]{6370314848326493843L,
					6155585140794102918L, 7205626232876837705L, -377035900361378979L, 174790958935750592L,
					6118339528422259929L, -8636750989196673430L, -8300495128059540276L}).toString(), c.getCanonicalName())));
    }
	
	static final int START_UNKNOWN = 0;
	static final int START_FROM_ANYLOGIC_IDE = 1;
	static final int START_AS_APPLICATION = 2;
	/**
	 * These codes are powers of two, although only single values are returned.
	 */
	static final int START_AS_APPLET = 4;
    
    // Detects how the model was started by inspecting the call stack
	static int getStartOrigin(final Class<?> c) { 
		// Checking if called from AnyLogic IDE 
		final StackTraceElement stk[] = Thread.currentThread().getStackTrace();                
		// The IDE start is detected from the outermost stack frame's class and method, and also
		// needs Utils.verifyModelCanBeStartedFromIDE() to pass.
		if (new ObfuscatedString(new long[]{2630376011827666459L, 6615018942279074079L, -6809246392406092892L,
				916361645074650345L}).toString().equals(stk[stk.length-1].getClassName()) 
        		&& new ObfuscatedString(new long[]{1155955779445536596L, 3164541796541974641L}).toString()
        		.equals(stk[stk.length-1].getMethodName())
        		&& Utils.verifyModelCanBeStartedFromIDE()) 
		{
			return Experiment.START_FROM_ANYLOGIC_IDE;
		} else {
		    // Checking if called as an applet. 
			// Note this check is very approximate, although we do not need a precise answer here
		    for (int i=0; i<stk.length; i++) {
		    	final StackTraceElement elem = stk[i];
		    	if (elem.getClassName().equals(c.getCanonicalName())
		    		&& new ObfuscatedString(new long[]{-494787531462748492L, 8880837026880843824L}).toString()
		    		.equals(elem.getMethodName())) 
		    	{
		    		// An applet start is reported only when the frame right after a matching
		    		// method of the class also has the expected name; the first match ends the
		    		// search.
		    		if (i+1<stk.length) 
		    			if (new ObfuscatedString(new long[]{8353499180602445631L, -2866408868596884146L}).toString()
		    					.equals(stk[i+1].getMethodName())) 
		    				return START_AS_APPLET;
    				break;
		    	}
		    }
		    return Experiment.START_AS_APPLICATION;
    	}
    }
	
    
	// ============================================================= //
	//                          for xj.al                            //
	// ============================================================= //

    public transient ActionQueue modelExecutionCommandQueue;
    
    public transient ActionQueue mutexModelActionQueue;
	
	/**
	 * Creates the model's root object: loads it from the snapshot if one is set,
	 * otherwise initializes the default random number generator, validates
	 * the license and calls {@link #createRoot(Engine)}.
	 */
	protected ROOT internalCreateRoot(Engine engine) {
		if (snapshotFileName!=null) {
			// A root loaded from a snapshot skips random generator setup and license validation,
			// since the snapshot supplies its own state.
			return (ROOT)engine.loadRootObjectFromSnapshot(snapshotFileName);
		} else {
			initDefaultRandomNumberGenerator(engine);
			validateLicense();
			return createRoot(engine);
		}
	}

	/**
	 * Command line arguments.
	 * Just passed as a value.
	 * No any other operation undertaken.
	 */
	public void setCommandLineArguments_xjal(String[] value) {
		commandLineArguments = value;
	}
	
    public Object getMutexRead_xjal() {
    	return getEngine().mutexModelRead;
    }
    public Object getMutexWrite_xjal() {
		return getEngine().mutexModelWrite;
    }

    /**
     * Setting Presentation of the experiment.
     */
	public void registerPresentation_xjal(Presentation presentation) {
		this.presentation = presentation;
	}
	
	// ============================================================= //
	//                           - private                           //
	// ============================================================= //

	private transient Presentation presentation;
	
	private void initializeTransientObjects() {
		// The numbers passed are constructor arguments of ActionQueue; they are recreated after
		// deserialization because the queues are transient.
		modelExecutionCommandQueue = new ActionQueue(Messages.Engine_modelExecutionCommandQueueName, 10, true);
		mutexModelActionQueue = new ActionQueue(Messages.Engine_mutexModelActionQueueName, 5, true);
	}
	
    /**
     * Restores the transient fields after deserialization.
     */
    private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
        s.defaultReadObject();
    	initializeTransientObjects();
    }
}
