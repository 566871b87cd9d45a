package com.fenlerel.inputmethod.latin.personalization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.fenlerel.inputmethod.predictive.NgramDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DictionaryTrainingServiceTest {

    private Application app;
    private final List learned = new ArrayList();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(SentSmsProvider.class, "sms");
        app.registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                learned.add(intent.getIntExtra("NUM_PROCESSED_MESSAGES", -1));
            }
        }, new IntentFilter(DictionaryTrainingService.LEARN_FROM_SMS_COMPLETE_ACTION));
    }

    private void sent(long date, String body) {
        ContentValues values = new ContentValues();
        values.put("date", date);
        values.put("body", body);
        app.getContentResolver().insert(Uri.parse("content://sms/sent"), values);
    }

    /** Runs the request that startTraining sends, as the system would, until it reports. */
    private int train() throws InterruptedException {
        learned.clear();
        DictionaryTrainingService.startTraining(app);
        Robolectric.buildService(DictionaryTrainingService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
        for (int i = 0; i < 200 && learned.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        return (Integer) learned.get(0);
    }

    private String notificationText() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(1);
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private int count(String ngram) {
        int count = NgramDatabase.getInstance(app).getNgramCount(ngram.split(" "));
        NgramDatabase.release();
        return count;
    }

    @Test
    public void learnsNewSentMessagesOnce() throws Exception {
        long start = System.currentTimeMillis();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putLong("pref_last_sms_training", 1000).commit();
        sent(500, "already learned");
        sent(2000, "see you soon");
        sent(3000, "see you later");

        assertEquals(2, train());
        assertEquals("Learned from 2 messages", notificationText());
        assertEquals(2, count("see you"));
        assertEquals(0, count("already learned"));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app)
                .getLong("pref_last_sms_training", 0) >= start);

        assertEquals(0, train());
        assertEquals("No new messages to learn from", notificationText());
        assertEquals(2, count("see you"));
    }
}
