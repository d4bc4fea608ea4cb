/*
 * Small replacement of the map toolkit's environment (com.bbn.openmap.Environment), which no
 * registry serves: the global properties of the toolkit and the applet it runs in. Written from
 * the runtime's calls only.
 */
package com.bbn.openmap;

import java.applet.Applet;
import java.util.Properties;

public class Environment {

	private static Applet applet;
	private static Properties properties;

	/**
	 * Sets the environment up for an application.
	 */
	public static void init() {
		applet = null;
		properties = new Properties();
	}

	/**
	 * Sets the environment up for an applet.
	 */
	public static void init(Applet a) {
		applet = a;
		properties = new Properties();
	}

	public static Applet getApplet() {
		return applet;
	}

	public static Properties getProperties() {
		return properties;
	}
}
