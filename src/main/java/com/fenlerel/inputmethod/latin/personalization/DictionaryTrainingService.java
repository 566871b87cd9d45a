package com.fenlerel.inputmethod.latin.personalization;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.fenlerel.inputmethod.latin.R;
import com.fenlerel.inputmethod.latin.SettingsActivity;
import com.fenlerel.inputmethod.predictive.NgramDatabase;
import com.fenlerel.inputmethod.predictive.SnpPredictor;
import com.fenlerel.inputmethod.predictive.context.Language;
import com.fenlerel.inputmethod.predictive.context.TextContext;
import com.fenlerel.inputmethod.predictive.context.Token;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Background {@link Service} for training the dictionary from a local database of sent sms messages
 */
public class DictionaryTrainingService extends Service
{
  // training type
  private static final int TRAIN_FROM_SMS = 1;

  /**
   * Action strings are prefixed with this class's package name; senders and receivers must use the
   * full prefixed value.
   */
  public static final String LEARN_START_ACTION =
      DictionaryTrainingService.class.getPackage().getName() + ".ACTION_LEARN_START";
  /**
   * Broadcast once a training run ends, with NUM_PROCESSED_MESSAGES set to the number of messages
   * learned in that run.
   */
  public static final String LEARN_FROM_SMS_COMPLETE_ACTION =
      DictionaryTrainingService.class.getPackage().getName() + ".ACTION_LEARN_FROM_SMS_COMPLETE";

  /**
   * Used both as the request action sent to the service and as the action of the reply broadcast,
   * which carries NUM_PROCESSED_MESSAGES and TOTAL_MESSAGES.
   */
  public static final String LEARN_FROM_SMS_STATUS_ACTION =
      DictionaryTrainingService.class.getPackage().getName() + ".ACTION_LEARN_FROM_SMS_STATUS";

  // content URI of the sent messages table
  private static final Uri SMS_SENT_URI = Uri.parse("content://sms/sent");

  /**
   * Start id of the newest request taken while a run is queued or busy; the handler stops the
   * service with it once training is done.
   */
  private int lastStartId;

  private TrainingHandler trainingHandler;

  /**
   * Written on the training thread and read in onStartCommand; totalCount stays above zero only
   * while a run that found messages is in progress.
   */
  private volatile int processedCount = 0;
  private volatile int totalCount = 0;

  /**
   * Convenience function for starting the training.
   */
  public static void startTraining(Context context)
  {
    Intent serviceIntent = new Intent(context, DictionaryTrainingService.class);
    serviceIntent.setAction(DictionaryTrainingService.LEARN_START_ACTION);
    // onStartCommand only checks that this value is non-negative; the handler always performs SMS
    // training.
    serviceIntent.putExtra("TRAIN_TYPE", TRAIN_FROM_SMS);
    context.startService(serviceIntent);
  }

  /**
   * Request update on a training status
   */
  public static void requestStatusUpdate(Context context)
  {
    Intent serviceIntent = new Intent(context, DictionaryTrainingService.class);
    // If no run is in progress or queued, onStartCommand stops the service for this request
    // instead of replying.
    serviceIntent.setAction(DictionaryTrainingService.LEARN_FROM_SMS_STATUS_ACTION);
    context.startService(serviceIntent);
  }

  @Override
  public IBinder onBind(Intent intent)
  {
    return null;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    Log.d("DictionaryTrainingService", "onCreate");

    // Training runs on this background-priority thread, off the main thread.
    HandlerThread thread = new HandlerThread("DictionaryTrainingService",
        Process.THREAD_PRIORITY_BACKGROUND);
    thread.start();

    try
    {
      trainingHandler = new TrainingHandler(this, thread.getLooper());
    }
    catch (IOException e)
    {
      Log.e("DictionaryTrainingService", "Failed to create DownloadHandler ", e);
      stopSelfResult(lastStartId);
    }
  }

  @Override
  public void onDestroy()
  {
    super.onDestroy();
    Log.d("DictionaryTrainingService", "onDestroy");

    // Quitting the looper ends the training thread; messages still queued are dropped.
    trainingHandler.getLooper().quit();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // A new run starts only when none is busy; a start request during a run gets the status reply
    // below instead.
    if (LEARN_START_ACTION.equals(intent.getAction()) && totalCount <= 0)
    {
      // stopSelfResult stops the service only for the most recent start id, so the handler uses
      // this value at the end of the run.
      lastStartId = startId;

      // there is no one performing a training cycle, start a new one
      int type = intent.getIntExtra("TRAIN_TYPE", -1);

      // execute this on the training thread
      if (type >= 0)
      {
        // A missing TRAIN_TYPE reads as -1 and goes to the else branch, which stops the service
        // without training.
        Message msg = trainingHandler.obtainMessage(TRAIN_FROM_SMS);
        trainingHandler.sendMessage(msg);
      }
      else
      {
        // stop here
        stopSelfResult(lastStartId);
      }
    }
    else if (totalCount > 0)
    {
      // there is already one performing a training cycle. client wants to know the status, send the status
      // to the requestor. The run's final stop takes this newer id.
      lastStartId = startId;
      Intent statusIntent = new Intent(LEARN_FROM_SMS_STATUS_ACTION);
      // Progress so far against the number of messages selected for the current run.
      statusIntent.putExtra("NUM_PROCESSED_MESSAGES", processedCount);
      statusIntent.putExtra("TOTAL_MESSAGES", totalCount);
      sendBroadcast(statusIntent);
    }
    else if (trainingHandler.hasMessages(TRAIN_FROM_SMS))
    {
      // a run is queued but has not counted its messages yet; it stops the service when done
      lastStartId = startId;
    }
    else
    {
      // stop here
      stopSelfResult(startId);
    }

    // don't restart this service after being killed
    return START_NOT_STICKY;
  }

  /**
   * Handler for processing training requests
   */
  private static final class TrainingHandler extends Handler
  {
    /**
     * The handler holds the service only weakly, so queued messages do not keep it reachable.
     */
    private final WeakReference mService;

    TrainingHandler(DictionaryTrainingService service, Looper looper) throws IOException
    {
      super(looper);
      this.mService = new WeakReference(service);
    }

    /**
     * Incrementally learn new words from the input text
     */
    private void learnFromText(String text, NgramDatabase ngramDb)
    {
      // the tokens read so far form the context; each time a word is reached, the engine learns from it
      List<Token> wordList = Token.tokenize(text, Language.UNKNOWN);
      List<Token> words = new ArrayList(wordList.size());
      TextContext context = new TextContext("", Language.UNKNOWN);
      // Each word token triggers learning with everything read so far as context. For "see you
      // soon", learning runs after "see", after "see you" and after "see you soon". Non-word
      // tokens between them are added to the context but trigger nothing.
      for (Token word : wordList)
      {
        if (word.isWord())
        {
          words.add(word);
          context.setWords(words);
          SnpPredictor.learnPrefixes(context, 3, ngramDb);
        }
        else
        {
          words.add(word);
        }
      }
    }

    /**
     * Incremental training from sms.
     */
    protected void incrementalTrainingFromSms()
    {
      final DictionaryTrainingService service = (DictionaryTrainingService) mService.get();

      // retrieve the timestamp of the last processed message
      SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(service);
      // Defaults to 0 on the first run, so every sent message is selected.
      long lastTimestamp = settings.getLong("pref_last_sms_training", 0);
      // Reset before the query, so a status reply during this run counts from zero.
      service.processedCount = 0;

      //내부 DB(sent sms table)에서 이후에 담아 가지 못한 새로은 sms들을 읽어 들인다.
      final ContentResolver resolver = service.getContentResolver();
      final String SMS_DATE = "date";
      final String SMS_BODY = "body";
      // Selects only messages strictly newer than the saved timestamp. Ascending order means each
      // checkpoint below stores the newest date processed so far.
      final String where = String.format(" %s > ?", SMS_DATE);
      final String[] restriction = {"" + lastTimestamp};
      final String sort = SMS_DATE + " asc";
      final Cursor cursor = resolver.query(SMS_SENT_URI, new String[]{SMS_DATE, SMS_BODY}, where, restriction, sort);
      // Without an SMS provider there is nothing to learn.
      if (cursor == null)
      {
        return;
      }

      try
      {
        // A positive count marks the run busy for onStartCommand.
        service.totalCount = cursor.getCount();
        if (service.totalCount > 0)
        {
          NgramDatabase ngramDb = NgramDatabase.getInstance(service);

          // timestamp saved once the training has finished
          long newTimestamp = (new Date()).getTime();

          // newTimestamp was taken before this loop; the loop's checkpoints store individual
          // message dates, and newTimestamp replaces them afterwards.
          while (cursor.moveToNext())
          {
            long smsTime = cursor.getLong(cursor.getColumnIndex(SMS_DATE));
            String body = cursor.getString(cursor.getColumnIndex(SMS_BODY));
            learnFromText(body, ngramDb);

            service.processedCount++;

            // Checkpoint every 10 messages. If a run stops after 25 messages, the stored date is
            // that of message 20, so the next run learns messages 21 to 25 again.
            if (service.processedCount % 10 == 0)
            {
              // save timestamp
              settings.edit().putLong("pref_last_sms_training", smsTime).apply();
            }
          }

          // totalCount is cleared before the final save, so a new start request can begin another
          // run.
          service.totalCount = 0;
          settings.edit().putLong("pref_last_sms_training", newTimestamp).apply();
          // Released only in this branch because getInstance is only called here.
          NgramDatabase.release();
        }
      }
      finally
      {
        // Closing in finally releases the cursor even if learning throws.
        if (!cursor.isClosed())
        {
          cursor.close();
        }
      }
    }

    @Override
    @SuppressLint("NewApi")
    public void handleMessage(Message msg)
    {
      // handle the training request messages

      final DictionaryTrainingService service = (DictionaryTrainingService) mService.get();

      // Only TRAIN_FROM_SMS is handled; other message codes are ignored.
      switch (msg.what)
      {
        case TRAIN_FROM_SMS:
        {
          // perform training. This may take a while.
          incrementalTrainingFromSms();

          Resources res = service.getResources();

          NotificationManager notificationManager =
              (NotificationManager) service.getSystemService(NOTIFICATION_SERVICE);

          // build notification
          NotificationCompat.Builder builder = new NotificationCompat.Builder(service);
          String contentText;
          // processedCount stays zero when the query found no newer messages.
          if (service.processedCount > 0)
          {
            // one or more messages processed
            contentText = res.getString(R.string.notification_num_processed_messages, service.processedCount);
          }
          else
          {
            // nothing new processed
            contentText = res.getString(R.string.notification_no_new_messages);
          }
          // Opens the settings; immutable, so no other app can fill in its target.
          PendingIntent contentIntent = PendingIntent.getActivity(service, 0, new Intent(service, SettingsActivity.class),
              PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
          builder.setContentTitle(res.getString(R.string.menu_learn_from_sms)).setContentText(contentText)
              .setAutoCancel(true).setContentIntent(contentIntent).setSmallIcon(R.drawable.ic_launcher);
          Notification notification = builder.build();
          // Auto-cancel removes the notification when it is tapped. The fixed id 1 below makes
          // each run replace the previous notification.
          notification.flags |= Notification.FLAG_AUTO_CANCEL;

          // show notification
          notificationManager.notify(1, notification);

          // notify the clients
          Intent completeIntent = new Intent(LEARN_FROM_SMS_COMPLETE_ACTION);
          // totalCount has already been reset at this point; only the processed count is reported.
          completeIntent.putExtra("NUM_PROCESSED_MESSAGES", service.processedCount);
          service.sendBroadcast(completeIntent);

          // we've finished with the current message, stop this service if we don't have any waiting ones
          service.stopSelfResult(service.lastStartId);
        }
        break;
      }
    }
  }
}
