package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.internal.presentation.al3d.BackgroundChangeCommand3D;
import com.xj.anylogic.engine.internal.presentation.al3d.World3D;

import java.awt.Color;
import java.io.Serializable;

/**
 * The 3D configuration of a top-level presentation group: the background of the 3D scene. It is
 * sent to the panel's 3D world when a refresh is requested, e.g. after the panel shows another
 * presentable.
 */
public class Configuration3D implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The background is always white.
	 */
	private final Color backgroundColor = Color.WHITE;

	/**
	 * Field initializers do not run on deserialization, so after a restore this is false until
	 * requestRefresh() is called.
	 */
	private transient boolean refreshRequested = true;

	public Configuration3D(ShapeTopLevelPresentationGroup group) {
	}

	void requestRefresh() {
		refreshRequested = true;
	}

	void update3D(Panel panel, boolean publicOnly) {
		World3D world = panel.getWorld3D();
		// The background command is sent once per request, and only while the panel has a 3D
		// world.
		if (world != null && refreshRequested) {
			world.addCommand(new BackgroundChangeCommand3D(backgroundColor));
			refreshRequested = false;
		}
	}
}
