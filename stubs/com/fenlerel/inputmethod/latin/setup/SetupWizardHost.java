/*
 * Stand-in for the Android host, which starts the app's launcher: runs the setup wizard under
 * Robolectric against the stub server (FolderServer on 127.0.0.1, holding an English dictionary
 * made by DictionaryBuilder), picks English in step 1 so that its dictionary downloads and
 * installs, prints what each step shows and, where the machine's graphics allow, saves a picture
 * of the screen to target/setup-wizard.png. Run it with the command in the README.
 */
package com.fenlerel.inputmethod.latin.setup;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.fenlerel.inputmethod.latin.R;
import com.fenlerel.inputmethod.latin.languageSelect.LanguageDownloadService;
import com.fenlerel.inputmethod.predictive.DictionaryManager;
import com.fenlerel.inputmethod.predictive.context.Language;
import com.fenlerel.server.FolderServer;
import com.fenlerel.textdb.DictionaryBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SetupWizardHost {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The device has room, and the dictionary setting names the stub server.
        ShadowStatFs.registerStats("/", 1 << 20, 1 << 20, 1 << 20);
        File folder = new File(app.getCacheDir(), "server");
        DictionaryBuilder.buildZip("See you soon. See you later. Thank you.", Language.ENGLISH,
                "en_us", 1, folder);
        FolderServer server = new FolderServer(folder, 0);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(LanguageDownloadService.PREF_DICTIONARY_SERVER, server.getUrl()).commit();
        System.out.println("Dictionary server: " + server.getUrl());
        LanguageDownloadService service = Robolectric.setupService(LanguageDownloadService.class);
        // Robolectric connects bindService only to a binder registered like this; on a device the
        // system creates the service and binds it.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, LanguageDownloadService.class), service.onBind(null));
        AndroidSetupActivity activity = Robolectric.buildActivity(AndroidSetupActivity.class)
                .setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // Step 1: pick English; the system hands the download request to the service.
        activity.findViewById(R.id.setup_item_1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        System.out.println("Language: " + dialog.getListView().getAdapter().getItem(0));
        shadowOf(app).clearStartedServices();
        shadowOf(dialog).clickOnItem(0);
        // On a device the system would start the service by itself; here the recorded intent is
        // passed to onStartCommand by hand.
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        System.out.println("Installed dictionaries: " + DictionaryManager.listDictionaryNames(app));
        activity.onWindowFocusChanged(true);

        System.out.println("Setup wizard (AndroidSetupActivity)");
        int[] steps = { R.id.setup_item_1, R.id.setup_item_2, R.id.setup_item_3, R.id.setup_item_4 };
        for (int i = 0; i < steps.length; i++) {
            SetupItemView step = (SetupItemView) activity.findViewById(steps[i]);
            System.out.println((i + 1) + ". " + text(step, R.id.setup_title) + ": "
                    + text(step, R.id.setup_subtitle) + " ["
                    + (step.isCompleted() ? "done" : "to do") + ", "
                    + (step.isEnabled() ? "enabled" : "disabled") + "]");
        }

        try {
            View screen = activity.getWindow().getDecorView();
            Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(),
                    Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(picture));
            FileOutputStream out = new FileOutputStream("target/setup-wizard.png");
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            System.out.println("Picture: target/setup-wizard.png");
        } catch (Throwable e) {
            System.out.println("No picture: " + e);
        }
        server.stop();
    }

    private static String text(SetupItemView step, int id) {
        return ((TextView) step.findViewById(id)).getText().toString();
    }
}
