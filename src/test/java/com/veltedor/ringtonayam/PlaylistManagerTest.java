/*
 * Runs every screen's playlist manager IntentService through the same scenarios: expanding the
 * screen's track arrays into a playlist and saving it, loading with an age limit, shuffling,
 * reporting errors and cancels, and expanding a remote M3U. Each manager is described by a Manager
 * row of method references, because the managers expose the same operations under their own static
 * names. Tests queue intents with app.startService, hand them to the manager through
 * Host.runStarted, then read the manager's broadcasts as "ACTION STATUS" strings and clear them.
 * Each manager gets a fresh controller that is destroyed at the end of its loop pass.
 */
package com.veltedor.ringtonayam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix shared by every extra key the managers read or write.
     */
    private static final String EXTRA = "com.veltedor.ringtonayam.PlaylistManager.extra.";

    /** One screen's manager and the static members its screen calls. */
    private static class Manager {
        /**
         * Prefix for the manager's actions, broadcasts, resource array names and playlist file
         * name.
         */
        final String screen;
        final Class<? extends IntentService> type;
        final Consumer<Playlist> setCurrent;
        final Supplier<Playlist> current;
        final Function<ContextWrapper, PlaylistStatus> status;

        Manager(String screen, Class<? extends IntentService> type, Consumer<Playlist> setCurrent,
                Supplier<Playlist> current, Function<ContextWrapper, PlaylistStatus> status) {
            this.screen = screen;
            this.type = type;
            this.setCurrent = setCurrent;
            this.current = current;
            this.status = status;
        }
    }

    /**
     * One row per manager; Audio245008 uses setLoadedPlaylist/getLoadedPlaylist and Audio245036
     * reads its status with getSavedStatus.
     */
    private static final Manager[] MANAGERS = {
        new Manager("Audio244980", Audio244980_PlaylistManager.class, Audio244980_PlaylistManager::setCurrentPlaylist,
                Audio244980_PlaylistManager::getCurrentPlaylist, Audio244980_PlaylistManager::readStatus),
        new Manager("Audio244981", Audio244981_PlaylistManager.class, Audio244981_PlaylistManager::setCurrentPlaylist,
                Audio244981_PlaylistManager::getCurrentPlaylist, Audio244981_PlaylistManager::readStatus),
        new Manager("Audio245008", Audio245008_PlaylistManager.class, Audio245008_PlaylistManager::setLoadedPlaylist,
                Audio245008_PlaylistManager::getLoadedPlaylist, Audio245008_PlaylistManager::readStatus),
        new Manager("Audio245011", Audio245011_PlaylistManager.class, Audio245011_PlaylistManager::setCurrentPlaylist,
                Audio245011_PlaylistManager::getCurrentPlaylist, Audio245011_PlaylistManager::readStatus),
        new Manager("Audio245014", Audio245014_PlaylistManager.class, Audio245014_PlaylistManager::setCurrentPlaylist,
                Audio245014_PlaylistManager::getCurrentPlaylist, Audio245014_PlaylistManager::readStatus),
        new Manager("Audio245021", Audio245021_PlaylistManager.class, Audio245021_PlaylistManager::setCurrentPlaylist,
                Audio245021_PlaylistManager::getCurrentPlaylist, Audio245021_PlaylistManager::readStatus),
        new Manager("Audio245036", Audio245036_PlaylistManager.class, Audio245036_PlaylistManager::setCurrentPlaylist,
                Audio245036_PlaylistManager::getCurrentPlaylist, Audio245036_PlaylistManager::getSavedStatus),
    };

    private final Application app = RuntimeEnvironment.getApplication();

    private Intent intent(Manager m, String action) {
        Intent intent = new Intent("com.veltedor.ringtonayam." + m.screen + ".PlaylistManager.action." + action,
                null, app, m.type);
        // Every action carries the same FILENAME, so load and save use one JSON file, which the
        // first test finds in getFilesDir.
        intent.putExtra(EXTRA + "FILENAME", m.screen + "_playlist.json");
        return intent;
    }

    private int array(Manager m, String name) {
        // Builds names such as "Audio244980_track_files"; getIdentifier returns 0 when no such
        // array exists.
        return app.getResources().getIdentifier(m.screen + "_track_" + name, "array", app.getPackageName());
    }

    /** Registers the screen's template and asks for the expansion, as the screen's refresh does. */
    private void expand(Manager m, Playlist.ShuffleMode shuffleMode) {
        Playlist.PlaylistExpander template = new Playlist.PlaylistExpander(app);
        // For "Audio244980", substring(5) is "244980", giving
        // "Audio244980/playlist_723677_591227_244980", the same id AudioServiceTest builds.
        template.playlistId = m.screen + "/playlist_723677_591227_" + m.screen.substring(5);
        template.source = Playlist.PlaylistSource.AUTOMATIC;
        template.shuffleMode = shuffleMode;
        template.repeatMode = Playlist.RepeatMode.OFF;
        template.className = m.screen;
        // The template becomes the manager's current playlist before the EXPAND intent is sent.
        m.setCurrent.accept(template.build());
        Intent intent = intent(m, "EXPAND");
        intent.putExtra(EXTRA + "FILES_RES_ID", array(m, "files"));
        intent.putExtra(EXTRA + "TITLES_RES_ID", array(m, "titles"));
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array(m, "descriptions"));
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", array(m, "types"));
        // With this set, PLAYLIST_SAVED follows PLAYLIST_EXPANDED.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        // Only recorded; Host.runStarted delivers it.
        app.startService(intent);
    }

    private void load(Manager m, long maxAge) {
        Intent intent = intent(m, "LOAD");
        // The longest age, in ms, a saved playlist may have and still be loaded.
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        app.startService(intent);
    }

    /** The manager's broadcasts since the last call, as "ACTION STATUS". */
    private List<String> answers(Manager m) {
        List<String> answers = new ArrayList<>();
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            // Strips the manager's broadcast prefix; a broadcast without STATUS prints "null", as
            // in "PLAYLIST_EXPANDED null".
            answers.add(sent.getAction().replace("com.veltedor.ringtonayam." + m.screen + ".PlaylistManager.broadcast.", "")
                    + " " + sent.getStringExtra(EXTRA + "STATUS"));
        }
        // Clearing makes each call return only the broadcasts sent since the previous one.
        shadowOf(app).clearBroadcastIntents();
        return answers;
    }

    private static List<String> uris(Playlist playlist) {
        List<String> uris = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++) {
            // One "title uri" entry per item, such as "Tone 1 tone1.ogg".
            uris.add(playlist.getItem(i).title + " " + playlist.getUri(i));
        }
        return uris;
    }

    @Test
    public void eachManagerExpandsSavesAndLoadsItsScreensArrays() throws Exception {
        for (Manager m : MANAGERS) {
            ServiceController<? extends IntentService> controller = Robolectric.buildService(m.type).create();
            IntentService service = controller.get();
            expand(m, Playlist.ShuffleMode.SEQUENTIAL);
            Host.runStarted(service);
            assertEquals(m.screen, "[PLAYLIST_EXPANDED null, PLAYLIST_SAVED null]", answers(m).toString());
            assertEquals(PlaylistStatus.SAVED, m.status.apply(service));
            Playlist expanded = m.current.get();
            assertEquals("[Tone 1 tone1.ogg, Tone 2 tone2.ogg, Tone 3 tone3.ogg]", uris(expanded).toString());
            for (int i = 0; i < expanded.size(); i++) {
                assertTrue(expanded.getItem(i).isAsset());
                // openFd throws when the file is missing, so this checks that every expanded uri
                // names a real asset in the playlist's folder.
                app.getAssets().openFd(expanded.folder + "/" + expanded.getUri(i)).close();
            }

            // Expanded 23 hours ago: fresh for a day, and still 23 hours old after the screen saves it back.
            File file = new File(app.getFilesDir(), m.screen + "_playlist.json");
            JSONObject saved = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
            // 23 hours is 82,800,000 ms, taken off the saved timestamp so the file looks 23 hours
            // old.
            saved.put("timestamp", saved.getLong("timestamp") - 23 * 3600 * 1000L);
            Files.write(file.toPath(), saved.toString().getBytes("UTF-8"));
            // Clearing the current playlist makes the loaded result come only from the file.
            m.setCurrent.accept(null);
            load(m, 24 * 3600 * 1000L);
            Host.runStarted(service);
            assertEquals("[PLAYLIST_LOADED null]", answers(m).toString());
            assertEquals(uris(expanded), uris(m.current.get()));
            // Saves the loaded playlist back; the STALE answer against 22 hours below shows the
            // 23-hour-old timestamp was kept.
            app.startService(intent(m, "SAVE"));
            Host.runStarted(service);
            assertEquals("[PLAYLIST_SAVED null]", answers(m).toString());

            // 23 hours exceeds the 22-hour limit, so the load is refused as STALE.
            load(m, 22 * 3600 * 1000L);
            Host.runStarted(service);
            assertEquals("[PLAYLIST_NOT_LOADED STALE]", answers(m).toString());
            controller.destroy();
        }
    }

    @Test
    public void eachManagerShufflesAnExpansionWhenShuffleIsOn() {
        for (Manager m : MANAGERS) {
            ServiceController<? extends IntentService> controller = Robolectric.buildService(m.type).create();
            Set<List<String>> orders = new HashSet<>();
            for (int i = 0; i < 10; i++) {
                expand(m, Playlist.ShuffleMode.SHUFFLE);
                Host.runStarted(controller.get());
                // Collects each distinct order; with three tracks, a shuffled expansion has six
                // possible orders.
                orders.add(uris(m.current.get()));
            }
            assertTrue(m.screen, orders.size() > 1);
            controller.destroy();
        }
    }

    @Test
    public void eachManagerReportsMissingFileSaveWithoutPlaylistAndCancel() {
        for (Manager m : MANAGERS) {
            ServiceController<? extends IntentService> controller = Robolectric.buildService(m.type).create();
            IntentService service = controller.get();
            // Nothing has been saved under this manager's file name in this test, so the load
            // reports NOT_FOUND.
            load(m, 86400000L);
            Host.runStarted(service);
            assertEquals(m.screen, "[PLAYLIST_NOT_LOADED NOT_FOUND]", answers(m).toString());

            // With no current playlist, SAVE is answered with ERROR and ERROR_SAVING.
            m.setCurrent.accept(null);
            app.startService(intent(m, "SAVE"));
            Host.runStarted(service);
            assertEquals("[ERROR ERROR_SAVING]", answers(m).toString());

            // The worker is held, so the CANCEL reaches the LOAD still in the manager's hands.
            shadowOf(Host.worker(service)).pause();
            load(m, 86400000L);
            app.startService(intent(m, "CANCEL"));
            Host.runStarted(service);
            assertEquals("[ERROR CANCELLED_LOADING]", answers(m).toString());
            assertEquals(PlaylistStatus.CANCELLED_LOADING, m.status.apply(service));
            // The cancel holds for this instance, so an expand after it is reported cancelled, once.
            expand(m, Playlist.ShuffleMode.SEQUENTIAL);
            Host.runStarted(service);
            assertEquals("[ERROR CANCELLED_EXPANDING]", answers(m).toString());
            assertEquals(PlaylistStatus.CANCELLED_EXPANDING, m.status.apply(service));
            // Releases the held worker so that its queued work is not left behind when the service
            // is destroyed.
            shadowOf(Host.worker(service)).unPause();
            controller.destroy();
        }
    }

    @Test
    public void remoteM3uEntryExpandsIntoItsTracksAndAnUnreadableOneFailsTheExpansion() throws Exception {
        // Port 0 lets the system pick a free port, which base reads back.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/radio/list.m3u", exchange -> {
            // One entry titled by EXTINF and given as a relative name, then one absolute path with
            // no EXTINF line.
            byte[] body = "#EXTM3U\n#EXTINF:60,Song\nsong.mp3\n/sdcard/local.mp3\n".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/radio/";
            // build fetches and expands the M3U during the call, so the server must already be
            // running.
            Playlist playlist = new Playlist.PlaylistExpander("Audio244980/remote", "Remote")
                    .addTracks(new String[] {base + "list.m3u"}, new String[] {"Radio"}, new String[] {"d"}, new String[] {""})
                    .build();
            // The relative "song.mp3" is resolved against the list's base URL and takes the title
            // "Song"; the absolute path becomes both title and uri.
            assertEquals("[Song " + base + "song.mp3, /sdcard/local.mp3 /sdcard/local.mp3]", uris(playlist).toString());
            assertTrue(playlist.getItem(0).isCacheable());
            assertEquals(AudioItem.SourceType.FILE, playlist.getItem(1).source);
            // No context serves gone.m3u, so HttpServer answers 404, and build returns null
            // instead of a playlist.
            assertNull(new Playlist.PlaylistExpander("Audio244980/remote", "Remote")
                    .addTracks(new String[] {base + "gone.m3u"}, new String[] {"Radio"}, new String[] {"d"}, new String[] {"playlist"})
                    .build());
        } finally {
            server.stop(0);
        }
    }
}
