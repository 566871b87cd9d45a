/*
 * Checks that the manifest declares a receiver for picked suggestions, and that delivering one
 * adds no log entry under its tag.
 */
package com.fenlerel.inputmethod.latin;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SuggestionSpanPickedNotificationReceiverTest {

    @Test
    public void manifestReceiverTakesPickedSuggestions() {
        Application app = RuntimeEnvironment.getApplication();
        Intent picked = new Intent("android.text.style.SUGGESTION_PICKED")
                .putExtra("before", "teh").putExtra("after", "the");
        // Fails before sending if no receiver matches the action, so the empty log below cannot
        // come from an undelivered broadcast.
        assertTrue(shadowOf(app).hasReceiverForIntent(picked));
        app.sendBroadcast(picked);
        // Broadcasts are delivered on the main looper, so it is idled before the log is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Only debug builds log the pick.
        assertTrue(ShadowLog.getLogsForTag("SuggestionSpanPickedNotificationReceiver").isEmpty());
    }
}
