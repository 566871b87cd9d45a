/*
 * Tests the dictionary download service against local HTTP servers, without the system running it.
 * start records the start request and passes it to onStartCommand, and connect binds a client by
 * calling onServiceConnected with the service's binder, so every state the service answers lands
 * in states. awaitState then pumps the main looper and sleeps, giving the download thread time,
 * until the wanted state is the latest one. The server helpers let the tests cut a body short,
 * send it with no announced length, or hold it open until a cancel has arrived.
 */
package com.fenlerel.inputmethod.latin.languageSelect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;

import com.fenlerel.inputmethod.latin.languageSelect.LanguageDownloadService.DictionaryStateReceiver;
import com.fenlerel.inputmethod.latin.languageSelect.LanguageDownloadService.DownloadState;
import com.fenlerel.inputmethod.predictive.DictionaryManager;
import com.fenlerel.inputmethod.predictive.context.Language;
import com.fenlerel.server.FolderServer;
import com.fenlerel.textdb.DictionaryBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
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
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LanguageDownloadServiceTest {

    private Application app;
    private FolderServer server;
    private LanguageDownloadService service;
    /**
     * Holds download states in the order they reach the client. Tests compare the last one or
     * check membership.
     */
    private final List states = new ArrayList();

    /**
     * Serves data for every request, holding back its last byte until release is counted down;
     * sent is counted down once the rest is out.
     */
    public static HttpServer holdingServer(final byte[] data, final CountDownLatch sent,
            final CountDownLatch release) throws IOException {
        // Port 0 takes a free loopback port, which the tests read back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                exchange.sendResponseHeaders(200, data.length);
                OutputStream out = exchange.getResponseBody();
                // data must hold at least one byte, since this write sends length - 1 of them. The
                // flush makes those bytes reach the client before sent opens.
                out.write(data, 0, data.length - 1);
                out.flush();
                sent.countDown();
                try {
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // An interrupt leaves the response one byte short of its announced length.
                    return;
                }
                out.write(data, data.length - 1, 1);
                out.close();
            }
        });
        // A thread pool lets a held handler wait without blocking other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    /**
     * Serves data for every request, announcing length bytes: 0 announces none, and a length
     * beyond the data ends the response short of it.
     */
    public static HttpServer lengthServer(final byte[] data, final long length) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                // The length is sent as given, however many bytes follow.
                exchange.sendResponseHeaders(200, length);
                exchange.getResponseBody().write(data);
                exchange.close();
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    /**
     * Starts the stub server holding name's dictionary, built from text, and points the
     * dictionary server setting at it; the device gets room for the downloads.
     */
    public static FolderServer serveDictionary(Application app, String text, Language language,
            String name, int version) throws Exception {
        // Registers 1 << 20 (1,048,576) total, free and available blocks for the root path, so
        // space queries there report plenty of room.
        ShadowStatFs.registerStats("/", 1 << 20, 1 << 20, 1 << 20);
        File folder = new File(app.getCacheDir(), "server");
        // The zip lands in the server directory under the cache folder, and later tests read it
        // back as pred_kn_en_us_2.zip.
        DictionaryBuilder.buildZip(text, language, name, version, folder);
        FolderServer server = new FolderServer(folder, 0);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(LanguageDownloadService.PREF_DICTIONARY_SERVER, server.getUrl()).commit();
        return server;
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        DictionaryManager.setStorageLocation(1);
        // Each test starts with the server offering version 2 of the English dictionary.
        server = serveDictionary(app, "The cat sat on the mat.", Language.ENGLISH, "en_us", 2);
        service = Robolectric.setupService(LanguageDownloadService.class);
    }

    @After
    public void tearDown() {
        // Only the shared server is stopped here; tests that start their own HttpServer stop it
        // themselves.
        server.stop();
    }

    /** Binds a client as the screens do; it asks for dictName's state and records the answers. */
    private void connect(String dictName) {
        DictionaryStateReceiver receiver = new DictionaryStateReceiver() {
            public void onReceivedLanguageState(DownloadState downloadState, String name, int progress) {
                states.add(downloadState);
            }

            public void onCommunicationFailed() {
            }
        };
        // Calling onServiceConnected with the binder from onBind(null) takes the place of the
        // system's bind callback.
        LanguageDownloadService.createDownloadStateServiceConnection(app, dictName, receiver,
                LanguageDownloadService.createDownloadStateMessageHandler(receiver))
                .onServiceConnected(null, service.onBind(null));
    }

    private void start(String dictName) {
        LanguageDownloadService.startDownload(dictName, app);
        // The start request that startDownload recorded runs here with start id 1.
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
    }

    private void awaitState(DownloadState last) throws InterruptedException {
        // Runs at most 100 rounds, each moving the main looper 100 ms ahead and sleeping 50 ms, so
        // it gives up after about five seconds of real time.
        for (int i = 0; i < 100 && (states.isEmpty() || states.get(states.size() - 1) != last); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        // Only the latest state must match. If nothing arrived, states.get fails with an index
        // error.
        assertEquals(last, states.get(states.size() - 1));
    }

    @Test
    public void downloadsInstallsAndReportsTheLatestDictionary() throws Exception {
        start("en_us");
        connect("en_us");
        awaitState(DownloadState.COMPLETED);

        // The earlier states must have been reported along the way, not only the final COMPLETED.
        assertTrue(states.contains(DownloadState.STARTED));
        assertTrue(states.contains(DownloadState.INSTALLING));
        assertTrue(DictionaryManager.listDictionaryNames(app).contains("en_us"));
        DictionaryManager.DictionaryInfo info =
                DictionaryManager.loadDictionaryInfos(app).dictInfos.get("en_us");
        assertEquals(2, info.version);
        // Both the installed and the offered version are 2.
        assertEquals(2, info.availableVersion);
    }

    @Test
    public void unknownNameAndMissingServerEndTheDownload() throws Exception {
        start("xx_yy");
        connect("xx_yy");
        awaitState(DownloadState.NO_DOWNLOAD);

        server.stop();
        // Saving empty infos drops what was stored about en_us. With the server also stopped, the
        // download ends in FAIL_GENERAL and nothing is installed.
        DictionaryManager.saveDictionaryInfos(new DictionaryManager.DictionaryInfos(), app);
        // Cleared so the next wait sees only the new download's states.
        states.clear();
        start("en_us");
        connect("en_us");
        awaitState(DownloadState.FAIL_GENERAL);
        assertFalse(DictionaryManager.listDictionaryNames(app).contains("en_us"));
    }

    @Test
    public void answersStatesWithNoDownloadRunning() throws Exception {
        connect("en_us");
        // With nothing running or installed, a request for en_us is answered with FAIL_GENERAL,
        // and one for an unknown name with NO_DOWNLOAD.
        awaitState(DownloadState.FAIL_GENERAL);
        connect("xx_yy");
        awaitState(DownloadState.NO_DOWNLOAD);
        // Installing the zip straight from the server folder makes the same request answer
        // COMPLETED.
        DictionaryManager.copyAssetsToInternal(app, new File(app.getCacheDir(), "server/pred_kn_en_us_2.zip"));
        connect("en_us");
        awaitState(DownloadState.COMPLETED);
    }

    @Test
    public void aCutDownloadFailsAndOneOfUnknownLengthInstalls() throws Exception {
        // The info names version 2 of en_us, matching the zip that is served.
        DictionaryManager.importDictionaryInfos("en_us_2", app);
        byte[] data = Files.readAllBytes(new File(app.getCacheDir(), "server/pred_kn_en_us_2.zip").toPath());
        // With 100 bytes missing, the download must fail and leave nothing installed.
        HttpServer cut = lengthServer(data, data.length + 100);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(
                LanguageDownloadService.PREF_DICTIONARY_SERVER, "http://127.0.0.1:" + cut.getAddress().getPort()).commit();
        start("en_us");
        connect("en_us");
        awaitState(DownloadState.FAIL_GENERAL);
        cut.stop(0);
        assertFalse(DictionaryManager.listDictionaryNames(app).contains("en_us"));

        // Without an announced length, the same bytes still install.
        HttpServer unknown = lengthServer(data, 0);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(
                LanguageDownloadService.PREF_DICTIONARY_SERVER, "http://127.0.0.1:" + unknown.getAddress().getPort()).commit();
        service = Robolectric.setupService(LanguageDownloadService.class);
        start("en_us");
        connect("en_us");
        awaitState(DownloadState.COMPLETED);
        unknown.stop(0);
        assertTrue(DictionaryManager.listDictionaryNames(app).contains("en_us"));
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        DictionaryManager.importDictionaryInfos("en_us_2", app);
        byte[] data = Files.readAllBytes(new File(app.getCacheDir(), "server/pred_kn_en_us_2.zip").toPath());
        CountDownLatch sent = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        HttpServer holding = holdingServer(data, sent, release);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(
                LanguageDownloadService.PREF_DICTIONARY_SERVER, "http://127.0.0.1:" + holding.getAddress().getPort()).commit();
        start("en_us");
        connect("en_us");
        // Once sent opens, all but the last byte have left the server, so the download is still
        // open when the cancel arrives.
        assertTrue(sent.await(10, TimeUnit.SECONDS));

        // CANCEL_DOWNLOAD carries the dictionary name as the message object. It goes through a
        // Messenger on the service's binder, the way a client sends it.
        Message cancel = Message.obtain(null, LanguageDownloadService.CANCEL_DOWNLOAD, "en_us");
        new Messenger(service.onBind(null)).send(cancel);
        // Idling the main looper delivers the cancel before release lets the last byte through.
        shadowOf(Looper.getMainLooper()).idle();
        release.countDown();
        // The body could now complete, yet the download ends CANCELLED with nothing installed.
        awaitState(DownloadState.CANCELLED);
        holding.stop(0);
        assertFalse(DictionaryManager.listDictionaryNames(app).contains("en_us"));
    }
}
