package com.xj.anylogic.start;

import java.awt.Color;
import java.awt.Container;

import com.xj.anylogic.engine.Engine;
import com.xj.anylogic.engine.ExperimentSimulation;
import com.xj.anylogic.engine.internal.presentation.al3d.World3DFactory;
import com.xj.anylogic.engine.internal.presentation.al3d.World3DStandIn;
import com.xj.anylogic.engine.presentation.Presentation;
import com.xj.anylogic.engine.presentation.ShapeGroup;
import com.xj.anylogic.engine.presentation.ShapeText;
import com.xj.anylogic.engine.internal.presentation.UtilitiesDrawing;

/**
 * The simulation experiment of the start model: it creates the root and opens the model window.
 */
public class Simulation extends ExperimentSimulation<Main> {

	private static final long serialVersionUID = 1L;

	/** The presentation of the experiment (its title) and its empty icon */
	private final ShapeGroup presentation = new ShapeGroup(this, true, 0, 0, 0,
			new ShapeText(true, 20, 30, 0, Color.BLACK, "Simulation", UtilitiesDrawing.getDefaultFont(), ALIGNMENT_LEFT));
	private final ShapeGroup icon = new ShapeGroup(this);

	@Override
	public Object getPersistentShape(int i) {
		// Index 0 is the presentation, -1 the icon, any other index null.
		return i == 0 ? presentation : i == -1 ? icon : null;
	}

	public Simulation() {
		setName("Simulation");
	}

	@Override
	public Main createRoot(Engine engine) {
		return new Main(engine, null, null);
	}

	@Override
	public void setupRootParameters(Main root, boolean loadedFromSnapshot) {
		// The value that the experiment gives the root's size.
		root.size = 10;
	}

	/**
	 * Opens the model window of the experiment and starts it.
	 */
	@Override
	public void setup(Container presentationContainer) {
		Presentation presentation = new Presentation(this, Presentation.MODE_APPLICATION, presentationContainer);
		presentation.start();
	}

	public static void main(String[] args) {
		// The factory is set before the experiment is made and set up.
		World3DFactory.setup(World3DStandIn.FACTORY);
		Simulation experiment = new Simulation();
		experiment.setup(null);
	}
}
