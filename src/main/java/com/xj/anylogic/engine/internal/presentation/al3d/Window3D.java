/*
 * Base for 3D window elements that fixes default camera clip distances and field of view, and
 * keeps a shared rotation mouse-modifier mask derived from a runtime preference. Subclasses supply
 * the panel, the add and remove hooks, and the current camera.
 */
package com.xj.anylogic.engine.internal.presentation.al3d;

import com.xj.anylogic.engine.internal.RuntimePreferences;
import com.xj.anylogic.engine.internal.Utils;
import com.xj.anylogic.engine.presentation.Camera3D;
import com.xj.anylogic.engine.presentation.Element3D_xjal;

import java.awt.Component;
import java.awt.event.InputEvent;

public abstract class Window3D extends Element3D_xjal {
	/** The default far clip distance for 3D cameras. */
	protected static final double FAR_CLIP_DISTANCE = 2000.0;
	
    /** The default near clip distance for 3D cameras. */
	protected static final double NEAR_CLIP_DISTANCE = 10.0;	
	
	/** The field of view parameter for new 3D cameras. */
	protected static final double FIELD_OF_VIEW = 45.0;

	/**
	 * Holds an InputEvent mask that is set when the class loads and rewritten only by
	 * updateRotationModifier, so call that after the preference changes.
	 */
	protected static int ROTATION_MODIFIER;

	public static final String ROTATION_MODIFIER_PROP = "rotation3DModifier";
	public static final String ROTATION_MODIFIER_PROP_VALUE_ALT = "alt";
	public static final String ROTATION_MODIFIER_PROP_VALUE_SHIFT = "shift";
	public static final String ROTATION_MODIFIER_PROP_VALUE_CTRL = "ctrl";

	static {
		updateRotationModifier();
	}

	public static void updateRotationModifier() {
		String value = getRotationModifierProperty();
		int mod = 0;
		// Matching is by case-sensitive substring: "ctrl+shift" gives CTRL plus SHIFT, while
		// "CTRL" matches nothing and falls back to ALT.
		if (value.contains(ROTATION_MODIFIER_PROP_VALUE_CTRL)) mod |= InputEvent.CTRL_MASK;
		if (value.contains(ROTATION_MODIFIER_PROP_VALUE_SHIFT)) mod |= InputEvent.SHIFT_MASK;
		// Alt is used when nothing else is selected
		if (value.contains(ROTATION_MODIFIER_PROP_VALUE_ALT) || mod == 0) mod |= InputEvent.ALT_MASK;

		ROTATION_MODIFIER = mod;
	}

	public static String getRotationModifierProperty() {
		// The default is ctrl when Utils.getOS() returns 789 and alt otherwise.
		return RuntimePreferences.getRuntimeProperty(ROTATION_MODIFIER_PROP, Utils.getOS() == 789 ? ROTATION_MODIFIER_PROP_VALUE_CTRL : ROTATION_MODIFIER_PROP_VALUE_ALT);
	}

	public abstract Component getPanel();
	
	public abstract void onAdded();
	
	public abstract void onBeforeRemoved();
	
	public abstract Camera3D getCurrentCamera();
}
