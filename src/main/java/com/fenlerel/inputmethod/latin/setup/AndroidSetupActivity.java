/*
 * Walks the user through four setup steps shown as SetupItemView rows: choosing a language, which
 * also starts its dictionary download, enabling this IME in the system settings, selecting it in
 * the IME picker, and a finish step. refreshSetupState runs on every resume and window focus
 * change. It ticks the completed steps, enables only the first incomplete one and stores the
 * pref_is_setup_complete flag, and onResume leaves for SettingsActivity once that flag holds. From
 * onStart to onStop the activity is bound to LanguageDownloadService, whose Messenger the
 * LanguageSelectItem uses, and download state callbacks redraw the language step.
 */
package com.fenlerel.inputmethod.latin.setup;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import com.fenlerel.inputmethod.latin.InputMethodSettings;
import com.fenlerel.inputmethod.latin.LayoutUtils;
import com.fenlerel.inputmethod.latin.R;
import com.fenlerel.inputmethod.latin.SettingsActivity;
import com.fenlerel.inputmethod.latin.languageSelect.LanguageDownloadService;
import com.fenlerel.inputmethod.latin.languageSelect.LanguageDownloadService.DownloadState;
import com.fenlerel.inputmethod.latin.languageSelect.LanguageSelectItem;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

public class AndroidSetupActivity extends FragmentActivity
        implements LanguageSelectItem.DownloadStateListener, LanguageSelectDialog.LanguageDialogListener {

    private static final String TAG = AndroidSetupActivity.class.getName();
    private LanguageSelectItem languageDownloadClient;
    private SetupItemView languageItem;
    private SetupItemView imeSettingsItem;
    private SetupItemView imePickerItem;
    private SetupItemView finishItem;
    private Button retryButton;
    private Messenger serviceMessenger;

    /**
     * While bound, the connection hands the service's binder to the download client as a Messenger
     * and asks at once for the current state, so the language step is redrawn on each bind; on
     * disconnect the client is given null.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            serviceMessenger = new Messenger(service);
            languageDownloadClient.setServiceMessenger(serviceMessenger);

            // request the service for an update
            languageDownloadClient.requestDownloadState(AndroidSetupActivity.this);
        }

        public void onServiceDisconnected(ComponentName className) {
            serviceMessenger = null;
            languageDownloadClient.setServiceMessenger(null);
        }
    };

    /**
     * Checks whether current IME is enabled.
     *
     * @param context {@link Context} of the ME.
     * @return {@code true} if current IME is enabled, otherwise {@code false}.
     */
    public static boolean isImeEnabled(Context context) {
        boolean ret = false;
        final String packageName = context.getPackageName();
        // Get the list of enabled IMEs.
        final List<InputMethodInfo> enabledImis = InputMethodSettings.getInputMethodManager(context).getEnabledInputMethodList();
        // Only package names are compared, so any enabled IME from this package counts; an empty
        // list leaves the result false.
        if (!enabledImis.isEmpty()) {
            //Get all the input-method engines that have been enabled.
            for (InputMethodInfo inputMethod : enabledImis) {
                // check if current IME is enabled.
                if (packageName.equals(inputMethod.getPackageName())) {
                    ret = true;
                    break;
                }
            }
        }
        return ret;
    }

    private void openSettingsAndFinish() {
        startActivity(new Intent(this, SettingsActivity.class));
        finish();
    }

    /**
     * Built during field initialization, so its WeakHandler binds to the looper of the thread
     * creating the activity; it holds the activity only weakly, so a pending poll does not keep it
     * reachable.
     */
    final SetupCheckHandler setupCheckHandler = new SetupCheckHandler(this);

    private void showImePicker() {
        // show the Selection Settings dialog
        Runnable runnable = new Runnable() {
            public void run() {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showInputMethodPicker();
            }
        };

        // The picker is not opened directly: it is posted 250 ms later through a Handler on the
        // calling thread's looper.
        new Handler().postDelayed(runnable, 250);
    }

    @Override
    public void onLanguageSelected(DialogFragment dialogFragment) {
        // the language was successfully set, perform the download
        languageDownloadClient.setSubtype(InputMethodSettings.getSelectedSubtype(this));
        // The subtype the dialog just stored is read back before the download starts, and the
        // state is requested 1000 ms later so the step shows the new download's status.
        languageDownloadClient.startLanguageDownload();
        languageDownloadClient.requestDownloadStateDelayed(this, 1000);
    }

    @Override
    public void onDownloadStateChanged(LanguageSelectItem client, DownloadState newState) {
        // Redraws only when newState differs from the state the client reports; everything below
        // is then built from client.getDownloadState(), not from newState.
        if (client.getDownloadState() != newState) {
            // Until a language is selected, the step shows its default subtitle and no retry
            // button.
            boolean languageSelected = InputMethodSettings.isLanguageSelected(this);

            // state has changed, update UI
            Log.d(TAG, "onStateUpdate " + languageSelected + " " + newState + " " + client.getDownloadState());

            final Resources res = getResources();
            // With a language chosen, COMPLETED or NO_DOWNLOAD shows the success subtitle with the
            // client's title, and any other state shows the client's status text. STARTED or
            // INSTALLING switches the title to name the downloading subtype. CANCELLED and the
            // three FAIL_ states show the retry button, and every other state hides it.
            if (languageSelected) {
                // show the download state of the selected language
                if (client.getDownloadState() == DownloadState.COMPLETED || client.getDownloadState() == DownloadState.NO_DOWNLOAD) {
                    // download complete, change subtitle to a success message
                    languageItem.setSubtitle(res.getString(R.string.android_setup_step1_subtitle_complete,
                            client.getTitle()));
                } else {
                    // download in progress
                    languageItem.setSubtitle(client.getStatusText());
                }

                // update the title bar to show The language of the currently selected dictionary
                if (client.getDownloadState() == DownloadState.STARTED || client.getDownloadState() == DownloadState.INSTALLING) {
                    languageItem.setTitle(res.getString(R.string.download_downloading_dictionary,
                            InputMethodSettings.getSubtypeDisplayName(languageDownloadClient.getSubtype(), this)));
                } else {
                    languageItem.setTitle(res.getString(R.string.android_setup_step1_title));
                }

                // update visibility of the retry button
                if (EnumSet.of(DownloadState.CANCELLED, DownloadState.FAIL_GENERAL, DownloadState.FAIL_NOT_ENOUGH_SPACE, DownloadState.FAIL_NO_INET).contains(client.getDownloadState()))
                    retryButton.setVisibility(View.VISIBLE);
                else
                    retryButton.setVisibility(View.GONE);
            } else {
                // hide the retry button
                retryButton.setVisibility(View.GONE);
                languageItem.setSubtitle(res.getString(R.string.android_setup_step1_subtitle));
            }

            // Runs in both branches; SetupItemView hides the subtitle while a progress bar is
            // present and shows it again for null.
            languageItem.setProgressBar(client.getProgressBar());
        }
    }

    /**
     * Update the setup pages and detect if setup is complete.
     *
     * @return true if setup is complete, false otherwise.
     */
    public boolean refreshSetupState() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        // Only the finish step ever sets this flag to true; this method can clear it but never
        // sets it.
        boolean setupComplete = settings.getBoolean("pref_is_setup_complete", false);

        // set selected subtype and enable state checkboxes
        languageDownloadClient.setSubtype(InputMethodSettings.getSelectedSubtype(this));
        languageItem.setCompleted(InputMethodSettings.isLanguageSelected(this));
        imeSettingsItem.setCompleted(isImeEnabled(this));
        imePickerItem.setCompleted(InputMethodSettings.isImeSelected(this));
        finishItem.setCompleted(setupComplete);

        Log.d(TAG, "refreshState " + languageItem.isCompleted() + " " + imeSettingsItem.isCompleted() + " " + imePickerItem.isCompleted() + " " + finishItem.isCompleted());

        // set the first incomplete setup step to be clickeable
        boolean allComplete = false;
        // allComplete turns true at the first incomplete step, which becomes the only enabled step
        // and clears setupComplete; every later step and every completed step is disabled. The
        // picker step is the exception: with the stored flag set it stays disabled and does not
        // count as first, so an unpicked IME alone does not undo a finished setup. Example: steps
        // 1 and 2 done, IME not picked, flag true: picker and ticked finish step are disabled and
        // true is returned. With the flag false, the picker is enabled and false is returned.
        for (final SetupItemView item : Arrays.asList(languageItem, imeSettingsItem, imePickerItem, finishItem)) {
            if (!item.isCompleted() && !allComplete) {
                // this is the first incomplete setup step, make it clickeable
                if (item.equals(imePickerItem) && setupComplete) {
                    item.setEnabled(false);
                } else {
                    item.setEnabled(true);
                    allComplete = true;
                    setupComplete = false;
                }
            } else {
                // prevent checked items to get focus, this results in a visual artefact of the selected item
                item.setEnabled(false);
            }
        }

        // Written back so that a flag cleared above stays cleared for later runs.
        settings.edit().putBoolean("pref_is_setup_complete", setupComplete).apply();


        return setupComplete;
    }

    protected void openImeSettings() {
        final Intent intent =
                new Intent(Settings.ACTION_INPUT_METHOD_SETTINGS);
        startActivity(intent);
    }

    void restartSetupFlow() {
        final Intent intent = new Intent();
        intent.setClass(this, AndroidSetupActivity.class);
        // CLEAR_TOP with SINGLE_TOP hands the intent to the existing instance of this activity
        // instead of stacking a new one, bringing it back to the front, where onResume refreshes
        // the steps.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            getActionBar().hide();
        setContentView(R.layout.activity_android_setup);
        LayoutUtils.applyLayout(this);

        // create the language downloader (UI) client
        languageDownloadClient = new LanguageSelectItem(this, InputMethodSettings.getSelectedSubtype(this));
        languageDownloadClient.setDownloadable(true);

        // setup the UI elements
        languageItem = (SetupItemView) findViewById(R.id.setup_item_1);
        languageItem.setOnClickListener(new View.OnClickListener() {
            @Override
            @TargetApi(Build.VERSION_CODES.HONEYCOMB)
            public void onClick(View v) {
                // language dialog
                LanguageSelectDialog dialog = new LanguageSelectDialog();
                dialog.show(getSupportFragmentManager(), "layout");
            }
        });

        imeSettingsItem = (SetupItemView) findViewById(R.id.setup_item_2);
        imeSettingsItem.setOnClickListener(new View.OnClickListener() {
            @Override
            @TargetApi(Build.VERSION_CODES.HONEYCOMB)
            public void onClick(View v) {
                openImeSettings();
                // Polling starts once the system IME settings open. Every 200 ms the handler
                // checks whether this IME is enabled, and once it is, it brings setup back to the
                // front. onResume cancels the polling.
                setupCheckHandler.scheduleCheck();
            }
        });

        imePickerItem = (SetupItemView) findViewById(R.id.setup_item_3);
        imePickerItem.setOnClickListener(new View.OnClickListener() {
            @Override
            @TargetApi(Build.VERSION_CODES.HONEYCOMB)
            public void onClick(View v) {
                showImePicker();
            }
        });

        finishItem = (SetupItemView) findViewById(R.id.setup_item_4);
        finishItem.setOnClickListener(new View.OnClickListener() {
            @Override
            @TargetApi(Build.VERSION_CODES.HONEYCOMB)
            public void onClick(View v) {
                // The activity finishes first, then the flag is stored; on a later launch onResume
                // leaves for SettingsActivity as long as the other steps are still complete.
                AndroidSetupActivity.this.finish();
                PreferenceManager.getDefaultSharedPreferences(AndroidSetupActivity.this).edit().putBoolean("pref_is_setup_complete", true).apply();
            }
        });

        // set the UI elements for the download client
        retryButton = languageItem.getRetryButton();
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @TargetApi(Build.VERSION_CODES.HONEYCOMB)
            public void onClick(View v) {
                // Retry repeats what onLanguageSelected does for the current subtype: start the
                // download again and ask for its state 1000 ms later.
                languageDownloadClient.startLanguageDownload();
                languageDownloadClient.requestDownloadStateDelayed(AndroidSetupActivity.this, 1000);
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();

        // disable the check handler
        setupCheckHandler.cancelCheck();
        // Returning from the settings screen lands here with polling already cancelled above; a
        // complete setup skips straight to SettingsActivity.
        final boolean setupComplete = refreshSetupState();

        if (setupComplete) {
            openSettingsAndFinish();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        bindService(new Intent(this, LanguageDownloadService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        unbindService(serviceConnection);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Refreshes on every focus change, gained or lost, but unlike onResume it never leaves for
        // SettingsActivity, even when the result is true.
        refreshSetupState();
    }

    static final class SetupCheckHandler extends WeakHandler {
        private static final int MSG_SHOW_MAIN_ACTIVITY = 0;
        private static final long SCHEDULE_CHECK = 200;

        public SetupCheckHandler(final AndroidSetupActivity outerInstance) {
            super(outerInstance);
        }

        @Override
        public void handleMessage(Message msg) {
            final AndroidSetupActivity outer = (AndroidSetupActivity) getOuterInstance();
            if (outer == null)
                return;
            switch (msg.what) {
                case MSG_SHOW_MAIN_ACTIVITY:
                    // Not enabled yet, so another check is queued; polling goes on until the IME
                    // is enabled, cancelCheck runs or the activity is collected.
                    if (AndroidSetupActivity.isImeEnabled(outer)) {
                        outer.restartSetupFlow();
                    } else {
                        scheduleCheck();
                    }
                    break;
            }
        }

        /**
         * Each call queues one more delayed message; cancelCheck drops all that are pending.
         */
        public void scheduleCheck() {
            sendMessageDelayed(obtainMessage(MSG_SHOW_MAIN_ACTIVITY), SCHEDULE_CHECK);
        }


        public void cancelCheck() {
            removeMessages(MSG_SHOW_MAIN_ACTIVITY);
        }

    }

}
