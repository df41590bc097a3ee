/*
 * Drives the Audio245011 ringtone screen end to end under Robolectric. Each test opens the screen
 * from the home screen's row, then acts on the list, the player bar, the menus and the dialogs. It
 * then checks what the screen, the AudioService and the sent broadcasts show. Helpers share state
 * through fields: open sets controller and screen, which list, row, view, text and pick then read,
 * and stream sets server, whose page field a test may change between requests. Work the screen
 * hands to services finishes only inside await, so most checks come right after an await.
 */
package com.veltedor.ringtonayam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class Audio245011Test {
    /**
     * Package prefix put before every broadcast action and extra name that sent compares; for
     * example "AudioCache.broadcast.LOADED" is matched as
     * "com.veltedor.ringtonayam.AudioCache.broadcast.LOADED".
     */
    private static final String P = "com.veltedor.ringtonayam.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Held for the whole test so checks can poll its state (isPlaying, getPosition, getRepeatMode)
     * while the screen drives it.
     */
    private AudioService player;
    private ActivityController<Audio245011> controller;
    private Audio245011 screen;
    private HttpServer server;
    /**
     * Atomic because the HttpServer handler runs on the server's own thread while the test thread
     * reads the count.
     */
    private final AtomicInteger pageRequests = new AtomicInteger();
    /**
     * Body the status page returns, read at each request, so a test can swap it between two
     * lookups.
     */
    private String page;

    @Before
    public void setUp() {
        Host.screens(5000);
        player = Host.service(AudioService.class);
    }

    @After
    public void tearDown() {
        // Only tests that call stream create a server, so it may still be null here.
        if (server != null) {
            server.stop(0);
        }
    }

    /** Lets the main looper, the started services and their threads work until done holds. */
    private void await(BooleanSupplier done) throws Exception {
        // Ten-second limit: a condition still false by then fails the test with "timed out"
        // instead of hanging.
        long end = System.currentTimeMillis() + 10000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Host.runStartedServices();
            // The second idle delivers what the services posted back to the main thread while
            // running, so done sees the screen after their answers.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            // The short sleep gives real background threads, such as the HTTP server's, time
            // between rounds.
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("timed out");
    }

    /** Taps the screen's row on the home screen and starts the intent it sends. */
    private void open(int tracks) throws Exception {
        // The home screen's list is the first child of its content view.
        ListView home = (ListView) ((ViewGroup) Robolectric.buildActivity(HomeActivity.class).setup().get()
                .findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < home.getCount(); i++) {
            if ("Ringtones 4".equals(home.getItemAtPosition(i))) {
                home.performItemClick(null, i, i);
            }
        }
        // The intent the home row started is used to build the screen, so the screen receives
        // exactly what the home row sends.
        controller = Robolectric.buildActivity(Audio245011.class, shadowOf(app).getNextStartedActivity()).setup();
        screen = controller.get();
        // tracks counts row views laid out, not playlist entries; on the small screen of
        // goToCurrentTrackScrollsToThePlayingRow only one of three rows fits, so that test passes
        // 1.
        await(() -> list().getChildCount() == tracks);
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    /**
     * row is an index among laid-out child views, which matches the adapter position only while
     * the list is scrolled to its top.
     */
    private String row(int row, int id) {
        return ((TextView) list().getChildAt(row).findViewById(id)).getText().toString();
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private View view(int id) {
        return screen.findViewById(id);
    }

    /** Long-presses a row and picks the context menu item of that title. */
    private void pick(int row, String title) {
        // The row fills a fresh builder through its context-menu listeners; the first entry whose
        // title equals title goes straight to the screen's onContextItemSelected, as a long press
        // then a tap would.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list().getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(title)) {
                screen.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        throw new AssertionError("no " + title);
    }

    private void playRow(int row) throws Exception {
        // Returns only once the service reports playing, so callers can read the bar right away.
        list().getChildAt(row).performClick();
        await(() -> player.isPlaying());
    }

    private Intent lastStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    private int sent(String action, String extra, String value) {
        int count = 0;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            // When extra is null any extras match; otherwise P + extra must equal value, so value
            // must be non-null whenever extra is.
            if ((P + action).equals(sent.getAction()) && (extra == null || value.equals(sent.getStringExtra(P + extra)))) {
                count++;
            }
        }
        return count;
    }

    /** A saved playlist the manager loads instead of expanding the screen's arrays. */
    private void saved(String[] files, String[] types) throws Exception {
        // Two files, for example, give "Track 0"/"About 0" and "Track 1"/"About 1", the strings
        // the info-dialog tests look for.
        String[] titles = new String[files.length];
        String[] descriptions = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            titles[i] = "Track " + i;
            descriptions[i] = "About " + i;
        }
        Playlist playlist = new Playlist.PlaylistExpander("Audio245011/playlist_723677_591227_245011", "Tones")
                .addTracks(files, titles, descriptions, types).build();
        // Saved under the name the screen loads at start; the first test shows that a saved file
        // leads to PLAYLIST_LOADED instead of PLAYLIST_EXPANDED.
        new Playlist.PlaylistLoader(playlist).save(app, "Audio245011_playlist.json");
    }

    private String stream() throws Exception {
        // Port 0 lets the system pick a free port, read back below when building the URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every status lookup in these tests lands here, so pageRequests shows whether a stream
        // was asked again.
        server.createContext("/7.html", exchange -> {
            pageRequests.incrementAndGet();
            byte[] body = page.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // Same host and port as the status page, with path "/;stream.mp3".
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    /** Asks for track info: the progress dialog shows at once, then the info dialog. */
    private Dialog trackInfo(int row) throws Exception {
        pick(row, "Track info");
        // Checked before any idling: the progress dialog must show at once on the pick, and the
        // info dialog only after await has let the lookup finish.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** The text of a field of the info dialog, or null when it is hidden. */
    private static String shown(Dialog info, int id) {
        TextView field = (TextView) info.findViewById(id);
        // Hidden fields yield null, so tests can assert that a field is absent.
        return field.getVisibility() == View.VISIBLE ? field.getText().toString() : null;
    }

    private static void ok(Dialog dialog) {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles so the dismissal and any work the click posted finish before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void opensWithItsThreeTracksExpandedThenLoadsThemSaved() throws Exception {
        open(3);
        assertEquals("Tone 1", row(0, R.id.row_title));
        assertEquals("A short 554 Hz tone", row(1, R.id.row_description));
        assertEquals("Tone 3", row(2, R.id.row_title));
        // The first start has no saved playlist, so the manager expands the screen's arrays and
        // announces it once; the cache index file loads as well.
        assertEquals(1, sent("Audio245011.PlaylistManager.broadcast.PLAYLIST_EXPANDED", null, null));
        assertEquals(1, sent("AudioCache.broadcast.LOADED", "extra.FILENAME", "Audio245011_cache.dat"));
        // Two service connections are bound while the screen lives, and destroying the screen must
        // unbind both.
        assertEquals(2, shadowOf(app).getBoundServiceConnections().size());
        controller.pause().stop().destroy();
        assertEquals(2, shadowOf(app).getUnboundServiceConnections().size());

        // Cleared so the counts below see only the second start, which loads the playlist the
        // first start saved.
        shadowOf(app).clearBroadcastIntents();
        open(3);
        assertEquals(1, sent("Audio245011.PlaylistManager.broadcast.PLAYLIST_LOADED", null, null));
        assertEquals(0, sent("Audio245011.PlaylistManager.broadcast.PLAYLIST_EXPANDED", null, null));
        assertEquals("Tone 3", row(2, R.id.row_title));
    }

    @Test
    public void tappedRowPlaysAndTheBarFollowsTheService() throws Exception {
        open(3);
        playRow(1);
        assertEquals("Tone 2", text(R.id.track_title));
        assertEquals("0:05", text(R.id.time_total));
        SeekBar bar = (SeekBar) view(R.id.seekbar);
        assertEquals(5000, bar.getMax());
        assertTrue(bar.isEnabled());
        assertEquals(View.GONE, view(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        assertTrue(list().getChildAt(1).isActivated());
        // Two seconds of the fake clock: the label shows 0:02 and the bar, in milliseconds out of
        // 5000, lies between 2000 and 3000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals("0:02", text(R.id.time_current));
        assertTrue(bar.getProgress() >= 2000 && bar.getProgress() < 3000);
    }

    @Test
    public void controlsPauseSkipSeekAndStop() throws Exception {
        open(3);
        playRow(0);
        view(R.id.pause).performClick();
        await(() -> player.isPaused());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        view(R.id.play).performClick();
        await(() -> player.isPlaying());
        view(R.id.next).performClick();
        await(() -> "Tone 2".equals(text(R.id.track_title)));
        view(R.id.prev).performClick();
        await(() -> "Tone 1".equals(text(R.id.track_title)));

        SeekBar bar = (SeekBar) view(R.id.seekbar);
        // Calls the listener as a user drag to 3000 ms would (fromUser true); the service position
        // and the 0:03 label must follow.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 3000, true);
        await(() -> player.getPosition() >= 3000);
        assertEquals("0:03", text(R.id.time_current));

        // Stop through the options menu resets the bar: no title, and the play button is back.
        shadowOf(screen).clickMenuItem(R.id.stop);
        await(() -> player.isStopped());
        assertEquals("No track", text(R.id.track_title));
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatFromIndicatorsAndMenuAreKept() throws Exception {
        open(3);
        // Shuffle and repeat choices persist in the shared preferences named P + "AudioActivity".
        SharedPreferences prefs = app.getSharedPreferences(P + "AudioActivity", 0);
        view(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        // Starting from OFF, the repeat indicator steps to repeating the current track, then to
        // all tracks; the service gets the last mode too.
        view(R.id.indicator_repeat).performClick();
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        view(R.id.indicator_repeat).performClick();
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());

        // Menu items set the modes directly; after shuffle off, the indicator again turns shuffle
        // on, then off.
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("OFF", prefs.getString("REPEAT_MODE", null));
        view(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        view(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void afterShuffleATapPlaysTheRowThatWasTapped() throws Exception {
        open(3);
        // Reshuffles until the first row is no longer Tone 1, so row 0 differs from resource order
        // and the tap plays what row 0 shows only if taps follow the shuffled order.
        do {
            shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        } while (((AudioItem) ((AudioListAdapter) list().getAdapter()).getItem(0)).title.equals("Tone 1"));
        // One round of idling lets the recycler rebind its rows to the shuffled order before row 0
        // is read.
        await(() -> true);
        String shown = row(0, R.id.row_title);
        playRow(0);
        assertEquals(shown, player.getNowPlayingText());
        assertEquals(shown, text(R.id.track_title));
        // Refreshed in resource order, the list still marks the row that plays.
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        shadowOf(app).clearBroadcastIntents();
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // After the re-expansion answer, each of the three rows must be activated exactly when its
        // title is the one playing.
        await(() -> sent("Audio245011.PlaylistManager.broadcast.PLAYLIST_EXPANDED", null, null) == 1);
        for (int i = 0; i < 3; i++) {
            assertEquals(shown.equals(row(i, R.id.row_title)), list().getChildAt(i).isActivated());
        }
    }

    @Test
    public void shareSendsWhatPlaysOrTheTrackPicked() throws Exception {
        open(3);
        playRow(1);
        // The menu share uses the playing track, Tone 2; the context-menu share below uses the
        // long-pressed row, Tone 3.
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent share = lastStarted();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("Listening to Tone 2", share.getStringExtra(Intent.EXTRA_TEXT));
        pick(2, "Share");
        assertEquals("Listening to Tone 3", lastStarted().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshSpinsUntilTheManagerAnswersAndGoToCurrentTrackSaysSo() throws Exception {
        open(3);
        shadowOf(app).clearBroadcastIntents();
        // The refresh item shows its action view while the manager works and collapses once
        // PLAYLIST_EXPANDED arrives.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        await(() -> sent("Audio245011.PlaylistManager.broadcast.PLAYLIST_EXPANDED", null, null) == 1);
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(3, list().getChildCount());
        // Nothing was played, so there is no row to scroll to and the screen toasts instead.
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(qualifiers = "w320dp-h330dp")
    public void goToCurrentTrackScrollsToThePlayingRow() throws Exception {
        // On this screen size row 2 is out of view at first, so it must be scrolled in before it
        // can be tapped.
        open(1);
        LinearLayoutManager layout = (LinearLayoutManager) list().getLayoutManager();
        list().scrollToPosition(2);
        await(() -> layout.findViewByPosition(2) != null);
        layout.findViewByPosition(2).performClick();
        await(() -> player.isPlaying());
        list().scrollToPosition(0);
        await(() -> true);
        // Back at the top, row 2 is out of view again; the menu item must bring it back.
        assertTrue(layout.findLastVisibleItemPosition() < 2);
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        await(() -> true);
        assertTrue(layout.findLastVisibleItemPosition() >= 2);
    }

    @Test
    public void trackInfoShowsTheFileTagsOrTheTrackAloneWhenTheAssetCannotBeOpened() throws Exception {
        // The device file gets these tags; "Bells" never shows because the dialog title comes from
        // the playlist title "Track 0".
        Host.tags(DataSource.toDataSource("/sdcard/Music/bells.mp3"), "Bells", "The Ringers", "Chimes", "2011");
        saved(new String[] {"/sdcard/Music/bells.mp3", "missing.ogg"}, new String[] {"file", "asset"});
        open(2);
        Dialog info = trackInfo(0);
        assertEquals("Track 0", shown(info, R.id.title_text));
        assertEquals("The Ringers", shown(info, R.id.artist_text));
        assertEquals("Chimes", shown(info, R.id.album_text));
        assertEquals("2011", shown(info, R.id.year_text));
        assertEquals("About 0", shown(info, R.id.description_text));
        assertEquals(null, shown(info, R.id.shoutcast_text));
        ok(info);

        // missing.ogg is not among the assets, so no tags are found: only title and description
        // show.
        info = trackInfo(1);
        assertEquals("Track 1", shown(info, R.id.title_text));
        assertEquals(null, shown(info, R.id.artist_text));
        assertEquals(null, shown(info, R.id.year_text));
        assertEquals("About 1", shown(info, R.id.description_text));
    }

    @Test
    public void streamInfoShowsTheServerFiguresAndSkipsAStreamWhosePageWasNotThem() throws Exception {
        // Traced through the dialog below: 12 listeners, 1 means online, peak 30, max 100, 9
        // unique, bitrate 128, and the song title added under the track title.
        page = "<html><body>12,1,30,100,9,128,Live Song</body></html>";
        saved(new String[] {stream()}, new String[] {"stream"});
        open(1);
        Dialog info = trackInfo(0);
        assertEquals("Track 0\n\nLive Song", shown(info, R.id.title_text));
        assertEquals("Stream is online\nListeners: 12 (9 unique)\nPeak listeners: 30\nMax listeners: 100\nBitrate: 128 kbps",
                shown(info, R.id.shoutcast_text));
        ok(info);

        // This page lacks the figures; the second lookup still requests it, which makes two
        // requests.
        page = "<html><body><h1>Welcome</h1></body></html>";
        ok(trackInfo(0));
        assertEquals(2, pageRequests.get());
        // Turned (recreated), the screen keeps the stream whose page was not the figures and asks it no more.
        controller.recreate();
        screen = controller.get();
        await(() -> list().getChildCount() == 1);
        info = trackInfo(0);
        assertEquals("Track 0", shown(info, R.id.title_text));
        assertEquals(null, shown(info, R.id.shoutcast_text));
        // Still two: the recreated screen answered from what it kept, with no third request.
        assertEquals(2, pageRequests.get());
    }

    @Test
    public void tonesNeedWriteSettingsThenStorageThenBecomeTheDefaults() throws Exception {
        // With write-settings permission off and storage present, setting a tone first asks for
        // the system write-settings screen and then for storage permission.
        Host.writeSettings(false);
        Host.storage(true);
        // Row 0 is an asset tone and row 1 a stream, used for the refusals at the end.
        saved(new String[] {"tone1.ogg", "http://127.0.0.1:9/;stream.mp3"}, new String[] {"asset", "stream"});
        open(2);
        pick(0, "Set as ringtone");
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.write_settings_permission_request), shown(ask, android.R.id.message));
        ok(ask);
        Intent settings = lastStarted();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:com.veltedor.ringtonayam", settings.getDataString());
        Host.writeSettings(true);
        // Returning from settings with the permission now granted leads straight to the storage
        // permission request.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(request.requestedPermissions));
        Host.grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A granted answer completes the pending ringtone request; the two later picks need no
        // further prompt.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        pick(0, "Set as notification sound");
        pick(0, "Set as alarm sound");
        // Each of the three defaults must be a byte-for-byte copy of the asset, read back through
        // the content resolver.
        byte[] tone = ByteStreams.toByteArray(app.getAssets().open("Audio245011/tone1.ogg"));
        for (int type : new int[] {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
            await(() -> RingtoneManager.getActualDefaultRingtoneUri(app, type) != null);
            try (InputStream in = app.getContentResolver().openInputStream(RingtoneManager.getActualDefaultRingtoneUri(app, type))) {
                assertArrayEquals(tone, ByteStreams.toByteArray(in));
            }
        }

        // A stream is refused before any copy, and once storage is gone an asset tone is refused
        // too.
        pick(1, "Set as alarm sound");
        assertEquals("A live stream cannot be set as the alarm sound.", ShadowToast.getTextOfLatestToast());
        Host.storage(false);
        pick(0, "Set as notification sound");
        assertEquals("No external storage: the notification sound cannot be set.", ShadowToast.getTextOfLatestToast());
    }
}
