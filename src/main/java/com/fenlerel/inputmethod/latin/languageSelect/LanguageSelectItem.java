/*
 * Holds the on-screen state of one keyboard language: its subtype, title, enabled flag, status
 * text and download progress bar. Download state is not computed locally; it is requested from the
 * download service over a Messenger, and the service's reply arrives in DownloadStateHandler. That
 * handler stores the new state, rebuilds the status text, creates, updates or drops the progress
 * bar, then notifies the listener given in the latest request. setServiceMessenger must be called
 * before any state request or cancel.
 */
package com.fenlerel.inputmethod.latin.languageSelect;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.widget.ProgressBar;

import com.fenlerel.inputmethod.compat.InputMethodSubtypeCustom;
import com.fenlerel.inputmethod.latin.InputMethodSettings;
import com.fenlerel.inputmethod.latin.InputMethodSubtypeFactory;
import com.fenlerel.inputmethod.latin.R;
import com.fenlerel.inputmethod.predictive.DictionaryManager;
import com.fenlerel.inputmethod.predictive.LanguageMap;
import com.fenlerel.inputmethod.predictive.PredictionUtils;

import java.util.Locale;

public class LanguageSelectItem {
    static final String TAG = LanguageSelectItem.class.getName();
    private Context context;
    private boolean downloadable;
    private LanguageDownloadService.DownloadState downloadState;
    public DictionaryManager.DictionaryInfo languagePrefs;
    private ProgressBar progressBar;
    private Messenger serviceMessenger;
    private InputMethodSubtypeCustom subtype;
    private String title;
    private boolean enabled;
    private String statusText;
    /**
     * Handler() binds to the Looper of the constructing thread, so items must be created on a
     * thread with a Looper, normally the UI thread, where replies are then handled.
     */
    Messenger replyMessenger = new Messenger(new DownloadStateHandler());
    private DownloadStateListener stateListener;

    public LanguageSelectItem(Context context, InputMethodSubtypeCustom subtype)
    {
        this.context = context;
        setSubtype(subtype);
        // Until the service replies, the state is WATING_SYNC, which gives an empty status text
        // for downloadable items.
        setDownloadState(LanguageDownloadService.DownloadState.WATING_SYNC);
        // Runs after setSubtype because setEnabled rebuilds the subtype from the one already
        // stored.
        setEnabled(InputMethodSettings.isSubtypeEnabled(subtype));
    }

    private void setTitle(String title) {
        this.title = title;
    }

    public void setDownloadable(boolean downloadable) {
        this.downloadable = downloadable;
    }

    public void setServiceMessenger(Messenger serviceMessenger) {
        this.serviceMessenger = serviceMessenger;
    }

    public void requestDownloadState(DownloadStateListener dsr)
    {
        requestDownloadStateDelayed(dsr, 0);
    }

    /**
     * Delay is in milliseconds, but arg1 carries an absolute time in whole seconds. For example,
     * now = 10,500 ms and delay = 2,000 gives (12,500 / 1000) = 12.
     */
    public void requestDownloadStateDelayed(DownloadStateListener dsr, int delay)
    {
        // Only one listener is kept; a later request replaces it, and every reply goes to the
        // latest one.
        stateListener = dsr;

        // Download state request
        Message msg = Message.obtain();
        // The service replies to replyMessenger with DOWNLOAD_STATE_UPDATE, handled in
        // DownloadStateHandler.
        msg.what = LanguageDownloadService.GET_DOWNLOAD_STATE;
        msg.obj = getLocaleId();
        msg.arg1 = (int)((System.currentTimeMillis() + delay) / 1000);
        // Without replyTo the service could not route DOWNLOAD_STATE_UPDATE back to this item.
        msg.replyTo = replyMessenger;
        try
        {
            serviceMessenger.send(msg);
        } catch (RemoteException e) {
            Log.e(TAG, "Failed to send message", e);
        }
    }
    public LanguageDownloadService.DownloadState getDownloadState() {
        return downloadState;
    }

    public Locale getLocale()
    {
        return PredictionUtils.toLocale(getSubtype().getLocale());
    }

    public String getTitle() {
        return title;
    }
    public InputMethodSubtypeCustom getSubtype() {
        return subtype;
    }

    public String getLocaleId()
    {
        // Normalized locale identifier used as the download key
        return LanguageMap.normalizeLocale(getLocale().toString());
    }

    /**
     * Nothing recomputes statusText on its own; the reply handler calls this after every state
     * update, and callers must call it after changing downloadable or enabled.
     */
    public void updateStatusText() {
        Resources res = context.getResources();
        if (downloadable) {
            switch (getDownloadState())
            {
                case COMPLETED:
                case NO_DOWNLOAD:
                case STARTED:
                    statusText = enabled ? res.getString(R.string.language_enabled)
                            : res.getString(R.string.language_disabled);
                    break;
                case INSTALLING:
                    statusText = res.getString(R.string.language_instalation_in_progress);
                    break;
                case CANCELLED:
                    statusText = res.getString(R.string.download_canceled);
                    break;
                case FAIL_NO_INET:
                    statusText = res.getString(R.string.download_no_inet);
                    break;
                case FAIL_NOT_ENOUGH_SPACE:
                    statusText = res.getString(R.string.download_not_enough_space);
                    break;
                case FAIL_GENERAL:
                    statusText = res.getString(R.string.download_failed);
                    break;
                case PENDING:
                case WATING_SYNC:
                    // Pending and not-yet-synced states show no text; pending shows an
                    // indeterminate progress bar instead.
                    statusText = "";
                    break;
            }
        } else {
            // When the item is not downloadable, this text is used whatever the download state is.
            statusText = res.getString(R.string.language_select_to_install);
        }

    }

    public boolean hasSpecialLayout()
    {
        // Either extra value key alone is enough to count as a special layout.
        return getSubtype().containsExtraValueKey("AsciiCapable") || getSubtype().containsExtraValueKey("LayoutsGroup");
    }
    public void startLanguageDownload()
    {
        // Starts the download through a static service call using the context, not through
        // serviceMessenger, so this works before setServiceMessenger.
        LanguageDownloadService.startDownload(getLocaleId(), context);
    }

    public interface DownloadStateListener
    {
        void onDownloadStateChanged(LanguageSelectItem i, LanguageDownloadService.DownloadState s);
    }

    public void cancelDownload() {

        // Download cancel request
        Message msg = Message.obtain();
        // No replyTo is set, so the new state is only seen after a later state request.
        msg.what = LanguageDownloadService.CANCEL_DOWNLOAD;
        msg.obj = getLocaleId();

        try
        {
            serviceMessenger.send(msg);
        } catch (RemoteException e) {
            Log.e(TAG, "Failed to send message", e);
        }
    }

    /**
     * Null unless the last reply was STARTED, PENDING or INSTALLING.
     */
    public ProgressBar getProgressBar() {
        return progressBar;
    }

    public String getStatusText() {
        return statusText;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public void setSubtype(InputMethodSubtypeCustom subtype) {
        this.subtype = subtype;
        // Title is taken only here; setEnabled replaces the subtype without refreshing it.
        setTitle(InputMethodSettings.getSubtypeDisplayName(subtype, context));
    }

    public void setDownloadState(LanguageDownloadService.DownloadState downloadState)
    {
        this.downloadState = downloadState;
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
        // Replaces the stored subtype with a new one built from it with the enabled flag.
        subtype = InputMethodSubtypeFactory.createAdditionalSubtype(subtype,
                enabled);
    }

    @SuppressLint("HandlerLeak")
    final class DownloadStateHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Download state update
                case LanguageDownloadService.DOWNLOAD_STATE_UPDATE:
                    // arg1 is the DownloadState ordinal, so the enum order must match on sender
                    // and receiver.
                    LanguageDownloadService.DownloadState newState = LanguageDownloadService.DownloadState.values()[msg.arg1];

                    // Captured before it is overwritten, so the listener gets the previous state.
                    LanguageDownloadService.DownloadState oldState = getDownloadState();
                    if (getDownloadState()!= newState) {
                        Log.d(TAG, "[" + getLocaleId() + "] DOWNLOAD_STATE_UPDATE: " + downloadState + " -> " + newState);
                    }
                    setDownloadState(newState);
                    updateStatusText();


                    // STARTED gives a determinate bar on a 0 to 100 scale from arg2; arg2 = 40
                    // shows 40 of 100.
                    if (getDownloadState() == LanguageDownloadService.DownloadState.STARTED) {
                        if (progressBar == null) {
                            progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
                            progressBar.setMax(100);
                        }
                        progressBar.setIndeterminate(false);
                        progressBar.setProgress(msg.arg2);
                    } else if (getDownloadState() == LanguageDownloadService.DownloadState.PENDING || getDownloadState() == LanguageDownloadService.DownloadState.INSTALLING) {
                        if (progressBar == null) {
                            progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
                            progressBar.setMax(100);
                        }
                        progressBar.setIndeterminate(true);
                    } else {
                        // All other states drop the bar, so a view showing it must re-read
                        // getProgressBar.
                        progressBar = null;
                    }



                    // Uses the listener from the latest request.
                    stateListener.onDownloadStateChanged(LanguageSelectItem.this, oldState);
                    break;

                default:
                    break;
            }
        }
    }

}
