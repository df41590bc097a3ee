/*
 * Drives the Audio245036 screen end to end under Robolectric. Each test opens the screen from the
 * home screen's list, then taps rows, buttons, menu items and context menu items. It checks the
 * views against the bound AudioService and against the playlist manager's broadcasts. Every action
 * goes through settle(), which runs started services, idles each IntentService worker and then the
 * main looper, and repeats until no service start is pending, so asserts see the app at rest.
 * saveOtherTracks() must run before open(): it writes the playlist file the screen would otherwise
 * create, and it starts a local HttpServer whose answers the stream-info tests control and count.
 */
package com.veltedor.ringtonayam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.common.io.ByteStreams;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio245036Test {
    /**
     * broadcasts() strips this prefix, so asserts compare short action names such as
     * PLAYLIST_SAVED.
     */
    private static final String MANAGER = "com.veltedor.ringtonayam.Audio245036.PlaylistManager.broadcast.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The service instance bound in setUp, so tests read the playback state the screen drives
     * rather than only what the views show.
     */
    private AudioService player;
    private ActivityController<Audio245036> screen;
    private HttpServer server;
    /**
     * Body and HTTP status that the /7.html context answers with; each test that uses them sets
     * them before open(). pageHits counts requests so a test can prove a lookup was not repeated.
     */
    private String page;
    private int status = 200;
    private int pageHits;

    @Before
    public void setUp() {
        Host.startApp();
        // 5000 is the media length that later asserts check as the seek bar maximum and as "0:05"
        // total time.
        Host.media(5000);
        // A lookup runs inside execute(); its result waits for the main thread, as on a device.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        player = Host.service(AudioService.class);
        // Binding the START intents to these instances lets the screen's service connections reach
        // the same objects that the tests query.
        Host.bindable(new Intent("com.veltedor.ringtonayam.audio.action.START", null, app, AudioService.class), player);
        Host.bindable(new Intent("com.veltedor.ringtonayam.AudioCache.action.START", null, app, AudioCacheService.class),
                Host.service(AudioCacheService.class));
    }

    @After
    public void tearDown() {
        // Only saveOtherTracks() creates the server, so tests that never call it leave the field
        // null.
        if (server != null) {
            server.stop(0);
        }
    }

    /** Lets the services answer every intent the app sent, as the device would. */
    private void settle() throws Exception {
        // Runs at least once. The loop ends only when no started service intent is queued, because
        // answering one intent can start another service.
        do {
            Host.runStartedServices();
            // Each listed IntentService has its own worker looper. A type left out of this array
            // would leave its intents unhandled, and the loop could spin on it.
            for (Class<? extends IntentService> type : new Class[] {Audio245036_PlaylistManager.class,
                    SetRingtoneService.class, AudioCacheLoader.class, AudioCacheSaver.class}) {
                shadowOf(Host.worker(Host.service(type))).idle();
            }
            // Idled last, so broadcasts and results that the workers posted to the main thread are
            // delivered before the next check.
            shadowOf(Looper.getMainLooper()).idle();
        } while (shadowOf(app).peekNextStartedService() != null);
    }

    /** Taps the screen's title on the home screen and opens the screen it starts. */
    private Audio245036 open() throws Exception {
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Takes the first child of the content view as the list of screen titles.
        ListView titles = (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < titles.getCount(); i++) {
            // Picks the row by its label, which is also the title the first test expects the
            // opened screen to show.
            if (titles.getItemAtPosition(i).equals("Ringtones 7")) {
                titles.performItemClick(null, i, i);
            }
        }
        // Builds the screen from the intent the home screen actually started, so it gets the same
        // action and extras as a real launch.
        screen = Robolectric.buildActivity(Audio245036.class, shadowOf(app).getNextStartedActivity()).setup();
        settle();
        return screen.get();
    }

    private View row(Audio245036 a, int position) {
        RecyclerView list = (RecyclerView) a.findViewById(R.id.recycler);
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so the
        // list scrolls and the looper idles first.
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private List<String> rows(Audio245036 a) {
        List<String> titles = new ArrayList<>();
        RecyclerView list = (RecyclerView) a.findViewById(R.id.recycler);
        // Reads only attached children, so it lists the rows on screen in display order, not the
        // whole adapter.
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(text(list.getChildAt(i), R.id.row_title));
        }
        return titles;
    }

    private static String text(View in, int id) {
        TextView view = (TextView) in.findViewById(id);
        // A hidden field yields null, which is why info() strings contain "null" for fields a
        // track lacks.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private List<String> broadcasts() {
        List<String> actions = new ArrayList<>();
        // Broadcasts come back in send order, and the filter keeps that order, so asserts check
        // the sequence as well as the set.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (intent.getAction().startsWith(MANAGER)) {
                actions.add(intent.getAction().substring(MANAGER.length()));
            }
        }
        return actions;
    }

    /** Long-presses a row and picks an item of its context menu. */
    private void contextItem(Audio245036 a, int position, int title) throws Exception {
        row(a, position).performLongClick();
        // The context menu is shown as an AlertDialog. Its items are matched by their visible
        // string, so a renamed string resource still selects the right entry.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getItemAtPosition(i).toString().equals(a.getString(title))) {
                items.performItemClick(null, i, i);
            }
        }
        settle();
    }

    private void click(Audio245036 a, int id) throws Exception {
        a.findViewById(id).performClick();
        settle();
    }

    private void menu(Audio245036 a, int id) throws Exception {
        shadowOf(a).clickMenuItem(id);
        settle();
    }

    private String shared() {
        // Consumes the next started activity, so each share must be read exactly once before the
        // next one.
        return shadowOf(app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast().toString();
    }

    /** The info dialog's texts: title, artist, album, year, server figures, description. */
    private static String info() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        StringBuilder texts = new StringBuilder(text(dialog.getWindow().getDecorView(), R.id.title_text));
        for (int id : new int[] {R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text}) {
            texts.append("|").append(text(dialog.getWindow().getDecorView(), id));
        }
        ((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return texts.toString();
    }

    /** A saved playlist with a tagged file, a live stream, a remote file and an asset that is missing. */
    private String saveOtherTracks() throws Exception {
        // Port 0 lets the system pick a free port, and the host string is built from the port it
        // chose.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            pageHits++;
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        String host = "http://127.0.0.1:" + server.getAddress().getPort();
        // Four parallel arrays: locations, titles, descriptions and track types. Row positions 0
        // to 3 follow this order, and the description is the last field info() shows.
        Playlist saved = new Playlist.PlaylistExpander("Audio245036/playlist_723677_591227_245036", "Tones")
                .addTracks(new String[] {"/sdcard/Music/bells.mp3", host + "/;stream.mp3", host + "/song.mp3", "missing.ogg"},
                        new String[] {"Bells", "Radio", "Song", "Missing"},
                        new String[] {"Tagged", "Live", "Remote", "Gone"},
                        new String[] {"file", "stream", "download", "asset"})
                .build();
        // Saved under the file name the screen itself writes, so the next open() loads these four
        // tracks instead of the three default ones.
        new Playlist.PlaylistLoader(saved).save(app, "Audio245036_playlist.json");
        return host;
    }

    @Test
    public void opensWithItsThreeTracksExpandedThenLoadsTheSavedFile() throws Exception {
        Audio245036 a = open();
        assertEquals("Ringtones 7", a.getTitle().toString());
        assertEquals("[Tone 1, Tone 2, Tone 3]", rows(a).toString());
        // With no saved file, the manager reports it cannot load, expands the three bundled
        // tracks, and saves them.
        assertEquals("[PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", broadcasts().toString());
        assertTrue(app.getFileStreamPath("Audio245036_playlist.json").exists());

        // Settling after destroy lets any work started by teardown finish before the broadcasts
        // are cleared.
        screen.pause().stop().destroy();
        settle();
        shadowOf(app).clearBroadcastIntents();
        a = open();
        assertEquals("[Tone 1, Tone 2, Tone 3]", rows(a).toString());
        // The second open finds the file, so LOADED replaces NOT_LOADED and EXPANDED.
        assertEquals("[PLAYLIST_LOADED, PLAYLIST_SAVED]", broadcasts().toString());
    }

    @Test
    public void tappedRowPlaysAndTheControlsFollowTheService() throws Exception {
        Audio245036 a = open();
        row(a, 1).performClick();
        settle();
        assertTrue(player.isPlaying());
        assertEquals("Tone 2", player.getCurrentItem().title);
        assertEquals("Tone 2", text(a.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.VISIBLE, a.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.play).getVisibility());

        // Advancing the clock 2000 ms moves playback to about 2 s. The progress is checked in
        // [2000, 3000) because updates arrive on ticks, and the current time shows "0:02".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        SeekBar seekBar = (SeekBar) a.findViewById(R.id.seekbar);
        assertEquals(5000, seekBar.getMax());
        assertTrue(seekBar.getProgress() >= 2000 && seekBar.getProgress() < 3000);
        assertEquals("0:02", text(a.getWindow().getDecorView(), R.id.time_current));
        assertEquals("0:05", text(a.getWindow().getDecorView(), R.id.time_total));
    }

    @Test
    public void playPauseSkipSeekAndStop() throws Exception {
        Audio245036 a = open();
        row(a, 0).performClick();
        settle();
        click(a, R.id.pause);
        assertTrue(player.isPaused());
        assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
        click(a, R.id.play);
        assertTrue(player.isPlaying());
        click(a, R.id.next);
        assertEquals("Tone 2", player.getCurrentItem().title);
        assertEquals("Tone 2", text(a.getWindow().getDecorView(), R.id.track_title));
        click(a, R.id.prev);
        assertEquals("Tone 1", player.getCurrentItem().title);

        SeekBar seekBar = (SeekBar) a.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag would. The 3000 ms becomes the
        // service position and shows as "0:03".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3000, player.getPosition());
        assertEquals("0:03", text(a.getWindow().getDecorView(), R.id.time_current));

        menu(a, R.id.stop);
        assertTrue(player.isStopped());
        assertEquals("No track", text(a.getWindow().getDecorView(), R.id.track_title));
    }

    @Test
    public void skipBeforeThePlaylistArrivesSaysThereIsNone() throws Exception {
        // Built without open() or settle(), so no playlist has reached the screen when next is
        // tapped.
        screen = Robolectric.buildActivity(Audio245036.class).setup();
        screen.get().findViewById(R.id.next).performClick();
        assertEquals(app.getString(R.string.error_no_playlist), toast());
    }

    @Test
    public void shuffleAndRepeatFromIndicatorsAndMenuAreKept() throws Exception {
        Audio245036 a = open();
        click(a, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", toast());
        // Each repeat tap advances the mode: off, then one track, then all tracks, then off again.
        click(a, R.id.indicator_repeat);
        assertEquals("Repeating the current track", toast());
        click(a, R.id.indicator_repeat);
        assertEquals("Repeating all tracks", toast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
        click(a, R.id.indicator_repeat);
        assertEquals("Repeat is off", toast());
        click(a, R.id.indicator_shuffle);
        assertEquals("Shuffle is off", toast());

        menu(a, R.id.shuffle_mode_on);
        menu(a, R.id.repeat_mode_single);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
        // Sorted because shuffle reorders the rows. The check is only that the same three titles
        // remain.
        assertEquals("[Tone 1, Tone 2, Tone 3]", sorted(rows(a)));
        // Destroyed without settling. The reopened screen then reads both modes back from the
        // saved playlist.
        screen.pause().stop().destroy();
        a = open();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getPlaylist().repeatMode);
    }

    @Test
    public void afterShuffleATapPlaysTheRowThatWasTapped() throws Exception {
        Audio245036 a = open();
        RecyclerView list = (RecyclerView) a.findViewById(R.id.recycler);
        // Shuffles until Tone 1 leaves row 0, so the tap below hits a row whose position differs
        // from its place in resource order.
        do {
            menu(a, R.id.shuffle_mode_on);
        } while (((AudioItem) ((AudioListAdapter) list.getAdapter()).getItem(0)).title.equals("Tone 1"));
        String shown = rows(a).get(0);
        list.getChildAt(0).performClick();
        settle();
        // The track that plays is the one shown in the tapped row, not the one at that index in
        // resource order.
        assertEquals(shown, player.getNowPlayingText());
        assertEquals(shown, text(a.getWindow().getDecorView(), R.id.track_title));
        // Refreshed in resource order, the list still marks the row that plays.
        menu(a, R.id.shuffle_mode_off);
        menu(a, R.id.refresh);
        for (int i = 0; i < 3; i++) {
            // Exactly one row is activated, the one whose title matches the playing track.
            assertEquals(shown.equals(rows(a).get(i)), list.getChildAt(i).isActivated());
        }
    }

    private static String sorted(List<String> values) {
        values.sort(null);
        return values.toString();
    }

    @Test
    public void shareFromTheMenuAndFromARow() throws Exception {
        Audio245036 a = open();
        menu(a, R.id.share);
        // With nothing playing, the shared text names no track.
        assertEquals("Listening to Ringtonayam", shared());
        row(a, 1).performClick();
        settle();
        menu(a, R.id.share);
        assertEquals("Listening to Tone 2", shared());
        contextItem(a, 2, R.string.audio_context_menu_share);
        assertEquals("Listening to Tone 3", shared());
    }

    @Test
    public void sharingARemoteTrackAddsItsAddress() throws Exception {
        String host = saveOtherTracks();
        Audio245036 a = open();
        contextItem(a, 2, R.string.audio_context_menu_share);
        // A downloadable remote track adds its address to the text. The local file at row 0 gets
        // only its title.
        assertEquals("Listening to Song " + host + "/song.mp3", shared());
        contextItem(a, 0, R.string.audio_context_menu_share);
        assertEquals("Listening to Bells", shared());
    }

    @Test
    public void theCacheIndexLoadsAndAStaleStateIsClearedOnReturn() throws Exception {
        String song = saveOtherTracks() + "/song.mp3";
        Audio245036 a = open();
        AudioCacheService cache = Host.service(AudioCacheService.class);
        List<String> loaded = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (intent.getAction().equals("com.veltedor.ringtonayam.AudioCache.broadcast.LOADED")) {
                loaded.add(intent.getStringExtra("com.veltedor.ringtonayam.extra.FILENAME"));
            }
        }
        // The cache index is loaded exactly once, from the file this screen names.
        assertEquals("[Audio245036_cache.dat]", loaded.toString());
        // A PLAYING status set by hand stands in for a playback the screen no longer owns.
        // Restarting the screen must reset it to STOPPED.
        cache.setStatus(song, CacheItem.CacheStatus.PLAYING);
        screen.pause().stop().restart().start().resume();
        settle();
        assertEquals(CacheItem.CacheStatus.STOPPED, cache.getStatus(song));
    }

    @Test
    public void trackInfoShowsProgressThenTheTrack() throws Exception {
        Audio245036 a = open();
        row(a, 0).performLongClick();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The first context menu item is track info. The progress dialog appears before settling
        // because the lookup's result waits for the main thread.
        items.performItemClick(null, 0, 0);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        settle();
        // The bundled tone has only a title and a description, so the other fields are hidden.
        assertEquals("Tone 1|null|null|null|null|A short 440 Hz tone", info());
    }

    @Test
    public void trackInfoShowsTheTagsOfAFileAndTheFiguresOfAStream() throws Exception {
        saveOtherTracks();
        // Tags given for this file path are what the info dialog shows for row 0.
        Host.tags(DataSource.toDataSource("/sdcard/Music/bells.mp3"), "Bells", "The Ringers", "Chimes", "2011");
        // The assert below shows how this body is used: listeners 12 with 9 unique, peak 30, max
        // 100, bitrate 128 kbps, and the song appended to the track title after a blank line.
        page = "<html><body>12,1,30,100,9,128,Live Song</body></html>";
        Audio245036 a = open();
        contextItem(a, 1, R.string.audio_context_menu_track_info);
        assertEquals("Radio\n\nLive Song|null|null|null|Stream is online\nListeners: 12 (9 unique)\n"
                + "Peak listeners: 30\nMax listeners: 100\nBitrate: 128 kbps|Live", info());
        contextItem(a, 0, R.string.audio_context_menu_track_info);
        assertEquals("Bells|The Ringers|Chimes|2011|null|Tagged", info());
    }

    @Test
    public void aStreamWithoutFiguresIsNotAskedAgain() throws Exception {
        saveOtherTracks();
        // A 404 answer gives no figures. The second info request must reuse that outcome, so the
        // page is hit only once.
        status = 404;
        page = "<html><body>Not found</body></html>";
        Audio245036 a = open();
        contextItem(a, 1, R.string.audio_context_menu_track_info);
        assertEquals("Radio|null|null|null|null|Live", info());
        contextItem(a, 1, R.string.audio_context_menu_track_info);
        assertEquals("Radio|null|null|null|null|Live", info());
        assertEquals(1, pageHits);
    }

    @Test
    public void trackInfoOfAMissingAssetOrOfNoTrack() throws Exception {
        saveOtherTracks();
        Audio245036 a = open();
        contextItem(a, 3, R.string.audio_context_menu_track_info);
        assertEquals("Missing|null|null|null|null|Gone", info());
        // A progress dialog brought back with no lookup pending.
        a.showDialog(3);
        settle();
        assertEquals("Unable to get track info", toast());
    }

    private byte[] defaultSound(int type) throws Exception {
        // Reads the content behind the current default URI for a sound type, to compare byte for
        // byte with the asset that was set.
        try (InputStream in = app.getContentResolver().openInputStream(RingtoneManager.getActualDefaultRingtoneUri(app, type))) {
            return ByteStreams.toByteArray(in);
        }
    }

    @Test
    public void ringtoneNotificationAndAlarmAfterTheTwoPermissionSteps() throws Exception {
        Host.storage(true);
        // Write-settings access starts refused, so the first step shows a dialog that leads to the
        // system settings screen.
        Host.writeSettings(false);
        Audio245036 a = open();
        contextItem(a, 0, R.string.audio_context_menu_ringtone);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The settings screen is opened for this package only.
        assertEquals("package:com.veltedor.ringtonayam", settings.getDataString());

        Host.writeSettings(true);
        // Back from settings with access granted, the screen asks for storage permission. The
        // ringtone request uses code 1; the alarm case below answers code 3.
        shadowOf(a).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(1, shadowOf(a).getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(a).getLastRequestedPermission().requestedPermissions);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        a.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        // Settling lets the ringtone service copy the asset before the default sound is read.
        settle();

        byte[] tone = ByteStreams.toByteArray(app.getAssets().open("Audio245036/tone1.ogg"));
        assertArrayEquals(tone, defaultSound(RingtoneManager.TYPE_RINGTONE));
        // Once both steps are granted, notification and alarm are set without asking again.
        contextItem(a, 1, R.string.audio_context_menu_notification_sound);
        contextItem(a, 1, R.string.audio_context_menu_alarm_sound);
        tone = ByteStreams.toByteArray(app.getAssets().open("Audio245036/tone2.ogg"));
        assertArrayEquals(tone, defaultSound(RingtoneManager.TYPE_NOTIFICATION));
        assertArrayEquals(tone, defaultSound(RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void refusedStepsSetNothing() throws Exception {
        Host.storage(true);
        Host.writeSettings(false);
        Audio245036 a = open();
        contextItem(a, 0, R.string.audio_context_menu_alarm_sound);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());

        Host.writeSettings(true);
        contextItem(a, 0, R.string.audio_context_menu_alarm_sound);
        // A denied storage request leaves the alarm default unset.
        a.onRequestPermissionsResult(3, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED});
        settle();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void aLiveStreamIsRefusedAsRingtone() throws Exception {
        Host.storage(true);
        saveOtherTracks();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Audio245036 a = open();
        contextItem(a, 1, R.string.audio_context_menu_ringtone);
        assertEquals("A live stream cannot be set as the ringtone.", toast());
        // A live stream is refused with a toast before any service is started.
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void refreshSpinsUntilTheManagerAnswersAndGoToCurrentTrackSaysNone() throws Exception {
        Audio245036 a = open();
        MenuItem refresh = shadowOf(a).getOptionsMenu().findItem(R.id.refresh);
        shadowOf(app).clearBroadcastIntents();
        shadowOf(a).clickMenuItem(R.id.refresh);
        // The refresh item's action view stays expanded until the manager answers, then collapses.
        assertTrue(refresh.isActionViewExpanded());
        settle();
        assertFalse(refresh.isActionViewExpanded());
        // A refresh expands and saves again, without a load attempt.
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", broadcasts().toString());
        assertEquals("[Tone 1, Tone 2, Tone 3]", rows(a).toString());

        menu(a, R.id.goto_current_track);
        assertEquals("No current track", toast());
    }

    @Test
    @Config(qualifiers = "w320dp-h330dp")
    public void goToCurrentTrackScrollsToThePlayingRow() throws Exception {
        Audio245036 a = open();
        RecyclerView list = (RecyclerView) a.findViewById(R.id.recycler);
        LinearLayoutManager layout = (LinearLayoutManager) list.getLayoutManager();
        row(a, 2).performClick();
        settle();
        list.scrollToPosition(0);
        settle();
        assertTrue(layout.findLastVisibleItemPosition() < 2);
        menu(a, R.id.goto_current_track);
        assertTrue(layout.findLastVisibleItemPosition() >= 2);
    }
}
