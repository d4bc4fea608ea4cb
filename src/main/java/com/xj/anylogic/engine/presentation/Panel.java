package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.ActiveObject;
import com.xj.anylogic.engine.ActiveObjectCollection;
import com.xj.anylogic.engine.ActiveObjectList;
import com.xj.anylogic.engine.Experiment;
import com.xj.anylogic.engine.ExperimentSimulation;
import com.xj.anylogic.engine.Presentable;
import com.xj.anylogic.engine.internal.Messages;
import com.xj.anylogic.engine.internal.PanelInternals;
import com.xj.anylogic.engine.internal.Utils;
import com.xj.anylogic.engine.internal.presentation.al3d.DisableShadersCommand3D;
import com.xj.anylogic.engine.internal.presentation.al3d.RootGroupChange3D;
import com.xj.anylogic.engine.internal.presentation.al3d.TimeScaleChange3D;
import com.xj.anylogic.engine.internal.presentation.al3d.World3D;
import com.xj.anylogic.engine.internal.presentation.al3d.World3DFactory;
import com.xj.anylogic.engine.internal.presentation.progress.BusyPane;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.LineBorder;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * Represents a presentation panel - the basic UI element that is used in both
 * applet and application.
 */

public class Panel extends JPanel implements MouseWheelListener, MouseListener, MouseMotionListener, ComponentListener
{
	private static final long serialVersionUID = 8087775592426778010L;

	/**
	 * The default mode of the {@link #addInspect_xjal} method
	 */
	public static final int INSPECT_GENERAL_xjal = 0;

	/**
	 * The read-only mode of the {@link #addInspect_xjal} method
	 */
	public static final int INSPECT_READ_ONLY_xjal = 1;

	private volatile World3D world3D;
	private float world3DTimeScale;
	
	/**
	 * True if 3D shaders were disabled permanently
	 */
	private boolean forceDisableShaders = false;

	/**
	 * Pending timer that shows the popup menu after a mouse press
	 */
	private Timer showPopupOnMousePressed = null;
	private transient JMenuItem[] additionalPopupItems = null;

	// Action keys for general functions 
	private static final String ACTION_KEY_ZOOM_IN = "Zoom In";
	private static final String ACTION_KEY_ZOOM_OUT = "Zoom Out";
	private static final String ACTION_KEY_GO_HOME = "Go Home";
	private static final String ACTION_KEY_EXIT_FULL_SCREEN = "Exit full screen";

	/**
	 * The presentation to which this panel belongs.
	 */
	private final Presentation presentation;

	private Presentable presentable;

	private boolean antiAliasing = true;
	private boolean enhancedModelElementsAnimation = true;
	private BufferedImage bufferedImageScreen;
	private BufferedImage bufferedImageDraw;
	private BufferedImage backgroundImage;
	private double zoom = 1.0;
	private double offsetX = 0;
	private double offsetY = 0;
	private Point lastMousePoint = null;
	private volatile FrameManagerThread frameManager;
	private final Object frameManagerMutex = new Object();
	boolean disablePaintChildren = false;
	private boolean panningEnabled = true;

	// popup menu
	private JPopupMenu popupMenu;

	private Presentation.MenuItem itemRunPause;
	private Presentation.MenuItem itemStop;
	private Presentation.CheckBoxMenuItem itemVirtual;
	private Presentation.MenuItem itemLevelUp;
	private Presentation.CheckBoxMenuItem itemFullSceen;
	private Presentation.MenuItem itemHome;

	private ShapeControlManager controlManager = new ShapeControlManager(this);
	private Runnable addRemoveControlsAction = new Runnable()
	{
		public void run()
		{
			if (controlManager.has3DScenes()) ensureWorld3D();
			controlManager.addRemoveControls();
		}
	};
	private ImageCache imageCache = new ImageCache();

	public final PanelInternals internals = new PanelInternals();

	/**
	 * Returns the object which is currently displayed in this panel.
	 * 
	 * @xjal.returns currently presented object
	 */
	public Presentable getPresentable()
	{
		return presentable;
	}
	
	/**
	 * Switches frame painting scheduling between adaptive (based on measured painting time)
	 * and fixed frame rate.
	 */
	public void setFrameManagementAdaptive(boolean adaptive)
	{
		// adaptive management stays off in debug mode for MODE_APPLICATION
		if (presentation.getMode() == Presentation.MODE_APPLICATION && Utils.isDebugMode())
		{
			adaptive = false;
		}

		// The flag is first read without the lock; the write under the lock wakes the paint thread
		// so the new timing applies at once.
		if (frameManager.adaptive == adaptive) return;
		synchronized (frameManagerMutex)
		{
			frameManager.adaptive = adaptive;
			frameManager.needsRefresh = true;
			frameManagerMutex.notify();
		}
	}

	/**
	 * Returns how frame painting is scheduled.
	 * 
	 * @xjal.returns {@code true} if scheduling is adaptive
	 * @see #setFrameManagementAdaptive(boolean)
	 */
	public boolean isFrameManagementAdaptive()
	{
		return frameManager.adaptive;
	}

	/**
	 * Sets frame painting rate for non-adaptive scheduling.
	 * Initial value is 20.
	 * @see #setFrameManagementAdaptive(boolean)
	 */
	public void setFrameRate(double fps)
	{
		synchronized (frameManagerMutex)
		{
			frameManager.fps = fps;
		}
	}

	/**
	 * Returns set non-adaptive frame painting rate.
	 */
	public double getFrameRate()
	{
		return frameManager.fps;
	}

	/**
	 * Sets balancing coefficient for adaptive frame management: the frame period
	 * is the average frame painting time multiplied by (1 + {@code balance}).
	 * Initial value is 2.
	 * @see #setFrameManagementAdaptive(boolean) 
	 */
	public void setFrameManagementBalance(double balance)
	{
		synchronized (frameManagerMutex)
		{
			frameManager.balance = balance;
		}
	}

	/**
	 * Returns current balancing coefficient for adaptive frame management.
	 * @see #setFrameManagementBalance(double)
	 */
	public double getFrameManagementBalance()
	{
		return frameManager.balance;
	}

	/**
	 * Returns argument rounded to one decimal place like 1.4 if passed value is close to that
	 */
	static double fixRoundingError(double value)
	{
		// 1.3999999999 * 10 is within 1e-9 of 14, so 1.4 is returned. Values further from a tenth
		// are returned unchanged.
		double longValue = value * 10;
		double closestLong = Math.round(longValue);
		if (Math.abs(longValue - closestLong) < 1E-9) value = closestLong / 10;
		return value;
	}
	
	/**
	 * Enables or disables zooming by the user.
	 */
	public void setZoomEnabled(boolean enable)
	{
		presentation.setZoomEnabled(enable);
	}
	
	/**
	 * Returns whether zoom by user is enabled now.
	 * @see #setZoomEnabled(boolean)
	 */
	public boolean isZoomEnabled()
	{
		return presentation.isZoomEnabled();
	}

	/**
	 * Without keepOffsets the offsets are adjusted so the model point under the panel centre stays
	 * in place. For example, with centre 400 and zoom going from 1 to 2, offsetX falls by 400 * 1
	 * / 2 = 200.
	 */
	void setZoom(double zoom, boolean keepOffsets)
	{
		if (keepOffsets)
		{
			setZoom(zoom);
		}
		else
		{
			// change zoom and adjust the offset to keep the center
			int centerX = (int) (getWidth() / 2);
			int centerY = (int) (getHeight() / 2);
			offsetX = fixRoundingError(offsetX + centerX * (this.zoom - zoom) / (this.zoom * zoom));
			offsetY = fixRoundingError(offsetY + centerY * (this.zoom - zoom) / (this.zoom * zoom));
			this.zoom = zoom;
			this.refresh();
		}
	}

	/**
	 * Sets zoom factor, typically <code>1.0</code> is original size.
	 * 
	 * @xjal.argument zoom size factor of zoom
	 */
	public void setZoom(double zoom)
	{
		this.zoom = zoom;
		this.refresh();
	}

	/**
	 * Returns zoom factor, typically <code>1.0</code> is original size.
	 * 
	 * @xjal.returns zoom size factor of zoom
	 */
	public double getZoom()
	{
		return zoom;
	}
	
	public void setOffsets(double offsetX, double offsetY)
	{
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		this.refresh();
	}

	/**
	 * Sets offset in x-direction.
	 * 
	 * @xjal.argument x x-offset
	 */
	public void setOffsetX(int x)
	{
		setOffsets(x, offsetY);
	}
	
	/**
	 * Returns offset in x-direction.
	 * 
	 * @xjal.returns x x-offset
	 */
	public double getOffsetX()
	{
		return offsetX;
	}

	/**
	 * Sets offset in y-direction.
	 * 
	 * @xjal.argument y y-offset
	 */
	public void setOffsetY(int y)
	{
		setOffsets(offsetX, y);
	}

	/**
	 * Returns offset in y-direction.
	 * 
	 * @xjal.returns y-offset
	 */
	public double getOffsetY()
	{
		return offsetY;
	}

	/**
	 * Restores initial default view.
	 */
	public void goHome()
	{
		zoom = 1.0;
		offsetX = 0;
		offsetY = 0;
		this.refresh();
	}	

	/**
	 * Returns the screen (panel) coordinate (x) for the model (x-coordinate).
	 */
	public int xToScreen(double x)
	{
		return (int) ((x + offsetX) * zoom);
	}

	/**
	 * Returns the screen (panel) coordinate (y) for the model (y-coordinate).
	 */
	public int yToScreen(double y)
	{
		return (int) ((y + offsetY) * zoom);
	}

	/**
	 * Returns the model coordinate (x) for the screen (panel) coordinate (x).
	 */
	public double xFromScreen(int screen)
	{
		return screen / zoom - offsetX;
	}

	/**
	 * Returns the model coordinate (y) for the screen (panel) coordinate (y).
	 */
	public double yFromScreen(int screen)
	{
		return screen / zoom - offsetY;
	}

	public void setPanningEnabled(boolean panningEnabled)
	{
		this.panningEnabled = panningEnabled;
	}

	public boolean isPanningEnabled()
	{
		return panningEnabled;
	}

	/**
	 * Enables or disables anti-aliasing in model.
	 */
	public void setAntiAliasingEnabled(boolean enabled)
	{
		this.antiAliasing = enabled;
		refresh();
	}

	public boolean isAntiAliasingEnabled()
	{
		return antiAliasing;
	}

	/**
	 * Enables or disables  enhanced model elements animation.
	 */
	public void setEnhancedModelElementsAnimationEnabled(boolean enabled)
	{
		this.enhancedModelElementsAnimation = enabled;
		refresh();
	}

	public boolean isEnhancedModelElementsAnimationEnabled()
	{
		return enhancedModelElementsAnimation;
	}
	
	/**
	 * Returns bufferedImageDraw. Element of double buffering.
	 * 
	 * @xjal.returns presentation bufferedImage
	 */
	public BufferedImage getBufferedImage()
	{
		return bufferedImageDraw;
	}

	/**
	 * Returns shape control manager, which is responsible for populating this panel with
	 * controls.
	 * 
	 * @xjal.returns shape control manager
	 */
	public ShapeControlManager getShapeControlManager()
	{
		return controlManager;
	}

	/**
	 * Returns image cache.
	 * 
	 * @xjal.returns image cache
	 */
	public ImageCache getImageCache()
	{
		return imageCache;
	}

	/**
	 * Sets an inspect (display of active object properties) window at the specified location. If
	 * inspector for the same property of the same object is open, it will be brought to front.
	 *
	 * @xjal.argument x x-position of inspector window
	 * 
	 * @xjal.argument y y-position of inspector window
	 * 
	 * @xjal.argument presentable object for which the property should be inspected
	 * 
	 * @xjal.argument name name of the inspected property
	 */
	public void addInspect(final double x, final double y, final Presentable presentable, final String name)
	{
		addInspect_xjal(x, y, presentable, name, INSPECT_GENERAL_xjal);
	}

	/**
	 * Sets an inspect (display of active object properties) window at the specified location. If
	 * inspector for the same property of the same object is open, it will be brought to front.
	 *
	 * @xjal.argument x x-position of inspector window
	 * 
	 * @xjal.argument y y-position of inspector window
	 * 
	 * @xjal.argument presentable object for which the property should be inspected
	 * 
	 * @xjal.argument name name of the inspected property
	 * 
	 * @xjal.argument mode inspect mode
	 */
	public void addInspect_xjal(final double x, final double y, final Presentable presentable, final String name, final int mode)
	{
		// Component lookup and creation must run on the event dispatch thread, so calls from other
		// threads are queued there and return at once.
		if (!SwingUtilities.isEventDispatchThread())
		{
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					addInspect_xjal(x, y, presentable, name, mode);
				}
			});
			return;
		}
		
		for(Component component : getComponents()) {
			if(component instanceof Inspect) {
				Inspect inspect = (Inspect) component;
				// An inspector of the same property on the same object is reused and moved to the
				// front, so no second window is opened.
				if(inspect.getPresentable() == presentable && inspect.getName().equals(name)) {
					inspect.registerSubsequentInvocationClick();
					setComponentZOrder(inspect, 0);
					repaint();
					return;
				}
			}
		}
		
		new Inspect(this, x, y, presentable, name, mode);
	}
	
	/**
	 * Navigates to the object referenced by the given field of the active object: the object
	 * itself, or the first element of a non-empty collection.
	 * An inspector of that field that has just been shown at the specified location is closed.
	 * Does nothing if the field value can't be read.
	 */	
	@SuppressWarnings("unchecked")
	public void browseEmbeddedObject(double x, double y, ActiveObject activeObject, String name)
	{		
		Object value;
		try
		{
			value = Inspect.getFieldValue(activeObject, name);
		}
		catch (Exception e)
		{
			return;
		}
		
		for(Component component : getComponents()) {
			if(component instanceof Inspect) {
				Inspect inspect = (Inspect) component;
				if(inspect.getPresentable() == activeObject && inspect.getName().equals(name)) {
					// The inspector that the opening click has just shown is closed, and the scan
					// stops at the first inspector matching the object and property.
					if(inspect.isJustShown(x, y)) {
						this.remove(inspect);
					}
					break;
				}	
			}	
		}
		
		Presentable newObject = null;
		if (value instanceof Presentable)
		{
			newObject = (Presentable) value;
		} 
		else if(value instanceof ActiveObjectCollection)
		{
			ActiveObjectCollection<ActiveObject> aoCollection = (ActiveObjectCollection<ActiveObject>)value;
			if(!aoCollection.isEmpty())
			{		
				if(aoCollection instanceof ActiveObjectList) {
					// For a list the first element is taken by index; for other collections the
					// first element the iterator returns is used.
					newObject = (ActiveObject)((ActiveObjectList<?>)aoCollection).get(0);
				} else {
					newObject = aoCollection.iterator().next();
				}
			}
		}

		if(newObject != null) 
		{					
			showTransitionAnimation(x, y, 500);
			presentation.setPresentable(newObject, false);
		}

	}

	/**
	 * Shows animation for transition between general animation and animation of object inside a browser
	 */
	void showTransitionAnimation(double x, double y, int duration)
	{
		// The animation is skipped when enhanced animation is off, when the duration is under 80
		// ms, when the container has no root pane, or when no frame has been painted yet.
		if (!enhancedModelElementsAnimation || duration < 80 || !(this.presentation.getContainer() instanceof RootPaneContainer)
				|| bufferedImageScreen == null)
		{
			return;
		}

		Component glassPane = ((RootPaneContainer) this.presentation.getContainer()).getGlassPane();

		if (!(glassPane instanceof BusyPane))
		{
			return;
		}

		BusyPane busyPane = (BusyPane) glassPane;
		// No new transition starts while the busy pane is already running one.
		if (busyPane.isActive())
		{
			return;
		}

		// A copy of the screen buffer is passed on because the paint thread swaps and repaints
		// that buffer.
		BufferedImage image = new BufferedImage(bufferedImageScreen.getWidth(), bufferedImageScreen.getHeight(),
				bufferedImageScreen.getType());
		bufferedImageScreen.copyData(image.getRaster());

		// NaN coordinates are passed through unchanged instead of being converted to screen space.
		busyPane.displayZoomIn(image, this.getX(), this.getY(), Double.isNaN(x) ? x : xToScreen(x), //
				Double.isNaN(y) ? y : yToScreen(y), duration);
	}

	Panel(Presentation presentation)
	{
		this.presentation = presentation;

		this.itemRunPause = this.presentation.new MenuItem(Messages.Panel_run, this.presentation.icons.Run, "Run");
		this.itemStop = this.presentation.new MenuItem(Messages.Panel_stop, this.presentation.icons.Stop, "Stop");
		this.itemVirtual = this.presentation.new CheckBoxMenuItem(Messages.Panel_vtMode, this.presentation.icons.Virtual, "VT");
		this.itemLevelUp = this.presentation.new MenuItem(Messages.Panel_levelUp, this.presentation.icons.LevelUp, "LevelUp");
		this.itemFullSceen = this.presentation.new CheckBoxMenuItem(Messages.Panel_fullScreen, this.presentation.icons.FullScreen, "FullScreen");
		this.itemHome = this.presentation.new MenuItem(Messages.Panel_home, this.presentation.icons.Home, "Home");
		
		popupMenu = new JPopupMenu();
		Utils.ensurePopupHeavyweightAware(popupMenu);
		popupMenu.add(this.itemRunPause);
		popupMenu.add(this.itemStop);
		popupMenu.addSeparator();
		popupMenu.add(this.itemVirtual);
		popupMenu.addSeparator();
		popupMenu.add(itemLevelUp);
		popupMenu.add(this.itemFullSceen);
		popupMenu.add(itemHome);
		
		final JMenu viewAreasMenu = new JMenu(Messages.Panel_viewAreasSubMenu);
		Utils.ensurePopupHeavyweightAware(viewAreasMenu);
		viewAreasMenu.setIcon(presentation.icons.PMNavigateTo);
		viewAreasMenu.addMenuListener(new MenuListener() 
		{					
			@Override
			public void menuSelected(MenuEvent e) 
			{
				// The submenu is rebuilt for the current presentable each time it opens and
				// cleared when it closes.
				new ViewAreaMenuManager(presentation, presentable).populateWithMenuItems(viewAreasMenu);
			}
			@Override
			public void menuDeselected(MenuEvent e) 
			{								
				viewAreasMenu.removeAll();
			}
			@Override
			public void menuCanceled(MenuEvent e) {}
		});
		popupMenu.add(viewAreasMenu);
		popupMenu.addPopupMenuListener(new PopupMenuListener()
		{
			@Override
			public void popupMenuWillBecomeVisible(PopupMenuEvent e)
			{
				// The view-areas submenu is shown only when the presentable has at least one view
				// area.
				viewAreasMenu.setVisible(presentable.getViewAreas(null) > 0);
			}
			
			@Override
			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {}
			@Override
			public void popupMenuCanceled(PopupMenuEvent e) {}
		});

		addComponentListener(this);
		addMouseWheelListener(this);
		addMouseListener(this);
		addMouseMotionListener(this);

		KeyStroke zoomIn = KeyStroke.getKeyStroke(KeyEvent.VK_PLUS, InputEvent.CTRL_MASK);
		getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(zoomIn, ACTION_KEY_ZOOM_IN);
		getActionMap().put(ACTION_KEY_ZOOM_IN, new ZoomInAction());

		KeyStroke zoomOut = KeyStroke.getKeyStroke(KeyEvent.VK_MINUS, InputEvent.CTRL_MASK);
		getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(zoomOut, ACTION_KEY_ZOOM_OUT);
		getActionMap().put(ACTION_KEY_ZOOM_OUT, new ZoomOutAction());

		KeyStroke goHome = KeyStroke.getKeyStroke(KeyEvent.VK_HOME, InputEvent.CTRL_MASK);
		getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(goHome, ACTION_KEY_GO_HOME);
		getActionMap().put(ACTION_KEY_GO_HOME, new HomeAction());

		KeyStroke exitFullScreen = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(exitFullScreen, ACTION_KEY_EXIT_FULL_SCREEN);
		getActionMap().put(ACTION_KEY_EXIT_FULL_SCREEN, new EscFullScreenAction());
		
		setBorder(new LineBorder(new Color((11119017))));
		
		// With no layout manager, inspectors and controls keep the absolute positions they are
		// given.
		setLayout(null);
		
		// The first frame thread is created but not started; startFrames starts it on the first
		// refresh.
		synchronized(frameManagerMutex) {
			this.frameManager = new FrameManagerThread();
		}
	}

	void setPresentable(Presentable presentable)
	{
		if (presentable == this.presentable)
		{
			return;
		}
		
		Presentable oldPresentable = this.presentable;
		
		// Cached images belong to the previous presentable, so the cache is cleared before
		// switching.
		imageCache.clear();

		Component[] components = this.getComponents();
		for (Component component : components)
		{
			if (component instanceof Inspect)
			{
				Inspect inspect = (Inspect) component;
				// Open inspectors are saved to inspectStorage before removal. They are restored
				// later when a presentable of the same top-level class is shown again.
				inspectStorage.add(inspect.saveState());
				this.remove(component);
			}
		}

		this.presentable = presentable;
		
		String presentableClassName = Utils.getLastTopLevelClass(presentable).getName();
		List<Inspect.State> restoredStates = new ArrayList<Inspect.State>(inspectStorage.size());	    
	    // Matching states are taken out of the storage, and i is stepped back after each removal
	    // so the element that shifted into slot i is not skipped.
	    for (int i = 0; i < inspectStorage.size(); i++) {
	        Inspect.State inspectState = inspectStorage.get(i);
	        if (inspectState.presentable.equals(presentableClassName)) 
	        {
	            restoredStates.add(inspectState);
	            inspectStorage.remove(i);
	            i--;
	        }
	    }
	    restoreInspects(restoredStates);
	    
	    setPresentable3D(oldPresentable, presentable);
	}
	
	private void setPresentable3D(Presentable oldPresentable, Presentable newPresentable)
	{
		ShapeTopLevelPresentationGroup newPresentable3D = getActiveObjectPresentation(newPresentable);
		// If the new presentable has no top-level 3D group, the 3D world is left unchanged.
		if(newPresentable3D == null) {
			return;
		}
		ShapeTopLevelPresentationGroup oldPresentable3D = getActiveObjectPresentation(oldPresentable);
		
		World3D lastUsedWorld3D = null;
		World3D currentWorld3D = world3D;		
		
		// repeat while the 3D world gets replaced meanwhile
		while (currentWorld3D != null && currentWorld3D != lastUsedWorld3D) 
		{
			currentWorld3D.addCommand(new RootGroupChange3D(oldPresentable3D, newPresentable3D));
			lastUsedWorld3D = currentWorld3D;
			currentWorld3D = this.world3D; 
		}

		newPresentable3D.refreshNonPublic3D();
		Configuration3D configuration3D = newPresentable3D.getConfiguration3D();
		if(configuration3D != null) 
		{
			configuration3D.requestRefresh();
		}
	}
	
	private static ShapeTopLevelPresentationGroup getActiveObjectPresentation(Presentable presentable)
	{
		if(!(presentable instanceof ActiveObject)) {
			return null;
		}
		Object shape = presentable.getPersistentShape(0);
		if(shape instanceof ShapeTopLevelPresentationGroup) 
		{
			return (ShapeTopLevelPresentationGroup)shape;
		} 
		else 
		{
			return null;
		}
	}

	private List<Inspect.State> inspectStorage = new ArrayList<Inspect.State>();

	public void write(ObjectOutputStream out) throws IOException
	{
		// Two lists are written in this order: the parked states, then the states of the
		// inspectors open now. restore() takes them in the same order as its global and local
		// arguments.
		out.writeObject(inspectStorage);

		Component[] components = this.getComponents();
		List<Inspect.State> storage = new ArrayList<Inspect.State>(components.length);
		for (Component component : components)
		{
			if (component instanceof Inspect)
			{
				Inspect inspect = (Inspect) component;
				storage.add(inspect.saveState());
			}
		}
		out.writeObject(storage);
	}

	@SuppressWarnings("unchecked")
	public void restore(List<?> globalInspectStorage, List<?> localInspectStorage) throws IOException, ClassNotFoundException
	{
		// The global list replaces inspectStorage itself, not a copy, and is cast without any
		// per-element check.
		this.inspectStorage = (List<Inspect.State>) globalInspectStorage;

		Component[] components = this.getComponents();
		for (Component component : components)
		{
			if (component instanceof Inspect)
			{
				this.remove(component);
			}
		}

		String presentableClassName = Utils.getLastTopLevelClass(presentable).getName();
	    List<Inspect.State> restoredStates = new ArrayList<Inspect.State>(localInspectStorage.size()); 		
		for (Object storageElement : localInspectStorage)
		{
			Inspect.State inspectState = (Inspect.State) storageElement;
	        if (inspectState.presentable.equals(presentableClassName)) 
	        {
	            restoredStates.add(inspectState);
	        }
		}
		restoreInspects(restoredStates);
	}

	private final void restoreInspects(final List<Inspect.State> states)
	{
		// Inspectors are Swing components, so they are re-created on the event dispatch thread.
		// Calls from other threads are queued there.
		if (!SwingUtilities.isEventDispatchThread())
		{
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					restoreInspects(states);
				}
			});
			return;
		}
		
		for (Inspect.State state : states)
		{
			Inspect.restore(this, presentable, state);
		}
	}

	/**
	 * Restarts the manager of animation frames if it was stopped.
	 */
	void start()
	{
		// This check is repeated inside the lock so that two concurrent callers cannot both create
		// a replacement thread.
		if (!frameManager.destroyed) return;
		synchronized (frameManagerMutex)
		{
			if (!frameManager.destroyed) return;
			frameManager = new FrameManagerThread(frameManager);
			startFrames();
		}
	}

	void stop()
	{
		if (world3D != null)
		{
			world3D.destroy();
			world3D = null;
			world3DTimeScale = 0;
		}
		
		// The 3D world is destroyed before the frame thread stops. The destroyed flag is set under
		// the mutex and notify wakes the thread out of either wait.
		if (frameManager.destroyed) return;
		synchronized (frameManagerMutex)
		{
			if (frameManager.destroyed) return;
			frameManager.destroyed = true;
			frameManagerMutex.notify();
		}
	}

	@Override
	public void addNotify()
	{
		super.addNotify();

		// In MODE_APPLICATION the panel does not start the execution queues or the frame thread
		// when it is added.
		if (presentation.getMode() == Presentation.MODE_APPLICATION) return;
		
		Experiment experiment = presentation.getExperiment();
		if(experiment != null)
		{		
			experiment.modelExecutionCommandQueue.start();
			experiment.mutexModelActionQueue.start();
		}
		
		this.start();
	}

	@Override
	public void removeNotify()
	{
		try
		{
			// The early return is still inside the try, so super.removeNotify always runs,
			// including in MODE_APPLICATION.
			if (presentation.getMode() == Presentation.MODE_APPLICATION) return;
			this.stop();
			
			Experiment experiment = presentation.getExperiment();
			if(experiment != null)
			{
				experiment.modelExecutionCommandQueue.stop(false);
				experiment.mutexModelActionQueue.stop(false);
			}
		}
		finally
		{
			super.removeNotify();	
		}
	}

	/**
	 * Initiates repaint of model image and immediate update of its presentation.
	 */
	void refresh()
	{
		this.startFrames();
	}
	
	long getFrameNo()
	{
		return frameManager.frameNo;
	}

	Presentation getPresentation()
	{
		return presentation;
	}

	/**
	 * Starts frame painting with all needed preparations
	 */
	private void startFrames()
	{
		synchronized(frameManagerMutex) {
			// A thread that has never been started is started here instead of being notified. A
			// thread that has ended cannot be restarted, so in that case the refresh is dropped.
			Thread.State frameManagerState = frameManager.getState(); 
			if(frameManagerState == Thread.State.NEW) 
			{
				try
				{
					frameManager.start();
				}
				catch (IllegalThreadStateException e)
				{
					// OK
				}
				return;
			}
			else if(frameManagerState == Thread.State.TERMINATED)
			{
				assert false: "Cannot refresh model animation: experiment is closed";
				return;
			}
			// The flag is set under the mutex so that a paint thread that is about to wait sees it
			// and does not block.
			frameManager.needsRefresh = true;
			frameManagerMutex.notify();
		}
	}

	private void paintToBufferedImage()
	{
		Dimension ds = this.getSize();

		// A panel with zero width or height paints nothing.
		if (ds.width <= 0 || ds.height <= 0) return;

		// All three images are recreated only when the panel size changes. The background fill
		// colour is read only then, so a later fill-colour change shows only after a resize.
		if (bufferedImageScreen == null || ds.width != bufferedImageScreen.getWidth()
				|| ds.height != bufferedImageScreen.getHeight())
		{
			bufferedImageScreen = Utils.createBufferedImage(ds.width, ds.height, false);
			bufferedImageDraw = Utils.createBufferedImage(ds.width, ds.height, false);
			backgroundImage = Utils.createBufferedImage(ds.width, ds.height, false);

			Color gc = presentable.getShapeFillColor(0);
			Graphics2D g2 = backgroundImage.createGraphics();
			g2.setColor(gc != null ? gc : UtilitiesColor.WHITE);
			g2.fillRect(0, 0, ds.width, ds.height);
			backgroundImage.flush();
		}

		if (bufferedImageScreen == null || bufferedImageDraw == null) return;

		Graphics2D g = bufferedImageDraw.createGraphics();
		g.drawImage(backgroundImage, null, 0, 0);

		// save transform - required by exception handling
		AffineTransform initTransform = g.getTransform();

		// set anti-aliasing
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, antiAliasing ? RenderingHints.VALUE_ANTIALIAS_ON
				: RenderingHints.VALUE_ANTIALIAS_OFF);

		// apply zoom and panning
		g.scale(zoom, zoom);
		g.translate(offsetX, offsetY);

		// model state is read under the experiment's read mutex
		
		final Experiment experiment = presentation.getExperiment();
		// Controls are marked unconfirmed before drawing. Drawing confirms the ones still present,
		// and addRemoveControlsAction then adds and removes controls to match.
		controlManager.markAllControlsUnconfirmed();
		try
		{
			// Presentation, model drawing and inspector updates all read model state, so they run
			// under the experiment's read mutex.
			synchronized (experiment.getMutexRead_xjal())
			{
				long graphicsPaintTimeStart = System.currentTimeMillis();
				
				// Presentation 
				presentable.drawPresentation(this, g, false);
				PresentationUtils.update3DPresentation(presentable, this, false);
				this.getShapeControlManager().updateConfirmed3DWindows();
				
				// Model 
				presentable.drawModel(this, g, false);
				
				synchronized(frameManagerMutex) {
					// Only drawing time is measured here; the time to paint child components is
					// added in paintChildren.
					frameManager.graphicsPaintTime = System.currentTimeMillis() - graphicsPaintTimeStart;
				}
	
				Component[] components = getComponents();
				for (Component component : components)
				{
					if (component instanceof Inspect)
					{
						((Inspect) component).update();
					}
				}
			}

			// make sure 3D presentables have valid content
			World3D world3D = this.world3D;
			if (world3D != null)
			{
				if (experiment.getEngine() != null)
				{
					// set real time scale coefficient
					float realTimeScale = experiment.getEngine().getRealTimeMode() ? (float)experiment.getEngine()
							.getRealTimeScale() : 1;
					// A time-scale command is sent only when the scale changes. Outside real-time
					// mode the scale is 1.
					if (realTimeScale != world3DTimeScale)
					{
						world3DTimeScale = realTimeScale;
						world3D.addCommand(new TimeScaleChange3D(realTimeScale));
					}
				}

				world3D.commitTransaction();
			}
		}
		catch (Throwable er)
		{
			// reset transform changed by rendering 
			Utils.processThreadDeath(er);
			g.setTransform(initTransform);

			g.setColor(UtilitiesColor.GOLD);
			g.fillRect(0, 0, ds.width, 30);
			g.setColor(UtilitiesColor.BLACK);
			g.setFont(com.xj.anylogic.engine.internal.presentation.UtilitiesDrawing.fontPanelError);
			g.drawString(Messages.Panel_errorDuringPresentationDrawing, 10, 12);
			g.drawString(er.toString(), 10, 26);
			er.printStackTrace();
		}
		
		try {
			// Controls are added and removed on the event dispatch thread before the buffers are
			// swapped, so the swapped frame and its child controls match. The paint thread waits
			// for this to finish.
			SwingUtilities.invokeAndWait(addRemoveControlsAction);
		} catch (InvocationTargetException e) {
			System.err.println(Messages.Panel_errorDuringControlsAddRemove);
			e.getCause().printStackTrace();
		} catch (InterruptedException e) {
		}
		
		// swap buffers
		BufferedImage tempImage = bufferedImageScreen;
		bufferedImageScreen = bufferedImageDraw;
		bufferedImageDraw = tempImage;

		// draw on screen
		repaint();
	}
	
	@Override
	public void paintComponent(Graphics g)
	{
		super.paintComponent(g);
		if(bufferedImageScreen != null) {
			((Graphics2D) g).drawImage(bufferedImageScreen, null, 0, 0);
		}
	}

	@Override
	protected void paintChildren(Graphics g)
	{
		if (disablePaintChildren) return;
		long childrenPaintTimeStart = System.currentTimeMillis();
		super.paintChildren(g);
		synchronized(frameManagerMutex) {
			frameManager.childrenPaintTime = System.currentTimeMillis() - childrenPaintTimeStart;
		}
	}
	
	@Override
	protected void validateTree()
	{
		// While disablePaintChildren is set, only this panel's own layout runs and child trees are
		// not validated.
		if(disablePaintChildren) {
			doLayout();
		} 
		else 
		{
			super.validateTree();
		}
	}
	
	void ensureWorld3D()
	{
		if (this.world3D == null && World3DFactory.isAvailable())
		{
			if (Utils.getOS() == 456 && presentation.getMode() == Presentation.MODE_APPLET)
			{
				presentation.showMessageDialog(Messages.Panel_warning3DInAppletsUnderMacOS);
				presentation.addWarning(Messages.Panel_warning3DInAppletsUnderMacOS);
			}

			this.world3D = World3DFactory.createWorld3D(forceDisableShaders);
			
			ShapeTopLevelPresentationGroup presentable3D = getActiveObjectPresentation(presentable);
			if(presentable3D != null) 
			{
				world3D.addCommand(new RootGroupChange3D(null, presentable3D));
				Configuration3D configuration3D = presentable3D.getConfiguration3D();
				if(configuration3D != null) 
				{
					configuration3D.requestRefresh();
				}
			}
					
			if(world3D.isShadingAvailable())
			{
				presentation.getToolBar().showButtonDisableShaders();				
			}
		}
	}

	World3D getWorld3D()
	{
		return this.world3D;
	}
	
	/**
	 * Permanently disables 3D shaders
	 */
	void disableShaders()
	{
		this.forceDisableShaders = true;
		World3D world3D = getWorld3D();
		if(world3D != null) 
		{
			world3D.addCommand(new DisableShadersCommand3D());
		}
		presentation.getToolBar().refresh(true);
	}
	
	boolean isForceDisableShaders()
	{
		return forceDisableShaders;
	}
	
	/**
	 * Navigates while applying certain rules to the given view area
	 */
	public void navigateTo(ViewArea viewArea)
	{
		if(viewArea.owner instanceof ActiveObject && !(presentation.getExperiment() instanceof ExperimentSimulation)) 
		{
			return;
		}
		
		presentation.setPresentable(viewArea.owner);
		
		int clientAreaWidth = this.getWidth();
		int clientAreaHeight = this.getHeight();
		// Scaling values 1, 5, 6 and 7 start from the view area's own zoom; all others start from
		// the current zoom. Case 5 caps that zoom to both height and width, case 6 to width, and
		// case 7 to height.
		double newZoom = viewArea.scaling != 1 && viewArea.scaling != 5 && viewArea.scaling != 6 && viewArea.scaling != 7
				? zoom : viewArea.zoom;
		
		switch(viewArea.scaling) 
		{
		case 2:
			newZoom = Math.min(clientAreaWidth / viewArea.width, clientAreaHeight / viewArea.height);
			break;				
		case 3:
			newZoom = clientAreaWidth / viewArea.width;
			break;
		case 4: 
			newZoom = clientAreaHeight / viewArea.height;
			break;
		case 5:
			newZoom = Math.min(newZoom, clientAreaHeight / viewArea.height);
			// passes into next case
		case 6:
			newZoom = Math.min(newZoom, clientAreaWidth / viewArea.width);
			break;
		case 7:
			newZoom = Math.min(newZoom, clientAreaHeight / viewArea.height);
			break;
		default:
			break;
		}
		
		// Zoom is clamped to the range 0.25 to 10.
		if(newZoom < 0.25) 
		{
			newZoom = 0.25;
		} 
		else if(newZoom > 10) 
		{
			newZoom = 10;
		}
		
		// Offsets are model-space shifts, with screen = (model + offset) * zoom. Alignment 100
		// centres the area. For example, an 800 px wide panel at zoom 2 adds 200 model units to
		// the x offset.
		double newOffsetX = -viewArea.x;
		double newOffsetY = -viewArea.y;
		
		switch(viewArea.alignTo) 
		{
		case 100:
			// center
			newOffsetX += clientAreaWidth / (newZoom * 2);
			newOffsetY += clientAreaHeight / (newZoom * 2);
			break;
		case 102:
			newOffsetX += clientAreaWidth / newZoom;
			break;
		case 104:
			newOffsetX += clientAreaWidth / newZoom;
			// passes into next case
		case 103:
			newOffsetY += clientAreaHeight / newZoom;
			break;
		default:
			break;
		}
		
		// The panel refreshes and the toolbar updates only if the view actually changed.
		if(newOffsetX != offsetX || newOffsetY != offsetY || newZoom != zoom) 
		{
			offsetX = newOffsetX;
			offsetY = newOffsetY;
			zoom = newZoom;
			refresh();
			
			// update toolbar to reflect the new view
			presentation.getToolBar().refresh(true);
		}
	}
	
	@Override
	public void remove(Component comp)
	{
		// Focus is read before removal because the component no longer owns focus afterwards. The
		// panel takes focus back so keyboard shortcuts keep working.
		boolean isFocusOwner = comp.isFocusOwner();
		super.remove(comp);
		if (isFocusOwner)
		{
			requestFocus();
		}
	}

	@Override
	public void remove(int index)
	{
		boolean isFocusOwner = getComponent(index).isFocusOwner();
		super.remove(index);
		if (isFocusOwner)
		{
			requestFocus();
		}
	}

	// *********************************
	// ** ComponentListener interface **
	// *********************************
	public void componentResized(ComponentEvent e)
	{
		refresh();
	}

	public void componentMoved(ComponentEvent e)
	{
	}

	public void componentHidden(ComponentEvent e)
	{
	}

	public void componentShown(ComponentEvent e)
	{
	}

	// ************************************
	// ** MouseWheelListener interface **
	// ************************************
	public void mouseWheelMoved(final MouseWheelEvent e)
	{
		if (!Utils.isPanelZoomEvent(e)) return;
		int rotation = e.getWheelRotation();
		// Positive rotation zooms out and negative zooms in, by the number of wheel notches.
		if (rotation > 0) presentation.changeZoom(rotation, false);
		else presentation.changeZoom(-rotation, true);
	}

	// *********************************
	// ** MouseListener interface **
	// *********************************
	public void mousePressed(final MouseEvent e)
	{
		// The popup from a press is delayed by 300 ms so that a drag can cancel it. A drag clears
		// showPopupOnMousePressed, and the timer then does nothing.
		if (Utils.checkPopupOnMousePress && e.isPopupTrigger())
		{
			Timer t = new Timer(300, new ActionListener()
			{
				public void actionPerformed(ActionEvent event)
				{
					if (showPopupOnMousePressed != null)
					{
						showPopupMenu(e);
						showPopupOnMousePressed = null;
					}
				}
			});
			t.setRepeats(false);

			showPopupOnMousePressed = t;
			t.start();
		}

		// Point is compared by reference, not by value.
		if (lastMousePoint == e.getPoint())
		{
			return;
		}
		lastMousePoint = e.getPoint();
	}

	public void mouseClicked(final MouseEvent e)
	{
		requestFocus();
		// This is the same screen-to-model mapping as xFromScreen, kept in double precision.
		double x = (e.getX() / zoom) - offsetX;
		double y = (e.getY() / zoom) - offsetY;
		presentation.onClick(x, y, e.getClickCount());
	}

	public void mouseReleased(MouseEvent e)
	{
		// Releasing after a pan restores the cursor and shows no popup. It also drops any pending
		// extra popup items.
		if (getCursor().getType() == Cursor.MOVE_CURSOR)
		{
			setCursor(Presentation.cursorDefault);
			additionalPopupItems = null;
		}
		else if (e.isPopupTrigger())
		{
			showPopupMenu(e);
		}
	}
	
	/**
	 * Sets additional items that are prepended to the popup menu shown on the next
	 * popup trigger on the model canvas.
	 * 
	 * @param values items prepended to the default menu
	 */
	public void setPopupMenu_xjal(JMenuItem... values)
	{
		additionalPopupItems = values;
	}
	
	private void showPopupMenu(MouseEvent e)
	{
		Experiment experiment = presentation.getExperiment();
		boolean enableRun = experiment.isCommandEnabled(Experiment.RUN);
		boolean enablePause = experiment.isCommandEnabled(Experiment.PAUSE);

		itemRunPause.setEnabled(enableRun || enablePause);

		// Run is shown unless only Pause is enabled.
		boolean showRun = enableRun || !enablePause;
		itemRunPause.setText(showRun ? Messages.Panel_run : Messages.Panel_pause);
		itemRunPause.setIcon(showRun ? presentation.icons.Run : presentation.icons.Pause);
		itemRunPause.setActionCommand(showRun ? "Run" : "Pause");

		itemStop.setEnabled(experiment.isCommandEnabled(Experiment.STOP));
		itemVirtual.setSelected(!experiment.getEngine().getRealTimeMode());
		itemLevelUp.setEnabled(presentable instanceof ActiveObject);
		itemFullSceen.setEnabled(presentation.getFrame() != null && presentation.getFrame().isResizable());
		itemFullSceen.setSelected(presentation.isFullScreen());
		
		JMenuItem[] additionalPopupItems = this.additionalPopupItems; 
		// The extra items are used for one popup only and then cleared.
		this.additionalPopupItems = null;
		if(additionalPopupItems != null && additionalPopupItems.length > 0) {
			
			final int popupSize = popupMenu.getComponentCount();
			int i = 0;
			for(JMenuItem menuItem : additionalPopupItems) {
				popupMenu.add(menuItem, i++);
			}
			popupMenu.add(new JPopupMenu.Separator(), i++);			
			
			popupMenu.addPopupMenuListener(new PopupMenuListener()
			{			
				public void popupMenuWillBecomeVisible(PopupMenuEvent e) {}
				
				public void popupMenuWillBecomeInvisible(PopupMenuEvent event)
				{
					popupMenu.removePopupMenuListener(this);
					// When the popup closes, items are removed from the front as many times as
					// were prepended, so the default menu is left as it was. The listener also
					// removes itself, so listeners do not pile up.
					for(int i = popupMenu.getComponentCount() - 1; i >= popupSize; i--) {
						popupMenu.remove(0);
					}
				}
				
				public void popupMenuCanceled(PopupMenuEvent e) {}
			});
		}
		
		popupMenu.show((Component) e.getSource(), e.getX(), e.getY());
	}

	public void mouseEntered(MouseEvent e)
	{
	}

	public void mouseExited(MouseEvent e)
	{
	}

	public void mouseDragged(MouseEvent e)
	{
		if(lastMousePoint == e.getPoint()) {
			return;
		}
	
		if(Utils.checkPopupOnMousePress)
		{
			Timer t = this.showPopupOnMousePressed;
			if (t != null)
			{
				showPopupOnMousePressed = null;
				t.stop();
			}
	
			if (popupMenu.isVisible())
			{
				popupMenu.setVisible(false);
			}
			
			additionalPopupItems = null;
		}
	
		// Panning needs a previous point. The drag in pixels is divided by zoom to give a change
		// in model units.
		if(lastMousePoint != null && Utils.isPanelPanningEvent(e)) 
		{
	        if (!panningEnabled) {
	            return;
	        }
	        if(getCursor().getType() != Cursor.MOVE_CURSOR) {    
	        	setCursor(Presentation.cursorMove);
	        }
	        
	        // At zoom 2, a 10 px drag moves the offset by 5.
	        setOffsets(fixRoundingError(offsetX + (e.getX() - lastMousePoint.getX()) / zoom),
					   fixRoundingError(offsetY + (e.getY() - lastMousePoint.getY()) / zoom));
		}
	
		lastMousePoint = e.getPoint();
	}

	public void mouseMoved(MouseEvent e)
	{
	}

	/**
	 * The thread manages periodic update of model image
	 */
	private class FrameManagerThread extends Thread {
		
		private boolean stop = false;
		boolean adaptive;
		double fps;
		double balance;

		private long framePaintStartTime;
		private long[] framePaintTimes;
		private long frameNo;
		private boolean needsRefresh;
		volatile boolean destroyed;
		
		// Profiling data
		long graphicsPaintTime;
		long childrenPaintTime;

		/**
		 * Adaptive scheduling is on by default unless the presentation mode is 0 in debug mode,
		 * the same rule setFrameManagementAdaptive applies.
		 */
		FrameManagerThread() {
			super();
			this.adaptive = (Panel.this.presentation != null && Panel.this.presentation.getMode() != Presentation.MODE_APPLICATION) || 
							!Utils.isDebugMode();
			this.fps = 20.0;
			this.balance = 2.0;
			this.framePaintStartTime = 0;
			// framePaintTimes holds the 50 most recent measured frame paint times in milliseconds.
			this.framePaintTimes = new long[50]; // ring buffer of recent frame painting times
			this.frameNo = 0;
			this.needsRefresh = false;
			this.destroyed = false;
			graphicsPaintTime = 0;
			childrenPaintTime = 0;
			
			setName(Messages.Panel_frameManagerThreadName);
			setDaemon(true);		
		}

		/**
		 * Constructs a thread continuing the state of the previous thread.
		 */
		FrameManagerThread(FrameManagerThread oldThread) {
			// The copy keeps the settings, frame count and timing history, so adaptive timing
			// carries on without a new 10-frame warm-up.
			this();
			this.adaptive = oldThread.adaptive;
			this.fps = oldThread.fps;
			this.balance = oldThread.balance;
			this.framePaintStartTime = oldThread.framePaintStartTime;
			System.arraycopy(oldThread.framePaintTimes, 0, framePaintTimes, 0, framePaintTimes.length);
			this.frameNo = oldThread.frameNo;
			graphicsPaintTime = oldThread.graphicsPaintTime;
			childrenPaintTime = oldThread.childrenPaintTime;
		}

		public void run()
		{
			// Each pass reads the experiment state, paints one frame, then waits. When the state
			// is neither RUNNING nor PLEASE_WAIT the loop paints once more and then blocks until
			// refresh() or stop() calls notify; destroyed ends the loop in either branch.
			do
			{
				int state = presentation.getExperiment().getState();

				if (state != Experiment.RUNNING && state != Experiment.PLEASE_WAIT)
					this.stop = true;

				framePaintStartTime = System.currentTimeMillis();

				Panel.this.paintToBufferedImage();
				
				// notify the presentation that a frame was painted
				presentation.onFramePainted(stop);

				frameNo++;
				
				long paintTime = graphicsPaintTime + childrenPaintTime;
				// The first 10 frames are left out of the timing ring. Frame 10 goes to slot 0 and
				// frame 59 to slot 49, and from frame 60 on the oldest slot is overwritten.
				if (frameNo >= 10)
					framePaintTimes[(int) ((frameNo - 10) % framePaintTimes.length)] = paintTime; 
				
				long time = 20; // painting time used until enough frames are measured
				
				if (frameNo >= 10)
				{
					long totalTime = 0;
					// Only the slots filled so far are averaged. At frameNo 12 that is 3 slots;
					// from frame 59 on it is all 50.
					long count = Math.min(framePaintTimes.length, frameNo - 9);
					for (int i = 0; i < count; i++)
					{
						totalTime += framePaintTimes[i];
					}

					time = totalTime / count;
				}

				long sleepTime;
				if(adaptive) {
					// The adaptive period is the average paint time times (1 + balance), counted
					// from the start of the frame, with at least 15 ms of sleep. For example, a 10
					// ms average with balance 2 gives a 30 ms period, so after a 12 ms frame the
					// thread sleeps 18 ms.
					sleepTime = Math.max(15, framePaintStartTime + (long)(time * (1.0 + balance)) - System.currentTimeMillis());
				}
				else {
					// The fixed-rate period is 1000 / fps ms; at 20 fps that is 50 ms. A frame
					// that took longer than that gives a sleepTime of zero or less, and the next
					// frame starts at once.
					sleepTime = framePaintStartTime + (long)(1000.0 / fps) - System.currentTimeMillis();
				}
				
				if (stop)
				{
					try
					{
						synchronized (frameManagerMutex)
						{
							// needsRefresh is checked under the mutex before waiting, so a refresh
							// requested while the frame was painting is not lost.
							if (!needsRefresh && !destroyed)
							{
								frameManagerMutex.wait(); // wait for refresh
							}
							if(destroyed) {
								break;
							}
							needsRefresh = false;
						}
					}
					catch (InterruptedException ex)
					{
						// ok
					}
					// After a refresh or an interrupt the loop paints again, and the next pass
					// decides from the experiment state whether to stop again.
					stop = false;
				}
				else
				{
					if (sleepTime > 0)
					{
						try
						{
							synchronized (frameManagerMutex)
							{
								if (!needsRefresh && !destroyed)
								{
									frameManagerMutex.wait(sleepTime);
								}
								if (destroyed) {
									break;
		 						}
								// no extra refresh needed
								needsRefresh = false;
							}
						}
						catch (InterruptedException ex)
						{
							// ok
						}
					}
					else
					{
						// painting is behind schedule
						if(destroyed)
							break;
					}
				}
			} while (true);
		}
	}

	private class ZoomInAction extends AbstractAction
	{
		private static final long serialVersionUID = -1854629596770076842L;

		public void actionPerformed(ActionEvent e)
		{
			presentation.changeZoom(1, true);
		}
	}

	private class ZoomOutAction extends AbstractAction
	{
		private static final long serialVersionUID = -3220567312979375607L;

		public void actionPerformed(ActionEvent e)
		{
			presentation.changeZoom(1, false);
		}
	}

	private class HomeAction extends AbstractAction
	{
		private static final long serialVersionUID = 4718108446209708184L;

		public void actionPerformed(ActionEvent e)
		{
			presentation.goHome();
		}
	}

	private class EscFullScreenAction extends AbstractAction
	{
		private static final long serialVersionUID = -3460872035945797472L;

		public void actionPerformed(ActionEvent e)
		{
			presentation.setFullScreen(false);
		}
	}
}
