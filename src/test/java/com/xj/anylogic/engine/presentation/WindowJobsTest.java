package com.xj.anylogic.engine.presentation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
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
		int changes;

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
		});
		assertFalse(stop.isEnabled());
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
}
