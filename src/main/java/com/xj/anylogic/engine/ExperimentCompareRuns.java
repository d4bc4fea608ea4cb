package com.xj.anylogic.engine;

import com.xj.anylogic.engine.internal.License;
import com.xj.anylogic.engine.internal.Messages;
import com.xj.anylogic.engine.internal.ObfuscatedString;
import com.xj.anylogic.engine.internal.Utils;

public abstract
class ExperimentCompareRuns<ROOT extends ActiveObject> extends ExperimentRunFast<ROOT> {
	private static final long serialVersionUID = -6688751739228434697L;

	public ExperimentCompareRuns() {
		super(true);
		License license;
		try {
			license = (License) Class.forName(new ObfuscatedString(new long[]{
					-5498472829899749133L,
					-4217854663307261152L,
					-6959764751642496369L,
					4094482395953436896L,
					-3244199934056525639L}).toString()).getMethod(new ObfuscatedString(new long[]{
							2722925655962636183L,
							-602473661453675927L,
							5937411269849974277L}).toString()).invoke(getEngine());
		} catch (Exception e) {
			license = new License(License.getEmptyLicense());
		}
		// Construction fails unless the license has a nonzero pro edition part or bit 0x8000 set
		// in its edition part. If the reflective lookup above throws, the license falls back to
		// License.getEmptyLicense(), and this check still runs.
		if (license.getProEditionPart() == 0 && (license.getEditionPart() & 0x8000) == 0) {
			throw Utils.dropStack( new RuntimeException(Messages.extendedExperimentsArePro) );
		}
	}

	public final double getProgress() {
		// IDLE reports 0, and FINISHED and ERROR report 1. Every other state defers to the engine's
		// own progress.
		if (getState() == IDLE) return 0;
		else
			if ((getState() == FINISHED) || (getState() == ERROR)) return 1;
			else
				return getEngine().getProgress();
	}

	public boolean isCommandEnabled(int commandId) {
		// STEP, PAUSE and STOP are always disabled for this experiment. All other commands follow
		// the superclass.
		switch (commandId) {
		case STEP:
		case PAUSE:
		case STOP:
			return false;
		default:
			return super.isCommandEnabled(commandId);
		}
	}

	/**
	 * This method is called right before simulation run.
	 * <p>
	 * In this method User should setup all parameters of root.
	 */
	public abstract void setupRootParameters(ROOT root, boolean loadParamsFromLastLaunch);

	/**
	 * Parameters are applied before validateLicense and onBeforeSimulationRun, so both see the
	 * configured root. The engine is started only from IDLE, and the experiment stops after the
	 * engine does. Always returns 0.
	 */
	final int perform(boolean isAutoStart) {
		Engine engine = getEngine();
		engine.resetBeforeStart();

		ROOT root = (ROOT) internalCreateRoot(engine);
		setupRootParameters(root, isLoadRootFromSnapshot());
		validateLicense();
		onBeforeSimulationRun(root);
		if (engine.getState() == Engine.IDLE)
			engine.start(root);
		engine.validateLicense();
		engine.runFast();
		engine.stop();
		stop();
		return 0;
	}

	String getThreadName() {
		return Messages.ExperimentCompareRuns_threadName;
	}
}
