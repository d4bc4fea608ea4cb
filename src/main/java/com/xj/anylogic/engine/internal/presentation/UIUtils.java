/*
 * Static helpers for Swing windows and sliders. ensureWindowGoesIntoScreen shrinks a window to the
 * screen area left after toolkit insets plus optional extra insets, then moves it inside that
 * area, and reports only whether it resized. fixSliderAppearance sets a client property on a
 * slider only after checking the OS, OS version, UI class and a size read by reflection.
 */
package com.xj.anylogic.engine.internal.presentation;

import com.xj.anylogic.engine.internal.ObfuscatedString;
import com.xj.anylogic.engine.internal.Utils;

import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.lang.reflect.Method;

import javax.swing.JSlider;

public final class UIUtils {

	private UIUtils() {}

	public static boolean ensureWindowGoesIntoScreen(Window w) {
		// Same as the two-argument form with no extra excluded area.
		return ensureWindowGoesIntoScreen(w, null);
	}

	/**
	 * @param w specified window
	 * @param ignoredScreenArea specified screen area that cannot be used for window location
	 * @return true if window doesn't completely go into screen and has been resized
	 */
	public static boolean ensureWindowGoesIntoScreen(Window w, Insets ignoredScreenArea) {
		if (GraphicsEnvironment.isHeadless())
			return false;
		
		boolean changed = false;
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		Insets insets = w.getToolkit().getScreenInsets(w.getGraphicsConfiguration());
		if (ignoredScreenArea != null) {
			insets.bottom += ignoredScreenArea.bottom;
			insets.left += ignoredScreenArea.left;
			insets.right += ignoredScreenArea.right;
			insets.top += ignoredScreenArea.top;
		}
		// This is a copy, because screenSize is still needed unchanged for the border positions
		// below.
		Dimension availableScreenSpace = (Dimension)screenSize.clone();
		availableScreenSpace.width -= insets.left + insets.right;
		availableScreenSpace.height -= insets.top + insets.bottom;
		// A window at least as large as the space, ties included, is marked changed and shrunk.
		// For example, space 1920x1040 and window 800x1200 give a size of 800x1040.
		if (availableScreenSpace.width > w.getWidth())
			availableScreenSpace.width = w.getWidth();
		else
			changed = true;
		if (availableScreenSpace.height > w.getHeight())
			availableScreenSpace.height = w.getHeight();
		else
			changed = true;
		if (changed)
			w.setSize(availableScreenSpace);
		
		boolean moved = false;
		Point wLoc = w.getLocation();
		// leftBorder is the right edge of the usable area. A window at x=1500 with width 800, on a
		// 1920-wide screen with no side insets, ends at 2300 and is moved to x=1120.
		int leftBorder = screenSize.width - insets.right;
		if (wLoc.x < insets.left) {
			wLoc.x = insets.left;
			moved = true;
		} else if (wLoc.x + availableScreenSpace.width > leftBorder) {
			wLoc.x = leftBorder - availableScreenSpace.width;
			moved = true;
		}
		int topBorder = screenSize.height - insets.bottom;
		if (wLoc.y < insets.top) {
			wLoc.y = insets.top;
			moved = true;
		} else if (wLoc.y + availableScreenSpace.height > topBorder) {
			wLoc.y = topBorder - availableScreenSpace.height;
			moved = true;
		}
		if (moved)
			w.setLocation(wLoc);
		
		// Only resizing is reported; a window that was only moved returns false.
		return changed;
	}
	
	/**
	 * Fixes slider appearance on Windows with OS version 6.0 or 6.1.
	 */
	public static void fixSliderAppearance(final JSlider slider) {
	  // Returns at once unless Utils.getOS() is 123 and os.version is exactly 6.0 or 6.1.
	  if (Utils.getOS() != 123)
	    return;
	  if ("6.0".equals(System.getProperty("os.version")) || "6.1".equals(System.getProperty("os.version"))) {
	    if (!slider.getUI().getClass().getCanonicalName().equals(new ObfuscatedString(new long[]{-9055999019312899558L, 1285446194713757505L, -526015322612274476L, -125969094045753096L, -6391030924135076545L, 3784364462905925486L, 6477378123631438716L}).toString()))
	      return;
	    
      // Starts true, so if the reflective lookup or call fails and processThreadDeath returns, the
      // property is still set.
      boolean needFix = true;
      try {
        // getDeclaredMethod looks only at the UI's own class, not its superclasses. Accessibility
        // is switched back off in the finally block.
        Method uiMethod = slider.getUI().getClass().getDeclaredMethod(new ObfuscatedString(new long[]{-897200733077760265L, -6875121097400939089L, 7524369130534895780L}).toString());
        uiMethod.setAccessible(true);
        try {
          Dimension size = (Dimension)uiMethod.invoke(slider.getUI());
          // A returned width above 6 means the property is not set.
          if (size.width > 6)
            needFix = false;
        } finally {
          uiMethod.setAccessible(false);
        }
      } catch (Throwable t) {
        Utils.processThreadDeath(t);
      }
	    if (needFix)
	      slider.putClientProperty(new ObfuscatedString(new long[]{1806896107792807860L, 5131867427830796680L, -7806768633366665826L, -1091076609887120651L, 9195279531774725219L}).toString(), Boolean.TRUE);
	  }
	}
}
