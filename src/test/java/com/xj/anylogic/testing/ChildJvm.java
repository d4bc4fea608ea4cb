package com.xj.anylogic.testing;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

/**
 * Runs a main class of the tests in a child JVM, for the jobs that end the process: the licence
 * checks start a thread that ends it a moment after they refuse.
 */
public final class ChildJvm {

	/** The exit status and the output (standard and error) of a child JVM */
	public static final class Result {
		public final int exitCode;
		public final String output;

		Result(int exitCode, String output) {
			this.exitCode = exitCode;
			this.output = output;
		}
	}

	private ChildJvm() {
	}

	/**
	 * Runs the main class with assertions on and waits for it to end (at most a minute).
	 */
	public static Result run(Class<?> mainClass, String... args) throws Exception {
		String[] command = new String[5 + args.length];
		command[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		command[1] = "-ea";
		command[2] = "-cp";
		command[3] = System.getProperty("java.class.path");
		command[4] = mainClass.getName();
		System.arraycopy(args, 0, command, 5, args.length);
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		if (!process.waitFor(60, TimeUnit.SECONDS)) {
			process.destroyForcibly();
			throw new AssertionError("the child JVM did not end: " + mainClass.getName());
		}
		return new Result(process.exitValue(), new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
	}
}
