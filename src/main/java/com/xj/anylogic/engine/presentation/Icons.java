package com.xj.anylogic.engine.presentation;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.List;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * The icons of the model window: toolbar, status bar, menus, inspect windows and frame. No image
 * files come with the runtime, so each icon is a blank transparent placeholder of its usual size.
 */
public class Icons {

	/** Size of the toolbar, status bar and menu icons */
	private static final int SIZE = 16;
	/** Size of the buttons drawn in the header of an inspect window */
	private static final int INSPECT_SIZE = 11;

	/**
	 * A transparent ARGB image of size by size pixels; all its pixels start transparent.
	 */
	private static Image blank(int size) {
		return new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
	}

	/**
	 * These are instance fields, so each Icons object makes its own blank images.
	 */
	public final ImageIcon AntiAlias = new ImageIcon(blank(SIZE));
	public final Icon Close = new ImageIcon(blank(SIZE));
	public final ImageIcon Continuous = new ImageIcon(blank(SIZE));
	public final Icon Copy = new ImageIcon(blank(SIZE));
	public final ImageIcon Customize = new ImageIcon(blank(SIZE));
	public final ImageIcon DisableShaders = new ImageIcon(blank(SIZE));
	public final ImageIcon Discrete = new ImageIcon(blank(SIZE));
	public final ImageIcon EnhancedModelAnimation = new ImageIcon(blank(SIZE));
	public final Icon Error = new ImageIcon(blank(SIZE));
	public final Icon Finished = new ImageIcon(blank(SIZE));
	public final ImageIcon Frame = new ImageIcon(blank(SIZE));
	public final ImageIcon Frames = new ImageIcon(blank(SIZE));
	public final ImageIcon FramesDown = new ImageIcon(blank(SIZE));
	public final ImageIcon FramesUp = new ImageIcon(blank(SIZE));
	public final ImageIcon FullScreen = new ImageIcon(blank(SIZE));
	public final ImageIcon GC = new ImageIcon(blank(SIZE));
	public final ImageIcon Home = new ImageIcon(blank(SIZE));
	public final ImageIcon Idle = new ImageIcon(blank(SIZE));
	public final Image inspectChart = blank(INSPECT_SIZE);
	public final Image inspectChartDisabled = blank(INSPECT_SIZE);
	public final Image inspectChartSel = blank(INSPECT_SIZE);
	public final Image inspectClose = blank(INSPECT_SIZE);
	public final Image inspectCloseSel = blank(INSPECT_SIZE);
	public final Image inspectEdit = blank(INSPECT_SIZE);
	public final Image inspectEditDisabled = blank(INSPECT_SIZE);
	public final Image inspectEditSel = blank(INSPECT_SIZE);
	public final Image inspectText = blank(INSPECT_SIZE);
	public final Image inspectTextSel = blank(INSPECT_SIZE);
	public final ImageIcon LevelRoot = new ImageIcon(blank(SIZE));
	public final ImageIcon LevelTop = new ImageIcon(blank(SIZE));
	public final ImageIcon LevelUp = new ImageIcon(blank(SIZE));
	public final ImageIcon LogoHi = new ImageIcon(blank(SIZE));
	public final ImageIcon Open = new ImageIcon(blank(SIZE));
	public final ImageIcon OpenExperiment = new ImageIcon(blank(SIZE));
	public final Icon Pause = new ImageIcon(blank(SIZE));
	public final Icon Paused = new ImageIcon(blank(SIZE));
	public final Icon PleaseWait = new ImageIcon(blank(SIZE));
	public final Icon PMNavigateTo = new ImageIcon(blank(SIZE));
	public final ImageIcon Refresh = new ImageIcon(blank(SIZE));
	public final ImageIcon RTViolation = new ImageIcon(blank(SIZE));
	public final ImageIcon Run = new ImageIcon(blank(SIZE));
	public final Icon Running = new ImageIcon(blank(SIZE));
	public final ImageIcon Save = new ImageIcon(blank(SIZE));
	public final ImageIcon SaveExperiment = new ImageIcon(blank(SIZE));
	public final ImageIcon SlowDown = new ImageIcon(blank(SIZE));
	public final ImageIcon SpeedUp = new ImageIcon(blank(SIZE));
	public final ImageIcon Step = new ImageIcon(blank(SIZE));
	public final ImageIcon Stop = new ImageIcon(blank(SIZE));
	public final ImageIcon TBNavigateTo = new ImageIcon(blank(SIZE));
	public final ImageIcon Virtual = new ImageIcon(blank(SIZE));
	public final Icon Warning = new ImageIcon(blank(SIZE));
	public final ImageIcon X1 = new ImageIcon(blank(SIZE));
	public final ImageIcon ZoomIn = new ImageIcon(blank(SIZE));
	public final ImageIcon ZoomOut = new ImageIcon(blank(SIZE));

	/**
	 * The frame gets a 16 and a 32 pixel icon. The first is the very image of Frame, so
	 * isFrameImage accepts Frame's image too.
	 */
	private final List<Image> frameIcons = Arrays.asList(Frame.getImage(), blank(32));

	/**
	 * Returns the icons of the model window's frame, in their sizes.
	 */
	public List<Image> getFrameIcons() {
		return frameIcons;
	}

	/**
	 * Returns true for one of the frame's own icons.
	 */
	public boolean isFrameImage(Image image) {
		// BufferedImage does not override equals, so this matches only the image objects of this
		// list, not equal-looking copies.
		return frameIcons.contains(image);
	}
}
