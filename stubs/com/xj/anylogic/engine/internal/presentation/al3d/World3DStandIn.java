package com.xj.anylogic.engine.internal.presentation.al3d;

import com.xj.anylogic.engine.presentation.Camera3D;
import com.xj.anylogic.engine.presentation.Element3D_xjal;
import com.xj.anylogic.engine.presentation.ShapeWindow3D;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

/**
 * Stand-in for the 3D renderer, which is not part of the runtime: a World3D (and its
 * World3DFactory, {@link #FACTORY}) that accepts every command of the model window and executes it
 * without drawing anything. Commands are queued and executed when the transaction is committed:
 * a creation gives the shape its 3D element and runs its initial commands, a removal drops the
 * element, and a 3D window gets a blank window element that keeps its camera.
 */
public class World3DStandIn extends World3D {

	/**
	 * The factory to register with {@link World3DFactory#setup(World3DFactory)}.
	 */
	public static final World3DFactory FACTORY = new World3DFactory() {
		@Override
		public World3D createNewInstance(boolean useLightEngine) {
			return new World3DStandIn();
		}
	};

	/** The handle of a shape or 3D object in this world */
	private static class Element extends Element3D_xjal {
	}

	/** A 3D window: a blank panel that keeps its camera */
	private static class Window extends Window3D {
		private final JPanel panel = new JPanel();
		private final Camera3D camera = new Camera3D();

		void setCamera(CameraChange3D change) {
			camera.x = change.x;
			camera.y = change.y;
			camera.z = change.z;
			camera.rotationX = change.rotationX;
			camera.rotationZ = change.rotationZ;
		}

		@Override
		public Component getPanel() {
			return panel;
		}

		@Override
		public void onAdded() {
		}

		@Override
		public void onBeforeRemoved() {
		}

		@Override
		public Camera3D getCurrentCamera() {
			return new Camera3D(camera);
		}
	}

	private final List<Command3D> transaction = new ArrayList<Command3D>();

	@Override
	public synchronized void addCommand(Command3D command) {
		transaction.add(command);
	}

	@Override
	public void commitTransaction() {
		List<Command3D> commands;
		synchronized (this) {
			commands = new ArrayList<Command3D>(transaction);
			transaction.clear();
		}
		onBeforeUpdate();
		for (Command3D command : commands) {
			command.updateWorld(this);
		}
		onAfterUpdate();
	}

	@Override
	public synchronized void destroy() {
		transaction.clear();
	}

	@Override
	public boolean isShadingAvailable() {
		return false;
	}

	@Override
	public void processWindow3D(ShapeWindow3D window, WindowAction3D.Type type, CameraChange3D camera) {
		switch (type) {
		case CREATE:
			Window element = new Window();
			if (camera != null) {
				element.setCamera(camera);
			}
			window.set3DElement_xjal(element);
			break;
		case DESTROY:
			window.set3DElement_xjal(null);
			break;
		default:
			break;
		}
	}

	@Override
	protected void execute(Creation3D command) {
		command.getShape().set3DElement_xjal(new Element());
		for (Command3D init : command.initialization) {
			if (init != null) {
				init.updateWorld(this);
			}
		}
	}

	@Override
	protected void execute(Removal3D command) {
		command.getShape().set3DElement_xjal(null);
	}

	@Override
	protected void execute(CameraChange3D command) {
		Element3D_xjal element = command.getShape().get3DElement_xjal();
		if (element instanceof Window) {
			((Window) element).setCamera(command);
		}
	}

	@Override
	protected void execute(GridChangeCommand3D command) {
	}

	@Override
	protected void execute(DisableShadersCommand3D command) {
	}

	@Override
	protected void execute(BackgroundChangeCommand3D command) {
	}

	@Override
	protected void execute(TimeScaleChange3D command) {
	}

	@Override
	protected void execute(Transform3D command) {
	}

	@Override
	protected void execute(VerticalRotation3D command) {
	}

	@Override
	protected void execute(GroupChange3D command) {
	}

	@Override
	protected void execute(RootGroupChange3D command) {
	}

	@Override
	protected void execute(PhantomReferenceCommand3D command) {
	}

	@Override
	protected void execute(VisibilityChange3D command) {
	}

	@Override
	protected void execute(WindowAction3D command) {
	}

	@Override
	protected void execute(WindowNavigationModeChange3D command) {
	}

	@Override
	protected void execute(AppearanceChange3D command) {
	}

	@Override
	protected void execute(MultiplePointsChanges3D command) {
	}

	@Override
	protected void execute(RectangleChange3D command) {
	}

	@Override
	protected void execute(OvalChange3D command) {
	}

	@Override
	protected void execute(ArcChange3D command) {
	}

	@Override
	protected void execute(LightChange3D command) {
	}

	@Override
	protected void execute(LightOnOff3D command) {
	}

	@Override
	protected void execute(TextChange3D command) {
	}

	@Override
	protected void execute(FontChange3D command) {
	}

	@Override
	protected void execute(ImageSizeChange3D command) {
	}

	@Override
	protected void execute(ImageChange3D command) {
	}

	@Override
	protected void execute(LineChange3D command) {
	}
}
