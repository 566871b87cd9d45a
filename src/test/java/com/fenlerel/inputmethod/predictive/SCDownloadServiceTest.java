/*
 * Runs SCDownloadService against local HTTP servers and watches its notifications to see downloads
 * complete, fail, be cancelled and be retried. setUp builds an English dictionary zip from random
 * three-letter words, places it in a folder served on a free port, and stores that server's URL in
 * the preference the service reads. Some tests switch to servers from LanguageDownloadServiceTest
 * that announce a wrong length or hold the response until released. The service works on its own
 * threads, so notifications are polled with real sleeps.
 */
package com.fenlerel.inputmethod.predictive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.fenlerel.inputmethod.latin.languageSelect.LanguageDownloadServiceTest;
import com.fenlerel.inputmethod.predictive.context.Language;
import com.fenlerel.server.FolderServer;
import com.fenlerel.textdb.DictionaryBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SCDownloadServiceTest {

    private Application app;
    private FolderServer server;
    private File zip;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        DictionaryManager.setStorageLocation(1);
        // 1 << 20 blocks registered for the root, so free-space checks see room for the download.
        ShadowStatFs.registerStats("/", 1 << 20, 1 << 20, 1 << 20);
        // Enough words that the zip takes several of the service's download steps.
        StringBuilder text = new StringBuilder();
        // The fixed seed gives the same text and zip every run. Every eighth word ends a sentence.
        Random random = new Random(7);
        for (int i = 0; i < 2000; i++) {
            text.append((char) ('a' + random.nextInt(26))).append((char) ('a' + random.nextInt(26)))
                    .append((char) ('a' + random.nextInt(26))).append(i % 8 == 7 ? ". " : " ");
        }
        File folder = new File(app.getCacheDir(), "server");
        zip = new File(folder, "pred_en_us.zip");
        folder.mkdirs();
        // buildZip writes into the cache directory. The result is renamed into the served folder
        // under the name the service requests.
        DictionaryBuilder.buildZip(text.toString(), Language.ENGLISH, "en_us", 1, app.getCacheDir())
                .renameTo(zip);
        // Port 0 lets the server pick a free port, which getUrl then reports.
        server = new FolderServer(folder, 0);
        setServer(server.getUrl());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void setServer(String url) {
        // commit rather than apply, so the value is stored before the next service start reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(SCDownloadService.PREF_DOWNLOAD_SERVER, url).commit();
    }

    private void start(Intent intent) {
        // Each call builds a new service instance, the way separate starts from the system would.
        Robolectric.buildService(SCDownloadService.class, intent).create().startCommand(0, 1);
    }

    private static CharSequence text(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    /** Waits for the download's notification to show text, or a progress when text is null. */
    private Notification awaitNotification(String text) throws InterruptedException {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification last = null;
        // Up to 200 rounds of 50 ms, about 10 seconds, scanning every notification each round. On
        // timeout the assertion below reports the last notification's text instead of a bare
        // failure.
        for (int i = 0; i < 200; i++) {
            for (Notification each : shadowOf(manager).getAllNotifications()) {
                last = each;
                if (text == null ? each.extras.getInt(Notification.EXTRA_PROGRESS) > 0
                        : text.contentEquals(text(each))) {
                    return each;
                }
            }
            Thread.sleep(50);
        }
        assertEquals(text, last == null ? null : text(last));
        return last;
    }

    private static String retryName(Notification notification) {
        // The retry action's saved intent names the dictionary to fetch again.
        return shadowOf(notification.actions[0].actionIntent).getSavedIntent().getStringExtra("downloadDictName");
    }

    @Test
    public void downloadsALanguageAndEachFailedOneRetriesItself() throws Exception {
        // "en_US" is requested and installed as en_us, and the completion notification carries no
        // actions.
        start(new Intent(SCDownloadService.ACTION_START_DOWNLOAD).putExtra("downloadDictName", "en_US"));
        Notification done = awaitNotification("English download complete");
        assertEquals(null, done.actions);
        assertTrue(DictionaryManager.listDictionaryNames(app).contains("en_us"));

        // With the server stopped both starts fail, and each language gets its own failure
        // notification whose retry intent holds the normalized name.
        server.stop();
        start(new Intent(SCDownloadService.ACTION_START_DOWNLOAD).putExtra("downloadDictName", "fr_FR"));
        start(new Intent(SCDownloadService.ACTION_START_DOWNLOAD).putExtra("downloadDictName", "de_DE"));
        assertEquals("fr_fr", retryName(awaitNotification("French Download failed")));
        assertEquals("de_de", retryName(awaitNotification("German Download failed")));
    }

    @Test
    public void aCutDownloadFailsAndOneOfUnknownLengthInstalls() throws Exception {
        byte[] data = Files.readAllBytes(zip.toPath());
        // The server announces 100 bytes more than it sends, so the download ends short and fails
        // with nothing installed. A length of 0 (unknown) still installs.
        HttpServer cut = LanguageDownloadServiceTest.lengthServer(data, data.length + 100);
        setServer("http://127.0.0.1:" + cut.getAddress().getPort());
        start(new Intent(SCDownloadService.ACTION_START_DOWNLOAD).putExtra("downloadDictName", "en_US"));
        awaitNotification("English Download failed");
        cut.stop(0);
        assertFalse(DictionaryManager.listDictionaryNames(app).contains("en_us"));

        HttpServer unknown = LanguageDownloadServiceTest.lengthServer(data, 0);
        setServer("http://127.0.0.1:" + unknown.getAddress().getPort());
        start(new Intent(SCDownloadService.ACTION_START_DOWNLOAD).putExtra("downloadDictName", "en_US"));
        awaitNotification("English download complete");
        unknown.stop(0);
        assertTrue(DictionaryManager.listDictionaryNames(app).contains("en_us"));
    }

    @Test
    public void cancelThenRetryFromTheNotification() throws Exception {
        byte[] data = Files.readAllBytes(zip.toPath());
        CountDownLatch sent = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        HttpServer holding = LanguageDownloadServiceTest.holdingServer(data, sent, release);
        setServer("http://127.0.0.1:" + holding.getAddress().getPort());
        start(new Intent(SCDownloadService.ACTION_START_DOWNLOAD).putExtra("downloadDictName", "en_us"));
        // Waiting until the body is sent ensures a progress notification exists.
        assertTrue(sent.await(10, TimeUnit.SECONDS));

        Notification progress = awaitNotification(null);
        // The progress maximum equals the zip's length, so progress is counted in bytes.
        assertEquals(data.length, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals("Cancel", progress.actions[0].title);
        // The cancel intent goes to a separate service instance with start id 2 while the first
        // download is still held by the server.
        Robolectric.buildService(SCDownloadService.class).create().get()
                .onStartCommand(shadowOf(progress.actions[0].actionIntent).getSavedIntent(), 0, 2);
        // Releasing the server lets the held download continue, and it then ends as cancelled with
        // nothing installed.
        release.countDown();
        Notification cancelled = awaitNotification("English Download cancelled");
        assertFalse(DictionaryManager.listDictionaryNames(app).contains("en_us"));

        assertEquals("Retry", cancelled.actions[0].title);
        // The latch is already released, so the retried request is not held and completes.
        start(shadowOf(cancelled.actions[0].actionIntent).getSavedIntent());
        awaitNotification("English download complete");
        holding.stop(0);
        assertTrue(DictionaryManager.listDictionaryNames(app).contains("en_us"));
    }
}
