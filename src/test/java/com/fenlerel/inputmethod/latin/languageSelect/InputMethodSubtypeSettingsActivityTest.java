/*
 * Drives the language screen through its list of header rows and language rows. The first test
 * starts with English enabled and a German dictionary present, then toggles, installs, uninstalls
 * and changes a layout, checking what pausing saves and what a new screen shows. The second starts
 * from an old English dictionary and a server holding a newer one, and checks that the update
 * button appears, runs the update and then disappears. Both tests point DictionaryManager at
 * storage location 1 and bind the download service first.
 */
package com.fenlerel.inputmethod.latin.languageSelect;

import static com.fenlerel.inputmethod.latin.setup.AndroidSetupActivityTest.bindDownloadService;
import static com.fenlerel.inputmethod.latin.setup.AndroidSetupActivityTest.settle;
import static com.fenlerel.inputmethod.latin.setup.AndroidSetupActivityTest.settleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlerel.inputmethod.compat.InputMethodSubtypeCustom;
import com.fenlerel.inputmethod.latin.InputMethodSettings;
import com.fenlerel.inputmethod.latin.InputMethodSubtypeFactory;
import com.fenlerel.inputmethod.latin.LayoutUtils;
import com.fenlerel.inputmethod.latin.R;
import com.fenlerel.inputmethod.latin.languageSelect.InputMethodSubtypeSettingsActivity.SubtypeAdapter;
import com.fenlerel.inputmethod.predictive.DictionaryManager;
import com.fenlerel.inputmethod.predictive.context.Language;
import com.fenlerel.server.FolderServer;
import com.fenlerel.textdb.DictionaryBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InputMethodSubtypeSettingsActivityTest {

    /**
     * The list is taken as the first child of the content view.
     */
    private static ListView content(Activity activity) {
        return (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static String title(ListView list, int position) {
        // Header rows are plain TextViews, while language rows carry their title in ssi_title.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) (row instanceof TextView ? row : row.findViewById(R.id.ssi_title)))
                .getText().toString();
    }

    @Test
    public void installsTogglesUninstallsAndSavesLanguages() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DictionaryManager.setStorageLocation(1);
        // The German dictionary is on disk, but German is not an enabled subtype, so it is listed
        // under the available languages.
        DictionaryManager.copyAssetsToInternal(app, DictionaryBuilder.buildZip(
                "Der Hund.", Language.GERMAN, "de_de", 1, app.getCacheDir()));
        DictionaryManager.importDictionaryInfos("en_us_1,de_de_1", app);
        InputMethodSettings.setSubtypes(app, Arrays.asList(InputMethodSubtypeFactory
                .createAdditionalSubtype(InputMethodSettings.getInputMethodInfo(app).getSubtypeAt(0), true)));
        // Kept, as the system keeps a bound service.
        LanguageDownloadService service = bindDownloadService(app);

        ActivityController<InputMethodSubtypeSettingsActivity> controller =
                Robolectric.buildActivity(InputMethodSubtypeSettingsActivity.class).setup();
        InputMethodSubtypeSettingsActivity activity = controller.get();
        settle();
        ListView list = content(activity);
        SubtypeAdapter adapter = (SubtypeAdapter) list.getAdapter();
        // Positions here match getItemAt indexes, and positions 0 and 2 are section headers.
        assertEquals(List.of("Installed languages", "English (United States)", "Available languages",
                "German (Germany)", "French (France)", "Hebrew (Israel)"),
                List.of(title(list, 0), title(list, 1), title(list, 2), title(list, 3),
                        title(list, 4), title(list, 5)));

        // Toggling an installed row flips it; clicking an available one installs it.
        list.performItemClick(null, 1, 1);
        assertFalse(adapter.getItemAt(1).isEnabled());
        // Clearing first makes the next started service the one that the German click starts.
        shadowOf(app).clearStartedServices();
        list.performItemClick(null, 3, 3);
        // After installing, German moves up to position 2 under the installed header, pushing the
        // available header down.
        assertEquals("German (Germany)", adapter.getItemAt(2).getTitle());
        assertTrue(adapter.getItemAt(2).isEnabled());
        assertEquals("de_de", shadowOf(app).getNextStartedService()
                .getStringExtra(LanguageDownloadService.DOWNLOAD_DICT_NAME_KEY));

        // Two installed languages allow uninstalling; delete removes the row and its dictionary.
        Menu menu = new RoboMenu(activity);
        // Both menu callbacks are called by hand, as the system would, before the item's state is
        // read.
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.menu_language_uninstall).isEnabled());
        activity.onOptionsItemSelected(menu.findItem(R.id.menu_language_uninstall));
        View german = adapter.getView(2, null, list);
        assertEquals(View.VISIBLE, german.findViewById(R.id.ssi_delete).getVisibility());
        german.findViewById(R.id.ssi_delete).performClick();
        // Deleting sends German back to the available section at position 3.
        assertEquals("German (Germany)", title(list, 3));
        // The dictionary's conf file is gone too, not just the row.
        assertFalse(new File(DictionaryManager.getDictionaryDirectory(app), "de_de.conf").exists());

        // The layout dialog, shown again after a rotation, gives English another layout, which
        // pausing saves.
        View english = adapter.getView(1, null, list);
        english.findViewById(R.id.ssi_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog was opened on the main looper, and recreate checks that it is shown again on
        // the new activity.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        // The latest dialog is the one shown after recreate, and item 1 of its list is the QWERTZ
        // layout.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("QWERTZ", dialog.getListView().getAdapter().getItem(1));
        shadowOf(dialog).clickOnItem(1);
        controller.pause().stop();

        List saved = InputMethodSettings.getEnabledSubtypes(app);
        // German was uninstalled, so only English is saved, even though it was toggled off
        // earlier.
        assertEquals(1, saved.size());
        // The dialog's QWERTZ entry is saved as the layout id qwertz.
        assertEquals("qwertz", LayoutUtils.getLayoutId((InputMethodSubtypeCustom) saved.get(0)));
        InputMethodSubtypeSettingsActivity again =
                Robolectric.buildActivity(InputMethodSubtypeSettingsActivity.class).setup().get();
        ListView againList = content(again);
        // A fresh screen reads the saved list, so English stays the only installed row.
        assertEquals("English (United States)", title(againList, 1));
        assertEquals("Available languages", title(againList, 2));
    }

    /**
     * Reads the installed English version from the stored dictionary infos. It fails with a
     * NullPointerException when no en_us entry is stored.
     */
    private static int version(Application app) {
        return DictionaryManager.loadDictionaryInfos(app).dictInfos.get("en_us").version;
    }

    @Test
    public void staleDictionaryInfosComeFromTheServerAndOfferTheUpdate() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DictionaryManager.setStorageLocation(1);
        DictionaryManager.copyAssetsToInternal(app, DictionaryBuilder.buildZip(
                "The cat.", Language.ENGLISH, "en_us", 1, app.getCacheDir()));
        // The server holds version 2 of the same dictionary, so the version 1 copy on disk is
        // stale.
        FolderServer server = LanguageDownloadServiceTest.serveDictionary(app, "The dog.",
                Language.ENGLISH, "en_us", 2);
        InputMethodSettings.setSubtypes(app, Arrays.asList(InputMethodSettings.getInputMethodInfo(app).getSubtypeAt(0)));
        LanguageDownloadService service = bindDownloadService(app);

        InputMethodSubtypeSettingsActivity activity =
                Robolectric.buildActivity(InputMethodSubtypeSettingsActivity.class).setup().get();
        final ListView list = content(activity);
        // The update button appears only once the screen has learned of version 2, which happens
        // in the background, hence the wait.
        settleUntil(() -> list.getAdapter().getView(1, null, list).findViewById(R.id.ssi_update)
                .getVisibility() == View.VISIBLE);
        View english = list.getAdapter().getView(1, null, list);
        assertEquals(View.VISIBLE, english.findViewById(R.id.ssi_update).getVisibility());

        shadowOf(app).clearStartedServices();
        english.findViewById(R.id.ssi_update).performClick();
        // Robolectric only records started services, so the recorded start request is passed to
        // the bound service by hand.
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        // The name check comes first, so version is called only after en_us is listed.
        settleUntil(() -> DictionaryManager.listDictionaryNames(app).contains("en_us")
                && version(app) == 2);
        // The server is stopped before the final checks, so they rest only on what is installed.
        server.stop();
        assertEquals(2, version(app));
        ListView again = content(Robolectric.buildActivity(InputMethodSubtypeSettingsActivity.class)
                .setup().get());
        // With the installed version now equal to the one offered, a new screen hides the update
        // button.
        assertEquals(View.GONE, again.getAdapter().getView(1, null, again)
                .findViewById(R.id.ssi_update).getVisibility());
    }
}
