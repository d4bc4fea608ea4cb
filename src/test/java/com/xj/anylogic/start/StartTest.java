package com.xj.anylogic.start;

import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.xj.anylogic.engine.internal.Messages;
import com.xj.anylogic.testing.ChildJvm;

import java.awt.Frame;

import org.junit.jupiter.api.Test;

class StartTest {

	/**
	 * Runs the real main, and prints the title of the model window once it shows.
	 */
	public static class Probe {
		public static void main(String[] args) throws Exception {
			Thread watcher = new Thread(() -> {
				while (true) {
					for (Frame frame : Frame.getFrames()) {
						if (frame.isShowing()) {
							System.out.println("SHOWING " + frame.getTitle());
							return;
						}
					}
					try {
						Thread.sleep(5);
					} catch (InterruptedException e) {
						return;
					}
				}
			});
			watcher.setDaemon(true);
			watcher.start();
			Simulation.main(args);
		}
	}

	/**
	 * The window opens titled with the header text; the licence check of the header then ends the
	 * process. That check waits a random moment, which may end a run before its window shows, so a
	 * few runs are tried.
	 */
	@Test
	void mainOpensTheModelWindowThenTheLicenceCheckEndsTheProcess() throws Exception {
		String title = String.format(Messages.Engine_header_AnyLogic_, "Simulation", Messages.Engine_header_advanced);
		boolean shown = false;
		for (int run = 0; run < 10 && !shown; run++) {
			ChildJvm.Result result = ChildJvm.run(Probe.class);
			assertNotEquals(0, result.exitCode, result.output);
			shown = result.output.contains("SHOWING " + title);
		}
		assertTrue(shown);
	}
}
