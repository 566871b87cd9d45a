/*
 * Drives the setup activity under Robolectric through its steps (choosing a language, enabling the
 * input method in the system settings, selecting it, finishing), then checks that a second launch
 * forwards to the settings screen. setUp installs an English dictionary straight from a built zip,
 * serves a German one over HTTP from a local folder, and binds the real download service so the
 * language step's download goes through it. The public static helpers are shared with other tests.
 * They alternate idling the main looper with real sleeps because the service answers from its own
 * threads. tearDown stops the server.
 */
package com.fenlerel.inputmethod.latin.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.fenlerel.inputmethod.latin.InputMethodSettings;
import com.fenlerel.inputmethod.latin.R;
import com.fenlerel.inputmethod.latin.SettingsActivity;
import com.fenlerel.inputmethod.latin.languageSelect.LanguageDownloadService;
import com.fenlerel.inputmethod.latin.languageSelect.LanguageDownloadServiceTest;
import com.fenlerel.inputmethod.predictive.AndroidPredictorConfiguration;
import com.fenlerel.inputmethod.predictive.DictionaryManager;
import com.fenlerel.inputmethod.predictive.context.Language;
import com.fenlerel.inputmethod.predictive.context.TextContext;
import com.fenlerel.inputmethod.predictive.ngram.KneserNeyTest;
import com.fenlerel.inputmethod.predictive.ngram.TextNgramDatabase;
import com.fenlerel.inputmethod.predictive.ngram.UserNgramModel;
import com.fenlerel.server.FolderServer;
import com.fenlerel.textdb.DictionaryBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class AndroidSetupActivityTest {

    private Application app;
    /**
     * Kept so the test can deliver the start intent itself, because Robolectric only records
     * services started by the activity and never runs them.
     */
    private LanguageDownloadService service;
    private FolderServer server;

    /**
     * Hands the screens the real download service when they bind to it; the caller keeps the
     * service, as the system would.
     */
    public static LanguageDownloadService bindDownloadService(Application app) {
        // setupService creates the service and runs its onCreate. The binder from onBind is
        // registered for that component, so any bindService call made by a screen connects to this
        // same instance.
        LanguageDownloadService service = Robolectric.setupService(LanguageDownloadService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, LanguageDownloadService.class), service.onBind(null));
        return service;
    }

    /**
     * Lets the service's threads answer and the main looper deliver their replies; the service
     * times delayed answers by the wall clock.
     */
    public static void settle() throws InterruptedException {
        // Always runs all 15 rounds, about 1.5 seconds of both looper time and wall time, whether
        // or not the work finished early.
        for (int i = 0; i < 15; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }

    /** Settles until done holds, for at most about 20 seconds. */
    public static void settleUntil(Callable<Boolean> done) throws Exception {
        // done is checked before each round, so an already true condition returns at once. On
        // timeout it returns silently after 100 rounds of 100 ms, and the caller's next assertion
        // reports the failure.
        for (int i = 0; i < 100 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        DictionaryManager.setStorageLocation(1);
        // English is installed directly at version 1 from one sentence, so it never has to be
        // downloaded.
        DictionaryManager.copyAssetsToInternal(app, DictionaryBuilder.buildZip(
                "The cat sat.", Language.ENGLISH, "en_us", 1, app.getCacheDir()));
        // In the served German text "Hund" follows "Der" twice, which the prediction check after
        // the download relies on.
        server = LanguageDownloadServiceTest.serveDictionary(app, "Der Hund bellt. Der Hund schläft.",
                Language.GERMAN, "de_de", 1);
        service = bindDownloadService(app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static String text(SetupItemView item, int id) {
        return ((TextView) item.findViewById(id)).getText().toString();
    }

    @Test
    public void walksThroughTheFourSteps() throws Exception {
        ActivityController<AndroidSetupActivity> controller =
                Robolectric.buildActivity(AndroidSetupActivity.class).setup();
        AndroidSetupActivity activity = controller.get();
        // Gives the activity time to bind to the service and receive its replies before the step
        // states are read.
        settle();
        SetupItemView language = (SetupItemView) activity.findViewById(R.id.setup_item_1);
        SetupItemView enable = (SetupItemView) activity.findViewById(R.id.setup_item_2);
        SetupItemView finish = (SetupItemView) activity.findViewById(R.id.setup_item_4);
        assertTrue(language.isEnabled());
        assertFalse(enable.isEnabled());
        assertEquals("Choose your language", text(language, R.id.setup_title));

        // Step 1: the dialog lists the IME's subtypes; picking one enables it alone and asks
        // the service for its dictionary.
        language.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Four subtypes are listed with English at index 0. Item 1 is the one the next intent
        // shows to be de_de.
        assertEquals(4, dialog.getListView().getAdapter().getCount());
        assertEquals("English (United States)", dialog.getListView().getAdapter().getItem(0));
        // Clears earlier starts so that getNextStartedService returns the download intent caused
        // by this click.
        shadowOf(app).clearStartedServices();
        shadowOf(dialog).clickOnItem(1);
        assertEquals(1, InputMethodSettings.getEnabledSubtypes(app).size());
        Intent download = shadowOf(app).getNextStartedService();
        assertEquals("de_de", download.getStringExtra(LanguageDownloadService.DOWNLOAD_DICT_NAME_KEY));
        // The service downloads de_de from the server and installs it for the prediction engine.
        service.onStartCommand(download, 0, 1);
        // Waits on the subtitle because the service reports from its own threads, and the subtitle
        // changes only once the install finishes.
        settleUntil(() -> text(language, R.id.setup_subtitle).endsWith("is ready."));
        assertEquals("German (Germany) is ready.", text(language, R.id.setup_subtitle));
        assertEquals(View.GONE, language.getRetryButton().getVisibility());
        // A model built over the installed German files must rank "Hund" first after "Der", which
        // proves the downloaded dictionary reaches the prediction engine.
        UserNgramModel model = new UserNgramModel(new TextNgramDatabase(new AndroidPredictorConfiguration(
                app, Locale.GERMANY)), new TextContext("Der", Language.GERMAN), app);
        assertEquals("Hund", KneserNeyTest.words(model.getPredictions(1, "")).get(0));
        model.finish();
        // The assertions after this call rely on step states being read again when the window
        // gains focus.
        activity.onWindowFocusChanged(true);
        assertTrue(language.isCompleted());
        assertTrue(enable.isEnabled());

        // Step 2 opens the system settings and polls until the IME is enabled.
        enable.performClick();
        assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS,
                shadowOf(activity).getNextStartedActivity().getAction());
        // Marks this package's IME as enabled in the shadow manager. The 300 ms idle lets the
        // activity's polling see it and start itself again.
        shadowOf((InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE))
                .setEnabledInputMethodInfoList(Arrays.asList(new InputMethodInfo(
                        app.getPackageName(), "LatinIME", "Keyboard", null)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(AndroidSetupActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Step 3 is done once the IME is the selected one; step 4 finishes.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD,
                app.getPackageName() + "/.LatinIME");
        // Pause and resume make the activity check the default input method written just above.
        controller.pause().resume();
        assertTrue(enable.isCompleted());
        assertTrue(finish.isEnabled());
        finish.performClick();
        assertTrue(activity.isFinishing());

        // A completed setup goes straight to the settings.
        AndroidSetupActivity again = Robolectric.buildActivity(AndroidSetupActivity.class).setup().get();
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.isFinishing());
    }
}
