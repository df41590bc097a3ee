/*
 * Drives the Audio244980 playlist screen the way a user reaches it, through its row on the home
 * list, and checks each result after Host.run has let posted work and services finish. Small
 * helpers click views, options items or context-menu entries and then call Host.run, so every
 * assertion sees the settled state. A local HTTP server on a system-chosen port answers the stream
 * status page, which lets the stream track-info dialog be checked, and it counts requests so a
 * repeated fetch shows up. Playlist manager broadcasts are read back as bare suffixes and cleared
 * on each read. Tests that need a file, a stream and a missing asset first run the screen once so
 * the saved playlist JSON exists, then close it, edit that file and reopen.
 */
package com.veltedor.ringtonayam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class Audio244980Test {
    /**
     * Common start of the playlist manager's broadcast actions; managerAnswers cuts it off, so an
     * action ending in "PLAYLIST_SAVED" is reported as just "PLAYLIST_SAVED".
     */
    private static final String MANAGER = "com.veltedor.ringtonayam.Audio244980.PlaylistManager.broadcast.";

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<Audio244980> controller;
    private Audio244980 screen;
    private HttpServer server;
    /**
     * Incremented by the /7.html handler on each hit; the failed-page test expects exactly 1 after
     * asking twice.
     */
    private int pageRequests;
    /**
     * Status the handler replies with; a test switches it to 404 after opening the screen so the
     * stream's status page fails.
     */
    private int pageStatus = 200;

    @Before
    public void setUp() throws Exception {
        // AsyncTask bodies run inline on the calling thread, so the track-info task completes
        // within the click instead of on a background executor.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Host.screens(5000);
        // Port 0 lets the system pick a free port; saveWithFileAndStream reads it back with
        // getAddress().getPort() to build the stream URI.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The stream URI saved later ends in "/;stream.mp3", and the status page is served from
        // /7.html on the same host and port; the last comma-separated field of the body is the
        // song title that the info dialog puts under the stream title.
        server.createContext("/7.html", exchange -> {
            pageRequests++;
            byte[] body = "<html><body>12,1,30,100,9,128,Night Song</body></html>".getBytes(StandardCharsets.UTF_8);
            // The body is sent with whatever pageStatus holds, so a 404 still arrives as an error
            // code carrying a body, not as an empty reply.
            exchange.sendResponseHeaders(pageStatus, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        // A delay of 0 closes the server at once without waiting for open exchanges.
        server.stop(0);
    }

    /** Starts Audio244980 as a user does: its row on the home screen, then the intent that row started. */
    private void start() {
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The home screen's list is the first child of its content view.
        ListView list = (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
        // Every row whose text equals the title string is clicked; if none matches, no activity
        // start is recorded and the next step gets no intent.
        for (int i = 0; i < list.getCount(); i++) {
            if (app.getString(R.string.Audio244980_activity_title).equals(list.getItemAtPosition(i))) {
                shadowOf(list).performItemClick(i);
            }
        }
        // setup() runs create, start, postCreate, resume and visible, so the screen is fully shown
        // before any helper touches its views.
        controller = Robolectric.buildActivity(Audio244980.class, shadowOf(app).getNextStartedActivity()).setup();
        screen = controller.get();
    }

    /** Starts the screen and lets its services answer. */
    private void open() throws Exception {
        start();
        Host.run();
    }

    private void close() throws Exception {
        // The lifecycle has to go down in order, pause then stop then destroy; Host.run afterwards
        // flushes what teardown triggered, so the next open starts from a quiet state.
        controller.pause().stop().destroy();
        Host.run();
    }

    private View row(int position) {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        // A RecyclerView binds no rows until it is measured and laid out; this 480 by 800 pixel
        // pass creates holders for the visible positions, and asking for a position that is off
        // screen returns null, which then throws.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        Host.run();
    }

    private void menu(int id) throws Exception {
        shadowOf(screen).clickMenuItem(id);
        Host.run();
    }

    /** Long-presses the row and picks the context menu entry with that text. */
    private void pick(int position, int entry) throws Exception {
        row(position).performLongClick();
        // The long press shows the context menu as a platform AlertDialog, which becomes the
        // latest dialog.
        android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        for (int i = 0; i < menu.getListView().getCount(); i++) {
            // Labels are compared with the resource string, so the match follows the app's own
            // text; the loop does not stop after a click, so duplicate labels would all be
            // clicked.
            if (menu.getListView().getItemAtPosition(i).toString().equals(app.getString(entry))) {
                shadowOf(menu).clickOnItem(i);
            }
        }
    }

    private List<String> managerAnswers() {
        List<String> answers = new ArrayList<>();
        // Keeps only the manager's actions, in the order they were sent.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if (sent.getAction().startsWith(MANAGER)) {
                answers.add(sent.getAction().substring(MANAGER.length()));
            }
        }
        // Because of this clear, each call returns only what arrived since the previous call;
        // tests call it and discard the result to drop older answers.
        shadowOf(app).clearBroadcastIntents();
        return answers;
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        // row(i) re-measures and re-lays out for every position; all three tones fit within the
        // 800 pixel height.
        for (int i = 0; i < recycler.getAdapter().getItemCount(); i++) {
            titles.add(((TextView) row(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    /** The saved playlist with a tagged file on the device, a live stream and an asset that is gone added after the three tones. */
    private void saveWithFileAndStream() throws Exception {
        // The file holds 64 zero bytes; Host.tags supplies metadata for its path, so the info
        // dialog can show tags without real audio.
        File tagged = new File(app.getFilesDir(), "bells.mp3");
        Files.write(tagged.toPath(), new byte[64]);
        Host.tags(DataSource.toDataSource(tagged.getPath()), "Bells", "The Ringers", "Chimes", "2011");
        // The saved file has to exist already, so callers open and close the screen first; three
        // entries are appended after the three tones, which makes positions 3, 4 and 5 the tagged
        // file, the stream and the missing asset.
        File saved = new File(app.getFilesDir(), "Audio244980_playlist.json");
        JSONObject playlist = new JSONObject(new String(Files.readAllBytes(saved.toPath()), "UTF-8"));
        JSONArray tracks = playlist.getJSONArray("tracks");
        tracks.put(new JSONObject().put("uri", tagged.getPath()).put("title", "Bells").put("type", "file"));
        tracks.put(new JSONObject().put("uri", "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3")
                .put("title", "Radio").put("description", "Live").put("type", "stream"));
        tracks.put(new JSONObject().put("uri", "gone.ogg").put("title", "Gone").put("description", "Deleted").put("type", "asset"));
        Files.write(saved.toPath(), playlist.toString().getBytes("UTF-8"));
    }

    @Test
    public void firstStartExpandsAndSavesNextStartLoadsTheSavedFile() throws Exception {
        open();
        // On a first start the manager reports that nothing was loaded, expands the playlist from
        // resources, then saves it.
        assertEquals("[PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", managerAnswers().toString());
        assertEquals("[Tone 1, Tone 2, Tone 3]", titles().toString());
        assertEquals(PlaylistStatus.SAVED, Audio244980_PlaylistManager.readStatus(screen));
        close();
        // Drops the answers sent while closing, so the second start is checked on its own.
        managerAnswers();

        open();
        // The second start reads the saved file, so there is no expansion, but it still saves.
        assertEquals("[PLAYLIST_LOADED, PLAYLIST_SAVED]", managerAnswers().toString());
        assertEquals("[Tone 1, Tone 2, Tone 3]", titles().toString());
    }

    @Test
    public void tappedRowPlaysAndTheControlsFollowTheService() throws Exception {
        open();
        AudioService service = Host.service(AudioService.class);
        row(0).performClick();
        Host.run();
        assertTrue(service.isPlaying());
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        assertEquals("Tone 1", text(R.id.track_title));
        assertEquals("0:05", text(R.id.time_total));
        // Advancing the main looper by two seconds lets the screen's periodic update read the
        // service position, which it shows as 0:02.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals("0:02", text(R.id.time_current));

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser set to true, as a drag would be; 4000 ms
        // reaches the service and is shown as 0:04.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
        Host.run();
        assertEquals(4000, service.getPosition());
        assertEquals("0:04", text(R.id.time_current));

        click(R.id.pause);
        assertTrue(service.isPaused());
        assertTrue(shown(R.id.play));
        List<Integer> blinks = new ArrayList<>();
        // Four half-second samples span two seconds; the check passes only if both VISIBLE and
        // INVISIBLE were seen, so the label toggled at least once in that window.
        for (int i = 0; i < 4; i++) {
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            blinks.add(screen.findViewById(R.id.time_current).getVisibility());
        }
        assertTrue(blinks.contains(View.VISIBLE) && blinks.contains(View.INVISIBLE));

        click(R.id.play);
        assertTrue(service.isPlaying());
        click(R.id.next);
        assertEquals("Tone 2", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Tone 1", text(R.id.track_title));
        // Stop comes from the options menu and must reset the current time to 0:00 and bring back
        // the play button.
        menu(R.id.stop);
        assertTrue(service.isStopped());
        assertTrue(shown(R.id.play));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void aPausedTimeStopsBlinkingWhileTheScreenIsAwayAndBlinksAgainOnReturn() throws Exception {
        open();
        row(0).performClick();
        Host.run();
        click(R.id.pause);
        // Stopping the activity must halt the blink; View.VISIBLE is 0, so four zeros mean the
        // label stayed steadily shown while the screen was away.
        controller.pause().stop();
        View time = screen.findViewById(R.id.time_current);
        List<Integer> away = new ArrayList<>();
        List<Integer> back = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            away.add(time.getVisibility());
        }
        assertEquals("[0, 0, 0, 0]", away.toString());
        // Restart followed by resume is the lifecycle path of a stopped activity that comes back.
        controller.restart().resume();
        Host.run();
        for (int i = 0; i < 4; i++) {
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            back.add(time.getVisibility());
        }
        assertTrue(back.contains(View.VISIBLE) && back.contains(View.INVISIBLE));
    }

    @Test
    public void shuffleAndRepeatFromIndicatorsAndMenuAreToastedAndKept() throws Exception {
        open();
        // Both modes are stored in this preferences file under PLAYLIST_MODE and REPEAT_MODE, and
        // the checks read them straight from it.
        SharedPreferences prefs = app.getSharedPreferences("com.veltedor.ringtonayam.AudioActivity", 0);
        click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
        String[] modes = {"ONE_TRACK", "ALL_TRACKS", "OFF"};
        // Each tap on the repeat indicator moves one step through ONE_TRACK, ALL_TRACKS and OFF,
        // and the toast names the new mode.
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            assertEquals(app.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], prefs.getString("REPEAT_MODE", null));
        }
        menu(R.id.shuffle_mode_on);
        menu(R.id.repeat_mode_all);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        close();
        open();
        // After the screen is closed and reopened, the manager's current playlist carries the
        // repeat mode that was kept.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, Audio244980_PlaylistManager.getCurrentPlaylist().repeatMode);
    }

    @Test
    public void afterShuffleATapPlaysTheRowThatWasTapped() throws Exception {
        open();
        AudioListAdapter adapter = (AudioListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        // Shuffle order is random, so it is retried until the first row is no longer Tone 1; the
        // tap then proves the row shown is played, not the track at that resource position.
        do {
            menu(R.id.shuffle_mode_on);
        } while (((AudioItem) adapter.getItem(0)).title.equals("Tone 1"));
        String shown = ((TextView) row(0).findViewById(R.id.row_title)).getText().toString();
        row(0).performClick();
        Host.run();
        assertEquals(shown, Host.service(AudioService.class).getNowPlayingText());
        assertEquals(shown, text(R.id.track_title));
        // Refreshed in resource order, the list still marks the row that plays.
        menu(R.id.shuffle_mode_off);
        menu(R.id.refresh);
        // Exactly the row whose title matches the playing track is activated, and every other row
        // is not.
        for (int i = 0; i < 3; i++) {
            assertEquals(shown.equals(((TextView) row(i).findViewById(R.id.row_title)).getText().toString()),
                    row(i).isActivated());
        }
    }

    @Test
    public void shareFromMenuAndContextMenuSendsTheTrackText() throws Exception {
        open();
        row(0).performClick();
        Host.run();
        menu(R.id.share);
        // Share from the menu names the playing Tone 1, while the context menu shares the
        // long-pressed row, Tone 2, even though Tone 1 is playing.
        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(app.getString(R.string.listening_to, "Tone 1"), sent.getStringExtra(Intent.EXTRA_TEXT));
        pick(1, R.string.audio_context_menu_share);
        sent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(app.getString(R.string.listening_to, "Tone 2"), sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * Returns null for a view that is not VISIBLE, so assertNull means the dialog hid that field.
     */
    private String infoText(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void trackInfoShowsStreamStatisticsAndTheTagsOfAFile() throws Exception {
        open();
        close();
        saveWithFileAndStream();
        open();
        // Position 4 is the stream; a progress dialog is the latest dialog until Host.run lets the
        // fetch finish, and the stream title and song are then joined by a blank line.
        pick(4, R.string.audio_context_menu_track_info);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        Host.run();
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Radio\n\nNight Song", infoText(info, R.id.title_text));
        assertTrue(infoText(info, R.id.shoutcast_text).startsWith(app.getString(R.string.metadata_status_online)));
        assertEquals("Live", infoText(info, R.id.description_text));

        // The same info dialog object is read after each later pick, so these checks expect the
        // screen to refill one dialog for every track.
        pick(3, R.string.audio_context_menu_track_info);
        Host.run();
        assertEquals("Bells", infoText(info, R.id.title_text));
        assertEquals("The Ringers", infoText(info, R.id.artist_text));
        assertEquals("Chimes", infoText(info, R.id.album_text));
        assertEquals("2011", infoText(info, R.id.year_text));
        // The tagged file is not a stream, so the stream figures are hidden.
        assertNull(infoText(info, R.id.shoutcast_text));

        // Tone 1 has no artist tag; its description comes from the playlist entry.
        pick(0, R.string.audio_context_menu_track_info);
        Host.run();
        assertEquals("Tone 1", infoText(info, R.id.title_text));
        assertNull(infoText(info, R.id.artist_text));
        assertEquals("A short 440 Hz tone", infoText(info, R.id.description_text));

        // Position 5 is gone.ogg, which cannot be opened, so its title and description come from
        // the saved JSON.
        pick(5, R.string.audio_context_menu_track_info);
        Host.run();
        assertEquals("Gone", infoText(info, R.id.title_text));
        assertEquals("Deleted", infoText(info, R.id.description_text));
    }

    @Test
    public void aStreamWhoseStatusPageFailedIsNotAskedAgain() throws Exception {
        open();
        close();
        saveWithFileAndStream();
        open();
        // The page fails only from here on; asking twice must reach the server once, and the title
        // is then shown without a song line.
        pageStatus = 404;
        pick(4, R.string.audio_context_menu_track_info);
        Host.run();
        pick(4, R.string.audio_context_menu_track_info);
        Host.run();
        assertEquals(1, pageRequests);
        assertEquals("Radio", infoText(ShadowDialog.getLatestDialog(), R.id.title_text));
    }

    @Test
    public void ringtoneNotificationAndAlarmAfterWriteSettingsAndStoragePermission() throws Exception {
        open();
        // Setting a ringtone goes through a confirm dialog, the write-settings screen for this
        // package, a storage permission request, and only then the default ringtone.
        pick(0, R.string.audio_context_menu_ringtone);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.run();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:com.veltedor.ringtonayam", settings.getDataString());
        // Write settings is granted before the result is delivered, so the screen sees the
        // permission once it handles that result.
        Host.writeSettings(true);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        Host.grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The request code is taken from the screen's own request, so onRequestPermissionsResult
        // matches its pending request.
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        Host.run();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

        // With both grants already in place, the notification and alarm picks run without further
        // dialogs.
        pick(1, R.string.audio_context_menu_notification_sound);
        Host.run();
        pick(2, R.string.audio_context_menu_alarm_sound);
        Host.run();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void refusedStoragePermissionSetsNothing() throws Exception {
        // Write settings is granted before opening, so the pick goes straight to the storage
        // request; denying it must leave the ringtone unset.
        Host.writeSettings(true);
        open();
        pick(0, R.string.audio_context_menu_ringtone);
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});
        Host.run();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void liveStreamIsRefusedAsRingtone() throws Exception {
        // With both grants present, the only refusal left is the stream type: the toast names the
        // alarm sound and no service is started.
        Host.writeSettings(true);
        Host.grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open();
        close();
        saveWithFileAndStream();
        open();
        pick(4, R.string.audio_context_menu_alarm_sound);
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void refreshSpinsUntilTheManagerAnswersAndGoToCurrentTrackToasts() throws Exception {
        open();
        managerAnswers();
        // The options menu lives on the Toolbar with id action_bar; the refresh item's action view
        // stays expanded while the manager is working.
        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.action_bar)).getMenu().findItem(R.id.refresh);
        // Clicked without Host.run, so the expanded state is observed before the manager answers;
        // it collapses once the answers arrive.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        Host.run();
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", managerAnswers().toString());
        assertFalse(refresh.isActionViewExpanded());
        // Nothing has been played yet, so going to the current track only shows the
        // no_current_track toast.
        menu(R.id.goto_current_track);
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    /**
     * The 330dp height keeps row 2 off screen when the list is at its top, so the last visible
     * position shows whether going to the current track scrolled the list.
     */
    @Test
    @Config(qualifiers = "w320dp-h330dp")
    public void goToCurrentTrackScrollsToThePlayingRow() throws Exception {
        open();
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        LinearLayoutManager rows = (LinearLayoutManager) recycler.getLayoutManager();
        // Row 2 has to be laid out before it can be clicked, so the list is scrolled to it first.
        recycler.scrollToPosition(2);
        Host.run();
        rows.findViewByPosition(2).performClick();
        Host.run();
        recycler.scrollToPosition(0);
        Host.run();
        assertTrue(rows.findLastVisibleItemPosition() < 2);
        menu(R.id.goto_current_track);
        assertTrue(rows.findLastVisibleItemPosition() >= 2);
    }

    @Test
    public void cacheIndexLoadsAndAReturnClearsAStalePlayingStatus() throws Exception {
        open();
        Intent loaded = null;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            // The last LOADED broadcast from the cache service is kept; its filename extra names
            // this screen's cache index.
            if (sent.getAction().equals("com.veltedor.ringtonayam.AudioCache.broadcast.LOADED")) {
                loaded = sent;
            }
        }
        assertEquals("Audio244980_cache.dat", loaded.getStringExtra("com.veltedor.ringtonayam.extra.FILENAME"));
        row(0).performClick();
        Host.run();
        AudioCacheService cache = Host.service(AudioCacheService.class);
        // Marks a track that is not playing as PLAYING; after stop and return the screen syncs the
        // cache, so only tone1.ogg, the tapped row, stays PLAYING.
        cache.setStatus("tone2.ogg", CacheItem.CacheStatus.PLAYING);
        controller.pause().stop();
        Host.run();
        controller.restart().resume();
        Host.run();
        assertEquals(CacheItem.CacheStatus.STOPPED, cache.getStatus("tone2.ogg"));
        assertEquals(CacheItem.CacheStatus.PLAYING, cache.getStatus("tone1.ogg"));
    }

    @Test
    public void withoutPlaylistOrRowTheScreenSaysSo() throws Exception {
        // Without Host.run no playlist has arrived yet, so Next shows error_no_playlist right
        // away.
        start();
        screen.findViewById(R.id.next).performClick();
        assertEquals(app.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
        Host.run();
        // A context item is sent while no row is selected, which must only show an error toast.
        RoboMenuItem share = new RoboMenuItem(7);
        share.setGroupId(4);
        screen.onContextItemSelected(share);
        assertEquals(app.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
        // Asking for the info dialog without a chosen track shows unable_to_get_track_info instead
        // of a dialog.
        screen.showDialog(3);
        Host.run();
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
