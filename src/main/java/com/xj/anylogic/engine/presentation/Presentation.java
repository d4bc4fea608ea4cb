/*
 * Builds the window for one experiment and drives it: the constructor checks the mode, picks or
 * creates the container and makes the tool bar, model panel and status bar, and start() lays them
 * out and shows the experiment. Every button and menu item reports to actionPerformed, which
 * compares the command string and calls the matching run, step, pause, stop, speed, frame-rate,
 * zoom, level or full-screen method. Work that touches the model goes onto the experiment's
 * command queues, while user-interface work is moved onto the event dispatch thread. The class
 * also loads and saves CSV results and gzip-compressed serialized snapshots; loading a snapshot
 * swaps in a newly read engine and experiment. close() shuts down the profiler, the experiment and
 * its queues in order, and in some launches ends the JVM.
 */
package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.ActiveObject;
import com.xj.anylogic.engine.Engine;
import com.xj.anylogic.engine.Experiment;
import com.xj.anylogic.engine.ExperimentSimulation;
import com.xj.anylogic.engine.Presentable;
import com.xj.anylogic.engine.internal.ActiveView;
import com.xj.anylogic.engine.internal.BrowserControl;
import com.xj.anylogic.engine.internal.CSVUtilities;
import com.xj.anylogic.engine.internal.FileChooser;
import com.xj.anylogic.engine.internal.FileExtensionFilter;
import com.xj.anylogic.engine.internal.License;
import com.xj.anylogic.engine.internal.Messages;
import com.xj.anylogic.engine.internal.MonitoringInputStream;
import com.xj.anylogic.engine.internal.MonitoringOutputStream;
import com.xj.anylogic.engine.internal.MutableRef;
import com.xj.anylogic.engine.internal.ObfuscatedString;
import com.xj.anylogic.engine.internal.RuntimePreferences;
import com.xj.anylogic.engine.internal.SnapshotInputStream;
import com.xj.anylogic.engine.internal.SnapshotVersion;
import com.xj.anylogic.engine.internal.Utils;
import com.xj.anylogic.engine.internal.presentation.progress.BusyPane;
import com.xj.anylogic.engine.internal.presentation.progress.Job;
import com.xj.anylogic.engine.internal.presentation.progress.ProgressConsumer;
import com.xj.anylogic.engine.internal.presentation.progress.ProgressService;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.swing.Action;
import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JToggleButton;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;

/**
 * Model presentation. Contains model window and methods for windows management.
 *
 */
public final class Presentation implements ActionListener {

	/**
	 * Guarded by synchronizing on the list itself. Notifiers iterate over the copy from
	 * getSnapshotListeners, so a listener may add or remove listeners while being notified.
	 */
	private final List<SnapshotEventListener> snapshotListeners = new ArrayList<SnapshotEventListener>(0);

	/**
	 * The directory of the last file chosen in any of the four file dialogs. It is null until the
	 * first choice, and until then setupCurrentDirectory falls back to the user.dir property.
	 */
	private String fileChooserDir = null;

	/**
	 * Created on first use by getFileChooserSuggestionTimestampFormat and reused for every later
	 * suggested file name.
	 */
	private DateFormat fileChooserSuggestionTimestampFormat = null;

	/**
	 * Real time scales array.<br>
	 */
	static final double[] REAL_TIME_SCALES = new double[] {
		0.002,
		0.004,
		0.01,
		0.02,
		0.04,
		0.1,
		0.2,
		0.5,
		1,
		2,
		5,
		10,
		25,
		50,
		100,
		250,
		500
	};

	/**
	 * REAL_TIME_SCALES must stay sorted ascending because changeRealTimeScale binary-searches it.
	 * MIN and MAX are its first and last entries, 0.002 and 500.
	 */
	static final double REAL_TIME_SCALE_MIN = REAL_TIME_SCALES[0];

	static final double REAL_TIME_SCALE_MAX = REAL_TIME_SCALES[REAL_TIME_SCALES.length - 1];

	/**
	 * The default 1.0 is itself an entry of the table, so after CMD_RTSCALE_X1 the speed-up and
	 * slow-down commands move exactly to its neighbours 2 and 0.5.
	 */
	static final double REAL_TIME_SCALE_DEFAULT = 1.0d;

	/**
	 * changeFrameManagementBalance doubles or halves within these bounds. From the default 2 it
	 * takes three doublings to reach the maximum (2, 4, 8, 16) and three halvings to reach the
	 * minimum (2, 1, 0.5, 0.25).
	 */
	static final double FRAME_BALANCE_MIN = 0.25d;

	static final double FRAME_BALANCE_MAX = 16.0d;

	static final double FRAME_BALANCE_DEFAULT = 2.0d;

	/**
	 * These bounds are in frames per second. changeFrameRate works in tenths, so 0.1 becomes 1 and
	 * 50 becomes 500 there.
	 */
	static final double FRAME_RATE_MIN = 0.1d;

	static final double FRAME_RATE_MAX = 50.0d;

	static final double FRAME_RATE_DEFAULT = 20.0d;

	/**
	 * changeZoom steps within these bounds and clamps its result into 0.25 to 10 before applying
	 * it.
	 */
	static final double ZOOM_MIN = 0.25d;

	static final double ZOOM_MAX = 10.0d;

	static final double ZOOM_DEFAULT = 1.0d;

	/**
	 * The margin is shared by Button and ToggleButton. Their constructors set it through
	 * super.setMargin because their own setMargin ignores every call.
	 */
	private static final Insets buttonInsets = new Insets(2, 2, 2, 2);

	/**
	 * The file-command strings are built from the long arrays when the class loads.
	 * actionPerformed compares commands by reference, so a component matches only when it was
	 * given these very constant objects, not equal strings built elsewhere.
	 */
	static final String CMD_OPEN_EXPERIMENT_RESULTS = new ObfuscatedString(new long[]{-8099892285126587462L, 9052478278372490L, -7043228103580979729L, -7599158614451150466L}).toString();
	static final String CMD_SAVE_EXPERIMENT_RESULTS = new ObfuscatedString(new long[]{-3225638456542406295L, 724498540622594170L, 3284061224911293952L, 9105408805695393403L}).toString();
	static final String CMD_OPEN_SNAPSHOT = new ObfuscatedString(new long[]{7424368633572767492L, 6492903615243720378L, -2499718366949795221L}).toString();
	static final String CMD_SAVE_SNAPSHOT = new ObfuscatedString(new long[]{2823619444230683088L, 5968771408170724306L, -4097941691632578180L}).toString();
	/**
	 * actionPerformed matches these with ==, which works because string literals are interned. Any
	 * command string built at run time, even with the same text, would match no branch.
	 */
	static final String CMD_RUN             = "Run"            ;
	static final String CMD_STEP            = "Step"           ;
	static final String CMD_PAUSE           = "Pause"          ;
	static final String CMD_STOP            = "Stop"           ;
	static final String CMD_RTSCALE_X1      = "RTScaleX1"      ;
	static final String CMD_SLOW_DOWN       = "SlowDown"       ;
	static final String CMD_SPEED_UP        = "SpeedUp"        ;
	static final String CMD_VT              = "VT"             ;
	static final String CMD_REFRESH         = "Refresh"       ;
	static final String CMD_ADAPTIVE_FR     = "AdaptiveFR"     ;
	static final String CMD_FRAMES_RARE     = "FramesRare"     ;
	static final String CMD_FRAMES_FREQUENT = "FramesFrequent" ;
	static final String CMD_ANTI_ALIASING   = "AntiAliasing"   ;
	static final String CMD_ENHANCED_MODEL_ANIMATION = "SDEnhancedAnimation";
	static final String CMD_DISABLE_SHADERS = "DisableShaders";
	static final String CMD_ZOOM_OUT        = "ZoomOut"        ;
	static final String CMD_ZOOM_IN         = "ZoomIn"         ;
	static final String CMD_HOME            = "Home"           ;
	static final String CMD_FULL_SCREEN     = "FullScreen"     ;
	static final String CMD_LEVEL_TOP       = "LevelTop";
	static final String CMD_LEVEL_ROOT      = "LevelRoot";
	static final String CMD_LEVEL_UP        = "LevelUp";
	static final String CMD_NAVIGATE_TO     = "ShowArea"       ;
	static final String CMD_CUSTOMIZE_TOOL_BAR   = "CustomizeToolBar"   ;
	static final String CMD_CUSTOMIZE_STATUS_BAR = "CustomizeStatusBar" ;
	static final String CMD_LOGO            = "Logo"           ;
	/**
	 * CMD_GC requests a garbage collection directly from the UI.
	 */
	static final String CMD_GC = "GC";

	/**
	 * Experiment.
	 */
	private Experiment<?> experiment;

	/**
	 * Presentation mode can be MODE_APPLICATION, MODE_APPLET or MODE_COMPONENT.
	 * See {@link #MODE_APPLICATION}, {@link #MODE_APPLET} and
	 * {@link #MODE_COMPONENT}.<br>
	 * @see #MODE_APPLICATION
	 * @see #MODE_APPLET
	 * @see #MODE_COMPONENT
	 */
	private final int mode;

	/** Mode indicating that model panels are located in the generated {@link JFrame}. */
	public static final int MODE_APPLICATION = 0 ;

	/** Mode indicating that model panels are located in the generated {@link JApplet}. */
	public static final int MODE_APPLET      = 1 ;

	/**
	 * Mode indicating that model panels are placed in a custom container (user component)
	 *   on the Java-based web page or in the user defined Java application.
	 */
	public static final int MODE_COMPONENT   = 2;

	/**
	 * Container of model panels
	 * ({@link javax.swing.JFrame}, {@link javax.swing.JApplet} or a custom container).
	 */
	private final Container container;

	/**
	 * Both flags are set once in the constructor from the call stack. Together with
	 * MODE_APPLICATION they decide whether closing ends the JVM and whether the close dialog gets
	 * an interrupt text. startedFromIDE also gates the event profiler.
	 */
	private final boolean startedFromIDE;
	private final boolean startedFromStandalone;

	/**
	 * Created lazily by setEventProfilerVisible. It is stopped and reset to null when a snapshot
	 * replaces the experiment, so the next show asks the new experiment for a profiler.
	 */
	private transient ActiveView eventProfiler = null;

	/**
	 * Read only by the application frame's window-closing handler and set through
	 * setConfirmWindowClose.
	 */
	private boolean confirmWindowClose = false;

	/**
	 * Panels (tool bar, model panel and status bar).
	 */
	private final ToolBar engineToolBar;
	/**
	 * The model drawing area. Like the two bars it is built with a back reference to this
	 * presentation and is added to a container only in start().
	 */
	private final Panel panel;
	private final StatusBar engineStatusBar;

	// info about full screen mode:
	private boolean fullScreen = false;
	/**
	 * Frame geometry saved on entering full screen and restored on leaving it. setPresentable also
	 * uses dimNormalPanel to recentre the view when the shown object changes while in full screen.
	 */
	private Point     locNormal;
	private Dimension dimNormal;
	private int       stateNormal;
	private Dimension dimNormalPanel;

	/**
	 * Checked only by changeZoom. Panning, by contrast, is stored on the panel itself.
	 */
	private boolean zoomEnabled = true;

	/**
	 * The wait cursor is set around long operations and replaced with the default cursor when they
	 * finish.
	 */
	static final Cursor cursorDefault  = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR ) ;
	static final Cursor cursorWait     = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR    ) ;
	static final Cursor cursorMove     = Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR    ) ;
	static final Cursor cursorResizeSE = Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR) ;

	/**
	 * Collection of icons.
	 */
	final Icons icons = new Icons();

	/**
	 * Create new <code>Presentation</code> for specified experiment.
	 * In {@link #MODE_APPLICATION} the model frame is created here and
	 * <code>container</code> must be <code>null</code>.
	 *
	 * @param experiment The existing experiment.
	 * @param mode Presentation mode. See {@link #MODE_APPLICATION},
	 *   {@link #MODE_APPLET}, and {@link #MODE_COMPONENT}.
	 * @param container The container for model panels.
	 * @see #MODE_APPLICATION
	 * @see #MODE_APPLET
	 * @see #MODE_COMPONENT
	 */
	public Presentation(final Experiment<?> experiment, final int mode, final Container container) {
		super();

		// check experiment and init it:
		this.experiment = experiment;
		// The presentation registers itself with the experiment before any check below runs, so
		// the experiment already refers to it even if a later check throws.
		this.experiment.registerPresentation_xjal(this);

		// An applet is registered with the runtime preferences here, before the mode checks, and
		// is unregistered in closeFromEDT.
		if(mode == MODE_APPLET && container instanceof JApplet) {
			RuntimePreferences.registerApplet((JApplet) container);
		}

		// check constructor calling:
		final StackTraceElement[] st = Thread.currentThread().getStackTrace();
		// Scans the current stack for a frame of this class whose method name equals the string
		// built from the first long array. Afterwards i is that frame's index, or st.length when
		// none matched, in which case creation is rejected.
		int i;
		for(i = 0; i < st.length; i++) {
			final StackTraceElement e = st[i];
			if(e.getClassName().equals(getClass().getCanonicalName()) &&
					new ObfuscatedString(new long[]{9117488397211931330L, -8296739743903375711L}).toString().equals(e.getMethodName())) {
				break;
			}
		}
		if(i >= st.length) throw Utils.dropStack(new RuntimeException(Messages.Presentation_errorInCreation));
		// The frame just above the match (i + 1) must carry the second method name and the stack
		// must be at least i + 3 deep; otherwise creation is rejected.
		if((i + 2 < st.length) &&
				new ObfuscatedString(new long[]{1520159578035889228L, -8640016862370172547L}).toString().equals(st[i+1].getMethodName())) {
			// True only when the outermost frame, the thread entry at st.length - 1, matches the
			// given class and method names and Utils.verifyModelCanBeStartedFromIDE also agrees.
			startedFromIDE =
					new ObfuscatedString(new long[]{6357237567463627472L, 308812531794724659L, -5346703726804200679L, 7182617045458380211L}).toString().equals(st[st.length - 1].getClassName()) &&
					new ObfuscatedString(new long[]{-7979951856332124639L, -3695361194168797222L}).toString().equals(st[st.length - 1].getMethodName()) &&
					Utils.verifyModelCanBeStartedFromIDE();
			// True when the outermost frame is a method of the experiment's own class with the
			// given name, and only when startedFromIDE is false. Both flags may end up false.
			startedFromStandalone = !startedFromIDE &&
					st[st.length - 1].getClassName().equals(experiment.getClass().getCanonicalName()) &&
					new ObfuscatedString(new long[]{-3147272139840040961L, 7543448091647048374L}).toString().equals(st[st.length - 1].getMethodName());
		}
		else {
			throw Utils.dropStack(new RuntimeException(Messages.Presentation_errorInCreation));
		}

		// container:
		// check it:
		this.mode = mode;
		// Each case either assigns the final container field or throws, so container is always set
		// once the switch completes.
		switch(this.mode) {
		// Component mode accepts any non-null container supplied by the caller.
		case MODE_COMPONENT: {
			if(container != null) {
				this.container = container;
			}
			else {
				throw new RuntimeException(Messages.Presentation_errorNoContainer);
			}
			break;
		}
		// Applet mode requires a JApplet and names it with the engine's header text.
		case MODE_APPLET: {
			if(container instanceof JApplet) {
				this.container = container;
				((JApplet) container).setName(this.experiment.getEngine().getHeaderText());
			}
			else {
				throw new RuntimeException(Messages.Presentation_errorNoJApplet);
			}
			break;
		}
		// Application mode refuses an external container and creates its own frame below.
		case MODE_APPLICATION: {
			if(container != null) {
				throw new RuntimeException(Messages.Presentation_errorContainerMustBeNullInApplicationMode);
			}
			// An anonymous JFrame subclass titled with the engine's header text. It routes the
			// close box through Presentation.close and locks its content against removal.
			this.container = new JFrame(this.experiment.getEngine().getHeaderText()) {
				private static final long serialVersionUID = 5976719379797549705L;
				{
					// With DO_NOTHING_ON_CLOSE, the close box only raises the event handled in
					// processWindowEvent, where it can be confirmed before anything is torn down.
					super.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
					closing = false;
				}
				// Set to true after the first accepted close, so further WINDOW_CLOSING events do
				// not start a second close.
				private boolean closing;
				@Override
				protected void processWindowEvent(final WindowEvent e) {
					super.processWindowEvent(e);
					// The super call comes first so registered window listeners still see the
					// event. If the user cancels the confirmation, closing stays false and a later
					// attempt asks again.
					if(e.getID() == WindowEvent.WINDOW_CLOSING && !closing) {
						if(confirmWindowClose) {
							final int result = JOptionPane.showConfirmDialog(this, Messages.Presentation_closeTheModelConfirmation, Messages.anyLogic_dialogTitle, JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
							if(result != JOptionPane.OK_OPTION) return;
						}
						closing = true;
						Presentation.this.close();
					}
				}
				// All three remove overloads do nothing, so no caller can strip the panels from
				// the frame. addModelPanels only adds, and closing disposes the frame, so neither
				// depends on them.
				@Override
				public void remove(final int index) {
					// prevent removing of model panels:
					// JFrame.remove() is public so it can break model.
				}
				@Override
				public void remove(final Component component) {
					// prevent removing of model panels:
					// JFrame.remove() is public so it can break model.
				}
				@Override
				public void removeAll() {
					// prevent removing of components:
					// JFrame.removeAll() is public so it can break model.
				}
				// Only images that Icons recognizes as frame images are applied; any other image
				// is silently ignored.
				@Override
				public void setIconImage(final Image image) {
					if(Presentation.this.icons.isFrameImage(image)) super.setIconImage(image);
				}
			};
			break;
		}
		// Any mode value other than the three constants is rejected.
		default: {
			throw new RuntimeException(Messages.Presentation_errorInvalidMode);
		}
		}

		// add glass pane to be able to prevent users interaction on execution of long time application modal tasks:
		if(this.container instanceof RootPaneContainer) ((RootPaneContainer) this.container).setGlassPane(new BusyPane());

		// panels:
		engineToolBar   = new ToolBar(this);
		// The three panels are only created here. start() adds them to the container in
		// application and applet modes, and in component mode it adds nothing.
		engineStatusBar = new StatusBar(this);
		panel = new Panel(this);
	}

	/**
	 * Inits and starts presentation.
	 */
	public void start() {
		// In application mode, start() sets the icons on the frame, sizes it to 800x600 and shows
		// it before the panels are added. setPanelSize then resizes it to the experiment's window
		// size.
		if(mode == MODE_APPLICATION) {
			final JFrame frame = (JFrame) container;
			// setIconImages is looked up by reflection using the name built from the long array
			// and a List parameter, then invoked with all frame icons. If the lookup or the call
			// throws, the single-image setIconImage is used instead, and it still passes the Icons
			// check above.
			try {
				final java.lang.reflect.Method setIconImages = frame.getClass().getMethod(
						new ObfuscatedString(new long[]{-2652004290216024015L, -773593682822128386L, -2626836087254336845L}).toString(),
						new Class[] {List.class});
				setIconImages.invoke(frame, new Object[] {icons.getFrameIcons()});
			}
			catch(Throwable ex) {
				Utils.processThreadDeath(ex);
				frame.setIconImage(icons.Frame.getImage());
			}
			frame.setSize(800, 600);
			frame.setVisible(true);
		}
		// The wait cursor covers panel layout and start-up and is reset near the end of start().
		container.setCursor(cursorWait);
		// if MODE_APPLICATION or MODE_APPLET then add panels:
		if(mode == MODE_APPLICATION || mode == MODE_APPLET) {
			final Container c;
			if(mode == MODE_APPLICATION) {
				c = ((JFrame) container).getContentPane();
			}
			else {
				c = ((JApplet) container).getContentPane();
			}
			addModelPanels(c);
		}
		// The experiment is the first object shown, in both the panel and the tool bar.
		panel.setPresentable(experiment);
		engineToolBar.setPresentable(experiment);
		// init components:
		engineStatusBar.start();
		panel.start();
		// setPanelSize runs after the panels are added and started, so it can read the real bar
		// heights. It does nothing outside application mode.
		setPanelSize(experiment.getWindowWidth(), experiment.getWindowHeight());
		refresh();
		container.setCursor(cursorDefault);
		// The engine's pop-up text is shown only in applet and component modes, and only when it
		// is non-null.
		if(mode != MODE_APPLICATION) {
			final String message = experiment.getEngine().getPopUpText();
			if(message != null) showMessageDialog(message);
		}
	}

	/**
	 * Add tool bar, model panel and status bar to container.
	 *
	 * @param componentContainer The container to add the panels to.
	 */
	private void addModelPanels(final Container componentContainer) {
		// BorderLayout places the tool bar north, the model panel in the centre and the status bar
		// south. setPanelSize relies on this vertical stack when it computes the frame height.
		componentContainer.setLayout(new BorderLayout());
		componentContainer.add(engineToolBar,   BorderLayout.NORTH ) ;
		componentContainer.add(panel, BorderLayout.CENTER) ;
		componentContainer.add(engineStatusBar, BorderLayout.SOUTH ) ;
	}

	/**
	 * Close model presentation (delete all structures created for model).
	 */
	public void close() {
		// The close runs at once only on the event dispatch thread while neither experiment mutex
		// is held by this thread. Otherwise a task is put on the model command queue that runs
		// closeFromEDT through invokeAndWait, and any exception from that wait is dropped.
		if(SwingUtilities.isEventDispatchThread() &&
				!Thread.holdsLock(experiment.getMutexRead_xjal()) &&
				!Thread.holdsLock(experiment.getMutexWrite_xjal())) {
			closeFromEDT();
		}
		else {
			experiment.modelExecutionCommandQueue.put(new Runnable() {
				@Override
				public void run() {
					try {
						SwingUtilities.invokeAndWait(new Runnable() {
							@Override
							public void run() {
								closeFromEDT();
							}
						});
					}
					catch(final Exception ex) {
						// ignore
					}
				}
			});
		}
	}

	private void closeFromEDT() {
		// Applet mode unregisters the applet and closes on the current thread without progress
		// feedback, so the progress consumer is null.
		if(getMode() == Presentation.MODE_APPLET) {
			RuntimePreferences.unregisterApplet(container);
			closeFromSeparateThread(null);
		}
		else {
			// The other modes run the close as a Job under ProgressService. An interrupt text is
			// supplied only for an application launched from the IDE or standalone, and that job's
			// interrupt() ends the JVM with status 0. Exceptions from the service are ignored.
			try {
				ProgressService.executeWithoutProgress(getContainer(), Messages.Presentation_closingModelPleaseWait, mode == MODE_APPLICATION && (startedFromIDE || startedFromStandalone) ? Messages.Presentation_closingModelInterrupt : null, new Job<Boolean>() {
					@Override
					public Boolean run(final ProgressConsumer progressConsumer) throws Throwable {
						closeFromSeparateThread(progressConsumer);
						return null;
					}

					@Override
					public Boolean interrupt() {
						System.exit(0);
						return null;
					}
				});
			}
			catch(final Exception ex) {
				// ignore
			}
		}
	}

	private void closeFromSeparateThread(final ProgressConsumer progressConsumer) {
		// Teardown order: stop the profiler, stop the experiment, shut both experiment queues,
		// stop again if stopping is still enabled, destroy the experiment, dispose the frame, stop
		// the panel and status bar, then possibly exit. progressConsumer is null on the applet
		// path, so every message update checks for it.
		if(isEventProfilerActive()) eventProfiler.stop();
		// The experiment is stopped when STOP is enabled or it is still RUNNING. stop() also
		// switches the view back to the experiment.
		if(experiment.isCommandEnabled(Experiment.STOP) || experiment.getState() == Experiment.RUNNING) {
			if(progressConsumer != null) progressConsumer.setMessage(Messages.Presentation_stoppingExperimentPleaseWait);
			stop();
		}

		if(progressConsumer != null) progressConsumer.setMessage(Messages.Presentation_completionOfCurrentCommandPleaseWait);
		// Both queues are shut with stop(true) after the first stop.
		experiment.modelExecutionCommandQueue.stop(true);
		experiment.mutexModelActionQueue.stop(true);
		if(experiment.isCommandEnabled(Experiment.STOP)) {
			// stop again if the experiment can still be stopped after the queues were shut down:
			if(progressConsumer != null) progressConsumer.setMessage(Messages.Presentation_stoppingExperimentPleaseWait);
			stop();
		}
		if(progressConsumer != null) progressConsumer.setMessage(Messages.Presentation_destroyingExperimentPleaseWait);
		// The experiment is destroyed before its window goes away, so destruction still has a live
		// frame.
		experiment.onDestroy_xjal();
		// getFrame returns null outside application mode, so only the generated frame is disposed;
		// applets and custom containers are left in place.
		if(getFrame() != null) {
			if(progressConsumer != null) progressConsumer.setMessage(Messages.Presentation_closingModelWindowPleaseWait);
			getFrame().dispose();
		}
		panel.stop();
		engineStatusBar.stop();
		// Only an application launched from the IDE or standalone ends the JVM. Component and
		// applet hosts keep running after the close.
		if(mode == Presentation.MODE_APPLICATION &&
				(startedFromIDE || startedFromStandalone)) System.exit(0);
	}

	/**
	 * @return Mode this presentation is launched in.
	 * @see #MODE_APPLICATION
	 * @see #MODE_APPLET
	 * @see #MODE_COMPONENT
	 */
	public int getMode() {
		return mode;
	}

	/**
	 * @return The panel containing model and control elements.
	 */
	public Panel getPanel() {
		return panel;
	}

	/**
	 * @return StatusBar panel of this presentation.
	 */
	public StatusBar getStatusBar() {
		return engineStatusBar;
	}

	/**
	 * @return ToolBar panel of this presentation.
	 */
	public ToolBar getToolBar() {
		return engineToolBar;
	}

	/**
	 * @return Container of the model GUI (<code>JFrame</code>,
	 * <code>JApplet</code> or a custom container).
	 */
	public Container getContainer() {
		return container;
	}

	/**
	 * @return Frame of model presentation. If presentation is not in
	 *   {@link #MODE_APPLICATION}, <code>null</code> is returned.
	 */
	public JFrame getFrame() {
		// The frame getter returns null unless the mode is application; the applet getter below
		// does the same unless the mode is applet.
		if(mode == MODE_APPLICATION) return (JFrame) container;
		else return null;
	}

	/**
	 * @return Applet of model presentation. If presentation is not in
	 *   {@link #MODE_APPLET}, <code>null</code> is returned.
	 */
	public JApplet getApplet() {
		if(mode == MODE_APPLET) return (JApplet) container;
		else return null;
	}

	/**
	 * Set presentable.
	 *
	 * @see Presentable
	 */
	public void setPresentable(final Presentable presentable) {
		// This public form always plays the transition animation.
		setPresentable(presentable, true);
	}

	/**
	 * @param presentable - could be null.
	 * @param playAnimation Flag indicating if animation should be played to transit from old
	 *   <code>presentable</code> to the new one. Does not affect animation transition if the new
	 *   presentable does not support it.
	 */
	void setPresentable(final Presentable presentable, final boolean playAnimation) {
		// Requests to show an ActiveObject are ignored unless the experiment is an
		// ExperimentSimulation. In that case nothing changes and no animation plays.
		if(presentable instanceof ActiveObject && !(getExperiment() instanceof ExperimentSimulation)) return;
		// The animation starts before the same-object check, so asking for the object already
		// shown still plays it, although nothing else happens.
		if(playAnimation) panel.showTransitionAnimation(Double.NaN, Double.NaN, 200);
		final Presentable old = panel.getPresentable();
		if(presentable == old) return;
		// A null presentable means showing the experiment itself.
		final Presentable nPresentable = presentable != null ? presentable : experiment;
		panel.setPresentable(nPresentable);
		engineToolBar.setPresentable(nPresentable);
		// The view jumps to its home position unless old and new belong to the same replicated
		// collection, in which case the current zoom and offsets carry over.
		if(!fromSameReplicatedActiveObject(old, nPresentable)) {
			panel.goHome();
			// In full screen the home view is shifted by half the gap between the frame and the
			// panel size saved on entering, divided by zoom. For example, a frame 1920 wide, a
			// saved panel 800 wide and zoom 2 add (1920 - 800) / 2 / 2 = 280 to offsetX.
			if(getFrame() != null && isFullScreen()) {
				// if in fullscreen then re-calculate new panel offset
				final double zoom = panel.getZoom();
				final double offX = panel.getOffsetX() + (double) (getFrame().getWidth() - dimNormalPanel.width) / 2.0d / zoom;
				final double offY = panel.getOffsetY() + (double) (getFrame().getHeight() - dimNormalPanel.height) / 2.0d / zoom;
				panel.setOffsets(Panel.fixRoundingError(offX), Panel.fixRoundingError(offY));
			}
		}
		// The panel and tool bar are refreshed only when the shown object really changed; the
		// early return above skips this.
		panel.refresh();
		engineToolBar.refresh(true);
	}

	/**
	 * If the presented active object is destroyed, then the whole experiment is presented instead.
	 */
	public void onActiveObjectDestroyed(final ActiveObject activeObject) {
		// If the destroyed object is the one currently shown, the view falls back to the
		// experiment; otherwise nothing happens.
		if(activeObject == panel.getPresentable()) setPresentable(experiment);
	}

	/**
	 * Get experiment for this presentation.
	 *
	 * @return Experiment for this presentation.
	 */
	public Experiment<?> getExperiment() {
		return experiment;
	}

	/**
	 * @return <code>true</code> if frame is in full screen mode; i.e. is undecorated.
	 */
	public boolean isFullScreen() {
		return fullScreen;
	}

	/**
	 * Resizes the model frame so that the model panel gets the given size.
	 * Has effect only in {@link #MODE_APPLICATION}.
	 *
	 * @param width panel width
	 * @param height panel height
	 */
	public void setPanelSize(final int width, final int height) {
		// Has effect only in application mode. The first validate makes the insets and bar heights
		// current; the second lays out the panels at the new frame size.
		if(mode != MODE_APPLICATION) return;
		final JFrame frame = (JFrame) container;
		frame.validate();
		final Insets insets = frame.getInsets();
		// The frame size is the requested panel size plus the frame insets and both bar heights.
		// For example, width 800 with 8-pixel side insets gives a frame 816 wide.
		final int frameWidth = insets.left + width + insets.right;
		final int toolBarHeight = engineToolBar.getHeight();
		final int statusBarHeight = engineStatusBar.getHeight();
		frame.setSize(frameWidth, insets.top + toolBarHeight + height + statusBarHeight + insets.bottom);
		frame.validate();
	}

	/**
	 * Shows message dialog on the event dispatch thread.
	 * @param message
	 */
	public void showMessageDialog(final String message) {
		// Off the event dispatch thread the call re-posts itself with invokeLater and returns at
		// once, so the caller never waits. On that thread the modal dialog blocks until it is
		// dismissed.
		if(!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					showMessageDialog(message);
				}
			});
		}
		else {
			JOptionPane.showMessageDialog(getContainer(), message);
		}
	}

	/**
	 * Shows error dialog on the event dispatch thread.
	 * @param message
	 * @param title
	 */
	public void showErrorDialog(final String message, final String title) {
		// Uses the same thread hand-off as showMessageDialog, but shows an error-style dialog with
		// the given title.
		if(!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					showErrorDialog(message, title);
				}
			});
		}
		else {
			JOptionPane.showMessageDialog(getContainer(), message, title, JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Enables or disables zooming.
	 */
	public void setZoomEnabled(final boolean enabled) {
		// This flag affects only changeZoom. Direct panel.setZoom calls, as in snapshot loading,
		// ignore it.
		zoomEnabled = enabled;
	}

	/**
	 * @return <code>true</code> if zooming is enabled.
	 */
	public boolean isZoomEnabled() {
		return zoomEnabled;
	}

	/**
	 * Enables or disables mouse panning.
	 */
	public void setPanningEnabled(final boolean enabled) {
		// Panning state lives on the panel, so this setter and its getter simply delegate.
		panel.setPanningEnabled(enabled);
	}

	/**
	 * @return <code>true</code> if mouse panning is enabled.
	 */
	public boolean isPanningEnabled() {
		return panel.isPanningEnabled();
	}

	/**
	 * Shows or hides the Event Profiler.
	 *
	 * @param visible
	 */
	final void setEventProfilerVisible(final boolean visible) {
		// check Pro:
		if(!isEventProfilingEnabled()) throw Utils.dropStack(new RuntimeException(Messages.errorEventProfilerIsPro));
		// create:
		if(eventProfiler == null) {
			// When no profiler exists yet, a hide request does nothing and a show request asks the
			// simulation for one. The cast holds because isEventProfilingEnabled has already
			// required an ExperimentSimulation.
			if(!visible) return;
			eventProfiler = ((ExperimentSimulation) getExperiment()).ep_xjal();
		}
		// If the simulation returns no profiler, the same error as the edition check is thrown.
		if(eventProfiler == null) throw Utils.dropStack(new RuntimeException(Messages.errorEventProfilerIsPro));
		// start/stop for visible/hide:
		if(eventProfiler.isActive() == visible) return;
		// start or stop is called only when the profiler's active state differs from the one
		// requested.
		if(visible) eventProfiler.start();
		else        eventProfiler.stop();
	}

	/**
	 * @return Whether Event Profiler exists and is active.
	 */
	final boolean isEventProfilerActive() {
		// False when the profiler has never been created or was dropped after a snapshot load.
		if(eventProfiler != null && eventProfiler.isActive()) return true;
		return false;
	}

	/**
	 *
	 * @return Whether Event Profiler is enabled in current runtime.
	 */
	final boolean isEventProfilingEnabled() {
		// All five conditions must hold: application mode, a simulation experiment, an IDE launch,
		// a non-zero pro edition part in the license, and a frame present.
		if(mode == MODE_APPLICATION && experiment instanceof ExperimentSimulation && startedFromIDE && ((License) experiment.getEngine().getVMethods()).getProEditionPart() != 0 && getFrame() != null) {
			return true;
		}
		return false;
	}

	final boolean isStartedFromIDE() {
		return startedFromIDE;
	}

	/**
	 * Refresh UI (panel, ToolBar, StatusBar and Event Profiler).
	 */
	public void refresh() {
		// Off the event dispatch thread this re-posts itself. On that thread it refreshes the
		// panel, the tool bar, the status bar and then the profiler, if one exists.
		if(!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					refresh();
				}
			});
		}
		else {
			panel.refresh();
			engineToolBar.refresh(true);
			engineStatusBar.refresh(true);
			if(eventProfiler != null) eventProfiler.refresh();
		}
	}

	/**
	 * Open experiment CSV data.
	 */
	private void openResults() {
		// With a zero pro edition part, an error dialog is shown and nothing is opened.
		if(((License) experiment.getEngine().getVMethods()).getProEditionPart() == 0) {
			showErrorDialog(Messages.thisFeatureIsPro, Messages.Presentation_unableToExecuteCommand);
			return;
		}
		try {
			final FileChooser fileChooser = new FileChooser();
			setupCurrentDirectory(fileChooser);
			fileChooser.setDialogTitle(Messages.Presentation_openExperimentResults_chooserTitle);
			// Only the CSV filter is offered; the accept-all filter is switched off.
			fileChooser.setAcceptAllFileFilterUsed(false);
			final FileExtensionFilter fileFilter = new FileExtensionFilter(
					Messages.Presentation_commaSeparatedValuesFile_chooserOption,
					new ObfuscatedString(new long[]{-3990457969496310036L, 4112094255465351301L}).toString());
			fileChooser.addChoosableFileFilter(fileFilter);
			fileChooser.setFileFilter(fileFilter);
			// Any dialog result other than 0, the approve option, cancels before the cursor is
			// changed.
			if(fileChooser.showOpenDialog(getContainer()) != 0) return;
			File file = fileChooser.getSelectedFile();
			// A missing extension is added when an extension filter is the selected one.
			if(fileChooser.getFileFilter() instanceof FileExtensionFilter)
				file = ((FileExtensionFilter) fileChooser.getFileFilter()).addExtensionIfNone(file);
			// The directory is remembered before loading, so it is kept even if the load fails.
			fileChooserDir = file.getParent();
			getContainer().setCursor(cursorWait);
			// The experiment is stopped before the results are read into it.
			stop();
			final File chosenFile = file;
			ProgressService.executeWithProgress(getContainer(), Messages.Presentation_loadingExperimentResults, Messages.anyLogic_dialogTitle, false, -1L, new Job<Boolean>() {
				@Override
				public Boolean run(final ProgressConsumer progressConsumer) throws Throwable {
					CSVUtilities.loadExperimentResults(experiment, chosenFile, progressConsumer);
					return Boolean.TRUE;
				}
			});
		}
		catch(final Exception e) {
			// Failures are reported with the whole cause chain built by getMessage.
			showErrorDialog(getMessage(e), Messages.error_DialogTitle);
		}
		// After a load, whether it succeeded or failed, the view returns to the experiment, the UI
		// is refreshed and the default cursor is restored.
		setPresentable(experiment);
		refresh();
		getContainer().setCursor(cursorDefault);
	}

	private void saveResults() {
		if(((License) experiment.getEngine().getVMethods()).getProEditionPart() == 0) {
			showErrorDialog(Messages.thisFeatureIsPro, Messages.Presentation_unableToExecuteCommand);
			return;
		}
		try {
			final FileChooser fileChooser = new FileChooser();
			setupCurrentDirectory(fileChooser);
			// The suggested name is the experiment name converted by Utils.toFileName, then " - ",
			// a timestamp and ".csv", placed in the chooser's current directory.
			fileChooser.setSelectedFile(new File(fileChooser.getCurrentDirectory(), Utils.toFileName(getExperiment().getName()) + " - " + getFileChooserSuggestionTimestampFormat().format(new Date()) + ".csv"));
			fileChooser.setDialogTitle(Messages.Presentation_saveExperimentResults_chooserTitle) ;
			// The accept-all filter is allowed, so addExtensionIfNone applies only while the CSV
			// filter is selected.
			fileChooser.setAcceptAllFileFilterUsed(true);
			final FileExtensionFilter fileFilter = new FileExtensionFilter(
					Messages.Presentation_commaSeparatedValuesFile_chooserOption,
					new ObfuscatedString(new long[]{161423993371181756L, 7062722433982830713L}).toString());
			fileChooser.addChoosableFileFilter(fileFilter);
			fileChooser.setFileFilter(fileFilter);
			// The dialog reopens whenever the user declines to overwrite an existing file. The
			// loop ends on cancel or after one save.
			while(fileChooser.showSaveDialog(getContainer()) == 0) {
				File file = fileChooser.getSelectedFile();
				if(fileChooser.getFileFilter() instanceof FileExtensionFilter)
					file = ((FileExtensionFilter) fileChooser.getFileFilter()).addExtensionIfNone(file);
				// Declining the overwrite sets file to null, which skips saving and shows the
				// dialog again.
				if(file.exists()) {
					final int result = JOptionPane.showConfirmDialog(getContainer(), Messages.Presentation_fileExistsOverwrite_ , fileChooser.getDialogTitle(), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
					if(result != JOptionPane.YES_OPTION) file = null;
				}
				if(file != null) {
					fileChooserDir = file.getParent();
					final File chosenFile = file;
					ProgressService.executeWithProgress(getContainer(), Messages.Presentation_savingExperimentResults, Messages.anyLogic_dialogTitle, false, -1L, new Job<Boolean>() {
						@Override
						public Boolean run(final ProgressConsumer progressConsumer) throws Throwable {
							CSVUtilities.saveExperimentResults(experiment, chosenFile, progressConsumer);
							return Boolean.TRUE;
						}
					});
					break;
				}
			}
		}
		catch(final Exception e) {
			showErrorDialog(getMessage(e), Messages.error_DialogTitle);
		}
	}

	private void openSnapshot() {
		// PRO:
		if(((License) experiment.getEngine().getVMethods()).getProEditionPart() == 0) {
			showErrorDialog(Messages.thisFeatureIsPro, Messages.Presentation_unableToExecuteCommand);
			return;
		}
		// dialog:
		File file;
		// Any Throwable raised while building or showing the chooser is reported, printed and ends
		// the command.
		try {
			final FileChooser fileChooser = new FileChooser();
			setupCurrentDirectory(fileChooser);
			fileChooser.setDialogTitle(Messages.Presentation_openSnapshot_chooserTitle);
			fileChooser.setAcceptAllFileFilterUsed(false);
			final FileExtensionFilter fileFilter = new FileExtensionFilter(
					Messages.Presentation_anyLogicModelSnapshotFile_chooserOption,
					new ObfuscatedString(new long[]{-8750385364245846796L, 5133889899782531451L}).toString());
			fileChooser.addChoosableFileFilter(fileFilter);
			fileChooser.setFileFilter(fileFilter);
			if(fileChooser.showOpenDialog(getContainer()) != 0) return;
			file = fileChooser.getSelectedFile();
			if(fileChooser.getFileFilter() instanceof FileExtensionFilter)
				file = ((FileExtensionFilter) fileChooser.getFileFilter()).addExtensionIfNone(file);
		}
		catch(final Throwable ex) {
			Utils.processThreadDeath(ex);
			showErrorDialog(getMessage(ex), Messages.error_DialogTitle);
			ex.printStackTrace();
			return;
		}
		// The directory is remembered before loading, so it is kept even when the snapshot turns
		// out to be unusable.
		fileChooserDir = file.getParent();
		try {
			// The stream opened here is closed inside the loading job's finally block, not by this
			// method.
			loadSnapshot(new FileInputStream(file), file.length());
		}
		catch(final Exception ex) {
			String message = String.format(Messages.Presentation_errorDuringSnapshotLoading_, getMessage(ex));
			// Every failure except a missing file gets the hint that the snapshot may be
			// incompatible appended to its message.
			if(!(ex instanceof FileNotFoundException)) {
				message += Messages.Presentation_errorSnapshotIsIncompatible;
			}
			showErrorDialog(message, Messages.error_DialogTitle);
		}
	}

	/**
	 * 1) Read engine, experiment, presentable, offsets, zoom and inspects.
	 * 2) Call {@link Experiment#registerPresentation_xjal(Presentation)}.
	 * 3) Call {@link Engine#setPresentation(Presentation)}.
	 * 4) Stop and destroy the old experiment.
	 * 5) Set presentable, zoom and offsets.
	 * 6) Restore inspects.
	 * 7) Refresh UI.
	 * 8) Garbage collect.
	 */
	private void loadSnapshot(final InputStream inputStream, final long fileSize) throws Exception {
		// check model thread:
		if(getExperiment() != null && (Thread.holdsLock(getExperiment().getMutexRead_xjal()) || Thread.holdsLock(getExperiment().getMutexWrite_xjal()))) {
			// Loading is refused on a thread that holds either experiment mutex.
			throw new IllegalStateException(Messages.Presentation_errorInternalWhenLoadingSnapshot);
		}
		// sync with refresh thread:
		panel.disablePaintChildren = true;
		// Child painting stays disabled and the wait cursor stays on until the finally block at
		// the end, whether the load succeeds, is declined or fails.
		getContainer().setCursor(cursorWait);
		try {
			// The snapshot must hold an experiment of exactly this class, or the load is rejected
			// below.
			final String experimentClassName = getExperiment().getClass().getName();
			// The anonymous Job can capture only final locals, so MutableRef holders and one- and
			// two-element arrays carry the read objects out of it.
			final MutableRef<SnapshotVersion> version = new MutableRef<SnapshotVersion>();
			final MutableRef<Engine> eNew = new MutableRef<Engine>();
			final MutableRef<Experiment<?>> expNew = new MutableRef<Experiment<?>>();
			final MutableRef<Presentable> newPresentable = new MutableRef<Presentable>();
			final double[] offs = new double[2];
			final double[] zoom = new double[1];
			final MutableRef<List> storedInspects = new MutableRef<List>();
			final MutableRef<List> openInspectsObjects = new MutableRef<List>();
			ProgressService.executeWithProgress(getContainer(), Messages.Presentation_loadingSnapshot, Messages.anyLogic_dialogTitle, false,
					5000L, new Job<Boolean>() {
				@Override
				public Boolean run(final ProgressConsumer progressConsumer) throws Throwable {
					try {
						// open streams:
						InputStream _in = null;
						DataInputStream in = null;
						ObjectInputStream objectInputStream = null;
						try {
							// Progress is tracked only when a consumer exists and the size is
							// positive. progressCoeff maps bytes to percent: with a 2,000,000-byte
							// file, position 500,000 reports 25.
							_in = progressConsumer != null && fileSize > 0L ?
									new MonitoringInputStream(inputStream) {
										private final double progressCoeff = 100.0d / fileSize;
										@Override
										public void onPositionChanged(final long position) {
											final int progress = (int) Math.round(position * progressCoeff);
											progressConsumer.setProgress(progress);
										}
									} :
									inputStream;
							in = new DataInputStream(_in);
							// check sign:
							String sign = null;
							// If the header cannot be read, sign stays null, so the user sees the
							// not-a-snapshot message rather than the raw I/O error.
							try {
								sign = in.readUTF();
							}
							catch(final Exception ex) {
								// case sign == null
							}
							if(sign == null || !sign.startsWith(Utils.ANY_LOGIC_SNAPSHOT_TITLE_PREFIX)) {
								throw new RuntimeException(Messages.Engine_errorNotAnALS);
							}
							// read version:
							final int major = in.readInt();
							final int minor = in.readInt();
							version.set(new SnapshotVersion(major, minor));
							// compare versions:
							in = null;
							// The header's DataInputStream was cleared above, so finally closes
							// the shared stream only through objectInputStream and _in. The
							// compatibility message suggests upgrading only when the snapshot's
							// version is newer than the current one.
							if(!SnapshotVersion.CURRENT_VER.isCompatibleWith(version.get())) {
								throw new RuntimeException(String.format(
										Messages.Engine_errorALSVersionIsNotCompatible,
										version.get(), SnapshotVersion.CURRENT_VER,
										SnapshotVersion.CURRENT_VER.before(version.get()) ?
												Messages.Engine__tryUpgradingAL :
												""));
							}
							// check PRO:
							if(((License) experiment.getEngine().getVMethods()).getProEditionPart() == 0) {
								// The edition-check exception keeps only the outermost frame of
								// its stack trace; an empty trace is left as it is.
								final RuntimeException ex = new RuntimeException(Messages.snapshotIsPro);
								final StackTraceElement[] st = ex.getStackTrace();
								ex.setStackTrace(st.length > 0 ? new StackTraceElement[] {st[st.length - 1]} : st);
								throw ex;
							}
							// open ObjectInputStream:
							objectInputStream = new SnapshotInputStream( new GZIPInputStream(
									new BufferedInputStream(_in)),
									version.get());
							// read experiment class name:
							final String expClassName = objectInputStream.readUTF();
							if(!experimentClassName.equals(expClassName)) {
								throw new RuntimeException(
										String.format(Messages.Presentation_experimentInSnapshotIsIncompatible,
												expClassName,
												experimentClassName));
							}
							// read engine and experiment:
							eNew.set((Engine) objectInputStream.readObject());
							// The read order must mirror saveSnapshot(File): class name, engine,
							// experiment, presentable, offsetX, offsetY, zoom. The two lists then
							// read must match what panel.write emits.
							expNew.set((Experiment<?>) objectInputStream.readObject());
							// The newly read engine is linked to the newly read experiment before
							// anything else uses them.
							eNew.get().setExperiment(expNew.get());
							newPresentable.set((Presentable) objectInputStream.readObject());
							offs [0] = objectInputStream.readDouble();
							offs [1] = objectInputStream.readDouble();
							zoom [0] = objectInputStream.readDouble();
							storedInspects     .set((List) objectInputStream.readObject());
							openInspectsObjects.set((List) objectInputStream.readObject());
						}
						finally {
							// reset progress bar:
							if(progressConsumer != null) {
								// -1 is passed to the progress bar once reading ends, whether or
								// not it succeeded.
								progressConsumer.setProgress(-1);
							}
							// close streams:
							if(in != null) {
								in.close();
								in = null;
							}
							if(objectInputStream != null) {
								objectInputStream.close();
								objectInputStream = null;
							}
							if(_in != null) {
								_in.close();
								_in = null;
							}
							// Collection is requested once the streams are closed, on success and
							// on failure.
							System.gc();
						}
						// ok: assign experiment:
						expNew.get().registerPresentation_xjal(Presentation.this);
						// transfer a value from the old engine to the new one via reflection:
						final Engine eOld = getExperiment().getEngine();
						// The new engine is bound to this presentation. A value is then copied
						// from the old engine to the new one by calling, through reflection on
						// Engine, the getter and the Number setter whose names are built from the
						// long arrays.
						eNew.get().setPresentation(Presentation.this);
						Engine.class
								.getMethod(new ObfuscatedString(new long[]{2292244512790925153L, -6102115038364116383L, 3734103208442034844L}).toString(), new Class[] {Number.class})
								.invoke(eNew.get(), new Object[] {
										Engine.class
												.getMethod(new ObfuscatedString(new long[]{-19667281633669163L, -8885179027450918922L, 7175402691475403813L}).toString(), new Class[] {})
												.invoke(eOld, new Object[] {})
										});
					}
					catch(final Throwable ex) {
						// On any failure every holder except the experiment is cleared, collection
						// is requested and the error is rethrown to ProgressService. The old
						// experiment stays in place.
						Utils.processThreadDeath(ex);
						ex.printStackTrace();
						eNew.set(null);
						newPresentable.set(null);
						storedInspects.set(null);
						openInspectsObjects.set(null);
						System.gc();
						throw ex;
					}
					return Boolean.TRUE;
				}
			});
			// warn if versions are different:
			if(!version.get().equals(SnapshotVersion.CURRENT_VER) && JOptionPane.showConfirmDialog(getContainer(),
					String.format(
							Messages.Presentation_snapshotVersionDiffers_Load_,
							version.get(),
							SnapshotVersion.CURRENT_VER),
					Messages.warning_dialogTitle, JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION) {
				// A compatible snapshot of a different version still needs the user's
				// confirmation. Declining clears every loaded object and returns with the old
				// experiment untouched.
				eNew.set(null);
				expNew.set(null);
				newPresentable.set(null);
				storedInspects.set(null);
				openInspectsObjects.set(null);
				System.gc();
				return;
			}
			// stop profiler:
			if(eventProfiler != null) {
				// The profiler of the old experiment is stopped and dropped before the swap.
				eventProfiler.stop();
				eventProfiler = null;
			}
			// stop old experiment:
			if(experiment.isCommandEnabled(Experiment.STOP)) stop();
			// destroy and assign new experiment:
			experiment.onDestroy_xjal();
			// The old experiment is stopped and destroyed before the field changes. The
			// setPresentable call after it therefore falls back to the new experiment when the
			// read presentable is null.
			experiment = expNew.get();
			setPresentable(newPresentable.get());
			// set zoom and offs, restore inspects, refresh:
			panel.setZoom(zoom[0]);
			// Zoom is applied first, then the offsets, then the two lists are given to
			// panel.restore.
			panel.setOffsets(offs[0], offs[1]);
			panel.restore(storedInspects.get(), openInspectsObjects.get());
			refresh();
			System.gc();
		}
		finally {
			// Runs on success, on a declined version prompt and on failure, so painting and the
			// cursor are always restored.
			getContainer().setCursor(cursorDefault);
			// end synchronization with refresh thread:
			panel.disablePaintChildren = false;
			panel.validate();
		}
	}

	private void saveSnapshot() {
		// PRO:
		if(((License) experiment.getEngine().getVMethods()).getProEditionPart() == 0) {
			showErrorDialog(Messages.thisFeatureIsPro, Messages.Presentation_unableToExecuteCommand);
			return;
		}
		// save
		try {
			final FileChooser fileChooser = new FileChooser();
			setupCurrentDirectory(fileChooser);
			// The suggested name follows the same pattern as saveResults, with the ".als"
			// extension.
			fileChooser.setSelectedFile(new File(fileChooser.getCurrentDirectory(), Utils.toFileName(getExperiment().getName()) + " - " + getFileChooserSuggestionTimestampFormat().format(new Date()) + ".als"));
			fileChooser.setDialogTitle(Messages.Presentation_saveSnapshot_chooserTitle);
			fileChooser.setAcceptAllFileFilterUsed(true);
			final FileExtensionFilter fileFilter = new FileExtensionFilter(
					Messages.Presentation_anyLogicModelSnapshotFile_chooserOption,
					new ObfuscatedString(new long[]{-7057547460911900529L, -5986314253598418597L}).toString());
			fileChooser.addChoosableFileFilter(fileFilter);
			fileChooser.setFileFilter(fileFilter);
			// Same loop as saveResults: declining an overwrite reopens the dialog, and cancel or
			// one save ends it.
			while(true) {
				if(fileChooser.showSaveDialog(getContainer()) != 0) break;
				File file = fileChooser.getSelectedFile();
				if(fileChooser.getFileFilter() instanceof FileExtensionFilter)
					file = ((FileExtensionFilter) fileChooser.getFileFilter()).addExtensionIfNone(file);
				if(file.exists()) {
					final int result = JOptionPane.showConfirmDialog(getContainer(), Messages.Presentation_fileExistsOverwrite_ , fileChooser.getDialogTitle(), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
					if(result != JOptionPane.YES_OPTION) file = null;
				}
				if(file != null) {
					fileChooserDir = file.getParent();
					saveSnapshot(file);
					break;
				}
			}
		}
		catch(final Exception e) {
			e.printStackTrace();
			String message = null;
			// The message of a NotSerializableException is taken as a class name. Classes in the
			// experiment's package are reported by their short name: with package "m" and message
			// "m.Agent", the dialog names "Agent".
			if(e instanceof NotSerializableException) {
				final String serClass = e.getMessage();
				final String modelBase = getExperiment().getClass().getPackage().getName() + '.';
				if(serClass.startsWith(modelBase)) message = String.format(Messages.Presentation_errorModelClass_isNotSerializable, serClass.substring(modelBase.length()));
				else message = String.format(Messages.Presentation_errorOtherClass_isNotSerializable, serClass);
			}
			if(message == null) message = getMessage(e);
			// A FileNotFoundException gets the hint about write access appended to its message.
			if(e instanceof FileNotFoundException) message = message + String.format(Messages.Presentation_errorFileWritingAccessDeniedHint);
			showErrorDialog(message, Messages.error_DialogTitle);
		}
	}

	private void saveSnapshot(final File file) throws Exception {
		// sync with refresh thread:
		panel.disablePaintChildren = true;
		getContainer().setCursor(cursorWait);
		try {
			// Writing happens inside a ProgressService job, with child painting disabled and the
			// wait cursor on until the finally block.
			ProgressService.executeWithProgress(getContainer(), Messages.Presentation_savingSnapshot, Messages.anyLogic_dialogTitle, false, -1L, new Job<Boolean>() {
				@Override
				public Boolean run(final ProgressConsumer progressConsumer) throws Throwable {
					// This local copy shadows the field for the rest of the job.
					final Experiment<?> experiment = getExperiment();
					// check model thread:
					if(experiment != null && (Thread.holdsLock(experiment.getMutexRead_xjal()) || Thread.holdsLock(experiment.getMutexWrite_xjal()))) {
						// The job refuses to run on a thread that already holds either experiment
						// mutex.
						throw new IllegalStateException(Messages.Presentation_errorInternalWhenLoadingSnapshot);
					}
					// pause:
					experiment.pause();
					// sync with model thread:
					synchronized(experiment.getMutexWrite_xjal()) {
						// The experiment is paused, then the write and read mutexes are taken in
						// the same order onClick uses, so the model state cannot change while it
						// is serialized.
						synchronized(experiment.getMutexRead_xjal()) {
					// save:
					DataOutputStream data = null;
					ObjectOutputStream objectOutputStream = null;
					// Records whether a megabytes-written message was shown, so the final done
					// message replaces it only in that case.
					final MutableRef<Boolean> progressMessageChanged = new MutableRef<Boolean>(Boolean.FALSE);
					try {
						final FileOutputStream _out = new FileOutputStream(file);
						final OutputStream out = progressConsumer != null ?
								new MonitoringOutputStream(_out) {
							// Progress messages start at 5 MB and then appear at every whole
							// megabyte. At position 7.3 MB the message says 7, and nextUpdate
							// advances to 8 MB.
							private static final long MB = 1024L * 1024L;
							private long nextUpdate = 5L * MB;
									@Override
									public void onPositionChanged(final long position) {
										if(position >= nextUpdate) {
											progressConsumer.setMessage(String.format(Messages.Presentation_savingSnapshot_MbWritten, position / MB));
											progressMessageChanged.set(true);
											while(position >= nextUpdate) nextUpdate += MB;
										}
									}
								} : _out;
						// The header is written as plain data: a UTF string made of the prefix,
						// the current version and a newline, followed by the major and minor ints.
						// It is flushed before the gzip stream wraps the same output. data is then
						// cleared so that closing the object stream also closes the file.
						data = new DataOutputStream(out);
						data.writeUTF(Utils.ANY_LOGIC_SNAPSHOT_TITLE_PREFIX + SnapshotVersion.CURRENT_VER + '\n');
						data.writeInt(SnapshotVersion.CURRENT_VER.getMajorVersion());
						data.writeInt(SnapshotVersion.CURRENT_VER.getMinorVersion());
						data.flush();
						data = null;
						objectOutputStream = new ObjectOutputStream(
								new GZIPOutputStream(
										new BufferedOutputStream(
												out)));
						// PRO:
						if(((License) experiment.getEngine().getVMethods()).getProEditionPart() == 0) {
							final RuntimeException ex = new RuntimeException(Messages.snapshotIsPro);
							final StackTraceElement[] st = ex.getStackTrace();
							ex.setStackTrace(st.length > 0 ? new StackTraceElement[] {st[st.length - 1]} : st);
							throw ex;
						}
						// This write order is the one loadSnapshot reads back, up to zoom;
						// panel.write then adds the panel's own state.
						objectOutputStream.writeUTF(experiment.getClass().getName());
						objectOutputStream.writeObject(experiment.getEngine());
						objectOutputStream.writeObject(experiment);
						objectOutputStream.writeObject(panel.getPresentable());
						objectOutputStream.writeDouble(panel.getOffsetX());
						objectOutputStream.writeDouble(panel.getOffsetY());
						objectOutputStream.writeDouble(panel.getZoom());
								panel.write(objectOutputStream);
							}
							finally {
								if(data != null) {
									data.close();
									data = null;
								}
								if(objectOutputStream != null) {
									// Closing the object stream finishes the gzip data and closes
									// the file beneath it.
									objectOutputStream.close();
									objectOutputStream = null;
								}
								// The done message appears only if a megabytes-written message was
								// shown earlier.
								if(progressMessageChanged.get()) {
									progressConsumer.setMessage(Messages.Presentation_savingSnapshot_Done);
								}
								System.gc();
							}
						}
					}

					return Boolean.TRUE;
				}
			});
		}
		finally {
			getContainer().setCursor(cursorDefault);
			// end synchronization with refresh thread:
			panel.disablePaintChildren = false;
			panel.validate();
		}
	}

	/**
	 * Add {@link SnapshotEventListener} to this presentation.
	 * @param listener Listener to add.
	 */
	public void addSnapshotEventListener(final SnapshotEventListener listener) {
		// A null listener is rejected and a duplicate is ignored. setPresentation runs before the
		// add, so if it throws, the listener is not kept.
		if(listener == null) throw new IllegalArgumentException(Messages.Presentation_errorNullListener);
		synchronized(snapshotListeners) {
			if(!snapshotListeners.contains(listener)) {
				listener.setPresentation(this); // the edition check, before the listener is kept
				snapshotListeners.add(listener);
			}
		}
	}

	/**
	 * Remove {@link SnapshotEventListener} from this presentation.
	 * Default implementation keeps listeners collection thread-safe.
	 * @param listener Listener to remove.
	 */
	public void removeSnapshotEventListener(final SnapshotEventListener listener) {
		synchronized(snapshotListeners) {
			// Removing a listener that was never added does nothing.
			snapshotListeners.remove(listener);
		}
	}

	/**
	 * @return All registered SnapshotEventListener's .
	 */
	private SnapshotEventListener[] getSnapshotListeners() {
		synchronized(snapshotListeners) {
			// Returns a copy, so notification loops run without holding the lock.
			return snapshotListeners.toArray(new SnapshotEventListener[snapshotListeners.size()]);
		}
	}

	private void notifySnapshotErrorOccurred(final String fileName, final Throwable error) {
		// The error and its causes always go to standard error before each listener is told, even
		// when no listener is registered.
		System.err.println(String.format(Messages.Presentation_syserrSnapshotOperation, Utils.toStringWithCauses(error)));
		for(final SnapshotEventListener l : getSnapshotListeners()) l.notifyErrorOccured(fileName, error);
	}

	/**
	 * Save snapshot of the model to the file.
	 * Snapshot contains the model and the displayed area
	 * (zoom and offsets).
	 * @param fileName - path of the file to save to.
	 */
	public void saveSnapshot(final String fileName) {
		// check Pro:
		if(((License) experiment.getEngine().getVMethods()).getProEditionPart() == 0) {
			// With a zero pro edition part, the exception is thrown at once on the caller's
			// thread, with its stack trace cut to the outermost frame.
			final RuntimeException ex = new RuntimeException(Messages.snapshotIsPro);
			final StackTraceElement[] st = ex.getStackTrace();
			ex.setStackTrace(st.length > 0 ? new StackTraceElement[] {st[st.length - 1]} : st);
			throw ex;
		}
		// The save runs later as a task on the model command queue. This method returns before the
		// file is written, and the outcome is reported only to listeners.
		experiment.modelExecutionCommandQueue.put(new Runnable() {
			@Override
			public void run() {
				final File file = new File(fileName);

				int state;
				// For a simulation, the state is read while holding the engine's lock.
				if(experiment instanceof ExperimentSimulation) {
					synchronized(experiment.getEngine()) {
						state = experiment.getState();
					}
				}
				else {
					state = experiment.getState();
				}
				// A running experiment is paused, the file is written on the event dispatch
				// thread, and the finally block resumes it only if it had been running before.
				if(state == Experiment.RUNNING) {
					pause();
				}
				try {
					SwingUtilities.invokeAndWait(new Runnable() {
						@Override
						public void run() {
							try {
								saveSnapshot(file);
								// The saved notification is sent only after saveSnapshot(File)
								// returns without error.
								for(final SnapshotEventListener l : getSnapshotListeners()) l.notifySnapshotSaved(fileName);
							}
							catch(final Throwable error) {
								Utils.processThreadDeath(error);
								notifySnapshotErrorOccurred(fileName, error);
							}
						}
					});
				}
				catch(final Exception error) {
					// Failures of invokeAndWait itself, such as interruption, are reported the
					// same way as save errors.
					notifySnapshotErrorOccurred(fileName, error);
				}
				finally {
					if(state == Experiment.RUNNING) {
						Presentation.this.run();
					}
				}
			}
		});
	}

	/**
	 * Load snapshot.
	 * @see #saveSnapshot(String)
	 * @param fileName name of the snapshot, opened with <code>Utils.openStream</code>.
	 */
	public void loadSnapshot(final String fileName) {
		// check Pro:
		if(((License) experiment.getEngine().getVMethods()).getProEditionPart() == 0) {
			final RuntimeException ex = new RuntimeException(Messages.snapshotIsPro);
			final StackTraceElement[] st = ex.getStackTrace();
			ex.setStackTrace(st.length > 0 ? new StackTraceElement[] {st[st.length - 1]} : st);
			throw ex;
		}
		// Like saveSnapshot(String), this queues the work and returns at once; the outcome reaches
		// listeners only.
		experiment.modelExecutionCommandQueue.put(new Runnable() {
			@Override
			public void run() {
				int state;
				if(experiment instanceof ExperimentSimulation) {
					synchronized(experiment.getEngine()) {
						state = experiment.getState();
					}
				}
				else {
					state = experiment.getState();
				}
				try {
					if(state == Experiment.RUNNING) {
						pause();
					}
					// The stream is opened through Utils.openStream, and available() is used as
					// the size for progress. A size of 0 turns progress tracking off.
					final InputStream stream = Utils.openStream(Presentation.this, fileName);
					final int size = stream.available();
					// The AtomicReference carries an exception out of the event-thread runnable,
					// so the queue thread can report it and resume the experiment.
					final AtomicReference<Exception> error = new AtomicReference<Exception>();
					SwingUtilities.invokeAndWait(new Runnable() {
						@Override
						public void run() {
							try {
								loadSnapshot(stream, size);
								for(final SnapshotEventListener l : getSnapshotListeners()) l.notifySnapshotLoaded(fileName);
							}
							catch(final Exception e) {
								error.set(e);
							}
						}
					});
					if(error.get() != null) throw error.get();
				}
				catch(final Exception error) {
					notifySnapshotErrorOccurred(fileName, error);
					// The old experiment resumes only after a failure. After success it has been
					// replaced, and the loaded experiment is not started here.
					if(state == Experiment.RUNNING) {
						Presentation.this.run();
					}
				}
			}
		});
	}

	private void setupCurrentDirectory(final FileChooser fileChooser) {
		// Uses the remembered directory or user.dir. If it is missing or is not a directory, the
		// chooser keeps its own default.
		File currentDir = new File(fileChooserDir != null ? fileChooserDir : System.getProperty("user.dir"));
		if(!currentDir.exists() || !currentDir.isDirectory()) currentDir = null;
		if(currentDir != null) fileChooser.setCurrentDirectory(currentDir);
	}

	private DateFormat getFileChooserSuggestionTimestampFormat() {
		if(fileChooserSuggestionTimestampFormat == null) {
			fileChooserSuggestionTimestampFormat = new SimpleDateFormat(Messages.Presentation_fileChooserSuggestionTimestampFormat);
		}
		return fileChooserSuggestionTimestampFormat;
	}

	private static String getMessage(final Throwable error) {
		// Joins "Class: message" for the error and for each cause, separated by the caused-by
		// text. An IOException("disk") caused by an EOFException with no message yields
		// "java.io.IOException: disk", the separator, then "java.io.EOFException".
		String message = formatExceptionMessage(error);
		Throwable cause = error.getCause();
		while(cause != null) {
			message += Messages.Presentation__causedBy_ + formatExceptionMessage(cause);
			cause = cause.getCause();
		}
		return message;
	}

	private static String formatExceptionMessage(final Throwable ex) {
		// A null or empty message reduces the text to the class name alone.
		return ex.getMessage() != null && ex.getMessage().length() > 0 ? ex.getClass().getName() + ": " + ex.getMessage() : ex.getClass().getName();
	}

	/** Command to start/continue the model execution. */
	private void run() {
		// Resumes or starts the experiment, then refreshes the UI; the run command calls this
		// directly on the event thread.
		experiment.run();
		refresh();
	}

	/** Command to execute the model single step. */
	private void step() {
		// Each step runs synchronously, under the wait cursor, on the queue thread that
		// actionPerformed hands it to.
		getContainer().setCursor(cursorWait);
		experiment.step();
		refresh();
		getContainer().setCursor(cursorDefault);
	}

	/** Command to pause the model execution. */
	private void pause() {
		experiment.pause();
		refresh();
	}

	/** Command to stop the model execution. */
	private void stop() {
		getContainer().setCursor(cursorWait);
		// The view returns to the experiment before stopping, so no inner object stays displayed
		// after the stop.
		if(panel.getPresentable() != experiment) setPresentable(experiment);
		experiment.stop();
		refresh();
		getContainer().setCursor(cursorDefault);
	}

	/**
	 * Set real time mode.
	 *
	 * @param rtModeOn <code>true</code> for real time mode, <code>false</code> for virtual time mode.
	 */
	private void setRealTimeMode(final boolean rtModeOn) {
		// Changes the engine's time mode and refreshes only the tool bar.
		experiment.getEngine().setRealTimeMode(rtModeOn);
		engineToolBar.refresh(true);
	}

	private void changeRealTimeScale(final boolean increase) {
		final Engine engine = experiment.getEngine();
		final double scale = engine.getRealTimeScale();
		final double newScaleObject;
		int index;
		if(increase) {
			// An exact match moves one entry up. A miss returns -(insertion point) - 1, and
			// undoing that already gives the next larger entry. For a scale of 3, the search
			// returns -11, index becomes 10 and the new scale is 5. At 500, index 17 runs past the
			// end and nothing changes.
			index = Arrays.binarySearch(REAL_TIME_SCALES, scale);
			if(index < 0) index = -index - 1;
			else          index++;
			if(index >= REAL_TIME_SCALES.length) return;
			newScaleObject = REAL_TIME_SCALES[index];
		}
		else {
			// Going down uses the insertion point minus one: a scale of 3 gives 10 - 1 = 9, which
			// is 2. At 0.002 the index becomes -1 and nothing changes.
			index = Arrays.binarySearch(REAL_TIME_SCALES, scale);
			if(index < 0) index = -index - 1;
			index--;
			if(index < 0) return;
			newScaleObject = REAL_TIME_SCALES[index];
		}
		// The new value always comes from the table, so no clamping is needed.
		engine.setRealTimeScale(newScaleObject);
		engineToolBar.refresh(true);
	}

	private void setDefaultRealTimeScale() {
		// Only the scale is changed here. The CMD_RTSCALE_X1 branch also switches real-time mode
		// on first.
		experiment.getEngine().setRealTimeScale(REAL_TIME_SCALE_DEFAULT);
		engineToolBar.refresh(true);
	}

	/**
	 * @param enabled
	 */
	private void setFrameManagementAdaptive(final boolean enabled) {
		// Adaptive frame management switches between the balance and fixed frame-rate branches in
		// actionPerformed.
		panel.setFrameManagementAdaptive(enabled);
		engineToolBar.refresh(true);
	}

	private void changeFrameManagementBalance(final boolean increase) {
		// Increasing the balance means rarer frames. Below the minimum it jumps to 0.25; otherwise
		// it doubles, so 2 becomes 4, 8, then 16, where further increases stop.
		final double balance = panel.getFrameManagementBalance();
		final double newBalance;
		if(increase) { // frames less frequent
			if(balance >= FRAME_BALANCE_MAX) return;
			if(balance < FRAME_BALANCE_MIN) newBalance = FRAME_BALANCE_MIN;
			else newBalance = balance * 2;
		}
		else { // frames more frequent
			// Decreasing the balance means more frequent frames. Above the maximum it drops to 16;
			// otherwise it halves, so 2 becomes 1, 0.5, then 0.25.
			if(balance <= FRAME_BALANCE_MIN) return;
			if(balance > FRAME_BALANCE_MAX) newBalance = FRAME_BALANCE_MAX;
			else newBalance = balance / 2;
		}
		panel.setFrameManagementBalance(newBalance);
		engineToolBar.refresh(true);
	}

	private void changeFrameRate(final boolean increase) {
		// The rate is handled in tenths of a frame per second, so 20 fps becomes 200. Rounding
		// keeps values such as 0.1 exactly at 1.
		int frameRate = (int) Math.round(panel.getFrameRate() * 10);
		final int frameRateRoundMin = (int) Math.round(FRAME_RATE_MIN * 10);
		final int frameRateRoundMax = (int) Math.round(FRAME_RATE_MAX * 10);
		if(increase) { // frames more frequent
			if(frameRate >= frameRateRoundMax) return;
			// Going up follows 1, 5, 10, 20, 50 and then steps of 50 up to 500. So 200 becomes 250
			// (25 fps), and an off-ladder 30 becomes 80.
			if(frameRate < frameRateRoundMin) frameRate = frameRateRoundMin;
			else if(frameRate == 1) frameRate = 5;
			else if(frameRate == 5) frameRate = 10;
			else if(frameRate == 10) frameRate = 20;
			else if(frameRate == 20) frameRate = 50;
			else frameRate = frameRate + 50;
		}
		else { // frames less frequent
			if(frameRate <= frameRateRoundMin) return;
			// Going down mirrors this: steps of 50 down to 50, then 20, 10, 5, 1. A rate above the
			// maximum is first clamped to 500.
			if(frameRate > frameRateRoundMax) frameRate = frameRateRoundMax;
			else if(frameRate == 50) frameRate = 20;
			else if(frameRate == 20) frameRate = 10;
			else if(frameRate == 10) frameRate = 5;
			else if(frameRate == 5) frameRate = 1;
			else frameRate = frameRate - 50;
		}
		// The tenths are converted back to frames per second, so 250 becomes 25.0.
		panel.setFrameRate(frameRate / 10d);
		engineToolBar.refresh(true);
	}

	private void setAntiAliasingEnabled(final boolean enabled) {
		panel.setAntiAliasingEnabled(enabled);
		engineToolBar.refresh(true);
	}

	private void setEnhancedModelElementsAnimationEnabled(final boolean enabled) {
		panel.setEnhancedModelElementsAnimationEnabled(enabled);
		engineToolBar.refresh(true);
	}

	void addWarning(final String message) {
		// A warning goes both to the standard error console and to the tool bar.
		Utils.printlnConsole(System.err, message);
		engineToolBar.addWarning(message);
	}

	/**
	 * Increase zoom or decrease zoom.
	 *
	 * @param count The number of times to increase or decrease.
	 * @param zoomIn <code>true</code> to increase, <code>false</code> to decrease.
	 */
	void changeZoom(final int count, final boolean zoomIn) {
		// Each step adds or removes 0.25 below zoom 1 and 0.5 from 1 upward. Zooming in twice from
		// 0.75 gives 1.0 and then 1.5; zooming out from 1.0 gives 0.75. The result is clamped into
		// the zoom range before it is applied.
		if(!zoomEnabled) return;
		double newZoom = panel.getZoom();
		for(int i = 1; i <= count; i++) {
			if(zoomIn) {
				if(newZoom >= ZOOM_MAX) return;
				if(newZoom < ZOOM_MIN)  newZoom = ZOOM_MIN; // below minimum
				else if(newZoom < 1.0)  newZoom = newZoom + 0.25; // < 1
				else                    newZoom = newZoom + 0.5; // >= 1
			}
			else {
				if(newZoom <= ZOOM_MIN) return;
				if(newZoom > ZOOM_MAX)  newZoom = ZOOM_MAX; // above maximum
				else if(newZoom <= 1.0) newZoom = newZoom - 0.25; // <= 1
				else                    newZoom = newZoom - 0.5; // > 1
			}
		}
		if(     newZoom > ZOOM_MAX) newZoom = ZOOM_MAX;
		else if(newZoom < ZOOM_MIN) newZoom = ZOOM_MIN;
		// The zoom is applied through the panel's two-argument setZoom with false.
		panel.setZoom(newZoom, false);
		// At either zoom bound, focus moves to the tool bar.
		if(newZoom <= ZOOM_MIN || newZoom >= ZOOM_MAX) {
			engineToolBar.requestFocus();
		}
		engineToolBar.refresh(true);
	}

	/**
	 * Show the home view of the panel.
	 */
	void goHome() {
		// Resets the panel to its home view and refreshes the tool bar.
		panel.goHome();
		engineToolBar.refresh(true);
	}

	/**
	 * Switch to full screen mode.
	 *
	 * @param fullScreen <code>true</code> for full screen mode, <code>false</code> for normal mode.
	 */
	public void setFullScreen(final boolean fullScreen) {
		// Has effect only in application mode. Off the event dispatch thread the call re-posts
		// itself and returns.
		if(mode != MODE_APPLICATION) return;
		if(!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					setFullScreen(fullScreen);
				}
			});
			return;
		}
		final JFrame frame = (JFrame) container;
		// Entering full screen saves the location, size, extended state and panel size. The frame
		// is disposed first because Frame.setUndecorated throws on a frame that is displayable.
		if(fullScreen && !this.fullScreen) {
			locNormal    = frame.getLocation();
			dimNormal    = frame.getSize();
			stateNormal  = frame.getExtendedState();
			dimNormalPanel = panel.getSize();
			frame.dispose();
			frame.setUndecorated(true);
			frame.pack();
			// The frame is maximized when headless or when MAXIMIZED_BOTH is supported; otherwise
			// it is placed at 0,0 and sized to the screen.
			if(GraphicsEnvironment.isHeadless() || Toolkit.getDefaultToolkit().isFrameStateSupported(JFrame.MAXIMIZED_BOTH)) {
				frame.setExtendedState(JFrame.MAXIMIZED_BOTH);
			}
			else {
				final Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
				frame.setLocation(0, 0);
				frame.setSize(dim.width, dim.height);
			}
			// Both bars are hidden, so the panel fills the whole frame.
			engineToolBar.setVisibleInternal(false);
			engineStatusBar.setVisible(false);
			frame.setVisible(true);
			this.fullScreen = true;
			// on this OS give the maximized frame time to settle:
			if(Utils.getOS() == 789 && frame.getExtendedState() == JFrame.MAXIMIZED_BOTH) {
				try {
					Thread.sleep(200L);
				}
				catch(final InterruptedException ex) {
					// ignore it
				}
			}
			// update offsets (may be changed, because main frame will take full screen soon):
			final double zoom = panel.getZoom();
			// The view is recentred by half the size gain divided by zoom. With a saved 800x600
			// panel, a 1280x1024 frame and zoom 1, the offsets grow by 240 and 212.
			final double offX = panel.getOffsetX() + (double) (frame.getWidth()  - dimNormalPanel.width ) / 2.0d / zoom;
			final double offY = panel.getOffsetY() + (double) (frame.getHeight() - dimNormalPanel.height) / 2.0d / zoom;
			panel.setOffsets(Panel.fixRoundingError(offX), Panel.fixRoundingError(offY)); // correct rounding errors
		}
		else if(!fullScreen && this.fullScreen) {
			// Leaving full screen restores the decorations, location, size, state and bars. The
			// offsets are reset to 0,0 rather than undoing the shift made on entry.
			frame.dispose();
			frame.setUndecorated(false);
			frame.pack();
			frame.setLocation(locNormal);
			frame.setSize(dimNormal);
			frame.setExtendedState(stateNormal);
			frame.setVisible(true);
			engineToolBar.setVisibleInternal(true);
			engineStatusBar.setVisible(true);
			this.fullScreen = false;
			engineToolBar.refresh(true);
			panel.setOffsets(0, 0);
		}
	}

	/**
	 * @param maximized
	 */
	public void setMaximized(final boolean maximized) {
		// The current state is compared on the caller's thread before the hand-off to the event
		// dispatch thread.
		if(mode != MODE_APPLICATION) return;
		if(maximized == isMaximized()) return;
		if(!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					setMaximized(maximized);
				}
			});
		}
		else {
			final JFrame frame = (JFrame) container;
			if(maximized) {
				frame.setExtendedState(JFrame.MAXIMIZED_BOTH);
			}
			else {
				frame.setExtendedState(JFrame.NORMAL);
			}
		}
	}

	/**
	 * Sets whether closing the model window asks for confirmation.
	 */
	public void setConfirmWindowClose(final boolean confirm) {
		confirmWindowClose = confirm;
	}

	/**
	 * @return <code>true</code> if the model frame is maximized.
	 */
	public boolean isMaximized() {
		// Checks that both maximized bits are set; it is always false outside application mode.
		if(mode == MODE_APPLICATION && (((JFrame) container).getExtendedState() & JFrame.MAXIMIZED_BOTH) == JFrame.MAXIMIZED_BOTH) return true;
		return false;
	}

	/**
	 * Special method to handle link between <code>ActiveObject</code>s and Replicated collections.
	 * @param oldPres
	 * @param newPres
	 * @return <code>true</code> if <code>oldPres</code> and
	 * <code>newPres</code> are the instances of <code>ActiveObject</code> for
	 * one replicated collection. <code>false</code> in all other cases.
	 */
	private boolean fromSameReplicatedActiveObject(final Presentable oldPres, final Presentable newPres) {
		// True only when both are ActiveObjects sharing the same non-null replicated collection.
		if((oldPres instanceof ActiveObject) && (newPres instanceof ActiveObject)) {
			final ActiveObject aoldPres = (ActiveObject) oldPres;
			final ActiveObject anewPres = (ActiveObject) newPres;
			if(aoldPres.getReplicatedCollection() != null &&
					aoldPres.getReplicatedCollection() == anewPres.getReplicatedCollection()) {
				return true;
			}
		}
		return false;
	}

	void openAnyLogicWebSite() {
		// Opens the web site address held in the messages bundle.
		openWebSite(Messages.Presentation_www_anylogic_com);
	}

	/**
	 *
	 * @param url
	 */
	public void openWebSite(final String url) {
		// open web site:
		if(mode == MODE_APPLET) {
			// Applet mode asks the applet context to open the URL in a new window ("_blank"). A
			// malformed URL is reported through experiment.error.
			try {
				((JApplet) container).getAppletContext().showDocument(new URL(url), "_blank");
			}
			catch(final MalformedURLException ex) {
				final String message = Messages.Presentation_errorForminURL + url;
				experiment.error(message);
			}
		}
		else {
			try {
				// Other modes use BrowserControl; a failure is only printed to standard error.
				BrowserControl.displayURL(url);
			}
			catch(final Exception ex) {
				System.err.println(ex.getMessage());
			}
		}
	}

	/**
	 * Handle click on model panel.
	 *
	 * @param x position of click in model level of details.
	 * @param y position of click in model level of details.
	 * @param clickCount the number of mouse clicks associated with event
	 */
	void onClick(final double x, final double y, final int clickCount) {
		// handle user action on model engine thread:
		experiment.mutexModelActionQueue.put(new Runnable() {
			// The click is handled later on the model action queue, so the presentable is read
			// when the task runs, not when the click happened. The task holds the write and then
			// the read mutex.
			@Override
			public void run() {
				getContainer().setCursor(cursorWait);
				try {
					// synchronize on model mutex:
					synchronized(experiment.getMutexWrite_xjal()) {
						synchronized(experiment.getMutexRead_xjal()) {
							// onClickModelAt and onClickPresentationAt:
							final Presentable presentable = panel.getPresentable();
							// onClickModelAt runs before onClickPresentationAt, and both get false
							// as their last argument.
							presentable.onClickModelAt(panel, x, y, clickCount, false);
							presentable.onClickPresentationAt(x, y, false);
						}
					}
				} catch (Throwable ex) {
					Utils.processThreadDeath(ex);
					// Any Throwable from the click handlers is shown in an error dialog and
					// printed, then the refresh below still runs.
					showErrorDialog(ex.toString(), Messages.Presentation_errorInMouseClickAction);
					ex.printStackTrace();
				}
				// refresh:
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						engineToolBar.refresh(true);
						panel.refresh();
						getContainer().setCursor(cursorDefault);
					}
				});
			}
		});
	}

	void onFramePainted(final boolean last) {
		// Off the event dispatch thread this re-posts itself. The last flag is passed to the
		// refresh of both bars.
		if(!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					onFramePainted(last);
				}
			});
			return;
		}
		engineToolBar.refresh(last);
		engineStatusBar.refresh(last);
	}

	@Override
	public void actionPerformed(final ActionEvent event) {
		// The selected state is read only from ToggleButton and CheckBoxMenuItem sources and stays
		// false for plain buttons and menu items.
		final Object source = event.getSource();
		boolean selected = false;
		if(source instanceof ToggleButton     ) selected = ((ToggleButton     ) source).isSelected();
		if(source instanceof CheckBoxMenuItem ) selected = ((CheckBoxMenuItem ) source).isSelected();
		final String cmd = event.getActionCommand();
		// Commands are compared by reference. Step, pause and stop are queued on the model command
		// queue; every other command runs directly on the calling thread.
		if(cmd == CMD_OPEN_EXPERIMENT_RESULTS) { openResults();
		} else if(cmd == CMD_SAVE_EXPERIMENT_RESULTS) { saveResults();
		} else if(cmd == CMD_OPEN_SNAPSHOT) { openSnapshot();
		} else if(cmd == CMD_SAVE_SNAPSHOT) { saveSnapshot();
		} else if(cmd == CMD_RUN) { run();
		} else if(cmd == CMD_STEP) {
			experiment.modelExecutionCommandQueue.put(new Runnable() {
				@Override
				public void run() {
					step();
				}
			});
		} else if(cmd == CMD_PAUSE) {
			experiment.modelExecutionCommandQueue.put(new Runnable() {
				@Override
				public void run() {
					pause();
				}
			});
		} else if(cmd == CMD_STOP) {
			experiment.modelExecutionCommandQueue.put(new Runnable() {
				@Override
				public void run() {
					stop();
				}
			});
		} else if(cmd == CMD_RTSCALE_X1) { setRealTimeMode(true); setDefaultRealTimeScale();
		} else if(cmd == CMD_SLOW_DOWN) { changeRealTimeScale(false);
		} else if(cmd == CMD_SPEED_UP ) { changeRealTimeScale(true);
		} else if(cmd == CMD_VT) { setRealTimeMode(!selected);
		} else if(cmd == CMD_REFRESH) { refresh();
		} else if(cmd == CMD_ADAPTIVE_FR) {
			// Adaptive frame rate is refused in debug application mode. An information dialog is
			// shown and the tool bar is refreshed instead of changing the setting.
			if(mode == MODE_APPLICATION && Utils.isDebugMode()) {
				JOptionPane.showMessageDialog(container, Messages.Presentation_errorAdaptiveFRIsNotAvailableInDebugMode, Messages.anyLogic_dialogTitle, JOptionPane.INFORMATION_MESSAGE);
				engineToolBar.refresh(true);
			}
			else {
				setFrameManagementAdaptive(selected);
			}
		} else if(cmd == CMD_FRAMES_RARE) {
			// Rarer frames mean a higher balance in adaptive mode or a lower fixed frame rate
			// otherwise; the frequent command does the opposite.
			if(panel.isFrameManagementAdaptive()) changeFrameManagementBalance(true);
			else changeFrameRate(false);
		} else if(cmd == CMD_FRAMES_FREQUENT) {
			if(panel.isFrameManagementAdaptive()) changeFrameManagementBalance(false);
			else changeFrameRate(true);
		} else if(cmd == CMD_ANTI_ALIASING) { setAntiAliasingEnabled(selected);
		} else if(cmd == CMD_ENHANCED_MODEL_ANIMATION) { setEnhancedModelElementsAnimationEnabled(selected);
		} else if(cmd == CMD_ZOOM_OUT) { changeZoom(1, false);
		} else if(cmd == CMD_ZOOM_IN) { changeZoom(1, true);
		} else if(cmd == CMD_HOME) { goHome();
		} else if(cmd == CMD_NAVIGATE_TO) { engineToolBar.showViewAreaMenu();
		} else if(cmd == CMD_FULL_SCREEN) { setFullScreen(selected);
		} else if(cmd == CMD_LEVEL_TOP) { setPresentable(experiment);
		} else if(cmd == CMD_LEVEL_ROOT) { setPresentable(experiment.getEngine().getRoot());
		} else if(cmd == CMD_LEVEL_UP) {
			final Presentable p = panel.getPresentable();
			// Level-up assumes the shown object is an ActiveObject; the assert is checked only
			// when assertions are enabled. An object with no owner leads back to the experiment.
			assert p instanceof ActiveObject;
			final ActiveObject owner = ((ActiveObject) p).getOwner();
			setPresentable(owner == null ? experiment : (Presentable) owner);
		} else if(cmd == CMD_CUSTOMIZE_TOOL_BAR  ) { engineToolBar.showCustomizeMenu();
		} else if(cmd == CMD_CUSTOMIZE_STATUS_BAR) { engineStatusBar.showCustomizeMenu();
		} else if(cmd == CMD_LOGO) { openAnyLogicWebSite();
		} else if(cmd == CMD_GC) { System.gc();
		} else if(cmd == CMD_DISABLE_SHADERS) { panel.disableShaders(); }
	}

	/**
	 * Public Swing setters are overridden as no-ops, so code outside this class cannot change the
	 * button. The Internal variants and the constructor's super calls still reach the real
	 * setters, and only this presentation listens for its actions.
	 */
	class Button extends JButton {
		private static final long serialVersionUID = 4333162980551090461L;
		Button(final ImageIcon icon, final String actionCommand, final String tooltip) {
			super.setIcon(icon);
			super.setMargin(buttonInsets);
			super.setActionCommand(actionCommand);
			super.addActionListener(Presentation.this);
			super.setToolTipText(tooltip);
		}
		@Override
		public void setVisible(boolean visible) { }
		void setVisibleInternal(final boolean visible    ) { super.setVisible        (visible    ); }
		@Override
		public void setEnabled(boolean enabled) { }
		void setEnabledInternal(final boolean enabled) { super.setEnabled(enabled); }
		@Override
		public void setIcon(final Icon icon) { }
		void setIconInternal(final Icon icon) { super.setIcon(icon); }
		@Override
		public void setDisabledIcon(final Icon disabledIcon) { }
		@Override
		public void setText(final String text) { }
		@Override
		public void setLabel(final String label) { }
		@Override
		public void setToolTipText(final String text) { }
		void setToolTipTextInternal(final String text) { super.setToolTipText(text); }
		@Override
		public void setActionCommand(final String actionCommand) { }
		void setActionCommandInternal(final String actionCommand) { super.setActionCommand(actionCommand); }
		@Override
		public void addActionListener(final ActionListener actionListener) { }
		/**
		 * Only the first model is accepted. AbstractButton's model field is still null when the
		 * JButton constructor installs its model, and later replacements are ignored.
		 */
		@Override
		public void setModel(final ButtonModel newModel) { if (model == null) super.setModel(newModel); }
		@Override
		public void setAction(final Action action) { }
		@Override
		public void setMargin(final Insets margin) { }
	}

	/**
	 * Unlike the buttons, this menu item is not locked; the presentation is added as its action
	 * listener.
	 */
	class MenuItem extends JMenuItem {
		private static final long serialVersionUID = 5003051668694833607L;
		MenuItem(final String title, final Icon icon, final String actionCommand) {
			super(title, icon);
			addActionListener(Presentation.this);
			setActionCommand(actionCommand);
		}
	}

	/**
	 * Its selected state is read by actionPerformed when it fires.
	 */
	class CheckBoxMenuItem extends JCheckBoxMenuItem {
		private static final long serialVersionUID = -3993520023190423164L;
		CheckBoxMenuItem(final String title, final Icon icon, final String actionCommand) {
			super(title, icon);
			addActionListener(Presentation.this);
			setActionCommand(actionCommand);
		}
	}

	/**
	 * Locked like Button, but without Internal variants for the icon, tool tip or action command,
	 * so those stay as the constructor set them.
	 */
	final class ToggleButton extends JToggleButton {
		private static final long serialVersionUID = -4366197616639733732L;
		ToggleButton(final ImageIcon icon, final String actionCommand, final String tooltip) {
			super.setIcon(icon);
			super.setMargin(buttonInsets);
			super.setActionCommand(actionCommand);
			super.addActionListener(Presentation.this);
			super.setToolTipText(tooltip);
		}
		@Override
		public void setVisible(boolean visible) { }
		void setVisibleInternal(final boolean visible    ) { super.setVisible        (visible    ); }
		@Override
		public void setEnabled(boolean enabled) { }
		void setEnabledInternal(final boolean enabled) { super.setEnabled(enabled); }
		@Override
		public void setIcon(final Icon icon) { }
		@Override
		public void setText(final String text) { }
		@Override
		public void setLabel(final String label) { }
		@Override
		public void setToolTipText(final String text) { }
		@Override
		public void setActionCommand(final String actionCommand) { }
		@Override
		public void addActionListener(final ActionListener actionListener) { }
		@Override
		public void setModel(final ButtonModel newModel) { if (model == null) super.setModel(newModel); }
		@Override
		public void setAction(final Action action) { }
		@Override
		public void setMargin(final Insets margin) { }
	}

	/**
	 * Button that ignores show and hide requests.
	 */
	class AlwaysVisibleButton extends Button {
		/**
		 * Component.setVisible works through show and hide, so with these no-ops even
		 * setVisibleInternal leaves the button visible.
		 */
		private static final long serialVersionUID = -1842157059154167088L;
		public AlwaysVisibleButton(final ImageIcon icon, final String actionCommand, final String tooltip) {
			super(icon, actionCommand, tooltip);
		}
		@Override
		public void show() { }
		@Override
		public void show(final boolean visible) { }
		@Override
		public void hide() { }
	}

}
