/*
 * Backs up the user's n-gram database to a remote server and merges the server's copy back in,
 * running as a started service. Static helpers send start intents, and onStartCommand turns them
 * into messages for a handler on one background thread, so syncs and migrations run one after
 * another. A sync downloads the stored encrypted copy, decrypts it and merges it into the local
 * database, then zips, encrypts and uploads the result. The upload uses a name built from the
 * email and a hash of the password. Progress is kept in syncStep and broadcast as
 * ACTION_SYNC_STATUS at each stage, and a status request is answered with the current step.
 */
package com.fenlerel.inputmethod.predictive;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.security.MessageDigest;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;

public class UserDataBackupService extends Service
{
  /**
   * Prefixed with the package name. onStartCommand compares incoming actions with these exact
   * strings, and ACTION_SYNC_STATUS also tags the outgoing progress broadcasts.
   */
  public static final String ACTION_SYNC_START =
      UserDataBackupService.class.getPackage().getName() + ".ACTION_SYNC_START";
  public static final String ACTION_SYNC_STATUS =
      UserDataBackupService.class.getPackage().getName() + ".ACTION_SYNC_STATUS";
  public static final String ACTION_MIGRATE_DB =
      UserDataBackupService.class.getPackage().getName() + ".ACTION_MIGRATE_DB";

  /**
   * Handles messages on the looper passed in from onCreate, so a queued sync or migration waits
   * until the one before it has finished. Message what 1 is a full sync and what 2 is a database
   * merge.
   */
  private static final class SyncHandler extends Handler
  {

    /**
     * Holds the service weakly; each method casts the result of get() back to the service.
     */
    private final WeakReference mService;
    /**
     * Outcome of the current sync: -1 at the start, 0 once a download with a known length begins
     * or an upload has read its response, 1 on failure, and 2 when the server gave nothing to
     * download. A value of 2 skips the restore and goes straight to the backup.
     */
    private int syncResult;

    SyncHandler( UserDataBackupService service, Looper looper )
    {
      super( looper );
      mService = new WeakReference( service );
    }

    /**
     * Zips the local database and releases the database instance, then encrypts the zip with key
     * into a temporary .dat file in the cache directory. Returns that file's absolute path, or ""
     * when no zip was made or encryption threw. Whenever a zip exists it is deleted, and a partly
     * written encrypted file is deleted on failure.
     */
    private String encryptDatabase( String key )
    {
      UserDataBackupService service = ( UserDataBackupService ) mService.get();
      service.setSyncStep( 5 );
      File zipDb =
          NgramDatabase.getInstance( service ).backupToZip( service, "backup_user_db" );

      // Released whether or not the zip was made.
      NgramDatabase.release();

      String encryptedFileName = "";

      if ( zipDb != null )
      {
        File cacheDir = service.getCacheDir();
        File encryptedFile = null;
        try
        {
          encryptedFile = File.createTempFile( "backup_user_db_encrypted", ".dat", cacheDir );
          service.setSyncStep( 6 );
          DictionaryManager.encryptFile( zipDb.getAbsolutePath(),
              encryptedFile.getAbsolutePath(), key );
          zipDb.delete();
          encryptedFileName = encryptedFile.getAbsolutePath();
        }
        catch ( Exception e )
        {
          zipDb.delete();
          if ( encryptedFile != null )
          {
            encryptedFile.delete();
          }
          encryptedFileName = "";
        }
      }

      return encryptedFileName;
    }

    /**
     * Clears and recreates cache/sync_working, then fetches the named server file into
     * encrypted_download.dat there. Returns that file, or null when the folder can't be made, the
     * server reports no length, or an error is thrown. syncResult separates an empty server copy
     * (2) from other failures.
     */
    private File downloadDatabase( String name )
    {
      final int TIME_OUT = 25 * 1000; // In milliseconds .
      final int DOWNLOAD_BUFFER_SIZE = 10 * 1024;
      final String DOWNLOAD_FILE_NAME = "encrypted_download.dat";
      final String DOWNLOAD_URL = syncServer( ( Context ) mService.get() )
          + "/userdb/download_user_db.php?filename=";

      ReadableByteChannel wrappedChannel = null;
      FileOutputStream fos = null;
      FileChannel fileChannel = null;

      final String downloadWorkingFolder = "sync_working";
      File workingDatabase = null;

      final UserDataBackupService service = ( UserDataBackupService ) mService.get();
      File workingDir = new File( service.getCacheDir(), downloadWorkingFolder );
      if ( workingDir.exists() )
      {
        if ( workingDir.isDirectory() )
        {
          // Only entries directly inside the folder are deleted. The workingDir.delete() below
          // succeeds only if the folder is empty by then.
          String[] children = workingDir.list();
          // Delete all files in the folder.
          for ( int i = 0; i < children.length; i++ )
          {
            new File( workingDir, children[i] ).delete();
          }
        }
        // The dir itself to be deleted now.
        workingDir.delete();
      }

      // mkdirs returns false if the folder still exists or can't be made; the method then returns
      // null and leaves syncResult unchanged.
      if ( workingDir.mkdirs() )
      {
        workingDatabase = null;
        try
        {
          // The backup name goes in as a query parameter, URL-encoded as ISO-8859-1. For a name
          // from buildBackupFileName, only the base64 '=' padding changes, becoming %3D.
          final URL url = new URL( DOWNLOAD_URL
              + URLEncoder.encode( name, HTTP.ISO_8859_1 ) );
          final URLConnection ucon = url.openConnection();
          ucon.setConnectTimeout( TIME_OUT );
          ucon.setReadTimeout( TIME_OUT );
          ucon.connect();

          int totalTransfered = 0;
          int contentLength = ucon.getContentLength();
          // getContentLength gives -1 when the server sends no length and 0 for an empty body;
          // both count as no server copy (2).
          if ( contentLength > 0 )
          {
            syncResult = 0;

            wrappedChannel = Channels.newChannel( ucon.getInputStream() );

            // Read bytes to the FileOutputStream.
            workingDatabase = new File( workingDir, DOWNLOAD_FILE_NAME );
            fos = new FileOutputStream( workingDatabase );
            fileChannel = fos.getChannel();

            long chunkSize = DOWNLOAD_BUFFER_SIZE;
            int transfered = 1;
            // Each transferFrom writes at most 10240 bytes at offset totalTransfered, so a
            // 25000-byte file takes 10240, then 10240, then 4520. The loop also ends when a call
            // moves no bytes, so a body that is cut short still returns the file with the bytes it
            // received.
            while ( totalTransfered < contentLength && transfered > 0 )
            {
              transfered = ( int ) fileChannel.transferFrom(
                  wrappedChannel, totalTransfered, chunkSize );
              if ( transfered > 0 )
              {
                totalTransfered += transfered;
              }
            }
            // Check if files downloaded succesfully.
            if ( totalTransfered <= 0 )
            {
              // A length was given but nothing arrived. This is treated as no server copy, yet the
              // empty file is still returned.
              syncResult = 2;
            }
          }
          else
          {
            syncResult = 2;
            workingDatabase = null;
          }
        }
        catch ( EOFException eoe )
        {
          syncResult = 2;
          workingDatabase = null;
        }
        catch ( FileNotFoundException fnfe )
        {
          syncResult = 2;
          workingDatabase = null;
        }
        catch ( Exception e )
        {
          // Other errors, such as a timeout after 25 seconds or a malformed sync server setting,
          // leave syncResult as it was. The null return then makes the caller fail the sync.
          Log.e( "UDBM", "Sync download failed", e );
          workingDatabase = null;
        }
        finally
        {
          if ( wrappedChannel != null )
          {
            try
            {
              wrappedChannel.close();
            }
            catch ( IOException ex )
            {
              ex.printStackTrace();
            }
          }

          // Closing fos also closes fileChannel, which was obtained from it.
          if ( fos != null )
          {
            try
            {
              fos.close();
            }
            catch ( IOException ex )
            {
              ex.printStackTrace();
            }
          }
        }
      }
      return workingDatabase;
    }

    /**
     * Returns false when the download does not decrypt; nothing is merged then.
     */
    private boolean decryptAndRestore( File encryptedFile, String key )
    {
      UserDataBackupService service = ( UserDataBackupService ) mService.get();
      File parent = encryptedFile.getParentFile();
      File decryptedDatabase = new File( parent, "decrypted_download.zip" );
      // Decrypt the file
      service.setSyncStep( 2 );
      try
      {
        DictionaryManager.decryptFile( encryptedFile.getAbsolutePath(),
            decryptedDatabase.getAbsolutePath(), key );
      }
      catch ( Exception e )
      {
        Log.e( "UDBM", "Error while decrypting", e );
        return false;
      }
      // The encrypted copy is deleted only after decryption succeeds; on failure it is left for
      // handleMessage to delete.
      encryptedFile.delete();

      // We have decrypted the zip file, merge the db's.
      service.setSyncStep( 3 );
      // The decrypted zip is opened as a second database with the flag true (the migration path
      // passes false). It is merged into the local database, and then its database files and the
      // zip are removed.
      final NgramDatabase downloadedDb =
          new NgramDatabase( decryptedDatabase, true );
      final NgramDatabase keyboardDb =
          NgramDatabase.getInstance( service );
      service.setSyncStep( 4 );
      keyboardDb.mergeDatabases( downloadedDb, 3 );
      downloadedDb.deleteDatabaseFiles( null );
      decryptedDatabase.delete();
      return true;
    }

    /**
     * Posts the encrypted file at fileName as a multipart part called "filename", using name as
     * the file name, to the upload script on the sync server. Returns 0 once the response body has
     * been read to the end, whatever its status, or 1 on a protocol or I/O error. The local file
     * is deleted in both cases.
     */
    private int uploadDatabase( String name, String fileName )
    {
      MultipartEntity mpEntity = null;
      BufferedReader reader = null;
      HttpResponse response = null;
      File file = null;
      HttpClient httpClient = null;
      int result;

      try
      {
        mpEntity = new MultipartEntity( HttpMultipartMode.BROWSER_COMPATIBLE );

        String contentType = "application/octect-stream";
        file = new File( fileName );
        FileBody uploadFileBody =
            new FileBody( file, name, contentType, null );
        mpEntity.addPart( "filename", uploadFileBody );

        httpClient = new DefaultHttpClient();
        HttpPost httppost =
            new HttpPost( syncServer( ( Context ) mService.get() ) + "/userdb/upload_user_db.php" );
        httppost.setEntity( mpEntity );

        response = httpClient.execute( httppost );
        reader =
            new BufferedReader( new InputStreamReader( response.getEntity().getContent() ) );
        StringBuffer sb = new StringBuffer( "" );
        String line = "";
        String NL = System.getProperty( "line.separator" );
        while ( ( line = reader.readLine() ) != null )
        {
          sb.append( line + NL );
        }

        reader.close();
        result = 0;

      }
      catch ( ClientProtocolException e )
      {
        Log.e( "UDBM", "ClientProtocolException: ", e );
        result = 1;

      }
      catch ( IOException e )
      {
        Log.e( "UDBM", "IOException: ", e );
        result = 1;
      }
      finally
      {
        // Also closes a response left open by an error.
        if ( httpClient != null )
        {
          httpClient.getConnectionManager().shutdown();
        }
      }

      if ( file != null )
      {
        if ( file.exists() )
        {
          // Remove the encrypted upload file.
          file.delete();
        }
      }
      return result;
    }

    @SuppressLint( "NewApi" )
    @Override
    public void handleMessage( Message msg )
    {
      final UserDataBackupService service = ( UserDataBackupService ) mService.get();
      if ( msg.what == 1 )
      {
        // Reset so that a value left by an earlier sync can't read as 2 and skip the restore.
        syncResult = -1;
        SyncRequest sr = ( SyncRequest ) msg.obj;

        // Download the database to service.getCacheDir()/sync_working
        // folder.
        File tempDownload = downloadDatabase( sr.fileName );
        // A value of 2 means the server had no usable copy, so nothing is merged and the local
        // database is uploaded as it is.
        if ( syncResult != 2 )
        {
          // Stops the service, as a finished sync does, and returns without reaching step 8.
          if ( tempDownload == null )
          {
            syncResult = 1;
            // stopSelfResult stops the service only while lastStartId is still the newest start
            // id; a later start keeps it running.
            service.stopSelfResult( service.lastStartId );
            service.setSyncStep( 9 );
            return;
          }

          // A server copy that does not decrypt fails the sync, so the upload cannot replace it
          // unmerged.
          if ( !decryptAndRestore( tempDownload, sr.userPass ) )
          {
            tempDownload.delete();
            syncResult = 1;
            service.stopSelfResult( service.lastStartId );
            service.setSyncStep( 9 );
            return;
          }
          tempDownload.delete();
        }

        // Now backup the user db.
        String data = encryptDatabase( sr.userPass );
        // An empty path means no zip was made or encryption failed, so nothing is uploaded.
        if ( TextUtils.isEmpty( data ) )
        {
          syncResult = 1;
        }
        else
        {
          service.setSyncStep( 7 );
          // Upload user db.
          syncResult = uploadDatabase( sr.fileName, data );
        }

        service.stopSelfResult( service.lastStartId );

        // Step 8 is sent after both branches above, including the one that set syncResult to 1;
        // syncResult itself is never broadcast.
        service.setSyncStep( 8 );
      }
      else if ( msg.what == 2 )
      {
        // Merges the database file named in the intent into the local database, then deletes the
        // source's database files. This path sends no step and does not stop the service.
        final String dbFileName = ( String ) msg.obj;
        final NgramDatabase downloadedDb =
            new NgramDatabase( new File( dbFileName ), false );
        final NgramDatabase keyboardDb =
            NgramDatabase.getInstance( service );
        keyboardDb.mergeDatabases( downloadedDb, 3 );
        downloadedDb.deleteDatabaseFiles( null );
      }
    }
  }

  /**
   * Carries the backup name and password from onStartCommand to the handler thread in msg.obj.
   */
  private static final class SyncRequest
  {

    public final String fileName;
    public final String userPass;

    public SyncRequest( String fileName, String userPass )
    {
      this.fileName = fileName;
      this.userPass = userPass;
    }
  }

  /**
   * Setting that names the sync server, e.g. "https://sync.example".
   */
  public static final String PREF_SYNC_SERVER = "pref_sync_server";

  /**
   * Reads the server base address from the default shared preferences, using the built-in default
   * when PREF_SYNC_SERVER is unset. The download and upload paths are appended to it.
   */
  private static String syncServer( Context context )
  {
    return PreferenceManager.getDefaultSharedPreferences( context )
        .getString( PREF_SYNC_SERVER, "https://sync.example" );
  }

  /**
   * The service answers through the last branch of onStartCommand with a status broadcast, and
   * stops again if it is idle.
   */
  public static void requestStatus( Context context )
  {
    final Intent statusIntent = new Intent( context, UserDataBackupService.class );
    statusIntent.setAction( UserDataBackupService.ACTION_SYNC_STATUS );
    context.startService( statusIntent );
  }

  /**
   * The password is used twice: hashed inside the server file name, and in plain form as the key
   * that encrypts and decrypts the backup.
   */
  public static void startSync( Context context, String email, String password )
  {
    Log.d( "UDBM", "syncData" );

    final Intent syncIntent = new Intent( context, UserDataBackupService.class );
    syncIntent.setAction( UserDataBackupService.ACTION_SYNC_START );
    syncIntent.putExtra( "SYNC_SERVER_FILE_NAME",
        buildBackupFileName( email, password ) );
    syncIntent.putExtra( "SYNC_SERVER_USER_PASS", password );
    context.startService( syncIntent );
  }

  /**
   * Broadcasts first, then stores. It is called on the handler thread during a sync and on the
   * main thread in onStartCommand.
   */
  private void setSyncStep( int step )
  {
    final Intent intent = new Intent( UserDataBackupService.ACTION_SYNC_STATUS );
    intent.putExtra( "SYNC_STEP", step );
    sendBroadcast( intent );

    syncStep = step;
  }

  /**
   * Queued as what 2 whatever the current sync step, so it runs after any sync already on the
   * handler.
   */
  public static void startMigrateDb( Context context, String dbFileName )
  {
    final Intent migrateIntent = new Intent( context, UserDataBackupService.class );
    migrateIntent.setAction( UserDataBackupService.ACTION_MIGRATE_DB );
    migrateIntent.putExtra( "MIGRATE_DB_FILE", dbFileName );
    context.startService( migrateIntent );
  }

  private int getSyncStep()
  {
    return syncStep;
  }

  /**
   * syncStep is set only by setSyncStep and onCreate; after step 8 or 9 the sync stops the
   * service, so the next start meets a new service at step 0, or, when a later request kept the
   * service alive, a step of 8 or 9 that also takes a new start.
   */
  private int lastStartId;
  /**
   * Read by onStartCommand on the main thread and written from the handler thread through
   * setSyncStep.
   */
  private int syncStep = 0; // 0 idle, 1 downloading, 2 decrypting, 3 prepare
                           // merge, 4 merging, 5 backup, 6 encrypting, 7 upload, 8 success, 9
                           // failure
  private SyncHandler syncHandler;

  /**
   * Joins URL-safe base64 of the UTF-8 email, a dot, and URL-safe base64 of the password's SHA-256
   * hash; NO_WRAP keeps both parts free of line breaks. The hash is 32 bytes, so on success the
   * part after the dot is 44 characters ending in one '='. Any exception gives "".
   */
  private static String buildBackupFileName( String email, String userPass )
  {
    String fileName = "";
    try
    {
      StringBuilder sbuilder =
          new StringBuilder( Base64.encodeToString( email.getBytes( "UTF-8" ),
              Base64.URL_SAFE | Base64.NO_WRAP ) );
      MessageDigest md = MessageDigest.getInstance( "SHA-256" );
      md.reset();
      byte[] encoded = md.digest( userPass.getBytes( "UTF-8" ) );
      sbuilder.append( "." );
      sbuilder.append( Base64.encodeToString( encoded,
          Base64.URL_SAFE | Base64.NO_WRAP ) );
      fileName = sbuilder.toString();
    }
    catch ( Exception e )
    {
      Log.e( "UDBM", "Failed to create backup file name", e );
    }
    return fileName;
  }

  /**
   * Only logs; it releases nothing.
   */
  @Override
  protected void finalize()
  {
    Log.d( "UDBM", "UserDataBackupService::finalize" );
  }

  /**
   * Returning null rejects every bind request; the service is used only through start intents.
   */
  @Override
  public IBinder onBind( Intent intent )
  {
    // Do not support binding.
    return null;
  }

  /**
   * Resets the step and starts a background-priority HandlerThread whose looper SyncHandler uses,
   * so downloads, merges and uploads run off the main thread.
   */
  @Override
  public void onCreate()
  {
    super.onCreate();
    Log.d( "UDBM", "onCreate" );

    syncStep = 0;

    // Create and start a new HandlerThread
    final HandlerThread thread =
        new HandlerThread( "UserDataBackupService",
            Process.THREAD_PRIORITY_BACKGROUND );
    thread.start();
    syncHandler = new SyncHandler( this, thread.getLooper() );

  }

  /**
   * Quitting the looper drops messages still queued, so a sync or migration that was posted but
   * not started is lost; a message already running finishes.
   */
  @Override
  public void onDestroy()
  {
    super.onDestroy();
    Log.d( "UDBM", "onDestroy" );

    // Stop the handler thread.
    syncHandler.getLooper().quit();
  }

  @Override
  public int onStartCommand( Intent intent, int flags, int startId )
  {
    // A start is accepted only when no sync runs: idle, or after the last one ended with 8 or 9 in a
    // service still alive. A second start while a sync runs falls through to the status branch.
    if ( UserDataBackupService.ACTION_SYNC_START.equals( intent.getAction() )
        && ( getSyncStep() == 0 || getSyncStep() >= 8 ) )
    {
      // Kept so the handler can stop the service with this start's id once the sync ends.
      lastStartId = startId;

      // Set here on the main thread before posting, so a second start that arrives before the
      // handler runs already sees step 1 and is refused.
      setSyncStep( 1 );
      Message msg = syncHandler.obtainMessage( 1 );
      msg.obj =
          new SyncRequest( intent.getStringExtra( "SYNC_SERVER_FILE_NAME" ),
              intent.getStringExtra( "SYNC_SERVER_USER_PASS" ) );
      syncHandler.sendMessage( msg );
    }
    else if ( UserDataBackupService.ACTION_MIGRATE_DB.equals( intent.getAction() ) )
    {
      Message msg = syncHandler.obtainMessage( 2 );
      msg.obj = intent.getStringExtra( "MIGRATE_DB_FILE" );
      syncHandler.sendMessage( msg );
    }
    else
    {
      final Intent statusIntent = new Intent( UserDataBackupService.ACTION_SYNC_STATUS );
      statusIntent.putExtra( "SYNC_STEP", getSyncStep() );
      sendBroadcast( statusIntent );

      // Stops only when idle, so a status request or refused start during a sync leaves the
      // service running.
      if ( getSyncStep() == 0 )
      {
        stopSelfResult( startId );
      }
    }
    // Tells the system not to restart the service with these intents if it is killed.
    return START_NOT_STICKY;
  }

}
