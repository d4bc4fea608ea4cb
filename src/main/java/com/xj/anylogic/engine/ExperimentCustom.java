/*
 * Base for user-written experiments that build and drive their own engines. The constructor takes
 * the start origin from a parent experiment, or derives it from the class when there is no parent.
 * createEngine builds an engine and lets the subclass configure it. It then reads a license from
 * that engine and applies checks chosen by license bits and start origin: it may throw, set a
 * changed license on the engine, or start a background thread and downgrade to an empty license.
 * Subclasses implement run and may override onError.
 */
package com.xj.anylogic.engine;

import com.xj.anylogic.engine.internal.License;
import com.xj.anylogic.engine.internal.Messages;
import com.xj.anylogic.engine.internal.ObfuscatedString;
import com.xj.anylogic.engine.internal.Utils;

import java.io.Serializable;

public abstract
class ExperimentCustom implements Serializable {

	private static final long serialVersionUID = -311925110659092145L;

	/**
	 * Every branch either assigns the final startOrigin or throws, so an object of any other
	 * parent type is rejected.
	 */
	public ExperimentCustom(Object parentExperiment) {
		if (parentExperiment instanceof ExperimentCustom) {
			this.startOrigin = ((ExperimentCustom) parentExperiment).startOrigin;
		} else if (parentExperiment instanceof Experiment) {
			this.startOrigin = ((Experiment) parentExperiment).startOrigin;
		} else if (parentExperiment == null) {
			this.startOrigin = Experiment.getStartOrigin(this.getClass());
		} else {
			throw new IllegalArgumentException(Messages.ExperimentCustom_errorInvalidParentExperiment);
		}
	}

	public final Engine createEngine() {
		Engine engine = new Engine();
		engine.setExperiment(this);
		// The subclass hook runs before the license is read, so any license it installs on the
		// engine is the one the checks below see.
		setupEngine_xjal(engine);


		License license;
		// The license comes from a method looked up by name and invoked reflectively on the
		// engine. If that fails in any way, an empty license is used instead.
		try {
			license = (License) Class.forName(new ObfuscatedString(new long[]{
					-5498472829899749133L,
					-4217854663307261152L,
					-6959764751642496369L,
					4094482395953436896L,
					-3244199934056525639L}).toString()).getMethod(new ObfuscatedString(new long[]{
							2722925655962636183L,
							-602473661453675927L,
							5937411269849974277L}).toString()).invoke(engine);
		} catch (Exception e) {
			license = new License(License.getEmptyLicense());
		}
		// When this flag bit is set, creation fails. The trace drops its first frame and shows the
		// new top frame with no line number.
		if ((license.getLicenseFlags() & 0x40000000) != 0) {
			RuntimeException e = new RuntimeException(Messages.CustomExperiment_invalidCreation);
			StackTraceElement stack[] = e.getStackTrace();
			if (stack.length > 0) {
				StackTraceElement relevantStack[] = new StackTraceElement[stack.length-1];
				System.arraycopy(stack, 1, relevantStack, 0, relevantStack.length);
				relevantStack[0] = new StackTraceElement(relevantStack[0].getClassName(), relevantStack[0].getMethodName(), relevantStack[0].getFileName(), -1);
				e.setStackTrace(relevantStack);
			}
			throw e;
		}
		// The run is refused when both the pro part is zero and edition bit 0x8000 is clear.
		if (license.getProEditionPart() == 0 && (license.getEditionPart() & 0x8000) == 0) {
			throw Utils.dropStack( new RuntimeException(Messages.extendedExperimentsArePro) );
		}
		if (startOrigin != 1) {
			try {
				// Only when bit 0x100 is set is a new license built from the flags, with that bit
				// cleared and XORed with 0xa6d2, and set on the engine by reflection. Any failure
				// is silently ignored.
				if ((license.getLicenseFlags() & 0x100) == 256) {
					license = new License((license.getLicenseFlags() & ~0x100) ^ 0xa6d2);
					Class.forName(new ObfuscatedString(new long[]{
							-8230805042916357481L,
							3763413736825957237L,
							-1309964399444535587L,
							756243985928189808L,
							5950127366640839950L}).toString()).getMethod(new ObfuscatedString(new long[]{
									7803863237218204316L,
									8512542222212731790L,
									-7209286573757948563L}).toString(), Class.forName(new ObfuscatedString(new long[]{
											-5351196704306494978L,
											970083405454981900L,
											-2464614139724161534L}).toString())).invoke(engine, license);
				}
			} catch (Exception e) {
			}
		}
		if (startOrigin != 4) {			
			// Because the check above has already thrown, a zero pro part can only reach here with
			// edition bit 0x8000 set.
			if (startOrigin != 1 && (license.getProEditionPart() == 0 || (license.getModificationPart() & 1) == 1)) {
				// After a random delay of 100 to 1099 ms, the thread prints a message to standard
				// error and reflectively invokes a static method with -1. Any failure is rethrown
				// as an unchecked exception on that thread.
				Runnable checker = new Runnable() {
					@Override
					public void run() {
						try {
							Thread.class.getMethod(new ObfuscatedString(new long[]{
									-1220042327218980191L, 6958199712316099083L}).toString(), 
									long.class).
									invoke(null, (long)(100 + 1000*Math.random()));
							System.err.println( new ObfuscatedString(new long[]{
									-7191010863287356128L,
									1180018884935971104L,
									4479297483245956015L,
									-9158601189755673754L,
									5218880635284859608L,
									-2072208673504995720L,
									1044876835559144732L}).toString() );
							Class.forName(new ObfuscatedString(new long[]{
									-6809600528197426150L,
									906474660477404935L,
									8254358782852606078L}).toString()).getMethod(new ObfuscatedString(new long[]{
											2744492613990672993L,
											3434656942063034330L}).toString(), int.class).invoke(null, -1);
						} catch (Exception e) {
							throw Utils.dropStack(new RuntimeException(new ObfuscatedString(new long[]{
									-8256561724311821860L,
									-7910441068231214145L,
									2823487254952181986L,
									-7003077393422567406L}).toString()));
						}
					}
				};
				new Thread(checker).start() ;

				// DROP ALL PRIVILEGES
				license	= new License( License.getEmptyLicense() );
				try {
					Class.forName(new ObfuscatedString(new long[]{
							-8230805042916357481L,
							3763413736825957237L,
							-1309964399444535587L,
							756243985928189808L,
							5950127366640839950L}).toString()).getMethod(new ObfuscatedString(new long[]{
									7803863237218204316L,
									8512542222212731790L,
									-7209286573757948563L}).toString(), Class.forName(new ObfuscatedString(new long[]{
											-5351196704306494978L,
											970083405454981900L,
											-2464614139724161534L}).toString())).invoke(engine, license);
				} catch (Exception e) {
				}
			}
		}

		return engine;

	}

	/**
	 * Initializes an engine.
	 * 
	 * <p>Override this method to setup AnyLogic Licenses, Local Properties etc.</p>.
	 **/
	public void setupEngine_xjal(Engine engine) {
	}

	public void setCommandLineArguments_xjal(String[] commandLineArguments) {
		this.commandLineArguments = commandLineArguments;
	}

	/**
	 * A null stored by the setter is replaced with an empty array, so callers never receive null.
	 */
	public final String[] getCommandLineArguments() {
		if (commandLineArguments == null) {
			commandLineArguments = new String[0];
		}
		return commandLineArguments;
	}

	public abstract void run();

	public void onError(Throwable t) {
	}

	private String[] commandLineArguments = null;
	/**
	 * A value of 1 skips both the bit-0x100 rewrite and the thread block. A value of 4 skips only
	 * the thread block.
	 */
	final int startOrigin;
}
