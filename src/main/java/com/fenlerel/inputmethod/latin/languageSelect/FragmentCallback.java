/*
 * Callback contract that hands over a support-library fragment once it is ready.
 */
package com.fenlerel.inputmethod.latin.languageSelect;

public interface FragmentCallback {
    public void onFragmentReady(android.support.v4.app.Fragment fragment);
}
