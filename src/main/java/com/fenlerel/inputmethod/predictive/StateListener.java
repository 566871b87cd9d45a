package com.fenlerel.inputmethod.predictive;

/**
 * Callback receiving the new boolean state after it changes.
 */
public interface StateListener {
	/**
	 * Invoked when state was changed
	 * 
	 * @param state
	 *            flag of state
	 */
	void onStateChanged(boolean state);
}
