/*
 * Handles the platform broadcast sent when the user picks an entry from a suggestion span. For
 * that action it logs the "before" and "after" extras, and only when debug logging is on; any
 * other action is ignored.
 */
package com.fenlerel.inputmethod.latin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Receives suggestion span picked notifications.
 */
public final class SuggestionSpanPickedNotificationReceiver extends BroadcastReceiver {
    private static final boolean debugEnabled = DebugLog.DEBUG;
    private static final String TAG =
        SuggestionSpanPickedNotificationReceiver.class.getSimpleName();

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        // Comparing from the constant side copes with a null action.
        if ("android.text.style.SUGGESTION_PICKED".equals(action)) {
            if (debugEnabled) {
                // Currently just output a log.
                final String before = intent.getStringExtra("before");
                final String after = intent.getStringExtra("after");
                Log.d(TAG, "Received notification picked: " + before + "," + after);
            }
        }
    }
}
