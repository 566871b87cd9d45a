/*
 * Downloads predictive-text dictionary archives from a configurable server and installs them, as
 * an Android service reached both through startService and through bound Messenger calls.
 * onStartCommand records one DownloadOperation per dictionary name in a shared map and queues it
 * on a background download thread. There processDownload checks the server's dictionary list,
 * streams the zip to public Downloads or the cache, unpacks it through DictionaryManager and
 * broadcasts the outcome. Bound clients talk to a main-thread handler, which either attaches the
 * client's Messenger to a running operation for progress or forwards the query to a second
 * background thread that derives a state from the dictionary list. A finished operation leaves the
 * map, and the service stops itself once the map is empty; static helpers build the client-side
 * Handler and ServiceConnection for this message protocol.
 */
package com.fenlerel.inputmethod.latin.languageSelect;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;

import com.fenlerel.inputmethod.predictive.DictionaryManager;
import com.fenlerel.inputmethod.predictive.DictionaryManager.DictionaryInfo;
import com.fenlerel.inputmethod.predictive.DictionaryManager.DictionaryInfos;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class LanguageDownloadService extends Service {

    private static final boolean DEBUG = false;

    /**
     * Prefix for dictionary files
     */
    private static final String DICTIONARY_NAME_PREFIX = "pred_kn";

    /**
     * Setting that names the dictionary server, e.g. "https://dictionaries.example"
     */
    public static final String PREF_DICTIONARY_SERVER = "pref_dictionary_server";

    /**
     * Path on the dictionary server used for downloading dictionaries
     */
    private static final String DOWNLOAD_URL = "/quickwrite/getFile.php?name=";

    /**
     * Path on the dictionary server used for listing available dictionaries
     */
    private static final String LIST_DICTIONARIES_URL = "/quickwrite/getLatestVersions.php?prefix="
            + DICTIONARY_NAME_PREFIX;

    private static final String TAG = "LanguageDownloadService";

    /**
     * Intent parameter name for dictionary name
     */
    public static final String DOWNLOAD_DICT_NAME_KEY = "downloadDictName";

    /**
     * Message sent for starting a download
     */
    public static final int START_DOWNLOAD = 1;

    /**
     * Message sent when the download completed
     */
    public static final int DOWNLOAD_FINISHED = 2;

    /**
     * Message sent for requesting a download state update
     */
    public static final int GET_DOWNLOAD_STATE = 3;

    /**
     * Message sent for updating a download state
     */
    public static final int DOWNLOAD_STATE_UPDATE = 4;

    /**
     * Message sent for canceling a download
     */
    public static final int CANCEL_DOWNLOAD = 5;

    /**
     * Message sent from a client when listing dictionaries
     */
    public static final int RETRIEVE_DICTIONARIES_INFO = 6;

    /**
     * Sent across Messengers as its ordinal in arg1 and decoded with values()[arg1], so sender and
     * receiver rely on the same constant order.
     */
    public enum DownloadState {
        WATING_SYNC, PENDING, NO_DOWNLOAD, STARTED, CANCELLED, INSTALLING, COMPLETED, FAIL_GENERAL, FAIL_NOT_ENOUGH_SPACE, FAIL_NO_INET,
    };

    /**
     * Interface for receiving a state download updates.
     */
    public interface DictionaryStateReceiver {
        /**
         * Called when the dictionary state is received.
         * 
         * @param downloadState
         *            current language download state
         * @param dictName
         *            name of current language
         * @param progress
         *            percentage of completed download
         */
        void onReceivedLanguageState(DownloadState downloadState, String dictName, int progress);

        /**
         * Called when IPC failed
         */
        void onCommunicationFailed();
    }

    /**
     * The handler that performs the dictionary downloads.
     */
    private DownloadHandler downHandler;

    /**
     * Second handler on its own thread, so state and list queries are answered while downHandler
     * is busy with a long transfer; it only ever receives GET_DOWNLOAD_STATE and
     * RETRIEVE_DICTIONARIES_INFO.
     */
    private DownloadHandler stateHandler;

    /**
     * Most recent startId from onStartCommand, written under the map lock; stopSelfResult only
     * stops the service if no later start has been delivered since this ID.
     */
    private int lastStartId;

    /**
     * Dictionary name to its DownloadOperation, holding at most one operation per name from
     * onStartCommand until DOWNLOAD_FINISHED is handled. Compound check-then-act steps lock the
     * map itself, since the synchronized wrapper only guards single calls.
     */
    private Map mDownloadOperationsMap = Collections.synchronizedMap(new HashMap());

    private static final int PROGRESS_UPDATE_INTERVAL = 1000;

    private static final boolean USE_NIO = true;

    private Messenger messenger = null;

    /**
     * Created lazily and reused, so bound clients and the DOWNLOAD_FINISHED replies from the
     * download thread all reach the same IncomingHandler. Because Handler's no-argument
     * constructor takes the current thread's looper, and the first call comes from onBind or
     * onStartCommand, that handler runs on the main thread.
     */
    private Messenger getIncomingMessenger() {
        if (messenger == null) {
            messenger = new Messenger(new IncomingHandler(this));
        }
        return messenger;
    }

    /**
     * Fetches the server's dictionary list and parses only the first response line, which carries
     * the whole list. On any failure it falls back to the locally stored infos, but only if they
     * were filled by a successful check at some point (lastAvailabilityCheck set). A device that
     * has never reached the server therefore gets null, which callers treat as "no list".
     */
    private DictionaryInfos listAvailableDictionaries() {
        DictionaryInfos result = null;
        BufferedReader reader = null;
        try {
            Log.i(TAG, "listing available dictionaries...");
            final URL url = new URL(serverUrl(this, LIST_DICTIONARIES_URL));
            final URLConnection connection = url.openConnection();
            // Ten seconds to connect; reading has no timeout set here.
            connection.setConnectTimeout(10000);
            connection.connect();
            reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            final String response = reader.readLine();
            Log.i(TAG, "listing available complete: " + response);
            if (null != response) {
                result = DictionaryManager.importDictionaryInfos(response, this);
            }

        } catch (final Exception e) {
            Log.e(TAG, "failure while downloading dictionaries info " + e, e);
            // Something crashed - we'll use any locally cached version.
            result = DictionaryManager.loadDictionaryInfos(this);
            if (result.lastAvailabilityCheck == null) {
                Log.i(TAG, "result.lastAvailabilityCheck == null");
                result = null;
            }
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (final IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Joins the server base from default preferences with a path, so PREF_DICTIONARY_SERVER is
     * expected to hold no trailing slash, since every path constant starts with one.
     */
    private static String serverUrl(Context context, String path) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PREF_DICTIONARY_SERVER, "https://dictionaries.example") + path;
    }

    /**
     * Entry point for callers: delivers the name to onStartCommand, which starts the service if it
     * is not already running.
     */
    public static void startDownload(String dictName, Context context) {
        // Start the download
        final Intent newIntent = new Intent(context, LanguageDownloadService.class);
        newIntent.putExtra(DOWNLOAD_DICT_NAME_KEY, dictName);
        context.startService(newIntent);
    }

    /**
     * Runs on a HandlerThread looper given by onCreate; the service is held weakly, and each use
     * calls get() again, which assumes the service is still alive while its loopers run.
     */
    private final static class DownloadHandler extends Handler {
        private final WeakReference mService;

        DownloadHandler(LanguageDownloadService service, Looper looper) {
            super(looper);
            mService = new WeakReference(service);
        }

        /**
         * True while any active network is connected or connecting; processDownload uses it to
         * tell FAIL_NO_INET from FAIL_GENERAL.
         */
        private boolean isOnline() {
            ConnectivityManager cm = (ConnectivityManager) ((LanguageDownloadService) mService.get()).getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            return netInfo != null && netInfo.isConnectedOrConnecting();
        }

        /**
         * Runs one download to completion on the calling handler's thread, changing only the
         * operation's state and sending progress to whichever client Messenger is attached. It
         * ends in COMPLETED, CANCELLED, NO_DOWNLOAD, FAIL_GENERAL, FAIL_NO_INET or
         * FAIL_NOT_ENOUGH_SPACE, and the caller reports that final state afterwards.
         */
        private void processDownload(DownloadOperation operation) {
            Context context = (Context) mService.get();

            // A CANCEL_DOWNLOAD handled while the operation was still queued stops it here without
            // any network access.
            if (DownloadState.CANCELLED.equals(operation.getDownloadState())) {
                Log.d("Downloader", "Download canceled before start " + operation.dictName);
            } else {
                operation.setDownloadState(DownloadState.STARTED);
                operation.publishProgress(0);

                // Read the list of available languages
                DictionaryInfos infos = ((LanguageDownloadService) mService.get()).listDictionariesChecked();
                DictionaryInfo info = null;

                if (infos == null) {
                    if (isOnline()) {
                        operation.setDownloadState(DownloadState.FAIL_GENERAL);
                    } else {
                        operation.setDownloadState(DownloadState.FAIL_NO_INET);
                    }
                } else {
                    // Keyed by dictionary name; availableVersion is what the server offers and
                    // version is what is installed locally.
                    info = infos.dictInfos.get(operation.dictName);
                    final ArrayList additionalDictionaries = DictionaryManager.listDictionaryNames(context);

                    // A version of zero or less means the server has no file for this name.
                    if (info == null
                            || info.availableVersion <= 0) {
                        Log.d("Downloader", "Dictionary not available " + operation.dictName);
                        operation.setDownloadState(DownloadState.NO_DOWNLOAD);
                    } else if (additionalDictionaries.contains(operation.dictName)
                            && info.version >= info.availableVersion) {
                        // The dictionary is already installed at the latest version
                        operation.setDownloadState(DownloadState.COMPLETED);
                        Log.w("Downloader", "Weird: dictionary already downloaded "
                                + operation.dictName + " " + info);
                    } else {
                        // The key is both the file name requested from the server and, with
                        // ".zip", the local file name.
                        final String key = DictionaryManager.buildDictionaryKey(info, true);
                        final String dictionaryUrl = serverUrl(context, LanguageDownloadService.DOWNLOAD_URL) + key;
                        // Initialize the download
                        ReadableByteChannel inFile = null;
                        FileOutputStream outFile = null;
                        final String destination = key + ".zip";
                        final File destinationFile;

                        // Check where to place the destination file. In case external storage
                        // is available and has write permissions, put it in Downloads public
                        // storage, otherwise put it in the private cache

                        String state = Environment.getExternalStorageState();

                        boolean mExternalStorageAvailable = false;
                        boolean mExternalStorageWriteable = false;
                        if (Environment.MEDIA_MOUNTED.equals(state)) {
                            // We can read and write the media
                            mExternalStorageAvailable = mExternalStorageWriteable = true;
                        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                            // We can only read the media
                            mExternalStorageAvailable = true;
                            mExternalStorageWriteable = false;
                        } else {
                            // Something else is wrong. It may be one of many other states, but all
                            // we need
                            // to know is we can neither read nor write
                            mExternalStorageAvailable = mExternalStorageWriteable = false;
                        }

                        // A read-only mount counts as unavailable here, because the archive has to
                        // be written.
                        if (mExternalStorageAvailable && mExternalStorageWriteable) {
                            File downloadFolder = Environment
                                    .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

                            downloadFolder.mkdirs();

                            destinationFile = new File(Environment
                                    .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                                    destination);
                        } else {
                            File downloadFolder = context.getCacheDir();
                            downloadFolder.mkdirs();
                            destinationFile = new File(downloadFolder, destination);
                        }

                        final URL u;

                        // A leftover archive of the same name is removed first, so its size does
                        // not reduce the free space measured just below.
                        if (destinationFile != null && destinationFile.exists()) {
                            destinationFile.delete();
                        }

                        // Space is checked in two places: where the archive is written and the
                        // dictionary directory.
                        final long freeSpace = DictionaryManager.availableSpace(destinationFile);
                        final File dictionaryDirectory = new File(
                                DictionaryManager.getDictionaryDirectory(context));
                        final long freeSpaceDictionaryDirectory = DictionaryManager
                                .availableSpace(dictionaryDirectory);

                        // Checked again just before connecting, because the list above may have
                        // come from the local store without any network use.
                        if (!isOnline()) {
                            operation.setDownloadState(DownloadState.FAIL_NO_INET);
                        }

                        // Anything other than STARTED here (no network, or a cancel that arrived
                        // meanwhile) skips the transfer and goes straight to the outcome switch.
                        if (operation.getDownloadState() == DownloadState.STARTED) {
                            try {
                                u = new URL(dictionaryUrl);
                                final URLConnection connection = u.openConnection();
                                // Twenty-five seconds to connect, longer than for the list
                                // request.
                                connection.setConnectTimeout(25000);
                                connection.connect();

                                // Content length, or -1 when the server does not send one; a known
                                // size above 2 GB does not fit this int.
                                final int expectedFileSize = connection.getContentLength();

                                inFile = Channels.newChannel(connection.getInputStream());

                                // Requires room for the archive and one and a half times its size
                                // in the dictionary directory. For a 4,000,000-byte file, both
                                // sizes fit on a volume with 5,000,000 bytes free, but the
                                // dictionary directory must have at least 6,000,000 bytes free. An
                                // unknown size of -1 passes both tests.
                                if (expectedFileSize > freeSpace
                                        || (expectedFileSize * 1.5 > freeSpaceDictionaryDirectory)) {
                                    operation
                                            .setDownloadState(DownloadState.FAIL_NOT_ENOUGH_SPACE);
                                } else {
                                    outFile = new FileOutputStream(destinationFile.getPath());
                                    // Fast transfer. Uses zero-copy method if possible
                                    int fileChunk = 10240;
                                    int position = 0;
                                    long endTime = 0;
                                    // An unknown size (-1) reads to the end of the stream; a
                                    // known one that the stream ends short of fails.
                                    while (expectedFileSize < 0 || position < expectedFileSize) {
                                        // Writes at the explicit position in the file channel, so
                                        // position must be advanced by exactly what was
                                        // transferred.
                                        final long transferred = outFile.getChannel()
                                                .transferFrom(inFile, position, fileChunk);
                                        // Zero bytes means the source stream is at its end.
                                        if (transferred <= 0) {
                                            if (expectedFileSize < 0) {
                                                break;
                                            }
                                            throw new IOException("Download ended at " + position
                                                    + " of " + expectedFileSize + " bytes");
                                        }
                                        position += transferred;
                                        endTime = System.currentTimeMillis();
                                        if (endTime > PROGRESS_UPDATE_INTERVAL) {
                                            // Percentage of the known size, for example 5,120 of
                                            // 10,240 bytes gives 50.
                                            operation.publishProgress(Math
                                                    .round(100 * (position / (float) expectedFileSize)));
                                        }
                                        // The state is volatile and set from the main thread by
                                        // CANCEL_DOWNLOAD, so a cancel takes effect after the
                                        // current chunk at the latest.
                                        if (DownloadState.CANCELLED.equals(operation
                                                .getDownloadState())) {
                                            Log.d("Downloader", "Download cancelled");
                                            break;
                                        }
                                    }
                                    // Only a loop that ran to the end while still STARTED becomes
                                    // INSTALLING; a cancel keeps CANCELLED, so the switch below
                                    // deletes the partial file.
                                    if (DownloadState.STARTED.equals(operation.getDownloadState())) {
                                        operation.setDownloadState(DownloadState.INSTALLING);
                                        operation.publishProgress(100);
                                    }
                                }
                            } catch (final Exception e) {
                                // Connection, read, write and the short-download IOException all
                                // end here as FAIL_GENERAL.
                                operation.setDownloadState(DownloadState.FAIL_GENERAL);
                                Log.e("Downloader", "failure while downloading", e);
                            } finally {
                                // Both streams are closed before the switch, so the archive is
                                // complete on disk before it is unpacked or deleted.
                                if (inFile != null) {
                                    try {
                                        inFile.close();
                                    } catch (final IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                                if (outFile != null) {
                                    try {
                                        outFile.close();
                                    } catch (final IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                        }

                        // Decides what happens to the archive on disk for each final state.
                        switch (operation.getDownloadState()) {
                            // Unpacks the archive. Only when that succeeds is the installed
                            // version raised to the available one and the whole list saved, so a
                            // failed unpack leaves the old version recorded.
                            case INSTALLING: {
                                // here the actual unzipping takes place
                                if (DictionaryManager.copyAssetsToInternal(context, destinationFile)) {
                                    // Finally, if everything went well, update the dictionary info
                                    info.version = info.availableVersion;
                                    operation.setDownloadState(DownloadState.COMPLETED);
                                    DictionaryManager.saveDictionaryInfos(infos, context);
                                } else {
                                    operation.setDownloadState(DownloadState.FAIL_GENERAL);
                                    Log.e("Downloader", "failure while unzipping");
                                }
                                // The archive is removed whether unpacking worked or not; only the
                                // unpacked files are kept.
                                destinationFile.delete();
                                break;

                            }
                            case CANCELLED: {
                                destinationFile.delete();
                                break;
                            }
                            case FAIL_GENERAL: {
                                destinationFile.delete();
                                break;
                            }
                            // In both of these states no archive was written in this run, and the
                            // earlier cleanup already removed any leftover, so there is nothing to
                            // delete.
                            case FAIL_NO_INET:
                            case FAIL_NOT_ENOUGH_SPACE: {
                            }
                        }

                        // Sent after every transfer attempt whatever its outcome, carrying the
                        // dictionary name; receivers must read the new state themselves.
                        Intent broadCastIntent = new Intent(
                                "com.android.inputmethod.dictionarypack.newdict");
                        broadCastIntent.putExtra("dictName",
                                operation.dictName);
                        context.sendBroadcast(broadCastIntent);
                    }
                }
            }

        }

        @Override
        @SuppressLint("NewApi")
        public void handleMessage(Message msg) {
            // This class serves both downHandler and stateHandler; each case below is only ever
            // posted to one of them.
            final LanguageDownloadService service = (LanguageDownloadService) mService.get();
            switch (msg.what) {
                // Posted by onStartCommand, with replyTo set to the service's own incoming
                // Messenger.
                case START_DOWNLOAD:
                    final DownloadOperation operation = (DownloadOperation) msg.obj;
                    processDownload(operation);

                    // Sends the final state to any attached client; progress is 0 here for every
                    // outcome, including COMPLETED.
                    operation.publishProgress(0);

                    // Handled by IncomingHandler on the main thread, which drops the operation
                    // from the map and may stop the service.
                    Message m = Message.obtain();
                    m.what = DOWNLOAD_FINISHED;
                    m.obj = operation;
                    try {
                        msg.replyTo.send(m);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                        Log.e(TAG, "Remote exception while sending reply", e);
                    }
                    break;
                // Reaches this thread only when no operation for the name is in the map, so the
                // state is derived from lists instead of a running download.
                case GET_DOWNLOAD_STATE:
                    DownloadState state;
                    boolean hasDictionary = false;
                    String dictName = (String) msg.obj;
                    Messenger replyTo = msg.replyTo;
                    DictionaryInfos availableInfos = service.listDictionariesChecked();
                    DictionaryInfo availableDictInfo = null;
                    if (availableInfos != null) {
                        availableDictInfo = availableInfos.dictInfos.get(dictName);
                        hasDictionary = availableDictInfo != null
                                && availableDictInfo.availableVersion > 0;
                    } else {
                        // With no list from the server or the store, the bundled list that
                        // DictionaryManager reads decides whether the name is available at all.
                        Log.w(TAG, "Using dictionary list from the resource file predictive.txt");
                        final ArrayList results = DictionaryManager.readLanguageList(service);
                        if (results.contains(dictName)) {
                            hasDictionary = true;
                        }
                    }
                    final ArrayList additionalDictionaries = DictionaryManager
                            .listDictionaryNames(service);
                    // Available and installed gives COMPLETED, available but not installed gives
                    // FAIL_GENERAL, and unavailable gives NO_DOWNLOAD.
                    if (hasDictionary) {
                        // The dictionary is already installed
                        if (additionalDictionaries.contains(dictName)) {
                            state = DownloadState.COMPLETED;
                        } else {
                            state = DownloadState.FAIL_GENERAL;
                        }
                    } else {
                        state = DownloadState.NO_DOWNLOAD;
                    }

                    Log.d(TAG, "[" + dictName + "] " + "GET_DOWNLOAD_STATE no handler " + state);

                    m = Message.obtain();
                    m.arg1 = state.ordinal();
                    // No transfer is running here, so progress is always 0.
                    m.arg2 = 0;
                    m.obj = dictName;
                    m.what = DOWNLOAD_STATE_UPDATE;
                    try {
                        replyTo.send(m);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                        Log.e(TAG, "Remote exception while sending download state", e);
                    }

                    break;
                // The reply has no payload; it only tells the client that a list was obtained. On
                // null no reply is sent, so the client must not wait for one.
                case RETRIEVE_DICTIONARIES_INFO:

                    DictionaryInfos infos = service.listDictionariesChecked();

                    if (infos != null) {
                        m = Message.obtain();
                        m.what = RETRIEVE_DICTIONARIES_INFO;

                        try {
                            msg.replyTo.send(m);
                        } catch (RemoteException e) {
                            Log.e(TAG, "Remote exception while sending message", e);
                        }
                    }
            }
        }
    }

    /**
     * Receives messages from bound clients and from downHandler on the thread that created it (the
     * main thread), so it and onStartCommand never run at the same time.
     */
    private static final class IncomingHandler extends Handler {
        private final WeakReference mService;

        IncomingHandler(LanguageDownloadService service) {
            mService = new WeakReference(service);
        }

        @Override
        @SuppressLint("NewApi")
        public void handleMessage(Message msg) {
            final LanguageDownloadService service = (LanguageDownloadService) mService.get();

            switch (msg.what) {
                case GET_DOWNLOAD_STATE:
                    String dictName = (String) msg.obj;
                    Messenger replyTo = msg.replyTo;
                    // arg1 is the client's send time in whole seconds, as set by
                    // createDownloadStateServiceConnection.
                    long requestTime = msg.arg1 * 1000L;
                    DownloadOperation operation;

                    operation = (DownloadOperation) service.mDownloadOperationsMap.get(dictName);
                    if (operation == null) {
                        // When the given time still lies in the future, the request is reposted to
                        // this handler until then and checked again, so an operation started
                        // meanwhile is found in the map.
                        long delay = requestTime - System.currentTimeMillis();

                        if (delay > 0) {
                            Log.d(TAG, "[" + dictName + "] " + "GET_DOWNLOAD_STATE no handler delayed response " + delay);

                            Message m = Message.obtain();
                            m.arg1 = msg.arg1;
                            m.obj = msg.obj;
                            m.replyTo = msg.replyTo;
                            m.what = msg.what;

                            this.sendMessageDelayed(m, delay);
                        } else {
                            // Otherwise the list-based answer is computed on the state thread,
                            // because listing may need the network.
                            Message m = service.stateHandler.obtainMessage(GET_DOWNLOAD_STATE);
                            m.replyTo = msg.replyTo;
                            m.obj = msg.obj;

                            service.stateHandler.sendMessage(m);
                        }

                    } else {
                        // From now on every progress message of this operation goes to this
                        // client; a later request replaces the earlier client.
                        operation.mProgressMessenger = replyTo;

                        Log.d(TAG, "[" + dictName + "] " + "GET_DOWNLOAD_STATE has op " + operation.getDownloadState());

                        // Sends the current state at once, with progress 0.
                        operation.publishProgress(0);
                    }
                    break;
                case CANCEL_DOWNLOAD:
                    dictName = (String) msg.obj;
                    operation = (DownloadOperation) service.mDownloadOperationsMap.get(dictName);
                    if (operation != null) {
                        // Only marks the operation; the download thread notices it before starting
                        // or between chunks. An unknown name is ignored.
                        operation.setDownloadState(DownloadState.CANCELLED);
                        operation.publishProgress(0);
                    }
                    break;
                // Forwarded so the possibly slow network listing runs off the main thread; the
                // reply goes straight to the client's replyTo.
                case RETRIEVE_DICTIONARIES_INFO:
                    Message m = service.stateHandler.obtainMessage(RETRIEVE_DICTIONARIES_INFO);
                    m.replyTo = msg.replyTo;
                    service.stateHandler.sendMessage(m);
                    break;
                // Posted by downHandler once processDownload has returned.
                case DOWNLOAD_FINISHED:
                    operation = (DownloadOperation) msg.obj;
                    removeDownloadOperation(operation.dictName);
                    break;
                default:
                    Log.e(TAG, "Unknown what " + msg.what);
            }
        }

        /**
         * Removal and the emptiness check share the lock that onStartCommand takes, so an
         * operation added in between cannot be missed and the service is not stopped under it.
         */
        public void removeDownloadOperation(String dictName) {
            final LanguageDownloadService service = (LanguageDownloadService) mService.get();

            synchronized (service.mDownloadOperationsMap) {
                service.mDownloadOperationsMap.remove(dictName);

                if (service.mDownloadOperationsMap.isEmpty()) {
                    // Stop service
                    Log.d(TAG, "Stopping service");
                    // Stops only if lastStartId is still the latest startId delivered; otherwise
                    // the service keeps running and the warning is logged.
                    if (!service.stopSelfResult(service.lastStartId)) {
                        Log.w(TAG,
                                "Stopping service failed."
                                        + " Maybe another request was on the way but that's not very likely. Please check");
                    }
                } else {
                    Log.d(TAG, "Download finished. Another download is in progress");
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d("onBind", "B I N D I N G");
        // Every bound client shares the one lazily created Messenger.
        return getIncomingMessenger().getBinder();
    }

    /**
     * Two background threads are created, so a running download never delays state queries.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");

        // Start up a separate background-priority thread running the downloads, so the
        // process's main thread is not blocked.
        HandlerThread thread = new HandlerThread("LanguageDownloadService:dictDownload",
                Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        downHandler = new DownloadHandler(this, thread.getLooper());

        // Start up a separate background-priority thread answering the state requests.
        thread = new HandlerThread("LanguageDownloadService:stateDownload",
                Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        stateHandler = new DownloadHandler(this, thread.getLooper());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        // Quits both loopers, so messages still queued on them are not handled.
        downHandler.getLooper().quit();
        stateHandler.getLooper().quit();

    }

    /**
     * One operation per dictionary name: the first request queues a download, and later ones for
     * the same name do not queue a second.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        String dictName = intent.getStringExtra(DOWNLOAD_DICT_NAME_KEY);
        DownloadOperation operation = null;
        // Held for the whole check-and-insert, so it does not overlap removeDownloadOperation's
        // remove-and-stop.
        synchronized (mDownloadOperationsMap) {
            lastStartId = startId;

            operation = (DownloadOperation) mDownloadOperationsMap.get(dictName);
            if (operation == null) {
                operation = new DownloadOperation();
                operation.dictName = dictName;
                mDownloadOperationsMap.put(dictName, operation);

                Message m = downHandler.obtainMessage(START_DOWNLOAD, operation);
                // DOWNLOAD_FINISHED is later sent here, to the main-thread IncomingHandler.
                m.replyTo = getIncomingMessenger();
                downHandler.sendMessage(m);

                Log.d(TAG, "[" + dictName + "] " + "onStartCommand");
            } else {
                // A cancelled operation still in the map is set back to PENDING; if
                // processDownload has not yet reached it, it will then run instead of being
                // skipped.
                if (DownloadState.CANCELLED.equals(operation.getDownloadState())) {
                    Log.d(TAG, "Retrying cancelled download " + dictName);

                    operation.setDownloadState(DownloadState.PENDING);
                    operation.publishProgress(0);

                } else {
                    Log.d(TAG, "Download of " + dictName + " already started "
                            + operation.getDownloadState());
                }
            }
            // The system does not restart this service with a null intent after killing it, so the
            // intent read above always carries a request.
            return START_NOT_STICKY;
        }
    }

    /**
     * Stored list if checked within the last day, otherwise a fresh server request with its own
     * fallback; may return null.
     */
    public DictionaryInfos listDictionariesChecked() {
        DictionaryInfos infos = getDictInfosIfNotExpired(this);

        if (infos == null) {
            infos = listAvailableDictionaries();
        }
        return infos;
    }

    /**
     * Treats the stored list as current for one day. A check made 30 hours ago lies before now
     * minus one day, so null is returned and callers ask the server again.
     */
    public static DictionaryInfos getDictInfosIfNotExpired(Context context) {
        DictionaryInfos infos = DictionaryManager.loadDictionaryInfos(context);
        final Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, -1);
        if (infos.lastAvailabilityCheck == null || infos.lastAvailabilityCheck.before(calendar.getTime())) {
            return null;
        }
        return infos;
    }

    /**
     * Builds the client-side receiver of DOWNLOAD_STATE_UPDATE messages, running on the looper of
     * the thread that calls this. It decodes arg1 as the DownloadState ordinal, obj as the name
     * and arg2 as the percentage; other message types are ignored.
     */
    public static Handler createDownloadStateMessageHandler(final DictionaryStateReceiver listener) {
        return new Handler() {
            boolean messageReceived = false;

            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case DOWNLOAD_STATE_UPDATE:
                        if (!messageReceived) {
                            LanguageDownloadService.DownloadState downloadState = LanguageDownloadService.DownloadState
                                    .values()[msg.arg1];
                            String dictName = (String) msg.obj;

                            listener.onReceivedLanguageState(downloadState, dictName, msg.arg2);
                        }
                    default:
                }
            }
        };
    }

    /**
     * Builds a connection that, once bound, asks the service for one dictionary's state. Replies,
     * and later progress if a download is running, go to the given handler, such as one from
     * createDownloadStateMessageHandler.
     */
    public static ServiceConnection createDownloadStateServiceConnection(final Context context,
            final String dictName, final DictionaryStateReceiver listener, final Handler incomingMessenger) {

        return new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Messenger messenger = new Messenger(service);
                Message m = Message.obtain();
                m.what = LanguageDownloadService.GET_DOWNLOAD_STATE;
                m.obj = dictName;
                // Current time in seconds, so it fits in arg1; IncomingHandler multiplies it back
                // by 1000.
                m.arg1 = (int) (System.currentTimeMillis() / 1000);
                m.replyTo = new Messenger(incomingMessenger);
                try {
                    messenger.send(m);

                } catch (RemoteException e) {
                    Log.e(TAG, "Failed to send message", e);
                    // Reports a failed send to the listener; no retry is made.
                    listener.onCommunicationFailed();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
    }

    /**
     * State of one dictionary download, shared between the main thread, which cancels and attaches
     * clients, and the download thread, which drives it.
     */
    private final static class DownloadOperation {
        private String dictName;
        // Set on the main thread and read by the download loop.
        private volatile DownloadState downloadState = DownloadState.PENDING;

        /**
         * Client that receives progress; null until a bound client asks for this dictionary's
         * state, and until then progress is dropped.
         */
        private Messenger mProgressMessenger;

        private DownloadState getDownloadState() {
            return downloadState;
        }

        /**
         * Sends the current state with the given percentage to the attached client, if any; a
         * failed send is only logged and the download continues.
         */
        private void publishProgress(int progress) {
            if (mProgressMessenger != null) {
                Message m = Message.obtain();

                m.arg1 = getDownloadState().ordinal();
                m.arg2 = progress;
                m.obj = dictName;
                m.what = DOWNLOAD_STATE_UPDATE;

                try {
                    mProgressMessenger.send(m);
                } catch (RemoteException e) {
                    e.printStackTrace();
                    Log.e(TAG, "Remote exception while sending progress", e);
                }
            }
        }

        private void setDownloadState(DownloadState downloadState) {
            this.downloadState = downloadState;
        }
    }
}
