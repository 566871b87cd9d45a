/*
 * Downloads a prediction dictionary archive for one language in a background IntentService and
 * shows its progress in a notification. On success the archive goes to
 * DictionaryManager.copyAssetsToInternal and is then deleted. Start and retry intents are queued
 * and handled one at a time by onHandleIntent, while cancel intents are acted on in
 * onStartCommand, which runs even while a download is in progress. The two sides share the static
 * synchronized downloadStates map: a cancel flips a language from STARTED to CANCELLED, and the
 * download loop checks the map after every chunk. The final notification offers a retry, which is
 * the only way to restart a cancelled language.
 */
package com.fenlerel.inputmethod.predictive;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.fenlerel.inputmethod.latin.R;
import com.fenlerel.inputmethod.latin.languageSelect.InputMethodSubtypeSettingsActivity;
import com.fenlerel.inputmethod.latin.languageSelect.LanguageDownloadService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class SCDownloadService extends IntentService  {

    /**
     * The actions are prefixed with the package name. Start and retry take the language from the
     * downloadDictName extra; cancel takes it from cancelledDictName.
     */
    public final static String ACTION_START_DOWNLOAD = SCDownloadService.class.getPackage().getName() + ".start_download";
    public final static String ACTION_CANCEL_DOWNLOAD = SCDownloadService.class.getPackage().getName() + ".cancel_download";
    public final static String ACTION_RETRY_DOWNLOAD = SCDownloadService.class.getPackage().getName() + ".retry_download";

    /**
     * Only STARTED and CANCELLED are ever stored in downloadStates. The other values are the local
     * outcomes of one download attempt.
     */
    private enum DownloadState {STARTED, CANCELLED, COMPLETED, FAIL_GENERAL, FAIL_NOT_ENOUGH_SPACE, FAIL_CANCELLED, FAIL_NO_INET};

    //keeps track of all downloads
    static private Map<String, DownloadState> downloadStates = Collections.synchronizedMap(new HashMap<String, DownloadState>());
    /** Setting that names the download server, e.g. "https://downloads.example" */
    public static final String PREF_DOWNLOAD_SERVER = "pref_download_server";
    /**
     * Appended to the server setting and followed by the normalized language name to form the
     * download address.
     */
    private final String DOWNLOAD_URL = "/quickwrite/getFile.php?name=pred_";
    /**
     * Chunk size for each transfer step: a twentieth of the file, held between 3 kB and 256 kB,
     * then capped by free heap in downloadDictionary.
     */
    private final int optimalStepDivisor = 20;      // step is 1/20 of the file length
    private final long minBytesPerStep = 3*1024;    // 3 kB
    private final long maxBytesPerStep = 256*1024;  // 256 kB

    /**
     * Names the worker thread that runs onHandleIntent.
     */
    public SCDownloadService() {
        super("SpellChecker DownloadService");
    }

    private Notification buildNotification(NotificationCompat.Builder n, String tickerText) {
        return n.build();
    }


    /**
     * Runs on the worker thread. It does nothing unless the language is in the downloadable list
     * and not yet downloaded. isRetry lets a cancelled language start again; without it, the
     * cancelled state is reported again and nothing is downloaded.
     */
    private void downloadDictionary(String targetDict, boolean isRetry) {
        Resources resources = SCDownloadService.this.getResources();

        // Normalized so the name matches the entries in the language lists and the keys of the
        // state map.
        String targetDictName = LanguageMap.normalizeLocale(targetDict);

        DownloadState result = DownloadState.STARTED;

        File scDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        scDir.mkdirs();
        ArrayList<String> downloadable_languages = DictionaryManager.readLanguageList(this);
        ArrayList<String> downloaded_languages = DictionaryManager.listDictionaryNames(this);

        String outputFile = "pred_" + targetDictName + ".zip";
        String downloadFrom = PreferenceManager.getDefaultSharedPreferences(this)
                .getString(PREF_DOWNLOAD_SERVER, "https://downloads.example") + DOWNLOAD_URL+targetDictName;

        if (downloadable_languages.contains(targetDictName)) {
            // Each downloadable language gets its own notification id. The same id is the
            // PendingIntent request code, so cancel and retry intents for different languages do
            // not replace each other.
            int notify_id = 5000 + downloadable_languages.indexOf(targetDictName);

            if (!downloaded_languages.contains(targetDictName)) {
                DownloadState currentState = downloadStates.get(targetDictName);

                // An entry other than CANCELLED can only be STARTED, meaning an attempt for this
                // language is still running. In that case this call stops without any
                // notification.
                if (currentState != null) {
                    if (DownloadState.CANCELLED.equals(currentState)) {
                        if (isRetry) {
                            downloadStates.put(targetDictName, DownloadState.STARTED);
                        } else {
                            // Without a retry, the CANCELLED result skips the transfer and goes
                            // straight to the cancelled notification, and the entry stays
                            // CANCELLED.
                            result = currentState;
                        }
                    } else {
                        return; //download already in progress
                    }
                } else {
                    downloadStates.put(targetDictName, DownloadState.STARTED);
                }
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
                    // Something else is wrong. It may be one of many other states, but all we need
                    //  to know is we can neither read nor write
                    mExternalStorageAvailable = mExternalStorageWriteable = false;
                }

                File dest = null;
                boolean useMediaStorage = true;
                // The archive goes to the public Downloads directory only when external storage is
                // mounted writable; otherwise it goes to the app cache.
                if (useMediaStorage && mExternalStorageAvailable && mExternalStorageWriteable) {
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs();
                    dest = new File(Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_DOWNLOADS), outputFile);
                } else {
                    File cacheDir = getCacheDir();
                    cacheDir.mkdirs();
                    dest = new File(cacheDir, outputFile);
                }

                // Any earlier file with the same name is removed so the download starts from an
                // empty file.
                if ( dest != null && dest.exists() ) {
                    dest.delete();
                }

                // Free space is measured both where the archive lands and in the dictionary
                // directory it is later copied into.
                long targetFreeSpace = DictionaryManager.availableSpace(dest);
                long cacheFreeSpace = DictionaryManager.availableSpace(new File(DictionaryManager.getDictionaryDirectory(this)));

                NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

                // Tapping the notification opens the language settings, with this language named
                // in the extras.
                Intent notificationIntent = new Intent(this, InputMethodSubtypeSettingsActivity.class);
                notificationIntent.putExtra(LanguageDownloadService.DOWNLOAD_DICT_NAME_KEY, targetDictName);
                PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                Intent cancelIntent = new Intent(this, SCDownloadService.class);
                cancelIntent.setAction(ACTION_CANCEL_DOWNLOAD);
                cancelIntent.putExtra("cancelledDictName", targetDictName);
                PendingIntent cancelPendingIntent = PendingIntent.getService(this, notify_id, cancelIntent, 0);
                String progress_download_str = resources.getString(R.string.download_desc) + " " + PredictionUtils.toLocale(targetDictName).getDisplayLanguage();

                String notification_text = PredictionUtils.toLocale(targetDictName).getDisplayLanguage();

                NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                        .setContentTitle(progress_download_str)
                        .setContentText(notification_text)
                        .setContentIntent(contentIntent)
                        .addAction(R.drawable.btn_keyboard_key_dark_active_holo, resources.getString(R.string.download_action_cancel), cancelPendingIntent)
                        .setSmallIcon(R.drawable.ic_subtype_keyboard);

                // The first notification shows the title and the cancel button before the network
                // check runs.
                manager.notify(notify_id, buildNotification(builder, notification_text));

                // When offline, FAIL_NO_INET replaces any earlier result, even CANCELLED, and no
                // transfer is attempted.
                if (!isOnline()) {
                    result = DownloadState.FAIL_NO_INET;
                }

                if (result == DownloadState.STARTED) {
                    ReadableByteChannel rbc = null;
                    FileOutputStream fos = null;
                    try {
                        // The progress bar stays indeterminate until the transfer starts.
                        builder.setProgress(0, 0, true);
                        manager.notify(notify_id, buildNotification(builder, notification_text));

                        URL url = new URL(downloadFrom);
                        URLConnection connection = url.openConnection();
                        connection.connect();

                        rbc = Channels.newChannel(url.openStream());
                        // getContentLength gives -1 when the server sends no length.
                        long totalLength = connection.getContentLength();

                        // There must be room for the archive at dest and for one and a half times
                        // its size in the dictionary directory, so a 10 MB archive needs 15 MB
                        // there. An unknown length of -1 passes both tests.
                        if (totalLength <= targetFreeSpace && !((totalLength*1.5)>cacheFreeSpace)) {
                            fos = new FileOutputStream(dest.getPath());
                            long downloadedLength = 0;
                            long lastActivityTime = 0;
                            Runtime rt = Runtime.getRuntime();
                            long maxMemory = rt.maxMemory();
                            long maxAllocateableMemory = maxMemory - rt.totalMemory();
                            // Example: a 1,000,000-byte file gives 50,000 bytes per step, while an
                            // unknown length gives -1/20 = 0, which is raised to the 3,072-byte
                            // minimum. The heap cap then limits a step to a quarter of the memory
                            // the VM may still claim, but never below the minimum.
                            long optimalBytesPerStep = Math.min(maxBytesPerStep, Math.max(minBytesPerStep, totalLength / optimalStepDivisor));
                            long bytesPerStep = Math.max(minBytesPerStep, Math.min(maxAllocateableMemory / 4, optimalBytesPerStep) );

                            Log.d("SCDownloadService", "fileLength=" + totalLength + " maxMemory=" + maxMemory +
                                " maxAllocateableMemory=" + maxAllocateableMemory + " optimalBytesPerStep=" + optimalBytesPerStep +
                                    " bytesPerStep=" + bytesPerStep);

                            // An unknown length (-1) reads to the end of the stream; a known one
                            // that the stream ends short of fails the download.
                            while (totalLength < 0 || downloadedLength < totalLength) {
                                // Writes each chunk at the current file offset. A return of 0 or
                                // less is treated as the end of the stream.
                                long transferred = fos.getChannel().transferFrom(rbc, downloadedLength, bytesPerStep);
                                if (transferred <= 0) {
                                    if (totalLength < 0) {
                                        break;
                                    }
                                    throw new IOException("Download ended at " + downloadedLength + " of " + totalLength + " bytes");
                                }
                                downloadedLength += transferred;

                                long curTime = System.currentTimeMillis();
                                // Notification updates are limited to about one per second.
                                // Because lastActivityTime starts at 0, the first chunk updates
                                // the notification at once.
                                if (curTime - lastActivityTime > 1000) {
                                    Log.d("SCDownloadService", "Updating notification");
                                    lastActivityTime = curTime;
                                    // With an unknown length the bar stays indeterminate.
                                    builder.setProgress((int)totalLength, (int)downloadedLength, totalLength < 0);

                                    manager.notify(notify_id, buildNotification(builder, notification_text));
                                }

                                // Rereads the shared state after each chunk, so a cancel from
                                // onStartCommand stops the loop within one chunk, with result
                                // holding CANCELLED.
                                result = downloadStates.get(targetDictName);

                                if (DownloadState.CANCELLED.equals(result)) {
                                    Log.d("SCDownloadService", "Download cancelled");
                                    break;
                                }
                            }

                            // Only a loop that ended without a cancel counts as complete.
                            if (DownloadState.STARTED.equals(result)) {
                                result = DownloadState.COMPLETED;
                            }
                        } else {
                            result = DownloadState.FAIL_NOT_ENOUGH_SPACE;
                        }

                    } catch (Exception e) {
                        // This also covers the IOException thrown in the loop when the stream ends
                        // early.
                        result = DownloadState.FAIL_GENERAL;
                        Log.e("SCDownloadService", "failure while downloading", e);
                    } finally {
                        // Both streams are closed even if the transfer threw.
                        if (rbc != null)
                            try {
                                rbc.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        if (fos != null)
                            try {
                                fos.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                    }
                }

                // Cancelled and failed downloads delete the partial file. Space and network
                // failures never wrote one.
                switch (result) {
                    case CANCELLED:
                        notification_text = PredictionUtils.toLocale(targetDictName).getDisplayLanguage() + " " + resources.getString(R.string.download_canceled);
                        dest.delete();
                        break;
                    case FAIL_GENERAL:
                        notification_text = PredictionUtils.toLocale(targetDictName).getDisplayLanguage() + " " + resources.getString(R.string.download_failed);
                        dest.delete();
                        break;
                    case FAIL_NOT_ENOUGH_SPACE:
                        notification_text = resources.getString(R.string.download_not_enough_space);
                        break;
                    case FAIL_NO_INET:
                        notification_text = resources.getString(R.string.download_no_inet);
                        break;
                    case COMPLETED:
                        notification_text = PredictionUtils.toLocale(targetDictName).getDisplayLanguage() + " " + resources.getString(R.string.download_complete);
                        // On success the archive is handed to DictionaryManager and then removed.
                        DictionaryManager.copyAssetsToInternal(this, dest);
                        dest.delete();
                        break;
                    default:
                        break;
                }

                // A fresh builder drops the cancel action and progress bar of the first
                // notification, and posting it under the same id replaces that notification.
                builder = new NotificationCompat.Builder(this)
                        .setContentTitle(progress_download_str)
                        .setContentText(notification_text)
                        .setContentIntent(contentIntent)
                        .setSmallIcon(R.drawable.ic_subtype_keyboard);

                // Every outcome except success offers a retry, sent to this service with the same
                // request code as the cancel intent, plus a shortcut to the language options.
                if (!DownloadState.COMPLETED.equals(result)) {
                    Intent retryIntent = new Intent(this, SCDownloadService.class);
                    retryIntent.setAction(ACTION_RETRY_DOWNLOAD);
                    retryIntent.putExtra("downloadDictName", targetDictName);
                    retryIntent.putExtra("notificationId", notify_id);
                    PendingIntent retryPendingIntent = PendingIntent.getService(this, notify_id, retryIntent, 0);
                    builder.addAction(R.drawable.btn_keyboard_key_dark_active_holo, resources.getString(R.string.download_action_retry), retryPendingIntent);
                    builder.addAction(R.drawable.btn_keyboard_key_dark_active_holo, resources.getString(R.string.download_action_options), contentIntent);
                }

                manager.notify(notify_id, buildNotification(builder, notification_text));

                // A CANCELLED entry is kept so that a later plain start reports the cancel instead
                // of downloading; only a retry replaces it. Other outcomes remove the entry so the
                // next start begins afresh.
                if (!DownloadState.CANCELLED.equals(result)) {
                    downloadStates.remove(targetDictName);
                }
            }
        }
    }

    /**
     * Called on the main thread from onStartCommand. Only a STARTED download is marked, so unknown
     * names and names already cancelled are ignored.
     */
    private void cancelDownload(String dictName) {
        DownloadState currentState = downloadStates.get(dictName);
        if (DownloadState.STARTED.equals(currentState)) {
            downloadStates.put(dictName, DownloadState.CANCELLED);
        }
    }

    /**
     * Tells whether a network connection is available or being established.
     */
    private boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager)
                getSystemService( CONNECTIVITY_SERVICE );
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // A connection that is still being set up counts as online.
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // The retry action sets isRetry, which is what lets a cancelled language download again.
        if (ACTION_START_DOWNLOAD.equals(intent.getAction()) || ACTION_RETRY_DOWNLOAD.equals(intent.getAction())) {
            final String downloadDictName = intent.getStringExtra("downloadDictName");
            downloadDictionary(downloadDictName, ACTION_RETRY_DOWNLOAD.equals(intent.getAction()));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is handled here rather than in onHandleIntent because IntentService queues
        // intents behind the running download, which would see the cancel only after finishing.
        // super still queues this intent, but onHandleIntent ignores its action.
        if (ACTION_CANCEL_DOWNLOAD.equals(intent.getAction())) {
            final String cancelledDictName = intent.getStringExtra("cancelledDictName");
            cancelDownload(cancelledDictName);
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
