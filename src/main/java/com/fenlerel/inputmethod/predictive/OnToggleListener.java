/*
 * Declares a single-method callback that receives a boolean toggled flag.
 */
package com.fenlerel.inputmethod.predictive;

public interface OnToggleListener {
	void onToggled(boolean toggled);
}
