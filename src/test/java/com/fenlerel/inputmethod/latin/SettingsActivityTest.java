/*
 * Checks that the settings screen's languages entry names the enabled languages, opens the
 * language screen, and updates its summary when the languages change between pause and resume. It
 * then checks that a PredictiveSettingsActivity added as a fragment shows the same entry and
 * reports its state.
 */
package com.fenlerel.inputmethod.latin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.preference.Preference;
import android.support.v4.app.FragmentActivity;

import com.fenlerel.inputmethod.latin.languageSelect.InputMethodSubtypeSettingsActivity;
import com.fenlerel.inputmethodcommon.PredictiveSettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * The short example of a predictive settings screen.
     */
    public static class ExampleSettings extends PredictiveSettingsActivity {
        /**
         * Stays null until onStateChanged runs, so the final assertFalse also fails if the
         * callback never came.
         */
        Boolean predictionAvailable;

        @Override
        public void onStateChanged(boolean state) {
            predictionAvailable = state;
        }
    }

    @Test
    public void settingsShowTheEnabledLanguagesAndOpenTheLanguageScreen() {
        Application app = RuntimeEnvironment.getApplication();
        // Only the subtype made through createAdditionalSubtype with true shows up in the summary;
        // the plain subtype at index 0 is left out.
        InputMethodSettings.setSubtypes(app, Arrays.asList(
                InputMethodSubtypeFactory.createAdditionalSubtype(
                        InputMethodSettings.getInputMethodInfo(app).getSubtypeAt(1), true),
                InputMethodSettings.getInputMethodInfo(app).getSubtypeAt(0)));

        ActivityController<SettingsActivity> controller =
                Robolectric.buildActivity(SettingsActivity.class).setup();
        Preference languages = controller.get().getPreferenceScreen().findPreference("languages");
        assertEquals("German (Germany)", languages.getSummary());
        assertEquals(InputMethodSubtypeSettingsActivity.class.getName(),
                languages.getIntent().getComponent().getClassName());
        // Changing the languages while paused shows that resume reads them again.
        controller.pause();
        InputMethodSettings.setSubtypes(app, Arrays.asList(
                InputMethodSubtypeFactory.createAdditionalSubtype(
                        InputMethodSettings.getInputMethodInfo(app).getSubtypeAt(2), true)));
        controller.resume();
        assertEquals("French (France)", languages.getSummary());

        // The host is a plain FragmentActivity, so the preference screen comes only from the
        // fragment.
        FragmentActivity host = Robolectric.setupActivity(FragmentActivity.class);
        ExampleSettings example = new ExampleSettings();
        host.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, example).commit();
        // executePendingTransactions runs the commit now, so the fragment's screen exists before
        // it is read.
        host.getSupportFragmentManager().executePendingTransactions();
        assertEquals("French (France)",
                example.getPreferenceScreen().findPreference("languages").getSummary());
        assertFalse(example.predictionAvailable);
    }
}
