/*
 * Saves an audio cache map to a private app file in one fixed binary layout, then broadcasts the
 * outcome. The map and the file name come from the intent, and IntentService runs each request on
 * its worker thread. The reply always carries the same FILENAME extra, and only its action tells
 * SAVED from ERROR.
 */
package com.veltedor.ringtonayam;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE map to the cache index file named by FILENAME and answers SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.veltedor.ringtonayam.extra.FILENAME");
        final AudioCacheMap cache = intent.getParcelableExtra("com.veltedor.ringtonayam.extra.AUDIO_CACHE");
        // The reply starts as SAVED, and only the catch switches it to ERROR, so each request ends
        // in exactly one broadcast.
        final Intent reply = new Intent("com.veltedor.ringtonayam.AudioCacheSaver.broadcast.SAVED");
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.veltedor.ringtonayam.extra.FILENAME", filename);
        try {
            // MODE_PRIVATE replaces any earlier content of the file. Buffered bytes reach the file
            // only when close flushes them.
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
            try {
                // Layout a reader must mirror in the same order: the entry count, then for each
                // entry the URL, the status name, the downloaded flag, the file path and the
                // percent. writeUTF throws once a string encodes to more than 65535 bytes, and
                // that ends in ERROR.
                out.writeInt(cache.items.size());
                for (String fromUrl : cache.items.keySet()) {
                    CacheItem item = cache.items.get(fromUrl);
                    out.writeUTF(fromUrl);
                    out.writeUTF(item.status.name());
                    out.writeBoolean(item.downloaded);
                    out.writeUTF(item.filePath);
                    out.writeInt(item.percent);
                }
            } finally {
                // close also flushes, so a write failure can surface here as an IOException and
                // still turn the reply into ERROR.
                out.close();
            }
        } catch (IOException e) {
            reply.setAction("com.veltedor.ringtonayam.AudioCacheSaver.broadcast.ERROR");
        }
        sendBroadcast(reply);
    }
}
