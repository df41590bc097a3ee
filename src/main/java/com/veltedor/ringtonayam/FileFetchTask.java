/*
 * Reads the title, artist, album and year tags of one file off the main thread and hands them to
 * the InfoCallback. doInBackground picks a data source by the string's form and reads the tags
 * through TrackInfo.read. Any runtime failure becomes null, and onPostExecute passes the tags, or
 * null, to the callback.
 */
package com.veltedor.ringtonayam;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a device file (a path or a file: URI) or of a remote file (an http(s) URL).
 */
public class FileFetchTask extends TrackInfoTask<String> {
    private final InfoCallback callback;

    public FileFetchTask(InfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(String... uris) {
        String uri = uris[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (uri.startsWith("http")) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri.startsWith("file:") ? Uri.parse(uri).getPath() : uri);
            }
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(Object info) {
        callback.onInfo((TrackInfo) info);
    }
}
