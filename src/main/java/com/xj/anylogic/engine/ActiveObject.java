/*
 * Serves as the base for model objects that the simulation engine runs. It keeps links to the
 * engine, the owning object, an owning presentation shape and the replica collection, and builds
 * dotted names by walking up the owner chain. It supplies default callbacks for events, statechart
 * states, transitions, ports and children; most of these return neutral values or fail an
 * assertion. Its drawing methods work out status flags from live values and pass them to
 * UtilitiesDrawing. On destruction it notifies its dynamic events and the presentation. During
 * deserialization the engine comes back from the snapshot stream, while owner and collection are
 * set later through the restore methods.
 */
package com.xj.anylogic.engine;

import com.xj.anylogic.engine.internal.Child;
import com.xj.anylogic.engine.internal.Messages;
import com.xj.anylogic.engine.internal.ObfuscatedString;
import com.xj.anylogic.engine.internal.SnapshotInputStream;
import com.xj.anylogic.engine.internal.Utils;
import com.xj.anylogic.engine.internal.presentation.UtilitiesDrawing;
import com.xj.anylogic.engine.presentation.Camera3D;
import com.xj.anylogic.engine.presentation.Panel;
import com.xj.anylogic.engine.presentation.Presentation;
import com.xj.anylogic.engine.presentation.ShapeEmbeddedObjectPresentation;
import com.xj.anylogic.engine.presentation.ShapeTopLevelPresentationGroup;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Arc2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Values are taken from the engine package, so the package-name check in the constructor lets this
 * class through but rejects other engine-package classes that are not on its list.
 */
public class ActiveObject extends Utilities implements Child {
	private static final long serialVersionUID = -156736128385721803L;

	/**
	 * Mode codes for timeout events; getModeOf returns EVENT_TIMEOUT_MODE_USER unless it is
	 * overridden.
	 */
	public static final int EVENT_TIMEOUT_MODE_CYCLIC = 1;
	public static final int EVENT_TIMEOUT_MODE_ONCE = 2;
	public static final int EVENT_TIMEOUT_MODE_USER = 3;

	/**
	 * Single-bit flags that callers OR together into the flags argument of the drawing methods;
	 * the draw methods also add ARRAY, ZERO and NEGATIVE themselves from the value.
	 */
	public static final int DRAW_SD_SHADOW = 0x0001;
	public static final int DRAW_SD_CONSTANT = 0x0002;
	public static final int DRAW_SD_EXTERNAL = 0x0004;
	public static final int DRAW_SD_NO_SOURCE = 0x0008;
	public static final int DRAW_SD_NO_TARGET = 0x0010;
	public static final int DRAW_SD_ARRAY = 0x0040;
	public static final int DRAW_SD_NEGATIVE = 0x0080;
	public static final int DRAW_SD_ZERO = 0x0100;
	public static final int DRAW_SD_LINK_INITIAL = 0x0200;
	public static final int DRAW_SD_LINK_DELAY = 0x0400;
	public static final int DRAW_SD_PUBLIC_ONLY = 0x0800;

	public static final int DRAW_PARAMETER_DYNAMIC = 0x1000;

	/**
	 * Engine, owner, ownerShape and collection are transient; readObject restores the engine, and
	 * restoreOwner and restoreCollection restore the two tree links.
	 */
	private transient Engine engine;
	private transient ActiveObject owner;
	private transient ShapeEmbeddedObjectPresentation ownerShape;
	private transient ActiveObjectCollection<?> collection;

	/**
	 * Created lazily on the first registration, so it stays null for objects that never had a
	 * dynamic event; getDynamicEvents can therefore return null.
	 */
	private LinkedHashSet<DynamicEvent> dynamicEvents;

	public void setEngine(Engine engine) {
		this.engine = engine;
	}

	@Override
	public Engine getEngine() {
		return engine;
	}

	@Override
	public Presentation getPresentation() {
		return getEngine().getPresentation();
	}

	/**
	 * A root object, one with no owner, gets the fixed root message. A replica is named after its
	 * collection plus its index, for example "people[3]". Any other object asks its owner for its
	 * name, and falls back to "?<SimpleName>" of the last top-level class when the owner returns
	 * null.
	 */
	public String getName() {
		if (owner == null) {
			return Messages.ActiveObject_root;
		}
		if (isReplicated()) {
			return new StringBuilder(String.valueOf(owner.getNameOf(collection))).append('[').
					append(getIndex()).append(']').toString();
		}
		String ownersName = owner.getNameOf(this);
		if (ownersName == null) {
			Class<? extends Object> lastTopLevelClass = Utils.getLastTopLevelClass(this);
			ownersName = new StringBuilder("?<").append(lastTopLevelClass.getSimpleName()).append(">").toString(); //$NON-NLS-2$
		}
		return ownersName;
	}

	/**
	 * Recurses up the owner chain and joins the names with dots, giving a form such as
	 * "root.city.people[3]"; only the root stops the recursion.
	 */
	public String getFullName() {
		if (owner != null) {
			return new StringBuilder(owner.getFullName()).append('.').append(getName()).toString();
		}
		return getName();
	}

	@Override
	public String toString() {
		return getFullName();
	}

	/**
	 * Returns the engine's exception instead of throwing it, so callers write "throw error(...)".
	 * The message starts with the full name and a line break, which places it within the model
	 * tree.
	 */
	public RuntimeException error(String message) {
		return getEngine().error(
				new StringBuilder(getFullName()).append(":").append(Utils.LINE_SEPARATOR). //$NON-NLS-2$
						append(message).toString());
	}

	public ActiveObject getOwner() {
		return owner;
	}

	public ShapeEmbeddedObjectPresentation getOwnerShape() {
		return ownerShape;
	}

	/**
	 * The identity check makes repeated calls with the same shape a no-op. The field is set before
	 * the old shape is detached, so the object already reports the new shape during that step.
	 */
	public void setOwnerShape_xjal(ShapeEmbeddedObjectPresentation ownerShape) {
		if (this.ownerShape == ownerShape) {
			return;
		}
		final ShapeEmbeddedObjectPresentation oldOwnerShape = this.ownerShape;
		this.ownerShape = ownerShape;
		// Clears the old shape's link only if it still embeds this object, so a shape that has
		// already been given another object keeps it.
		if (oldOwnerShape != null && oldOwnerShape.getEmbeddedObject() == this) {
			oldOwnerShape.setEmbeddedObject_xjal(null);
		}

		// Persistent shape 0 is passed on as the new owner only when it is a top-level
		// presentation group; other shape kinds are left alone.
		Object presentation = getPersistentShape(0);
		if (presentation instanceof ShapeTopLevelPresentationGroup) {
			((ShapeTopLevelPresentationGroup) presentation)
					.setOwner_xjal(ownerShape);
		}
	}

	public List<Object> getEmbeddedObjects() {
		return null;
	}

	/**
	 * Replication is defined only by a non-null collection; the constructor or restoreCollection
	 * sets it.
	 */
	public boolean isReplicated() {
		if (collection != null) {
			return true;
		}
		return false;
	}
	/**
	 * Returns the position found by the collection's indexOf, or -1 for an object that is not
	 * replicated.
	 */
	public int getIndex() {
		if (isReplicated()) {
			return collection.indexOf(this);
		}
		return -1;
	}

	/**
	 * Returns null when the object is not replicated, but throws when it is replicated in a
	 * collection that is not an ActiveObjectList; callers that want any kind of collection should
	 * use getReplicatedCollection.
	 */
	public ActiveObjectList<?> getReplicatedList() {
		if (isReplicated()) {
			if (collection instanceof ActiveObjectList<?>) {
				return (ActiveObjectList<?>) collection;
			}
			throw new RuntimeException(Messages.ActiveObject_errorGetReplicatedListNotSupported);
		}
		return null;
	}

	public ActiveObjectCollection<?> getReplicatedCollection() {
		return collection;
	}

	public void onCreate() {
	}

	public void onStartup() {
	}

	public void onChange() {
	}

	/**
	 * Uses the engine field directly, so the engine must be set.
	 */
	public void nothingChanged() {
		engine.nothingChanged();
	}

	public Set<DynamicEvent> getDynamicEvents() {
		return dynamicEvents;
	}

	/**
	 * With assertions enabled, reaching this base version fails; without them it returns null. The
	 * other getNameOf, evaluate and test methods marked the same way behave alike.
	 */
	public String getNameOf(EventTimeout event) {
		assert false;
		return null;
	}

	public int getModeOf(EventTimeout event) {
		return EVENT_TIMEOUT_MODE_USER;
	}

	public double getFirstOccurrenceTime(EventTimeout event) {
		return 0;
	}

	/**
	 * Infinity as a timeout means the event is never scheduled when assertions are off.
	 */
	public double evaluateTimeoutOf(EventTimeout event) {
		assert false;
		return Double.POSITIVE_INFINITY;
	}

	public void executeActionOf(EventTimeout event) {
	}

	public String getNameOf(EventRate event) {
		assert false;
		return null;
	}

	public double evaluateRateOf(EventRate event) {
		assert false;
		return 0;
	}

	public void executeActionOf(EventRate event) {
	}

	public String getNameOf(EventCondition event) {
		assert false;
		return null;
	}

	public boolean testConditionOf(EventCondition event) {
		assert false;
		return false;
	}

	public void executeActionOf(EventCondition event) {
	}

	public String getNameOf(Statechart statechart) {
		assert false;
		return null;
	}

	public void executeActionOf(Statechart statechart) {
		assert false;
	}

	public String getNameOfState(short stateIndex) {
		assert false;
		return null;
	}

	/**
	 * The base version has no state hierarchy, so no state contains another and
	 * getContainerStateOf reports -1.
	 */
	public boolean stateContainsState(short containerState, short containedState) {
		return false;
	}

	public short getContainerStateOf(short state) {
		return -1;
	}

	public void enterState(short fromState, boolean action) {
	}

	public void exitState(short toState, Transition defaultTransition, boolean action, Statechart statechart) {
	}

	/**
	 * Exits states from the active simple state upward, without running exit actions, until it
	 * reaches exitingState, which itself is not exited. Example: with 5 active, 5 inside 3 and
	 * exitingState 3, only state 5 is exited. exitingState must be the active state or one of its
	 * containers for the walk to end.
	 */
	public final void exitInnerStates(short exitingState, Statechart statechart) {
		short activeSimpleState = statechart.getActiveSimpleState();
		while (activeSimpleState != exitingState) {
			exitState(activeSimpleState, null, false, statechart);
			activeSimpleState = getContainerStateOf(activeSimpleState);
		}
	}

	public String getNameOf(TransitionTimeout transition) {
		assert false;
		return null;
	}

	public double evaluateTimeoutOf(TransitionTimeout transition) {
		assert false;
		return Double.POSITIVE_INFINITY;
	}

	/**
	 * Guards default to true, so a transition fires on its trigger alone unless a guard is
	 * overridden.
	 */
	public boolean testGuardOf(TransitionTimeout transition) {
		return true;
	}

	public void executeActionOf(TransitionTimeout transition) {
	}

	public Statechart getStatechartOf(TransitionTimeout transition) {
		assert false;
		return null;
	}

	public String getNameOf(TransitionRate transition) {
		assert false;
		return null;
	}

	public double evaluateRateOf(TransitionRate transition) {
		assert false;
		return 0;
	}

	public boolean testGuardOf(TransitionRate transition) {
		return true;
	}

	public void executeActionOf(TransitionRate transition) {
	}

	public Statechart getStatechartOf(TransitionRate transition) {
		assert false;
		return null;
	}

	public String getNameOf(TransitionCondition transition) {
		assert false;
		return null;
	}

	public boolean testConditionOf(TransitionCondition transition) {
		assert false;
		return false;
	}

	public boolean testGuardOf(TransitionCondition transition) {
		return true;
	}

	public void executeActionOf(TransitionCondition transition) {
	}

	public Statechart getStatechartOf(TransitionCondition transition) {
		assert false;
		return null;
	}

	public String getNameOf(TransitionMessage transition) {
		assert false;
		return null;
	}

	public boolean testMessageOf(TransitionMessage transition, Object message) {
		assert false;
		return false;
	}

	public boolean testGuardOf(TransitionMessage transition) {
		return true;
	}

	public void executeActionOf(TransitionMessage transition, Object message) {
	}

	public void executeActionOf(TransitionMessage transition, int messageIndex) {
	}

	public Statechart getStatechartOf(TransitionMessage transition) {
		assert false;
		return null;
	}

	public String getNameOf(Port<?, ?> port) {
		assert false;
		return null;
	}

	/**
	 * Returning true from the send and receive hooks lets the message go on by default.
	 */
	public boolean executeOnSendActionOf(Port<?, ?> port, Object message) {
		return true;
	}

	public boolean executeOnReceiveActionOf(Port<?, ?> port, Object message) {
		return true;
	}

	public String getNameOf(ActiveObject child) {
		assert false;
		return null;
	}

	public String getNameOf(ActiveObjectCollection<?> child) {
		assert false;
		return null;
	}

	public int getCameras3D(Map<String, Camera3D> map) {
		return 0;
	}

	/**
	 * Maps the old booleans onto flags: agent gives DRAW_PARAMETER_DYNAMIC and array gives
	 * DRAW_SD_ARRAY, so agent=true with array=false sends 0x1000.
	 */
	@Deprecated
	public void drawParameter(Panel panel, Graphics2D g, int width, int height, int radius, int captionWidth, String caption,
			Object value, boolean agent, boolean array) {
		drawParameter(panel, g, width, height, radius, captionWidth, caption, value,
				(agent ? DRAW_PARAMETER_DYNAMIC : 0) | (array ? DRAW_SD_ARRAY : 0));
	}

	public void drawParameter(Panel panel, Graphics2D g, int width, int height, int radius, int captionWidth, String caption,
			Object value, int flags) {
		// The brief value text is worked out only when there is a caption; a null caption passes
		// null info. The same rule is used by the other draw methods that call briefInfoOn.
		UtilitiesDrawing.drawParameter(panel, g, width, height, radius, captionWidth, caption,
				caption == null ? null : briefInfoOn(value), flags);
	}

	@Deprecated
	public void drawStock(Panel panel, Graphics2D g, int width, int height, int radius, int captionWidth, String caption,
			Object value, boolean engine) {
		drawStock(panel, g, radius, captionWidth, 12, 12, radius, captionWidth, caption, value, null, engine ? DRAW_SD_SHADOW : 0);
	}

	public void drawStock(Panel panel, Graphics2D g, int width, int height, int radius, int captionOffsetX, int captionOffsetY,
			int captionWidth, String caption, Object value, Color borderColor, int flags) {
		// The value must be a HyperArray or a Double. Any other type fails the cast, and null
		// fails when it is unboxed.
		double v;
		if (value instanceof HyperArray) {
			flags = flags | DRAW_SD_ARRAY;
			HyperArray array = (HyperArray) value;
			// For an array, the number passed to the drawing is the first data element, while the
			// ZERO and NEGATIVE flags look at the whole array.
			v = array.getData()[0];
			// ZERO is checked first, so ZERO and NEGATIVE are never set together. For example,
			// -2.0 sets only NEGATIVE and 0.0 sets only ZERO.
			if (array.equal(0.0)) {
				flags = flags | DRAW_SD_ZERO;
			} else if (array.hasNegativeValues()) {
				flags = flags | DRAW_SD_NEGATIVE;
			}
		} else {
			v = (Double) value;
			if (v == 0.0) {
				flags = flags | DRAW_SD_ZERO;
			} else if (v < 0.0) {
				flags = flags | DRAW_SD_NEGATIVE;
			}
		}
		UtilitiesDrawing.drawStock(panel, g, width, height, radius, captionOffsetX, captionOffsetY, captionWidth,
				caption, caption == null ? null : briefInfoOn(value), v, borderColor, flags);
	}

	@Deprecated
	public void drawFlow(Panel panel, Graphics2D g, int width, int height, int radius, int captionWidth,
			String caption, Object value, boolean point, boolean leftOrUp, boolean hidden) {
	}

	public void drawFlow(Panel panel, Graphics2D g, int[] x, int[] y, int width, int height, float scale,
			int captionOffsetX, int captionOffsetY, String caption, Object value,
			Color borderColor, int flags) {
		// Uses the same value rules as drawStock, but only the flags are kept, not the number.
		if (value instanceof HyperArray) {
			flags = flags | DRAW_SD_ARRAY;
			HyperArray array = (HyperArray) value;
			if (array.equal(0.0)) {
				flags = flags | DRAW_SD_ZERO;
			} else if (array.hasNegativeValues()) {
				flags = flags | DRAW_SD_NEGATIVE;
			}
		} else {
			double v = (Double) value;
			if (v == 0.0) {
				flags = flags | DRAW_SD_ZERO;
			} else if (v < 0.0) {
				flags = flags | DRAW_SD_NEGATIVE;
			}
		}
		// Time is passed for animation only in real-time mode at a scale of 5 or less. At scale
		// 10, or in virtual time, it stays 0.
		double time = 0;
		if (getEngine().getRealTimeMode() && getEngine().getRealTimeScale() <= 5) {
			time = time();
		}
		UtilitiesDrawing.drawFlow(panel, g, x, y, width, height, scale,
				captionOffsetX, captionOffsetY, caption, caption == null ? null : briefInfoOn(value),
				borderColor, time, flags);
	}

	@Deprecated
	public void drawAuxiliaryVariable(Panel panel, Graphics2D g, int width, int height, int radius, int captionWidth,
			String caption, Object value, boolean engine, boolean conflicts, boolean hidden) {
		// Old booleans map to bits: engine gives CONSTANT, conflicts gives EXTERNAL and hidden
		// gives SHADOW, so all three true give 0x0007.
		drawAuxiliaryVariable(panel, g, width, height, radius, captionWidth, caption, value, null,
				(engine ? DRAW_SD_CONSTANT : 0) |
				(conflicts ? DRAW_SD_EXTERNAL : 0) |
				(hidden ? DRAW_SD_SHADOW : 0));
	}

	public void drawAuxiliaryVariable(Panel panel, Graphics2D g, int width, int height, int radius, int captionWidth,
			String caption, Object value, Color borderColor, int flags) {
		// Only the ARRAY flag is worked out here; zero and negative markers are not applied to
		// auxiliary variables.
		if (value instanceof HyperArray) {
			flags = flags | DRAW_SD_ARRAY;
		}
		UtilitiesDrawing.drawAuxiliaryVariable(panel, g, width, height, radius, captionWidth,
				caption, caption == null ? null : briefInfoOn(value), borderColor, flags);
	}

	@Deprecated
	public final static void setupPlainDependencyArc(Arc2D.Double arc, double x, double y, double radius,
			double start, double extent) {
		UtilitiesDrawing.setupPlainDependencyArc(arc, x, y, radius, start, extent);
	}

	@Deprecated
	public static void drawPlainDependencyArc(Panel panel, Graphics2D g, Arc2D.Double arc, Color color) {
		// Draws a solid link (dash 1) with no caption at mid position 0.5 and no flags.
		drawLink(panel, g, arc, color, 1, null, 0.5f, 0);
	}

	public static void drawLink(Panel panel, Graphics2D g, Arc2D.Double arc, Color color, int dash,
			String caption, float pos, int flags) {
		UtilitiesDrawing.drawLink(panel, g, arc, color, dash, caption, pos, flags);
	}

	@Deprecated
	public static void drawPlainDependencyLine(Panel panel, Graphics2D g,
			int sx, int sy, int ex, int ey, Color color) {
		drawLink(panel, g, sx, sy, ex, ey, color, 1, null, 0.5f, 0);
	}

	public static void drawLink(Panel panel, Graphics2D g,
			int sx, int sy, int ex, int ey, Color color, int dash,
			String caption, float pos, int flags) {
		UtilitiesDrawing.drawLink(panel, g, sx, sy, ex, ey, color, dash, caption, pos, flags);
	}

	@Deprecated
	public static void drawFlowStockDependencyLine(Panel panel, Graphics2D g,
			int sx, int sy, int ex, int ey, Color color) {
	}

	public static void drawCausalLoop(Panel panel, Graphics2D g, int width, int radius, boolean onOut, Color color,
			String captionPositive, String captionNegative) {
		UtilitiesDrawing.drawCausalLoop(panel, g, width, radius, onOut, color, captionPositive, captionNegative);
	}

	public void drawEvent(Panel panel, Graphics2D g, int width, int height, int radius, int captionWidth,
			String caption, Event event) {
		// 0 - idle, 1 - scheduled, 2 - currently executing
		int flags = 0;
		// A finite rest time means the event is scheduled. Being the current originator then
		// raises the state to 2, which overrides 1.
		if (event.getRest() < Double.POSITIVE_INFINITY) {
			flags = 1;
		}
		if (engine.getCurrentEventOriginator() == event) {
			flags = 2;
		}
		UtilitiesDrawing.drawEvent(panel, g, width, height, radius, captionWidth,
				caption, caption == null ? null : briefInfoOn(event), flags);
	}

	public void drawDynamicEvent(Panel panel, Graphics2D g, int width, int height, int radius, int captionWidth,
			String caption, Class<?> clazz) {
		int flags = 0;
		EventOriginator currentEventOriginator = engine.getCurrentEventOriginator();
		// The match is on the exact class, so an originator that is a subclass of clazz is not
		// shown as executing. No caption info is passed for dynamic events.
		if (currentEventOriginator != null && currentEventOriginator.getClass() == clazz) {
			flags = 2;
		}
		UtilitiesDrawing.drawDynamicEvent(panel, g, width, height, radius, captionWidth,
				caption, null, flags);
	}

	@Override
	public void drawSchedule(Panel panel, Graphics2D g, int width, int height, int radius, int captionWidth,
			String caption, Schedule<?> schedule) {
		UtilitiesDrawing.drawSchedule(panel, g, width, height, radius, captionWidth,
				caption, caption == null ? null : briefInfoOn(schedule));
	}

	public void drawState(Panel panel, Graphics2D g, int width, int height, int radius, int captionOffsetX, int captionOffsetY,
			int captionWidth, String captionPrefix, Color borderColor, short state, Statechart exec) {
		UtilitiesDrawing.drawState(panel, g, width, height, radius, captionOffsetX, captionOffsetY, captionWidth,
				captionPrefix, borderColor, exec.isStateActive(state));
	}

	public void drawHistoryState(Panel panel, Graphics2D g, int width, int height, int radius, int captionWidth,
			String caption, short reserved, boolean deep) {
		UtilitiesDrawing.drawHistoryState(panel, g, width, height, radius, captionWidth, caption, deep);
	}

	public void drawBranchState(Panel panel, Graphics2D g, int width, int height, int width2, int branchesCount,
			String caption, short reserved) {
		UtilitiesDrawing.drawBranchState(panel, g, width, height, width2, branchesCount, caption);
	}

	public void drawFinalState(Panel panel, Graphics2D g, int width, int height, int radius, int captionOffsetY,
			String caption, short state, Statechart exec) {
		UtilitiesDrawing.drawFinalState(panel, g, width, height, radius, captionOffsetY, caption, exec.isStateActive(state));
	}

	public void drawTransition(Panel panel, Graphics2D g, int[] x, int[] y, int px, int py,
			String caption, Transition transition) {
		// 0 - idle, 1 - active, 2 - currently executing
		int flags = 0;
		// Active gives 1, and the transition now being executed gives 2; the later check wins.
		if (transition.isActive()) {
			flags = 1;
		}
		if (engine.getCurrentEventOriginator() == transition) {
			flags = 2;
		}
		UtilitiesDrawing.drawTransition(panel, g, x, y, px, py,
				caption, caption == null ? null : briefInfoOn(transition), flags);
	}

	public void drawBranchExit(Panel panel, Graphics2D g, int[] x, int[] y, int px, int py, String caption) {
		UtilitiesDrawing.drawTransition(panel, g, x, y, px, py, caption, null, 0);
	}

	public void drawStatechartEntryPoint(Panel panel, Graphics2D g, int width, int height, int radius,
			int captionOffsetX, int captionOffsetY, int captionWidth, String caption, Statechart statechart) {
		UtilitiesDrawing.drawStatePointer(panel, g, width, height, radius, captionOffsetX, captionOffsetY, captionWidth,
				caption, null, true);
	}

	public void drawInitialStatePointer(Panel panel, Graphics2D g, int width, int height, int dir, int size) {
		UtilitiesDrawing.drawStatePointer(panel, g, width, height, dir, size, 0, 0, null, null, false);
	}

	public void drawActionChart(Panel panel, Graphics2D g, int width, int height, int flags, int captionXOffset,
			int captionYOffset, int captionWidth, String caption, Color borderColor) {
		UtilitiesDrawing.drawActionChart(panel, g, width, height, flags, captionXOffset, captionYOffset, captionWidth,
				caption, borderColor);
	}

	public void drawCodeBlock(Panel panel, Graphics2D g, int width, int height, int flags, int captionXOffset,
			String caption, boolean hasUserCode, Color borderColor) {
		UtilitiesDrawing.drawCodeBlock(panel, g, width, height, flags, captionXOffset,
				caption, hasUserCode, borderColor);
	}

	public void drawLocalVariable(Panel panel, Graphics2D g, int width, int height, int flags, int captionXOffset,
			String caption, boolean initialized, Color borderColor) {
		UtilitiesDrawing.drawLocalVariable(panel, g, width, height, flags, captionXOffset,
				caption, initialized, borderColor);
	}

	public void drawLoopBlock(Panel panel, Graphics2D g, int width, int height, int flags, int captionXOffset,
			String caption, boolean foreach, Color borderColor) {
		UtilitiesDrawing.drawLoopBlock(panel, g, width, height, flags, captionXOffset,
				caption, foreach, borderColor);
	}

	public void drawLoopArea(Panel panel, Graphics2D g, int width, int height, int devy0, int dev) {
		UtilitiesDrawing.drawLoopArea(panel, g, width, height, devy0, dev);
	}

	public void drawDecisionBlock(Panel panel, Graphics2D g, int width, int height, int flags, int captionXOffset,
			String caption, boolean hasUserCode, Color borderColor,
			boolean trueBranchExists, int offsetDevOpenfigureY0Pixels, int offsetDevOpenfigureH0Pixels,
			boolean falseBranchExists, int offsetDevOpenfigureX0Pixels, int closedfigureXPixels,
			int offsetDevClosedfigureY0Pixels, int closedfigureHPixels) {
		UtilitiesDrawing.drawDecisionBlock(panel, g, width, height, flags, captionXOffset,
				caption, hasUserCode, borderColor, trueBranchExists,
				offsetDevOpenfigureY0Pixels, offsetDevOpenfigureH0Pixels,
				falseBranchExists, offsetDevOpenfigureX0Pixels, closedfigureXPixels,
				offsetDevClosedfigureY0Pixels, closedfigureHPixels);
	}

	public void drawReturnBlock(Panel panel, Graphics2D g, int width, int height, int flags, int captionXOffset,
			String caption, boolean hasReturnValue, Color borderColor) {
		UtilitiesDrawing.drawReturnBlock(panel, g, width, height, flags, captionXOffset,
				caption, hasReturnValue, borderColor);
	}

	public static void drawBreakBlock(Panel panel, Graphics2D g, int width, int height, int flags, int captionYOffset,
			boolean generatePrimaryHighlight, Color borderColor) {
		UtilitiesDrawing.drawBreakBlock(panel, g, width, height, flags, captionYOffset,
				generatePrimaryHighlight, borderColor);
	}

	public void drawActionChartLink(Panel panel, Graphics2D g, int x0, int y0, int x1) {
		UtilitiesDrawing.drawActionChartLink(panel, g, x0, y0, x1);
	}

	public void drawPort(Panel panel, Graphics2D g, int dir, int sz, int captionXOffset, int captionYOffset,
			String caption, Port<?,?> sender) {
		UtilitiesDrawing.drawPort(panel, g, dir, sz, captionXOffset, captionYOffset, caption);
	}

	public void drawConnector(Panel panel, Graphics2D g, int[] x, int[] y,
			boolean portsConnected) {
		UtilitiesDrawing.drawConnector(panel, g, x, y, portsConnected);
	}

	public void drawEnvironment(Panel panel, Graphics2D g, int width, int height, int flags, int captionXOffsetPixels,
			String caption, Environment<?> environment) {
		UtilitiesDrawing.drawEnvironment(panel, g, width, height, flags, captionXOffsetPixels,
				caption, caption == null ? null : briefInfoOn(environment));
	}

	public void drawEmbeddedObjectModel(Panel panel, Graphics2D g, int width, int height, int alignCoordsZero,
			int alignCoordsLimits, String caption, ActiveObject obj) {
		UtilitiesDrawing.drawEmbeddedObjectModel(panel, g, width, height, alignCoordsZero,
				alignCoordsLimits, obj, caption);
	}

	/**
	 * An empty collection draws nothing; otherwise its first element stands for all of them.
	 */
	public void drawEmbeddedObjectModel(Panel panel, Graphics2D g, int width, int height, int alignCoordsZero,
			int alignCoordsLimits, String caption, ActiveObjectCollection<?> background) {
		if (!background.isEmpty()) {
			UtilitiesDrawing.drawEmbeddedObjectModel(panel, g, width, height, alignCoordsZero,
					alignCoordsLimits, background.getFirst(), caption);
		}
	}

	public void drawEmbeddedObjectModelDefault(Panel panel, Graphics2D g, int width, int height, int alignCoordsZero,
			int alignCoordsLimits, String caption, ActiveObject obj) {
		UtilitiesDrawing.drawEmbeddedObjectModelDefault(panel, g, width, height, alignCoordsZero,
				alignCoordsLimits, caption, caption == null ? null : obj.getClass().getSimpleName(), obj instanceof Agent);
	}

	public void drawEmbeddedObjectModelDefault(Panel panel, Graphics2D g, int width, int height, int alignCoordsZero,
			int alignCoordsLimits, String caption, ActiveObjectCollection<?> background) {
		// The caption text becomes the first element's class name with the count, for example
		// "Person [10]". The Agent test also uses the first element only.
		if (!background.isEmpty()) {
			ActiveObject firstObject = background.getFirst();
			UtilitiesDrawing.drawEmbeddedObjectModelDefault(panel, g, width, height, alignCoordsZero,
					alignCoordsLimits, caption, caption == null ? null : new StringBuilder(
							firstObject.getClass().getSimpleName()).append(" [").append(background.size()). //$NON-NLS-2$
							append("]").toString(), firstObject instanceof Agent);
		}
	}

	/**
	 * Sets the links before the class check, so the check only decides whether construction may go
	 * on.
	 */
	public ActiveObject(Engine engine, ActiveObject owner, ActiveObjectCollection<?> collection) {
		this.engine = engine;
		this.owner = owner;
		this.collection = collection;
		// Only the listed base classes of the engine package may be instantiated directly
		Class<?> clazz = getClass();
		// The check applies only to classes whose package name matches the engine package. Model
		// classes in other packages always pass, while engine-package classes pass only if they
		// are one of the five listed.
		if (clazz.getPackage().getName().equals(Engine.class.getPackage().getName()) && !clazz.equals(ActiveObject.class)
				&& !clazz.equals(AgentContinuous2D.class) && !clazz.equals(AgentContinuous3D.class)
				&& !clazz.equals(AgentContinuousGIS.class) && !clazz.equals(AgentDiscrete2D.class)) {
			// Throws a RuntimeException whose formatted message includes the rejected class's
			// canonical name; the stack trace is first passed through Utils.dropStack.
			throw Utils.dropStack(new RuntimeException(
					String.format(
							new ObfuscatedString(new long[] { 6370314848326493843L, 6155585140794102918L,
									7205626232876837705L, -377035900361378979L, 174790958935750592L, 6118339528422259929L,
									-8636750989196673430L, -8300495128059540276L }).toString(),
							clazz.getCanonicalName())));
		}
	}

	public void setParametersToDefaultValues() {
	}

	public void create() {
	}

	public void start() {
	}

	/**
	 * These four controls hand the call to the engine and return its boolean result unchanged.
	 */
	public boolean stopSimulation() {
		return getEngine().stop();
	}

	public boolean finishSimulation() {
		return getEngine().finish();
	}

	public boolean pauseSimulation() {
		return getEngine().pause();
	}

	public boolean runSimulation() {
		return getEngine().run();
	}

	/**
	 * Queues the object on the engine's destroy list rather than tearing it down here.
	 */
	public void setDestroyed() {
		engine.addToDestroyList(this);
	}

	public void onDestroy() {
		// Dynamic events are told first, in registration order, then the presentation if one
		// exists, so views drop the object after its pending events are handled.
		if (dynamicEvents != null) {
			for (DynamicEvent dynamicEvent : dynamicEvents) {
				dynamicEvent.onDestroy();
			}
		}
		Presentation presentation = engine.getPresentation();
		if (presentation != null) {
			presentation.onActiveObjectDestroyed(this);
		}
	}

	/**
	 * LinkedHashSet keeps the registration order used by onDestroy and ignores a second
	 * registration of the same event.
	 */
	void registerDynamicEvent(DynamicEvent event) {
		if (dynamicEvents == null) {
			dynamicEvents = new LinkedHashSet<>();
		}
		dynamicEvents.add(event);
	}

	void unregisterDynamicEvent(DynamicEvent event) {
		dynamicEvents.remove(event);
	}

		/**
		 * Base versions for continuous integration: no manager is returned and the phase-vector
		 * methods leave the arrays unchanged.
		 */
		public ActiveObjectIntegrationManager getIntegrationManager_xjal(){
			return null;
		}
		public void getScalarPhaseVector_xjal(double[] phaseVector, double[] phaseVectorDerivative) {
		}
		public void putScalarPhaseVector_xjal(double[] phaseVector, double[] phaseVectorDerivative) {
		}
		public void formulasExecute_xjal(){
		}
		public void getScalarPhaseVectorForInitialConditions_xjal(double[] phaseVector, double[] phaseVectorDerivative) {
		}
		public void putScalarPhaseVectorForInitialConditions_xjal(double[] phaseVectorTarget, double[] phaseVectorSource) {
		}
		public void getScalarRightPartForInitialConditions_xjal(double[] phaseVector, double[] phaseVectorDerivativeTarget){
		}
		public void getScalarRightPart_xjal(double[] phaseVector, double[] phaseVectorDerivativeTarget){
		}
		public void assignInitialConditions_xjal(){
		}

	private void writeObject(ObjectOutputStream os) throws IOException {
		// Fields are written only when the license's pro edition part is nonzero; otherwise no
		// fields are written for this class.
		if (engine.getLicense().getProEditionPart()!=0) {
			os.defaultWriteObject();
		}
	}

	@SuppressWarnings("unused")
	private void readObject(ObjectInputStream is) throws IOException, ClassNotFoundException {
		is.defaultReadObject();
		// The transient engine is taken from the snapshot stream, so this object must be read
		// through a SnapshotInputStream.
		engine = SnapshotInputStream.getEngine(is);
		if (dynamicEvents != null) {
			// Each deserialized dynamic event is pointed back at this object.
			for (DynamicEvent dynamicEvent : dynamicEvents) {
				dynamicEvent.setActiveObject(this);
			}
		}
	}

	/**
	 * Used after deserialization to restore the transient collection link that isReplicated and
	 * getIndex depend on.
	 */
	final void restoreCollection(ActiveObjectCollection<?> collection) {
		this.collection = collection;
	}

	@Override
	public void restoreOwner(Object owner) {
		// An owner that is not an ActiveObject is ignored and the current owner is kept.
		if (owner instanceof ActiveObject) {
			this.owner = (ActiveObject) owner;
		}
	}

}
