/*
 * Handles each request on the IntentService worker thread. It reads the track, its asset folder
 * and the sound type from the extras, copies the track through the media store, makes the new
 * entry the default for that type, and reports the outcome. From API 29 the media store row is
 * created first and written through its URI; earlier, the file is written first and registered
 * afterwards by path.
 */
package com.mivorio.dev403604.app370661;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the phone's ringtone, notification sound or alarm sound: copies it (an asset of
 * the playlist folder, a file, or a download) into the shared Ringtones, Notifications or Alarms
 * folder, adds it to the media store and sets it as the default. Tells the result in a toast and
 * a local broadcast.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.mivorio.dev403604.app370661.SetRingtoneService.";

    public SetRingtoneService() {
        super(SetRingtoneService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type means ringtone, and any value other than alarm or notification also goes
        // to the Ringtones folder.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        // The file name is the last path segment, e.g. "sounds/bell.mp3" gives "bell.mp3", and it
        // stands in for an empty or missing title.
        String name = item.path.substring(item.path.lastIndexOf('/') + 1);
        String title = item.title != null && item.title.length() > 0 ? item.title : name;
        boolean done = false;
        Uri uri = null;
        try {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, title);
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            OutputStream out;
            if (Build.VERSION.SDK_INT >= 29) {
                // RELATIVE_PATH puts the copy in the shared folder for the type, and
                // openOutputStream then writes into the row just inserted.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                out = getContentResolver().openOutputStream(uri);
            } else {
                File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
                file.getParentFile().mkdirs();
                out = new FileOutputStream(file);
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                // A null uri marks that the row still has to be inserted once the copy is
                // complete.
                uri = null;
            }
            InputStream in;
            // Assets are looked up under the playlist folder when one is given, e.g.
            // "tones/bell.mp3". Remote tracks are streamed from their URL, and all others are read
            // as local files. If opening fails, the output stream is closed before the exception
            // reaches the outer handler.
            try {
                in = item.isAsset() ? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.path : item.path)
                        : item.isRemote() ? new URL(item.path).openStream() : new FileInputStream(item.path);
            } catch (IOException | RuntimeException e) {
                out.close();
                throw e;
            }
            try {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            } finally {
                in.close();
                out.close();
            }
            // Before API 29 the row is inserted only now, after the file is complete, using the
            // content URI that matches its path.
            if (uri == null) {
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(values.getAsString(MediaStore.MediaColumns.DATA)), values);
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            done = true;
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            // Removes a row that was inserted but whose copy or default setting failed. Nothing is
            // removed when no row was inserted yet.
            if (uri != null) {
                getContentResolver().delete(uri, null, null);
            }
        }
        // Listeners receive PREFIX + "RINGTONE_SET" or PREFIX + "ERROR" in the default category.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(PREFIX + (done ? "RINGTONE_SET" : "ERROR")).addCategory(Intent.CATEGORY_DEFAULT));
        final String message = getString(done ? R.string.ringtone_set : R.string.ringtone_not_set, title);
        final Context context = getApplicationContext();
        // The toast is posted to the main looper because this method runs on a worker thread, and
        // it uses the application context, which outlives the service.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
