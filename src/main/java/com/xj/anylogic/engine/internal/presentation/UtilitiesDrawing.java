/*
 * Draws the engine's vector shapes, text, images and the fixed icons of model elements
 * (parameters, variables, action-chart blocks, stocks and flows, events, statechart parts,
 * database items) onto a Graphics2D, and provides point-in-shape tests for the same geometry. The
 * primitive draw methods start with preDraw, which resets and rebuilds the transform, and they
 * leave that transform in place. The icon methods instead translate the current transform
 * themselves and undo every step before returning. Per-thread scratch shapes, one shared
 * GeneralPath and a FontRenderContext sit in ThreadLocal holders, while strokes, colours, polygon
 * offsets and prebuilt paths are static constants built once. Fonts come from the Swing look and
 * feel through setDefaultFonts, which the class initialiser calls before any text can be drawn.
 */
package com.xj.anylogic.engine.internal.presentation;

import com.xj.anylogic.engine.ActiveObject;
import com.xj.anylogic.engine.Presentable;
import com.xj.anylogic.engine.Utilities;
import com.xj.anylogic.engine.internal.License;
import com.xj.anylogic.engine.internal.Utils;
import com.xj.anylogic.engine.presentation.Panel;
import com.xj.anylogic.engine.presentation.ShapeControl;
import com.xj.anylogic.engine.presentation.Texture;
import com.xj.anylogic.engine.presentation.UtilitiesColor;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import javax.swing.UIManager;

/**
 * Drawing utilities.
 */
public final class UtilitiesDrawing {
	/* constants */
	private static final double POLARITY_SIGN_OFFSET = 10.0;

	/**
	 * Values for the statusType argument of drawEvent, drawDynamicEvent and drawTransition.
	 * drawEvent fills the icon for any value other than INACTIVE and picks the current palette
	 * only for CURRENT, so any other nonzero value draws as scheduled.
	 */
	public static final int EVENT_STATUS_INACTIVE = 0;
	public static final int EVENT_STATUS_SCHEDULED = 1;
	public static final int EVENT_STATUS_CURRENT = 2;

	/* static fields */
	private static Font fontDefault;
	private static Font fontDefaultBold;
	private static Font fontDefaultItalic;
	private static Font fontDefaultBoldItalic;
	/**
	 * Ascent and descent of the letter A in the default font. drawNameAndInfo shifts the baseline
	 * by half their difference so that a name looks vertically centred on textY.
	 */
	private static float fontDefaultAscent;
	private static float fontDefaultDescent;
	/**
	 * Smaller font (80% of the default) used for the descriptor line drawn under a name.
	 */
	private static Font fontBriefInfo;
	public static Font fontStatusBarSmall;
	public static Font fontInspectLabel;
	public static Font fontInspectTextArea;
	public static Font fontInspectTitle;
	public static Font fontPanelError;
	/**
	 * Width, height and ascent of the words true and false in the default font, stored in that
	 * order. paintDecisionBranchesText reads them to place branch labels, and setDefaultFonts
	 * rebuilds them.
	 */
	private static float[] trueExtents;
	private static float[] falseExtents;

	/* strokes */
	private static final BasicStroke strokeDefault = new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 4f);
	private static final BasicStroke strokeHalf = new BasicStroke(0.5f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 4f);
	/**
	 * A width of 0 makes Java2D draw the thinnest line the device supports, whatever scale the
	 * transform applies.
	 */
	private static final BasicStroke strokeThinnest = new BasicStroke(0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 4f);
	/**
	 * Dash arrays hold on/off lengths in user units: the dotted stroke is 1 on and 1 off, the
	 * dashed stroke 3 on and 1 off.
	 */
	private static final BasicStroke strokeDotted = new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 4f, new float[]{1f, 1f}, 0f);
	private static final BasicStroke strokeDashed = new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 4f, new float[]{3f, 1f}, 0f);
	/**
	 * Flow pipes are drawn twice along the same polyline, first with this 10-unit stroke in the
	 * line colour and then with the 8-unit fill stroke on top. That leaves a 1-unit border on each
	 * side of the pipe.
	 */
	private static final BasicStroke strokeFlowDraw = new BasicStroke(10f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 4f);
	private static final BasicStroke strokeFlowFill = new BasicStroke(8f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 4f);
	/**
	 * Round-capped, heavier strokes for an active state outline (2.5) and for active transitions
	 * and state pointers (1.5).
	 */
	private static final BasicStroke strokeActiveState = new BasicStroke(2.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_MITER, 4f, null, 0f);
	private static final BasicStroke strokeActiveTransition = new BasicStroke(1.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_MITER, 4f, null, 0f);
	private static final BasicStroke stroke3px = new BasicStroke(3f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 4f);
	private static final BasicStroke stroke2px = new BasicStroke(2f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 4f);
	/**
	 * 3-on/4-off dash for decision branches that are not active; the loop-area stroke below uses 6
	 * on and 2 off.
	 */
	private static final BasicStroke strokeVirtualDecisionBranch = new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 4f, new float[]{3f, 4f}, 0f);
	private static final BasicStroke strokeLoopArea = new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 4f, new float[]{6f, 2f}, 0f);

	/**
	 * Per-thread two-slot dash buffer that createLineStroke fills with on/off lengths. It is
	 * declared above the static block that builds the stroke cache because static initialisers run
	 * in source order, and that block already calls createLineStroke.
	 */
	private static final ThreadLocal<float[]> DASH_AND_DOT_ARRAY = new ThreadLocal<float[]>() {
		@Override
		protected float[] initialValue() {
			return new float[]{0f, 0f};
		}
	};

	/* line strokes */
	private static final Map<Integer, BasicStroke> cachedLineStrokes;

	static {
		// Pre-builds every stroke getLineStroke can serve from the cache: 2 join kinds × widths 0
		// to 4 × 3 dash styles gives 30 strokes.
		Map<Integer, BasicStroke> lineStrokes = new HashMap<Integer, BasicStroke>();
		for (boolean bevelJoin0 : new boolean[]{false, true})
			for (int width = 0; width <= 4; width++) {
				// line types: 0 - solid, 1 - dotted, 2 - dashed
				for (int dashStyle : new int[]{0, 1, 2}) {
					// The ids cannot collide in this range. The formula 10*type + 2*width + bevel
					// gives 0–9 for solid, 10–19 for dotted and 20–29 for dashed; for example,
					// width 3, dashed, bevel gives 20 + 6 + 1 = 27.
					lineStrokes.put(getCachedLineStrokeId(width, dashStyle, bevelJoin0),
							createLineStroke(width, dashStyle, bevelJoin0)
					);
				}
			}
		// Wrapped unmodifiable, so after class initialisation the map is only read, including from
		// several drawing threads.
		cachedLineStrokes = Collections.unmodifiableMap(lineStrokes);
	}

	/* colors */
	private static final Color colorName = UtilitiesColor.BLACK;
	private static final Color colorInfo = UtilitiesColor.BLUE;
	private static final Color colorParameterFill = new Color(197, 221, 238);
	private static final Color colorPlainVariableFill = new Color(204, 102, 0);
	private static final Color colorVariableNull = UtilitiesColor.GRAY;
	private static final Color colorDataElementFill = new Color(151, 82, 232);
	private static final Color colorHistogramData = new Color(192, 16, 0);
	/**
	 * The same red at alpha 30, 80, 128 and 192, used to shade the cells of the 2D histogram icon.
	 */
	private static final Color colorHistogramData30 = new Color(192, 16, 0, 30);
	private static final Color colorHistogramData80 = new Color(192, 16, 0, 80);
	private static final Color colorHistogramData128 = new Color(192, 16, 0, 128);
	private static final Color colorHistogramData192 = new Color(192, 16, 0, 192);
	private static final Color colorFunctionFill = new Color(94, 133, 163);
	private static final Color colorSDVariableFill = new Color(197, 221, 238);
	private static final Color colorSDShadowFill = new Color(240, 240, 240);
	private static final Color colorSDVariableNegative = UtilitiesColor.RED;
	private static final Color colorPlainDependency = new Color(75, 114, 141);
	private static final Color colorEventSheduledFill = UtilitiesColor.CYAN;
	private static final Color colorEventSheduledLine = UtilitiesColor.BLUE;
	private static final Color colorEventCurrentFill = UtilitiesColor.YELLOW;
	private static final Color colorEventCurrentLine = UtilitiesColor.RED;
	private static final Color colorEventDynamicFill = new Color(247, 177, 0);
	private static final Color colorEnvironmentBack = UtilitiesColor.KHAKI;
	private static final Color colorEnvironmentFront = UtilitiesColor.DEEP_SKY_BLUE;
	private static final Color colorEmbeddedObjectFill = new Color(221, 21, 21);
	private static final Color colorAgentFill = new Color(96, 96, 96);
	private static final Color DATABASE_FILL_COLOR = new Color(224, 156, 0);
	private static final Color DATABASE_FILL_COLOR2 = new Color(255, 183, 0);
	private static final Color DATABASE_LINE_COLOR = new Color(96, 72, 0);
	private static final Color QUERY_LINE_BIG_COLOR = new Color(255, 183, 0);
	private static final Color QUERY_COLOR2 = new Color(120, 90, 0);
	private static final Color QUERY_COLOR3 = new Color(212, 90, 0);
	private static final Color QUERY_COLOR4 = new Color(120, 40, 0);
	private static final Color TABLE_BORDER_COLOR = new Color(64, 64, 64);
	private static final Color TABLE_BACKGROUND_COLOR = new Color(240, 250, 255);
	private static final Color TABLE_COLUMN1_COLOR = new Color(212, 0, 0);
	private static final Color TABLE_COLUMN2_COLOR = new Color(212, 128, 0);
	private static final Color INSERT_ROW_COLOR = new Color(212, 160, 0);
	private static final Color EXCEL_X_COLOR = new Color(16, 128, 0);
	private static final Color ACTIONCHART_COLOR = new Color(225, 255, 195);
	private static final Color ACTIONCHART_COMMENT_COLOR = new Color(32, 128, 0);
	private static final Color ACTIONCHART_LINE_COLOR = new Color(32, 64, 32);
	private static final Color ACTIONCHART_LOOP_AREA_COLOR = new Color(255, 224, 0, 48);
	private static final Color ACTIONCHART_BREAK_COLOR = new Color(64, 128, 64);
	/**
	 * Built with Color(int), which reads the low 24 bits as RGB and always gives an opaque colour,
	 * so the sign of these ints does not affect alpha.
	 */
	private static final Color SCHEDULE_COLOR_BORDER = new Color(-12093272);
	private static final Color SCHEDULE_COLOR_HEADER1 = new Color(-2058752);
	private static final Color SCHEDULE_COLOR_HEADER2 = new Color(-1261984);
	private static final Color SCHEDULE_COLOR_WEEKDAYS = new Color(-6843768);
	private static final Color SCHEDULE_COLOR_DAYS = new Color(-7819307);
	private static final Color SCHEDULE_COLOR_SELECTION = new Color(-3670014);

	/* arrays */
	private static final int[] arrowDx = {0, -12, -10, -12}, arrowDy = {0, 4, 0, -4};
	/**
	 * Icon polygon offsets in pixels, relative to the anchor the caller translated to. The
	 * arrowDx/arrowDy head just above has its tip at (0,0) and points along +x, so drawArrow only
	 * translates to the end point and rotates.
	 */
	private static final int[] parameterFidDx = {0, 4, 8, 0}, parameterFidDy = {0, -8, -4, 0};
	/**
	 * The plain-variable, function and data-element glyphs are filled after scale(0.5, 0.5), so
	 * their coordinates are twice their on-screen size; for example, plainVarDx spanning −8..8
	 * covers 8 pixels.
	 */
	private static final int[] plainVarDx = {-8, -4, 0, 4, 8, 2, -2}, plainVarDy = {
			-9, -9, 4, -9, -9, 10, 10};
	private static final int[] functionDx = {-6, 7, 7, -2, -2, 4, 4, -2, -2, -6}, functionDy = {
			-9, -9, -5, -5, -1, -1, 3, 3, 9, 9};
	private static final int[] dataElementDx = {-6, 4, 8, 8, 4, -6, -6, 4, 4, -2, -2, -6}, dataElementDy = {
			-9, -9, -5, 5, 9, 9, 5, 5, -5, -5, 5, 5};
	/**
	 * Open polyline for the statistics icon, drawn at scale 1; drawStatistics thickens four of its
	 * segments afterwards with a 2-pixel stroke.
	 */
	private static final int[] statisticsDx = {12, 12, 5, 9, 5, 12, 12}, statisticsDy = {
			-8, -10, -10, -5, 0, 0, -2};
	/**
	 * Page outline with a cut top-right corner from (2,−8) to (6,−4); the text-file and
	 * spreadsheet icons draw the fold lines separately.
	 */
	private static final int[] TEXT_FILE_POINTS_X = new int[]{-6, 2, 6, 6, -6};
	private static final int[] TEXT_FILE_POINTS_Y = new int[]{-8, -8, -4, 8, 8};
	/**
	 * Two quadrilaterals that together form the green cross of the spreadsheet file icon.
	 */
	private static final int[] EXCEL_X_1_POINTS_X = new int[]{-8, -5, 2, -1};
	private static final int[] EXCEL_X_1_POINTS_Y = new int[]{-6, -6, 1, 1};
	private static final int[] EXCEL_X_2_POINTS_X = new int[]{-2, 1, -5, -8};
	private static final int[] EXCEL_X_2_POINTS_Y = new int[]{-6, -6, 0, 0};
	/**
	 * Triangular head placed at the end of the 270° circular arrow in drawBreakBlock.
	 */
	private static final int[] ACTION_CHART_BREAK_ARROW_POINTS_X = new int[]{-5, -1, -8};
	private static final int[] ACTION_CHART_BREAK_ARROW_POINTS_Y = new int[]{6, 11, 11};

	/* paths */
	private static final GeneralPath DATABASE_PATH;
	/**
	 * Prebuilt in the second static block and never changed afterwards, so every call and thread
	 * can fill or draw them directly.
	 */
	private static final GeneralPath QUERY_PATH_1;
	private static final GeneralPath QUERY_PATH_2;
	private static final GeneralPath INSERT_PATH;
	private static final GeneralPath UPDATE_PATH;

	/* flow */
	private static final int STOCK_VARIABLE_SIZE_RADIUS = 4;

	/**
	 * Valve outline: two triangles meeting at (0,0), 12 wide and 18 tall. drawFlow fills it with
	 * the valve colour and then outlines it, after rotating by the flow's rotation.
	 */
	private static final int[] flowBorderDx = {-6, 6, 0, 6, -6, 0, -6}, flowBorderDy = {
			-9, -9, 0, 9, 9, 0, -9};
	/**
	 * Link arrowhead whose tip lies at (8,0), so the head reaches 8 units past the point
	 * drawLinkArrow translates to, before any width scaling.
	 */
	private static final int[] linkArrowDx = {0, -1, 8, -1}, linkArrowDy = {0, -3, 0, 3};
	/**
	 * Flow arrowhead with its tip at (15,0). drawFlow fills it with the pipe paint and then
	 * outlines it in the line colour.
	 */
	private static final int[] flowDepArrowDx = {-2, -2, 15, -2, -2}, flowDepArrowDy = {
			4, 7, 0, -7, -4};
	/**
	 * Small head pointing toward −y, placed where the causal-loop arc starts or ends.
	 */
	private static final int[] causalLoopArrowDx = {0, -3, 0, 3}, causalLoopArrowDy = {1, 2, -6, 2};
	/**
	 * Cloud outline made of cubic curves, drawn at a flow end when flag 8 (start) or flag 16 (end)
	 * is set.
	 */
	private static final GeneralPath FLOW_CLOUD_PATH;
	/**
	 * Arrowhead for constrained connectors; its tip is at (−6,0), so it stops 6 units short of the
	 * connector's last point.
	 */
	private static final int[] flowAuxExternalArrowDx = {-13, -6, -13}, flowAuxExternalArrowDy = {4, 0, -4};

	/* event */
	private static final int[] eventDx = {2, -1, 4, -1, 5, -5, -1, -6, -1, 2}, eventDy = {
			-11, -11, -11, -2, -2, 9, 1, 1, -11, -11};

	/* embedded object */
	private static final int[] embeddedObjectDx = {-2, 2, 8, 4, 0, -4, -8}, embeddedObjectDy = {
			-10, -10, 9, 9, -4, 9, 9};
	/**
	 * Body outline for the agent figure, filled under a 0.8 scale and a 6-unit upward shift,
	 * together with a small head disc.
	 */
	private static final int[] agentDx = {-6, -6, -2, -2, -4, -2, 0, 2, 4, 2, 2, 6, 6}, agentDy = {
			3, 5, 5, 8, 12, 13, 9, 13, 12, 8, 5, 5, 3};

	/* environment */
	private static final int[] environmentDx = {0, 4, 6, 6, 8, 12, 14, 14, 10, 10, 12, 13, 15, 17, 18,
			17, 13, 11, 14, 14, 13, 14, 16, 18, 19, 20, 21, 20, 19, 17, 15, 13, 12, 7, 6, 4, 5, 6, 4, 4,
			6, 5, 3, 0, -1}, environmentDy = {0, 0, -2, -8, -9, -9, -8, -6, -6, -5, -2, -2, -4, -4, -3,
			-1, 0, 1, 3, 6, 8, 9, 9, 7, 3, 2, 3, 6, 8, 10, 11, 10, 11, 11, 12, 11, 10, 9, 8, 6, 5, 3, 2,
			2, 1};

	/* corners */
	private static final int stateCornerRadius = 10;
	/**
	 * Corner limits passed to drawRoundedPolyline: connectors round corners to at most radius 5
	 * and bisector distance 8, transitions to 10 and 15.
	 */
	private static final int connectorCornerRadiusMax = 5;
	private static final int connectorCornerDistanceMax = 8;
	private static final int transitionCornerRadiusMax = 10;
	private static final int transitionCornerDistanceMax = 15;
	private static final int ACTIONCHART_CODE_ANGLE_RADIUS = 10;

	/**
	 * Local (0,0), transformed by drawControl to find the device position of a control's top-left
	 * corner.
	 */
	private static final Point2D origin = new Point2D.Double(0, 0);
	/**
	 * Inner padding of code-block text: 9 units left and right, 6 units top and bottom.
	 */
	private static final int ACTIONCHART_CODE_HPADDING = 9;
	private static final int ACTIONCHART_CODE_VPADDING = 6;

	/* thread-local temporaries */
	private static final ThreadLocal<Line2D.Double> line = new ThreadLocal<Line2D.Double>() {
		@Override
		protected Line2D.Double initialValue() {
			return new Line2D.Double();
		}
	};
	/**
	 * The ThreadLocal scratch shapes let drawing run on several threads without allocating per
	 * call. Each shape is overwritten by the next method that uses it on the same thread, so it
	 * must not be kept after a call.
	 */
	private static final ThreadLocal<Ellipse2D.Double> ellipse = new ThreadLocal<Ellipse2D.Double>() {
		@Override
		protected Ellipse2D.Double initialValue() {
			return new Ellipse2D.Double();
		}
	};
	private static final ThreadLocal<Arc2D.Double> arc = new ThreadLocal<Arc2D.Double>() {
		@Override
		protected Arc2D.Double initialValue() {
			return new Arc2D.Double();
		}
	};
	/**
	 * One GeneralPath per thread, reset and refilled by drawPolyLine, drawCurve, the action-chart
	 * blocks and drawRoundedPolyline. A caller holding it must finish before invoking any of these
	 * on the same thread.
	 */
	public static final ThreadLocal<GeneralPath> path = new ThreadLocal<GeneralPath>() {
		@Override
		protected GeneralPath initialValue() {
			// Even-odd winding leaves the regions where a self-crossing polyline overlaps itself
			// unfilled.
			return new GeneralPath(GeneralPath.WIND_EVEN_ODD);
		}
	};
	public static final ThreadLocal<Rectangle2D.Double> rectangle = new ThreadLocal<Rectangle2D.Double>() {
		@Override
		protected Rectangle2D.Double initialValue() {
			return new Rectangle2D.Double();
		}
	};
	public static final ThreadLocal<RoundRectangle2D.Double> roundedRectangle = new ThreadLocal<RoundRectangle2D.Double>() {
		@Override
		protected RoundRectangle2D.Double initialValue() {
			return new RoundRectangle2D.Double();
		}
	};
	/**
	 * Identity transform, antialiased, fractional metrics: text is measured the same way whatever
	 * device or zoom it is later drawn on.
	 */
	public static final ThreadLocal<FontRenderContext> fontRC = new ThreadLocal<FontRenderContext>() {
		@Override
		protected FontRenderContext initialValue() {
			return new FontRenderContext(null, true, true);
		}
	};
	/**
	 * Indices 0–5 hold the unit points (0,0), (1,0) and (0,1). drawImage and drawCAD transform
	 * them into indices 6–11 and take the distances from the transformed origin to the other two
	 * points as device pixels per user unit along x and y. Indices 0–5 are never written, so the
	 * buffer can be reused.
	 */
	public static final ThreadLocal<double[]> IMAGE_TMP_COORDS_ARRAY = new ThreadLocal<double[]>() {
		@Override
		protected double[] initialValue() {
			return new double[]{0d, 0d, 1d, 0d, 0d, 1d, 0d, 0d, 0d, 0d, 0d, 0d};
		}
	};

	static {
		// Must run before anything reads fontDefault or the true/false extents, which stay null
		// until this call.
		setDefaultFonts();

		// One arc object reused to build every path below; append copies its segments into the
		// path, so resetting it for the next piece is harmless.
		Arc2D.Float pathArc = new Arc2D.Float();
		// Cylinder outline: the upper half of an ellipse centred at y −13.5, the left side down to
		// y 12, the lower half of an ellipse centred at y 11.5, and closePath adds the right side.
		DATABASE_PATH = new GeneralPath(GeneralPath.WIND_EVEN_ODD);
		DATABASE_PATH.moveTo(14f, -14f);
		pathArc.setArc(-14d, -19d, 28d, 11d, 0d, 180d, Arc2D.OPEN);
		DATABASE_PATH.append(pathArc, true);
		DATABASE_PATH.lineTo(-14f, 12f);
		pathArc.setArc(-14d, 6d, 28d, 11d, 180d, 180d, Arc2D.OPEN);
		DATABASE_PATH.append(pathArc, true);
		DATABASE_PATH.closePath();

		QUERY_PATH_1 = new GeneralPath(GeneralPath.WIND_EVEN_ODD);
		// Eight gear teeth, one per 45° slot. Each slot adds a 12.5° arc on outer radius 6
		// starting 5° into the slot, then a 22.5° arc on inner radius 4 over the slot's second
		// half. The connected appends draw the straight flanks between them.
		for (int i = 0; i < 8; i++) {
			pathArc.setArc(-6d, -6d, 12d, 12d, i * 2 * 22.5f + 5f, 12.5d, Arc2D.OPEN);
			QUERY_PATH_1.append(pathArc, true);
			pathArc.setArc(-4d, -4d, 8d, 8d, (i * 2 + 1) * 22.5f, 22.5d, Arc2D.OPEN);
			QUERY_PATH_1.append(pathArc, true);
		}
		QUERY_PATH_1.closePath();

		QUERY_PATH_2 = new GeneralPath(GeneralPath.WIND_EVEN_ODD);
		// Smaller six-tooth gear: a 20° arc on radius 4 and a 30° arc on radius 3 in each 60°
		// slot, with the same connected-append flanks.
		for (int i = 0; i < 6; i++) {
			pathArc.setArc(-4d, -4d, 8d, 8d, i * 2 * 30f + 15f, 20d, Arc2D.OPEN);
			QUERY_PATH_2.append(pathArc, true);
			pathArc.setArc(-3d, -3d, 6d, 6d, (i * 2 + 1) * 30f + 10f, 30d, Arc2D.OPEN);
			QUERY_PATH_2.append(pathArc, true);
		}
		QUERY_PATH_2.closePath();

		// Plus sign 9 units square with arms 3 units thick, drawn left of the table in drawInsert.
		INSERT_PATH = new GeneralPath(GeneralPath.WIND_EVEN_ODD);
		INSERT_PATH.moveTo(3f, 0f);
		INSERT_PATH.lineTo(6f, 0f);
		INSERT_PATH.lineTo(6f, 3f);
		INSERT_PATH.lineTo(9f, 3f);
		INSERT_PATH.lineTo(9f, 6f);
		INSERT_PATH.lineTo(6f, 6f);
		INSERT_PATH.lineTo(6f, 9f);
		INSERT_PATH.lineTo(3f, 9f);
		INSERT_PATH.lineTo(3f, 6f);
		INSERT_PATH.lineTo(0f, 6f);
		INSERT_PATH.lineTo(0f, 3f);
		INSERT_PATH.lineTo(3f, 3f);
		INSERT_PATH.closePath();

		UPDATE_PATH = new GeneralPath(GeneralPath.WIND_EVEN_ODD);
		UPDATE_PATH.moveTo(-10f, 0f);
		UPDATE_PATH.lineTo(-4f, 0f);
		UPDATE_PATH.lineTo(-6f, 2f);
		UPDATE_PATH.lineTo(-2f, 6f);
		UPDATE_PATH.lineTo(0f, 4f);
		UPDATE_PATH.lineTo(0f, 10f);
		UPDATE_PATH.lineTo(-6f, 10f);
		UPDATE_PATH.lineTo(-4f, 8f);
		UPDATE_PATH.lineTo(-8f, 4f);
		UPDATE_PATH.lineTo(-10f, 6f);
		UPDATE_PATH.closePath();

		FLOW_CLOUD_PATH = new GeneralPath();
		// Flat x,y pairs holding 36 points. The first point is the pen start, and every following
		// group of three points is one cubic segment (two control points, then an end point).
		int[] flowCloudPoints = {-6, -8, -6, -8, -4, -13, 2, -12, 8, -11, 7, -5, 7, -5, 7, -5, 10, -8, 13, -5, 16, -1, 12, 1, 12,
				1, 12, 1, 16, 4, 13, 8, 10, 12, 5, 9, 5, 9, 5, 9, 5, 13, -1, 13, -5, 13, -6, 9, -6, 9, -6, 9, -11, 12,
				-14, 7, -17, 2, -11, -1, -11, -1, -11, -1, -15, -3, -13, -7, -11, -11, -6, -8};
		FLOW_CLOUD_PATH.moveTo(flowCloudPoints[0], flowCloudPoints[1]);
		// 72 values / 6 = 12 segments. Segment i uses points 3i+1, 3i+2 and 3i+3; for the last one
		// (i = 11) point 36 would start at index 72, so the wrap below sends it back to point 0
		// and closes the cloud smoothly.
		for (int i = 0, i_max = flowCloudPoints.length / 6; i < i_max; ++i) {
			int i1 = 1 + 3 * i, i2 = 2 + 3 * i, i3 = 3 + 3 * i;
			if (i3 * 2 >= flowCloudPoints.length)
				i3 = 0;
			FLOW_CLOUD_PATH.curveTo(flowCloudPoints[i1 * 2], flowCloudPoints[i1 * 2 + 1], flowCloudPoints[i2 * 2], flowCloudPoints[i2 * 2 + 1], flowCloudPoints[i3 * 2], flowCloudPoints[i3 * 2 + 1]);
		}
		FLOW_CLOUD_PATH.closePath();
	}

	/**
	 * Only static members are meant to be used; the constructor throws even when reached through
	 * reflection.
	 */
	private UtilitiesDrawing() {
		throw new UnsupportedOperationException();
	}

	public static Font getDefaultFont() {
		return fontDefault;
	}

	/**
	 * Only BOLD, ITALIC and BOLD|ITALIC have their own variant; every other style value, PLAIN
	 * included, gets the plain default font.
	 */
	public static Font getDefaultFont(int style) {
		switch (style) {
			case Font.BOLD:
				return fontDefaultBold;

			case Font.ITALIC:
				return fontDefaultItalic;

			case Font.BOLD | Font.ITALIC:
				return fontDefaultBoldItalic;

			default:
				return fontDefault;
		}
	}

	/**
	 * Converts a size in points (72 per inch) to pixels at the screen's resolution; for example,
	 * size 12 at 96 dpi gives 12 × 96 / 72 = 16.
	 */
	public static int getAdjustedFontSize(int size) {
		return (int) Math.round(size * Toolkit.getDefaultToolkit().getScreenResolution() / 72.0);
	}

	public static BasicStroke getDefaultStroke() {
		return strokeDefault;
	}

	public static BasicStroke getThinnestStroke() {
		return strokeThinnest;
	}

	/**
	 * Replaces the current transform with g2dTransform when one is given, otherwise builds on
	 * whatever transform is already set. It then applies translation, rotation and scale in that
	 * order, so rotation and scale act about the new origin. The primitive draw methods rely on
	 * this reset because they never undo their own transform changes.
	 */
	public static void preDraw(Graphics2D g2d, AffineTransform g2dTransform, double originX,
							   double originY, double rotation, double scaleX, double scaleY) {
		if (g2dTransform != null)
			g2d.setTransform(g2dTransform);
		g2d.translate(originX, originY);
		if (rotation != 0.0d)
			g2d.rotate(rotation);
		if (scaleX != 1.0d || scaleY != 1.0d)
			g2d.scale(scaleX, scaleY);
	}

	/**
	 * Same as the other preDraw, except that the rotation turns about (rotationOriginX,
	 * rotationOriginY), measured in the already translated space.
	 */
	public static void preDraw(Graphics2D g2d, AffineTransform g2dTransform, double originX,
							   double originY, double rotation, double rotationOriginX, double rotationOriginY, double scaleX,
							   double scaleY) {
		if (g2dTransform != null)
			g2d.setTransform(g2dTransform);
		g2d.translate(originX, originY);
		if (rotation != 0.0d)
			g2d.rotate(rotation, rotationOriginX, rotationOriginY);
		if (scaleX != 1.0d || scaleY != 1.0d)
			g2d.scale(scaleX, scaleY);
	}

	/**
	 * Fills a 1×1 square in user space, so under a zoom the pixel grows with the scale.
	 */
	@SuppressWarnings("UnusedParameters")
	public static void drawPixel(Panel panel, Graphics2D g2d, AffineTransform g2dTransform, double originX, double originY, Color color) {
		if (color == null)
			return;
		preDraw(g2d, g2dTransform, originX, originY, 0d, 1d, 1d);
		g2d.setColor(color);
		g2d.fillRect(0, 0, 1, 1);
	}

	/**
	 * Draws from the local origin to (length, width); here width is the vertical component of the
	 * segment, not a thickness. Nothing is drawn for a null colour or a line width of exactly 0.
	 */
	@SuppressWarnings("UnusedParameters")
	public static void drawLine(Panel panel, Graphics2D g2d, AffineTransform g2dTransform, double originX, double originY,
								double rotation, double scaleX, double scaleY, Object color, double length, double width, double lineWidth, int lineType) {
		if (color == null || lineWidth == 0d)
			return;
		preDraw(g2d, g2dTransform, originX, originY, rotation, scaleX, scaleY);
		setColor(g2d, color);
		setStroke(g2d, (float) lineWidth, lineType);
		Line2D.Double l = line.get();
		l.setLine(0d, 0d, length, width);
		g2d.draw(l);
	}

	/**
	 * A Texture supplies its own Paint; any other non-null object is cast to Color, so other types
	 * throw ClassCastException.
	 */
	private static void setColor(Graphics2D g2d, Object color) {
		if (color instanceof Texture) {
			g2d.setPaint(((Texture) color).getPaint_xjal());
		} else {
			g2d.setColor((Color) color);
		}
	}

	/**
	 * Builds the polyline in the shared per-thread path, fills it if a fill is given, then strokes
	 * it. Nothing is drawn when neither a fill nor a positive border is set, or when there are
	 * fewer than two points.
	 */
	@SuppressWarnings("UnusedParameters")
	public static void drawPolyLine(Panel panel, Graphics2D g2d, AffineTransform g2dTransform, double originX, double originY,
									double rotation, double scaleX, double scaleY, Object borderColor, Object fillColor, int numPoints, double[] xp, double[] yp,
									boolean closed, double borderSize, int borderType, boolean bevelJoins) {
		if ((borderColor == null || borderSize == 0d) && fillColor == null)
			return;

		if (numPoints < 2)
			return;
		preDraw(g2d, g2dTransform, originX, originY, rotation, scaleX, scaleY);
		GeneralPath p = path.get();
		p.reset();
		// Reads xp and yp at indices 0..numPoints−1, so both arrays must hold at least numPoints
		// values.
		p.moveTo((float) xp[0], (float) yp[0]);
		for (int i = 1; i < numPoints; ++i) {
			p.lineTo((float) xp[i], (float) yp[i]);
		}
		if (closed) {
			p.closePath();
		}
		// The fill goes first so the border stroke lands on top of it; a negative borderSize
		// passes the early check but skips the border here.
		if (fillColor != null) {
			setColor(g2d, fillColor);
			g2d.fill(p);
		}
		if (borderColor != null && borderSize > 0d) {
			setColor(g2d, borderColor);
			setStroke(g2d, (float) borderSize, borderType, bevelJoins);
			g2d.draw(p);
		}
	}

	/**
	 * In Bezier mode the points run anchor, control, control, anchor and so on. Otherwise each
	 * pair of neighbours is joined by a smooth cubic whose control points come from the
	 * neighbouring points. Fill and border follow the same rules as drawPolyLine.
	 */
	@SuppressWarnings("UnusedParameters")
	public static void drawCurve(Panel panel, Graphics2D g2d, AffineTransform g2dTransform, double originX, double originY,
								 double rotation, double scaleX, double scaleY, Object borderColor, Object fillColor, int numPoints, boolean isBezier, double[] xp,
								 double[] yp, boolean closed, double borderSize, int borderType) {
		if ((borderColor == null || borderSize == 0d) && fillColor == null)
			return;

		if (numPoints < 2)
			return;
		preDraw(g2d, g2dTransform, originX, originY, rotation, scaleX, scaleY);

		double x2, y2, x3, y3, smooth_value = 3d;
		GeneralPath p = path.get();
		p.reset();
		p.moveTo((float) xp[0], (float) yp[0]);
		if (isBezier) {
			// Open: with 7 points i takes 0 and 3, giving two curves that end at points 3 and 6.
			// Closed: with 6 points, i = 3 reaches i_max − 3, so the second curve ends back at
			// point 0. An open curve with fewer than 4 points gets only a moveTo and shows
			// nothing.
			for (int i = 0, i_max = closed ? numPoints : numPoints - 3; i < i_max; i += 3) {
				if (closed && i >= i_max - 3) {
					x3 = xp[0];
					y3 = yp[0];
				} else {
					x3 = xp[i + 3];
					y3 = yp[i + 3];
				}
				p.curveTo((float) xp[i + 1], (float) yp[i + 1], (float) xp[i + 2],
						(float) yp[i + 2], (float) x3, (float) y3);
			}
		} else {
			// Tangent at each point is (next − previous)/3. An open curve uses its end points
			// themselves as the outer control points. Example, open (0,0),(3,0),(6,3): the first
			// curve has controls (0,0) and (3 − 6/3, 0 − 3/3) = (1,−1) and ends at (3,0). The
			// second has controls (3 + 6/3, 0 + 3/3) = (5,1) and (6,3).
			for (int i = 0, i_max = closed ? numPoints : numPoints - 1; i < i_max; ++i) {
				if (i == numPoints - 1) {
					x3 = xp[0];
					y3 = yp[0];
				} else {
					x3 = xp[i + 1];
					y3 = yp[i + 1];
				}
				double x1, y1;
				if (i == 0 && !closed) {
					x1 = xp[i];
					y1 = yp[i];
				} else {
					x1 = xp[i] + (xp[(i + 1) % numPoints] - xp[(i - 1 + numPoints) % numPoints])
							/ smooth_value;
					y1 = yp[i] + (yp[(i + 1) % numPoints] - yp[(i - 1 + numPoints) % numPoints])
							/ smooth_value;
				}
				if (i + 1 == i_max && !closed) {
					x2 = xp[i + 1];
					y2 = yp[i + 1];
				} else {
					x2 = xp[(i + 1) % numPoints] - (xp[(i + 2) % numPoints] - xp[i]) / smooth_value;
					y2 = yp[(i + 1) % numPoints] - (yp[(i + 2) % numPoints] - yp[i]) / smooth_value;
				}
				p.curveTo((float) x1, (float) y1, (float) x2, (float) y2, (float) x3, (float) y3);
			}
		}
		if (closed) {
			p.closePath();
		}

		if (fillColor != null) {
			setColor(g2d, fillColor);
			g2d.fill(p);
		}

		if (borderColor != null && borderSize > 0d) {
			setColor(g2d, borderColor);
			setStroke(g2d, (float) borderSize, borderType);
			g2d.draw(p);
		}
	}

	/**
	 * Angles are radians measured clockwise from 12 o'clock, and sizeX/sizeY are radii about the
	 * origin. The formula 90 − degrees(fromAngle) with a negated extent converts to Arc2D's
	 * counterclockwise degrees from 3 o'clock. For example, fromAngle 0 with deltaAngle π/2
	 * becomes start 90° and extent −90°, running from the top to the right side.
	 */
	@SuppressWarnings("UnusedParameters")
	public static void drawArc(Panel panel, Graphics2D g2d, AffineTransform g2dTransform, double originX, double originY,
							   double rotation, double scaleX, double scaleY, Object borderColor, Object fillColor, double sizeX,
							   double sizeY, double fromAngle, double deltaAngle, double borderSize, int borderType) {
		if ((borderColor == null || borderSize == 0d) && fillColor == null)
			return;

		if (deltaAngle == 0d || sizeX == 0d || sizeY == 0d)
			return;

		preDraw(g2d, g2dTransform, originX, originY, rotation, scaleX, scaleY);

		Arc2D.Double a = arc.get();

		if (fillColor != null) {
			setColor(g2d, fillColor);

			// The fill uses PIE so the wedge reaches the centre; the outline below uses OPEN, so
			// no radial edges are stroked.
			a.setArc(-sizeX, -sizeY, 2 * sizeX, 2 * sizeY, 90 - Math.toDegrees(fromAngle),
					-Math.toDegrees(deltaAngle), Arc2D.PIE);
			g2d.fill(a);
		}

		if (borderColor != null && borderSize > 0d) {
			setColor(g2d, borderColor);
			setStroke(g2d, (float) borderSize, borderType);

			a.setArc(-sizeX, -sizeY, 2 * sizeX, 2 * sizeY, 90 - Math.toDegrees(fromAngle),
					-Math.toDegrees(deltaAngle), Arc2D.OPEN);
			g2d.draw(a);
		}
	}

	/**
	 * The origin is the top-left corner and the rectangle extends sizeX by sizeY from it; a zero
	 * size draws nothing.
	 */
	@SuppressWarnings("UnusedParameters")
	public static void drawRectangle(Panel panel, Graphics2D g2d, AffineTransform g2dTransform, double originX, double originY,
									 double rotation, double scaleX, double scaleY, Object borderColor, Object fillColor, double sizeX,
									 double sizeY, double borderSize, int borderType) {
		if ((borderColor == null || borderSize == 0d) && fillColor == null)
			return;

		if (sizeX == 0d || sizeY == 0d)
			return;

		preDraw(g2d, g2dTransform, originX, originY, rotation, scaleX, scaleY);
		Rectangle2D.Double r = rectangle.get();

		if (fillColor != null) {
			setColor(g2d, fillColor);
			r.setRect(0d, 0d, sizeX, sizeY);
			g2d.fill(r);
		}

		if (borderColor != null && borderSize > 0d) {
			setColor(g2d, borderColor);
			setStroke(g2d, (float) borderSize, borderType);
			r.setRect(0d, 0d, sizeX, sizeY);
			g2d.draw(r);
		}
	}

	@SuppressWarnings("UnusedParameters")
	public static void drawRoundedRectangle(Panel panel, Graphics2D g2d, AffineTransform g2dTransform, double originX,
											double originY, double rotation, double scaleX, double scaleY, Object borderColor, Object fillColor,
											double sizeX, double sizeY, double radius, double borderSize, int borderType) {
		if ((borderColor == null || borderSize == 0d) && fillColor == null)
			return;

		if (sizeX == 0d || sizeY == 0d)
			return;

		preDraw(g2d, g2dTransform, originX, originY, rotation, scaleX, scaleY);
		RoundRectangle2D.Double r = roundedRectangle.get();

		if (fillColor != null) {
			setColor(g2d, fillColor);
			// RoundRectangle2D takes arc diameters, so the corner radius is doubled.
			r.setRoundRect(0d, 0d, sizeX, sizeY, 2d * radius, 2d * radius);
			g2d.fill(r);
		}

		if (borderColor != null && borderSize > 0d) {
			setColor(g2d, borderColor);
			setStroke(g2d, (float) borderSize, borderType);
			r.setRoundRect(0d, 0d, sizeX, sizeY, 2d * radius, 2d * radius);
			g2d.draw(r);
		}
	}

	/**
	 * sizeX and sizeY are radii, so the ellipse is centred on the origin with its bounds running
	 * from −size to +size.
	 */
	@SuppressWarnings("UnusedParameters")
	public static void drawOval(Panel panel, Graphics2D g2d, AffineTransform g2dTransform, double originX, double originY,
								double rotation, double scaleX, double scaleY, Object borderColor, Object fillColor, double sizeX,
								double sizeY, double borderSize, int borderType) {
		if ((borderColor == null || borderSize == 0d) && fillColor == null)
			return;

		if (sizeX == 0d || sizeY == 0d)
			return;

		preDraw(g2d, g2dTransform, originX, originY, rotation, scaleX, scaleY);
		Ellipse2D.Double e = ellipse.get();

		if (fillColor != null) {
			setColor(g2d, fillColor);
			e.setFrame(-sizeX, -sizeY, 2 * sizeX, 2 * sizeY);
			g2d.fill(e);
		}

		if (borderColor != null && borderSize > 0d) {
			setColor(g2d, borderColor);
			setStroke(g2d, (float) borderSize, borderType);
			e.setFrame(-sizeX, -sizeY, 2 * sizeX, 2 * sizeY);
			g2d.draw(e);
		}
	}

	/**
	 * Nothing is drawn for a null colour or for null or empty text; the text's top, not its
	 * baseline, sits at the local origin.
	 */
	@SuppressWarnings("UnusedParameters")
	public static void drawText(Panel panel, Graphics2D g2d, AffineTransform g2dTransform, double originX, double originY, double rotation,
								double scaleX, double scaleY, Color color, String text, Font font, int alignment) {
		if (color == null || text == null || text.equals(""))
			return;

		preDraw(g2d, g2dTransform, originX, originY, rotation, scaleX, scaleY);
		g2d.setColor(color);

		drawText(g2d, text, font, alignment);
	}

	private static void drawText(Graphics2D g2d, String text, Font font, int alignment) {
		g2d.setFont(font);
		FontRenderContext rc = fontRC.get();
		int ascent = (int) font.getLineMetrics("A", rc).getAscent();
		// The first baseline sits at the ascent of "A" and each later line moves down one line
		// height. StringTokenizer returns no empty tokens, so blank lines between two newlines
		// disappear instead of leaving a gap.
		if (text.indexOf('\n') >= 0) {
			StringTokenizer st = new StringTokenizer(text, "\n");
			int x = 0, y = ascent, lineHeight = (int) font.getLineMetrics("A", rc).getHeight();
			while (st.hasMoreTokens()) {
				String line = st.nextToken();
				drawString(g2d, font, rc, line, x, y, alignment);
				y += lineHeight;
			}
		} else {
			// Left-aligned single lines skip the width measurement that drawString needs for
			// centring or right alignment.
			if (alignment == 0) {
				g2d.drawString(text, 0, ascent);
			} else {
				drawString(g2d, font, rc, text, 0, ascent, alignment);
			}
		}
	}

	/**
	 * Fetches a bitmap from the panel's image cache at about the device pixel size the image will
	 * cover, then draws it stretched to sizeX by sizeY in user space.
	 */
	@SuppressWarnings("UnusedParameters")
	public static void drawImage(Panel panel, Graphics2D g2d, AffineTransform g2dTransform, double originX, double originY,
								 double rotation, double scaleX, double scaleY, double offsetX, double offsetY, double sizeX, double sizeY,
								 Presentable presentable, String className, String resourceName) {
		if (sizeX == 0d || sizeY == 0d)
			return;

		if (offsetX == 0d && offsetY == 0d) {
			preDraw(g2d, g2dTransform, originX, originY, rotation, scaleX, scaleY);
		} else {
			// With an offset, the image is placed at origin + scaled offset, but the rotation
			// pivots at (−dx, −dy) in that translated space, which is the original origin; the
			// image therefore swings around the origin, not around its own corner.
			double dx = offsetX * scaleX, dy = offsetY * scaleY;
			preDraw(g2d, g2dTransform, originX + dx, originY + dy, rotation, -dx, -dy, scaleX, scaleY);
		}

		double sizeReduction = 1d;

		int w, h;

		AffineTransform at = g2d.getTransform();
		double[] srcPts = IMAGE_TMP_COORDS_ARRAY.get();
		at.transform(srcPts, 0, srcPts, 6, 3);
		// Device pixels per user unit along each local axis; for example, a uniform zoom of 2 with
		// sizeX 50 gives kx = 2 × 50 = 100 pixels.
		double kx = Utilities.getLength(srcPts[8] - srcPts[6], srcPts[9] - srcPts[7]);
		double ky = Utilities.getLength(srcPts[10] - srcPts[6], srcPts[11] - srcPts[7]);

		kx *= sizeX;
		ky *= sizeY;

		BufferedImage i;

		// retry with a smaller image until the cache provides one
		do {
			double sizeReductionSqrt = Math.sqrt(sizeReduction);
			w = (int) Math.round(sizeReductionSqrt * kx);
			h = (int) Math.round(sizeReductionSqrt * ky);
			i = panel.getImageCache().getImage(presentable, className, resourceName, w, h);
			if (i == null) {
				sizeReduction /= 1.5d;
			}
		} while (i == null);
		// The bitmap is always drawn at the full user size, so one returned at reduced resolution
		// is stretched up to cover the same area.
		g2d.drawImage(i, 0, 0, (int) sizeX, (int) sizeY, null);
	}

	/**
	 * Same sizing and retry scheme as drawImage, but the bitmap is rendered by the cache's getCAD
	 * from the model and material arguments.
	 */
	@SuppressWarnings("UnusedParameters")
	public static void drawCAD(Panel panel, Graphics2D g, AffineTransform g2dTransform, double originX, double originY, double rotation, double scaleX,
							   double scaleY, double width, double height, Presentable presentable, String className, String resourceName, int resourceKind,
							   Color modelColor, String[] materialNames, boolean[] usedFlags, Color[] color, int customMaterialNumber, final boolean optimizeShading) {
		if (width == 0d || height == 0d)
			return;
		// Draws nothing when the engine's getProEditionPart() reports 0.
		if (((License) presentable.getEngine().getVMethods()).getProEditionPart() == 0)
			return;
		preDraw(g, g2dTransform, originX, originY, rotation, scaleX, scaleY);

		double sizeReduction = 1d;

		AffineTransform at = g.getTransform();
		double[] srcPts = IMAGE_TMP_COORDS_ARRAY.get();
		at.transform(srcPts, 0, srcPts, 6, 3);
		double kx = Utilities.getLength(srcPts[8] - srcPts[6], srcPts[9] - srcPts[7]);
		double ky = Utilities.getLength(srcPts[10] - srcPts[6], srcPts[11] - srcPts[7]);

		kx *= width;
		ky *= height;

		do {
			double sizeReductionSqrt = Math.sqrt(sizeReduction);
			int w = (int) Math.round(sizeReductionSqrt * kx);
			int h = (int) Math.round(sizeReductionSqrt * ky);
			final BufferedImage cad = panel.getImageCache().getCAD(presentable, className, resourceName, resourceKind, w, h, modelColor, materialNames, usedFlags, color, customMaterialNumber, optimizeShading);
			if (cad == null) {
				sizeReduction /= 1.5d;
				continue;
			}
			g.drawImage(cad, 0, 0, (int) width, (int) height, null);
			break;
		} while (true);
	}

	/**
	 * Icon methods translate to the anchor, draw at fixed offsets and translate back, leaving the
	 * caller's transform unchanged. Flag bit 4096 switches the triangular mark to white with an
	 * outline. Without a descriptor and without that bit, the disc is left unfilled and its
	 * outline is grey.
	 */
	@SuppressWarnings("UnusedParameters")
	public static void drawParameter(Panel panel, Graphics2D g2d, int originX, int originY, int textX, int textY, String name,
									 String descriptor, final int flags) {
		g2d.translate(originX, originY);
		Color color;
		final boolean isDirectMethod = Utils.hasFlag(flags, 4096);
		if (descriptor == null && !isDirectMethod) {
			color = UtilitiesDrawing.colorVariableNull;
		} else {
			color = UtilitiesColor.BLACK;
		}
		if (descriptor != null || isDirectMethod) {
			g2d.setColor(UtilitiesDrawing.colorParameterFill);
			g2d.fillOval(-6, -6, 12, 12);
		}
		g2d.setStroke(UtilitiesDrawing.getDefaultStroke());
		g2d.setColor(color);
		g2d.drawOval(-6, -6, 12, 12);
		if (isDirectMethod) {
			g2d.setColor(UtilitiesColor.WHITE);
			g2d.fillPolygon(UtilitiesDrawing.parameterFidDx, UtilitiesDrawing.parameterFidDy, UtilitiesDrawing.parameterFidDx.length);
			g2d.setColor(color);
			g2d.drawPolygon(UtilitiesDrawing.parameterFidDx, UtilitiesDrawing.parameterFidDy, UtilitiesDrawing.parameterFidDx.length);
		} else {
			g2d.fillPolygon(UtilitiesDrawing.parameterFidDx, UtilitiesDrawing.parameterFidDy, UtilitiesDrawing.parameterFidDx.length);
		}
		// formatVariableName appends " [..]" to the name when flag bit 64 is set.
		UtilitiesDrawing.drawNameAndInfo(panel, g2d, textX, textY, formatVariableName(name, flags), descriptor, UtilitiesDrawing.colorInfo);
		g2d.translate(-originX, -originY);
	}

	@SuppressWarnings("UnusedParameters")
	public static void drawPlainVariable(Panel panel, Graphics2D g2d, int originX, int originY, int textX, int textY, String name,
										 String descriptor, boolean drawLine) {
		g2d.translate(originX, originY);
		Color color;
		if (descriptor == null) {
			color = UtilitiesDrawing.colorVariableNull;
		} else {
			color = UtilitiesDrawing.colorPlainVariableFill;
		}
		g2d.setColor(color);
		g2d.fillOval(-8, -8, 16, 16);
		g2d.setColor(UtilitiesColor.WHITE);
		// Halving and then doubling the scale is exact in binary floating point, so the transform
		// returns to its previous state.
		g2d.scale(0.5, 0.5);
		g2d.fillPolygon(UtilitiesDrawing.plainVarDx, UtilitiesDrawing.plainVarDy, UtilitiesDrawing.plainVarDx.length);
		g2d.scale(2, 2);
		// drawLine adds two horizontal lines across the icon, above and below its centre line.
		if (drawLine) {
			g2d.setColor(UtilitiesColor.BLACK);
			g2d.setStroke(UtilitiesDrawing.getDefaultStroke());
			g2d.drawLine(-10, -1, 10, -1);
			g2d.drawLine(-10, 1, 10, 1);
		}
		UtilitiesDrawing.drawNameAndInfo(panel, g2d, textX, textY, name, descriptor, UtilitiesDrawing.colorInfo);
		g2d.translate(-originX, -originY);
	}

	@SuppressWarnings("UnusedParameters")
	public static void drawCollection(Panel panel, Graphics2D g2d, int originX, int originY, int textX, int textY, String name,
									  String descriptor) {
		g2d.translate(originX, originY);
		Color color;
		if (descriptor == null) {
			color = UtilitiesDrawing.colorVariableNull;
		} else {
			color = UtilitiesColor.BLACK;
		}
		g2d.setColor(color);
		// Three overlapping 11-pixel discs with 9-pixel white centres form rings, and 5-pixel dots
		// are then placed inside them. All parts turn grey when there is no descriptor.
		g2d.fillOval(-8, -8, 11, 11);
		g2d.fillOval(-8, -1, 11, 11);
		g2d.fillOval(-1, -4, 11, 11);
		g2d.setColor(UtilitiesColor.WHITE);
		g2d.fillOval(-7, -7, 9, 9);
		g2d.fillOval(-7, 0, 9, 9);
		g2d.fillOval(0, -3, 9, 9);
		if (descriptor == null) {
			color = UtilitiesDrawing.colorVariableNull;
		} else {
			color = UtilitiesDrawing.colorPlainVariableFill;
		}
		g2d.setColor(color);
		g2d.fillOval(-5, -5, 5, 5);
		g2d.fillOval(-5, 2, 5, 5);
		g2d.fillOval(2, -1, 5, 5);
		UtilitiesDrawing.drawNameAndInfo(panel, g2d, textX, textY, name, descriptor, UtilitiesDrawing.colorInfo);
		g2d.translate(-originX, -originY);
	}

	@SuppressWarnings("UnusedParameters")
	public static void drawFunction(Panel panel, Graphics2D g2d, int originX, int originY, int textX, int textY, String name,
									String descriptor) {
		g2d.translate(originX, originY);
		g2d.setColor(UtilitiesDrawing.colorFunctionFill);
		g2d.fillOval(-8, -8, 16, 16);
		g2d.setColor(UtilitiesColor.WHITE);
		g2d.scale(0.5, 0.5);
		g2d.fillPolygon(UtilitiesDrawing.functionDx, UtilitiesDrawing.functionDy, UtilitiesDrawing.functionDx.length);
		g2d.scale(2, 2);
		UtilitiesDrawing.drawNameAndInfo(panel, g2d, textX, textY, name, descriptor, UtilitiesDrawing.colorInfo);
		g2d.translate(-originX, -originY);
	}

	@SuppressWarnings("UnusedParameters")
	public static void drawTableFunction(Panel panel, Graphics2D g2d, int originX, int originY, int textX, int textY, String name,
										 String descriptor) {
		g2d.translate(originX, originY);
		g2d.setColor(UtilitiesDrawing.colorFunctionFill);
		g2d.fillOval(-8, -8, 16, 16);
		g2d.setColor(UtilitiesColor.WHITE);
		g2d.scale(0.5, 0.5);
		g2d.fillPolygon(UtilitiesDrawing.functionDx, UtilitiesDrawing.functionDy, UtilitiesDrawing.functionDx.length);
		g2d.scale(2, 2);
		g2d.setStroke(UtilitiesDrawing.getDefaultStroke());
		g2d.setBackground(UtilitiesColor.WHITE);
		// Blank grid cell area 8×9 in the lower right, painted with the white set before the
		// glyph, then crossed by grey lines and given a black border.
		g2d.fillRect(1, 0, 8, 9);
		g2d.setColor(UtilitiesColor.LIGHT_GREY);
		g2d.drawLine(1, 3, 9, 3);
		g2d.drawLine(1, 6, 9, 6);
		g2d.drawLine(4, 0, 4, 9);
		g2d.setColor(UtilitiesColor.BLACK);
		g2d.drawRect(1, 0, 8, 9);
		UtilitiesDrawing.drawNameAndInfo(panel, g2d, textX, textY, name, descriptor, UtilitiesDrawing.colorInfo);
		g2d.translate(-originX, -originY);
	}

	/**
	 * Stadium-shaped block centred horizontally on the origin, with only the name label; its
	 * descriptor is always null.
	 */
	@SuppressWarnings("UnusedParameters")
	public static void drawActionChart(Panel panel, Graphics2D g2d, int originX, int originY, int width, int height, int textX, int textY,
									   String name, Color lineColor) {
		g2d.translate(originX, originY);
		drawActionChartBlock(g2d, width, height, lineColor);
		drawNameAndInfo(panel, g2d, textX, textY, name, null, colorInfo);
		g2d.translate(-originX, -originY);
	}

	@SuppressWarnings({"UnusedParameters", "SuspiciousNameCombination"})
	public static void drawReturnBlock(Panel panel, Graphics2D g2d, int originX, int originY, int size, int height, String text,
									   boolean isComment, Color lineColor) {
		g2d.translate(originX, originY);
		drawActionChartBlock(g2d, size, height, lineColor);
		// The block is centred on x = 0, but the text box starts at x = 0, so the text is drawn
		// after shifting left by half the size. The final translate undoes both shifts.
		g2d.translate(-size / 2.0, 0);
		drawActionChartBlockText(g2d, size, height, 0f, 0f, text, true,
				isComment ? ACTIONCHART_COMMENT_COLOR
						: UtilitiesColor.BLACK);
		g2d.translate(-originX + size / 2.0, -originY);
	}

	/**
	 * Either a clockwise 270° circle of radius 5 centred 10 units below the anchor with an
	 * arrowhead, or an X spanning y 5 to 15, both in a 3-pixel stroke.
	 */
	@SuppressWarnings("UnusedParameters")
	public static void drawBreakBlock(Panel panel, Graphics2D g2d, int originX, int originY, int width, int height, boolean arrow,
									  Color color) {
		g2d.translate(originX, originY);
		drawActionChartBlock(g2d, width, height, color);
		g2d.setStroke(stroke3px);
		g2d.setColor(ACTIONCHART_BREAK_COLOR);
		if (arrow) {
			int r = 5;
			g2d.drawArc(-r, r, r * 2, r * 2, 90, -270);
			g2d.fillPolygon(ACTION_CHART_BREAK_ARROW_POINTS_X, ACTION_CHART_BREAK_ARROW_POINTS_Y,
					ACTION_CHART_BREAK_ARROW_POINTS_X.length);
		} else {
			g2d.drawLine(-5, 5, 5, 15);
			g2d.drawLine(5, 5, -5, 15);
		}
		// Leaves the default stroke set, as the next icon methods expect it.
		g2d.setStroke(strokeDefault);
		g2d.translate(-originX, -originY);
	}

	@SuppressWarnings({"UnusedParameters", "SuspiciousNameCombination"})
	public static void drawCodeBlock(Panel panel, Graphics2D g2d, int itemX, int itemY, int width, int height, String codeText,
									 boolean isComment, Color lineColor) {
		int arc = 10;
		// itemX is the block's horizontal centre; shifting by half the width puts the rounded
		// rectangle's left edge at x = 0.
		g2d.translate(itemX - width / 2.0, itemY);
		if (lineColor == null) {
			lineColor = ACTIONCHART_COLOR;
		}
		g2d.setStroke(strokeDefault);
		g2d.setColor(lineColor);
		g2d.fillRoundRect(0, 0, width, height, arc, arc);
		g2d.setColor(ACTIONCHART_LINE_COLOR);
		g2d.drawRoundRect(0, 0, width, height, arc, arc);
		// Comments are centred in the comment colour; code is left-aligned, padded 9 units left
		// and right and 6 units top and bottom.
		drawActionChartBlockText(g2d, width, height, ACTIONCHART_CODE_HPADDING,
				ACTIONCHART_CODE_VPADDING, codeText, isComment,
				isComment ? ACTIONCHART_COMMENT_COLOR : UtilitiesColor.BLACK);
		g2d.translate(-itemX + width / 2.0, -itemY);
	}

	@SuppressWarnings("UnusedParameters")
	public static void drawLoopBlock(Panel panel, Graphics2D g2d, int originX, int originY, int width, int height, String title,
									 boolean isComment, Color lineColor) {
		g2d.translate(originX, originY);
		if (lineColor == null) {
			lineColor = ACTIONCHART_COLOR;
		}
		GeneralPath p = path.get();
		p.reset();
		// Hexagon whose pointed ends each take height/3 horizontally. The coordinates use integer
		// division, so for width 101 and height 30 the top edge starts at 50 − 10 = 40.
		p.moveTo(width / 2 - height / 3, 0);
		p.lineTo(width / 2, height / 2);
		p.lineTo(width / 2 - height / 3, height);
		p.lineTo(-width / 2 + height / 3, height);
		p.lineTo(-width / 2, height / 2);
		p.lineTo(-width / 2 + height / 3, 0);
		p.closePath();
		g2d.setStroke(strokeDefault);
		g2d.setColor(lineColor);
		g2d.fill(p);
		g2d.setColor(ACTIONCHART_LINE_COLOR);
		g2d.draw(p);
		g2d.translate(-width / 2.0, 0);
		// Text is padded by height/3 at each side so it stays out of the pointed ends.
		drawActionChartBlockText(g2d, width, height, height / 3f, 0f, title, true,
				isComment ? ACTIONCHART_COMMENT_COLOR
						: UtilitiesColor.BLACK);
		g2d.translate(-originX + width / 2.0, -originY);
	}

	/**
	 * Translucent area with a dashed border and two arrowheads: one on the left edge 10 units
	 * below the top, pointing up, and one on the right edge 10 units above the bottom, pointing
	 * down.
	 */
	public static void drawLoopArea(Panel panel, Graphics2D g2d, int x, int y, int width, int height) {
		g2d.setColor(ACTIONCHART_LOOP_AREA_COLOR);
		g2d.fillRect(x, y, width, height);
		g2d.setColor(UtilitiesColor.BLACK);
		g2d.setStroke(strokeLoopArea);
		g2d.drawRect(x, y, width, height);
		g2d.setStroke(strokeDefault);
		g2d.drawLine(x, y + 10, x - 4, y + 10 + 9);
		g2d.drawLine(x, y + 10, x + 4, y + 10 + 9);
		g2d.drawLine(x + width, y + height - 10, x + width - 4, y + height - 10 - 9);
		g2d.drawLine(x + width, y + height - 10, x + width + 4, y + height - 10 - 9);
	}

	/**
	 * Diamond with its top vertex at the anchor and its side vertices at ±width/2. Lines run from
	 * each side vertex out to trueX or falseX, then down each branch to lastDecisionPointY and
	 * back to x = 0. A branch that is not active is drawn grey and dashed.
	 */
	@SuppressWarnings({"UnusedParameters", "unused"})
	public static void drawDecisionBlock(Panel panel, Graphics2D g2d, int x, int y, int width, int height, String text, boolean isComment,
										 Color lineColor,
										 boolean isTrueActive, int trueX, int trueY,
										 boolean isFalseActive, int falseX, int falseY,
										 int lastDecisionPointY, int changedMarks) {
		g2d.translate(x, y);
		if (lineColor == null) {
			lineColor = ACTIONCHART_COLOR;
		}
		g2d.setStroke(strokeDefault);

		g2d.setColor(UtilitiesColor.BLACK);
		g2d.drawLine(width / 2, height / 2, trueX, height / 2);
		g2d.drawLine(-width / 2, height / 2, falseX, height / 2);

		GeneralPath p = path.get();
		p.reset();
		p.moveTo(0, 0);
		p.lineTo(width / 2, height / 2);
		p.lineTo(0, height);
		p.lineTo(-width / 2, height / 2);
		p.closePath();
		g2d.setColor(lineColor);
		g2d.fill(p);
		g2d.setColor(ACTIONCHART_LINE_COLOR);
		g2d.draw(p);

		g2d.setColor(isFalseActive ? UtilitiesColor.BLACK : UtilitiesColor.GRAY);
		g2d.setStroke(isFalseActive ? strokeDefault : strokeVirtualDecisionBranch);
		g2d.drawLine(falseX, falseY, falseX, lastDecisionPointY);
		g2d.drawLine(falseX, lastDecisionPointY, 0, lastDecisionPointY);

		g2d.setColor(isTrueActive ? UtilitiesColor.BLACK : UtilitiesColor.GRAY);
		g2d.setStroke(isTrueActive ? strokeDefault : strokeVirtualDecisionBranch);
		g2d.drawLine(trueX, trueY, trueX, lastDecisionPointY);
		g2d.drawLine(trueX, lastDecisionPointY, 0, lastDecisionPointY);

		g2d.setStroke(strokeDefault);
		g2d.setColor(UtilitiesColor.BLACK);
		paintDecisionBranchesText(g2d, width, height, true, changedMarks);
		// XOR with 4 gives the false label the mirrored case: changedMarks 0 puts true right of
		// the diamond and false (case 4) left of it; 2 gives true right and false below-left (6);
		// 1 gives true below-right and false left (5).
		paintDecisionBranchesText(g2d, width, height, false, changedMarks ^ 4);

		// The shift to the left edge and the later shift of width/2 cancel out. The text is
		// centred in the diamond with a quarter of its width and height as padding.
		float tx = -width / 2f;
		g2d.translate(tx, 0);
		drawActionChartBlockText(g2d, width, height, width / 4f, height / 4f, text,
				true,
				isComment ? ACTIONCHART_COMMENT_COLOR : UtilitiesColor.BLACK);
		g2d.translate(width / 2f, 0f);

		// The join dot appears only when both branches are active. A 5-pixel oval at (−2, y−2) is
		// centred at (0.5, y+0.5), and the half-pixel shift moves it onto (0, lastDecisionPointY).
		if (isTrueActive && isFalseActive) {
			g2d.setColor(UtilitiesColor.BLACK);
			g2d.translate(-.5, -.5);
			g2d.fillOval(-2, lastDecisionPointY - 2, 5, 5);
			g2d.translate(.5, .5);
		}

		g2d.translate(-x, -y);
	}

	/**
	 * Places the label beside the diamond, using extents[0] for width, extents[1] for height and
	 * extents[2] for ascent. Cases 0 and 2 go right of the right vertex, 4 and 5 left of the left
	 * vertex, 1 below-right of the bottom vertex and 6 below-left. Any other value draws nothing.
	 * Example, case 0 with width 80, height 40, label height 16 and ascent 12: x = 40 + 4 = 44 and
	 * y = 20 − 16 − 4 + 12 = 12.
	 */
	private static void paintDecisionBranchesText(Graphics2D g2d, int width, int height, boolean isTrue, int changedMarks) {
		g2d.setFont(isTrue ? getDefaultFont(Font.BOLD) : getDefaultFont());
		float[] extents = isTrue ? trueExtents : falseExtents;
		String str = String.valueOf(isTrue);
		float x = width / 2;
		float y = height / 2;
		float y2 = height;
		switch (changedMarks) {
			case 0:
			case 2:
				g2d.drawString(str, x + extents[1] / 4f,
						y - extents[1] - extents[1] / 4f + extents[2]);
				break;
			case 1:
				g2d.drawString(str, extents[1] / 2f, y2 + extents[2]);
				break;
			case 4:
			case 5:
				g2d.drawString(str, -x - extents[0] - extents[1] / 4f,
						y - extents[1] - extents[1] / 4f + extents[2]);
				break;
			case 6:
				g2d.drawString(str, -extents[0] - extents[1] / 2f, y2 + extents[2]);
				break;
			default:
				break;
		}
	}

	@SuppressWarnings("UnusedParameters")
	public static void drawLocalVariable(Panel panel, Graphics2D g2d, int x, int y, int width, int height, String id,
										 boolean isComment, Color lineColor) {
		g2d.translate(x, y);
		g2d.setStroke(strokeDefault);
		if (lineColor == null)
			lineColor = ACTIONCHART_COLOR;
		g2d.setColor(lineColor);
		// Pentagon shape: a rectangle whose bottom edge becomes a point; the sides stop a quarter
		// of the height above the tip.
		int d = height / 4;
		GeneralPath p = path.get();
		p.reset();
		p.moveTo(width / 2, 0f);
		p.lineTo(width / 2, height - d);
		p.lineTo(0f, height);
		p.lineTo(-width / 2, height - d);
		p.lineTo(-width / 2, 0f);
		p.closePath();
		g2d.fill(p);
		g2d.setColor(ACTIONCHART_LINE_COLOR);
		g2d.draw(p);
		g2d.translate(-width / 2.0, 0);
		// The text box covers only 7/8 of the height, keeping the label above the point, and has 9
		// units of side padding.
		drawActionChartBlockText(g2d, width, height * 7 / 8, 9f, 0f, id,
				true,
				isComment ? ACTIONCHART_COMMENT_COLOR : UtilitiesColor.BLACK);
		g2d.translate(-x + width / 2.0, -y);
	}

	/**
	 * Stadium shape centred on x = 0: a right half-ellipse from −90° to 90° and a left one from
	 * 90° to 270°, each min(width, height) wide and the full height. The connected appends and
	 * closePath add the straight top and bottom. With width 100 and height 30 the curved ends are
	 * centred at x = ±35 and the shape spans −50..50.
	 */
	private static void drawActionChartBlock(Graphics2D g2d, int width, int height, Color color) {
		Arc2D.Double a = arc.get();
		GeneralPath p = path.get();
		p.reset();
		int minSize = Math.min(height, width);
		a.setArc((width) / 2D - minSize, 0, minSize, height, -90, 180, Arc2D.OPEN);
		p.append(a, true);
		a.setArc(-(width) / 2D, 0, minSize, height, 90, 180, Arc2D.OPEN);
		p.append(a, true);
		p.closePath();
		if (color == null) {
			color = ACTIONCHART_COLOR;
		}
		g2d.setStroke(strokeDefault);
		g2d.setColor(color);
		g2d.fill(p);
		g2d.setColor(ACTIONCHART_LINE_COLOR);
		g2d.draw(p);
	}

	/**
	 * Draws text clipped to the padded box (hPadding, vPadding, width − 2h, height − 2v) whose
	 * left edge is at the current x = 0. When isCentered is false the text is left-aligned at the
	 * padding. When it is true the text is centred, falling back to the padding edge if it is
	 * wider or taller than the box.
	 */
	private static void drawActionChartBlockText(Graphics2D g2d, int width, int height, float hPadding, float vPadding,
												 String text, boolean isCentered, Color color) {
		if (text == null)
			return;
		// The caller's clip is restored at the end, so later drawing is not cut to this box.
		Shape clip = g2d.getClip();
		Rectangle2D.Double r = rectangle.get();
		r.setRect(hPadding, vPadding, width - 2 * hPadding, height - 2 * vPadding);
		g2d.setClip(r);
		g2d.setColor(color);

		Font font = getDefaultFont();
		g2d.setFont(font);
		FontRenderContext rc = fontRC.get();
		// The first baseline starts at the ascent, truncated to whole units, measured on the whole
		// string.
		float y = (int) font.getLineMetrics(text, rc).getAscent();
		float x;
		if (text.indexOf('\n') >= 0) {
			int lines;
			StringTokenizer st;
			if (!isCentered) {
				st = new StringTokenizer(text, "\n");
				lines = st.countTokens();
				x = hPadding;
			} else {
				st = new StringTokenizer(text, "\n");
				float w = 0f;
				double h = 0d;
				lines = 0;
				while (st.hasMoreTokens()) {
					Rectangle2D bounds = font.getStringBounds(st.nextToken(), rc);
					if (bounds.getWidth() > w) {
						w = (float) bounds.getWidth();
					}
					if (bounds.getHeight() > h) {
						h = bounds.getHeight();
					}
					++lines;
				}
				// The whole block is centred by its widest line; for example, box width 100 with a
				// widest line of 60 starts every line at x = 20.
				x = w > r.width ? hPadding : (float) ((width - w) / 2D);
				st = new StringTokenizer(text, "\n");
			}
			int lineHeight = (int) font.getLineMetrics("A", rc).getHeight();
			int maxHeight = lines * lineHeight;
			// The vertical block height is lines × line height of "A"; it is centred only when
			// centring is on and it fits in the padded box.
			float innerY = (!isCentered || maxHeight > r.height) ? vPadding
					: (float) ((height - maxHeight) / 2D);
			y += innerY;
			while (st.hasMoreTokens()) {
				String line = st.nextToken();
				g2d.drawString(line, x, y);
				y += lineHeight;
			}
		} else {
			if (!isCentered) {
				x = hPadding;
				y += vPadding;
			} else {
				Rectangle2D bounds = font.getStringBounds(text, rc);
				x = bounds.getWidth() > r.width ? hPadding
						: (float) ((width - bounds.getWidth()) / 2D);
				// y then becomes ascent + (height − text height)/2, which centres one line in the
				// full block height.
				y += (bounds.getHeight() > r.height) ? vPadding
						: (float) ((height - bounds.getHeight()) / 2D);
			}
			g2d.drawString(text, x, y);
		}
		g2d.setClip(clip);
	}

	/**
	 * Vertical line at x1 from y1 to y2, with a V head whose point is 1 unit before y2 and whose
	 * arms reach 8 units back toward y1.
	 */
	@SuppressWarnings("UnusedParameters")
	public static void drawActionChartLink(Panel panel, Graphics2D g2d, int x1, int y1, int y2) {
		g2d.setStroke(strokeDefault);
		g2d.setColor(UtilitiesColor.BLACK);
		g2d.drawLine(x1, y2, x1, y1);
		g2d.drawLine(x1, y2 - 1, x1 - 4, y2 - 9);
		g2d.drawLine(x1, y2 - 1, x1 + 4, y2 - 9);
	}

	/**
	 * Each of the dataset, statistics and histogram icons draws its own decoration first, then
	 * calls finishDrawDataElement to overlay the common disc and glyph and the label.
	 */
	@SuppressWarnings("UnusedParameters")
	public static void drawDataset(Panel panel, Graphics2D g2d, int originX, int originY, int textX, int textY, String name, String descriptor) {
		g2d.translate(originX, originY);
		g2d.setColor(UtilitiesColor.darkGray);
		g2d.setStroke(strokeDashed);
		g2d.drawRect(-4, -12, 15, 15);
		g2d.setColor(UtilitiesColor.lightGrey);
		g2d.setStroke(strokeDefault);
		g2d.drawLine(1, -12, 1, 2);
		g2d.drawLine(6, -12, 6, 2);
		g2d.drawLine(-4, -2, 11, -2);
		g2d.drawLine(-4, -7, 11, -7);
		g2d.setColor(UtilitiesColor.red);
		g2d.fillOval(3, -10, 2, 2);
		g2d.setColor(UtilitiesColor.yellow);
		g2d.fillOval(7, -9, 2, 2);
		g2d.setColor(UtilitiesColor.blue);
		g2d.fillOval(9, -4, 2, 2);
		finishDrawDataElement(panel, g2d, textX, textY, name, descriptor);
		g2d.translate(-originX, -originY);
	}

	/**
	 * Shared ending: purple disc with a half-scale white glyph, then the label. It leaves the
	 * anchor translation in place, and each caller undoes that translation afterwards.
	 */
	private static void finishDrawDataElement(Panel panel, Graphics2D g2d, int textX, int textY, String name, String descriptor) {
		g2d.setColor(UtilitiesDrawing.colorDataElementFill);
		g2d.fillOval(-8, -8, 16, 16);
		g2d.setColor(UtilitiesColor.WHITE);
		g2d.scale(0.5, 0.5);
		g2d.fillPolygon(UtilitiesDrawing.dataElementDx, UtilitiesDrawing.dataElementDy, UtilitiesDrawing.dataElementDx.length);
		g2d.scale(2, 2);
		UtilitiesDrawing.drawNameAndInfo(panel, g2d, textX, textY, name, descriptor, UtilitiesDrawing.colorInfo);
	}

	@SuppressWarnings("UnusedParameters")
	public static void drawStatistics(Panel panel, Graphics2D g2d, int originX, int originY, int textX, int textY, String name, String descriptor) {
		g2d.translate(originX, originY);
		g2d.setColor(UtilitiesColor.black);
		g2d.setStroke(strokeDefault);
		g2d.drawPolyline(statisticsDx, statisticsDy, statisticsDx.length);
		g2d.setStroke(stroke2px);
		g2d.drawLine(12, -8, 12, -10);
		g2d.drawLine(5, -10, 9, -5);
		g2d.drawLine(9, -5, 5, 0);
		g2d.drawLine(12, 0, 12, -2);
		finishDrawDataElement(panel, g2d, textX, textY, name, descriptor);
		g2d.translate(-originX, -originY);
	}

	@SuppressWarnings("UnusedParameters")
	public static void drawHistogramData(Panel panel, Graphics2D g2d, int originX, int originY, int textX, int textY, String name, String descriptor) {
		g2d.translate(originX, originY);
		g2d.setColor(UtilitiesColor.darkGray);
		g2d.setStroke(strokeDashed);
		g2d.drawLine(0, 3, 13, 3);
		g2d.setColor(UtilitiesDrawing.colorHistogramData);
		// Four 2-wide bars of heights 12, 14, 10 and 6, all ending at y = 2 just above the dashed
		// baseline.
		g2d.fillRect(1, -10, 2, 12);
		g2d.fillRect(4, -12, 2, 14);
		g2d.fillRect(7, -8, 2, 10);
		g2d.fillRect(10, -4, 2, 6);
		finishDrawDataElement(panel, g2d, textX, textY, name, descriptor);
		g2d.translate(-originX, -originY);
	}

	@SuppressWarnings("UnusedParameters")
	public static void drawHistogram2DData(Panel panel, Graphics2D g2d, int originX, int originY, int textX, int textY, String name, String descriptor) {
		g2d.translate(originX, originY);
		g2d.setColor(UtilitiesColor.darkGray);
		g2d.setStroke(strokeDashed);
		g2d.drawLine(-5, -13, -5, 5);
		g2d.drawLine(0, 3, 13, 3);
		g2d.setColor(UtilitiesDrawing.colorHistogramData80);
		g2d.fillRect(-3, -13, 3, 3);
		g2d.setColor(UtilitiesDrawing.colorHistogramData128);
		g2d.fillRect(1, -13, 3, 3);
		g2d.setColor(UtilitiesDrawing.colorHistogramData80);
		g2d.fillRect(5, -13, 3, 3);
		g2d.setColor(UtilitiesDrawing.colorHistogramData192);
		g2d.fillRect(1, -9, 3, 3);
		g2d.setColor(UtilitiesDrawing.colorHistogramData);
		g2d.fillRect(5, -9, 3, 3);
		g2d.setColor(UtilitiesDrawing.colorHistogramData30);
		g2d.fillRect(9, -9, 3, 3);
		g2d.setColor(UtilitiesDrawing.colorHistogramData128);
		g2d.fillRect(5, -5, 3, 3);
		g2d.setColor(UtilitiesDrawing.colorHistogramData192);
		g2d.fillRect(9, -5, 3, 3);
		g2d.setColor(UtilitiesDrawing.colorHistogramData80);
		g2d.fillRect(9, -1, 3, 3);
		finishDrawDataElement(panel, g2d, textX, textY, name, descriptor);
		g2d.translate(-originX, -originY);
	}

	@SuppressWarnings("UnusedParameters")
	public static void drawDatabase(Panel panel, Graphics2D g2d, int originX, int originY, int textX, int textY, String databaseName, String url) {
		g2d.setStroke(strokeDefault);
		g2d.translate(originX, originY);
		drawDatabaseIcon(g2d, false);
		drawNameAndInfo(panel, g2d, textX, textY, databaseName, url, colorInfo);
		g2d.translate(-originX, -originY);
	}

	/**
	 * Draws at half scale about the current origin and leaves the scale and the default stroke as
	 * they were. blackOutLine chooses a 3- or 2-unit outline, which is 1.5 or 1 pixel after the
	 * halving.
	 */
	private static void drawDatabaseIcon(Graphics2D g2d, boolean blackOutLine) {
		g2d.setStroke(strokeDefault);
		g2d.scale(0.5, 0.5);
		g2d.setColor(DATABASE_FILL_COLOR);
		g2d.fill(DATABASE_PATH);
		g2d.setStroke(stroke3px);
		g2d.setColor(UtilitiesColor.WHITE);
		g2d.drawLine(-8, -10, -8, 16);
		g2d.setColor(DATABASE_FILL_COLOR2);
		g2d.fillOval(-14, -20, 28, 12);
		g2d.setStroke(blackOutLine ? stroke3px : stroke2px);
		g2d.setColor(DATABASE_LINE_COLOR);
		g2d.draw(DATABASE_PATH);
		g2d.setStroke(strokeDefault);
		g2d.scale(2, 2);
	}

	@SuppressWarnings("UnusedParameters")
	public static void drawQuery(Panel panel, Graphics2D g2d, int originX, int originY, int textX, int textY, String name, String descriptor) {
		g2d.setStroke(strokeDefault);
		g2d.translate(originX, originY);
		// The large gear sits at (2,3) and the small one at (2−7, 3−7) = (−5,−4); the translate by
		// (5,4) brings the origin back to the anchor before the label is drawn.
		g2d.translate(2, 3);
		g2d.setColor(QUERY_LINE_BIG_COLOR);
		g2d.fill(QUERY_PATH_1);
		g2d.setColor(QUERY_COLOR2);
		g2d.draw(QUERY_PATH_1);
		g2d.setColor(UtilitiesColor.white);
		g2d.fillOval(-2, -2, 4, 4);
		g2d.setColor(QUERY_COLOR2);
		g2d.drawOval(-2, -2, 4, 4);
		g2d.translate(-7, -7);
		g2d.setColor(QUERY_COLOR3);
		g2d.fill(QUERY_PATH_2);
		g2d.setColor(QUERY_COLOR4);
		g2d.draw(QUERY_PATH_2);
		g2d.setColor(UtilitiesColor.white);
		g2d.fillOval(-1, -1, 2, 2);
		g2d.setColor(QUERY_COLOR4);
		g2d.drawOval(-1, -1, 2, 2);
		g2d.translate(5, 4);
		drawNameAndInfo(panel, g2d, textX, textY, name, descriptor, colorInfo);
		g2d.translate(-originX, -originY);
	}

	@SuppressWarnings("UnusedParameters")
	public static void drawKeyValueTable(Panel panel, Graphics2D g2d, int originX, int originY, int textX, int textY, String name,
										 String database) {
		g2d.setStroke(strokeDefault);
		g2d.translate(originX, originY);
		g2d.setColor(TABLE_BACKGROUND_COLOR);
		g2d.fillRect(-7, -8, 15, 15);
		g2d.setColor(UtilitiesColor.SILVER);
		g2d.drawLine(-8, -5, 8, -5);
		g2d.drawLine(-8, -2, 8, -2);
		g2d.drawLine(-8, 1, 8, 1);
		g2d.drawLine(-8, 4, 8, 4);
		g2d.drawLine(-4, -8, -4, 7);
		g2d.drawLine(0, -8, 0, 7);
		g2d.drawLine(5, -8, 5, 7);
		g2d.setColor(TABLE_COLUMN1_COLOR);
		g2d.fillRect(-8, -8, 4, 15);
		g2d.setColor(TABLE_COLUMN2_COLOR);
		g2d.fillRect(0, -8, 5, 15);
		g2d.setColor(TABLE_BORDER_COLOR);
		g2d.drawRect(-8, -8, 16, 15);
		// The database badge sits at (−6,5) at 0.64 of its normal half scale; 1.5625 = 1/0.64
		// restores the scale exactly before the shift back.
		g2d.translate(-6, 5);
		g2d.scale(0.64, 0.64);
		drawDatabaseIcon(g2d, true);
		g2d.scale(1.5625, 1.5625);
		g2d.translate(6, -5);
		drawNameAndInfo(panel, g2d, textX, textY, name, database, colorInfo);
		g2d.translate(-originX, -originY);
	}

	@SuppressWarnings("UnusedParameters")
	public static void drawInsert(Panel panel, Graphics2D g2d, int originX, int originY, int textX, int textY, String name, String database) {
		g2d.setStroke(strokeDefault);
		g2d.translate(originX, originY);
		g2d.setColor(TABLE_BACKGROUND_COLOR);
		g2d.fillRect(-7, -8, 15, 15);
		g2d.setColor(UtilitiesColor.SILVER);
		g2d.drawLine(-8, -5, 8, -5);
		g2d.drawLine(-8, -2, 8, -2);
		g2d.drawLine(-8, 1, 8, 1);
		g2d.drawLine(-8, 4, 8, 4);
		g2d.drawLine(-3, -8, -3, 7);
		g2d.drawLine(3, -8, 3, 7);
		g2d.setColor(INSERT_ROW_COLOR);
		g2d.fillRect(-8, -5, 16, 3);
		g2d.setColor(TABLE_BORDER_COLOR);
		g2d.drawRect(-8, -8, 16, 15);
		// Plus sign drawn 12 units left of the table; the row highlighted above marks the inserted
		// row.
		g2d.translate(-12, 1);
		g2d.setColor(UtilitiesColor.BLACK);
		g2d.fill(INSERT_PATH);
		g2d.translate(12, -1);
		drawNameAndInfo(panel, g2d, textX, textY, name, database, colorInfo);
		g2d.translate(-originX, -originY);
	}

	@SuppressWarnings("UnusedParameters")
	public static void drawUpdate(Panel panel, Graphics2D g2d, int originX, int originY, int textX, int textY, String name, String database) {
		g2d.setStroke(strokeDefault);
		g2d.translate(originX, originY);
		g2d.setColor(TABLE_BACKGROUND_COLOR);
		g2d.fillRect(-7, -8, 15, 15);
		g2d.setColor(UtilitiesColor.SILVER);
		g2d.drawLine(-8, -5, 8, -5);
		g2d.drawLine(-8, -2, 8, -2);
		g2d.drawLine(-8, 1, 8, 1);
		g2d.drawLine(-8, 4, 8, 4);
		g2d.drawLine(-3, -8, -3, 7);
		g2d.drawLine(3, -8, 3, 7);
		g2d.setColor(TABLE_COLUMN2_COLOR);
		g2d.fillRect(-8, -5, 16, 3);
		g2d.setColor(TABLE_BORDER_COLOR);
		g2d.drawRect(-8, -8, 16, 15);
		// Update mark drawn 2 units left and 1 down, over the table, whose highlighted row uses
		// the second column colour.
		g2d.translate(-2, 1);
		g2d.setColor(UtilitiesColor.BLACK);
		g2d.fill(UPDATE_PATH);
		g2d.translate(2, -1);
		drawNameAndInfo(panel, g2d, textX, textY, name, database, colorInfo);
		g2d.translate(-originX, -originY);
	}

	@SuppressWarnings("UnusedParameters")
	public static void drawTextFile(Panel panel, Graphics2D g2d, int originX, int originY, int textX, int textY, String name, String descriptor) {
		g2d.setStroke(strokeDefault);
		g2d.translate(originX, originY);
		g2d.setColor(TABLE_BACKGROUND_COLOR);
		g2d.fillPolygon(TEXT_FILE_POINTS_X, TEXT_FILE_POINTS_Y, TEXT_FILE_POINTS_X.length);
		g2d.setColor(TABLE_BORDER_COLOR);
		g2d.drawPolygon(TEXT_FILE_POINTS_X, TEXT_FILE_POINTS_Y, TEXT_FILE_POINTS_X.length);
		g2d.drawLine(2, -8, 2, -4);
		g2d.drawLine(2, -4, 6, -4);
		g2d.setColor(UtilitiesColor.SILVER);
		g2d.drawLine(-4, -2, 4, -2);
		g2d.drawLine(-4, 0, 4, 0);
		g2d.drawLine(-4, 2, 4, 2);
		g2d.drawLine(-4, 4, 4, 4);
		drawNameAndInfo(panel, g2d, textX, textY, name, descriptor, colorInfo);
		g2d.translate(-originX, -originY);
	}

	@SuppressWarnings("UnusedParameters")
	public static void drawExcelFile(Panel panel, Graphics2D g2d, int originX, int originY, int textX, int textY, String name, String descriptor) {
		g2d.setStroke(strokeDefault);
		g2d.translate(originX, originY);
		g2d.setColor(TABLE_BACKGROUND_COLOR);
		g2d.fillPolygon(TEXT_FILE_POINTS_X, TEXT_FILE_POINTS_Y, TEXT_FILE_POINTS_X.length);
		g2d.setColor(TABLE_BORDER_COLOR);
		g2d.drawPolygon(TEXT_FILE_POINTS_X, TEXT_FILE_POINTS_Y, TEXT_FILE_POINTS_X.length);
		g2d.drawLine(2, -8, 2, -4);
		g2d.drawLine(2, -4, 6, -4);
		g2d.setColor(UtilitiesColor.SILVER);
		g2d.drawLine(-4, 2, 4, 2);
		g2d.drawLine(-4, 5, 4, 5);
		g2d.drawLine(1, -1, 1, 5);
		g2d.drawRect(-4, -1, 8, 6);
		g2d.setColor(EXCEL_X_COLOR);
		g2d.fillPolygon(EXCEL_X_1_POINTS_X, EXCEL_X_1_POINTS_Y, EXCEL_X_1_POINTS_X.length);
		g2d.fillPolygon(EXCEL_X_2_POINTS_X, EXCEL_X_2_POINTS_Y, EXCEL_X_2_POINTS_X.length);
		drawNameAndInfo(panel, g2d, textX, textY, name, descriptor, colorInfo);
		g2d.translate(-originX, -originY);
	}

	/**
	 * Box of width × height centred on the anchor. Flag bits 256 and 128 each suppress the fill,
	 * and 128 also makes the label red. When no fill colour is given, flag bit 1 picks the shadow
	 * fill over the normal one.
	 */
	@SuppressWarnings({"UnusedParameters", "unused"})
	public static void drawStock(Panel panel, Graphics2D g2d, int x, int y, int width, int height, int textX, int textY,
								 String varName, String units, double value, Color fillColor, final int acmState) {
		g2d.translate(x, y);
		g2d.setStroke(strokeDefault);
		Color varColor = Utils.hasFlag(acmState, 128) ? colorSDVariableNegative : colorInfo;
		int stockWidth = width / 2;
		int stockHeight = height / 2;
		// The fill fraction 0.3 + 0.6 × (value / 10^ceil(log10 value)) follows the leading digits.
		// For example, 250 gives 0.25 and a fill of 0.45 × height, while 100 gives 1.0 and 0.9 ×
		// height. A zero or negative value makes the ratio NaN, which the int cast turns into an
		// empty fill.
		if (!Utils.hasFlag(acmState, 256) && !Utils.hasFlag(acmState, 128)) {
			if (fillColor == null) {
				fillColor = Utils.hasFlag(acmState, 1)
						? colorSDShadowFill : colorSDVariableFill;
			}
			// fill level follows the leading digits of the value
			int yFill = (int) (height * (0.3 + 0.6 * (value / Math.pow(10, Math.ceil(Math.log10(value))))));
			if (panel.isEnhancedModelElementsAnimationEnabled()) {
				// A cyclic gradient from the lightened colour at x = 0 to the plain colour at
				// stockWidth, repeating mirrored across the box.
				g2d.setPaint(new GradientPaint(0, 0, brighter(fillColor), stockWidth, 0, fillColor, true));
			} else {
				g2d.setColor(fillColor);
			}
			// The fill is anchored at the bottom edge (y = stockHeight) and rises yFill units.
			g2d.fillRoundRect(-stockWidth, stockHeight - yFill, width, yFill, STOCK_VARIABLE_SIZE_RADIUS,
					STOCK_VARIABLE_SIZE_RADIUS);
		}
		g2d.setColor(UtilitiesColor.BLACK);
		g2d.drawRoundRect(-stockWidth, -stockHeight, width, height, STOCK_VARIABLE_SIZE_RADIUS,
				STOCK_VARIABLE_SIZE_RADIUS);
		drawNameAndInfo(panel, g2d, textX, textY, formatVariableName(varName, acmState), units, varColor);
		g2d.translate(-x, -y);
	}

	/**
	 * Moves each channel halfway toward 255 and keeps alpha; for example, a red channel of 100
	 * becomes (100 + 255) / 2 = 177.
	 */
	private static Color brighter(Color color) {
		return new Color((color.getRed() + 255) / 2, (color.getGreen() + 255) / 2, (color.getBlue() + 255) / 2, color.getAlpha());
	}

	private static String formatVariableName(String varName, final int acmState) {
		return (varName != null && Utils.hasFlag(acmState, 64)) ? varName + " [..]" : varName;
	}

	/**
	 * With flag bit 1 or 2048 set, the flow is shown as an auxiliary-variable circle instead.
	 * Otherwise it draws the pipe along the points, an arrowhead on the last segment, a cross bar
	 * at the first point, optional clouds at either end and the valve at originX/originY. The
	 * arrays need at least two points.
	 */
	public static void drawFlow(Panel panel, Graphics2D g2d, int[] xPoints, int[] yPoints, int originX, int originY, float rotation,
								int textX, int textY, String varName, String units, Color fillColor, double flowValue, final int acmState) {
		if (Utils.hasFlag(acmState, 1) || Utils.hasFlag(acmState, 2048)) {
			drawAuxiliaryVariable(panel, g2d, originX, originY, textX, textY, varName, units, fillColor, acmState);
		}
		else {
			Color valveColor = fillColor != null ? fillColor : colorSDVariableFill;

			int n = xPoints.length;
			Color color = Utils.hasFlag(acmState, 128) ? colorSDVariableNegative : UtilitiesColor.BLACK;
			g2d.setColor(color);
			g2d.setStroke(strokeFlowDraw);
			g2d.drawPolyline(xPoints, yPoints, n);
			if (Utils.hasFlag(acmState, 256)) {
				valveColor = UtilitiesColor.WHITE;
				g2d.setColor(UtilitiesColor.WHITE);
			} else {
				if (panel.isEnhancedModelElementsAnimationEnabled()) {
					// Moves the gradient start along the flow by k × 100 units, with k =
					// (flowValue × 10 mod 10) × 0.2, so the stripes shift as the value changes.
					// For example, 1.23 gives 12.3 mod 10 = 2.3, so k = 0.46 and the shift is 46
					// units. Flag bit 128 reverses the direction.
					double k = !Utils.hasFlag(acmState, 256) ? (flowValue * 10d % 10d) * 0.2d : 0d;
					if (Utils.hasFlag(acmState, 128)) k = -k;
					float length = xPoints[xPoints.length - 1] - xPoints[0];
					float height = yPoints[yPoints.length - 1] - yPoints[0];
					// Scales the first-to-last vector to 100 units, so the gradient period stays
					// the same whatever the length of the flow.
					final float v = 100f / (float) Utilities.getLength(length, height);
					length *= v;
					height *= v;
					int x1 = xPoints[0] + (int) (length * k);
					int y1 = yPoints[0] + (int) (height * k);
					final Color color1 = fillColor != null ? fillColor : colorSDVariableFill;
					final Color color2 = fillColor != null ? brighter(fillColor) : UtilitiesColor.WHITE;
					g2d.setPaint(new GradientPaint(x1, y1, color1, x1 + length, y1 + height, color2, true));
				} else {
					g2d.setColor(fillColor != null ? fillColor : UtilitiesColor.WHITE);
				}
			}
			g2d.setStroke(strokeFlowFill);
			g2d.drawPolyline(xPoints, yPoints, n);

			g2d.setStroke(strokeDefault);

			// The head is rotated along the last segment, filled with the current pipe paint and
			// outlined in the line colour.
			double k = Math.atan2(yPoints[n - 1] - yPoints[n - 2], xPoints[n - 1] - xPoints[n - 2]);
			g2d.translate(xPoints[n - 1], yPoints[n - 1]);
			g2d.rotate(k);
			g2d.fillPolygon(flowDepArrowDx, flowDepArrowDy, flowDepArrowDx.length);
			g2d.setColor(color);
			g2d.drawPolyline(flowDepArrowDx, flowDepArrowDy, flowDepArrowDx.length);
			// The rotation is undone before the cloud offset, so the offset (34 cos k, 30 sin k)
			// is applied in screen axes beyond the tip.
			g2d.rotate(-k);

			if (Utils.hasFlag(acmState, 16)) {
				double cloudX = 34d * Math.cos(k);
				double cloudY = 30d * Math.sin(k);
				g2d.translate(cloudX, cloudY);
				g2d.setColor(UtilitiesColor.WHITE);
				g2d.fill(FLOW_CLOUD_PATH);
				g2d.setColor(UtilitiesColor.BLACK);
				g2d.draw(FLOW_CLOUD_PATH);
				g2d.translate(-cloudX, -cloudY);
			}

			g2d.translate(-xPoints[n - 1], -yPoints[n - 1]);

			// Angle from the second point back to the first; after the rotation, the 10-unit bar
			// stands across the pipe at its start.
			k = Math.atan2(yPoints[0] - yPoints[1], xPoints[0] - xPoints[1]);
			g2d.translate(xPoints[0], yPoints[0]);
			g2d.rotate(k);
			g2d.setColor(color);
			g2d.drawLine(0, -5, 0, 5);
			g2d.rotate(-k);

			if (Utils.hasFlag(acmState, 8)) {
				double cloudX = 20d * Math.cos(k);
				double cloudY = 17d * Math.sin(k);
				g2d.translate(cloudX, cloudY);
				g2d.setColor(UtilitiesColor.WHITE);
				g2d.fill(FLOW_CLOUD_PATH);
				g2d.setColor(UtilitiesColor.BLACK);
				g2d.draw(FLOW_CLOUD_PATH);
				g2d.translate(-cloudX, -cloudY);
			}

			g2d.translate(-xPoints[0], -yPoints[0]);

			g2d.translate(originX, originY);
			g2d.rotate(rotation);

			// Flag bit 4 makes the valve outline dotted, and flag bit 2 adds the double line
			// across it.
			g2d.setStroke(Utils.hasFlag(acmState, 4) ? strokeDotted : strokeDefault);
			Color infoColor = Utils.hasFlag(acmState, 128) ? colorSDVariableNegative : colorInfo;
			g2d.setColor(valveColor);
			g2d.fillPolygon(flowBorderDx, flowBorderDy, flowBorderDx.length);
			g2d.setColor(UtilitiesColor.BLACK);
			g2d.drawPolyline(flowBorderDx, flowBorderDy, flowBorderDx.length);
			if (Utils.hasFlag(acmState, 2)) {
				g2d.setColor(UtilitiesColor.BLACK);
				g2d.drawLine(-8, -1, 8, -1);
				g2d.drawLine(-8, 1, 8, 1);
			}
			// The rotation is undone before the label so that text stays horizontal whatever the
			// flow's rotation.
			g2d.rotate(-rotation);

			drawNameAndInfo(panel, g2d, textX, textY, formatVariableName(varName, acmState), units, infoColor);

			g2d.translate(-originX, -originY);
		}
	}

	@SuppressWarnings("UnusedParameters")
	public static void drawAuxiliaryVariable(Panel panel, Graphics2D g2d, int originX, int originY, int textX, int textY, String name,
											 String descriptor, Color color, final int flags) {
		g2d.translate(originX, originY);
		// Flag bits match drawFlow: 4 gives a dotted outline, 1 the shadow fill when no colour is
		// given, and 2 the double line across the circle.
		g2d.setStroke(Utils.hasFlag(flags, 4) ? strokeDotted : strokeDefault);
		if (color == null) {
			if (Utils.hasFlag(flags, 1)) {
				color = colorSDShadowFill;
			} else {
				color = colorSDVariableFill;
			}
		}
		g2d.setColor(color);
		g2d.fillOval(-6, -6, 12, 12);
		g2d.setColor(UtilitiesColor.BLACK);
		g2d.drawOval(-6, -6, 12, 12);
		if (Utils.hasFlag(flags, 2)) {
			g2d.setColor(UtilitiesColor.BLACK);
			g2d.drawLine(-8, -1, 8, -1);
			g2d.drawLine(-8, 1, 8, 1);
		}
		drawNameAndInfo(panel, g2d, textX, textY, formatVariableName(name, flags), descriptor, colorInfo);
		g2d.translate(-originX, -originY);
	}

	/**
	 * Sets up the arc of a dependency link from (x1, y1) to (x2, y2) with the given signed bulge.
	 */
	@Deprecated
	public static final void setupPlainDependencyArc(Arc2D.Double result, double x1, double y1, double x2, double y2, double bulgeSign) {
		// Angles in this method are measured clockwise from 12 o'clock, like drawArc, hence the 90
		// − degrees conversion and the negated extent at the end.
		double dx = x2 - x1, dy = y2 - y1;
		double initialAngle = Math.PI - Math.atan2(dx, dy);

		double bulge = Math.abs(bulgeSign);

		// bulge is the sagitta s over chord c, and r = (c² + 4s²) / (8s). For chord 100 and bulge
		// 25: r = (10000 + 2500) / 200 = 62.5, and the centre lies 62.5 − 25 = 37.5 from the
		// chord's midpoint.
		double arcRadius = (dx * dx + dy * dy + 4D * bulge * bulge) / (8D * bulge);
		double chordRadiusDiff = arcRadius - bulge;

		// The full half-angle is acos(37.5 / 62.5) ≈ 0.927 rad. Subtracting the 10-unit offset
		// (0.16 rad) at each side and then again from the extent trims the arc 10 units short of
		// the start point and 20 units short of the end point, leaving room for the arrowhead.
		double arcLength = Math.signum(bulgeSign) * 2D * (Math.acos(chordRadiusDiff / arcRadius) - POLARITY_SIGN_OFFSET / arcRadius);

		double arcStart = initialAngle - Math.signum(bulgeSign) * Math.PI / 2D - arcLength / 2D;
		double arcExtent = arcLength - Math.signum(bulgeSign) * POLARITY_SIGN_OFFSET / arcRadius;

		// The centre sits on the chord's perpendicular bisector, on the side given by the bulge
		// sign.
		double cx = x1 + dx / 2D + Math.signum(bulgeSign) * chordRadiusDiff * Math.sin(initialAngle + Math.PI / 2D);
		double cy = y1 + dy / 2D - Math.signum(bulgeSign) * chordRadiusDiff * Math.cos(initialAngle + Math.PI / 2D);

		result.setArcByCenter(cx, cy, arcRadius, 90D - Math.toDegrees(arcStart), -Math.toDegrees(arcExtent), Arc2D.OPEN);
	}

	/**
	 * The stroke follows the width: a width of 1 or less uses the 1-unit solid stroke, or the
	 * dashed one when flag bit 512 is set. Wider links take a cached solid or dashed stroke of
	 * that width.
	 */
	public static void drawLink(Panel panel, Graphics2D g2d, Arc2D.Double arc, Color color, int width, String label, float labelPos, int flags) {
		g2d.setColor(color != null ? color : colorPlainDependency);
		if (width <= 1) {
			g2d.setStroke(Utils.hasFlag(flags, 512) ? strokeDashed : strokeDefault);
		} else {
			g2d.setStroke(getLineStroke(width, Utils.hasFlag(flags, 512) ? 2 : 0, false));
		}

		// Draw the arc

		g2d.draw(arc);

		// getAngleStart and getAngleExtent return Arc2D degrees, counterclockwise from 3 o'clock;
		// π/2 − θ turns such an angle into a rotation that puts local (0, −r) on the arc.
		double arcStart = Math.toRadians(arc.getAngleStart());
		double arcExtent = Math.toRadians(arc.getAngleExtent());

		// Draw the rondo tick

		if (Utils.hasFlag(flags, 1024)) {
			final double cx = arc.getCenterX(), cy = arc.getCenterY();
			double r = arc.getWidth() / 2D;
			g2d.translate(cx, cy);
			double rondoAngle = Math.PI / 2D - (arcStart + arcExtent / 2D);
			g2d.rotate(rondoAngle);
			g2d.translate(0, -r);
			g2d.setStroke(stroke2px);
			g2d.drawLine(-2, 8, -2, -8);
			g2d.drawLine(2, 8, 2, -8);
			g2d.translate(0, r);
			g2d.rotate(-rondoAngle);
			g2d.translate(-cx, -cy);
		}

		// Draw the label

		if (label != null) {
			final double cx = arc.getCenterX(), cy = arc.getCenterY();
			final double r = arc.getWidth() / 2D;
			g2d.translate(cx, cy);
			final double labelAngle = Math.PI / 2D - (arcStart + arcExtent * Math.abs(labelPos));
			g2d.rotate(labelAngle);
			// The label sits at fraction |labelPos| along the arc. It is pushed 10 units outside
			// the circle when the signs of labelPos and the extent differ, and 10 units inside
			// when they agree.
			final double labelOffsetLength = -r + ((labelPos >= 0f) != (arcExtent >= 0d) ? -1d : 1d) * 10d;
			g2d.translate(0d, labelOffsetLength);
			// The rotation is undone around drawString so the text stays horizontal; the steps
			// after it reverse each transform in the opposite order.
			g2d.rotate(-labelAngle);
			g2d.setFont(getDefaultFont());
			g2d.drawString(label, -4, 0);
			g2d.rotate(labelAngle);
			g2d.translate(0d, -labelOffsetLength);
			g2d.rotate(-labelAngle);
			g2d.translate(-cx, -cy);
		}

		// Draw the arrow

		Point2D endPoint = arc.getEndPoint();
		// The tangent direction at the end of the arc, adjusted by a quarter turn on the side
		// given by the extent's sign, so the head points along the arc's travel.
		drawLinkArrow(g2d, endPoint.getX(), endPoint.getY(),
				-Math.signum(arcExtent) * Math.PI / 2D - (arcStart + arcExtent),
				width);
	}

	public static void drawLink(
			Panel panel, Graphics2D g2d,
			int originX, int originY, int endX, int endY,
			Color color, int width, String label, float labelPos, int flags) {
		g2d.setColor(color != null ? color : colorPlainDependency);
		if (width <= 1) {
			g2d.setStroke(Utils.hasFlag(flags, 512) ? strokeDashed : strokeDefault);
		} else {
			g2d.setStroke(getLineStroke(width, Utils.hasFlag(flags, 512) ? 2 : 0, false));
		}
		// Draw the line
		g2d.drawLine(originX, originY, endX, endY);

		double rotation = Math.atan2(endY - originY, endX - originX);

		// Draw the rondo tick

		if (Utils.hasFlag(flags, 1024)) {
			final double cx = (originX + endX) / 2D, cy = (originY + endY) / 2D;
			g2d.translate(cx, cy);
			g2d.rotate(rotation);
			g2d.setStroke(stroke2px);
			g2d.drawLine(-2, 8, -2, -8);
			g2d.drawLine(2, 8, 2, -8);
			g2d.rotate(-rotation);
			g2d.translate(-cx, -cy);
		}

		// Draw the label

		if (label != null) {
			// The label sits at fraction |labelPos| along the segment and 10 units to one side of
			// it. For a link drawn left to right with labelPos 0.5, it lands at the midpoint and
			// 10 units above the line.
			double labelOffsetLength = labelPos >= 0f ? -10d : 10d;
			labelPos = Math.abs(labelPos);
			final double labelX = originX + labelPos * (endX - originX);
			final double labelY = originY + labelPos * (endY - originY);
			g2d.translate(labelX, labelY);
			g2d.rotate(rotation);
			g2d.translate(0d, labelOffsetLength);
			g2d.rotate(-rotation);
			g2d.setFont(getDefaultFont());
			g2d.drawString(label, -3, 0);
			g2d.rotate(rotation);
			g2d.translate(0d, -labelOffsetLength);
			g2d.rotate(-rotation);
			g2d.translate(-labelX, -labelY);
		}

		// Draw the arrow

		drawLinkArrow(g2d, endX, endY, rotation, width);
	}

	/**
	 * Heads for wider lines are scaled by w/6 + 5/6 and pulled back 2 × scale in scaled units. For
	 * width 4: scale 1.5, pullback 3 × 1.5 = 4.5 units, so the tip lands 12 − 4.5 = 7.5 units past
	 * the end point instead of 8. Every transform step is undone.
	 */
	private static void drawLinkArrow(Graphics2D g2d, double x, double y, double rotation, int lineWidth) {
		g2d.translate(x, y);
		g2d.rotate(rotation);
		if (lineWidth <= 1) {
			g2d.fillPolygon(linkArrowDx, linkArrowDy, linkArrowDx.length);
		} else {
			final double scale = lineWidth * (1.0 / 6.0) + 5.0 / 6.0;
			g2d.scale(scale, scale);
			final double dx = scale * 2;
			g2d.translate(-dx, 0d);
			g2d.fillPolygon(linkArrowDx, linkArrowDy, linkArrowDx.length);
			g2d.translate(dx, 0d);
			final double invScale = 1d / scale;
			g2d.scale(invScale, invScale);
		}
		g2d.rotate(-rotation);
		g2d.translate(-x, -y);
	}

	@SuppressWarnings("UnusedParameters")
	public static void drawCausalLoop(Panel panel, Graphics2D g2d, int originX, int originY, boolean sign, Color color, String name, String text) {
		if (name == null) {
			name = "";
		}
		Font font = getDefaultFont();
		int maxh;
		FontRenderContext rc = fontRC.get();
		Rectangle2D bounds = font.getStringBounds(name, rc);
		maxh = (int) font.getLineMetrics("A", rc).getAscent();
		// The radius is half the diagonal of the name's bounds plus 4; for a 30×16 name the
		// diagonal is 34, giving 17 + 4 = 21.
		int radius = (int) Utilities.getLength(bounds.getWidth(), bounds.getHeight()) / 2 + 4;
		g2d.setColor(color != null ? color : colorPlainDependency);
		g2d.setStroke(strokeDefault);
		g2d.setFont(font);
		g2d.translate(originX, originY);
		g2d.drawString(name, (int) (-bounds.getWidth() / 2d), (int) (-bounds
				.getHeight() / 2d) + maxh);
		// A 270° arc leaves the top-left quarter open when sign is true and the top-right quarter
		// when it is false. The head goes at (−r,0) or (r,0), where the arc meets that gap.
		g2d.drawArc(-radius, -radius, radius * 2, radius * 2, sign ? 180 : 90, 270);
		int dx = sign ? -radius : radius;
		g2d.translate(dx, 0);
		g2d.fillPolygon(causalLoopArrowDx, causalLoopArrowDy, causalLoopArrowDx.length);
		if (text != null) {
			int dy = radius + 3;
			g2d.translate(-dx, dy);
			// Optional text is centred 3 units below the circle; each branch undoes exactly the
			// translations it made.
			drawText(g2d, text, font, 1);
			g2d.translate(-originX, -originY - dy);
		} else {
			g2d.translate(-originX - dx, -originY);
		}
	}

	public static void drawEvent(Panel panel, Graphics2D g2d, int itemX, int itemY, int textX, int textY, String name, String descriptor,
								 int statusType) {
		g2d.translate(itemX, itemY);
		Color fillColor;
		Color borderColor = UtilitiesColor.SADDLE_BROWN;
		// Inactive events get only a brown outline. The current one is filled yellow with a red
		// outline, and any other status is filled cyan with a blue outline.
		if (statusType != EVENT_STATUS_INACTIVE) {
			if (statusType == EVENT_STATUS_CURRENT) {
				fillColor = UtilitiesDrawing.colorEventCurrentFill;
				borderColor = UtilitiesDrawing.colorEventCurrentLine;
			} else {
				fillColor = UtilitiesDrawing.colorEventSheduledFill;
				borderColor = UtilitiesDrawing.colorEventSheduledLine;
			}
			g2d.setColor(fillColor);
			g2d.fillPolygon(UtilitiesDrawing.eventDx, UtilitiesDrawing.eventDy, UtilitiesDrawing.eventDx.length);
		}
		g2d.setColor(borderColor);
		g2d.setStroke(UtilitiesDrawing.getDefaultStroke());
		g2d.drawPolyline(UtilitiesDrawing.eventDx, UtilitiesDrawing.eventDy, UtilitiesDrawing.eventDx.length);
		UtilitiesDrawing.drawNameAndInfo(panel, g2d, textX, textY, name, descriptor, UtilitiesDrawing.colorInfo);
		g2d.translate(-itemX, -itemY);
	}

	public static void drawDynamicEvent(Panel panel, Graphics2D g2d, int itemX, int itemY, int textX, int textY, String name,
										String descriptor, int statusType) {
		g2d.translate(itemX, itemY);
		// Green disc behind the event glyph. The glyph uses the current palette only for CURRENT
		// and the orange fill with a brown outline otherwise.
		g2d.setColor(UtilitiesColor.LIME_GREEN);
		g2d.fillOval(-8, -8, 16, 16);
		Color eventColor;
		Color eventBorderColor;
		if (statusType == UtilitiesDrawing.EVENT_STATUS_CURRENT) {
			eventColor = UtilitiesDrawing.colorEventCurrentFill;
			eventBorderColor = UtilitiesDrawing.colorEventCurrentLine;
		} else {
			eventColor = UtilitiesDrawing.colorEventDynamicFill;
			eventBorderColor = UtilitiesColor.SADDLE_BROWN;
		}
		g2d.setColor(eventColor);
		g2d.fillPolygon(UtilitiesDrawing.eventDx, UtilitiesDrawing.eventDy, UtilitiesDrawing.eventDx.length);
		g2d.setColor(eventBorderColor);
		g2d.setStroke(UtilitiesDrawing.getDefaultStroke());
		g2d.drawPolyline(UtilitiesDrawing.eventDx, UtilitiesDrawing.eventDy, UtilitiesDrawing.eventDx.length);
		UtilitiesDrawing.drawNameAndInfo(panel, g2d, textX, textY, name, descriptor, UtilitiesDrawing.colorInfo);
		g2d.translate(-itemX, -itemY);
	}

	@SuppressWarnings("UnusedParameters")
	public static void drawSchedule(Panel panel, Graphics2D g2d, int itemX, int itemY, int textX, int textY, String name,
									String descriptor) {
		g2d.translate(itemX, itemY);
		g2d.setStroke(UtilitiesDrawing.getDefaultStroke());
		g2d.setColor(UtilitiesColor.WHITE);
		g2d.fillRect(-8, -7, 16, 13);
		g2d.setColor(UtilitiesDrawing.SCHEDULE_COLOR_BORDER);
		g2d.drawRect(-8, -7, 16, 13);
		g2d.setColor(UtilitiesDrawing.SCHEDULE_COLOR_HEADER1);
		g2d.drawLine(-8, -7, 8, -7);
		g2d.setColor(UtilitiesDrawing.SCHEDULE_COLOR_HEADER2);
		g2d.drawLine(-7, -6, 7, -6);
		g2d.setColor(UtilitiesDrawing.SCHEDULE_COLOR_WEEKDAYS);
		g2d.drawLine(-6, -4, 6, -4);
		g2d.setColor(UtilitiesDrawing.SCHEDULE_COLOR_DAYS);
		g2d.drawLine(-2, -2, 6, -2);
		g2d.drawLine(-6, 0, 6, 0);
		g2d.drawLine(-6, 2, 6, 2);
		g2d.drawLine(-6, 4, 2, 4);
		g2d.setColor(UtilitiesDrawing.SCHEDULE_COLOR_SELECTION);
		g2d.drawLine(2, -2, 6, -2);
		g2d.drawLine(-6, 0, 2, 0);
		UtilitiesDrawing.drawNameAndInfo(panel, g2d, textX, textY, name, descriptor, UtilitiesDrawing.colorInfo);
		g2d.translate(-itemX, -itemY);
	}

	/**
	 * The state's top-left corner is at the anchor. An active state gets a thick red outline,
	 * after which the stroke is reset to the default. Only the name is drawn; the descriptor is
	 * always null.
	 */
	public static void drawState(Panel panel, Graphics2D g2d, int originX, int originY, int sizeX, int sizeY, int textX, int textY, String name,
								 Color color, boolean active) {
		g2d.translate(originX, originY);
		final int arcSize = 20;
		if (color != null) {
			g2d.setColor(color);
			g2d.fillRoundRect(0, 0, sizeX, sizeY, arcSize, arcSize);
		}
		g2d.setColor(active ? UtilitiesColor.RED : UtilitiesColor.BLACK);
		g2d.setStroke(active ? strokeActiveState : strokeDefault);
		g2d.drawRoundRect(0, 0, sizeX, sizeY, arcSize, arcSize);
		if (active) {
			g2d.setStroke(strokeDefault);
		}
		drawNameAndInfo(panel, g2d, textX, textY, name, null, null);
		g2d.translate(-originX, -originY);
	}

	@SuppressWarnings("UnusedParameters")
	public static void drawBranchState(Panel panel, Graphics2D g2d, int originX, int originY, int textX, int textY, String name) {
		g2d.setStroke(UtilitiesDrawing.getDefaultStroke());
		g2d.translate(originX, originY);
		g2d.setColor(UtilitiesColor.BLACK);
		g2d.drawLine(0, -9, -11, 0);
		g2d.drawLine(-11, 0, 0, 9);
		g2d.drawLine(0, 9, 11, 0);
		g2d.drawLine(11, 0, 0, -9);
		drawNameAndInfo(panel, g2d, textX, textY, name, null, null);
		g2d.translate(-originX, -originY);
	}

	@SuppressWarnings("UnusedParameters")
	public static void drawHistoryState(Panel panel, Graphics2D g2d, int originX, int originY, int textX, int textY, String name,
										boolean isDeep) {
		g2d.setStroke(UtilitiesDrawing.getDefaultStroke());
		g2d.translate(originX, originY);
		g2d.setColor(UtilitiesColor.BLACK);
		g2d.drawOval(-8, -8, 15, 15);
		g2d.drawLine(-3, -4, -3, 3);
		g2d.drawLine(-3, -1, 2, -1);
		g2d.drawLine(2, -4, 2, 3);
		// Deep history adds a small six-armed star to the upper right of the H.
		if (isDeep) {
			g2d.translate(2, -6);
			g2d.drawLine(0, 1, 4, 3);
			g2d.drawLine(0, 3, 4, 1);
			g2d.drawLine(2, 0, 2, 4);
			g2d.translate(-2, 6);
		}
		drawNameAndInfo(panel, g2d, textX, textY, name, null, null);
		g2d.translate(-originX, -originY);
	}

	@SuppressWarnings("UnusedParameters")
	public static void drawFinalState(Panel panel, Graphics2D g2d, int originX, int originY, int textX, int textY, String name,
									  boolean active) {
		g2d.translate(originX, originY);
		g2d.setColor(active ? UtilitiesColor.RED : UtilitiesColor.BLACK);
		g2d.setStroke(active ? strokeActiveState : strokeDefault);
		g2d.drawOval(-8, -8, 16, 16);
		if (active) {
			g2d.setStroke(strokeDefault);
		}
		g2d.setColor(UtilitiesColor.BLACK);
		g2d.fillOval(-5, -5, 10, 10);
		drawNameAndInfo(panel, g2d, textX, textY, name, null, null);
		g2d.translate(-originX, -originY);
	}

	/**
	 * The rounded polyline is drawn in absolute coordinates, with no anchor translation. Status 0
	 * is thin and black, CURRENT is thicker and red, and any other value is thicker and blue. The
	 * arrowhead follows the last segment, so itemX and itemY need at least two points.
	 */
	public static void drawTransition(Panel panel, Graphics2D g2d, int[] itemX, int[] itemY, int textX, int textY, String name,
									  String descriptor, int statusType) {
		g2d.setStroke(statusType == 0 ? UtilitiesDrawing.getDefaultStroke() : strokeActiveTransition);
		Color color;
		if (statusType != 0) {
			if (statusType == UtilitiesDrawing.EVENT_STATUS_CURRENT) {
				color = UtilitiesColor.RED;
			} else {
				color = UtilitiesColor.BLUE;
			}
		} else {
			color = UtilitiesColor.BLACK;
		}
		g2d.setColor(color);
		drawRoundedPolyline(panel, g2d, itemX, itemY, transitionCornerRadiusMax,
				transitionCornerDistanceMax);
		if (statusType != 0) {
			g2d.setStroke(UtilitiesDrawing.getDefaultStroke());
		}
		int n = itemX.length;
		drawArrow(g2d, itemX[n - 2], itemY[n - 2], itemX[n - 1], itemY[n - 1]);
		drawNameAndInfo(panel, g2d, textX, textY, name, descriptor, UtilitiesDrawing.colorInfo);
	}

	@SuppressWarnings("UnusedParameters")
	public static void drawStatePointer(Panel panel, Graphics2D g2d, int fromX, int fromY, int toX, int toY, int textX, int textY,
										String name, String descriptor, boolean showName) {
		g2d.setColor(UtilitiesColor.BLACK);
		if (showName) {
			// The bar stands across the pointer 6 to 8 units behind the start point, on the side
			// away from the target.
			double angle = Math.atan2(fromY - toY, fromX - toX);
			g2d.translate(fromX, fromY);
			g2d.rotate(angle);
			g2d.fillRect(6, -8, 2, 16);
			g2d.rotate(-angle);
			g2d.translate(-fromX, -fromY);
		}
		g2d.fillOval(fromX - 4, fromY - 4, 8, 8);
		g2d.setStroke(showName ? strokeActiveTransition : UtilitiesDrawing.getDefaultStroke());
		g2d.drawLine(fromX, fromY, toX, toY);
		if (showName) {
			g2d.setStroke(UtilitiesDrawing.getDefaultStroke());
		}
		drawArrow(g2d, fromX, fromY, toX, toY);
		if (showName) {
			drawNameAndInfo(panel, g2d, textX, textY, name, descriptor, UtilitiesDrawing.colorInfo);
		}
	}

	@SuppressWarnings("UnusedParameters")
	public static void drawPort(Panel panel, Graphics2D g2d, int originX, int originY, int textX, int textY, String name) {
		g2d.setStroke(UtilitiesDrawing.getDefaultStroke());
		g2d.translate(originX, originY);
		g2d.setColor(UtilitiesColor.WHITE);
		g2d.fillRect(-4, -4, 8, 8);
		g2d.setColor(UtilitiesColor.BLACK);
		g2d.drawRect(-4, -4, 8, 8);
		drawNameAndInfo(panel, g2d, textX, textY, name, null, null);
		g2d.translate(-originX, -originY);
	}

	/**
	 * Both end points get caps: round caps plus an arrowhead stopping 6 units short of the last
	 * point when isConstrained, square caps otherwise. The route is then drawn with small rounded
	 * corners. At least two points are needed.
	 */
	public static void drawConnector(Panel panel, Graphics2D g2d, int[] xp, int[] yp, boolean isConstrained) {
		g2d.setStroke(UtilitiesDrawing.getDefaultStroke());
		int i = xp.length - 1;
		g2d.setColor(UtilitiesColor.BLACK);
		if (isConstrained) {
			g2d.fillOval(xp[0] - 2, yp[0] - 2, 4, 4);
			g2d.fillOval(xp[i] - 2, yp[i] - 2, 4, 4);
			g2d.setColor(UtilitiesColor.GRAY);
			g2d.drawOval(xp[0] - 2, yp[0] - 2, 4, 4);
			g2d.drawOval(xp[i] - 2, yp[i] - 2, 4, 4);
			g2d.setColor(UtilitiesColor.BLACK);
			g2d.translate(xp[i], yp[i]);
			double x = Math.atan2(yp[i] - yp[i - 1], xp[i] - xp[i - 1]);
			g2d.rotate(x);
			g2d.fillPolygon(flowAuxExternalArrowDx,
					flowAuxExternalArrowDy, flowAuxExternalArrowDx.length);
			g2d.rotate(-x);
			g2d.translate(-xp[i], -yp[i]);
		} else {
			g2d.fillRect(xp[0] - 2, yp[0] - 2, 4, 4);
			g2d.fillRect(xp[i] - 2, yp[i] - 2, 4, 4);
			g2d.setColor(UtilitiesColor.GRAY);
			g2d.drawRect(xp[0] - 2, yp[0] - 2, 4, 4);
			g2d.drawRect(xp[i] - 2, yp[i] - 2, 4, 4);
			g2d.setColor(UtilitiesColor.BLACK);
		}
		drawRoundedPolyline(panel, g2d, xp, yp,
				connectorCornerRadiusMax, connectorCornerDistanceMax);
	}

	@SuppressWarnings("UnusedParameters")
	public static void drawEnvironment(Panel panel, Graphics2D g2d, int x, int y, int textX, int textY, String name, String descriptor) {
		g2d.translate(x, y);
		g2d.setStroke(strokeHalf);
		g2d.setColor(UtilitiesDrawing.colorEnvironmentBack);
		g2d.fillOval(-12, -12, 24, 24);
		g2d.setColor(UtilitiesColor.black);
		g2d.drawOval(-12, -12, 24, 24);
		// The continent polygon is shifted by (−10,−1) to sit inside the 24-unit disc and outlined
		// with the hairline stroke.
		g2d.translate(-10, -1);
		g2d.setColor(UtilitiesDrawing.colorEnvironmentFront);
		g2d.fillPolygon(UtilitiesDrawing.environmentDx, UtilitiesDrawing.environmentDy, UtilitiesDrawing.environmentDx.length);
		g2d.setStroke(strokeThinnest);
		g2d.setColor(UtilitiesColor.black);
		g2d.drawPolyline(UtilitiesDrawing.environmentDx, UtilitiesDrawing.environmentDy, UtilitiesDrawing.environmentDx.length);
		g2d.translate(10, 1);
		drawNameAndInfo(panel, g2d, textX, textY, name, descriptor, UtilitiesDrawing.colorInfo);
		g2d.translate(-x, -y);
	}

	@SuppressWarnings("UnusedParameters")
	public static void drawEmbeddedObjectModel(Panel panel, Graphics2D g2d, int x, int y, int textX, int textY, ActiveObject a, String name) {
		g2d.translate(x, y);
		// Rendering of the embedded object is delegated to its own drawModel, called with the
		// graphics already translated to the anchor.
		a.drawModel(panel, g2d, true);
		drawNameAndInfo(panel, g2d, textX, textY, name, null, null);
		g2d.translate(-x, -y);
	}

	@SuppressWarnings("UnusedParameters")
	public static void drawEmbeddedObjectModelDefault(Panel panel, Graphics2D g2d, int x, int y, int textX, int textY, String name, String descriptor,
													  boolean isAgent) {
		g2d.translate(x, y);
		Color fillColor = isAgent ? colorAgentFill : colorEmbeddedObjectFill;
		g2d.setColor(fillColor);
		g2d.fillOval(-8, -8, 16, 16);
		g2d.setColor(UtilitiesColor.WHITE);
		if (isAgent) {
			// The agent figure is drawn at 0.8 scale and 6 units higher; 1.25 = 1/0.8 restores the
			// scale after the shift back.
			g2d.scale(0.8, 0.8);
			g2d.translate(0, -6);
			g2d.fillOval(-2, -2, 4, 4);
			g2d.fillPolygon(agentDx, agentDy, agentDx.length);
			g2d.translate(0, 6);
			g2d.scale(1.25, 1.25);
		} else {
			g2d.scale(0.5, 0.5);
			g2d.fillPolygon(embeddedObjectDx, embeddedObjectDy, embeddedObjectDx.length);
			g2d.fillRect(-4, 2, 8, 4);
			g2d.scale(2, 2);
		}
		drawNameAndInfo(panel, g2d, textX, textY, name, descriptor, colorInfo);
		g2d.translate(-x, -y);
	}

	/**
	 * Paints nothing itself: it works out the control's top-left in device pixels and its scaled
	 * size, then reports them to the panel's control manager.
	 */
	public static void drawControl(Panel panel, Graphics2D g2d, AffineTransform g2dTransform, double originX, double originY, double scaleX,
								   double scaleY, Presentable presentable, int shapeCode, int shapeArrayIndex) {
		preDraw(g2d, g2dTransform, originX, originY, 0d, scaleX, scaleY);

		AffineTransform transform = g2d.getTransform();
		Point2D p = transform.transform(origin, null);
		int w = (int) (transform.getScaleX() * presentable.getShapeWidth(shapeCode, shapeArrayIndex)),
				h = (int) (transform.getScaleY() * presentable.getShapeHeight(shapeCode, shapeArrayIndex));
		panel.getShapeControlManager().confirmControl(presentable, shapeCode, shapeArrayIndex, (int) p.getX(), (int) p.getY(), w, h);
	}

	public static void drawControl(Panel panel, Graphics2D g2d, AffineTransform g2dTransform, ShapeControl control) {
		preDraw(g2d, g2dTransform, control.getX(), control.getY(), 0d, 1d, 1d);
		AffineTransform transform = g2d.getTransform();
		Point2D p = transform.transform(origin, null);
		int w = (int) (transform.getScaleX() * control.getWidth()),
				h = (int) (transform.getScaleY() * control.getHeight());
		panel.getShapeControlManager().confirmControl(control, (int) p.getX(), (int) p.getY(), w, h);
	}

	/**
	 * Maps a point into a shape's local frame by undoing preDraw's translation, rotation and
	 * scale. Example with rotation π/2 and scales of 1: point (10,0) about origin (0,0) gives
	 * local x = 10 cos + 0 = 0, and transformY gives −10 sin + 0 = −10, so local (0,−10).
	 */
	public static double transformX(double x, double y, double originX, double originY, double rotation, double scaleX) {
		x -= originX;
		y -= originY;
		double rx = x;
		if (rotation != 0.0d) {
			rx = x * Math.cos(rotation) + y * Math.sin(rotation);
		}
		if (scaleX != 1.0d) {
			rx = rx / scaleX;
		}
		return rx;
	}

	public static double transformY(double x, double y, double originX, double originY, double rotation, double scaleY) {
		x -= originX;
		y -= originY;
		double ry = y;
		if (rotation != 0.0d) {
			ry = -x * Math.sin(rotation) + y * Math.cos(rotation);
		}
		if (scaleY != 1.0d) {
			ry = ry / scaleY;
		}
		return ry;
	}

	/**
	 * x and y are taken relative to the centre, with width and height as radii; points exactly on
	 * the boundary count as outside.
	 */
	public static boolean ovalContains(double x, double y, double width, double height) {
		x /= width;
		y /= height;
		if (x * x + y * y < 1) {
			return true;
		}
		return false;
	}

	/**
	 * Both angles are brought into [0, 2π), and a negative delta is turned positive by moving the
	 * start back. The second test covers sectors that wrap past 2π. Example: from 5.5 with delta
	 * 1.5 ends at 7.0; angle 0.3 fails the first test but passes 0.3 < 7.0 − 2π ≈ 0.717.
	 */
	public static boolean sectorContainsAngle(double fromAngle, double deltaAngle, double angle) {
		if (Math.abs(deltaAngle) >= 2d * Math.PI) {
			return true;
		}
		// The int cast truncates toward zero, so a negative angle stays negative here, and the
		// next step adds 2π.
		angle -= (int) (angle / (2d * Math.PI)) * 2d * Math.PI;
		if (angle < 0d) {
			angle += 2d * Math.PI;
		}
		if (deltaAngle < 0d) {
			fromAngle += deltaAngle;
			deltaAngle = -deltaAngle;
		}

		fromAngle -= (int) (fromAngle / (2d * Math.PI)) * 2d * Math.PI;
		if (fromAngle < 0d) {
			fromAngle += 2d * Math.PI;
		}
		if (fromAngle <= angle && angle < fromAngle + deltaAngle) {
			return true;
		}
		if (angle < (fromAngle + deltaAngle) - 2d * Math.PI) {
			return true;
		}
		return false;
	}

	public static boolean arcContains(double x, double y, double rx, double ry, double fromAngle, double deltaAngle) {
		x /= rx;
		y /= ry;
		if (x * x + y * y >= 1) {
			return false;
		}
		// atan2 + π/2 measures clockwise from 12 o'clock on the y-down screen, like drawArc: a
		// point straight up maps to 0 and one to the right to π/2.
		final double angle = Math.atan2(y, x) + Math.PI / 2d;
		return sectorContainsAngle(fromAngle, deltaAngle, angle);
	}

	/**
	 * Tests whether (x, y) lies within w/2 of the segment from (0,0) to (dx, dy) and within the
	 * segment's length along it.
	 */
	@SuppressWarnings("UnusedParameters")
	public static boolean lineContains(double x, double y, double dx, double dy, double w) {
		if (distanceSq(dx, dy, x, y) * 4 <= w * w) {
			return true;
		}
		return false;
	}

	/**
	 * Squared distance from the point (xf, yf) to the line through (0,0) and (xs, ys), or infinity
	 * when the point projects beyond either end. Example: segment (10,0) and point (5,2) give sp =
	 * 50 and dst = 29 − 2500/100 = 4, a distance of 2. Small negative rounding results are clamped
	 * to 0.
	 */
	private static double distanceSq(double xs, double ys, double xf, double yf) {
		if (xf * xs + yf * ys < 0d)
			return Double.POSITIVE_INFINITY;
		double dx = xs - xf, dy = ys - yf;
		double sp = dx * xs + dy * ys;
		if (sp < 0d)
			return Double.POSITIVE_INFINITY;
		double dst = dx * dx + dy * dy - sp * sp / (xs * xs + ys * ys);
		if (dst < 0d)
			dst = 0d;
		return dst;
	}

	/**
	 * The rectangle's top-left corner is at the origin; the left and top edges count as inside,
	 * the right and bottom edges do not.
	 */
	public static boolean rectangleContains(double x, double y, double width, double height) {
		if (0d <= x && x < width && 0d <= y && y < height) {
			return true;
		}
		return false;
	}

	public static boolean roundedRectangleContains(double x, double y, double width, double height,
												   double radius) {
		if (x < 0d || x >= width || y < 0d || y >= height) {
			return false;
		}
		double xRadius = Math.min(radius, width / 2d);
		double yRadius = Math.min(radius, height / 2d);
		// A point inside either central strip is inside; only points in the four corner squares go
		// on to the quarter-ellipse tests.
		if ((xRadius <= x && x <= width - xRadius) || (yRadius <= y && y <= height
				- yRadius)) {
			return true;
		}
		// The corners are tested clockwise from top-right, each against its own quarter sector.
		// Example: 100×40 with radius 10 and point (2,2) gives (−8,−8)/10, whose squared length
		// 1.28 ≥ 1, so the point is outside. Point (5,5) gives 0.5 and is inside.
		if (arcContains(x - (width - xRadius), y - yRadius, xRadius, yRadius, 0d, Math.PI / 2d)) {
			return true;
		}
		if (arcContains(x - (width - xRadius), y - (height - yRadius), xRadius, yRadius,
				Math.PI / 2d, Math.PI / 2d)) {
			return true;
		}
		if (arcContains(x - xRadius, y - (height - yRadius), xRadius, yRadius, Math.PI, Math.PI / 2d)) {
			return true;
		}
		if (arcContains(x - xRadius, y - yRadius, xRadius, yRadius, -Math.PI / 2d, Math.PI / 2d)) {
			return true;
		}
		return false;
	}

	public static boolean polyLineContains(double x, double y, int numPoints, double[] xp,
										   double[] yp) {
		// The path starts at (0,0), not at the first array entry, and adds points from index 1
		// onward. The default non-zero winding rule decides which points are inside.
		GeneralPath p = new GeneralPath();
		p.reset();
		p.moveTo(0f, 0f);
		for (int i = 1; i < numPoints; ++i) {
			p.lineTo((float) xp[i], (float) yp[i]);
		}
		p.closePath();
		return p.contains(x, y);
	}

	public static boolean curveContains(double x, double y, int numPoints, double[] xp,
										double[] yp) {
		// The closed smooth outline uses the same (next − previous)/3 control points as
		// drawCurve's closed mode, and likewise starts at (0,0).
		GeneralPath p = new GeneralPath();
		p.reset();
		p.moveTo(0f, 0f);
		double x2, y2, x3, y3, smooth_value = 3d;
		for (int i = 0; i < numPoints; ++i) {
			if (i == numPoints - 1) {
				x3 = xp[0];
				y3 = yp[0];
			} else {
				x3 = xp[i + 1];
				y3 = yp[i + 1];
			}
			double x1, y1;
			x1 = xp[i] + (xp[(i + 1) % numPoints] - xp[(i - 1 + numPoints) % numPoints])
					/ smooth_value;
			y1 = yp[i] + (yp[(i + 1) % numPoints] - yp[(i - 1 + numPoints) % numPoints])
					/ smooth_value;
			x2 = xp[(i + 1) % numPoints] - (xp[(i + 2) % numPoints] - xp[i]) / smooth_value;
			y2 = yp[(i + 1) % numPoints] - (yp[(i + 2) % numPoints] - yp[i]) / smooth_value;
			p.curveTo((float) x1, (float) y1, (float) x2, (float) y2, (float) x3, (float) y3);
		}
		p.closePath();
		return p.contains(x, y);
	}

	/**
	 * The point is relative to the text origin, with y = 0 at the top of the first line, as in
	 * drawText. Each line is tested against its string bounds around its own baseline, and the
	 * lines step down one "A" line height each.
	 */
	public static boolean textContains(double x, double y, String text, Font font, int alignment) {
		if (text == null || text.equals("")) {
			return false;
		}
		FontRenderContext rc = new FontRenderContext(null, true, true);
		float rowY = font.getLineMetrics("A", rc).getAscent();
		float h = font.getLineMetrics("A", rc).getHeight();
		if (text.indexOf('\n') >= 0) {
			StringTokenizer st = new StringTokenizer(text, "\n");
			while (st.hasMoreTokens()) {
				String line = st.nextToken();
				if (textLineContains(x, y - rowY, line, font, alignment, rc)) {
					return true;
				}
				rowY += h;
			}
			return false;
		}
		return textLineContains(x, y - rowY, text, font, alignment, rc);
	}

	/**
	 * Hit area is a 20×20 square centred on the element's offset.
	 */
	public static boolean modelElementContains(double x, double y, double offsetX, double offsetY) {
		if (Math.abs(x - offsetX) < 10 && Math.abs(y - offsetY) < 10) {
			return true;
		}
		return false;
	}

	/**
	 * The element's half size plus a 10-unit margin on each axis.
	 */
	public static boolean modelElementContains(double x, double y, double offsetX, double offsetY, double sizeX,
											   double sizeY) {
		if (Math.abs(x - offsetX) < sizeX / 2 + 10 && Math.abs(y - offsetY) < sizeY / 2 + 10) {
			return true;
		}
		return false;
	}

	/**
	 * Derives every text font from the look and feel's Label.font and re-measures the true/false
	 * label extents; calling it again replaces all of them.
	 */
	public static void setDefaultFonts() {
		fontDefault = UIManager.getFont("Label.font");

		fontDefaultBold = fontDefault.deriveFont(Font.BOLD);
		fontDefaultItalic = fontDefault.deriveFont(Font.ITALIC);
		fontDefaultBoldItalic = fontDefault.deriveFont(Font.BOLD | Font.ITALIC);

		fontDefaultAscent = fontDefault.getLineMetrics("A", new FontRenderContext(null, true, true)).getAscent();
		fontDefaultDescent = fontDefault.getLineMetrics("A", new FontRenderContext(null, true, true)).getDescent();

		// The descriptor, status bar and inspect label fonts are all 80% of the default size, the
		// inspect title is bold at 90% and the panel error font is 110%.
		fontBriefInfo = fontDefault.deriveFont(fontDefault.getSize() * .8f);
		fontStatusBarSmall = fontDefault.deriveFont(fontDefault.getSize() * .8f);
		fontInspectLabel = fontDefault.deriveFont(fontDefault.getSize() * .8f);
		fontInspectTextArea = new Font("Monospaced", Font.PLAIN, fontDefault.getSize());
		fontInspectTitle = fontDefault.deriveFont(Font.BOLD, fontDefault.getSize() * .9f);
		fontPanelError = fontDefault.deriveFont(fontDefault.getSize() * 1.1f);

		FontRenderContext rc = new FontRenderContext(null, true, true);

		Rectangle2D bounds = fontDefault.getStringBounds("true", rc);
		trueExtents = new float[]{
				(float) bounds.getWidth(),
				(float) bounds.getHeight(),
				fontDefault.getLineMetrics("true", rc).getAscent()
		};

		bounds = fontDefault.getStringBounds("false", rc);
		falseExtents = new float[]{
				(float) bounds.getWidth(),
				(float) bounds.getHeight(),
				fontDefault.getLineMetrics("false", rc).getAscent()
		};
	}

	/**
	 * Returns null for widths that are not whole numbers or lie outside 0..4, and such strokes are
	 * not cached. For example, 1.5 gives null, and width 2 dotted without bevel gives 10 + 4 = 14.
	 * A type above 2 gives an id that is not in the map.
	 */
	private static Integer getCachedLineStrokeId(float width, int type, boolean bevelJoins) {
		if ((int) width != width || width < 0f || width > 4f) return null;
		return 10 * type + 2 * (int) width + (bevelJoins ? 1 : 0);
	}

	private static void setStroke(Graphics2D g2d, float width, int type, boolean bevelJoins) {
		// The solid width-1 case returns the shared default stroke, which uses miter joins
		// whatever bevelJoins says.
		if (width == 1f && type == 0) {
			g2d.setStroke(strokeDefault);
		} else {
			g2d.setStroke(getLineStroke(width, type, bevelJoins));
		}
	}

	private static void setStroke(Graphics2D g2d, float width, int type) {
		setStroke(g2d, width, type, false);
	}

	/**
	 * A cache miss builds a new BasicStroke on every call.
	 */
	private static BasicStroke getLineStroke(float width, int type, boolean bevelJoins) {
		Integer cachedStrokeId = getCachedLineStrokeId(width, type, bevelJoins);
		if (cachedStrokeId != null) {
			BasicStroke s = cachedLineStrokes.get(cachedStrokeId);
			if (s != null)
				return s;
		}
		return createLineStroke(width, type, bevelJoins);
	}

	/**
	 * Dash lengths grow with the width: dotted is 1:2 and any other nonzero type is dashed at 4:2,
	 * both times the width, with a width of 0 counting as 1. For example, width 3 dashed gives 12
	 * on and 6 off.
	 */
	private static BasicStroke createLineStroke(float width, int type, boolean bevelJoins) {
		float[] dash = null;
		if (type != 0) {

			float mul = width > 0 ? width : 1f;
			dash = DASH_AND_DOT_ARRAY.get();
			if (type == 1) {
				dash[0] = mul * 1f;
				dash[1] = mul * 2f;
			} else {
				dash[0] = mul * 4f;
				dash[1] = mul * 2f;
			}
		}
		return new BasicStroke(width, BasicStroke.CAP_BUTT, bevelJoins ? BasicStroke.JOIN_BEVEL : BasicStroke.JOIN_MITER, 4f, dash, 0f);
	}

	/**
	 * Puts the standard arrowhead's tip on (endX, endY), pointing from the start toward the end,
	 * and restores the transform afterwards.
	 */
	private static void drawArrow(Graphics2D g2d, double startX, double startY, double endX, double endY) {
		double angle = Math.atan2(endY - startY, endX - startX);
		g2d.translate(endX, endY);
		g2d.rotate(angle);
		g2d.fillPolygon(arrowDx, arrowDy, arrowDx.length);
		g2d.rotate(-angle);
		g2d.translate(-endX, -endY);
	}

	// alignment: 0 - left, 1 - center, otherwise right
	private static void drawString(Graphics2D g2d, Font font, FontRenderContext rc, String line, int x, int y, int alignment) {
		if (alignment == 0) {
			g2d.drawString(line, x, y);
		} else {
			// Centring subtracts half the measured width and any other nonzero alignment subtracts
			// all of it; for example, a 40-unit line centred at x = 0 starts at −20.
			double d = font.getStringBounds(line, rc).getWidth();
			if (alignment == 1) {
				d /= 2d;
			}
			g2d.drawString(line, x - (int) d, y);
		}
	}

	/**
	 * A null name draws nothing, even when a descriptor is given. The name starts 3 units right of
	 * textX in black, and the descriptor goes 10 units lower in the smaller font and the given
	 * colour. Callers pass a null colour only with a null descriptor.
	 */
	private static void drawNameAndInfo(Panel panel, Graphics2D g2d, int textX, int textY, String name, String descriptor, Color color) {
		if (name == null)
			return;

		// Adding (ascent − descent)/2 to textY lowers the baseline so that the glyph body looks
		// centred on textY.
		float y = textY + fontDefaultAscent / 2f - fontDefaultDescent / 2f;
		float x = textX + 3;

		g2d.setColor(colorName);
		g2d.setFont(fontDefault);
		g2d.drawString(name, x, y);

		if (descriptor != null) {
			g2d.setColor(color);
			g2d.setFont(fontBriefInfo);
			g2d.drawString(descriptor, x, y + 10);
		}
	}

	private static boolean textLineContains(double x, double y, String line, Font font,
											int alignment, FontRenderContext rc) {
		// String bounds are relative to a baseline at y = 0, so y must already be measured from
		// the line's baseline. Centre and right alignment shift x by half or all of the line's
		// width.
		Rectangle2D bounds = font.getStringBounds(line, rc);
		switch (alignment) {
			case 0:
				return bounds.contains(x, y);
			case 1:
				return bounds.contains((x + bounds.getWidth() / 2d), y);
			case 2:
				return bounds.contains((x + bounds.getWidth()), y);
			default:
				assert false;
				return false;
		}
	}

	/**
	 * Strokes the polyline with each inner vertex replaced by a circular arc tangent to both
	 * segments. Duplicate points are skipped, and straight-through or reversing vertices become
	 * plain corners. x0 and y0 track where the previous arc ended, so the next incoming direction
	 * is measured from there. At least two points are needed.
	 */
	private static void drawRoundedPolyline(Panel panel, Graphics2D g2d, int[] itemX,
											int[] itemY, int cornerRadiusMax, int cornerDistanceMax) {
		Arc2D.Double arc = UtilitiesDrawing.arc.get();
		GeneralPath p = path.get();
		p.reset();
		p.moveTo(itemX[0], itemY[0]);
		int n = itemX.length;
		double x0 = itemX[0], y0 = itemY[0];
		for (int i = 1; i < n - 1; ++i) {
			if (x0 == itemX[i] && y0 == itemY[i])
				continue;
			double dx0 = x0 - itemX[i], dy0 = y0 - itemY[i];
			final double length0 = Utilities.getLength(dx0, dy0);
			double dx1 = itemX[i + 1] - itemX[i], dy1 = itemY[i + 1] - itemY[i];
			final double length1 = Utilities.getLength(dx1, dy1);
			// atan2(dx, dy) measures angles from the +y axis, and ea is the turn between the
			// incoming and outgoing directions.
			double a0 = Math.atan2(dx0, dy0);
			double a1 = Math.atan2(dx1, dy1);
			double ea = a1 - a0;
			if (ea == 0 || ea == Math.PI || ea == -Math.PI) {
				p.lineTo(itemX[i], itemY[i]);
				x0 = itemX[i];
				y0 = itemY[i];
				continue;
			}

			// The radius is capped by cornerRadiusMax and by the segment lengths (previous/1.5,
			// next/2) × tan(ea/2). The cap by cornerDistanceMax × sin(ea/2) then keeps the
			// vertex-to-centre distance r / sin(ea/2) at most cornerDistanceMax.
			double r = Math.min(cornerRadiusMax,
					Math.abs(Math.min(length0 / 1.5, length1 / 2d)
							* Math.tan(ea / 2d)));
			r = Math.min(r, Math.abs(cornerDistanceMax * Math.sin(ea / 2d)));
			// The centre lies along the bisector of the two directions; for turns of π or more the
			// sign flips, putting the centre on the other side.
			double length = (Math.abs(ea) < Math.PI ? 1 : -1)
					* r / Math.abs(Math.sin(ea / 2));

			double cx = itemX[i] + length * Math.sin(a0 + (a1 - a0) / 2);
			double cy = itemY[i] + length * Math.cos(a0 + (a1 - a0) / 2);
			double a = -a0;
			if (ea < -Math.PI || (0 <= ea && ea < Math.PI)) {
				a -= Math.PI / 2;
			} else {
				a += Math.PI / 2;
			}
			// The arc sweeps π minus the turn angle, with its direction set by the same sign test
			// as the start angle above.
			double ae = Math.abs(ea) < Math.PI ? Math.PI - Math.abs(ea) : Math.abs(ea) - Math.PI;
			ae *= ea < -Math.PI || (0 <= ea && ea < Math.PI) ? 1 : -1;
			arc.setArcByCenter(cx, cy, r, 90d - Math.toDegrees(a), -Math.toDegrees(ae),
					Arc2D.OPEN);
			p.append(arc, true);
			Point2D p2d = arc.getEndPoint();
			x0 = p2d.getX();
			y0 = p2d.getY();
		}
		// The last segment runs straight to the final point with no rounding, and the whole path
		// is stroked once with the caller's colour and stroke.
		p.lineTo(itemX[n - 1], itemY[n - 1]);
		g2d.draw(p);
	}

	@SuppressWarnings("UnusedParameters")
	public static void clearRect(Graphics2D g2d, int x, int y, int width, int height) {
		g2d.setColor(UtilitiesColor.transparent);
		// The Src rule replaces destination pixels instead of blending, so the area really becomes
		// transparent. Afterwards the composite is set to SrcOver, not to whatever was set before.
		g2d.setComposite(AlphaComposite.Src);
		g2d.fillRect(x, y, width, height);
		g2d.setComposite(AlphaComposite.SrcOver);
	}
}
