/*
 * Queues download requests on one IntentService worker and lets CANCEL requests skip that queue.
 * onStartCommand records a cancelled URL at once in a synchronized set. The worker checks that set
 * between reads. Each download checks for an existing file, connects, checks the status code and
 * MIME type, then streams to the file. It reports through broadcasts that carry FROM_URI, so
 * receivers can tell downloads apart.
 */
package com.veltedor.ringtonayam;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH, one request after another, and broadcasts DOWNLOADING, then
 * DOWNLOADED, CANCELLED or ERROR. A response whose Content-Type is in UNACCEPTABLE_MIME_TYPES is
 * refused before any file is written; an existing file is kept unless OVERWRITE is set. The CANCEL
 * action stops the running download of its FROM_URI and deletes the partial file.
 */
public class FileDownloader extends IntentService {

    /**
     * Shared between the main thread, where onStartCommand adds URLs, and the worker thread, which
     * reads and removes them.
     */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel must reach the download that runs now, not wait in the queue behind it.
        if ("com.veltedor.ringtonayam.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // The CANCEL intent still goes to super and is queued, but onHandleIntent drops it
            // because it has an action.
            cancelled.add(intent.getStringExtra("com.veltedor.ringtonayam.extra.FROM_URI"));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent.getAction() != null) {
            // Download requests carry no action, so any intent with one is skipped here.
            return; // CANCEL, handled in onStartCommand
        }
        final String fromUri = intent.getStringExtra("com.veltedor.ringtonayam.extra.FROM_URI");
        final String toPath = intent.getStringExtra("com.veltedor.ringtonayam.extra.TO_PATH");
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.veltedor.ringtonayam.extra.UNACCEPTABLE_MIME_TYPES");
        final File file = new File(toPath);
        // Drops any cancel recorded before this download began, so only a cancel that arrives
        // while it runs takes effect.
        cancelled.remove(fromUri);
        // This check runs before any connection is made, so an existing file is never touched
        // without OVERWRITE.
        if (file.exists() && !intent.getBooleanExtra("com.veltedor.ringtonayam.extra.OVERWRITE", false)) {
            sendBroadcast(broadcast("ERROR", fromUri).putExtra("com.veltedor.ringtonayam.extra.ERROR_MESSAGE", getString(R.string.download_file_exists, toPath)));
            return;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra("com.veltedor.ringtonayam.extra.ACCEPT_HEADER"));
            // Example: a 404 becomes IOException("404 Not Found"), and the ERROR message is
            // "java.io.IOException: 404 Not Found".
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(connection.getResponseCode() + " " + connection.getResponseMessage());
            }
            // Example: "audio/mpeg; charset=x" becomes "audio/mpeg". A missing Content-Type
            // becomes the text "null".
            String mimeType = String.valueOf(connection.getContentType()).split(";")[0].trim();
            if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
                sendBroadcast(broadcast("ERROR", fromUri).putExtra("com.veltedor.ringtonayam.extra.ERROR_MESSAGE", getString(R.string.download_refused_type, mimeType)));
                // Returns before the output file is opened, so nothing is written and an existing
                // file stays.
                return;
            }
            // Sent only after the status and type checks pass, just before the output file is
            // created.
            sendBroadcast(broadcast("DOWNLOADING", fromUri).putExtra("com.veltedor.ringtonayam.extra.TO_PATH", toPath));
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                // Checks for cancel before each read of up to 8192 bytes, so a cancel stops the
                // copy after at most one more read.
                while (!cancelled.contains(fromUri) && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
            // remove is true only when a cancel arrived during the copy; the partial file is then
            // deleted.
            if (cancelled.remove(fromUri)) {
                file.delete();
                sendBroadcast(broadcast("CANCELLED", fromUri));
            } else {
                // AUTOPLAY is copied from the request so the receiver of DOWNLOADED can decide
                // whether to play.
                sendBroadcast(broadcast("DOWNLOADED", fromUri).putExtra("com.veltedor.ringtonayam.extra.TO_PATH", toPath)
                        .putExtra("com.veltedor.ringtonayam.extra.AUTOPLAY", intent.getBooleanExtra("com.veltedor.ringtonayam.extra.AUTOPLAY", false)));
            }
        } catch (IOException e) {
            // Removes whatever is at toPath after any I/O failure, including a file that OVERWRITE
            // allowed to be replaced.
            file.delete();
            sendBroadcast(broadcast("ERROR", fromUri).putExtra("com.veltedor.ringtonayam.extra.ERROR_MESSAGE", e.toString()));
        } finally {
            if (connection != null) {
                // Runs on every path, including the early returns inside the try.
                connection.disconnect();
            }
        }
    }

    private Intent broadcast(String name, String fromUri) {
        // Example: name "DOWNLOADED" gives action
        // "com.veltedor.ringtonayam.FileDownloader.broadcast.DOWNLOADED".
        Intent intent = new Intent("com.veltedor.ringtonayam.FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.veltedor.ringtonayam.extra.FROM_URI", fromUri);
        return intent;
    }
}
