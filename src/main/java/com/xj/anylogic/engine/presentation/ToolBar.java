/*
 * Builds and maintains the Swing toolbar of a presentation window. It holds six switchable
 * sections of controls (file, execution, time scale, animation, view, navigation), a customize
 * button, a warning icon that is added on demand, and a logo kept at the right edge. refresh runs
 * on the event thread, is throttled, and copies the experiment, engine and panel state onto the
 * controls. setPresentable rebuilds the navigation tree from the object being shown. When the user
 * picks a node in that tree, its path is walked back to a live object through reflective field
 * reads and handed to the presentation; a change of the replica index spinner is handed over the
 * same way. The toolbar and its text readouts ignore the public setVisible, removeAll does nothing
 * and the logo cannot be removed; the context menu toggles whole sections and reads their state
 * back from one representative button each.
 */
package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.ActiveObject;
import com.xj.anylogic.engine.ActiveObjectCollection;
import com.xj.anylogic.engine.ActiveObjectList;
import com.xj.anylogic.engine.Engine;
import com.xj.anylogic.engine.Experiment;
import com.xj.anylogic.engine.ExperimentSimulation;
import com.xj.anylogic.engine.Presentable;
import com.xj.anylogic.engine.internal.Messages;
import com.xj.anylogic.engine.internal.ObfuscatedString;
import com.xj.anylogic.engine.internal.Utils;
import com.xj.anylogic.engine.internal.presentation.AboutDialog;
import com.xj.anylogic.engine.internal.presentation.EmptyIcon;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Acts as the listener for its own navigation combo box, both for selections and for its dropdown
 * opening, and for the replica index spinner.
 */
public class ToolBar extends JToolBar implements ActionListener, ChangeListener, PopupMenuListener {
	private static final long serialVersionUID = 5721104171135357188L;

	/**
	 * Section identifiers accepted by setSectionVisible and setSectionEnabled; any other value
	 * matches no case in either switch and changes nothing.
	 */
	public static final int FILE = 1;
	public static final int EXECUTION = 2;
	public static final int TIME_SCALE = 3;
	public static final int ANIMATION = 4;
	public static final int VIEW = 5;
	public static final int NAVIGATION = 6;

	/**
	 * True only while setVisibleInternal runs. hide and show(boolean) consult it, so the toolbar's
	 * own visibility changes only through that method.
	 */
	private boolean enableSetVisible = false;

	/**
	 * Public visibility requests are ignored; setVisibleInternal is the only path that changes the
	 * toolbar's visibility.
	 */
	@Override
	public void setVisible(boolean visible) {
	}

	/**
	 * Component.setVisible routes through show(boolean) and hide, so the flag has to be raised
	 * around the super call for them to act. The finally block lowers it again even if the call
	 * throws.
	 */
	void setVisibleInternal(boolean visible) {
		enableSetVisible = true;
		try {
			super.setVisible(visible);
		} finally {
			enableSetVisible = false;
		}
	}

	/**
	 * Messages already reported through the warning icon, kept in insertion order and without
	 * duplicates. Both this set and warningIcon stay null until the first addWarning call.
	 */
	private Set<String> warnings = null;
	private JLabel warningIcon;

	/**
	 * Also blocks the older AWT hide path unless setVisibleInternal is running.
	 */
	@Override
	public void hide() {
		if (enableSetVisible) {
			super.hide();
		}
	}

	@Override
	public void show(boolean visible) {
		if (enableSetVisible) {
			super.show(visible);
		}
	}

	/**
	 * Creates the warning icon lazily on the first call, then records the message. Clicking the
	 * icon shows every collected message in one warning dialog, one message per line. Only a
	 * message not seen before starts the blinking.
	 */
	void addWarning(String message) {
		if (warnings == null) {
			warnings = new LinkedHashSet<String>();

			warningIcon = new JLabel(presentation.icons.Warning);
			warningIcon.setToolTipText(Messages.ToolBar_clickToViewWarnings);
			warningIcon.addMouseListener(new MouseAdapter() {
				@Override
				public void mousePressed(MouseEvent e) {
					StringBuilder text = new StringBuilder();
					for (Iterator<String> it = warnings.iterator(); it.hasNext();) {
						text.append(it.next());
						if (it.hasNext()) {
							text.append(Utils.LINE_SEPARATOR);
						}
					}
					JOptionPane.showMessageDialog(presentation.getContainer(), text.toString(), Messages.warning_dialogTitle, JOptionPane.WARNING_MESSAGE);
				}
			});

			// Outside OS code 789 the default toolbar layout is in use, so inserting at index
			// count-1 places the icon just before the last component, the logo.
			if (Utils.getOS() != 789) {
				add(warningIcon, getComponentCount() - 1);
			} else {
				GridBagConstraints c = new GridBagConstraints();
				c.weightx = 0;
				c.weighty = 1;
				c.fill = GridBagConstraints.NONE;
				c.anchor = GridBagConstraints.CENTER;
				c.gridy = 0;

				// In the GridBagLayout case the logo must stay in the rightmost column. It is
				// taken out with super.remove, which bypasses this class's guard against removing
				// the logo, and re-added one column to the right of the icon.
				if (getComponent(getComponentCount() - 1) == buttonLogo) {
					super.remove(getComponentCount() - 1);
					c.gridx = getComponentCount();
					add(warningIcon, c.clone());
					c.gridx++;
					add(buttonLogo, c.clone());
					c.gridx++;
				} else {
					c.gridx = getComponentCount();
					add(warningIcon, c);
				}
			}
		}
		// LinkedHashSet.add returns false for a duplicate, so repeating a message neither adds a
		// line nor blinks the icon.
		if (warnings.add(message)) {
			// Blinks the icon. The first tick comes after 1000 ms and later ticks every 500 ms, 16
			// ticks in all, ending about 8.5 s after the start. Even counts show the blank icon
			// and odd counts the real one: count 16 shows blank first, count 1 shows the real icon
			// last, then count reaches 0 and the timer stops.
			final Timer t = new Timer(500, null);
			t.setInitialDelay(1000);
			t.addActionListener(new ActionListener() {
				Icon emptyIcon = new EmptyIcon(presentation.icons.Warning);
				int count = 16;
				@Override
				public void actionPerformed(ActionEvent e) {
					warningIcon.setIcon((count % 2 == 0) ? emptyIcon : presentation.icons.Warning);
					count--;
					if (count == 0) {
						t.stop();
					}
				}
			});
			t.start();
		}
	}

	/**
	 * Read-only text field, 20 pixels high, used for the scale, frame-rate and zoom readouts. Like
	 * the toolbar it ignores the public setVisible and setEnabled and changes only through the
	 * internal variants.
	 */
	private static class InfoTextField extends JTextField {
		private static final long serialVersionUID = 4143748195635903349L;

		InfoTextField(int width,String toolTip) {
			Dimension dim = new Dimension(width,20);
			setMinimumSize(dim);
			setPreferredSize(dim);
			setMaximumSize(dim);
			setHorizontalAlignment(JTextField.CENTER);
			setEditable(false);
			setToolTipText(toolTip);
		}

		/** Overriding to use internal visibility mechanism. */
		@Override
		public void setVisible(boolean visible) {
		}
		void setVisibleInternal(boolean visible) {
			super.setVisible(visible);
		}

		/** Overriding to use internal enability mechanism. */
		@Override
		public void setEnabled(boolean enabled) {
		}
		void setEnabledInternal(boolean enabled) {
			super.setEnabled(enabled);
		}

	}

	/**
	 * Context menu of the toolbar, also opened from the customize button. Its check items toggle
	 * the sections and the event profiler, and it can also hold preferences and about entries.
	 */
	private class PopupMenu extends JPopupMenu implements ActionListener {
		private static final long serialVersionUID = 3134695023516730593L;

		private Item itemFile = new Item(Messages.ToolBar_menuItemFile);
		private Item itemExecution = new Item(Messages.ToolBar_menuItemExecution);
		private Item itemTimeScale = new Item(Messages.ToolBar_menuItemTimeScale);
		private Item itemAnimation = new Item(Messages.ToolBar_menuItemAnimation);
		private Item itemView = new Item(Messages.ToolBar_menuItemView);
		private Item itemNavigation = new Item(Messages.ToolBar_menuItemNavigation);
		/**
		 * Created only when event profiling is enabled and null otherwise; show and
		 * actionPerformed both check for null.
		 */
		private Item itemEventProfiler = null;
		/**
		 * Set only when populateItems manages to obtain a preferences action.
		 */
		private JMenuItem itemPreferences = null;
		private JMenuItem itemAbout = new SimpleItem(Messages.SecureApplication_aboutALER_menuItem);

		PopupMenu(Presentation presentation) {
			Utils.ensurePopupHeavyweightAware(this);
			populateItems(presentation);
		}

		/**
		 * Adds up to three groups: section toggles, the event profiler, and the application
		 * entries. A separator goes between non-empty groups, and noItemsYet records whether one
		 * is needed before the next group.
		 */
		private void populateItems(Presentation presentation) {
			boolean noItemsYet = true;

			if (allowCustomization) {
				add(itemFile);
				addSeparator();
				add(itemExecution);
				add(itemTimeScale);
				addSeparator();
				add(itemAnimation);
				add(itemView);
				add(itemNavigation);
				noItemsYet = false;
			}

			if (presentation.isEventProfilingEnabled()) {
				if (!noItemsYet) {
					addSeparator();
				}
				itemEventProfiler = new Item(Messages.ToolBar_eventProfiler);
				add(itemEventProfiler);
				noItemsYet = false;
			}

			if (!presentation.isStartedFromIDE()) {
				if (!noItemsYet) {
					addSeparator();
				}
				Action a = null;
				// For a mode other than 1, loads a class whose name is built at runtime and
				// invokes its public one-Object method with the presentation to get a preferences
				// action. Any failure goes to Utils.processThreadDeath and leaves the action null,
				// so the item is left out.
				if (presentation.getMode() != 1) {
					try {
						Class<?> c = Class.forName(new ObfuscatedString(new long[]{8034672840737428838L, 8212404512224613709L, -6765599855546990218L, 4579809072243300228L, 6873543401906726962L}).toString());
						Method m = c.getMethod(new ObfuscatedString(new long[]{3807514215397454957L, 905197092610157713L}).toString(), new Class<?>[] { Object.class });
						a = (Action) m.invoke(c, new Object[] { presentation });
					} catch (Throwable t) {
						Utils.processThreadDeath(t);
					}
				}

				if (a != null) {
					itemPreferences = new JMenuItem(a);
					add(itemPreferences);
				}

				add(itemAbout);
				noItemsYet = false;
			}
		}

		@Override
		public void show(java.awt.Component invoker, int x, int y) {
			// Rebuilds the menu when allowCustomization no longer matches its content, judged by
			// whether the first item is itemFile. The removeAll called here is JPopupMenu's own,
			// not the toolbar's no-op override.
			if (allowCustomization != (getComponentCount() > 0 && getComponent(0) == itemFile)) {
				removeAll();
				populateItems(presentation);
			}
			// Each check mark mirrors one representative component of its section. Time scale and
			// navigation apply only to ExperimentSimulation, so for other experiments they appear
			// unchecked and disabled.
			if (allowCustomization) {
				boolean isSimulation = (presentation.getExperiment() instanceof ExperimentSimulation);
				itemFile.setSelected(buttonOpen.isVisible());
				itemExecution.setSelected(buttonRunPause.isVisible());
				itemTimeScale.setSelected(isSimulation && buttonRTScaleX1.isVisible());
				itemTimeScale.setEnabled(isSimulation);
				itemAnimation.setSelected(buttonAdaptiveFR.isVisible());
				itemView.setSelected(buttonHome.isVisible());
				itemNavigation.setSelected(isSimulation && listPresentableObjects.isVisible());
				itemNavigation.setEnabled(isSimulation);
			}

			if (itemEventProfiler != null) {
				itemEventProfiler.setSelected(presentation.isEventProfilerActive());
			}

			// With customization off, profiling off and a start from the IDE, the menu has no
			// items and is not shown.
			if (super.getComponentCount() > 0) {
				super.show(invoker, x, y);
			}
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			JMenuItem item = (JMenuItem) e.getSource();
			boolean isSelected = item.isSelected();
			if (item == itemFile) {
				setSectionVisible(FILE, isSelected);
			} else if (item == itemExecution) {
				setSectionVisible(EXECUTION, isSelected);
			} else if (item == itemTimeScale) {
				setSectionVisible(TIME_SCALE, isSelected);
			} else if (item == itemAnimation) {
				setSectionVisible(ANIMATION, isSelected);
			} else if (item == itemView) {
				setSectionVisible(VIEW, isSelected);
			} else if (item == itemNavigation) {
				setSectionVisible(NAVIGATION, isSelected);
			} else if (item == itemEventProfiler && itemEventProfiler != null) {
				presentation.setEventProfilerVisible(isSelected);
			} else if (item == itemPreferences) {
				//do nothing
			} else if (item == itemAbout) {
				AboutDialog.show(presentation);
			}
		}

		private class Item extends JCheckBoxMenuItem {
			private static final long serialVersionUID = -174378769051568888L;

			Item(String title) {
				super(title);
				addActionListener(PopupMenu.this);
			}
		}

		private class SimpleItem extends JMenuItem {
			private static final long serialVersionUID = -174378769051568888L;

			SimpleItem(String title) {
				super(title);
				addActionListener(PopupMenu.this);
			}
		}
	}

	/**
	 * Shows or hides every control of one section together with its trailing separator. Buttons go
	 * through setVisibleInternal; separators and plain Swing components use setVisible.
	 */
	public void setSectionVisible(int section, boolean visible) {
		switch (section) {
		case FILE:
			buttonOpenExperiment.setVisibleInternal(visible);
			buttonSaveExperiment.setVisibleInternal(visible);
			buttonOpen.setVisibleInternal(visible);
			buttonSave.setVisibleInternal(visible);
			separatorFile.setVisible(visible);
			break;
		case EXECUTION:
			buttonRunPause.setVisibleInternal(visible);
			buttonStep.setVisibleInternal(visible);
			buttonStop.setVisibleInternal(visible);
			separatorExecution.setVisible(visible);
			break;
		case TIME_SCALE:
			buttonRTScaleX1.setVisibleInternal(visible);
			buttonSlowDown.setVisibleInternal(visible);
			labelRTScale.setVisibleInternal(visible);
			buttonSpeedUp.setVisibleInternal(visible);
			buttonVT.setVisibleInternal(visible);
			separatorTimeScale.setVisible(visible);
			break;
		case ANIMATION:
			buttonRefresh.setVisibleInternal(visible);
			buttonAdaptiveFR.setVisibleInternal(visible);
			buttonFramesRare.setVisibleInternal(visible);
			labelFrameRate.setVisibleInternal(visible);
			buttonFramesFrequent.setVisibleInternal(visible);
			buttonAntiAliasing.setVisibleInternal(visible);
			buttonEnhancedModelAnimation.setVisibleInternal(visible);
			// The shaders button appears with its section only after showButtonDisableShaders has
			// set the flag.
			buttonDisableShaders.setVisibleInternal(buttonDisableShadersVisible && visible);
			separatorAnimation.setVisible(visible);
			break;
		case VIEW:
			buttonHome.setVisibleInternal(visible);
			buttonZoomOut.setVisibleInternal(visible);
			editableLabelZoom.setVisibleInternal(visible);
			buttonZoomIn.setVisibleInternal(visible);
			buttonFullScreen.setVisibleInternal(visible);
			separatorView.setVisible(visible);
			break;
		case NAVIGATION:
			buttonLevelTop.setVisibleInternal(visible);
			// The root-level button is shown only when the experiment is an ExperimentSimulation.
			buttonLevelRoot.setVisibleInternal(visible && (presentation.getExperiment() instanceof ExperimentSimulation));
			buttonLevelUp.setVisibleInternal(visible);
			listPresentableObjects.setVisible(visible);
			// The spinner is shown only when the section is visible and the panel displays a
			// replicated active object; every other case hides it.
			if (!visible) {
				spinnerAOIndex.setVisible(false);
			} else if (presentation.getPanel() != null) {
				Presentable panelPresentable = presentation.getPanel().getPresentable();
				if (panelPresentable instanceof ActiveObject) {
					ActiveObject activeObject = (ActiveObject) panelPresentable;
					spinnerAOIndex.setVisible(activeObject.isReplicated());
				} else {
					spinnerAOIndex.setVisible(false);
				}
			} else {
				spinnerAOIndex.setVisible(false);
			}
			buttonNavigateTo.setVisibleInternal(visible);
			separatorNavigation.setVisible(visible);
			break;
		}
	}

	/**
	 * Enables or disables a section's controls. The text readouts of the time-scale and animation
	 * sections are left out here and updated by refresh. The zoom field is switched through
	 * editability rather than enablement.
	 */
	public void setSectionEnabled(int section, boolean enabled) {
		switch (section) {
		case FILE:
			buttonOpenExperiment.setEnabledInternal(enabled);
			buttonSaveExperiment.setEnabledInternal(enabled);
			buttonOpen.setEnabledInternal(enabled);
			buttonSave.setEnabledInternal(enabled);
			break;
		case EXECUTION:
			buttonRunPause.setEnabledInternal(enabled);
			buttonStep.setEnabledInternal(enabled);
			buttonStop.setEnabledInternal(enabled);
			break;
		case TIME_SCALE:
			buttonRTScaleX1.setEnabledInternal(enabled);
			buttonSlowDown.setEnabledInternal(enabled);
			buttonSpeedUp.setEnabledInternal(enabled);
			buttonVT.setEnabledInternal(enabled);
			break;
		case ANIMATION:
			buttonRefresh.setEnabledInternal(enabled);
			buttonAdaptiveFR.setEnabledInternal(enabled);
			buttonFramesRare.setEnabledInternal(enabled);
			buttonFramesFrequent.setEnabledInternal(enabled);
			buttonAntiAliasing.setEnabledInternal(enabled);
			buttonEnhancedModelAnimation.setEnabledInternal(enabled);
			buttonDisableShaders.setEnabledInternal(enabled);
			break;
		case VIEW:
			buttonHome.setEnabledInternal(enabled);
			buttonZoomOut.setEnabledInternal(enabled);
			editableLabelZoom.setEditable(enabled);
			buttonZoomIn.setEnabledInternal(enabled);
			buttonFullScreen.setEnabledInternal(enabled);
			break;
		case NAVIGATION:
			buttonLevelTop.setEnabledInternal(enabled);
			buttonLevelRoot.setEnabledInternal(enabled);
			buttonLevelUp.setEnabledInternal(enabled);
			listPresentableObjects.setEnabled(enabled);
			spinnerAOIndex.setEnabled(enabled);
			buttonNavigateTo.setEnabledInternal(enabled);
			break;
		}
	}

	/**
	 * Read when the context menu opens: true shows the section toggles, and false removes them the
	 * next time the menu is shown.
	 */
	private boolean allowCustomization = true;

	public void setAllowCustomization(boolean allowCustomization) {
		this.allowCustomization = allowCustomization;
	}

	/**
	 * A no-op, so the toolbar's components, the logo included, cannot all be removed at once.
	 */
	@Override
	public final void removeAll() {
		//do nothing
	}

	@Override
	public final void remove(Component comp) {
		if (isRemovalAllowed(comp)) {
			super.remove(comp);
		}
	}

	@Override
	public final void remove(int index) {
		Component comp = getComponent(index);
		if (isRemovalAllowed(comp)) {
			super.remove(index);
		}
	}

	/**
	 * The logo is the one component the public remove methods refuse. Code in this class that has
	 * to move the logo calls super.remove directly.
	 */
	private boolean isRemovalAllowed(Component comp) {
		if (comp != buttonLogo) {
			return true;
		}
		return false;
	}

	/**
	 * English symbols keep the decimal separator a dot whatever the default locale is.
	 */
	private static final DecimalFormatSymbols englishFormatSymbols = new DecimalFormatSymbols(Locale.ENGLISH);
	private static final DecimalFormat fpsFormat = new DecimalFormat(Messages.ToolBar_fpsFormat, englishFormatSymbols);

	private final Presentation presentation;

	/**
	 * Long.MIN_VALUE lets the first non-forced refresh pass the 200 ms throttle.
	 */
	private long timeLastRefresh = Long.MIN_VALUE;

	/**
	 * Object whose tree fills the navigation combo. It is reused when the combo opens, when the
	 * view-area menu is built, and when a selected node is resolved.
	 */
	private Presentable currentPresentable = null;

	private final Presentation.Button buttonOpenExperiment;
	private final Presentation.Button buttonSaveExperiment;
	private final Presentation.Button buttonOpen;
	private final Presentation.Button buttonSave;
	private final Separator separatorFile;

	private final Presentation.Button buttonRunPause;
	private final Presentation.Button buttonStep;
	private final Presentation.Button buttonStop;
	private final Separator separatorExecution;

	private final Presentation.Button buttonRTScaleX1;
	private final Presentation.Button buttonSlowDown;
	private final InfoTextField labelRTScale;
	private final Presentation.Button buttonSpeedUp;
	private final Presentation.ToggleButton buttonVT;
	private final Separator separatorTimeScale;

	private final Presentation.Button buttonRefresh;
	private final Presentation.ToggleButton buttonAdaptiveFR;
	private final Presentation.Button buttonFramesRare;
	private final InfoTextField labelFrameRate;
	private final Presentation.Button buttonFramesFrequent;
	private final Presentation.ToggleButton buttonAntiAliasing;
	private final Presentation.ToggleButton buttonEnhancedModelAnimation;
	/**
	 * Set by showButtonDisableShaders and cleared for good once the panel forces shaders off; the
	 * button is kept hidden whenever this is false.
	 */
	private boolean buttonDisableShadersVisible = false;
	private final Presentation.Button buttonDisableShaders;
	private final Separator separatorAnimation;

	private final Presentation.Button buttonHome;
	private final Presentation.Button buttonZoomOut;
	private final InfoTextField editableLabelZoom;
	private final Presentation.Button buttonZoomIn;
	private final Presentation.ToggleButton buttonFullScreen;
	private final Separator separatorView;

	private final Presentation.Button buttonLevelTop;
	private final Presentation.Button buttonLevelRoot;
	private final Presentation.Button buttonLevelUp;
	private final JTreeComboBox listPresentableObjects;
	private final JSpinner spinnerAOIndex;
	private final Presentation.Button buttonNavigateTo;
	private final Separator separatorNavigation;

	private final Presentation.Button buttonCustomize;

	private final Presentation.Button buttonLogo;

	private final PopupMenu popupMenu;

	/**
	 * Creates every control, places them left to right, attaches the context menu, and hides the
	 * file, time-scale and animation sections. Execution, view and navigation stay visible.
	 */
	ToolBar(Presentation presentation) {
		super();

		// The toolbar switches to GridBagLayout only for OS code 789. There every component is
		// added with explicit column constraints; on other systems components go into the default
		// layout with null constraints.
		boolean needsLayoutCustomization = Utils.getOS() != 789;

		if (!needsLayoutCustomization) {
			setLayout(new GridBagLayout());
		}

		this.presentation = presentation;
		this.popupMenu = new PopupMenu(presentation);

		this.setFloatable(false); 

		final Dimension dimSeparator = new Dimension(16,22);
		// Client property asking the look and feel for rollover-style buttons.
		putClientProperty("JToolBar.isRollover", Boolean.TRUE);
		setBorder(BorderFactory.createEmptyBorder(3,8,2,4));

		// Create buttons
		final Icons icons = presentation.icons;

		// The second argument of each button is its action command; refresh later swaps the run
		// button's command between Run and Pause.
		buttonOpenExperiment = presentation.new Button(icons.OpenExperiment, Presentation.CMD_OPEN_EXPERIMENT_RESULTS, Messages.ToolBar_restoreResultsTooltip);
		buttonSaveExperiment = presentation.new Button(icons.SaveExperiment, Presentation.CMD_SAVE_EXPERIMENT_RESULTS, Messages.ToolBar_saveResultsTooltip);
		buttonOpen = presentation.new Button(icons.Open, Presentation.CMD_OPEN_SNAPSHOT, Messages.ToolBar_restoreSnapshotTooltip);
		buttonSave = presentation.new Button(icons.Save, Presentation.CMD_SAVE_SNAPSHOT, Messages.ToolBar_saveSnapshotTooltip);
		separatorFile = new Separator(dimSeparator);

		buttonRunPause = presentation.new Button(icons.Run, "Run", Messages.ToolBar_runTooltip);
		buttonStep = presentation.new Button(icons.Step, "Step", Messages.ToolBar_stepTooltip);
		buttonStop = presentation.new Button(icons.Stop, "Stop", Messages.ToolBar_stopTooltip);
		separatorExecution = new Separator(dimSeparator);

		buttonRTScaleX1 = presentation.new Button(icons.X1, "RTScaleX1", Messages.ToolBar_rtScaleX1Tooltip);
		buttonSlowDown = presentation.new Button(icons.SlowDown, "SlowDown", Messages.ToolBar_slowDownTooltip);
		labelRTScale = new InfoTextField(50, Messages.ToolBar_scaleTooltip);
		buttonSpeedUp = presentation.new Button(icons.SpeedUp, "SpeedUp", Messages.ToolBar_speedUpTooltip);
		buttonVT = presentation.new ToggleButton(icons.Virtual, "VT", Messages.ToolBar_vtTooltip);
		separatorTimeScale = new Separator(dimSeparator);

		buttonRefresh = presentation.new Button(icons.Refresh, "Refresh", Messages.ToolBar_refreshTooltip);
		buttonAdaptiveFR = presentation.new ToggleButton(icons.Frames, "AdaptiveFR", Messages.ToolBar_adaptiveFRTooltip);
		buttonFramesRare = presentation.new Button(icons.FramesDown, "FramesRare", Messages.ToolBar_framesRareTooltip);
		labelFrameRate = new InfoTextField(50, Messages.ToolBar_frameRateTooltip);
		buttonFramesFrequent = presentation.new Button(icons.FramesUp, "FramesFrequent", Messages.ToolBar_framesFrequentTooltip);
		buttonAntiAliasing = presentation.new ToggleButton(icons.AntiAlias, "AntiAliasing", Messages.ToolBar_antiAliasingTooltip);
		buttonEnhancedModelAnimation = presentation.new ToggleButton(icons.EnhancedModelAnimation, "SDEnhancedAnimation", Messages.ToolBar_enhancedModelAnimationTooltip);
		buttonDisableShaders = presentation.new Button(icons.DisableShaders, "DisableShaders", Messages.ToolBar_disableShadersTooltip);
		// The flag is still false at this point, so the shaders button starts hidden.
		if (!buttonDisableShadersVisible) {
			buttonDisableShaders.setVisibleInternal(false);
		}
		separatorAnimation = new Separator(dimSeparator);

		buttonHome = presentation.new Button(icons.Home, "Home", Messages.ToolBar_homeTooltip);
		buttonZoomOut = presentation.new Button(icons.ZoomOut, "ZoomOut", Messages.ToolBar_zoomOutTooltip);
		editableLabelZoom = new InfoTextField(50, Messages.ToolBar_zoomTooltip);
		// A single listener handles Enter, focus loss and keystrokes for the zoom field.
		ZoomControlListener listener = new ZoomControlListener();
		editableLabelZoom.addActionListener(listener);
		editableLabelZoom.addFocusListener(listener);
		editableLabelZoom.addKeyListener(listener);
		buttonZoomIn = presentation.new Button(icons.ZoomIn, "ZoomIn", Messages.ToolBar_zoomInTooltip);
		buttonFullScreen = presentation.new ToggleButton(icons.FullScreen, "FullScreen", Messages.ToolBar_fullScreenTooltip);
		separatorView = new Separator(dimSeparator);

		buttonLevelTop = presentation.new Button(icons.LevelTop, "LevelTop", Messages.ToolBar_levelTopTooltip);
		buttonLevelRoot = presentation.new Button(icons.LevelRoot, "LevelRoot", Messages.ToolBar_levelRootTooltip);
		buttonLevelUp = presentation.new Button(icons.LevelUp, "LevelUp", Messages.ToolBar_levelUpTooltip);

		listPresentableObjects = new JTreeComboBox(presentation.getContainer());
		// Greys out nodes whose PresentableTreeNode reports itself disabled, such as empty
		// collections. The top node, which has no parent, is always drawn in normal colours.
		listPresentableObjects.setRenderer(new JTreeComboBox.Renderer() {
			private static final long serialVersionUID = 2787469906448660645L;

			 @Override
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				Component c = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				if (c instanceof JComponent) {
					JComponent lbl = (JComponent) c;
					boolean enabled = true;
					if (value instanceof JTreeComboBox.Item) {
						DefaultMutableTreeNode tn = (DefaultMutableTreeNode) ((JTreeComboBox.Item) value).getTreeNode();
						if (tn.getParent() != null) {
							if (!((PresentableTreeNode) tn.getUserObject()).isEnabled()) {
								enabled = false;
							}
						}
					}
					lbl.setForeground(enabled ? (isSelected ? list.getSelectionForeground() : list.getForeground()) : SystemColor.textInactiveText);
				}
				return c;
			}

		});
		Dimension dim = new Dimension(120, 20);
		listPresentableObjects.setPreferredSize(dim);
		listPresentableObjects.setMaximumSize(dim);
		listPresentableObjects.addActionListener(this);
		listPresentableObjects.addPopupMenuListener(this);

		// The spinner's range is 0..0 until setPresentable sets the maximum from the replicated
		// list.
		spinnerAOIndex = new JSpinner(new SpinnerNumberModel(0, 0, 0, 1));
		dim = new Dimension(75, 20);
		spinnerAOIndex.setPreferredSize(dim);
		spinnerAOIndex.setMaximumSize(dim);
		spinnerAOIndex.addChangeListener(this);

		buttonNavigateTo = presentation.new Button(icons.TBNavigateTo, "ShowArea", Messages.ToolBar_showViewAreaTooltip);
		separatorNavigation = new Separator(dimSeparator);

		buttonCustomize = presentation.new Button(icons.Customize, "CustomizeToolBar", Messages.ToolBar_customizeTooltip);

		buttonLogo = presentation.new AlwaysVisibleButton(icons.LogoHi, "Logo", Messages.ToolBar_logoTooltip);

		// In the GridBagLayout case each component takes the next column of row 0.
		GridBagConstraints c = new GridBagConstraints();
		c.weightx = 0;
		c.weighty = 1;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.CENTER;
		c.gridy = 0;

		c.gridx = 0;
		add(buttonOpenExperiment, needsLayoutCustomization ? null : c.clone());
		c.gridx++;
		add(buttonSaveExperiment, needsLayoutCustomization ? null : c.clone());
		c.gridx++;
		add(buttonOpen, needsLayoutCustomization ? null : c.clone());
		c.gridx++;
		add(buttonSave, needsLayoutCustomization ? null : c.clone());
		c.gridx++;
		add(separatorFile, needsLayoutCustomization ? null : c.clone());

		c.gridx++;
		add(buttonRunPause, needsLayoutCustomization ? null : c.clone());
		c.gridx++;
		add(buttonStep, needsLayoutCustomization ? null : c.clone());
		c.gridx++;
		add(buttonStop, needsLayoutCustomization ? null : c.clone());
		c.gridx++;
		add(separatorExecution, needsLayoutCustomization ? null : c.clone());

		c.gridx++;
		add(buttonRTScaleX1, needsLayoutCustomization ? null : c.clone());
		c.gridx++;
		add(buttonSlowDown, needsLayoutCustomization ? null : c.clone());
		c.gridx++;
		add(labelRTScale, needsLayoutCustomization ? null : c.clone());
		c.gridx++;
		add(buttonSpeedUp, needsLayoutCustomization ? null : c.clone());
		c.gridx++;
		add(buttonVT, needsLayoutCustomization ? null : c.clone());
		c.gridx++;
		add(separatorTimeScale, needsLayoutCustomization ? null : c.clone());

		c.gridx++;
		add(buttonRefresh, needsLayoutCustomization ? null : c.clone());
		c.gridx++;
		add(buttonAdaptiveFR, needsLayoutCustomization ? null : c.clone());
		c.gridx++;
		add(buttonFramesRare, needsLayoutCustomization ? null : c.clone());
		c.gridx++;
		add(labelFrameRate, needsLayoutCustomization ? null : c.clone());
		c.gridx++;
		add(buttonFramesFrequent, needsLayoutCustomization ? null : c.clone());
		c.gridx++;
		add(buttonAntiAliasing, needsLayoutCustomization ? null : c.clone());
		c.gridx++;
		add(buttonEnhancedModelAnimation, needsLayoutCustomization ? null : c.clone());
		c.gridx++;
		add(buttonDisableShaders, needsLayoutCustomization ? null : c.clone());
		c.gridx++;
		add(separatorAnimation, needsLayoutCustomization ? null : c.clone());

		c.gridx++;
		add(buttonHome, needsLayoutCustomization ? null : c.clone());
		c.gridx++;
		add(buttonZoomOut, needsLayoutCustomization ? null : c.clone());
		c.gridx++;
		add(editableLabelZoom, needsLayoutCustomization ? null : c.clone());
		c.gridx++;
		add(buttonZoomIn, needsLayoutCustomization ? null : c.clone());
		c.gridx++;
		add(buttonFullScreen, needsLayoutCustomization ? null : c.clone());
		c.gridx++;
		add(separatorView, needsLayoutCustomization ? null : c.clone());

		c.gridx++;
		add(buttonLevelTop, needsLayoutCustomization ? null : c.clone());
		c.gridx++;
		add(buttonLevelRoot, needsLayoutCustomization ? null : c.clone());
		c.gridx++;
		add(buttonLevelUp, needsLayoutCustomization ? null : c.clone());
		c.gridx++;
		add(listPresentableObjects, needsLayoutCustomization ? null : c.clone());
		c.gridx++;
		add(spinnerAOIndex, needsLayoutCustomization ? null : c.clone());

		c.gridx++;
		add(buttonNavigateTo, needsLayoutCustomization ? null : c.clone());
		c.gridx++;
		add(separatorNavigation, needsLayoutCustomization ? null : c.clone());

		c.gridx++;
		add(buttonCustomize, needsLayoutCustomization ? null : c.clone());

		c.gridx++;
		c.weightx = 1; // an empty fillable gap
		add(needsLayoutCustomization ? Box.createHorizontalGlue() : new JPanel(), needsLayoutCustomization ? null : c.clone());

		// The glue added just before has weightx 1 and takes the spare width, which pushes the
		// logo to the right edge.
		c.gridx++;
		c.weightx = 0;
		add(buttonLogo, needsLayoutCustomization ? null : c.clone());

		c.gridx++;

		setComponentPopupMenu(popupMenu);

		// Full screen is allowed only with a resizable frame; refresh checks this again on every
		// run.
		buttonFullScreen.setEnabledInternal(presentation.getFrame() == null ? false : presentation.getFrame().isResizable());

		setSectionVisible(FILE, false);
		setSectionVisible(TIME_SCALE, false);
		setSectionVisible(ANIMATION, false);

		setAlignmentX(0);
		setAlignmentY(0);
	}

	/**
	 * Copies the current experiment, engine and panel state onto every control. Calls from other
	 * threads are re-posted to the Swing event thread. A forced call bypasses the throttle.
	 */
	void refresh(boolean force) {
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(new java.lang.Runnable() {
				@Override
				public void run() {
					refresh(force);
				}
			});
			return;
		}

		// a non-forced refresh is skipped within 200 ms of the last one
		long time = System.currentTimeMillis();
		if (!force && time - 200 <= timeLastRefresh) {
			return;
		}
		// Recorded only when a refresh actually runs.
		timeLastRefresh = time;

		final Experiment experiment = presentation.getExperiment();
		final Engine engine = experiment.getEngine();
		final Panel panel = presentation.getPanel();

		boolean b;

		buttonSaveExperiment.setEnabledInternal(experiment.isCommandEnabled(Experiment.SAVE_RESULTS));
		buttonOpenExperiment.setEnabledInternal(experiment.isCommandEnabled(Experiment.OPEN_RESULTS));
		buttonSave.setEnabledInternal(experiment.isCommandEnabled(Experiment.SAVE_SNAPSHOT));
		buttonOpen.setEnabledInternal(experiment.isCommandEnabled(Experiment.OPEN_SNAPSHOT));

		b = experiment.isCommandEnabled(Experiment.RUN); // whether 'Run' command is enabled
		boolean c = experiment.isCommandEnabled(Experiment.PAUSE); // whether 'Pause' command is enabled
		buttonRunPause.setEnabledInternal(b || c);
		// The button shows Run unless Pause is enabled and Run is not. With run false and pause
		// true it becomes Pause; with both false it stays Run and is disabled.
		b |= !c;
		buttonRunPause.setIconInternal( b ? presentation.icons.Run : presentation.icons.Pause);
		buttonRunPause.setToolTipTextInternal(b ? Messages.ToolBar_runTooltip : Messages.ToolBar_pauseTooltip);
		buttonRunPause.setActionCommandInternal(b ? "Run" : "Pause");

		buttonStep.setEnabledInternal(experiment.isCommandEnabled(Experiment.STEP));
		buttonStop.setEnabledInternal(experiment.isCommandEnabled(Experiment.STOP));

		boolean realTime = engine.getRealTimeMode();
		double realTimeScale = engine.getRealTimeScale();
		// The x1 button is disabled only when already in real-time mode at scale 1. Slow-down and
		// speed-up also need real-time mode and are disabled at the presentation's scale limits.
		buttonRTScaleX1.setEnabledInternal(realTimeScale != 1 || !realTime);
		buttonSlowDown.setEnabledInternal(realTime && realTimeScale > Presentation.REAL_TIME_SCALE_MIN);
		labelRTScale.setText(realTimeScaleToString(realTimeScale));
		labelRTScale.setEnabledInternal(realTime);
		buttonSpeedUp.setEnabledInternal(realTime && realTimeScale < Presentation.REAL_TIME_SCALE_MAX);
		buttonVT.setSelected(!realTime);

		buttonAdaptiveFR.setSelected(panel.isFrameManagementAdaptive());
		double balance = panel.getFrameManagementBalance();
		double frameRate = panel.getFrameRate();
		// Adaptive mode shows a balance, with its buttons disabled at the ends of 0.25..16. Fixed
		// mode shows frames per second, with its buttons disabled at 0.1 and 50.
		if (panel.isFrameManagementAdaptive()) {
			buttonFramesRare.setEnabledInternal(balance < 16.0);
			labelFrameRate.setText(adaptiveFrameBalanceToString(balance));
			labelFrameRate.setToolTipText(Messages.ToolBar_adaptiveFrameRateTooltip);
			buttonFramesFrequent.setEnabledInternal(balance > 0.25);
		} else {
			buttonFramesRare.setEnabledInternal(frameRate > 0.1);
			labelFrameRate.setText(fixedFrameRateToString(frameRate));
			labelFrameRate.setToolTipText(Messages.ToolBar_fixedFrameRateTooltip);
			buttonFramesFrequent.setEnabledInternal(frameRate < 50.0);
		}
		buttonAntiAliasing.setSelected(panel.isAntiAliasingEnabled());
		buttonEnhancedModelAnimation.setSelected(panel.isEnhancedModelElementsAnimationEnabled());
		// Once the panel forces shaders off, the button is hidden and the flag cleared, so it
		// stays hidden even if the animation section is shown again.
		if (buttonDisableShadersVisible && panel.isForceDisableShaders()) {
			buttonDisableShadersVisible = false;
			buttonDisableShaders.setVisibleInternal(false);
		}

		Presentable panelPresentable = panel.getPresentable();
		boolean allowNavi = panelPresentable instanceof ActiveObject;
		buttonLevelTop.setEnabledInternal(allowNavi);
		// The root button is enabled when a root exists and is not the object already shown. The
		// top and up buttons need an active object on the panel.
		buttonLevelRoot.setEnabledInternal((experiment.getEngine().getRoot() != null) && (panelPresentable != experiment.getEngine().getRoot()));
		buttonLevelUp.setEnabledInternal(allowNavi);

		double zoom = panel.getZoom();
		b = presentation.isZoomEnabled();
		// The zoom limits 0.25 and 10 match the clamp applied in ZoomControlListener.
		buttonZoomOut.setEnabledInternal(b && zoom>0.25);
		editableLabelZoom.setEditable(b);
		// Skipped while the field has focus, so text the user is typing is not overwritten.
		if (!editableLabelZoom.isFocusOwner()) {
			editableLabelZoom.setText(zoomToString(zoom));
		}
		buttonZoomIn.setEnabledInternal(b && zoom<10);

		buttonFullScreen.setEnabledInternal(presentation.getFrame()==null ? false : presentation.getFrame().isResizable());
		buttonFullScreen.setSelected(presentation.isFullScreen());

		// The navigate button needs at least one view area, going by getViewAreas(null).
		buttonNavigateTo.setEnabledInternal(panelPresentable.getViewAreas(null) > 0);
	}

	/**
	 * Stores the presentable, rebuilds the navigation tree from it and adjusts the index spinner.
	 * A presentable that is not an Experiment is cast to ActiveObject.
	 */
	void setPresentable(Presentable presentable) {
		currentPresentable = presentable;

		Experiment experiment = presentation.getExperiment();
		DefaultMutableTreeNode root;
		// The model is walked while both experiment mutexes are held, write then read, in the same
		// nesting order as actionPerformed uses.
		synchronized (experiment.getMutexWrite_xjal()) {
			synchronized (experiment.getMutexRead_xjal()) {
				root = populatePresentableObjectsTree(null, presentable, null, null);
			}
		}
		listPresentableObjects.setTree(root);

		if (presentable instanceof Experiment) {
			Experiment exp = (Experiment) presentable;
			spinnerAOIndex.setVisible(false);
			listPresentableObjects.setToolTipText(exp.getName());
		} else {
			ActiveObject activeObject = (ActiveObject) presentable;
			listPresentableObjects.setToolTipText(activeObject.getFullName());
			if (activeObject.isReplicated()) {
				// The spinner follows the combo's visibility, so a hidden navigation section keeps
				// it hidden. Example: 5 replicas give a maximum of 4, and the value is set to this
				// object's index.
				spinnerAOIndex.setVisible(listPresentableObjects.isVisible());
				SpinnerNumberModel model = (SpinnerNumberModel) spinnerAOIndex.getModel();
				int max = activeObject.getReplicatedList().size() - 1;
				model.setMaximum(max);
				model.setValue(activeObject.getIndex());

				spinnerAOIndex.setToolTipText(String.format(Messages.ToolBar_spinnerAOTooltip, max));
			} else {
				spinnerAOIndex.setVisible(false);
			}
		}
	}

	/**
	 * Popup listing the view areas of the given presentable, filled in by ViewAreaMenuManager.
	 */
	private class ViewAreaMenu extends JPopupMenu {
		private static final long serialVersionUID = 7744684885991768822L;

		ViewAreaMenu(Presentable currentPresentable) {
			ViewAreaMenuManager manager = new ViewAreaMenuManager(presentation, currentPresentable);
			manager.populateWithMenuItems(this);
		}
	}

	/**
	 * Both this menu and the customize menu open just below their button.
	 */
	void showViewAreaMenu() {
		JPopupMenu m = new ViewAreaMenu(currentPresentable);
		m.show(this, buttonNavigateTo.getX(), buttonNavigateTo.getY() + buttonNavigateTo.getHeight());
	}

	void showCustomizeMenu() {
		popupMenu.show(this, buttonCustomize.getX(), buttonCustomize.getY() + buttonCustomize.getHeight());
	}

	/**
	 * User object of each navigation tree node. It holds the node's kind, the public field of the
	 * owner that holds the object or collection (null if none was found), and the display text,
	 * which also orders siblings ignoring case.
	 */
	private static class PresentableTreeNode implements Comparable<PresentableTreeNode> {
		public static final int TYPE_EXPERIMENT = 0;
		public static final int TYPE_ROOT = 1;
		public static final int TYPE_ACTIVE_OBJECT = 2;
		public static final int TYPE_NON_EMPTY_REPLICATED_ACTIVE_OBJECT = 3;
		public static final int TYPE_EMPTY_REPLICATED_ACTIVE_OBJECT = 4;

		private final int type;
		private final Field field;
		private final String text;

		public PresentableTreeNode(int type, Field field, String text) {
			this.type = type;
			this.field = field;
			this.text = text;
		}

		public int getType() {
			return type;
		}

		public Field getField() {
			return field;
		}

		@Override
		public String toString() {
			return text;
		}

		@Override
		public int compareTo(PresentableTreeNode other) {
			return text.compareToIgnoreCase(other.text);
		}

		/**
		 * Experiment and root nodes are always enabled. Other nodes are disabled when no field was
		 * found or when the collection they stand for is empty.
		 */
		public boolean isEnabled() {
			return (field == null || type == TYPE_EMPTY_REPLICATED_ACTIVE_OBJECT) && type != TYPE_EXPERIMENT && type != TYPE_ROOT ? false : true;
		}
	}

	/**
	 * Recursively mirrors the model below presentable. With tree null it returns the new node as
	 * the root; otherwise it inserts the new node, sorted, under tree and returns tree. A
	 * presentable that is neither an Experiment nor an ActiveObject adds nothing.
	 */
	private static DefaultMutableTreeNode populatePresentableObjectsTree(DefaultMutableTreeNode tree, final Presentable presentable, Field field, String treeText) {
		DefaultMutableTreeNode subtree;
		if (presentable instanceof Experiment) {
			Experiment exp = (Experiment) presentable;
			subtree = new DefaultMutableTreeNode(new PresentableTreeNode(PresentableTreeNode.TYPE_EXPERIMENT, null, Messages.ToolBar_experiment_ + exp.getName()));
			populatePresentableObjectsTree(subtree, exp.getEngine().getRoot(), null, null);
		} else if (presentable instanceof ActiveObject) {
			ActiveObject activeObject = (ActiveObject) presentable;

			int type;
			String text;
			// A non-null treeText marks the first element standing in for a collection. Otherwise
			// the node is a plain object, or the root if it has no owner, in which case its text
			// gets ':' and the simple class name appended.
			if (treeText == null) {
				text = activeObject.getName();
				if (activeObject.getOwner() == null) {
					type = PresentableTreeNode.TYPE_ROOT;
					text += ':' + activeObject.getClass().getSimpleName();
				} else {
					type = PresentableTreeNode.TYPE_ACTIVE_OBJECT;
				}
			} else {
				type = PresentableTreeNode.TYPE_NON_EMPTY_REPLICATED_ACTIVE_OBJECT;
				text = treeText;
			}
			subtree = new DefaultMutableTreeNode(new PresentableTreeNode(type, field, text));

			List<?> embeddedObjects = activeObject.getEmbeddedObjects();
			if (embeddedObjects != null) {
				for (Object embeddedObject : embeddedObjects) {
					if (embeddedObject instanceof ActiveObject) {
						Throwable tmp = null;
						// The field is looked up by name as a public field of the owner's class.
						// If the lookup or the recursion throws, that child and its whole subtree
						// are left out.
						try {
							ActiveObject child = (ActiveObject) embeddedObject;
							populatePresentableObjectsTree(subtree, child, activeObject.getClass().getField(activeObject.getNameOf(child)), null);
						} catch (Throwable t) {
							Utils.processThreadDeath(t);
						}
					} else /* embeddedObject instanceof ActiveObjectCollection */ {
						ActiveObjectCollection<?> collection = (ActiveObjectCollection<?>) embeddedObject;
						final String collectionName = activeObject.getNameOf(collection);
						final int size = collection.size();
						// A collection of 5 elements becomes, for example, name[0..4]; an empty
						// one gets the empty suffix message instead.
						final String name = collectionName + (size == 0 ? Messages.ToolBar__empty_ : "[0.." + (size - 1) + "]"); //$NON-NLS-1$ //$NON-NLS-2$
						Field f = null;
						try {
							f = activeObject.getClass().getField(activeObject.getNameOf(collection));
						} catch (Exception ex) {
						}
						// Only the first element is descended into. Its node is labelled with the
						// collection name and carries the collection's field, which
						// actionPerformed reads back.
						if (size > 0) {
							populatePresentableObjectsTree(subtree, (Presentable) collection.iterator().next(), f, name);
						} else {
							DefaultMutableTreeNode emptyNode = new DefaultMutableTreeNode(new PresentableTreeNode(PresentableTreeNode.TYPE_EMPTY_REPLICATED_ACTIVE_OBJECT, f, name));
							addNodeSorted(subtree, emptyNode);
						}
					}
				}
			}
		} else {
			return tree;
		}
		if (tree == null) {
			return subtree;
		} else {
			addNodeSorted(tree, subtree);
		}
		return tree;
	}

	/**
	 * Binary insertion that keeps children in PresentableTreeNode order. A node not greater than
	 * the first child goes first, and one not less than the last child goes last. Example:
	 * children a, c, e, g and a new node d. Start with left 0 and right 3; k=1 (c) sets left to 1;
	 * k=2 (e) sets right to 2; d is inserted at index 2.
	 */
	private static void addNodeSorted(DefaultMutableTreeNode tree, DefaultMutableTreeNode subtree) {
		int precedence = 0;
		PresentableTreeNode subtreeUserObject = (PresentableTreeNode) subtree.getUserObject();
		if (!tree.isLeaf() && subtreeUserObject.compareTo((PresentableTreeNode) ((DefaultMutableTreeNode) tree.getFirstChild()).getUserObject()) > 0) {
			if (subtreeUserObject.compareTo((PresentableTreeNode) ((DefaultMutableTreeNode) tree.getLastChild()).getUserObject()) < 0) {
				int left = 0, right = tree.getChildCount()-1, k;
				// Invariant: child[left] <= node < child[right].
				while (right - left > 1) {
					k = (left + right)/2;
					if (subtreeUserObject.compareTo((PresentableTreeNode) ((DefaultMutableTreeNode) tree.getChildAt(k)).getUserObject()) < 0) {
						right = k;
					} else {
						left = k;
					}
				}
				precedence = right;
			} else {
				precedence = tree.getChildCount();
			}
		}
		tree.insert(subtree, precedence);
	}

	/**
	 * Handles a combo selection. It walks the selected node's user-object path from the top down,
	 * turns each level back into a live object through its field, then switches the presentation
	 * to the result.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		JTreeComboBox comboBox = (JTreeComboBox) e.getSource();

		if (comboBox.getItemCount() == 0 || comboBox.getSelectedItem() == null) {
			return;
		}

		DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) comboBox.getSelectedTreeNode();

		if (treeNode.getParent() == null) { // it's the header node
			return;
		}

		Object[] path = treeNode.getUserObjectPath();

		Presentable presentable = null;
		Experiment experiment = presentation.getExperiment();
		synchronized (experiment.getMutexWrite_xjal()) {
			synchronized (experiment.getMutexRead_xjal()) {
				try {
					for (Object o: path) {
						if (o instanceof PresentableTreeNode) {
							PresentableTreeNode ptn = (PresentableTreeNode) o;
							// Experiment and root levels resolve directly. A level without a field
							// is the top node of a tree built from an active object and maps to
							// currentPresentable. Further down, such a level stops the walk and
							// keeps the last resolved ancestor.
							if (ptn.getType() == PresentableTreeNode.TYPE_EXPERIMENT) {
								presentable = experiment;
							} else if (ptn.getType() == PresentableTreeNode.TYPE_ROOT) {
								presentable = experiment.getEngine().getRoot();
							} else {
								if (ptn.getField() == null) {
									if (presentable != null || currentPresentable instanceof Experiment) {
										break;
									}
									presentable = currentPresentable;
									continue;
								}
								// A field cannot be read without a resolved owner, so the walk
								// stops with nothing selected.
								if (presentable == null) {
									break;
								}
								if (ptn.getType() == PresentableTreeNode.TYPE_ACTIVE_OBJECT) {
									presentable = (ActiveObject) ptn.getField().get(presentable);
								} else if (ptn.getType() == PresentableTreeNode.TYPE_EMPTY_REPLICATED_ACTIVE_OBJECT) {
									presentable = null;
									break;
								} else if (ptn.getType() == PresentableTreeNode.TYPE_NON_EMPTY_REPLICATED_ACTIVE_OBJECT) {
									@SuppressWarnings("unchecked")
									ActiveObjectCollection<ActiveObject> collection = (ActiveObjectCollection<ActiveObject>) ptn.getField().get(presentable);
									if (collection.isEmpty()) {
										presentable = null;
										break;
									} else {
										presentable = collection.iterator().next();
									}
								}
							}
						}
					}
				} catch (Exception ex) {
					presentable = null;
				}

				if (presentable != null) {
					presentation.setPresentable( presentable );
				} else {
					listPresentableObjects.setSelectedIndex(0);
					listPresentableObjects.repaint();
				}
			}
		}
	}

	/**
	 * Set while hidePopup and showPopup run, because reopening the dropdown fires
	 * popupMenuWillBecomeVisible again.
	 */
	private boolean popupConstructionInProgress = false;

	@Override
	public void popupMenuCanceled(PopupMenuEvent arg0) {
	}

	@Override
	public void popupMenuWillBecomeInvisible(PopupMenuEvent arg0) {
	}

	/**
	 * Rebuilds the tree each time the dropdown opens so that it reflects the current model. If the
	 * number of entries changed, the popup is reopened so its size matches.
	 */
	@Override
	public void popupMenuWillBecomeVisible(PopupMenuEvent arg0) {
		if (popupConstructionInProgress) {
			return; // protection from unwanted recursive calls of this method
		}
		if (currentPresentable != null) {
			int itemsCntBefore = listPresentableObjects.getItemCount();
			setPresentable(currentPresentable);
			int itemsCntAfter = listPresentableObjects.getItemCount();
			if (itemsCntBefore != itemsCntAfter) {
				popupConstructionInProgress = true;
				listPresentableObjects.hidePopup();
				listPresentableObjects.showPopup();
				popupConstructionInProgress = false;
			}
		}
	}

	/**
	 * Switches the panel to the replica at the spinner's index. The panel is expected to show a
	 * replicated active object, since the spinner is only made visible in that case.
	 */
	@Override
	public void stateChanged(ChangeEvent e) {
		JSpinner sp = (JSpinner) e.getSource();
		int idx = (Integer) sp.getValue();

		ActiveObject activeObject = (ActiveObject) presentation.getPanel().getPresentable();
		ActiveObjectList<?> list = activeObject.getReplicatedList();

		int max = list.size()-1;
		// The list may have shrunk since the range was set. With 6 elements and index 8, idx
		// becomes 5 and the maximum drops to 5.
		if (idx > max) {
			idx = max;
			((SpinnerNumberModel) sp.getModel()).setMaximum(max);
			sp.setToolTipText(String.format(Messages.ToolBar_aoSpinnerTooltip, max));
		}
		presentation.setPresentable( list.get(idx) );
	}

	/**
	 * Applies typed zoom text on Enter or on focus loss, and tints the field while the text is not
	 * a valid percentage.
	 */
	private class ZoomControlListener implements ActionListener, FocusListener, KeyListener {

		/**
		 * Accepts 1 to 9 digits with an optional fraction, an optional '%' and surrounding spaces.
		 * '150%' and ' 75 ' match; '1e2' and '-5' do not.
		 */
		final Pattern zoomPattern = Pattern.compile("\\s*(\\d{1,9}(?:\\.\\d{1,9})?)\\s*\\%?\\s*"); //$NON-NLS-1$

		ZoomControlListener() {
		}

		/**
		 * Guards process against re-entry, since moving focus away from the field fires focusLost,
		 * which would call process again.
		 */
		boolean processing = false;

		@Override
		public void actionPerformed(ActionEvent e) {
			process(e);
		}

		/**
		 * Invalid text is replaced with the current zoom and the tint is removed. Valid text is
		 * clamped to 0.25..10 and applied; '2000%' gives 20, which becomes 10. Focus then moves to
		 * the toolbar.
		 */
		private void process(AWTEvent e) {
			if (processing) {
				return;
			}
			processing = true;

			InfoTextField zoomTextField = (InfoTextField) e.getSource();
			Panel panel = presentation.getPanel();
			double zoom = validate(zoomTextField);
			if (Double.isNaN(zoom)) {
				zoomTextField.setText(zoomToString(panel.getZoom()));
				if (cachedNormalBackground != null) {
					zoomTextField.setBackground(cachedNormalBackground);
					cachedNormalBackground = null;
				}
			} else {
				if (zoom > 10.0) {
					zoom = 10.0;
				} else if (zoom < 0.25) {
					zoom = 0.25;
				}
				panel.setZoom(zoom, false);
				refresh(true);
			}
			if (zoomTextField.isFocusOwner()) {
				ToolBar.this.requestFocus();
			}

			processing = false;
		}

		private double validate(InfoTextField zoomTextField) {
			String str = zoomTextField.getText();
			Matcher matcher = zoomPattern.matcher(str);
			boolean matched = matcher.matches();
			if (matched) {
				double d;
				try {
					d = Double.parseDouble(matcher.group(1));
				} catch (Exception ex) {
					return Double.NaN;
				}
				// Converts a percentage to a factor: 150 becomes 1.5.
				return d / 100.0;
			} else {
				return Double.NaN;
			}
		}

		@Override
		public void focusGained(FocusEvent e) {
		}

		@Override
		public void focusLost(FocusEvent e) {
			process(e);
		}

		@Override
		public void keyPressed(KeyEvent e) {
		}

		@Override
		public void keyReleased(KeyEvent e) {
			validate(e);
		}

		@Override
		public void keyTyped(KeyEvent e) {
			validate(e);
		}

		/**
		 * Non-null exactly while the field is tinted, holding the colour to restore.
		 */
		private Color cachedNormalBackground = null;

		/**
		 * Runs on each keystroke. The field is tinted on the first invalid state and restored on
		 * the first valid one, so the normal colour is cached only once.
		 */
		private void validate(KeyEvent e) {
			InfoTextField zoomTextField = (InfoTextField) e.getSource();

			boolean hasData = !Double.isNaN(validate(zoomTextField));

			if (hasData) {
				if (cachedNormalBackground != null) {
					zoomTextField.setBackground(cachedNormalBackground);
					cachedNormalBackground = null;
				}
			} else {
				if (cachedNormalBackground == null) {
					cachedNormalBackground = zoomTextField.getBackground();
					zoomTextField.setBackground(UtilitiesColor.lightCoral);
				}
			}
		}
	}

	/**
	 * Makes the shaders button available. It becomes visible now only if the animation section is,
	 * judged by the adaptive frame-rate button.
	 */
	void showButtonDisableShaders() {
		buttonDisableShadersVisible = true;
		buttonDisableShaders.setVisibleInternal(buttonAdaptiveFR.isVisible());
	}

	/**
	 * Scales of 1 and above print as whole multipliers and smaller ones as a reciprocal, both
	 * truncated: 4 gives x4, 2.5 gives x2, 0.25 gives x1/4, 0.3 gives x1/3.
	 */
	private static String realTimeScaleToString(double realTimeScale) {
		if (realTimeScale >= 1.0) {
			return "x" + (int) realTimeScale; //$NON-NLS-1$
		} else {
			return "x1/" + (int) (1.0/realTimeScale); //$NON-NLS-1$
		}
	}

	/**
	 * Below 1 fps the decimal pattern is used. Otherwise the rate is rounded, so 24.6 gives 25
	 * followed by the fps suffix.
	 */
	private static String fixedFrameRateToString(double fps) {
		if (fps < 1.0) {
			return fpsFormat.format(fps);
		} else {
			return "" + (int) Math.round(fps) + Messages.ToolBar__fps; //$NON-NLS-1$
		}
	}

	/**
	 * A balance below 1 prints as N : 1, with N the rounded reciprocal, so 0.25 gives 4 : 1.
	 * Otherwise it prints 1 : N, so 4 gives 1 : 4.
	 */
	private static String adaptiveFrameBalanceToString(double balance) {
		if (balance < 1) {
			return "" + (int) Math.round(1.0/balance) + " : 1"; //$NON-NLS-1$ //$NON-NLS-2$
		} else {
			return "1 : " + (int) Math.round(balance); //$NON-NLS-1$
		}
	}

	/**
	 * Rounds the factor to a whole percentage: 1.5 gives 150% and 0.333 gives 33%.
	 */
	private static String zoomToString(double zoom) {
		return "" + (int) Math.round(zoom * 100) + "%"; //$NON-NLS-1$ //$NON-NLS-2$
	}
}
