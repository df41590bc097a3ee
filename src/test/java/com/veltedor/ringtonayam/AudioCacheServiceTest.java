/*
 * Tests AudioCacheService's download, duplicate, cancel, delete and index switching against a
 * local HttpServer. The server serves a random audio body, an HTML page, and a slow stream that
 * outlasts any wait. Each test starts the service with an intent. await() then pumps the main
 * looper and the started services while the service's own threads work, polling a condition for up
 * to ten seconds. Results are read from the service's getters and from its broadcasts, whose
 * actions and extras share the P prefix. tearDown restores the two static settings that outlive a
 * test.
 */
package com.veltedor.ringtonayam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String P = "com.veltedor.ringtonayam.";
    /**
     * Filled in setUp from Random(7), so every run serves the same 20000 bytes, which are then
     * compared byte for byte with the cached file.
     */
    private static final byte[] AUDIO = new byte[20000];

    private HttpServer server;
    /**
     * Atomic because the handler runs on the server's pool threads while the test reads the count.
     */
    private final AtomicInteger songRequests = new AtomicInteger();
    private String tmpdir;
    private Application app;
    private AudioCacheService service;

    @Before
    public void setUp() throws IOException {
        new Random(7).nextBytes(AUDIO);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool keeps the slow handler from blocking requests to the other paths.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/song.mp3", exchange -> {
            songRequests.incrementAndGet();
            answer(exchange, "audio/mpeg", AUDIO);
        });
        server.createContext("/page.mp3", exchange -> answer(exchange, "text/html; charset=utf-8", "<html></html>".getBytes()));
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // A length of 0 sends a chunked body of unknown size. 1000 writes of 1000 bytes with
            // 20 ms pauses take about 20 s, twice await's limit, so the download stays DOWNLOADING
            // until it is cancelled.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream body = exchange.getResponseBody()) {
                for (int i = 0; i < 1000; i++) { // longer than await waits
                    body.write(new byte[1000]);
                    body.flush();
                    Thread.sleep(20);
                }
            } catch (IOException | InterruptedException e) {
                // the client went away
            }
        });
        server.start();
        tmpdir = System.getProperty("java.io.tmpdir");
        Host.startApp();
        app = RuntimeEnvironment.getApplication();
        service = Host.service(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        server.stop(0);
        System.setProperty("java.io.tmpdir", tmpdir);
        // A static flag, reset so a test that disables caching cannot affect the next one.
        CachePreferences.enabled = true;
    }

    private static void answer(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void start(String action, String fromUrl) throws Exception {
        app.startService(new Intent(app, AudioCacheService.class).setAction(P + "AudioCache.action." + action)
                .putExtra(P + "extra.FROM_URI", fromUrl).putExtra(P + "extra.AUTOPLAY", true));
        // A condition that is always true runs exactly one pump round, so the intent is delivered
        // before the test goes on.
        await(() -> true);
    }

    /** Lets the main looper, the started services and their threads work until done holds. */
    private void await(BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        do {
            // Idled before and after running the services, so both work posted for them and the
            // broadcasts they send are handled.
            shadowOf(Looper.getMainLooper()).idle();
            Host.runStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            try {
                if (done.getAsBoolean()) {
                    return;
                }
            } catch (ConcurrentModificationException e) {
                // A service thread is still broadcasting: look again.
            }
            // Gives the service threads time to progress between polls; the 10 s deadline is
            // checked after it.
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("timed out");
    }

    private void awaitStatus(String fromUrl, CacheItem.CacheStatus status) throws Exception {
        await(() -> service.getStatus(fromUrl) == status);
    }

    private List<Intent> sent(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ((P + "AudioCache.broadcast." + action).equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    private List<String> statuses() {
        List<String> found = new ArrayList<>();
        for (Intent intent : sent("STATUS_CHANGE")) {
            found.add(intent.getStringExtra(P + "extra.STATUS"));
        }
        return found;
    }

    @Test
    public void downloadWritesTheFileAndEndsDownloaded() throws Exception {
        String song = url("/song.mp3");
        start("DOWNLOAD", song);
        awaitStatus(song, CacheItem.CacheStatus.DOWNLOADED);

        File file = new File(service.getFilePath(song));
        assertEquals(new File(service.getCacheDirectory()), file.getParentFile());
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        assertTrue(service.isCached(song));
        // Exactly one DOWNLOADING broadcast, and the statuses run QUEUED, DOWNLOADING, DOWNLOADED
        // in that order.
        assertEquals(1, sent("DOWNLOADING").size());
        Intent downloaded = sent("DOWNLOADED").get(0);
        assertEquals(file.getPath(), downloaded.getStringExtra(P + "extra.TO_PATH"));
        assertTrue(downloaded.getBooleanExtra(P + "extra.AUTOPLAY", false));
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses());
    }

    @Test
    public void htmlAnswerEndsInErrorWithNoFileKept() throws Exception {
        String page = url("/page.mp3");
        start("DOWNLOAD", page);
        awaitStatus(page, CacheItem.CacheStatus.ERROR);

        // An HTML content type is rejected before any DOWNLOADING broadcast. No file is kept, and
        // the error message names the type.
        assertFalse(new File(service.getFilePath(page)).exists());
        assertFalse(service.isCached(page));
        assertTrue(sent("ERROR").get(0).getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
        assertEquals(page, sent("ERROR").get(0).getStringExtra(P + "extra.FILE"));
        assertTrue(sent("DOWNLOADING").isEmpty());
    }

    @Test
    public void cachedFileIsFetchedAgainOnlyWhenItIsGone() throws Exception {
        String song = url("/song.mp3");
        start("DOWNLOAD", song);
        awaitStatus(song, CacheItem.CacheStatus.DOWNLOADED);

        // A second download of a cached file answers ALREADY_IN_CACHE with the same path and
        // status READY, and never contacts the server.
        start("DOWNLOAD", song);
        Intent already = sent("ALREADY_IN_CACHE").get(0);
        assertEquals(service.getFilePath(song), already.getStringExtra(P + "extra.TO_PATH"));
        assertEquals(CacheItem.CacheStatus.READY, service.getStatus(song));
        assertEquals(1, songRequests.get());

        // Once the file is gone from disk, the same request downloads again, so the server count
        // reaches 2.
        assertTrue(new File(service.getFilePath(song)).delete());
        start("DOWNLOAD", song);
        awaitStatus(song, CacheItem.CacheStatus.DOWNLOADED);
        assertEquals(2, songRequests.get());
        assertEquals(1, sent("ALREADY_IN_CACHE").size());
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(service.getFilePath(song)).toPath()));
    }

    @Test
    public void cancelDownloadWhileDownloadingEndsCancelled() throws Exception {
        String slow = url("/slow.mp3");
        start("DOWNLOAD", slow);
        // Waits for DOWNLOADING first, so the cancel hits a transfer that is in progress.
        awaitStatus(slow, CacheItem.CacheStatus.DOWNLOADING);

        service.cancelDownload(slow);
        awaitStatus(slow, CacheItem.CacheStatus.CANCELLED);
        assertFalse(new File(service.getFilePath(slow)).exists());
        assertTrue(sent("DOWNLOADED").isEmpty());
    }

    @Test
    public void deleteRemovesTheFileAndLeavesTheEntryReady() throws Exception {
        String song = url("/song.mp3");
        start("DOWNLOAD", song);
        awaitStatus(song, CacheItem.CacheStatus.DOWNLOADED);
        File file = new File(service.getFilePath(song));

        start("DELETE", song);
        await(() -> !sent("DELETED").isEmpty());
        assertFalse(file.exists());
        assertEquals(file.getPath(), sent("DELETED").get(0).getStringExtra(P + "extra.TO_PATH"));
        // Deleting keeps the entry with status READY; only the file and the cached state go.
        assertEquals(CacheItem.CacheStatus.READY, service.getStatus(song));
        assertFalse(service.isCached(song));
        assertTrue(service.contains(song));
    }

    @Test
    public void queueLoadSavesTheLoadedIndexThenLoadsTheNext() throws Exception {
        String song = url("/song.mp3");
        service.queueLoad("first_cache.dat");
        await(() -> sent("LOADED").size() == 1);
        start("DOWNLOAD", song);
        awaitStatus(song, CacheItem.CacheStatus.DOWNLOADED);
        String path = service.getFilePath(song);

        // Loading a second index first saves the one in use, and the song is absent from the new
        // index. Going back to the first restores its path and its DOWNLOADED status.
        service.queueLoad("second_cache.dat");
        await(() -> sent("LOADED").size() == 2);
        assertEquals("first_cache.dat", sent("SAVED").get(0).getStringExtra(P + "extra.FILENAME"));
        assertEquals("second_cache.dat", sent("LOADED").get(1).getStringExtra(P + "extra.FILENAME"));
        assertFalse(service.contains(song));

        service.queueLoad("first_cache.dat");
        await(() -> sent("LOADED").size() == 3);
        assertEquals("second_cache.dat", sent("SAVED").get(1).getStringExtra(P + "extra.FILENAME"));
        assertTrue(service.isCached(song));
        assertEquals(path, service.getFilePath(song));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getStatus(song));
    }

    @Test
    public void downloadAndDeleteAreRefusedWhileCachingIsDisabled() throws Exception {
        String song = url("/song.mp3");
        start("DOWNLOAD", song);
        awaitStatus(song, CacheItem.CacheStatus.DOWNLOADED);
        // Disabled after a completed download: a new download returns false and starts nothing,
        // and delete returns false and keeps the file.
        CachePreferences.enabled = false;

        assertFalse(service.download(url("/other.mp3"), false, false));
        assertFalse(service.contains(url("/other.mp3")));
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(service.deleteCachedFile(song));
        assertTrue(new File(service.getFilePath(song)).exists());
    }
}
