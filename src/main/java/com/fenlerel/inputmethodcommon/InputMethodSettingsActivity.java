/*
 * Preference screen built in code: onCreate installs an empty screen and has the helper fill it
 * with no features manager, and each resume makes the helper refresh it.
 */
package com.fenlerel.inputmethodcommon;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public abstract class InputMethodSettingsActivity extends PreferenceActivity {

    private final InputMethodSettingsHelper settingsHelper = new InputMethodSettingsHelper();

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // The screen has to be set before init, because init is handed the result of
        // getPreferenceScreen().
        setPreferenceScreen(getPreferenceManager().createPreferenceScreen(this));
        settingsHelper.init(this, getPreferenceScreen(), null);
    }

    @Override
    public void onResume() {
        super.onResume();
        settingsHelper.refresh();
    }
}
