/*
 * Abstract 3D world that takes commands through addCommand and declares one execute overload per
 * command class, reached when a command's execute passes itself in. At load time it also fixes
 * whether to run lightweight, and reads once and caches whether shaders start enabled from a
 * runtime preference.
 */
package com.xj.anylogic.engine.internal.presentation.al3d;

import com.xj.anylogic.engine.internal.ObfuscatedString;
import com.xj.anylogic.engine.internal.RuntimePreferences;
import com.xj.anylogic.engine.internal.Utils;
import com.xj.anylogic.engine.presentation.ShapeWindow3D;

/** Keeps the current state of 3D world. */
public abstract class World3D {
	/** True on Java versions older than 1.6.0_12, except on the two operating systems excluded below. */
	public static final boolean LIGHTWEIGHT;
	static {
		// The value starts true, so if the version lookup or comparison throws, LIGHTWEIGHT ends
		// up true even on the two excluded systems.
		boolean updateFrameIssue = true;
		try {
			final int[] curVersion = Utils.getJavaVersion();
			updateFrameIssue = Utils.compareArrays(curVersion, new int[] {1, 6, 0, 12}) < 0;
			if (Utils.getOS() == 456 || Utils.getOS() == 789) {
				updateFrameIssue = false;
			}
		} catch (final Throwable err) { Utils.processThreadDeath(err); }
		LIGHTWEIGHT = updateFrameIssue;
	}

	private static Boolean shadingInitiallySupported;

	/**
	 * The property name is built from a constant array when the class loads.
	 */
	public static final String SHADERS_ENABLED_PROP = new ObfuscatedString(new long[] {
			2918399036577432095L,
			7829586483752705408L,
			-2310665612850013990L}).toString();

	/**
	 * Reads the preference on the first call and caches it; Boolean.valueOf yields true only for
	 * "true" in any letter case, so "yes" or "1" count as false, and later preference changes are
	 * not seen.
	 */
	protected static boolean isShadingInitiallySupported() {
		Boolean result = shadingInitiallySupported;
		if (result == null) {
			shadingInitiallySupported = result = Boolean.valueOf(getShadersEnabledProperty());
		}

		return result;
	}

	public static String getShadersEnabledProperty() {
		// The default is "true" when Utils.getOS() returns 123 and "false" otherwise.
		return RuntimePreferences.getRuntimeProperty(SHADERS_ENABLED_PROP, String.valueOf(Utils.getOS() == 123));
	}

	// <editor-fold defaultstate="collapsed" desc=" Lifecycle ">
	public abstract void commitTransaction();

	public abstract void destroy();
	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc=" Capabilities ">
	public abstract boolean isShadingAvailable();
	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc=" Groups & Transform ">
	/** Adds a command to be processed.
	 *
	 * @param command Command to process. */
	public abstract void addCommand(Command3D command);
	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc=" Persistence ">
	protected void onBeforeUpdate() {
	}

	/**
	 * Like onBeforeUpdate, this is an empty hook for subclasses to override.
	 */
	protected void onAfterUpdate() {
	}
	// </editor-fold>

	protected abstract void execute(GridChangeCommand3D command);
	/**
	 * Commands such as Transform3D call world.execute(this) from their own execute, so the
	 * compiler picks the overload for their class; a new command class needs both a new overload
	 * here and that override.
	 */
	protected abstract void execute(DisableShadersCommand3D command);
	protected abstract void execute(BackgroundChangeCommand3D command);
	protected abstract void execute(TimeScaleChange3D command);
	protected abstract void execute(Transform3D command);
	protected abstract void execute(VerticalRotation3D command);
	protected abstract void execute(Creation3D command);
	protected abstract void execute(Removal3D command);
	protected abstract void execute(GroupChange3D command);
	protected abstract void execute(RootGroupChange3D command);
	protected abstract void execute(PhantomReferenceCommand3D command);
	protected abstract void execute(VisibilityChange3D command);
	protected abstract void execute(WindowAction3D command);
	protected abstract void execute(CameraChange3D command);
	protected abstract void execute(WindowNavigationModeChange3D command);
	protected abstract void execute(AppearanceChange3D command);
	protected abstract void execute(MultiplePointsChanges3D command);
	protected abstract void execute(RectangleChange3D command);
	protected abstract void execute(OvalChange3D command);
	protected abstract void execute(ArcChange3D command);
	/**
	 * World3D has no PointLightChange3D or SpotLightChange3D overload, so any execute call given
	 * those types resolves here.
	 */
	protected abstract void execute(LightChange3D command);
	protected abstract void execute(LightOnOff3D command);
	protected abstract void execute(TextChange3D command);
	protected abstract void execute(FontChange3D command);
	protected abstract void execute(ImageSizeChange3D command);
	protected abstract void execute(ImageChange3D command);
	protected abstract void execute(LineChange3D command);

	/**
	 * Takes the same kind of type and camera values that a WindowAction3D carries.
	 */
	public abstract void processWindow3D(ShapeWindow3D window, WindowAction3D.Type type, CameraChange3D camera);
}
