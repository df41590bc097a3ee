/*
 * Tests three lookups. AssetTrackInfoTask and FileFetchTask report a TrackInfo, or null, to an
 * InfoCallback for data sources whose tags Host.tags has set. MetadataFetchTask reads a status
 * page from a local HttpServer and reports either a DownloadResult or an error code followed by
 * the empty result. Background work runs synchronously inside execute(), and results arrive only
 * when the main looper is idled. Both listeners append to one calls list, so the assertions check
 * the order and number of callbacks.
 */
package com.veltedor.ringtonayam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private HttpServer server;
    /**
     * The status and page are read on each request, so a test can change the server's answer
     * between runs.
     */
    private int status;
    private String page;
    private String stream;
    /**
     * Shared by both listeners in arrival order: results and infos go in as objects, and errors as
     * the string "url code".
     */
    private final List<Object> calls = new ArrayList<>();

    private final MetadataFetchTask.Listener streamListener = new MetadataFetchTask.Listener() {
        @Override
        public void onResult(DownloadResult result) {
            calls.add(result);
        }

        @Override
        public void onError(String url, int code) {
            calls.add(url + " " + code);
        }
    };

    private final InfoCallback tagListener = new InfoCallback() {
        @Override
        public void onInfo(TrackInfo info) {
            calls.add(info);
        }
    };

    @Before
    public void setUp() throws Exception {
        // The background part runs inside execute(); the listener waits for the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Port 0 picks a free port, and the stream URL is then built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only /7.html has a handler. The tests pass the ".../;stream.mp3" URL, so the task is
        // expected to request this page on the same host and port.
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            // The content length is set to the exact byte count of the UTF-8 body.
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Executes the task, then idles the main looper to deliver its callback. It returns the shared
     * list, which keeps growing across calls within a test.
     */
    private List<Object> run(TrackInfoTask<String> task, String uri) {
        task.execute(uri);
        shadowOf(Looper.getMainLooper()).idle();
        return calls;
    }

    private AssetFileDescriptor openAsset() throws Exception {
        // The file holds 64 zero bytes. The second, untagged asset in the first test shows that
        // such content alone yields null.
        File file = folder.newFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[64]);
        }
        // Offset 0 and length 64 cover the whole file.
        return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 64);
    }

    private static DataSource sourceOf(AssetFileDescriptor afd) {
        // The tags set with Host.tags are keyed by this descriptor, offset and length.
        return DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
    }

    @Test
    public void assetLookupGivesItsTagsOrNone() throws Exception {
        AssetFileDescriptor tagged = openAsset();
        Host.tags(sourceOf(tagged), "Bells", "The Ringers", "Chimes", "2011");
        // Both tasks finish inside execute(), and their callbacks arrive in execute order once the
        // looper idles: first the tagged info, then null.
        new AssetTrackInfoTask(tagListener).execute(tagged);
        new AssetTrackInfoTask(tagListener).execute(openAsset());
        shadowOf(Looper.getMainLooper()).idle();

        TrackInfo info = (TrackInfo) calls.get(0);
        assertEquals("Bells", info.title);
        assertEquals("The Ringers", info.artist);
        assertEquals("Chimes", info.album);
        assertEquals("2011", info.year);
        assertNull(calls.get(1));
        assertEquals(2, calls.size());
    }

    @Test
    public void fileLookupReadsPathsAndFileUris() {
        // The tags are set for the plain decoded path, while the lookup passes a file URI with
        // %20. The expected match means the scheme is dropped and the escape is decoded. Empty
        // tags stay "" rather than null.
        Host.tags(DataSource.toDataSource("/sdcard/Music/a b.mp3"), "", "Artist", "", "1999");
        TrackInfo info = (TrackInfo) run(new FileFetchTask(tagListener), "file:///sdcard/Music/a%20b.mp3").get(0);
        assertEquals("Artist", info.artist);
        assertEquals("", info.album);
        assertEquals("1999", info.year);
        // The second run appends to the same list, so its result is at index 1; a path with no
        // tags set gives null.
        assertNull(run(new FileFetchTask(tagListener), "/sdcard/Music/other.mp3").get(1));
    }

    @Test
    public void streamLookupGivesEachFigureOfTheStatusPage() {
        status = 200;
        // The body is comma-separated: current listeners, status, peak, max, unique, bitrate, then
        // the description. The description keeps its own commas ("Live, Loud"), and &amp; must
        // come back as &.
        page = "<HTML><meta http-equiv=\"Content-Type\" content=\"text/html;charset=utf-8\"></head>"
                + "<body>12,1,30,100,9,128,Tom &amp; Jerry - Live, Loud</body></html>";
        DownloadResult result = (DownloadResult) run(new MetadataFetchTask(streamListener), stream).get(0);
        assertEquals(12, result.currentListeners);
        assertEquals(1, result.serverStatus);
        assertEquals(30, result.peakListeners);
        assertEquals(100, result.maxListeners);
        assertEquals(9, result.uniqueListeners);
        assertEquals(128, result.bitrate);
        assertEquals("Tom & Jerry - Live, Loud", result.getDescription());
        // Exactly one callback is expected, so a success does not also call onError.
        assertEquals(1, calls.size());
    }

    @Test
    public void streamErrorsGiveTheUrlAndCodeThenNoStatistics() {
        // A 404 is expected to give -3, and so is a 200 page with only three figures ("1,2,3").
        // Once the server is stopped, the failed connection gives -1. Each error is followed by
        // the same DownloadResult.empty() instance, which assertSame checks.
        status = 404;
        page = "<html><body><h1>404 Not Found</h1></body></html>";
        run(new MetadataFetchTask(streamListener), stream);
        status = 200;
        page = "<html><body><h1>Welcome</h1>1,2,3</body></html>";
        run(new MetadataFetchTask(streamListener), stream);
        server.stop(0);
        run(new MetadataFetchTask(streamListener), stream);

        assertEquals(6, calls.size());
        assertEquals(stream + " -3", calls.get(0));
        assertSame(DownloadResult.empty(), calls.get(1));
        assertEquals(stream + " -3", calls.get(2));
        assertSame(DownloadResult.empty(), calls.get(3));
        assertEquals(stream + " -1", calls.get(4));
        assertSame(DownloadResult.empty(), calls.get(5));
    }

    @Test
    public void cancelledLookupCallsNoListener() throws Exception {
        status = 200;
        page = "<html><body>1,1,1,1,1,64,Song</body></html>";
        MetadataFetchTask streamTask = new MetadataFetchTask(streamListener);
        streamTask.execute(stream);
        AssetFileDescriptor asset = openAsset();
        Host.tags(sourceOf(asset), "Bells", "The Ringers", "Chimes", "2011");
        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(tagListener);
        assetTask.execute(asset);
        // The lookups are done but their results still wait for the main thread, as when the
        // progress dialog is cancelled at that moment.
        streamTask.cancel(true);
        assetTask.cancel(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(calls.isEmpty());
    }
}
