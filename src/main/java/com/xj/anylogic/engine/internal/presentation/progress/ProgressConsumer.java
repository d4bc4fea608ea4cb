package com.xj.anylogic.engine.internal.presentation.progress;

/**
 * Must notify (call methods) from EDT.
 */
public interface ProgressConsumer {

	/** Updates the dialog progress bar, or switches to indeterminate mode **/
	public void setProgress(int percentCompleted);

	/** Updates the dialog message with specified state description **/
	public void setMessage(String message);

}
