/*
 * Drives UserDataBackupService under Robolectric against a local FolderServer whose folder holds
 * the uploaded files. setUp points the sync server preference at that server and records the
 * SYNC_STEP extra of each status broadcast in steps. sync and syncAgain start a request, hand the
 * recorded intent to the service and wait until a step of 8 or 9 arrives. The tests then compare
 * those steps with the files in folder and with ngram counts read back from NgramDatabase.
 */
package com.fenlerel.inputmethod.predictive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.fenlerel.server.FolderServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UserDataBackupServiceTest {

    private Application app;
    private File folder;
    private FolderServer server;
    /**
     * The receiver fills this on each status broadcast and every sync clears it first, so each
     * returned list holds only that sync's steps.
     */
    private final List steps = new ArrayList();
    private ServiceController<UserDataBackupService> service;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        folder = new File(app.getCacheDir(), "server");
        server = new FolderServer(folder, 0);
        // commit writes synchronously, so the server URL is stored before any sync reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(UserDataBackupService.PREF_SYNC_SERVER, server.getUrl()).commit();
        // Broadcasts reach this receiver through the main looper, which is why awaitEnd and the
        // status check idle it.
        app.registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                steps.add(intent.getIntExtra("SYNC_STEP", -1));
            }
        }, new IntentFilter(UserDataBackupService.ACTION_SYNC_STATUS));
    }

    @After
    public void tearDown() {
        // The service keeps the store it merged into open; this process ends with the test.
        while (NgramDatabase.instance != null) {
            NgramDatabase.release();
        }
        server.stop();
    }

    /** Runs the request the helper started, as the system would, until the sync ends. */
    private List sync(String email, String password) throws InterruptedException {
        steps.clear();
        UserDataBackupService.startSync(app, email, password);
        // Robolectric only records startService, so the recorded intent goes to a newly built
        // service as start id 1.
        service = Robolectric.buildService(UserDataBackupService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
        return awaitEnd();
    }

    /** Hands the next sync request, with a newer start id, to the service still alive. */
    private List syncAgain(String email, String password, int startId) throws InterruptedException {
        steps.clear();
        UserDataBackupService.startSync(app, email, password);
        // The service object already alive takes this intent instead of a new one; callers pass
        // start ids in rising order, 2 then 3.
        service.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, startId);
        return awaitEnd();
    }

    private List awaitEnd() throws InterruptedException {
        // At most 200 rounds of 50 ms looper time plus 20 ms of real sleep, about 4 s of real
        // waiting, which gives work off the main thread time to post its broadcasts; on time-out
        // the list comes back without an end step and the assertion fails showing what did arrive.
        for (int i = 0; i < 200 && !steps.contains(8) && !steps.contains(9); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        // The field itself is returned, not a copy, so the next sync's clear empties it; callers
        // compare it at once.
        return steps;
    }

    /**
     * Splits on single spaces, so "see you" becomes ["see", "you"]; releasing afterwards lets the
     * next call open the store afresh, for example after clearUserData.
     */
    private static int count(String ngram) {
        int count = NgramDatabase.getInstance(RuntimeEnvironment.getApplication()).getNgramCount(ngram.split(" "));
        NgramDatabase.release();
        return count;
    }

    @Test
    public void syncUploadsThenRestoresIntoAFreshStore() throws Exception {
        NgramDatabase.getInstance(app).saveNgrams(NgramDatabaseTest.counts("see", 2, "see you", 2));
        assertEquals(Arrays.asList(1, 5, 6, 7, 8), sync("a@example.org", "secret"));
        assertEquals(1, folder.list().length);

        DictionaryManager.clearUserData(app);
        assertEquals(0, count("see you"));
        // The server already holds a file for this email and password, so steps 2, 3 and 4 appear
        // and the restored store counts "see you" as 2 again.
        assertEquals(Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8), sync("a@example.org", "secret"));
        assertEquals(2, count("see you"));

        // Another password names another file: nothing to restore, only the backup goes up.
        DictionaryManager.clearUserData(app);
        assertEquals(Arrays.asList(1, 5, 6, 7, 8), sync("a@example.org", "other"));
        assertEquals(0, count("see you"));
        // Each email and password pair leaves its own file, so the second password adds one.
        assertEquals(2, folder.list().length);
    }

    @Test
    public void syncWithoutServerFailsAndTheNextSyncRunsOnceTheServerIsUp() throws Exception {
        String url = server.getUrl();
        server.stop();
        assertEquals(Arrays.asList(1, 9), sync("a@example.org", "secret"));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());

        // The failed sync stopped its service: a status request meets a new, idle one.
        steps.clear();
        UserDataBackupService.requestStatus(app);
        Robolectric.buildService(UserDataBackupService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // The new service answers the status request with step 0 alone.
        assertEquals(Arrays.asList(0), steps);

        server = new FolderServer(folder, URI.create(url).getPort());
        assertEquals(Arrays.asList(1, 5, 6, 7, 8), sync("a@example.org", "secret"));
        assertEquals(1, folder.list().length);
    }

    @Test
    public void aLiveServiceSyncsAgainAndKeepsAServerCopyThatDoesNotDecrypt() throws Exception {
        NgramDatabase.getInstance(app).saveNgrams(NgramDatabaseTest.counts("see you", 2));
        assertEquals(Arrays.asList(1, 5, 6, 7, 8), sync("a@example.org", "secret"));
        // A later request kept the service alive; the next sync still runs in it.
        assertEquals(Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8), syncAgain("a@example.org", "secret", 2));

        File stored = folder.listFiles()[0];
        Files.write(stored.toPath(), "not a backup".getBytes("UTF-8"));
        // Overwriting the only stored file makes the sync stop after step 2 with 9, and nothing is
        // uploaded over it.
        assertEquals(Arrays.asList(1, 2, 9), syncAgain("a@example.org", "secret", 3));
        assertEquals("not a backup", new String(Files.readAllBytes(stored.toPath()), "UTF-8"));
    }

    @Test
    public void migrateMergesALocalUserDatabase() throws Exception {
        NgramDatabase store = NgramDatabase.getInstance(app);
        store.saveNgrams(NgramDatabaseTest.counts("good", 1, "good night", 3));
        store.close();
        File old = app.getDatabasePath("UserDB_eng.db");
        // Copying the store to UserDB_eng.db and then deleting UserDB.db leaves only the old-named
        // file, so the count starts at 0 and can only come back through the migration.
        Files.copy(app.getDatabasePath("UserDB.db").toPath(), old.toPath());
        store.deleteDatabaseFiles(app);
        NgramDatabase.release();
        assertEquals(0, count("good night"));

        DictionaryManager.backupUserDatabases(app);
        Robolectric.buildService(UserDataBackupService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
        // The loop only sleeps: here the end shows as the old file's removal, not as a broadcast,
        // waiting at most about 2 s.
        for (int i = 0; i < 100 && old.exists(); i++) {
            Thread.sleep(20);
        }
        assertFalse(old.exists());
        assertEquals(3, count("good night"));
    }
}
