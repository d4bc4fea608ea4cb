/*
 * Keeps the panel's list of Swing-backed shape controls and charts and reconciles it with the
 * shapes on each pass. A pass needs this order: markAllControlsUnconfirmed clears every confirmed
 * flag, confirmControl is called for each control shape still present, and addRemoveControls then
 * drops whatever stayed unconfirmed and marks the rest added. Without the first step,
 * confirmControl would return early for old controls and skip their bounds, enabled state and
 * content update. User actions go through startExecutingAction, which runs them on the
 * experiment's model action queue under its locks and then refreshes the presentation on the Swing
 * event thread.
 */
package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.ActiveObject;
import com.xj.anylogic.engine.Experiment;
import com.xj.anylogic.engine.ExperimentSimulation;
import com.xj.anylogic.engine.Presentable;
import com.xj.anylogic.engine.analysis.BarChart;
import com.xj.anylogic.engine.analysis.Chart;
import com.xj.anylogic.engine.analysis.Histogram;
import com.xj.anylogic.engine.analysis.Histogram2D;
import com.xj.anylogic.engine.analysis.PieChart;
import com.xj.anylogic.engine.analysis.Plot;
import com.xj.anylogic.engine.analysis.StackChart;
import com.xj.anylogic.engine.analysis.TimeColorChart;
import com.xj.anylogic.engine.analysis.TimePlot;
import com.xj.anylogic.engine.analysis.TimeStackChart;
import com.xj.anylogic.engine.internal.Messages;
import com.xj.anylogic.engine.internal.Utils;

import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

public class ShapeControlManager {

	private Panel panel;
	private ArrayList<ShapeControl> controls = new ArrayList<ShapeControl>();

	/**
	 * Looks up the control by presentable, shape id and index, and does nothing when no such
	 * control is in the list.
	 */
	public void setControlValueToDefalt(Presentable _presentable, int shapeId, int xindex) {
		ShapeControl shapeControl = findControl(_presentable, shapeId, xindex);
		if (shapeControl == null) {
			return;
		}
		shapeControl.setValueToDefault();
	}

	/**
	 * Linear scan that returns the first control whose isIdentical accepts the triple, or null
	 * when none does.
	 */
	public ShapeControl findControl(Presentable _presentable, int shapeId, int xindex) {
		for (ShapeControl ctrl : controls) {
			if (ctrl.isIdentical(_presentable, shapeId, xindex)) {
				return ctrl;
			}
		}
		return null;
	}

	// ------------------------------------------------------------------------------------------------------
	// internal methods
	// ------------------------------------------------------------------------------------------------------

	ShapeControlManager(Panel panel) {
		this.panel = panel;
	}

	void markAllControlsUnconfirmed() {
		for (ShapeControl ctrl : controls) {
			ctrl.setConfirmed(false);
		}
	}

	/**
	 * Walks from the end so that removing an element never shifts one still to be visited.
	 * Unconfirmed controls get setAdded(false) before removal, and confirmed ones not yet added
	 * get setAdded(true), so a control confirmed for the first time becomes added here.
	 */
	void addRemoveControls() {
		for (int i = controls.size() - 1; i >= 0; i--) {
			ShapeControl ctrl = (ShapeControl) controls.get(i);
			if (!ctrl.isConfirmed()) {
				ctrl.setAdded(false);
				controls.remove(ctrl);
			} else if (!ctrl.isAdded()) {
				ctrl.setAdded(true);
			}
		}
	}

	/**
	 * True as soon as any listed control is a ShapeWindow3D, whether confirmed or not.
	 */
	boolean has3DScenes() {
		for (ShapeControl ctrl : controls) {
			if (ctrl instanceof ShapeWindow3D) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Only confirmed 3D windows are updated, so a window that addRemoveControls is about to drop
	 * is skipped.
	 */
	void updateConfirmed3DWindows() {
		for (ShapeControl ctrl : controls) {
			if (ctrl instanceof ShapeWindow3D) {
				ShapeWindow3D wnd3D = (ShapeWindow3D) ctrl;
				if (wnd3D.isConfirmed()) {
					wnd3D.update3D();
				}
			}
		}
	}

	/**
	 * Creates the control on first sight from the code returned by getShapeType, and a code
	 * missing from the switch, for example 18, reaches default and throws. A control already
	 * confirmed in this pass returns at once, so a second call leaves its bounds, enabled state
	 * and content untouched.
	 */
	public void confirmControl(Presentable presentable, int shapeId, int xindex, int x, int y, int width, int height) {
		int type = presentable.getShapeType(shapeId);
		ShapeControl ctrl = findControl(presentable, shapeId, xindex);
		if (ctrl == null) {
			// create the control matching the shape type code
			switch (type) {
			case 12:
				ctrl = new ShapeButton(presentable, shapeId, xindex);
				break;
			case 13:
				ctrl = new ShapeCheckBox(presentable, shapeId, xindex);
				break;
			case 14:
				ctrl = new ShapeRadioButtonGroup(presentable, shapeId, xindex);
				break;
			case 15:
				ctrl = new ShapeSlider(presentable, shapeId, xindex);
				break;
			case 16:
				ctrl = new ShapeTextField(presentable, shapeId, xindex);
				break;
			case 17:
				ctrl = new ShapeComboBox(presentable, shapeId, xindex);
				break;
			case 19:
				ctrl = new StackChart(presentable, shapeId, xindex);
				break;
			case 20:
				ctrl = new PieChart(presentable, shapeId, xindex);
				break;
			case 21:
				ctrl = new BarChart(presentable, shapeId, xindex);
				break;
			case 22:
				ctrl = new Plot(presentable, shapeId, xindex);
				break;
			case 23:
				ctrl = new TimePlot(presentable, shapeId, xindex);
				break;
			case 24:
				ctrl = new TimeStackChart(presentable, shapeId, xindex);
				break;
			case 25:
				ctrl = new TimeColorChart(presentable, shapeId, xindex);
				break;
			case 26:
				ctrl = new Histogram(presentable, shapeId, xindex);
				break;
			case 27:
				ctrl = new Histogram2D(presentable, shapeId, xindex);
				break;
			case 28:
				ctrl = new ShapeListBox(presentable, shapeId, xindex);
				break;
			case 29:
				ctrl = new ShapeFileChooser(presentable, shapeId, xindex);
				break;
			case 30:
				ctrl = new ShapeProgressBar(presentable, shapeId, xindex);
				break;
			default:
				throw new RuntimeException(String.format(Messages.ShapeControlManager_errorInvalidControlType, type));
			}
			controls.add(ctrl);
		} else if (ctrl.isConfirmed()) {
			return;
		}
		ctrl.setConfirmed(true);

		JComponent ccmp = ctrl.getJComponent();
		// setBounds is called only when position or size differ, so an unchanged layout triggers
		// no Swing relayout.
		if (ccmp.getX() != x || ccmp.getY() != y || ccmp.getWidth() != width || ccmp.getHeight() != height) {
			ccmp.setBounds(x, y, width, height);
		}
		// The enabled state is read from the presentable on each confirmation and applied only
		// when it changed.
		boolean p = presentable.isShapeControlEnabled(shapeId, xindex);
		if (ccmp.isEnabled() != p) {
			ccmp.setEnabled(p);
		}

		ctrl.update();
	}

	/**
	 * Unlike the other overload, this one does not return early for a control already confirmed,
	 * does not touch the enabled state, and refreshes charts instead of calling update.
	 */
	public void confirmControl(ShapeControl ctrl, int x, int y, int width, int height) {
		// If the control is not in our list then we will add it and update.
		// Otherwise the control was confirmed and possibly modified.
		if (!controls.contains(ctrl)) {
			controls.add(ctrl);
		}
		ctrl.setConfirmed(true);
		JComponent ccmp = ctrl.getJComponent();

		// find the same component on AWT UI and update position and size
		// according to current shape
		if (ccmp.getX() != x || ccmp.getY() != y || ccmp.getWidth() != width || ccmp.getHeight() != height) {
			ccmp.setBounds(x, y, width, height);
		}

		// trigger the drawing event
		if (ctrl instanceof Chart) {
			((Chart) ctrl).refresh();
		}
	}

	void startExecutingAction(final ShapeControl ctrl) {

		final Experiment experiment = panel.getPresentation().getExperiment();

		// The action is put on the experiment's mutexModelActionQueue instead of being run on the
		// calling thread.
		experiment.mutexModelActionQueue.put(new Runnable() {
			@Override
			public void run() {
				Throwable t = null;

				try {
					// Both experiment mutexes are held while the action runs, write first, then
					// read.
					synchronized (experiment.getMutexWrite_xjal()) {
						synchronized (experiment.getMutexRead_xjal()) {
							// In a simulation, an ActiveObject's owner chain is walked to its top,
							// and if that top is not the engine's root the action is skipped; the
							// return also skips the refresh scheduled below.
							if (experiment instanceof ExperimentSimulation && ctrl.getPresentable() instanceof ActiveObject) {
								ActiveObject obj = (ActiveObject) ctrl.getPresentable();
								while (obj.getOwner() != null) {
									obj = obj.getOwner();
								}
								if (obj != experiment.getEngine().getRoot()) {
									return;
								}
							}
							ctrl.executeAction();
						}
					}
				} catch (Throwable e) {
					Utils.processThreadDeath(e);
					e.printStackTrace();
					t = e;
				}

				// The error text is built on the queue thread, so only a String is passed to the
				// Swing event thread.
				final String errorText = t != null ? Utils.toStringWithCauses(t) : null;

				// Runs after the action whether it succeeded or failed: first an error dialog when
				// one occurred, then a presentation refresh.
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						if (errorText != null) {
							panel.getPresentation().showErrorDialog(errorText, Messages.ShapeControlManager_errorInControlAction);
						}
						panel.getPresentation().refresh();
					}
				});
			}
		});
	}

}
