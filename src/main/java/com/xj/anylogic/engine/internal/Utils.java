package com.xj.anylogic.engine.internal;

import com.xj.anylogic.engine.Presentable;
import com.xj.anylogic.engine.Utilities;
import com.xj.anylogic.engine.internal.presentation.WorldObject3D_xjal;
import com.xj.anylogic.engine.presentation.Presentation;
import com.xj.anylogic.engine.presentation.Shape;
import com.xj.anylogic.engine.presentation.Shape3DGroup;
import com.xj.anylogic.engine.presentation.ShapeGroup;

import java.awt.Color;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Internal helpers of the runtime.
 */
public class Utils {

	public static final String LINE_SEPARATOR = System.lineSeparator();

	/**
	 * The first text of a model snapshot file, followed by the snapshot version.
	 */
	public static final String ANY_LOGIC_SNAPSHOT_TITLE_PREFIX = "Simulation Model Snapshot "; //$NON-NLS-1$

	/**
	 * Whether the panel's popup menu is shown on a mouse press (as opposed to a release).
	 */
	public static boolean checkPopupOnMousePress = getOS() != 123;

	// ============================================================= //
	//                        error handling                         //
	// ============================================================= //

	/**
	 * Drops the whole stack trace of the exception.
	 */
	public static RuntimeException dropStack(RuntimeException e) {
		// An empty array, not null, because setStackTrace refuses null.
		e.setStackTrace(new StackTraceElement[0]);
		return e;
	}

	/**
	 * Drops the frame where the exception was made, so that it points at the caller.
	 */
	public static RuntimeException dropLastFromStack(RuntimeException e) {
		// Frame 0 is where the exception was made, so copying starts at index 1. An empty trace is
		// kept as is.
		StackTraceElement[] st = e.getStackTrace();
		if (st.length > 0)
			e.setStackTrace(Arrays.copyOfRange(st, 1, st.length));
		return e;
	}

	/**
	 * Cuts the stack traces of the exception and its causes at the first <code>main</code> frame,
	 * which started the experiment.
	 */
	public static void dropFirstMainFromStack(Object experiment, Throwable t) {
		// Every cause in the chain is cut as well. Frame 0 is never a cut point, so a trace keeps
		// at least one frame. The main frame itself is dropped: [f, g, main, h] becomes [f, g].
		for (; t != null; t = t.getCause()) {
			StackTraceElement[] st = t.getStackTrace();
			for (int i = 1; i < st.length; i++) {
				if ("main".equals(st[i].getMethodName())) { //$NON-NLS-1$
					t.setStackTrace(Arrays.copyOf(st, i));
					break;
				}
			}
		}
	}

	/**
	 * Returns the throwable as an unchecked exception: itself, or wrapped. An Error is thrown.
	 */
	public static RuntimeException getRuntimeException(Throwable t) {
		// An Error is thrown from here, never returned. A checked exception is wrapped, with the
		// original as its cause.
		if (t instanceof RuntimeException)
			return (RuntimeException) t;
		if (t instanceof Error)
			throw (Error) t;
		return new RuntimeException(t);
	}

	/**
	 * Throws the throwable again if it is a ThreadDeath, so that a stopped thread ends.
	 */
	public static void processThreadDeath(Throwable t) {
		if (t instanceof ThreadDeath)
			throw (ThreadDeath) t;
	}

	/**
	 * Returns the throwable's text followed by the texts of its causes.
	 */
	public static String toStringWithCauses(Throwable t) {
		StringBuilder sb = new StringBuilder(t.toString());
		// Stops at null or at a cause that is its own cause. Each cause goes on its own line after
		// Messages.Utils_causedBy.
		for (Throwable cause = t.getCause(); cause != null && cause != t; t = cause, cause = cause.getCause())
			sb.append(LINE_SEPARATOR).append(Messages.Utils_causedBy).append(cause);
		return sb.toString();
	}

	// ============================================================= //
	//                          time and date                        //
	// ============================================================= //

	/**
	 * Returns the model time of the date, in time units of the given number of milliseconds from
	 * the zero date.
	 */
	public static double dateToTime(Date date, Date zeroDate, long timeUnit) {
		// A date 90 minutes after the zero date, with a unit of 60000 ms, gives 90.0. Dates before
		// the zero date give negative times.
		return (double) (date.getTime() - zeroDate.getTime()) / timeUnit;
	}

	/**
	 * Returns the date of the model time, in time units of the given number of milliseconds from
	 * the zero date.
	 */
	public static Date timeToDate(double time, Date zeroDate, long timeUnit) {
		// Rounds to the nearest millisecond: time 1.5 with a unit of 1000 ms is 1500 ms after the
		// zero date.
		return new Date(zeroDate.getTime() + Math.round(time * timeUnit));
	}

	/**
	 * Sets the time of day of the calendar to midnight.
	 */
	public static void dropTime(Calendar calendar) {
		// Only the time of day changes; the date stays.
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
	}

	// ============================================================= //
	//                            platform                           //
	// ============================================================= //

	/**
	 * Returns the operating system: 123 for Windows, 456 for Mac OS, 789 for the others (Linux).
	 */
	public static int getOS() {
		// A missing property reads as "", which gives 789. The name is matched by its start and by
		// case.
		String os = System.getProperty("os.name", ""); //$NON-NLS-1$ //$NON-NLS-2$
		return os.startsWith("Windows") ? 123 : os.startsWith("Mac") ? 456 : 789; //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Returns the data model of the Java VM: 1011 for 32 bits, 1213 for 64 bits.
	 */
	public static int getArch() {
		// Any architecture name holding "64", e.g. "amd64" or "aarch64", gives 1213. A missing
		// property gives 1011.
		return System.getProperty("os.arch", "").contains("64") ? 1213 : 1011; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/**
	 * Returns the numbers of the Java version, e.g. {17, 0, 2} or {1, 6, 0, 12}.
	 */
	public static int[] getJavaVersion() {
		// Splits at '.', '_', '+' and '-', and stops at the first part that isn't all digits.
		// "1.8.0_292" gives {1, 8, 0, 292}; "21-ea" gives {21}.
		String[] parts = System.getProperty("java.version").split("[._+-]"); //$NON-NLS-1$ //$NON-NLS-2$
		int[] version = new int[parts.length];
		int n = 0;
		for (String part : parts) {
			if (!part.matches("\\d+")) //$NON-NLS-1$
				break;
			version[n++] = Integer.parseInt(part);
		}
		return Arrays.copyOf(version, n);
	}

	/**
	 * Compares two arrays element by element; a shorter array that is a prefix of the other is
	 * smaller.
	 */
	public static int compareArrays(int[] a, int[] b) {
		// {1, 8} is smaller than {1, 8, 0}, and {11} is larger than {1, 8, 0, 292}.
		for (int i = 0; i < a.length && i < b.length; i++)
			if (a[i] != b[i])
				return a[i] < b[i] ? -1 : 1;
		return Integer.compare(a.length, b.length);
	}

	/**
	 * Returns the version of the runtime.
	 */
	public static String getVersion() {
		// Null when no implementation version is declared for the package; "1.0" is reported then.
		String version = Utils.class.getPackage().getImplementationVersion();
		return version != null ? version : "1.0"; //$NON-NLS-1$
	}

	/**
	 * Returns true when the Java VM runs under a debugger.
	 */
	public static boolean isDebugMode() {
		// Only the VM's start options are checked, for a JDWP agent or -Xdebug.
		for (String arg : ManagementFactory.getRuntimeMXBean().getInputArguments())
			if (arg.startsWith("-agentlib:jdwp") || arg.startsWith("-Xrunjdwp") || arg.equals("-Xdebug")) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				return true;
		return false;
	}

	/**
	 * Returns the number of workers that run experiment iterations in parallel: one per
	 * processor.
	 */
	public static int getPerformanceParallelWorkersCount() {
		// This is the count the VM sees at the time of the call; it is at least 1.
		return Runtime.getRuntime().availableProcessors();
	}

	/**
	 * A model is started from a development environment only when that environment says so, and
	 * none does here.
	 */
	public static boolean verifyModelCanBeStartedFromIDE() {
		return false;
	}

	/**
	 * Sets the look and feel of the system, if it can be had.
	 */
	public static void setSystemLookAndFeel() {
		try {
			// Any failure only prints a warning, and the current look and feel stays.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
			System.err.println(Messages.warningFailedToSetLAF);
		}
	}

	public static boolean canAccessSystemClipboard() {
		// A headless VM has no clipboard. A refused access also gives false.
		if (GraphicsEnvironment.isHeadless())
			return false;
		try {
			Toolkit.getDefaultToolkit().getSystemClipboard();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static void printlnConsole(PrintStream stream, String text) {
		stream.println(text);
	}

	// ============================================================= //
	//                       files and resources                     //
	// ============================================================= //

	/**
	 * Returns the resource path of the presentable's package, e.g. "mymodel/".
	 */
	public static String getPackagePrefix(Presentable presentable) {
		// "mymodel.Main" and "mymodel.Main$1" both give "mymodel/". A class in the default package
		// gives "".
		String name = presentable.getClass().getName();
		int dot = name.lastIndexOf('.');
		return dot < 0 ? "" : name.substring(0, dot + 1).replace('.', '/'); //$NON-NLS-1$
	}

	/**
	 * Finds a model's file: a file of that name, else a resource of that name in the model's
	 * package (the package prefix), else a resource of that name. Returns the File or the resource
	 * URL, or null if none exists.
	 */
	public static Object resolveExistingPath(Presentable owner, String packagePrefix, String fileName) {
		// A file relative to the working directory wins over a resource of the same name.
		File file = new File(fileName);
		if (file.exists())
			return file;
		// With no owner, resources are looked up through the class loader of Utils.
		ClassLoader loader = (owner != null ? owner.getClass() : Utils.class).getClassLoader();
		// A null prefix skips the lookup in the package.
		URL url = packagePrefix != null ? loader.getResource(packagePrefix + fileName) : null;
		return url != null ? url : loader.getResource(fileName);
	}

	/**
	 * Returns the path of a model's file (see {@link #resolveExistingPath}) on the file system.
	 */
	public static String resolvePath(Presentable owner, String packagePrefix, String fileName) {
		Object o = resolveExistingPath(owner, packagePrefix, fileName);
		// Only a File or a "file:" URL has a path on the file system. A resource inside a jar is
		// reported as not found.
		if (o instanceof File)
			return ((File) o).getPath();
		if (o instanceof URL && "file".equals(((URL) o).getProtocol())) { //$NON-NLS-1$
			try {
				return new File(((URL) o).toURI()).getPath();
			} catch (Exception e) {
				// reported below
			}
		}
		throw new RuntimeException(String.format(Messages.Utils_errorCouldntLocateFile, fileName));
	}

	/**
	 * Opens a model's file, or the resource of that name in the experiment's package.
	 */
	public static InputStream openStream(Presentation presentation, String fileName) throws IOException {
		// Without a presentation, only a file or a top-level resource can be found.
		Presentable experiment = presentation != null ? presentation.getExperiment() : null;
		Object o = resolveExistingPath(experiment, experiment != null ? getPackagePrefix(experiment) : null, fileName);
		if (o instanceof File)
			return new FileInputStream((File) o);
		if (o instanceof URL)
			return ((URL) o).openStream();
		throw new IOException(String.format(Messages.Utils_errorCouldntLocateResource, fileName));
	}

	public static String getCanonicalPath(File file) {
		try {
			// When the canonical path can't be had, the absolute path is used; it may keep "." and
			// ".." parts.
			return file.getCanonicalPath();
		} catch (IOException e) {
			return file.getAbsolutePath();
		}
	}

	/**
	 * Replaces the characters that a file name can't hold.
	 */
	public static String toFileName(String name) {
		// Each of \ / : * ? " < > | becomes '_', so "a/b:c" gives "a_b_c". The length stays the
		// same.
		return name.replaceAll("[\\\\/:*?\"<>|]", "_"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	// ============================================================= //
	//                          presentation                         //
	// ============================================================= //

	/**
	 * Checks that a 3D shape is not put into a 2D group. The group is the one it is added to, or
	 * (when null) the one it is in.
	 */
	public static void checkGroup3D2D(Shape shape, ShapeGroup group, Presentable presentable) {
		ShapeGroup g = group != null ? group : shape.getGroup();
		if (shape instanceof WorldObject3D_xjal && g != null && !(g instanceof Shape3DGroup))
			throw new RuntimeException(String.format(Messages.errorCheckGroup2DShape3D,
					getShapeName(shape, presentable), getShapeName(g, presentable)));
	}

	/**
	 * Returns the name of the presentable's field that holds the shape.
	 */
	public static String getShapeName(Object shape, Presentable presentable) {
		// The class is searched before its superclasses, so a subclass field wins. Fields are
		// compared by identity, and primitive ones are skipped.
		if (presentable != null) {
			for (Class<?> c = presentable.getClass(); c != null; c = c.getSuperclass()) {
				for (Field f : c.getDeclaredFields()) {
					if (f.getType().isPrimitive())
						continue;
					try {
						// A field that can't be opened or read is passed over.
						f.setAccessible(true);
						if (f.get(presentable) == shape)
							return f.getName();
					} catch (Exception e) {
						// not accessible: not this one
					}
				}
			}
		}
		// Reached with no presentable, or when no field holds the shape.
		return Shape.UNKNOWN_NAME;
	}

	/**
	 * Returns the text that a text shape or control shows for the value.
	 */
	public static String formatText(Object value) {
		// Only Double and Float go through Utilities.format. Every other value uses
		// String.valueOf, so null shows as "null".
		return value instanceof Double || value instanceof Float
				? Utilities.format(((Number) value).doubleValue()) : String.valueOf(value);
	}

	/**
	 * Returns true for a fill or line value that shows: a texture, or a color that isn't fully
	 * transparent.
	 */
	public static boolean isColorVisible(Object color) {
		// Any non-null value that isn't a Color counts as visible.
		return color instanceof Color ? ((Color) color).getAlpha() > 0 : color != null;
	}

	public static BufferedImage createBufferedImage(int width, int height, boolean alpha) {
		// BufferedImage rejects a zero or negative size, so each side is at least 1.
		return new BufferedImage(Math.max(1, width), Math.max(1, height),
				alpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
	}

	/**
	 * Dragging with the left or middle button pans the panel.
	 */
	public static boolean isPanelPanningEvent(MouseEvent e) {
		return SwingUtilities.isLeftMouseButton(e) || SwingUtilities.isMiddleMouseButton(e);
	}

	/**
	 * The mouse wheel zooms the panel unless Shift or Alt is held.
	 */
	public static boolean isPanelZoomEvent(MouseWheelEvent e) {
		return !e.isShiftDown() && !e.isAltDown();
	}

	/**
	 * Makes the popup of the menu heavyweight, so that it shows over the heavyweight 3D views.
	 */
	public static void ensurePopupHeavyweightAware(JComponent menu) {
		// The menu must be a JMenu or a JPopupMenu; anything else fails the cast.
		JPopupMenu popup = menu instanceof JMenu ? ((JMenu) menu).getPopupMenu() : (JPopupMenu) menu;
		popup.setLightWeightPopupEnabled(false);
	}

	/**
	 * Smooth transition curve from 0 to 1 over [0, 1].
	 */
	public static float transitionFunction(float x) {
		// Input is clamped, so the result is always in [0, 1], with slope 0 at both ends. For
		// example, 0.25 gives 0.15625 and 0.5 gives 0.5.
		x = Math.max(0, Math.min(1, x));
		return x * x * (3 - 2 * x);
	}

	public static boolean hasFlag(int flags, int flag) {
		// True when any bit of flag is set, so a flag of several bits matches on any one of them.
		return (flags & flag) != 0;
	}

	// ============================================================= //
	//                              other                            //
	// ============================================================= //

	/**
	 * Returns the class of the object, or the nearest superclass of it that is not anonymous (a
	 * model's element may be an anonymous subclass of its declared class).
	 */
	public static Class<?> getLastTopLevelClass(Object object) {
		Class<?> c = object.getClass();
		// Only anonymous classes are skipped; named inner and local classes are returned as they
		// are.
		while (c.isAnonymousClass())
			c = c.getSuperclass();
		return c;
	}

	public static double norm2(double x, double y, double z) {
		return Math.sqrt(x * x + y * y + z * z);
	}

	public static boolean startsWithIgnoreCase(String text, String prefix) {
		// False when the prefix is longer than the text.
		return text.regionMatches(true, 0, prefix, 0, prefix.length());
	}
}
