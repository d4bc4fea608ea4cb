package com.xj.anylogic.engine.presentation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.xj.anylogic.engine.ActiveObject;
import com.xj.anylogic.engine.Engine;
import com.xj.anylogic.engine.Experiment;
import com.xj.anylogic.engine.ExperimentSimulation;
import com.xj.anylogic.engine.internal.Messages;

import java.awt.Color;
import java.awt.Container;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/**
 * The model window's parts, for a model whose presentation uses them. The window is built in
 * {@link Presentation#MODE_COMPONENT} inside a panel of the test, as a model embedding its
 * window does, from the experiment's {@code setup}.
 */
class WindowJobsTest {

	static final Color RED = new Color(220, 0, 0), BLUE = new Color(0, 0, 220);

	/** A root whose presentation comes through the generated accessors: shapes and controls */
	public static class Scene extends ActiveObject {
		private static final long serialVersionUID = 1L;
		static final int RECTANGLE = 1, TEXT = 2, BUTTON = 3, CHECK_BOX = 4, RADIO = 5, SLIDER = 6, TEXT_FIELD = 7;
		final List<String> actions = new ArrayList<String>();
		public final com.xj.anylogic.engine.ActiveObjectArrayList<Member> members = new com.xj.anylogic.engine.ActiveObjectArrayList<Member>();
		int changes;

		@Override
		public List<Object> getEmbeddedObjects() {
			return List.of(members);
		}

		@Override
		public String getNameOf(com.xj.anylogic.engine.ActiveObjectCollection<?> collection) {
			return "members";
		}

		public Scene(Engine engine) {
			super(engine, null, null);
		}

		@Override
		public int getShapeType(int i) {
			switch (i) {
			case RECTANGLE: return SHAPE_RECTANGLE;
			case TEXT: return SHAPE_TEXT;
			case BUTTON: return SHAPE_BUTTON;
			case CHECK_BOX: return SHAPE_CHECKBOX;
			case RADIO: return SHAPE_RADIOBUTTONS;
			case SLIDER: return SHAPE_SLIDER;
			case TEXT_FIELD: return SHAPE_TEXTFIELD;
			default: return SHAPE_GROUP;
			}
		}

		@Override
		public int[] getShapeGroupContent(int i) {
			return i == 0 ? new int[] { RECTANGLE, TEXT, BUTTON, CHECK_BOX, RADIO, SLIDER, TEXT_FIELD } : new int[0];
		}

		@Override
		public double getShapeX(int i, int j) {
			return i == 0 ? 0 : i == RECTANGLE || i == TEXT ? 20 : 300;
		}

		@Override
		public double getShapeY(int i, int j) {
			return i == TEXT ? 150 : i == RECTANGLE ? 20 : 30 * i;
		}

		@Override
		public double getShapeWidth(int i, int j) {
			return i == RECTANGLE ? 100 : 150;
		}

		@Override
		public double getShapeHeight(int i, int j) {
			return i == RECTANGLE ? 60 : 25;
		}

		@Override
		public Color getShapeFillColor(int i, int j) {
			return i == RECTANGLE ? RED : i == TEXT ? BLUE : i == 0 ? Color.WHITE : null;
		}

		@Override
		public Object getShapeText(int i, int j) {
			return "Scene";
		}

		@Override
		public String[] getShapeControlTexts(int i, int j) {
			return i == RADIO ? new String[] { "a", "b", "c" } : new String[] { i == BUTTON ? "Press" : "Check" };
		}

		@Override
		public int getShapeControlDefaultValueInt(int i, int j) {
			return i == RADIO ? 2 : 0;
		}

		@Override
		public double getShapeControlMinimum(int i, int j) {
			return 0;
		}

		@Override
		public double getShapeControlMaximum(int i, int j) {
			return 10;
		}

		@Override
		public double getShapeControlDefaultValueDouble(int i, int j) {
			return 5;
		}

		@Override
		public int getShapeControlValueType(int i, int j) {
			return i == TEXT_FIELD ? ShapeControl.TYPE_STRING : ShapeControl.TYPE_DOUBLE;
		}

		@Override
		public void executeShapeControlAction(int i, int j) {
			actions.add(i + ": pressed");
		}

		@Override
		public void executeShapeControlAction(int i, int j, boolean v) {
			actions.add(i + ": " + v);
		}

		@Override
		public void executeShapeControlAction(int i, int j, int v) {
			actions.add(i + ": " + v);
		}

		@Override
		public void executeShapeControlAction(int i, int j, double v) {
			actions.add(i + ": " + v);
		}

		@Override
		public void executeShapeControlAction(int i, int j, String v) {
			actions.add(i + ": " + v);
		}

		@Override
		public void onChange() {
			changes++;
		}
	}

	/** A replicated member of the scene, with an empty presentation */
	public static class Member extends ActiveObject {
		private static final long serialVersionUID = 1L;

		public Member(Engine engine, Scene owner) {
			super(engine, owner, owner.members);
		}

		@Override
		public int getShapeType(int i) {
			return SHAPE_GROUP;
		}
	}

	/** The experiment: its own presentation is a persistent group; setup opens its window in a panel */
	public static class Window extends ExperimentSimulation<Scene> {
		private static final long serialVersionUID = 1L;
		final ShapeGroup presentation = new ShapeGroup(this, true, 0, 0, 0,
				new ShapeOval(true, 100, 100, 0, Color.BLACK, BLUE, 40, 30, 1, LINE_STYLE_SOLID),
				new ShapeLine(true, 10, 200, RED, 300, 0, 4, LINE_STYLE_SOLID));
		final ShapeGroup icon = new ShapeGroup(this);
		final JPanel container = new JPanel();
		Presentation window;

		@Override
		public Object getPersistentShape(int i) {
			return i == 0 ? presentation : i == -1 ? icon : null;
		}

		@Override
		public Scene createRoot(Engine engine) {
			return new Scene(engine);
		}

		@Override
		public int getViewAreas(java.util.Map<String, ViewArea> nameToArea) {
			if (nameToArea != null)
				nameToArea.put("south", new ViewArea(this, "South", 0, 600, ViewArea.TOP_LEFT));
			return 1;
		}

		@Override
		public void setupRootParameters(Scene root, boolean loadedFromSnapshot) {
		}

		@Override
		public void setupEngine(Engine engine) {
			engine.setStopTime(100);
		}

		@Override
		public void setup(Container presentationContainer) {
			window = new Presentation(this, Presentation.MODE_COMPONENT, presentationContainer);
			window.start();
		}

		/** Opens the window, and creates and starts the model as the start of a run does behind its check */
		Window open(boolean withModel) throws Exception {
			container.setSize(800, 500);
			setup(container);
			if (withModel)
				getEngine().start(createRoot(getEngine()));
			SwingUtilities.invokeAndWait(() -> window.getPanel().setSize(800, 400));
			return this;
		}

		Scene root() {
			return (Scene) getEngine().getRoot();
		}
	}

	static Object field(Object object, String name) throws Exception {
		Class<?> type = object.getClass();
		while (true) {
			try {
				Field field = type.getDeclaredField(name);
				field.setAccessible(true);
				return field.get(object);
			} catch (NoSuchFieldException e) {
				type = type.getSuperclass();
			}
		}
	}

	/** Has the panel's painting thread draw a frame of the presentable shown, and returns it */
	static BufferedImage frame(Presentation window, Color at, int x, int y) throws Exception {
		BufferedImage image = null;
		for (int i = 0; i < 50; i++) {
			window.refresh();
			Thread.sleep(50);
			image = window.getPanel().getBufferedImage();
			if (image != null && image.getWidth() == 800 && near(image, x, y, at))
				return image;
		}
		return image;
	}

	/** Clicks a button of the tool bar as a user does, once the tool bar shows the current state */
	static void click(ToolBar toolBar, String button) throws Exception {
		SwingUtilities.invokeAndWait(() -> toolBar.refresh(true));
		AbstractButton b = (AbstractButton) field(toolBar, button);
		SwingUtilities.invokeAndWait(b::doClick);
	}

	static boolean near(BufferedImage image, int x, int y, Color color) {
		Color c = new Color(image.getRGB(x, y));
		return Math.abs(c.getRed() - color.getRed()) + Math.abs(c.getGreen() - color.getGreen()) + Math.abs(c.getBlue() - color.getBlue()) < 60;
	}

	@Test
	void toolBarFollowsTheExperimentAndSetsSpeedAndZoom() throws Exception {
		Window experiment = new Window().open(false);
		ToolBar toolBar = experiment.window.getToolBar();
		AbstractButton run = (AbstractButton) field(toolBar, "buttonRunPause"), stop = (AbstractButton) field(toolBar, "buttonStop");
		SwingUtilities.invokeAndWait(() -> toolBar.refresh(true));
		assertTrue(run.isEnabled());
		assertFalse(stop.isEnabled());
		SwingUtilities.invokeAndWait(() -> {
			toolBar.refresh(true);
			experiment.getEngine().start(experiment.createRoot(experiment.getEngine()));
			toolBar.refresh(false); // within 200 ms of the last refresh: skipped
			assertFalse(stop.isEnabled()); // before the running model's own refreshes reach the queue
		});
		Thread.sleep(250);
		SwingUtilities.invokeAndWait(() -> toolBar.refresh(false));
		assertTrue(stop.isEnabled());
		click(toolBar, "buttonStop");
		for (int i = 0; i < 100 && experiment.getState() != Experiment.IDLE; i++)
			Thread.sleep(20);
		assertEquals(Experiment.IDLE, experiment.getState());

		Engine engine = experiment.getEngine();
		click(toolBar, "buttonRTScaleX1");
		assertTrue(engine.getRealTimeMode());
		assertEquals(1, engine.getRealTimeScale());
		click(toolBar, "buttonSpeedUp");
		assertEquals(2, engine.getRealTimeScale());
		click(toolBar, "buttonSlowDown");
		click(toolBar, "buttonSlowDown");
		assertEquals(0.5, engine.getRealTimeScale());
		click(toolBar, "buttonVT");
		assertFalse(engine.getRealTimeMode());

		Panel panel = experiment.window.getPanel();
		click(toolBar, "buttonZoomIn");
		assertTrue(panel.getZoom() > 1);
		for (int i = 0; i < 30; i++)
			click(toolBar, "buttonZoomIn");
		assertEquals(10, panel.getZoom(), 1e-9); // clamped
		panel.setOffsets(-50, -20);
		click(toolBar, "buttonHome");
		assertEquals(1, panel.getZoom(), 1e-9);
		assertEquals(0, panel.getOffsetX(), 1e-9);
	}

	@Test
	void statusBarShowsTheModelsTimeAndStepAndItsSectionsCanBeHidden() throws Exception {
		Window experiment = new Window().open(true);
		StatusBar statusBar = experiment.window.getStatusBar();
		statusBar.refresh(true);
		assertEquals("0", ((JLabel) field(statusBar, "valueTime")).getText());
		assertTrue(((JLabel) field(statusBar, "valueStep")).getText().startsWith("0"));
		statusBar.setSectionVisible(StatusBar.TIME, false);
		assertFalse(((JLabel) field(statusBar, "valueTime")).isVisible());
	}

	@Test
	void panelDrawsTheModelsShapes() throws Exception {
		Window experiment = new Window().open(true);
		BufferedImage image = frame(experiment.window, BLUE, 120, 115);
		assertTrue(near(image, 120, 115, BLUE)); // the experiment's oval
		assertTrue(near(image, 200, 200, RED)); // and line
		experiment.window.setPresentable(experiment.root());
		image = frame(experiment.window, RED, 60, 40);
		assertTrue(near(image, 60, 40, RED)); // the root's rectangle, through its accessors
	}

	@Test
	void controlsBuiltFromTheModelsShapesHandTheirValuesToTheModel() throws Exception {
		Window experiment = new Window().open(true);
		Scene root = experiment.root();
		experiment.window.setPresentable(root);
		frame(experiment.window, RED, 60, 40);
		ShapeControlManager controls = experiment.window.getPanel().getShapeControlManager();
		ShapeRadioButtonGroup radio = (ShapeRadioButtonGroup) controls.findControl(root, Scene.RADIO, 0);
		assertEquals(2, radio.getValue()); // its default button
		SwingUtilities.invokeAndWait(() -> {
			((AbstractButton) controls.findControl(root, Scene.BUTTON, 0).getJComponent()).doClick();
			((AbstractButton) controls.findControl(root, Scene.CHECK_BOX, 0).getJComponent()).doClick();
			((AbstractButton) ((javax.swing.JPanel) radio.getJComponent()).getComponent(0)).doClick();
			javax.swing.JSlider slider = (javax.swing.JSlider) controls.findControl(root, Scene.SLIDER, 0).getJComponent();
			slider.setValue(slider.getMinimum() + (slider.getMaximum() - slider.getMinimum()) * 7 / 10);
			javax.swing.JTextField field = (javax.swing.JTextField) controls.findControl(root, Scene.TEXT_FIELD, 0).getJComponent();
			field.setText("typed");
			for (java.awt.event.KeyListener enter : field.getKeyListeners())
				enter.keyPressed(new java.awt.event.KeyEvent(field, java.awt.event.KeyEvent.KEY_PRESSED, 0, 0, java.awt.event.KeyEvent.VK_ENTER, '\n'));
		});
		for (int i = 0; i < 100 && root.actions.size() < 5; i++)
			Thread.sleep(20);
		assertEquals(List.of("3: pressed", "4: true", "5: 0", "6: 7.0", "7: typed"), root.actions);
		assertTrue(root.changes >= 5);

		Map<String, Executable> refused = Map.of(
				"ShapeComboBox", () -> new ShapeComboBox(root, true, 0, 0, 80, 20, Color.WHITE, Color.BLACK, null, new String[] { "a" }, false),
				"ShapeListBox", () -> new ShapeListBox(root, true, 0, 0, 80, 20, Color.WHITE, Color.BLACK, null, new String[] { "a" }, false),
				"ShapeFileChooser", () -> new ShapeFileChooser(root, true, 0, 0, 80, 20, Color.WHITE, Color.BLACK, null, "File", 0, null),
				"ShapeProgressBar", () -> new ShapeProgressBar(root, true, 0, 0, 80, 20, Color.WHITE, false, 0, 1));
		for (Map.Entry<String, Executable> control : refused.entrySet())
			assertEquals(String.format(Messages.objectIsPro, control.getKey()), assertThrows(RuntimeException.class, control.getValue()).getMessage());
	}

	/** Draws into a fresh image of the panel's size */
	static BufferedImage draw(java.util.function.Consumer<java.awt.Graphics2D> drawing) {
		BufferedImage image = new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics2D g = image.createGraphics();
		drawing.accept(g);
		g.dispose();
		return image;
	}

	static boolean same(BufferedImage a, BufferedImage b) {
		for (int x = 0; x < a.getWidth(); x++)
			for (int y = 0; y < a.getHeight(); y++)
				if (a.getRGB(x, y) != b.getRGB(x, y))
					return false;
		return true;
	}

	/**
	 * Model code draws with the public UtilitiesDrawing: its arguments stand in the order of the
	 * runtime's own drawing (position, rotation, scales, colours, sizes, line), whatever their names
	 * say, and give the same pixels as the shapes.
	 */
	@Test
	void utilitiesDrawingDrawsAsTheShapesDo() throws Exception {
		Window experiment = new Window().open(false);
		Panel panel = experiment.window.getPanel();
		java.awt.Font font = UtilitiesDrawing.getDefaultFont();
		Shape[] shapes = { new ShapeRectangle(true, 20, 30, 0, Color.BLACK, RED, 100, 50, 2, 0),
				new ShapeOval(true, 150, 100, 0, Color.BLACK, BLUE, 40, 30, 1, 0),
				new ShapeLine(true, 10, 180, RED, 250, 0, 3, 0),
				new ShapeText(true, 30, 150, 0, BLUE, "text", font, 0) };
		List<java.util.function.Consumer<java.awt.Graphics2D>> utilities = List.of(
				g -> UtilitiesDrawing.drawRectangle(panel, g, g.getTransform(), 20, 30, 0, 1, 1, Color.BLACK, RED, 100, 50, 2, 0),
				g -> UtilitiesDrawing.drawOval(panel, g, g.getTransform(), 150, 100, 0, 1, 1, Color.BLACK, BLUE, 40, 30, 1, 0),
				g -> UtilitiesDrawing.drawLine(panel, g, g.getTransform(), 10, 180, 0, 1, 1, RED, 250, 0, 3, 0),
				g -> UtilitiesDrawing.drawText(panel, g, g.getTransform(), 30, 150, 0, 1, 1, BLUE, "text", font, 0));
		for (int i = 0; i < shapes.length; i++) {
			Shape shape = shapes[i];
			BufferedImage byShape = draw(g -> shape.draw(panel, g, g.getTransform(), false));
			assertTrue(same(byShape, draw(utilities.get(i))), shape.getClass().getSimpleName());
			assertFalse(same(byShape, draw(g -> { })));
		}
	}

	@Test
	void viewAreasAreListedAndNavigatedTo() throws Exception {
		Window experiment = new Window().open(false);
		javax.swing.JPopupMenu menu = new javax.swing.JPopupMenu();
		new ViewAreaMenuManager(experiment.window, experiment).populateWithMenuItems(menu);
		javax.swing.JMenuItem south = (javax.swing.JMenuItem) menu.getComponent(menu.getComponentCount() - 1);
		assertEquals("South", south.getText());
		SwingUtilities.invokeAndWait(south::doClick);
		assertEquals(-600, experiment.window.getPanel().getOffsetY(), 1e-9);
	}

	@Test
	void navigationBetweenLevelsAndReplicatedObjectsAndInspectingAField() throws Exception {
		Window experiment = new Window().open(true);
		ToolBar toolBar = experiment.window.getToolBar();
		Panel panel = experiment.window.getPanel();
		click(toolBar, "buttonLevelRoot");
		assertEquals(experiment.root(), panel.getPresentable());
		click(toolBar, "buttonLevelTop");
		assertEquals(experiment, panel.getPresentable());

		Scene root = experiment.root(); // replicated objects: the level list leads to the first, the spinner to the others
		for (int i = 0; i < 3; i++)
			root.members._add(new Member(experiment.getEngine(), root));
		SwingUtilities.invokeAndWait(() -> experiment.window.setPresentable(root));
		JTreeComboBox levels = (JTreeComboBox) field(toolBar, "listPresentableObjects");
		SwingUtilities.invokeAndWait(() -> levels.setSelectedIndex(1));
		assertEquals(root.members.get(0), panel.getPresentable());
		javax.swing.JSpinner index = (javax.swing.JSpinner) field(toolBar, "spinnerAOIndex");
		SwingUtilities.invokeAndWait(() -> index.setValue(2));
		assertEquals(root.members.get(2), panel.getPresentable());

		experiment.root().changes = 42;
		panel.addInspect(10, 10, experiment.root(), "changes");
		Inspect inspect = null;
		for (int i = 0; i < 50 && inspect == null; i++) {
			Thread.sleep(20);
			for (java.awt.Component c : panel.getComponents())
				if (c instanceof Inspect)
					inspect = (Inspect) c;
		}
		assertNotNull(inspect);
		Inspect shown = inspect;
		SwingUtilities.invokeAndWait(shown::update);
		assertEquals("42", ((javax.swing.JTextArea) field(shown, "textArea")).getText());
	}

	@Test
	void snapshotsAreRefusedAndTheRefusedListenerIsNotKept() throws Exception {
		Window experiment = new Window().open(false);
		assertEquals(Messages.snapshotIsPro, assertThrows(RuntimeException.class, () -> experiment.window.addSnapshotEventListener(new SnapshotEventListener())).getMessage());
		assertEquals(List.of(), field(experiment.window, "snapshotListeners"));
	}

	@Test
	void window3DGetsAWorldFromTheStandIn() throws Exception {
		com.xj.anylogic.engine.internal.presentation.al3d.World3DFactory.setup(com.xj.anylogic.engine.internal.presentation.al3d.World3DStandIn.FACTORY);
		// the experiment's presentation sits in a top-level group, which enters the 3D world too
		Window experiment = new Window() {
			private static final long serialVersionUID = 1L;
			final ShapeTopLevelPresentationGroup top = new ShapeTopLevelPresentationGroup(this, true, 0, 0, 0, 0, presentation);

			@Override
			public Object getPersistentShape(int i) {
				return i == 0 ? top : super.getPersistentShape(i);
			}
		};
		ShapeWindow3D window3D = new ShapeWindow3D(experiment, true, 400, 0, 200, 150, 0);
		experiment.presentation.add(window3D);
		experiment.open(false);
		frame(experiment.window, BLUE, 120, 115);
		Shape3DGroup top = (Shape3DGroup) experiment.getPersistentShape(0);
		for (int i = 0; i < 50 && (window3D.get3DElement_xjal() == null || top.get3DElement_xjal() == null); i++)
			Thread.sleep(20);
		assertNotNull(field(experiment.window.getPanel(), "world3D"));
		assertNotNull(window3D.get3DElement_xjal());
		assertNotNull(top.get3DElement_xjal());
		assertNotNull(window3D.createCamera());
	}

	@Test
	void gisMapProjectsAndRefusesItsLayersAndCadDrawingsAreRefused() throws Exception {
		Window experiment = new Window().open(true);
		Scene root = experiment.root();
		ShapeGISMap map = new ShapeGISMap(root, true, 0, 0, 400, 200, "", new ShapeGISMap.Layer[] { new ShapeGISMap.Layer("world.shp", null, Color.BLACK, Color.GREEN, 0) },
				10, 50, 1e-7, Color.BLACK, Color.WHITE);
		assertEquals(111, map.getDistance(10, 0, 10, 1) / 1000, 1); // a degree of latitude, in metres
		assertEquals(String.format(Messages.objectIsPro, "ShapeGISMap"), assertThrows(RuntimeException.class, map::getLayers).getMessage());
		map.destroy(); // with its layer never loaded

		assertEquals(String.format(Messages.objectIsPro, "ShapeCAD"), assertThrows(RuntimeException.class,
				() -> new ShapeCAD(root, true, 0, 0, 100, 100, "", "plan.dwg", 1, Color.WHITE, new String[0], new Color[0], false)).getMessage());
		BufferedImage cad = experiment.window.getPanel().getImageCache().getCAD(root, "", "plan.dwg", 0, 100, 80, Color.WHITE, null, null, null, 0, false);
		assertEquals(List.of(100, 80), List.of(cad.getWidth(), cad.getHeight())); // the stand-in's blank drawing
	}

	/**
	 * Opens the start model's window and its About dialog from the window's menu, and prints the
	 * dialog once it shows; the licence check of the window's title then ends the process.
	 */
	public static class AboutProbe {
		public static void main(String[] args) throws Exception {
			String title = Messages.AboutDialog_title; // loads the messages before the check starts its timer
			com.xj.anylogic.start.Simulation experiment = new com.xj.anylogic.start.Simulation();
			experiment.setup(null);
			SwingUtilities.invokeLater(() -> com.xj.anylogic.engine.internal.presentation.AboutDialog.show(experiment.getPresentation()));
			while (true) {
				for (java.awt.Window window : java.awt.Window.getWindows())
					if (window instanceof javax.swing.JDialog && window.isShowing() && title.equals(((javax.swing.JDialog) window).getTitle())) {
						JLabel icon = (JLabel) find((Container) window, JLabel.class);
						System.out.println("ABOUT " + title + " " + icon.getIcon().getIconWidth());
						return; // the window stays until the licence check ends the process
					}
				Thread.sleep(5);
			}
		}

		static java.awt.Component find(Container container, Class<?> type) {
			for (java.awt.Component c : container.getComponents()) {
				if (type.isInstance(c) && ((JLabel) c).getIcon() != null)
					return c;
				if (c instanceof Container && find((Container) c, type) != null)
					return find((Container) c, type);
			}
			return null;
		}
	}

	@Test
	void aboutDialogOpensWithItsIcon() throws Exception {
		String output = "";
		for (int run = 0; run < 10 && !output.contains("ABOUT"); run++) {
			com.xj.anylogic.testing.ChildJvm.Result result = com.xj.anylogic.testing.ChildJvm.run(AboutProbe.class);
			assertNotEquals(0, result.exitCode);
			output = result.output;
		}
		assertTrue(output.contains("ABOUT " + Messages.AboutDialog_title + " "), output);
		assertTrue(Integer.parseInt(output.substring(output.indexOf("ABOUT") + 7 + Messages.AboutDialog_title.length()).trim().split("\\s")[0]) > 0);
	}
}
