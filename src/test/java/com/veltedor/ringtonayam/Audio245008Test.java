/*
 * Robolectric tests drive the Audio245008 screen end to end. Each test opens it from the
 * HomeActivity list as a user would, then works its rows, toolbar menu, context menu, dialogs,
 * seek bar and permission answers. Results are checked against the AudioService player, saved
 * files, shared preferences, broadcasts, toasts and RingtoneManager defaults. setUp makes
 * AsyncTasks run inline and fetches the player, and await is the one pump that lets the main
 * looper, started services and the playlist manager's worker move forward after every simulated
 * action. Tests that need a stream, a tagged device file and a missing asset first save a playlist
 * and start a local HTTP server whose page text the test sets. The view helpers all read the
 * screen field, so open must run before any of them.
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class Audio245008Test {
    /**
     * Prefix shared by preference file names and broadcast actions; for example, P +
     * "AudioActivity" names the preferences the shuffle test reads.
     */
    private static final String P = "com.veltedor.ringtonayam.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Fetched once in setUp; tests read play state, current index, position and repeat mode from
     * it rather than from the views alone.
     */
    private AudioService player;
    /**
     * Set by open and replaced when a test opens the screen a second time; the lifecycle tests
     * drive it directly.
     */
    private ActivityController<Audio245008> controller;
    private Audio245008 screen;
    /**
     * Created only by savedPlaylist, so it stays null in other tests and tearDown then skips the
     * stop.
     */
    private HttpServer server;
    /**
     * Body the server returns for every request, read when each request arrives, so a test may
     * change it between requests.
     */
    private String page;
    /**
     * Counts requests to the stream page so a test can prove a bad page is not fetched twice.
     */
    private int pageRequests;

    @Before
    public void setUp() {
        Host.screens(5000);
        // Running AsyncTask work with Runnable::run keeps it on the calling thread, so its results
        // are ready once the looper is idled instead of arriving later from real threads.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        player = Host.service(AudioService.class);
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Lets the main looper and the services the app started work until done holds. */
    private void await(BooleanSupplier done) throws Exception {
        // The deadline uses wall-clock time, not looper time, because the HTTP server and the
        // sleeps below are real.
        long end = System.currentTimeMillis() + 10000;
        do {
            // The main looper is idled both before and after the services and the worker run, so
            // results they post back to the main thread are delivered before done is checked.
            shadowOf(Looper.getMainLooper()).idle();
            Host.runStartedServices();
            shadowOf(Host.worker(Host.service(Audio245008_PlaylistManager.class))).idle();
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            // A short real sleep gives outside threads, such as the HTTP server, time to answer
            // between rounds.
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
        // Reaching the deadline fails the test instead of letting it hang.
        throw new AssertionError("timed out");
    }

    /** Opens the screen from the home screen, as a user does, and waits for its three rows. */
    private Audio245008 open() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The home screen's list is taken as the first child of the content view.
        ListView list = (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
        // Items are matched by the screen's title string rather than by position, so a reordered
        // home list still opens the right screen.
        for (int i = 0; i < list.getCount(); i++) {
            if (app.getString(R.string.Audio245008_activity_title).equals(list.getItemAtPosition(i))) {
                shadowOf(list).performItemClick(i);
            }
        }
        // The activity is built from the intent the home screen started, so it gets whatever that
        // intent carries.
        controller = Robolectric.buildActivity(Audio245008.class, shadowOf(home).getNextStartedActivity()).setup();
        screen = controller.get();
        // Rows are filled asynchronously by the playlist manager, so opening waits until the
        // adapter exists and holds three items.
        await(() -> rows().getAdapter() != null && rows().getAdapter().getItemCount() == 3);
        return screen;
    }

    private RecyclerView rows() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private String title(int row) {
        // findViewHolderForAdapterPosition only finds rows that are laid out, so callers ask only
        // for rows on screen.
        return ((TextView) rows().findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.row_title))
                .getText().toString();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        // A condition that is already true makes await run exactly one round of pumping after the
        // click.
        await(() -> true);
    }

    /** Long-presses a row and picks an entry of the context menu the system shows. */
    private void contextMenu(int row, int entry) throws Exception {
        rows().findViewHolderForAdapterPosition(row).itemView.performLongClick();
        // The long press shows the context menu as an AlertDialog whose list items are the
        // MenuItems, which are matched by title below.
        ListView items = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (app.getString(entry).equals(((MenuItem) items.getItemAtPosition(i)).getTitle().toString())) {
                shadowOf(items).performItemClick(i);
            }
        }
        await(() -> true);
    }

    private String shared() {
        // The share intent is started from the application, and asserting ACTION_SEND first
        // catches any other activity that was started.
        Intent send = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** A saved playlist the screen loads: a tagged device file, a live stream and an asset the app lacks. */
    private void savedPlaylist() throws Exception {
        // Port 0 lets the system pick a free port, which is read back when the stream URL is
        // built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            pageRequests++;
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            // Status is 200 only when the page contains "<body>" and 404 otherwise, so a test
            // chooses the answer just by what it puts in page.
            exchange.sendResponseHeaders(page.contains("<body>") ? 200 : 404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The tags given here for the device path are what the file row's info dialog later shows
        // as artist, album and year.
        Host.tags(DataSource.toDataSource("/sdcard/Music/song.mp3"), "Song", "The Band", "Live", "2019");
        // The four arrays are read in parallel: index i of paths, titles, descriptions and types
        // describes one track, so row 1 is the stream titled Radio.
        Playlist playlist = new Playlist.PlaylistExpander("Audio245008/playlist_723677_591227_245008", "Tones")
                .addTracks(new String[] {"/sdcard/Music/song.mp3",
                        "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3", "missing.ogg"},
                        new String[] {"My song", "Radio", "Gone"}, new String[] {"A file", "A stream", "No such asset"},
                        new String[] {"file", "stream", "asset"}).build();
        // Saving under the file name that the first test sees created makes the screen load this
        // playlist instead of its default tones.
        new Playlist.PlaylistLoader(playlist).save(app, "Audio245008_playlist.json");
    }

    /** The info dialog's text of that view, or null when the view is hidden. */
    private String info(int id) {
        TextView view = (TextView) ShadowDialog.getLatestDialog().findViewById(id);
        // A hidden view yields null, so asserts can tell a field that is absent from one that is
        // merely empty.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** The user answers the screen's last permission request; the system hands the answer back. */
    private void answerPermissionRequest(boolean granted) throws Exception {
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        // Only the first requested permission is checked; the answer is given for the whole
        // requested array.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        if (granted) {
            // The grant is recorded before the callback runs, so any check the screen makes while
            // handling the result already sees it.
            Host.grant(request.requestedPermissions);
        }
        // The answer goes to onRequestPermissionsResult directly, as the system would deliver it.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        await(() -> true);
    }

    private void respond(Dialog dialog, int button) throws Exception {
        ((android.support.v7.app.AlertDialog) dialog).getButton(button).performClick();
        await(() -> true);
    }

    private List<String> broadcasts(String prefix) {
        List<String> found = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (intent.getAction().startsWith(prefix)) {
                // The prefix is stripped so tests compare bare names such as PLAYLIST_SAVED.
                found.add(intent.getAction().substring(prefix.length()));
            }
        }
        return found;
    }

    /** An item of the options menu in the screen's toolbar. */
    private MenuItem menuItem(int id) {
        // The options menu belongs to the Toolbar found under appcompat's action_bar id.
        View bar = screen.getWindow().getDecorView().findViewById(android.support.v7.appcompat.R.id.action_bar);
        return ((Toolbar) bar).getMenu().findItem(id);
    }

    private void menu(int id) throws Exception {
        ((Toolbar) screen.getWindow().getDecorView().findViewById(android.support.v7.appcompat.R.id.action_bar))
                .getMenu().performIdentifierAction(id, 0);
        await(() -> true);
    }

    @Test
    public void opensWithItsThreeTracksExpandedThenLoaded() throws Exception {
        // Action prefix of the playlist manager's broadcasts; broadcasts strips it.
        String manager = P + "Audio245008.PlaylistManager.broadcast.";
        open();
        assertEquals("Tone 1", title(0));
        assertEquals("Tone 2", title(1));
        assertEquals("Tone 3", title(2));
        assertTrue(new File(app.getFilesDir(), "Audio245008_playlist.json").exists());
        // No saved file exists yet, so the manager reports it was not loaded, expands the
        // defaults, then saves them, in that order.
        assertEquals("[PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", broadcasts(manager).toString());

        // The first screen is destroyed and the broadcasts are cleared so the second open's list
        // holds only its own events.
        controller.pause().stop().destroy();
        await(() -> true);
        shadowOf(app).clearBroadcastIntents();
        open();
        assertEquals("Tone 3", title(2));
        assertEquals("PLAYLIST_LOADED", broadcasts(manager).get(0));
        // Loaded first and never expanded shows that the second open reused the file saved by the
        // first.
        assertFalse(broadcasts(manager).contains("PLAYLIST_EXPANDED"));
    }

    @Test
    public void aTappedRowPlaysAndTheControlsFollow() throws Exception {
        open();
        rows().findViewHolderForAdapterPosition(1).itemView.performClick();
        // Tapping row 1 plays index 1; the total of 0:05 and the seek bar max of 5000 both come
        // from Tone 2's length in milliseconds.
        await(() -> player.isPlaying());
        assertEquals(1, player.getPlaylist().getCurrentIndex());
        assertEquals("Tone 2", text(R.id.track_title));
        assertEquals("0:05", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(5000, seekBar.getMax());
        // 2100 ms of looper time moves the position shown to 0:02 and the progress to about 2000,
        // within 200.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals("0:02", text(R.id.time_current));
        assertEquals(2000, seekBar.getProgress(), 200);
    }

    @Test
    public void playPausePreviousNextSeekAndStop() throws Exception {
        open();
        rows().findViewHolderForAdapterPosition(0).itemView.performClick();
        await(() -> player.isPlaying());
        click(R.id.pause);
        assertTrue(player.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        View time = screen.findViewById(R.id.time_current);
        // While paused the time view blinks, so its visibility must change within 600 ms of looper
        // time.
        int shown = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(shown != time.getVisibility());
        click(R.id.play);
        await(() -> player.isPlaying());
        assertEquals(View.VISIBLE, time.getVisibility());
        click(R.id.next);
        await(() -> "Tone 2".equals(text(R.id.track_title)));
        click(R.id.prev);
        await(() -> "Tone 1".equals(text(R.id.track_title)));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The listener is called with fromUser true, as if the user dragged the bar to 3000 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        await(() -> true);
        // The player's position must land within 100 ms of 3000, and the shown time must read
        // 0:03.
        assertEquals(3000, player.getPosition(), 100);
        assertEquals("0:03", text(R.id.time_current));
        menu(R.id.stop);
        assertTrue(player.isStopped());
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void aPausedTimeStopsBlinkingWhileTheScreenIsAwayAndBlinksAgainOnReturn() throws Exception {
        open();
        rows().findViewHolderForAdapterPosition(0).itemView.performClick();
        await(() -> player.isPlaying());
        click(R.id.pause);
        controller.pause().stop();
        View time = screen.findViewById(R.id.time_current);
        // Checked twice, 500 ms apart, after stop: the time stays visible, so no blink runs while
        // the screen is away.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, time.getVisibility());
        // Bringing the screen back restarts the blink, so visibility changes again within 600 ms.
        controller.restart().resume();
        await(() -> true);
        int shown = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(shown != time.getVisibility());
    }

    @Test
    public void shuffleAndRepeatFromIndicatorsAndMenuAreKept() throws Exception {
        open();
        click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        // Each tap on the repeat indicator moves on one mode: current song, all songs, then off,
        // each with its own toast.
        String[] toasts = {app.getString(R.string.repeating_current_song), app.getString(R.string.repeating_all_songs),
                app.getString(R.string.repeat_is_off)};
        for (String toast : toasts) {
            click(R.id.indicator_repeat);
            assertEquals(toast, ShadowToast.getTextOfLatestToast());
        }
        SharedPreferences prefs = app.getSharedPreferences(P + "AudioActivity", 0);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("OFF", prefs.getString("REPEAT_MODE", null));
        // Choosing modes from the menu changes the saved preferences and the player but shows no
        // toast, unlike the indicators.
        int shownToasts = ShadowToast.shownToastCount();
        menu(R.id.repeat_mode_all);
        menu(R.id.shuffle_mode_off);
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
        assertEquals(shownToasts, ShadowToast.shownToastCount());
    }

    @Test
    public void afterShuffleATapPlaysTheRowThatWasTapped() throws Exception {
        open();
        // Shuffle is repeated until Tone 1 is no longer first, so the tap proves the shown order
        // is followed rather than the original index.
        do {
            menu(R.id.shuffle_mode_on);
        } while (((AudioItem) ((AudioListAdapter) rows().getAdapter()).getItem(0)).title.equals("Tone 1"));
        String shown = title(0);
        rows().findViewHolderForAdapterPosition(0).itemView.performClick();
        await(() -> player.isPlaying());
        assertEquals(shown, player.getNowPlayingText());
        assertEquals(shown, text(R.id.track_title));
        // Refreshed in resource order, the list still marks the row that plays.
        menu(R.id.shuffle_mode_off);
        menu(R.id.refresh);
        for (int i = 0; i < 3; i++) {
            // After the refresh, only the row whose title matches the playing track is activated.
            assertEquals(shown.equals(title(i)), rows().findViewHolderForAdapterPosition(i).itemView.isActivated());
        }
    }

    @Test
    public void shareFromTheContextMenuAndFromTheMenu() throws Exception {
        open();
        contextMenu(0, R.string.audio_context_menu_share);
        // Share text is "Listening to " followed by the title of the long-pressed row, or of the
        // playing track when shared from the menu.
        assertEquals("Listening to Tone 1", shared());
        rows().findViewHolderForAdapterPosition(1).itemView.performClick();
        await(() -> player.isPlaying());
        menu(R.id.share);
        assertEquals("Listening to Tone 2", shared());
    }

    @Test
    public void refreshSpinsUntilTheManagerAnswersAndGoToCurrentTrackToasts() throws Exception {
        open();
        shadowOf(app).clearBroadcastIntents();
        ((Toolbar) screen.getWindow().getDecorView().findViewById(android.support.v7.appcompat.R.id.action_bar))
                .getMenu().performIdentifierAction(R.id.refresh, 0);
        assertTrue(menuItem(R.id.refresh).isActionViewExpanded());
        // The spinner collapses only after the manager's answer has been pumped through.
        await(() -> !menuItem(R.id.refresh).isActionViewExpanded());
        assertEquals("PLAYLIST_EXPANDED", broadcasts(P + "Audio245008.PlaylistManager.broadcast.").get(0));
        assertEquals("Tone 3", title(2));
        menu(R.id.goto_current_track);
        // Nothing has played in this test, so going to the current track only shows a toast.
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(qualifiers = "w320dp-h330dp")
    public void goToCurrentTrackScrollsToThePlayingRow() throws Exception {
        open();
        LinearLayoutManager layout = (LinearLayoutManager) rows().getLayoutManager();
        rows().scrollToPosition(2);
        await(() -> layout.findViewByPosition(2) != null);
        // Row 2 is tapped only after it has been laid out, since findViewByPosition returns null
        // before then.
        layout.findViewByPosition(2).performClick();
        await(() -> player.isPlaying());
        rows().scrollToPosition(0);
        await(() -> true);
        assertTrue(layout.findLastVisibleItemPosition() < 2);
        menu(R.id.goto_current_track);
        // The menu item must scroll the list back until the playing row 2 is visible.
        assertTrue(layout.findLastVisibleItemPosition() >= 2);
    }

    @Test
    public void trackInfoOfAnAssetShowsProgressThenTitleAndDescription() throws Exception {
        open();
        contextMenu(0, R.string.audio_context_menu_track_info);
        // The progress dialog is the second-latest one, because the info dialog is shown after it.
        Dialog progress = ShadowDialog.getShownDialogs().get(ShadowDialog.getShownDialogs().size() - 2);
        assertEquals(app.getString(R.string.getting_track_info), shadowOf((ProgressDialog) progress).getMessage());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Tone 1", info(R.id.title_text));
        // An asset row has no artist, so that field is hidden.
        assertNull(info(R.id.artist_text));
        assertEquals("A short 440 Hz tone", info(R.id.description_text));
    }

    @Test
    public void trackInfoShowsStreamFiguresFileTagsAndSkipsABadStreamPage() throws Exception {
        savedPlaylist();
        open();
        // The page is set after opening and before the request, since the server reads it on each
        // request.
        page = "<html><body>12,1,30,100,9,128,Tom - Hit</body></html>";
        contextMenu(1, R.string.audio_context_menu_track_info);
        assertEquals("Radio\n\nTom - Hit", info(R.id.title_text));
        // The page's comma fields appear as 12 listeners, 9 unique, peak 30, max 100 and bitrate
        // 128, and the text after the last comma is added to the title.
        assertEquals("Stream is online\nListeners: 12 (9 unique)\nPeak listeners: 30\nMax listeners: 100\n"
                + "Bitrate: 128 kbps", info(R.id.shoutcast_text));
        assertNull(info(R.id.artist_text));

        contextMenu(0, R.string.audio_context_menu_track_info);
        assertEquals("My song", info(R.id.title_text));
        assertEquals("The Band", info(R.id.artist_text));
        assertEquals("Live", info(R.id.album_text));
        assertEquals("2019", info(R.id.year_text));
        assertEquals("A file", info(R.id.description_text));
        // A device file gets no stream figures, so that field is hidden.
        assertNull(info(R.id.shoutcast_text));

        contextMenu(2, R.string.audio_context_menu_track_info);
        assertEquals("Gone", info(R.id.title_text));
        assertNull(info(R.id.artist_text));
        assertEquals("No such asset", info(R.id.description_text));

        // A bad page is recorded, and that stream is not asked again.
        page = "<html>Not found</html>";
        contextMenu(1, R.string.audio_context_menu_track_info);
        contextMenu(1, R.string.audio_context_menu_track_info);
        // Two requests in total: the earlier good one and the first bad one; after the bad page
        // the stream is not asked again.
        assertEquals(2, pageRequests);
    }

    @Test
    public void ringtoneNotificationAndAlarmBecomeTheTrackAfterBothPermissionSteps() throws Exception {
        open();
        contextMenu(0, R.string.audio_context_menu_ringtone);
        // Agreeing in the first dialog leads to the system's write-settings screen.
        respond(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The setting is switched on before the result comes back, so the screen sees it when the
        // result is handled.
        Host.writeSettings(true);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        // With write settings allowed, the storage permission is asked for next.
        answerPermissionRequest(true);
        // Both permissions are now held, so the notification and alarm entries set their sounds
        // without further dialogs.
        contextMenu(0, R.string.audio_context_menu_notification_sound);
        contextMenu(0, R.string.audio_context_menu_alarm_sound);
        // Each default sound must hold exactly the bytes of the asset behind row 0.
        byte[] tone = ByteStreams.toByteArray(app.getAssets().open("Audio245008/tone1.ogg"));
        for (int type : new int[] {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
                RingtoneManager.TYPE_ALARM}) {
            // Setting the sound may finish off the main thread, so each default is waited for
            // before it is read.
            await(() -> RingtoneManager.getActualDefaultRingtoneUri(app, type) != null);
            try (InputStream in = app.getContentResolver().openInputStream(
                    RingtoneManager.getActualDefaultRingtoneUri(app, type))) {
                assertArrayEquals(tone, ByteStreams.toByteArray(in));
            }
        }
    }

    @Test
    public void refusedPermissionsSetNothing() throws Exception {
        open();
        contextMenu(0, R.string.audio_context_menu_alarm_sound);
        respond(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
        // Refusing the first dialog starts no settings screen.
        assertNull(shadowOf(app).getNextStartedActivity());
        // Write settings is allowed this time, but storage is refused, so the alarm default stays
        // unset.
        Host.writeSettings(true);
        contextMenu(0, R.string.audio_context_menu_alarm_sound);
        answerPermissionRequest(false);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void aLiveStreamIsRefusedAsAnAlarm() throws Exception {
        savedPlaylist();
        // Both permissions are in place before opening, so the only possible refusal comes from
        // the stream check.
        Host.writeSettings(true);
        Host.grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open();
        contextMenu(1, R.string.audio_context_menu_alarm_sound);
        // The toast names the sound type, formatted with the alarm_sound string.
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}
