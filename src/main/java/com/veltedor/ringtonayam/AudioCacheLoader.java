/*
 * Runs on the IntentService worker thread: it reads the saved cache index into a fresh
 * AudioCacheMap and broadcasts the map back along with the filename it was asked for. The reply
 * starts as LOADED and switches to ERROR only when reading or parsing fails. The map is attached
 * either way, so it may be empty or only partly filled.
 */
package com.veltedor.ringtonayam;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache index file named by FILENAME (written by AudioCacheSaver) and answers LOADED
 * with the map, or ERROR. A first run, with no file yet, answers LOADED with an empty map.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.veltedor.ringtonayam.extra.FILENAME");
        final Intent reply = new Intent("com.veltedor.ringtonayam.AudioCacheLoader.broadcast.LOADED");
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.veltedor.ringtonayam.extra.FILENAME", filename);
        AudioCacheMap cache = new AudioCacheMap();
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)));
            try {
                // Each record holds a URL, a status name, the downloaded flag, a file path and a
                // progress value, read in that order. A count of zero or less gives no entries,
                // and a repeated URL overwrites the fields of the earlier record.
                for (int count = in.readInt(); count > 0; count--) {
                    String fromUrl = in.readUTF();
                    cache.setStatus(fromUrl, CacheItem.CacheStatus.valueOf(in.readUTF()));
                    cache.setDownloaded(fromUrl, in.readBoolean());
                    cache.setFilePath(fromUrl, in.readUTF());
                    cache.setProgress(fromUrl, in.readInt());
                }
            } finally {
                in.close();
            }
        } catch (FileNotFoundException e) {
            // first run: nothing saved yet
        } catch (IOException | IllegalArgumentException e) {
            // valueOf throws IllegalArgumentException for an unknown status name, so a bad name
            // also lands here.
            reply.setAction("com.veltedor.ringtonayam.AudioCacheLoader.broadcast.ERROR");
        }
        reply.putExtra("com.veltedor.ringtonayam.extra.AUDIO_CACHE", cache);
        sendBroadcast(reply);
    }
}
