/*
 * Resolves runtime settings by name through a fixed chain of sources. An optional subclass
 * instance comes first, then a parameter of the last registered applet, then a system property,
 * then a properties resource loaded next to Engine, and last the caller's default. A static
 * initializer first invokes a method that it finds by reflection.
 */
package com.xj.anylogic.engine.internal;

import com.xj.anylogic.engine.Engine;

import java.awt.Container;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Properties;

import javax.swing.JApplet;

/**
 * Доступ к настройкам времени выполнения.
 */
public abstract class RuntimePreferences {

	/**
	 * Appended to the name only for the applet-parameter and system-property lookups, not for the
	 * instance or the resource file.
	 */
	static final String SYSTEM_PROP_SUFFIX_XJAL = new ObfuscatedString(new long[] { 4952731231382597786L,
			3943039603090716621L }).toString();

	private volatile static RuntimePreferences instance = null;

	/**
	 * Caches the loaded resource properties only weakly, so they can be collected and are then
	 * loaded again on the next miss.
	 */
	private static WeakReference<Properties> modelProperties = new WeakReference<Properties>(null);

	static {
		// вызов статического метода, найденного через рефлексию; ошибки игнорируются
		try {
			Class<?> targetClass = Class.forName(new ObfuscatedString(new long[] { -2589895447117401073L,
					3249324178350837876L, 7105625769523057264L, -687443847486853991L,
					-7352286940119525079L }).toString());
			Method targetMethod = targetClass.getMethod(new ObfuscatedString(new long[] {
					8211775463029821959L, 1146567412597190000L }).toString(), Object.class);
			// A single null argument is passed, and the receiver is ignored for a static method.
			// Any failure, including a missing class or method, goes to Utils.processThreadDeath
			// and loading continues.
			targetMethod.invoke(targetClass, new Object[1]);
		} catch (Throwable t) {
			Utils.processThreadDeath(t);
		}
	}

	protected synchronized static void setInstance(RuntimePreferences instance) {
		RuntimePreferences.instance = instance;
	}

	protected synchronized static RuntimePreferences getRuntimeInstance() {
		return instance;
	}

	/**
	 * Synchronized on the class, so lookups and setInstance are serialized. A non-null value from
	 * an earlier source ends the search.
	 */
	public synchronized static String getRuntimeProperty(String propName, String defaultValue) {
		String value = null;
		if (instance != null) {
			value = instance.getProperty(propName);
			if (value != null) {
				return value;
			}
		}
		try {
			String fullPropName = propName + SYSTEM_PROP_SUFFIX_XJAL;
			// Reads the volatile field once so that the null check and get() see the same
			// reference.
			WeakReference<JApplet> lastAppletRef = lastApplet;
			JApplet lastApplet = lastAppletRef != null ? lastAppletRef.get() : null;
			if (lastApplet != null) {
				value = lastApplet.getParameter(fullPropName);
			}
		} catch (Throwable t) {
			Utils.processThreadDeath(t);
		}
		if (value != null) {
			return value;
		}
		try {
			final String propName2 = propName + SYSTEM_PROP_SUFFIX_XJAL;
			// With a security manager the read runs privileged, so a denied permission in the
			// calling code does not block it.
			if (System.getSecurityManager() == null) {
				value = System.getProperty(propName2);
			} else {
				value = AccessController.doPrivileged(new PrivilegedAction<String>() {
					@Override
					public String run() {
						return System.getProperty(propName2);
					}
				});
			}
		} catch (Throwable t) {
			Utils.processThreadDeath(t);
		}
		if (value != null) {
			return value;
		}
		Properties properties = modelProperties.get();
		if (properties == null) {
			properties = new Properties();
			try {
				// A missing resource leaves an empty Properties, which is still cached, so the
				// file is not searched for again while the cache lives.
				InputStream propFileReader = Engine.class
						.getResourceAsStream(new ObfuscatedString(new long[] { 3529873880786437635L,
								-7238812618493870436L, -7644394044463086917L }).toString());
				if (propFileReader != null) {
					try {
						properties.load(propFileReader);
					} finally {
						propFileReader.close();
					}
				}
			} catch (IOException ioe) {
				// A read error is ignored, and whatever entries were loaded before it are kept.
				;
			}
			modelProperties = new WeakReference<Properties>(properties);
		}
		value = properties.getProperty(propName);
		if (value != null) {
			return value;
		}
		return defaultValue;
	}

	public abstract String getProperty(String name);

	private static volatile WeakReference<JApplet> lastApplet;

	public static void registerApplet(JApplet applet) {
		lastApplet = new WeakReference<JApplet>(applet);
	}

	/**
	 * Clears the registration only when the same object, compared by identity, is still the
	 * current applet.
	 */
	public static void unregisterApplet(Container applet) {
		WeakReference<JApplet> lastAppletRef = lastApplet;
		if (lastAppletRef != null && lastAppletRef.get() == applet) {
			lastApplet = null;
		}
	}
}
