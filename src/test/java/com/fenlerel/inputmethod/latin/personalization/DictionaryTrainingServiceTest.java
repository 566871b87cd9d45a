package com.fenlerel.inputmethod.latin.personalization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.fenlerel.inputmethod.latin.SettingsActivity;
import com.fenlerel.inputmethod.predictive.NgramDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DictionaryTrainingServiceTest {

    private Application app;
    private ServiceController<DictionaryTrainingService> service;
    /**
     * Holds the processed counts from completion broadcasts; -1 marks a broadcast without the
     * extra.
     */
    private final List learned = new ArrayList();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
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
        // The service is built from the recorded intent and given start id 1, since Robolectric
        // does not run started services itself.
        service = Robolectric.buildService(DictionaryTrainingService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
        return awaitLearned();
    }

    private int awaitLearned() throws InterruptedException {
        // Runs at most 200 rounds of 50 ms looper time and 20 ms real sleep, about four seconds.
        // The first count wins, and an empty list fails with an index error.
        for (int i = 0; i < 200 && learned.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        return (Integer) learned.get(0);
    }

    private Notification notification() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Each run posts its notification under id 1, so this reads the latest one.
        return shadowOf(manager).getNotification(1);
    }

    private String notificationText() {
        return notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private int count(String ngram) {
        // The n-gram is split on spaces into words, and the shared instance is released after
        // every read.
        int count = NgramDatabase.getInstance(app).getNgramCount(ngram.split(" "));
        NgramDatabase.release();
        return count;
    }

    @Test
    public void learnsNewSentMessagesOnce() throws Exception {
        Robolectric.setupContentProvider(SentSmsProvider.class, "sms");
        long start = System.currentTimeMillis();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putLong("pref_last_sms_training", 1000).commit();
        sent(500, "already learned");
        sent(2000, "see you soon");
        sent(3000, "see you later");

        assertEquals(2, train());
        assertEquals("Learned from 2 messages", notificationText());
        // A tap opens the settings, and no other app can change where it goes.
        PendingIntent tap = notification().contentIntent;
        assertTrue(shadowOf(tap).isImmutable());
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(tap).getSavedIntent().getComponent().getClassName());
        // Both new messages start with "see you", giving a count of 2.
        assertEquals(2, count("see you"));
        assertEquals(0, count("already learned"));
        // The stored time moves to at least the run's start, past every message date, so the next
        // run finds nothing new.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app)
                .getLong("pref_last_sms_training", 0) >= start);

        assertEquals(0, train());
        assertEquals("No new messages to learn from", notificationText());
        assertEquals(2, count("see you"));
    }

    @Test
    public void withoutAnSmsProviderThereIsNothingToLearn() throws Exception {
        // With no provider set up there are no messages to read, and the run still finishes and
        // reports 0.
        assertEquals(0, train());
        assertEquals("No new messages to learn from", notificationText());
    }

    @Test
    public void aStatusRequestDuringARunIsAnsweredAndTheRunStopsTheService() throws Exception {
        Robolectric.setupContentProvider(SentSmsProvider.class, "sms");
        // Sixty messages dated 1 to 60 give the run enough work to still be busy at its first
        // checkpoint.
        for (int i = 1; i <= 60; i++) {
            sent(i, "see you soon and then we talk again");
        }
        final List totals = new ArrayList();
        app.registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                totals.add(intent.getIntExtra("TOTAL_MESSAGES", -1));
            }
        }, new IntentFilter(DictionaryTrainingService.LEARN_FROM_SMS_STATUS_ACTION));
        DictionaryTrainingService.startTraining(app);
        service = Robolectric.buildService(DictionaryTrainingService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
        // The first checkpoint, after ten messages, shows the run is busy.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(app);
        // Waits up to 1000 rounds of 5 ms for the stored training time to leave 0.
        for (int i = 0; i < 1000 && settings.getLong("pref_last_sms_training", 0) == 0; i++) {
            Thread.sleep(5);
        }
        DictionaryTrainingService.requestStatusUpdate(app);
        // The status request is delivered with start id 2 while the run from start id 1 is still
        // going.
        service.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);

        assertEquals(60, awaitLearned());
        // Exactly one status broadcast arrives, naming all 60 messages.
        assertEquals(List.of(60), totals);
        // The run stops the service with the latest start id, 2, not the one that started it.
        assertEquals(2, shadowOf(service.get()).getStopSelfResultId());
    }
}
