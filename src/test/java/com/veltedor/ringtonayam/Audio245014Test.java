/*
 * Drives the Audio245014 ringtone screen under Robolectric, with every background step run by
 * hand. settle runs started services and idles each IntentService's worker and the main looper
 * until no started service waits, so each check sees the app at rest. AsyncTask work runs inline,
 * and a local HttpServer answers status-page lookups for the stream track. Tests start the screen
 * from its home row and sometimes grow the saved playlist JSON between a close and an open. They
 * check the list, the controls, dialogs, toasts, preferences, the manager's broadcasts and the
 * system default sounds.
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
import android.app.IntentService;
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
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.common.io.ByteStreams;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio245014Test {
    /**
     * managerAnswers strips this prefix, leaving names such as PLAYLIST_EXPANDED.
     */
    private static final String MANAGER = "com.veltedor.ringtonayam.Audio245014.PlaylistManager.broadcast.";

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<Audio245014> controller;
    private Audio245014 screen;
    private HttpServer server;
    /**
     * Status-page requests served; trackInfoErrorPaths checks that a failed page is fetched only
     * once.
     */
    private int pageRequests;
    /**
     * Status code the page is sent with; a test sets 404 to make the lookup fail while the body
     * stays the same.
     */
    private int pageStatus = 200;

    @Before
    public void setUp() throws Exception {
        // A lookup runs inside execute(); its result waits for the main thread, as on a device.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Host.screens(5000);
        // Port 0 lets the system pick a free port; addTracksToTheSavedPlaylist reads it back for
        // the stream URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            pageRequests++;
            // Traced by the stream track-info test: 7 listeners, online, peak 20, max 50, 5
            // unique, bitrate 96, then the song title Evening News.
            byte[] body = "<html><body>7,1,20,50,5,96,Evening News</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(pageStatus, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Starts Audio245014 from its row on the home screen, with the intent that row started. */
    private void start() {
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView list = (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < list.getCount(); i++) {
            // The row is matched by the screen's title string, so a renamed title still finds it.
            if (app.getString(R.string.Audio245014_activity_title).equals(list.getItemAtPosition(i))) {
                shadowOf(list).performItemClick(i);
            }
        }
        // Built from the intent the home row started; start alone leaves the services' answers
        // pending, which withoutPlaylistOrRowTheScreenSaysSo relies on.
        controller = Robolectric.buildActivity(Audio245014.class, shadowOf(app).getNextStartedActivity()).setup();
        screen = controller.get();
    }

    private void open() throws Exception {
        start();
        settle();
    }

    /** Lets the services answer every intent the app sent, as the device would. */
    private void settle() throws Exception {
        // Loops because an answer can start further services, and stops once none waits; there is
        // no time limit, so a round that never drains hangs the test.
        do {
            Host.runStartedServices();
            // Each IntentService type is idled on its worker looper so the intents queued to it
            // are handled in this round.
            for (Class<? extends IntentService> type : new Class[] {Audio245014_PlaylistManager.class,
                    SetRingtoneService.class, AudioCacheLoader.class, AudioCacheSaver.class}) {
                shadowOf(Host.worker(Host.service(type))).idle();
            }
            // The main looper goes last so broadcasts the workers sent reach the screen.
            shadowOf(Looper.getMainLooper()).idle();
        } while (shadowOf(app).peekNextStartedService() != null);
    }

    private void close() throws Exception {
        // Settling after destroy lets the save started on leaving finish, so the next open finds
        // the saved playlist.
        controller.pause().stop().destroy();
        settle();
    }

    private View row(int position) {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        // Measuring and laying out at 480 by 1200 makes the recycler bind view holders; lookup is
        // by adapter position and fails for a row that is not laid out.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 1200);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        // Counts by the adapter, so titles lists every track and not only those on screen.
        for (int i = 0; i < ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount(); i++) {
            titles.add(((TextView) row(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(int id) throws Exception {
        // click and menu both settle so the service work they trigger finishes before the test
        // reads state.
        screen.findViewById(id).performClick();
        settle();
    }

    private void menu(int id) throws Exception {
        shadowOf(screen).clickMenuItem(id);
        settle();
    }

    /** Long-presses the row and picks the context menu entry with that text. */
    private void contextMenu(int position, int entry) throws Exception {
        // The long press opens a platform AlertDialog listing the entries; every entry with that
        // text gets clicked.
        row(position).performLongClick();
        ListView items = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getItemAtPosition(i).toString().equals(app.getString(entry))) {
                items.performItemClick(null, i, i);
            }
        }
        settle();
    }

    /**
     * Returns suffixes in sent order, then clears all recorded broadcasts, so each call yields
     * only what arrived since the previous one; a bare call just drains them.
     */
    private List<String> managerAnswers() {
        List<String> answers = new ArrayList<>();
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if (sent.getAction().startsWith(MANAGER)) {
                answers.add(sent.getAction().substring(MANAGER.length()));
            }
        }
        shadowOf(app).clearBroadcastIntents();
        return answers;
    }

    private String shownText(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** Picks Track info in the row's context menu: a progress dialog shows, then the info dialog. */
    private Dialog trackInfo(int position) throws Exception {
        contextMenu(position, R.string.audio_context_menu_track_info);
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // The info dialog is the last one shown, and the one just before it must be the progress
        // dialog.
        assertTrue(shown.get(shown.size() - 2) instanceof ProgressDialog);
        return shown.get(shown.size() - 1);
    }

    /** Adds to the saved playlist a tagged device file, a live stream on 127.0.0.1 and an asset that is not shipped. */
    private void addTracksToTheSavedPlaylist() throws Exception {
        File song = new File(app.getFilesDir(), "song.mp3");
        // Sixty-four zero bytes; the tags the dialog shows come from Host.tags for this path, not
        // from the file.
        Files.write(song.toPath(), new byte[64]);
        Host.tags(DataSource.toDataSource(song.getPath()), "Song", "The Band", "First Album", "1999");
        // Needs the file a previous open and close saved; the three new tracks land at positions
        // 3, 4 and 5 after the three tones.
        File saved = new File(app.getFilesDir(), "Audio245014_playlist.json");
        JSONObject playlist = new JSONObject(new String(Files.readAllBytes(saved.toPath()), "UTF-8"));
        JSONArray tracks = playlist.getJSONArray("tracks");
        tracks.put(new JSONObject().put("uri", song.getPath()).put("title", "Song").put("type", "file"));
        // The stream points at the local server, so its lookups reach /7.html and count in
        // pageRequests.
        tracks.put(new JSONObject().put("uri", "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3")
                .put("title", "Radio").put("description", "On air").put("type", "stream"));
        tracks.put(new JSONObject().put("uri", "missing.ogg").put("title", "Gone").put("description", "Not shipped")
                .put("type", "asset"));
        Files.write(saved.toPath(), playlist.toString().getBytes("UTF-8"));
    }

    private void reopenWithMoreTracks() throws Exception {
        // The first open and close create the saved file that addTracksToTheSavedPlaylist edits.
        open();
        close();
        addTracksToTheSavedPlaylist();
        open();
    }

    @Test
    public void firstStartExpandsAndSavesNextStartLoadsTheSavedFile() throws Exception {
        open();
        // First start: no saved file, so the manager reports NOT_LOADED, expands the arrays and
        // saves the result.
        assertEquals("[PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", managerAnswers().toString());
        assertEquals("[Tone 1, Tone 2, Tone 3]", titles().toString());
        close();
        // Drains the broadcasts sent while closing, so the next list shows only the second start.
        managerAnswers();
        open();
        // The second start loads the saved file and saves again.
        assertEquals("[PLAYLIST_LOADED, PLAYLIST_SAVED]", managerAnswers().toString());
        assertEquals("[Tone 1, Tone 2, Tone 3]", titles().toString());
    }

    @Test
    public void tappedRowPlaysAndTheControlsFollowTheService() throws Exception {
        open();
        AudioService service = Host.service(AudioService.class);
        row(1).performClick();
        settle();
        assertTrue(service.isPlaying());
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        assertEquals("Tone 2", text(R.id.track_title));
        assertEquals("0:05", text(R.id.time_total));
        // 2500 ms of the fake clock shows as 0:02, in whole seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals("0:02", text(R.id.time_current));

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // A user drag to 1000 ms; the service position and the label must follow.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1000, true);
        settle();
        assertEquals(1000, service.getPosition());
        assertEquals("0:01", text(R.id.time_current));

        click(R.id.pause);
        assertTrue(service.isPaused());
        assertTrue(shown(R.id.play));
        click(R.id.play);
        assertTrue(service.isPlaying());
        // Next from Tone 2 goes to Tone 3, and two prev steps bring it back to Tone 1.
        click(R.id.next);
        assertEquals("Tone 3", text(R.id.track_title));
        click(R.id.prev);
        click(R.id.prev);
        assertEquals("Tone 1", text(R.id.track_title));
        menu(R.id.stop);
        assertTrue(service.isStopped());
        assertTrue(shown(R.id.play));
        // Stop also resets the current time to 0:00.
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void aPausedTimeStopsBlinkingWhileTheScreenIsAwayAndBlinksAgainOnReturn() throws Exception {
        open();
        row(0).performClick();
        settle();
        click(R.id.pause);
        controller.pause().stop();
        View time = screen.findViewById(R.id.time_current);
        // While the screen is away the paused time stays VISIBLE over two 500 ms steps, so its
        // blinking is halted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, time.getVisibility());
        controller.restart().resume();
        settle();
        // After return the label must change visibility between two 500 ms steps, so blinking runs
        // again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        int blink = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(blink != time.getVisibility());
    }

    @Test
    public void shuffleAndRepeatFromIndicatorsAndMenuAreToastedAndKept() throws Exception {
        open();
        SharedPreferences prefs = app.getSharedPreferences("com.veltedor.ringtonayam.AudioActivity", 0);
        click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        // From OFF the repeat indicator cycles ONE_TRACK, ALL_TRACKS, OFF, with the matching toast
        // each time.
        int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
        String[] modes = {"ONE_TRACK", "ALL_TRACKS", "OFF"};
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            assertEquals(app.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], prefs.getString("REPEAT_MODE", null));
        }
        menu(R.id.shuffle_mode_on);
        menu(R.id.repeat_mode_single);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        close();
        // After close and open, the stored modes come back in the manager's current playlist and
        // in the service.
        open();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, Audio245014_PlaylistManager.getCurrentPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, Host.service(AudioService.class).getRepeatMode());
    }

    @Test
    public void afterShuffleATapPlaysTheRowThatWasTapped() throws Exception {
        open();
        AudioListAdapter adapter = (AudioListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        // Reshuffles until row 0 is no longer Tone 1, so a tap on it plays the shown title only if
        // taps follow the shuffled order.
        do {
            menu(R.id.shuffle_mode_on);
        } while (((AudioItem) adapter.getItem(0)).title.equals("Tone 1"));
        String shown = ((TextView) row(0).findViewById(R.id.row_title)).getText().toString();
        row(0).performClick();
        settle();
        assertEquals(shown, Host.service(AudioService.class).getNowPlayingText());
        assertEquals(shown, text(R.id.track_title));
        // Refreshed in resource order, the list still marks the row that plays.
        menu(R.id.shuffle_mode_off);
        menu(R.id.refresh);
        // After refresh in resource order, only the row whose title is playing is activated.
        for (int i = 0; i < 3; i++) {
            assertEquals(shown.equals(((TextView) row(i).findViewById(R.id.row_title)).getText().toString()),
                    row(i).isActivated());
        }
    }

    @Test
    public void shareFromMenuAndContextMenuSendsTheTrackText() throws Exception {
        open();
        row(0).performClick();
        settle();
        // The menu share uses the playing track, Tone 1; the context-menu share on row 2 uses its
        // own track, Tone 3.
        menu(R.id.share);
        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        assertEquals(app.getString(R.string.listening_to, "Tone 1"), sent.getStringExtra(Intent.EXTRA_TEXT));
        contextMenu(2, R.string.audio_context_menu_share);
        sent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(app.getString(R.string.listening_to, "Tone 3"), sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsTheFiguresOfAStreamAndTheTagsOfAFile() throws Exception {
        reopenWithMoreTracks();
        // Robolectric prepares a managed dialog only when it creates it; the stream, whose figures
        // reach the dialog through onPrepareDialog alone, is therefore looked up first.
        Dialog info = trackInfo(4);
        // Lines in the dialog are joined with the system line separator, and the song title
        // follows the track title after a blank line.
        String n = System.lineSeparator();
        assertEquals("Radio" + n + n + "Evening News", shownText(info, R.id.title_text));
        assertEquals(app.getString(R.string.metadata_status_online) + n + app.getString(R.string.metadata_current_listeners, 7, 5)
                + n + app.getString(R.string.metadata_peak_listeners, 20) + n + app.getString(R.string.metadata_max_listeners, 50)
                + n + app.getString(R.string.metadata_bitrate, 96), shownText(info, R.id.shoutcast_text));
        assertNull(shownText(info, R.id.artist_text));
        assertEquals("On air", shownText(info, R.id.description_text));

        // The same dialog instance comes back each time: the managed dialog is reused and only
        // filled again.
        assertEquals(info, trackInfo(3));
        assertEquals("Song", shownText(info, R.id.title_text));
        assertEquals("The Band", shownText(info, R.id.artist_text));
        assertEquals("First Album", shownText(info, R.id.album_text));
        assertEquals("1999", shownText(info, R.id.year_text));
        assertNull(shownText(info, R.id.shoutcast_text));

        assertEquals(info, trackInfo(0));
        // A shipped tone has no tags here, so title and description come from the playlist.
        assertEquals("Tone 1", shownText(info, R.id.title_text));
        assertNull(shownText(info, R.id.artist_text));
        assertEquals("A short 440 Hz tone", shownText(info, R.id.description_text));
    }

    @Test
    public void trackInfoErrorPaths() throws Exception {
        reopenWithMoreTracks();
        // A stream whose status page failed is remembered and not asked again.
        pageStatus = 404;
        Dialog info = trackInfo(4);
        assertEquals("Radio", shownText(info, R.id.title_text));
        assertNull(shownText(info, R.id.shoutcast_text));
        assertEquals(info, trackInfo(4));
        // One request, though the stream was asked about twice.
        assertEquals(1, pageRequests);
        // An asset that cannot be opened shows its title and description.
        assertEquals(info, trackInfo(5));
        assertEquals("Gone", shownText(info, R.id.title_text));
        assertEquals("Not shipped", shownText(info, R.id.description_text));
        // The progress dialog with no track to look up says so.
        screen.showDialog(3);
        settle();
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    private void answerStorageRequest(int result) throws Exception {
        // Answers the last request as the user would, for the storage permission alone.
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {result});
        settle();
    }

    @Test
    public void ringtoneNotificationAndAlarmAfterWriteSettingsAndStoragePermission() throws Exception {
        Host.writeSettings(false);
        open();
        contextMenu(0, R.string.audio_context_menu_ringtone);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.write_settings_permission_request),
                ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // The positive button opens the write-settings screen for a result, aimed at this package.
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:com.veltedor.ringtonayam", settings.getDataString());
        Host.writeSettings(true);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        // Nothing is set until the storage request is answered.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        Host.grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        answerStorageRequest(PackageManager.PERMISSION_GRANTED);
        // Rows 0 to 2 copy tone1.ogg, tone2.ogg and tone3.ogg, each to its own default type.
        assertDefault(RingtoneManager.TYPE_RINGTONE, "tone1.ogg");

        contextMenu(1, R.string.audio_context_menu_notification_sound);
        assertDefault(RingtoneManager.TYPE_NOTIFICATION, "tone2.ogg");
        contextMenu(2, R.string.audio_context_menu_alarm_sound);
        assertDefault(RingtoneManager.TYPE_ALARM, "tone3.ogg");
    }

    /** The system default of that type is a copy of the screen's asset. */
    private void assertDefault(int type, String asset) throws Exception {
        // Both streams are read in full and compared byte for byte.
        try (InputStream copy = app.getContentResolver().openInputStream(RingtoneManager.getActualDefaultRingtoneUri(app, type));
             InputStream original = app.getAssets().open("Audio245014/" + asset)) {
            assertArrayEquals(ByteStreams.toByteArray(original), ByteStreams.toByteArray(copy));
        }
    }

    @Test
    public void setAsIsRefusedWithoutStoragePermissionForAStreamAndWithoutStorage() throws Exception {
        // Write settings are already allowed, so only the storage permission is asked for.
        Host.writeSettings(true);
        reopenWithMoreTracks();
        contextMenu(0, R.string.audio_context_menu_alarm_sound);
        // Denied, so the alarm default stays unset.
        answerStorageRequest(PackageManager.PERMISSION_DENIED);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));

        Host.grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Row 4 is the stream, refused even with permission granted.
        contextMenu(4, R.string.audio_context_menu_ringtone);
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.ringtone)),
                ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        // Without storage even an asset tone is refused, and the default stays unset.
        Host.storage(false);
        contextMenu(0, R.string.audio_context_menu_notification_sound);
        assertEquals(app.getString(R.string.unable_to_set_no_external_storage, app.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void refreshSpinsUntilTheManagerAnswersAndGoToCurrentTrackToasts() throws Exception {
        open();
        managerAnswers();
        // The refresh item is read from the toolbar's menu, where its action view shows.
        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.action_bar)).getMenu().findItem(R.id.refresh);
        // No settle yet, so the expanded action view can be seen before the manager answers.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        settle();
        // Refresh expands the arrays again and saves; there is no NOT_LOADED this time.
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", managerAnswers().toString());
        assertFalse(refresh.isActionViewExpanded());
        assertEquals("[Tone 1, Tone 2, Tone 3]", titles().toString());
        menu(R.id.goto_current_track);
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(qualifiers = "w320dp-h330dp")
    public void goToCurrentTrackScrollsToThePlayingRow() throws Exception {
        open();
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        LinearLayoutManager rows = (LinearLayoutManager) recycler.getLayoutManager();
        // On this small screen row 2 must be scrolled into view before it can be tapped.
        recycler.scrollToPosition(2);
        settle();
        rows.findViewByPosition(2).performClick();
        settle();
        recycler.scrollToPosition(0);
        settle();
        assertTrue(rows.findLastVisibleItemPosition() < 2);
        menu(R.id.goto_current_track);
        assertTrue(rows.findLastVisibleItemPosition() >= 2);
    }

    @Test
    public void theCacheIndexLoadsAndTheCacheStatusFollowsThePlayerOnReturn() throws Exception {
        open();
        boolean loaded = false;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            // Any LOADED broadcast naming Audio245014_cache.dat counts.
            loaded |= "com.veltedor.ringtonayam.AudioCache.broadcast.LOADED".equals(sent.getAction())
                    && "Audio245014_cache.dat".equals(sent.getStringExtra("com.veltedor.ringtonayam.extra.FILENAME"));
        }
        assertTrue(loaded);
        row(0).performClick();
        settle();
        // Leaving and coming back; after return the cache status of tone1.ogg must read PLAYING.
        controller.pause().stop();
        settle();
        controller.restart().start().resume();
        settle();
        AudioCacheService cache = Host.service(AudioCacheService.class);
        assertEquals(CacheItem.CacheStatus.PLAYING, cache.getStatus("tone1.ogg"));
    }

    @Test
    public void withoutPlaylistOrRowTheScreenSaysSo() throws Exception {
        // No settle, so the manager has not answered and the screen has no playlist yet.
        start();
        screen.findViewById(R.id.prev).performClick();
        assertEquals(app.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
        settle();
        // A menu item built here rather than from a row's long press, so the screen has no
        // selected row.
        RoboMenuItem share = new RoboMenuItem(7);
        share.setGroupId(4);
        screen.onContextItemSelected(share);
        assertEquals(app.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
    }
}
