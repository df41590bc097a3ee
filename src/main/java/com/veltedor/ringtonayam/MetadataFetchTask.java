/*
 * Fetches a stream server's statistics page in the background and turns it into a DownloadResult
 * for a Listener. doInBackground returns either a filled DownloadResult or an Integer error code.
 * onPostExecute tells the two apart by type. An error goes to onError together with the URL, and
 * onResult then receives DownloadResult.empty().
 */
package com.veltedor.ringtonayam;

import android.text.Html;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the statistics of a live stream from the SHOUTCAST "/7.html" page of its server, whose
 * body is one line "current,status,peak,max,unique,bitrate,song title".
 */
public class MetadataFetchTask extends TrackInfoTask<String> {

    public interface Listener {
        /** The statistics, or DownloadResult.empty() when there are none (also after onError). */
        void onResult(DownloadResult result);

        /** -1: the server gave no answer; -3: the answer was not the statistics page. */
        default void onError(String url, int code) {}
    }

    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final int TIMEOUT_MS = 15000;

    private final Listener listener;
    /**
     * Set in doInBackground and read in onPostExecute for onError, so one task instance serves one
     * URL.
     */
    private String url;

    public MetadataFetchTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(String... urls) {
        url = urls[0];
        // At most 8192 chars are read. A body cut off before </body> fails the BODY match and
        // gives -3.
        char[] page = new char[8192];
        int length = 0;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
            // The server sends the page, not the audio, only to a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return -3;
                }
                Reader in = new InputStreamReader(connection.getInputStream(), "UTF-8");
                int count;
                while (length < page.length && (count = in.read(page, length, page.length - length)) > 0) {
                    length += count;
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return -1;
        }
        Matcher body = BODY.matcher(new String(page, 0, length));
        // Html.fromHtml decodes entities in the body text. The split limit of 7 keeps commas of
        // the song title inside the last field, e.g. "3,1,5,100,4,128,A, B" gives the description
        // "A, B".
        String[] fields = body.find() ? Html.fromHtml(body.group(1)).toString().trim().split(",", 7) : new String[0];
        if (fields.length < 7) {
            return -3;
        }
        DownloadResult result = new DownloadResult();
        try {
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.serverStatus = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return -3;
        }
        result.description = fields[6];
        return result;
    }

    @Override
    protected void onPostExecute(Object result) {
        // Integer results are the codes -1 and -3. onResult follows onError, so the listener
        // receives exactly one onResult in both cases.
        if (result instanceof Integer) {
            listener.onError(url, (Integer) result);
            listener.onResult(DownloadResult.empty());
        } else {
            listener.onResult((DownloadResult) result);
        }
    }
}
