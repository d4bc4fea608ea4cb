package com.xj.anylogic.engine.internal.presentation.progress;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.SecondaryLoop;
import java.awt.Toolkit;

import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;

/**
 * Runs long jobs of the model window in a thread of their own, while the window shows that it is
 * busy: with a progress dialog, or greyed by its busy glass pane. Called from another thread than
 * the event dispatch thread, a job runs in that thread with no progress shown.
 */
public class ProgressService {

	/**
	 * Runs the job while a modal progress dialog over the container shows its message and progress.
	 * Throws what the job throws.
	 */
	public static <T> T executeWithProgress(Container container, String message, String title, boolean paintPercentString,
			long timeEstimationShowTimeout, Job<T> job) throws Exception {
		// Outside the event dispatch thread the job runs in the caller's thread with a null
		// consumer, so a job must accept a null consumer.
		if (!SwingUtilities.isEventDispatchThread())
			return run(job, null);
		final ProgressDialog dialog = ProgressDialog.createProgressDialog(container, message, title, paintPercentString, timeEstimationShowTimeout);
		dialog.setLocationRelativeTo(container);
		Worker<T> worker = new Worker<T>(job, dialog) {
			@Override
			void done() {
				dialog.finish();
			}
		};
		// The worker starts before the dialog is shown. done() reaches the event queue through
		// invokeLater, and that queue is only served once the modal dialog runs, so finish() never
		// comes before setVisible.
		worker.start();
		// the modal dialog handles the events until the worker closes it
		dialog.setVisible(true);
		// The modal dialog has closed by now; get() waits for the worker thread to end and
		// rethrows the job's exception.
		return worker.get();
	}

	/**
	 * Runs the job while the busy glass pane of the container's window greys it and shows the
	 * message; with an interrupt name, the pane offers a button that interrupts the job. Throws what
	 * the job throws.
	 */
	public static <T> T executeWithoutProgress(Container container, final String message, String interruptName, final Job<T> job) throws Exception {
		Component glass = container instanceof RootPaneContainer ? ((RootPaneContainer) container).getGlassPane() : null;
		// Without a BusyPane as the glass pane, the job runs in the caller's thread, as it does
		// outside the event dispatch thread.
		if (!SwingUtilities.isEventDispatchThread() || !(glass instanceof BusyPane))
			return run(job, null);
		final BusyPane busyPane = (BusyPane) glass;
		final SecondaryLoop loop = Toolkit.getDefaultToolkit().getSystemEventQueue().createSecondaryLoop();
		// Percentages are dropped, as the busy pane shows only a message.
		Worker<T> worker = new Worker<T>(job, new ProgressConsumer() {
			public void setProgress(int percentCompleted) {
			}

			public void setMessage(String text) {
				busyPane.setMessage(job, text);
			}
		}) {
			@Override
			void done() {
				loop.exit();
			}
		};
		busyPane.start(job, interruptName, new Runnable() {
			public void run() {
				job.interrupt();
			}
		});
		busyPane.setMessage(job, message);
		try {
			// loop.exit() is posted through invokeLater, so it runs inside loop.enter() even if
			// the job ends at once.
			worker.start();
			// handles the events until the worker ends
			loop.enter();
		} finally {
			// In finally so that the pane stops greying the window even if the loop throws.
			busyPane.stop(job);
		}
		return worker.get();
	}

	/**
	 * An Exception or Error is rethrown as it is; any other Throwable is wrapped in a
	 * RuntimeException, so the method only throws Exception or Error.
	 */
	private static <T> T run(Job<T> job, ProgressConsumer progressConsumer) throws Exception {
		try {
			return job.run(progressConsumer);
		} catch (Exception e) {
			throw e;
		} catch (Error e) {
			throw e;
		} catch (Throwable t) {
			throw new RuntimeException(t);
		}
	}

	/**
	 * The thread of a job. Its progress reaches the consumer in the event dispatch thread; when the
	 * job ends, done() runs there.
	 */
	private static abstract class Worker<T> extends Thread {
		private final Job<T> job;
		private final ProgressConsumer consumer;
		private volatile T result;
		private volatile Exception error;

		Worker(Job<T> job, final ProgressConsumer consumer) {
			this.job = job;
			// Each progress call is posted to the event dispatch thread, in the order it was made.
			// The consumer is only called there.
			this.consumer = new ProgressConsumer() {
				public void setProgress(final int percentCompleted) {
					EventQueue.invokeLater(new Runnable() {
						public void run() {
							consumer.setProgress(percentCompleted);
						}
					});
				}

				public void setMessage(final String message) {
					EventQueue.invokeLater(new Runnable() {
						public void run() {
							consumer.setMessage(message);
						}
					});
				}
			};
		}

		abstract void done();

		@Override
		public void run() {
			try {
				result = ProgressService.run(job, consumer);
			} catch (Exception e) {
				error = e;
			} finally {
				// Posted after every progress update of the job, so done() runs once they have all
				// been shown. It is posted whether the job returned or threw.
				EventQueue.invokeLater(new Runnable() {
					public void run() {
						done();
					}
				});
			}
		}

		T get() throws Exception {
			// join() makes the result or exception of the finished thread visible. An exception
			// from the job is thrown here, in the caller's thread.
			join();
			if (error != null)
				throw error;
			return result;
		}
	}
}
