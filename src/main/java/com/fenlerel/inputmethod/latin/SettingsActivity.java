package com.fenlerel.inputmethod.latin;

import com.fenlerel.inputmethodcommon.InputMethodSettingsActivity;

/**
 * The app's settings screen.
 */
public class SettingsActivity extends InputMethodSettingsActivity {
}
