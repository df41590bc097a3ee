/*
 * Drives SetRingtoneService with the same three extras the screens send, lets it run, and treats
 * the last broadcast as its answer. The tests check that each ringtone type ends up pointing at a
 * MediaStore copy of the chosen track, whether that track is a bundled asset or a file already in
 * the audio cache. They also check that a failed copy reports ERROR and leaves every default
 * untouched.
 */
package com.veltedor.ringtonayam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;

import com.google.common.io.ByteStreams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * The order here pairs index for index with the folders and flags arrays in the first test.
     */
    private static final int[] TYPES = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
            RingtoneManager.TYPE_ALARM};
    private final Application app = RuntimeEnvironment.getApplication();

    /** Starts the service with the intent the screens send, as the system would; returns its answer. */
    private Intent set(AudioItem item, int type) throws Exception {
        // These extra keys are spelled out in full and must match the names the service reads.
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra("com.veltedor.ringtonayam.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.veltedor.ringtonayam.SetRingtoneService.AUDIO_FOLDER", "Audio244980");
        intent.putExtra("com.veltedor.ringtonayam.SetRingtoneService.RINGTONE_TYPE", type);
        app.startService(intent);
        // Under Robolectric, startService only records the intent. The service is run here, and
        // then the looper that Host.worker gives for it is idled, so its work and its broadcast
        // are finished before the answer is read.
        Host.runStartedServices();
        shadowOf(Host.worker(Host.service(SetRingtoneService.class))).idle();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Broadcasts accumulate over repeated calls, as in the first test's loop, so only the most
        // recent one is this call's answer.
        Intent answer = sent.get(sent.size() - 1);
        // Every answer must carry exactly one category, CATEGORY_DEFAULT.
        assertEquals(Arrays.asList(Intent.CATEGORY_DEFAULT), Arrays.asList(answer.getCategories().toArray()));
        return answer;
    }

    private byte[] defaultSound(int type) throws Exception {
        // Resolves the current default for the type from the system settings and reads every byte
        // at that URI. The try block closes the stream.
        try (InputStream in = app.getContentResolver().openInputStream(RingtoneManager.getActualDefaultRingtoneUri(app, type))) {
            return ByteStreams.toByteArray(in);
        }
    }

    @Test
    public void eachTypeBecomesTheDefaultOfAMediaStoreCopyOfTheAsset() throws Exception {
        // The file name and the title are taken from the same index, 0, of the Audio244980 arrays.
        String file = app.getResources().getStringArray(R.array.Audio244980_track_files)[0];
        String title = app.getResources().getStringArray(R.array.Audio244980_track_titles)[0];
        // The reference bytes come straight from the assets, under the folder also passed as the
        // AUDIO_FOLDER extra.
        byte[] tone = ByteStreams.toByteArray(app.getAssets().open("Audio244980/" + file));
        String[] folders = {"Ringtones", "Notifications", "Alarms"};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        for (int i = 0; i < TYPES.length; i++) {
            Intent answer = set(new AudioItem(file, title, null, AudioItem.SourceType.ASSET), TYPES[i]);
            assertEquals("com.veltedor.ringtonayam.SetRingtoneService.RINGTONE_SET", answer.getAction());

            // A byte-for-byte match shows the new default points at a complete copy, not a partial
            // one.
            assertArrayEquals(tone, defaultSound(TYPES[i]));
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, TYPES[i]);
            // Reads the default's row: its title, the flag column for this type and the stored
            // file path.
            try (Cursor row = app.getContentResolver().query(uri, new String[] {MediaStore.MediaColumns.TITLE,
                    flags[i], MediaStore.MediaColumns.DATA}, null, null, null)) {
                row.moveToFirst();
                assertEquals(title, row.getString(0));
                assertEquals(1, row.getInt(1));
                // The copy must sit in a folder named for its type; for example, i = 2
                // (TYPE_ALARM) expects the parent folder "Alarms".
                assertEquals(folders[i], new File(row.getString(2)).getParentFile().getName());
            }
        }
    }

    @Test
    public void aDownloadedTrackIsCopiedFromTheAudioCache() throws Exception {
        // The app is started before AudioCacheMap is used to compute the cache path below.
        Host.startApp();
        String url = "http://127.0.0.1/tones/remote.ogg";
        byte[] tone = {79, 103, 103, 83, 1, 2, 3};
        // The track is written at the path AudioCacheMap derives from the URL. Because the
        // installed bytes must equal these, the service is expected to read the track from this
        // cache file.
        File downloaded = new File(new AudioCacheMap().generateFilePath(url));
        // The cache folder may not exist yet, so it is created before the file is written.
        downloaded.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(downloaded)) {
            out.write(tone);
        }
        Intent answer = set(new AudioItem(url, "Remote", null, AudioItem.SourceType.DOWNLOAD),
                RingtoneManager.TYPE_NOTIFICATION);

        assertEquals("com.veltedor.ringtonayam.SetRingtoneService.RINGTONE_SET", answer.getAction());
        assertArrayEquals(tone, defaultSound(RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void aMissingAssetSendsErrorAndKeepsTheDefaults() throws Exception {
        // All three system defaults are set to one known URI, so any change made by the failed
        // request would be visible afterwards.
        Uri before = Uri.parse("content://media/internal/audio/media/7");
        for (String setting : new String[] {Settings.System.RINGTONE, Settings.System.NOTIFICATION_SOUND,
                Settings.System.ALARM_ALERT}) {
            Settings.System.putString(app.getContentResolver(), setting, before.toString());
        }
        Intent answer = set(new AudioItem("no_such_tone.ogg", "Gone", null, AudioItem.SourceType.ASSET),
                RingtoneManager.TYPE_RINGTONE);

        assertEquals("com.veltedor.ringtonayam.SetRingtoneService.ERROR", answer.getAction());
        // Only the presence of the error message is checked, not its text.
        assertNotNull(answer.getStringExtra("com.veltedor.ringtonayam.extra.ERROR_MESSAGE"));
        // All three types are checked, not just the ringtone that was requested.
        for (int type : TYPES) {
            assertEquals(before, RingtoneManager.getActualDefaultRingtoneUri(app, type));
        }
    }
}
