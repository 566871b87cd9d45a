/*
 * Adds a languages entry to a preference screen and keeps its summary listing the enabled
 * languages. setThemeId and setLayoutId only take effect when called before init, which applies
 * them while building the entry. init then adds the entry to the screen and calls refresh. The
 * summary changes only when refresh runs again.
 */
package com.fenlerel.inputmethodcommon;

import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.text.TextUtils;

import com.fenlerel.inputmethod.compat.InputMethodSubtypeCustom;
import com.fenlerel.inputmethod.latin.InputMethodSettings;
import com.fenlerel.inputmethod.latin.R;
import com.fenlerel.inputmethod.latin.languageSelect.InputMethodSubtypeSettingsActivity;
import com.fenlerel.inputmethod.predictive.FeaturesManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Fills an IME settings screen: the languages entry, which opens the language screen and names
 * the enabled languages.
 */
public class InputMethodSettingsHelper {
    private Context context;
    private Preference languagesPreference;
    private int themeId;
    private int layoutId;

    public void setThemeId(int id) {
        themeId = id;
    }

    public void setLayoutId(int id) {
        layoutId = id;
    }

    /**
     * The features manager may be null.
     */
    public void init(Context context, PreferenceScreen screen, FeaturesManager featuresManager) {
        this.context = context;
        // Zero means no override, so the context keeps its current theme.
        if (themeId != 0) {
            context.setTheme(themeId);
        }
        languagesPreference = new Preference(context);
        languagesPreference.setKey("languages");
        languagesPreference.setTitle(R.string.languages);
        languagesPreference.setIntent(new Intent(context, InputMethodSubtypeSettingsActivity.class));
        if (layoutId != 0) {
            languagesPreference.setLayoutResource(layoutId);
        }
        screen.addPreference(languagesPreference);
        refresh();
    }

    /**
     * Re-reads the enabled languages.
     */
    public void refresh() {
        // Before init there is no entry, so the call does nothing.
        if (languagesPreference != null) {
            List names = new ArrayList();
            for (Object subtype : InputMethodSettings.getEnabledSubtypes(context)) {
                // Only subtypes that also pass isSubtypeEnabled are named. With none, the summary
                // is the empty string.
                if (InputMethodSettings.isSubtypeEnabled((InputMethodSubtypeCustom) subtype)) {
                    names.add(InputMethodSettings.getSubtypeDisplayName(
                            (InputMethodSubtypeCustom) subtype, context));
                }
            }
            // Names keep the order getEnabledSubtypes returns them in, for example German
            // (Germany), French (France).
            languagesPreference.setSummary(TextUtils.join(", ", names));
        }
    }
}
