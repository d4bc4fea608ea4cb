package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.Presentable;
import com.xj.anylogic.engine.internal.Messages;
import com.xj.anylogic.engine.internal.Utils;
import com.xj.anylogic.engine.internal.presentation.Accessor3D_xjal;
import com.xj.anylogic.engine.internal.presentation.al3d.CameraChange3D;
import com.xj.anylogic.engine.internal.presentation.al3d.Matrix4;
import com.xj.anylogic.engine.internal.presentation.al3d.Window3D;
import com.xj.anylogic.engine.internal.presentation.al3d.WindowAction3D;
import com.xj.anylogic.engine.internal.presentation.al3d.WindowNavigationModeChange3D;
import com.xj.anylogic.engine.internal.presentation.al3d.World3D;
import com.xj.anylogic.engine.internal.presentation.al3d.World3DFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * The <b>3D window</b> shape on the presentation. Displays content of the 3D scene.
 * It can be a fit window for this scene, or it can have other position and orientation.
 * In the latter case, the window acts somewhat like a security camera,
 * showing a part of the 3D scene.
 * It's the responsibility of the model author, to keep scene elements in the required part
 * of the scene, if the window does not cover a whole 3D scene.
 *
 */
public class ShapeWindow3D extends ShapeControl implements Accessor3D_xjal {
	private static final long serialVersionUID = 5155198611064814913L; 

	/**
	 * Flag to initialize 3D mouse navigation to disable camera control
	 */
	public static final int NAVIGATION_NONE = 0;
	/**
	 * Flag to initialize 3D mouse navigation with camera control without limits
	 */
	public static final int NAVIGATION_FULL = 1;
	/**
	 * Flag to initialize 3D mouse navigation to disable Z-axis camera control to prevent zooming under 0
	 */
	public static final int NAVIGATION_LIMITED_TO_Z_ABOVE_ZERO = 2;
	/**
	 * Flag to initialize 3D mouse navigation with rotation-only mode
	 */
	public static final int NAVIGATION_ROTATION_ONLY = 3;
	
	
	private final Camera3D camera = new Camera3D();
	private Camera3D lockedCamera; // if not null, = locked camera to use
	private boolean cameraChanged = false;
	
	private long transitionTimeout = 0;

	private transient JPanel windowPanel;
	private transient Window3D window3D;
	private transient Matrix4 cameraCalculationMatrixForFrameThread;
	
	private int navigationMode;
	private boolean navigationModeChanged;
	
	public ShapeWindow3D(Presentable presentable, boolean present, int x, int y, int w, int h, int navigationMode) {
		super(presentable, present, x, y, w, h);
		initializeTransientFields();
		navigationModeChanged = false;
		checkNavigationMode(navigationMode);
		this.navigationMode = navigationMode;
	}
	
	/**
	 * Not applicable to this control. Calling this method has no effect.
	 */
	@Override
	public final void action() {
		// can do nothing
	}


	@Override
	public JComponent getJComponent() {
		return windowPanel;
	}
	
	/**
	 * Not applicable to this control. Calling this method has no effect.
	 */
	@Override
	public final void setValueToDefault() {
		// nothing to do
	}
	
	void update3D() {
		if (isDrawNeeded(false))
			postCommands();
	}
	
	/**
	 * Sets navigation mode to the Window3D
	 * @param mode Navigation mode to be set. Should be one of 4 constants: 
	 * {@link #NAVIGATION_NONE}, {@link #NAVIGATION_FULL}, {@link #NAVIGATION_LIMITED_TO_Z_ABOVE_ZERO}, {@link #NAVIGATION_ROTATION_ONLY}.
	 */
	public void setNavigationMode(int mode) {
		checkNavigationMode(mode);
		// While a camera is locked, every mode other than rotation-only is forced to
		// NAVIGATION_NONE.
		if (lockedCamera != null && mode != NAVIGATION_ROTATION_ONLY)
			mode = NAVIGATION_NONE;
		
		if (mode == navigationMode)
			return;
		navigationMode = mode;
		checkCameraWithNavigationMode();
		navigationModeChanged = true;
	}
	
	private void checkNavigationMode(int mode) {
		if (mode != NAVIGATION_NONE && mode != NAVIGATION_FULL && mode != NAVIGATION_LIMITED_TO_Z_ABOVE_ZERO && mode != NAVIGATION_ROTATION_ONLY)
			throw Utils.dropLastFromStack(new IllegalArgumentException(Messages.ShapeWindow3D_errorInvalidNavigationMode));
	}

	/**
	 * Sets camera to render the 3D animation from
	 * @param camera Camera descriptor
	 */
	public void setCamera(Camera3D camera) {
		setCamera(camera, false);
	}

	/**
	 * Sets camera to render the 3D animation from
	 * @param camera Camera descriptor
	 * @param locked Disables mouse navigation for this window
	 */
	public void setCamera(Camera3D camera, boolean locked) {
		setCamera(camera, locked, 0);
	}
	
	/**
	 * Sets camera to render the 3D animation from
	 * @param camera Camera descriptor
	 * @param locked Disables mouse navigation for this window
	 * @param transitionTimeout Smart transition timeout value to use from the current camera position to this one (in case the camera position is set, but not locked)
	 */
	public void setCamera(Camera3D camera, boolean locked, long transitionTimeout) {
		// Negative timeouts are clamped to 0; createCameraChange3D later sets the field to -1 once
		// the timeout has been used.
		this.transitionTimeout = Math.max(0, transitionTimeout);
		if (locked) {
			lockedCamera = camera;
			if (navigationMode != NAVIGATION_ROTATION_ONLY) {
				setNavigationMode(NAVIGATION_NONE);
			}
		} else {
			lockedCamera = null;
			// An unlocked camera is copied into the field camera, so later changes to the passed
			// descriptor do not affect this window.
			setCameraNoFire(camera, null);
			checkCameraWithNavigationMode();
			cameraChanged  = true;
		}
	}
	
	private void checkCameraWithNavigationMode() {
		// In Z-above-zero mode a camera below the ground is mirrored upward, e.g. z = -50 becomes
		// 50, and a negative X rotation is negated as well.
		if (navigationMode == NAVIGATION_LIMITED_TO_Z_ABOVE_ZERO && lockedCamera == null && camera.z < 0) {
			camera.z = -camera.z;
			if (camera.rotationX < 0) {
				camera.rotationX = -camera.rotationX;
			}
			cameraChanged = true;
		}		
	}

	/**
	 * Creates camera descriptor associated with the camera of the current window
	 * @return A camera descriptor
	 */
	public Camera3D createCamera() {
		// When a 3D window exists, its live camera reflects mouse navigation; otherwise a copy of
		// the stored camera is returned.
		return window3D != null ? window3D.getCurrentCamera() : new Camera3D(camera); 
	}
	
	private boolean setCameraNoFire(Camera3D camera, Matrix4 resultingMatrix) {
		return camera.getOutputValues(this.camera, resultingMatrix);
	}
	
	private void postCommands() {
		World3D world3D = presentable.getPresentation().getPanel().getWorld3D();
		if (world3D == null)
			return;
		if (navigationModeChanged) {
			navigationModeChanged = false;
			world3D.addCommand(createNavigationModeChange3D());
		}
		if (lockedCamera != null) {
			// A locked camera is recomputed every frame and a change command is queued only when
			// the computation reports that a change occurred.
			if (setCameraNoFire(lockedCamera, cameraCalculationMatrixForFrameThread))
				world3D.addCommand(createCameraChange3D());
		} else if (cameraChanged) {
			cameraChanged = false;
			world3D.addCommand(createCameraChange3D());			
		}
	}
	
	private CameraChange3D createCameraChange3D() {
		long currentTimeout = transitionTimeout;
		// The transition timeout applies to a single camera change; later commands carry -1 unless
		// setCamera sets a new one.
		transitionTimeout = -1;
		return new CameraChange3D(this, (float)camera.x, (float)camera.y, (float)camera.z, camera.rotationX, camera.rotationZ, currentTimeout);
	}
	
	private WindowNavigationModeChange3D createNavigationModeChange3D() {
		return new WindowNavigationModeChange3D(this, navigationMode);
	}
	
	////////////////////////////////////////////////////////////////////
	/*
	 * xjal methods
	 */
	@Override
	public Element3D_xjal get3DElement_xjal() {
		return window3D;
	}

	private void updatePanel() {
		if (window3D != null) {
			if (windowPanel.getComponentCount() > 0)
				windowPanel.removeAll();
			windowPanel.add(window3D.getPanel());
			presentable.getPresentation().getPanel().add(getJComponent());
		} else {
			presentable.getPresentation().getPanel().remove(getJComponent());
			windowPanel.removeAll();
		}		
	}
	
	@Override
	public void set3DElement_xjal(Element3D_xjal element3D) {
		if (element3D == window3D)
			return;
		if (window3D != null) {
 			// On removal, an unlocked window keeps the camera the user navigated to, so it can be
 			// restored when the window is created again.
 			if (element3D == null && lockedCamera == null)
				setCameraNoFire(window3D.getCurrentCamera(), null);
			window3D.onBeforeRemoved();
		}
		window3D = (Window3D)element3D;
		// Swing components are changed only on the event dispatch thread; from other threads the
		// update is run with invokeAndWait, which blocks until it is done.
		if (SwingUtilities.isEventDispatchThread())
			updatePanel();
		else
			try {
				SwingUtilities.invokeAndWait(new Runnable() {
					@Override
					public void run() {
						updatePanel();
					}
				});
			} catch (Exception e) {}

		if (window3D != null)
			window3D.onAdded();
	}

	@Override
	void setAdded(boolean added) {
		if (added == isAdded())
			return;
		Panel panel = presentable.getPresentation().getPanel();
		if (!added)
			panel.remove(getJComponent());
		if (added) {
			if (window3D == null) {
				World3D world3D = panel.getWorld3D();
				if (world3D != null) {
					// Adding when a 3D world exists is handled by the world, which receives the
					// initial camera and navigation mode; super.setAdded is called only when no
					// world is present.
					world3D.processWindow3D(this, WindowAction3D.Type.CREATE, createCameraChange3D());
					world3D.addCommand(createNavigationModeChange3D());
				} else {
					super.setAdded(added);
				}
			} else {
				super.setAdded(added);			
			}
 		} else {
 			if (window3D != null) {
 				World3D world3D = panel.getWorld3D();
 				if (world3D != null) {
 					world3D.processWindow3D(this, WindowAction3D.Type.DESTROY, null);
 				} else {
 					super.setAdded(added);
 				}
 			} else {
 				super.setAdded(added);
 			}
 		}  			
	}
	
	@Override
	void executeAction() {
		throw new UnsupportedOperationException();
	}

	private final class WindowPanel extends JPanel {
		private static final long serialVersionUID = -7465988291803090408L;

		private WindowPanel() {
			super(new BorderLayout());
			setBackground(Color.black);
		}

		@Override
		protected void paintComponent(Graphics g) {
			super.paintComponent(g);
			int lineHeight = g.getFontMetrics().getHeight() + 2;
			g.setColor(Color.gray); 
			g.drawString(Messages.ShapeWindow3D_3DWindow_grayPanelText, 2, lineHeight); 
			if (!World3DFactory.isAvailable()) {
				g.setColor(Color.orange);
				g.drawString(Messages.World3DFactory_errorNo3DJars, 2, 2 * lineHeight); 
			}
		}
		
		@Override
		public void setBounds(int x, int y, int width, int height) {
			// Resize notifications go to the 3D world only when the size actually changes, not on
			// pure moves.
			boolean widthChanged = width != getWidth();
			boolean heightChanged = height != getHeight();
			super.setBounds(x, y, width, height);
			if (widthChanged || heightChanged) {
				World3D world3D = presentable.getPresentation().getPanel().getWorld3D();
				if (world3D != null)
					world3D.processWindow3D(ShapeWindow3D.this, WindowAction3D.Type.RESIZE, null);
			}
		}
	}
	
	private void initializeTransientFields() {
		this.windowPanel = new WindowPanel();
		this.cameraCalculationMatrixForFrameThread = new Matrix4(true);
	}
	
	private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		ois.defaultReadObject();
		initializeTransientFields();
	}
	
	private void writeObject(ObjectOutputStream oos) throws IOException {
		// Before serialization the live window camera is copied into the serialized camera field,
		// so a restored window reopens at the same view.
		Camera3D tempFixCamera = createCamera();
		setCameraNoFire(tempFixCamera, null); // store the current camera of the 3D window
		oos.defaultWriteObject();
	}
}
