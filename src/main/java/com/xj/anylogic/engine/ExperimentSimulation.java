package com.xj.anylogic.engine;

import com.xj.anylogic.engine.internal.ActiveView;
import com.xj.anylogic.engine.internal.Messages;
import com.xj.anylogic.engine.internal.ObfuscatedString;
import com.xj.anylogic.engine.internal.SnapshotInputStream;
import com.xj.anylogic.engine.internal.Utils;
import com.xj.anylogic.engine.presentation.Presentation;

import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Base class of experiments that run a single simulation through their own
 * engine.
 * 
 * @param <ROOT>
 *            base type of the top-level active object in the simulation
 *            hierarchy
 */
public abstract class ExperimentSimulation<ROOT extends ActiveObject> extends
		Experiment<ROOT> {

	private static final long serialVersionUID = 734693718657533833L;

	private transient Engine engine; // not null

	public ExperimentSimulation() {
		engine = new Engine();
		engine.setExperiment(this);

		initDefaultRandomNumberGenerator(engine);
		setupEngine(engine);
	}

	
	@Override
	public Engine getEngine() {
		return engine;
	}

	@Override
	public int getState() {
		// Only the engine states IDLE, PAUSED, RUNNING, FINISHED, ERROR and PLEASE_WAIT are valid; any
		// other code throws.
		switch (engine.getState()) {
		case Engine.IDLE:
			return IDLE;
		case Engine.PAUSED:
			return PAUSED;
		case Engine.RUNNING:
			return RUNNING;
		case Engine.FINISHED:
			return FINISHED;
		case Engine.ERROR:
			return ERROR;
		case Engine.PLEASE_WAIT:
			return PLEASE_WAIT;
		default:
			throw new RuntimeException(Messages.ExperimentSimulation_errorUnknownEngineState);
		}
	}

	@Override
	public double getProgress() {
		return engine.getProgress();
	}

	@Override
	public double getRunTimeSeconds() {
		return engine.getRunTimeMillis() / 1000.0;
	}

	/**
	 * Runs the simulation, starting it first if it has not been started yet.
	 * When called from the model thread, the command is queued instead.
	 */
	@Override
	public void run() {
		// Commands from the model thread are queued, because taking the engine lock or running the
		// engine from inside its own thread would re-enter it.
		if (engine.isModelThread()) {
			modelExecutionCommandQueue.put(new Runnable() {
				@Override
				public void run() {
					ExperimentSimulation.this.run();
				}
			});
			return;
		}
		
		if (!isCommandEnabled(RUN)) {
			return;
		}
		synchronized (engine) {
			// A first run creates and starts the model; later runs resume the existing one.
			if (engine.getState() == Engine.IDLE) {
				start();
			}
			engine.validateLicense(); // last check before running the simulation
			engine.run();
		}
	}

	/**
	 * Starts the simulation if it has not been started yet, otherwise makes
	 * one engine step. When called from the model thread, the command is
	 * queued instead.
	 */
	@Override
	public void step() {
		if (engine.isModelThread()) {
			modelExecutionCommandQueue.put(new Runnable() {
				@Override
				public void run() {
					step();
				}
			});
			return;
		}
		
		synchronized (engine) {
			if (!isCommandEnabled(STEP)) {
				return;
			}
			if (engine.getState() == Engine.IDLE) {
				// The first step only creates and starts the model and does not advance it.
				start();
			} else {
				engine.step();
			}
		}
	}

	/**
	 * Pauses execution of the simulation.
	 */
	@Override
	public void pause() {
		if (engine.isModelThread()) {
			modelExecutionCommandQueue.put(new Runnable() {
				@Override
				public void run() {
					pause();
				}
			});
			return;
		}
		
		synchronized (engine) {
			if (!isCommandEnabled(PAUSE)) {
				return;
			}
			engine.pause();
		}
	}

	/**
	 * Finishes the simulation.
	 */
	public void finish() {
		engine.finish();
	}

	/**
	 * Stops the simulation.
	 */
	@Override
	public void stop() {
		if (engine.isModelThread()) {
			modelExecutionCommandQueue.put(new Runnable() {
				@Override
				public void run() {
					stop();
				}
			});
			return;
		}
		
		synchronized (engine) {
			if (!isCommandEnabled(STOP)) {
				return;
			}
			engine.stop();
		}
		// Called outside the engine lock so the collection does not hold up other commands waiting
		// on the engine.
		System.gc();
	}
	
	/**
	 * Override this method to set parameters of the root active object of
	 * the model. This method is called after the root active object has been
	 * created and before the simulation is started.
	 * 
	 * @param root
	 *            top-level active object of the model
	 * @param loadedFromSnapshot
	 *            whether the root is loaded from a snapshot
	 */
	public abstract void setupRootParameters(ROOT root, boolean loadedFromSnapshot);
	
	

	void start() {
		reset();
		validateLicense(); // last check before creating a model
		try {
			engine.resetBeforeStart();
			
			ROOT root = (ROOT) internalCreateRoot(engine); // create root active object
			
			setupRootParameters(root, isLoadRootFromSnapshot());

			onBeforeSimulationRun(root);

			// initialize execution of simulation
			if (engine.getState() == Engine.IDLE) {
				engine.start(root);
			}
		} catch (Throwable e) { // catch errors during start of simulation
			// Errors during model creation are reported through the engine instead of being thrown
			// to the caller.
			Utils.processThreadDeath(e);
			engine.displayException(e, Messages.ExperimentSimulation_errorDuringModelCreation);
		}
	}

	public final ActiveView ep_xjal() {
		try {
			return (ActiveView)Class.forName(new ObfuscatedString(new long[]{ -860018118408990335L, 7536305049806872128L, 8652829087349601600L, 8634630386790754228L, -1852198329192675493L }).toString()) //$NON-NLS-1$
				.getDeclaredConstructor(ExperimentSimulation.class)
				.newInstance(this);
		} catch (Throwable t) {
			Utils.processThreadDeath(t);
			// Any failure to load or build the view gives null, so callers must handle a null
			// result.
			return null;
		}
	}

	private void readObject(java.io.ObjectInputStream in)
			throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		this.engine = SnapshotInputStream.getEngine(in);
	}

	@Override
	public void registerPresentation_xjal(Presentation sim) {
		super.registerPresentation_xjal(sim);
		engine.setPresentation(sim);
	}
	
}
