/*
 * Settings fragment that builds its preference screen in code and ties it to the features manager
 * of its host activity. onCreate gets the manager, registers this fragment as its state listener,
 * initializes layout utilities, then creates a keyed root screen and has the helper fill it.
 * onResume refreshes the helper, and onDestroy unregisters from the manager. Theme and layout ids
 * are handed straight to the helper.
 */
package com.fenlerel.inputmethodcommon;

import android.os.Bundle;
import android.preference.PreferenceScreen;
import android.support.v4.app.FragmentActivity;

import com.fenlerel.inputmethod.compat.SupportPreferenceFragment;
import com.fenlerel.inputmethod.latin.LayoutUtils;
import com.fenlerel.inputmethod.predictive.FeaturesManager;
import com.fenlerel.inputmethod.predictive.StateListener;

public abstract class PredictiveSettingsActivity extends SupportPreferenceFragment implements SupportPreferenceFragment.OnPreferenceScreenListener, StateListener {

    private FeaturesManager predictionManager;

    final InputMethodSettingsHelper settingsHelper = new InputMethodSettingsHelper();

    /**
     * If it is required the settings UI themeId might be altered
     */
    public void setThemeId(int id) {
        settingsHelper.setThemeId(id);
    }

    /**
     * If it is required the settings UI layoutId might be altered
     */
    public void setLayoutId(int id) {
        settingsHelper.setLayoutId(id);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentActivity activity = getFragmentActivity();
        predictionManager = FeaturesManager.getInstance(activity);
        // This registration is undone by the unregister call in onDestroy, which uses the same
        // host activity.
        predictionManager.register(activity, this);

        LayoutUtils.initialize(activity);

        PreferenceScreen rootScreen = getPreferenceManager().createPreferenceScreen(activity);
        rootScreen.setKey("main_settings_screen_key");
        setPreferenceScreen(rootScreen);
        // init runs after setPreferenceScreen because it is handed the root screen that was just
        // installed.
        settingsHelper.init(activity, getPreferenceScreen(), predictionManager);
    }

    /**
     * Nothing happens when a screen is attached; the screen is set up in onCreate instead.
     */
    @Override
    public void onPreferenceScreenAttached(PreferenceScreen preferenceScreen, int activePageIndex) {
    }

    @Override
    public void onDestroy() {
        // The manager is set only in onCreate, so this check covers a fragment destroyed before it
        // was ever set.
        if (predictionManager != null) {
            predictionManager.unregister(getFragmentActivity());
        }

        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        settingsHelper.refresh();

    }

}
