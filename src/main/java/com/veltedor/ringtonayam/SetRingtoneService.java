/*
 * Each request runs on the IntentService worker thread. The service reads the item, asset folder
 * and sound type from the extras, then opens the source audio. It inserts a MediaStore row,
 * streams the bytes into it and sets that row as the default. Any exception on the way replaces
 * the success broadcast with the error broadcast carrying its message.
 */
package com.veltedor.ringtonayam;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a track (an asset under AUDIO_FOLDER, the downloaded file of a remote track or a device
 * file) into the public Ringtones, Notifications or Alarms folder, registers the copy in MediaStore
 * and makes it the default sound of RINGTONE_TYPE. Broadcasts RINGTONE_SET, or ERROR with the
 * message when a step fails; the default is then left as it was.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.veltedor.ringtonayam.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.veltedor.ringtonayam.SetRingtoneService.AUDIO_FOLDER");
        // Without the extra the type is TYPE_RINGTONE. Any value other than notification or alarm
        // also uses the Ringtones folder and the IS_RINGTONE flag.
        int type = intent.getIntExtra("com.veltedor.ringtonayam.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String directory = Environment.DIRECTORY_RINGTONES;
        String flag = MediaStore.Audio.AudioColumns.IS_RINGTONE;
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
            flag = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
            flag = MediaStore.Audio.AudioColumns.IS_ALARM;
        }
        Intent result = new Intent("com.veltedor.ringtonayam.SetRingtoneService.RINGTONE_SET");
        // A remote track is read from the file the audio cache downloaded it to.
        try (InputStream in = item.isAsset() ? getAssets().open(folder + "/" + item.uri)
                : new FileInputStream(item.isCacheable() ? new AudioCacheMap().generateFilePath(item.uri)
                : Uri.parse(item.uri).getPath())) {
            // The copy is named after the last segment of the track's uri, e.g. "sounds/bell.mp3"
            // gives "bell.mp3".
            String name = Uri.parse(item.uri).getLastPathSegment();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // The flag column marks the row as a sound of the chosen type, which is what
            // RingtoneManager lists for that type.
            values.put(flag, true);
            // From Android 10 MediaStore places the file in the folder named by RELATIVE_PATH and
            // refuses a DATA path; before it, the copy is registered by its path in that folder.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                // The folder is created when absent, because the DATA path below points into it.
                dir.mkdirs();
                values.put(MediaStore.MediaColumns.DATA, new File(dir, name).getAbsolutePath());
            }
            // If insert returns null, openOutputStream throws, and control reaches the catch and
            // the error broadcast.
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            try (OutputStream out = getContentResolver().openOutputStream(uri)) {
                byte[] buffer = new byte[8192];
                // Copies in 8 KB chunks until read returns -1. The output stream closes at the end
                // of this block, before the default is set.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
            // This runs only after the copy completed, so a failure in any earlier step leaves the
            // default sound unchanged.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (Exception e) {
            result = new Intent("com.veltedor.ringtonayam.SetRingtoneService.ERROR");
            // getMessage may be null for exceptions created without a message.
            result.putExtra("com.veltedor.ringtonayam.extra.ERROR_MESSAGE", e.getMessage());
        }
        // Every category of a broadcast must appear in a receiver's filter, so receivers need
        // CATEGORY_DEFAULT listed to get this one.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(result);
    }
}
