/*
 * Robolectric tests of the Audio245021 screen, opened the way a user does, from the home screen's
 * row. Each test binds real service instances through Host, serves a statistics page from a local
 * HTTP server, then drives the screen through clicks, menus, context menus and permission results.
 * After every action, settle() runs the started services, the playlist manager's worker and the
 * main looper until nothing is pending, so the assertions see the final state. The tests check
 * playback and modes against the bound AudioService, and check dialogs, toasts and started intents
 * through the shadows.
 */
package com.veltedor.ringtonayam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class Audio245021Test {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Replaced on every start(), so a test that reopens the screen always checks the newest
     * instance.
     */
    private ActivityController<Audio245021> controller;
    private Audio245021 screen;
    private HttpServer server;
    /**
     * Read on the server's thread for each request; a test sets it to 404 to make the statistics
     * page fail.
     */
    private volatile int pageStatus = 200;
    /**
     * Counts requests for the statistics page, so a test can prove that a server that failed is
     * not asked again.
     */
    private volatile int pageRequests;
    /**
     * Kept so tests can ask the bound service for its state directly (playing, position, modes,
     * playlist) instead of reading it off the screen.
     */
    private AudioService player;

    @Before
    public void setUp() throws Exception {
        Host.startApp();
        // The tests below expect every track to last 5000 ms: a total of 0:05 and a seek bar
        // maximum of 5000.
        Host.media(5000);
        player = Host.service(AudioService.class);
        // Binding the START intent returns these instances, so the screen controls the same player
        // the assertions read.
        Host.bindable(new Intent("com.veltedor.ringtonayam.audio.action.START", null, app, AudioService.class), player);
        Host.bindable(new Intent("com.veltedor.ringtonayam.AudioCache.action.START", null, app, AudioCacheService.class),
                Host.service(AudioCacheService.class));
        // External storage starts out available; one test removes it to check that a notification
        // sound is refused.
        Host.storage(true);
        // The lookups run inside execute(); their results wait for the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Port 0 lets the system pick a free port; savePlaylist() reads the real port back from
        // getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Per the assertions, the first field shows as the listener count, the fifth as the unique
        // count and the last as the song title.
        server.createContext("/7.html", exchange -> {
            pageRequests++;
            byte[] body = "<html><body>12,1,30,100,9,128,Evening Bells</body></html>".getBytes(StandardCharsets.UTF_8);
            // The body is sent with any status, so a 404 still returns a page that the screen must
            // not use.
            exchange.sendResponseHeaders(pageStatus, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        // Delay 0 closes the server at once, so the next test's server never waits on this one.
        server.stop(0);
    }

    /** Opens the screen as a user does: the home screen's row "Ringtones 6". */
    private void open() throws Exception {
        start();
        settle();
    }

    private void start() {
        // setup() runs the home screen through create, start and resume, so its list of screens is
        // laid out and clickable.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView screens = (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < screens.getCount(); i++) {
            if ("Ringtones 6".equals(screens.getItemAtPosition(i))) {
                // The row is clicked through the list itself, so the home screen starts the same
                // intent a tap would start.
                screens.performItemClick(screens.getChildAt(i), i, i);
            }
        }
        // Robolectric records each start twice: as started, and as started for a result.
        shadowOf(home).getNextStartedActivityForResult();
        // The screen is built from the intent the home screen started, so it gets the same extras
        // as on a device.
        controller = Robolectric.buildActivity(Audio245021.class, shadowOf(home).getNextStartedActivity()).setup();
        screen = controller.get();
    }

    /** Lets the started services, the playlist manager's worker and the main thread run. */
    private void settle() throws Exception {
        // The loop repeats because work done in one pass can start another service; it ends only
        // when no started service is waiting. Services run first so their work reaches the worker,
        // and the main looper runs last to deliver the results.
        do {
            Host.runStartedServices();
            shadowOf(Host.worker(Host.service(Audio245021_PlaylistManager.class))).idle();
            shadowOf(Looper.getMainLooper()).idle();
        } while (shadowOf(app).peekNextStartedService() != null);
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        settle();
    }

    private void menu(int id) throws Exception {
        shadowOf(screen).clickMenuItem(id);
        settle();
    }

    /** Long-presses a row and picks the context menu item with that title. */
    private void contextMenu(int row, int title) {
        // Robolectric shows the context menu as an AlertDialog whose items are MenuItems, so the
        // item is found by its title rather than by its position.
        list().getChildAt(row).performLongClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getItem(i)).getTitle().toString().equals(screen.getString(title))) {
                shadowOf(menu).clickOnItem(i);
                return;
            }
        }
        fail("no context menu item " + screen.getString(title));
    }

    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private String shared() {
        // Taking the started activity consumes it, so the next share in the same test reads its
        // own intent.
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    private String infoTitle() {
        // The lookup posts its result to the main looper, so the dialog shows its final title only
        // after idling.
        shadowOf(Looper.getMainLooper()).idle();
        return text(ShadowDialog.getLatestDialog(), R.id.title_text);
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** The info dialog's button closes it. */
    private static void close(Dialog dialog) {
        ((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** A playlist saved by an earlier run: a live stream, a device file, a lost asset and a tone. */
    private void savePlaylist() throws Exception {
        // The stream URL names only the local server; the info lookup asks that same host and port
        // for /7.html, which is what pageRequests counts.
        String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream";
        // The four arrays are parallel, and index i across them makes one track: URI, title,
        // description and type. Row 0 is the stream, 1 the device file, 2 the lost asset and 3 the
        // tone.
        Playlist saved = new Playlist.PlaylistExpander("Audio245021/playlist_723677_591227_245021", "Tones").addTracks(
                new String[] {stream, "/sdcard/Music/bells.mp3", "lost.ogg", "tone1.ogg"},
                new String[] {"Radio", "Bells", "Lost", "Tone 1"},
                new String[] {"Live", "From the phone", "Gone", "A short 440 Hz tone"},
                new String[] {"stream", "file", "asset", "asset"}).build();
        // Once this file exists, opening the screen loads it instead of expanding the default
        // tracks.
        new Playlist.PlaylistLoader(saved).save(app, "Audio245021_playlist.json");
    }

    @Test
    public void opensWithItsThreeTracksThenLoadsThemFromTheSavedFile() throws Exception {
        open();
        // First start: nothing saved, so the manager expands the arrays (two tones and the M3U's
        // one) and saves them.
        assertEquals(3, list().getAdapter().getItemCount());
        assertEquals("Tone 3", ((TextView) list().getChildAt(2).findViewById(R.id.row_title)).getText().toString());
        // SAVED marks a playlist that was expanded and then written; on the second opening, FRESH
        // marks one that was read back.
        assertEquals(PlaylistStatus.SAVED, Audio245021_PlaylistManager.readStatus(app));
        // The screen is destroyed before reopening, so the second open() is a full start that must
        // read the saved file.
        controller.pause().stop().destroy();

        open();
        assertEquals(PlaylistStatus.FRESH, Audio245021_PlaylistManager.readStatus(app));
        assertEquals(3, list().getAdapter().getItemCount());
    }

    @Test
    public void tappedRowPlaysWithTitleTimeAndSeekBarFollowingTheService() throws Exception {
        open();
        // Row 1 of the default playlist is Tone 2.
        list().getChildAt(1).performClick();
        settle();
        assertTrue(player.isPlaying());
        assertEquals("Tone 2", player.getCurrentItem().title);
        assertEquals("Tone 2", text(R.id.track_title));
        assertEquals("0:05", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // Advancing the clock two seconds lets the screen's periodic updates move the current time
        // to 0:02.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("0:02", text(R.id.time_current));
        assertEquals(5000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        // At least 2000 rather than exactly 2000, because the position depends on how the clock
        // steps fall.
        assertTrue(((SeekBar) screen.findViewById(R.id.seekbar)).getProgress() >= 2000);
        // The playing row is marked as activated, which is how the list highlights it.
        assertTrue(list().getChildAt(1).isActivated());
    }

    @Test
    public void playPausePreviousNextSeekAndStop() throws Exception {
        open();
        click(R.id.play);
        assertEquals("Tone 1", player.getCurrentItem().title);
        click(R.id.pause);
        assertTrue(player.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(player.isPlaying());
        click(R.id.next);
        assertEquals("Tone 2", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Tone 1", text(R.id.track_title));

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag would call it; 3000 ms
        // seeks the player and shows 0:03.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        settle();
        assertEquals(3000, player.getPosition());
        assertEquals("0:03", text(R.id.time_current));

        menu(R.id.stop);
        assertTrue(player.isStopped());
        assertEquals("No track", text(R.id.track_title));
    }

    @Test
    public void previousAndNextWithoutAPlaylistSayThereIsNone() throws Exception {
        // Without settle(), the playlist manager has not run yet, so the screen has no playlist to
        // step through.
        start();
        screen.findViewById(R.id.next).performClick();
        assertEquals("No playlist", toast());
    }

    @Test
    public void shuffleAndRepeatFromIndicatorsAndMenuAreKept() throws Exception {
        open();
        // Repeat cycles off, one track, all tracks and back to off, one step per click of its
        // indicator.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", toast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", toast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all tracks", toast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", toast());

        menu(R.id.shuffle_mode_off);
        menu(R.id.repeat_mode_single);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
        controller.pause().stop().destroy();

        // After reopening, the modes set from the menu are read from the saved playlist, which
        // shows they were stored with it.
        open();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getPlaylist().repeatMode);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player.getPlaylist().shuffleMode);
    }

    @Test
    public void shareFromTheMenuAndFromARow() throws Exception {
        open();
        // With nothing playing, the share text names the app; once row 0 plays it names that
        // track, and a row's context menu shares that row, not the playing track.
        menu(R.id.share);
        assertEquals("Listening to Ringtonayam", shared());
        list().getChildAt(0).performClick();
        settle();
        menu(R.id.share);
        assertEquals("Listening to Tone 1", shared());
        contextMenu(2, R.string.audio_context_menu_share);
        assertEquals("Listening to Tone 3", shared());
    }

    @Test
    public void trackInfoOfAStreamShowsItsServerStatisticsAndSkipsAFailedServer() throws Exception {
        savePlaylist();
        open();
        contextMenu(0, R.string.audio_context_menu_track_info);
        String nl = System.getProperty("line.separator");
        // The dialog title joins the track title and the server's song title with a blank line,
        // using the platform line separator.
        assertEquals("Radio" + nl + nl + "Evening Bells", infoTitle());
        assertTrue(text(ShadowDialog.getLatestDialog(), R.id.shoutcast_text).contains("Listeners: 12 (9 unique)"));
        close(ShadowDialog.getLatestDialog());

        // A server that gives no statistics page is remembered and not asked again.
        pageStatus = 404;
        contextMenu(0, R.string.audio_context_menu_track_info);
        assertEquals("Radio", infoTitle());
        close(ShadowDialog.getLatestDialog());
        contextMenu(0, R.string.audio_context_menu_track_info);
        assertEquals("Radio", infoTitle());
        assertEquals(2, pageRequests);
    }

    @Test
    public void trackInfoOfAFileShowsItsTagsAndOfALostAssetItsOwnTexts() throws Exception {
        savePlaylist();
        // The artist and year shown come from these tags, while the title and description come
        // from the playlist entry.
        Host.tags(DataSource.toDataSource("/sdcard/Music/bells.mp3"), "", "The Ringers", "Chimes", "2011");
        open();
        contextMenu(1, R.string.audio_context_menu_track_info);
        assertEquals("Bells", infoTitle());
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("The Ringers", text(info, R.id.artist_text));
        assertEquals("2011", text(info, R.id.year_text));
        assertEquals("From the phone", text(info, R.id.description_text));
        close(info);

        contextMenu(2, R.string.audio_context_menu_track_info);
        assertEquals("Lost", infoTitle());
        info = ShadowDialog.getLatestDialog();
        // A lost asset has no tags, so its artist row is hidden and only the playlist's own texts
        // are shown.
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        assertEquals("Gone", text(info, R.id.description_text));
    }

    @Test
    public void progressDialogWithNoTrackToLookUpSaysItGotNoInfo() throws Exception {
        open();
        // As Android restores the progress dialog of a screen recreated (turned, say) during a
        // lookup, which Robolectric does not do: the new screen has no track to look up.
        screen.showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Unable to get track info", toast());
    }

    @Test
    public void alarmSoundIsSetOnceSettingsAndStorageAreAllowed() throws Exception {
        // Writing system settings starts out refused, so setting the alarm sound must first ask
        // for that grant.
        Host.writeSettings(false);
        open();
        contextMenu(0, R.string.audio_context_menu_alarm_sound);
        // Changing a system setting needs the user's grant, asked for on the settings screen.
        android.support.v7.app.AlertDialog ask = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.write_settings_permission_request), text(ask, android.R.id.message));
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        Host.writeSettings(true);
        // The result code is 0, yet the flow goes on, because the screen checks the grant again
        // instead of trusting the result.
        shadowOf(screen).receiveResult(settings, 0, null);
        // Then the storage permission, asked for with the menu group as request code.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        screen.onRequestPermissionsResult(3, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});

        Intent set = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        AudioItem item = set.getParcelableExtra("com.veltedor.ringtonayam.SetRingtoneService.AUDIO_ITEM");
        assertEquals("tone1.ogg", item.uri);
        assertEquals("Audio245021", set.getStringExtra("com.veltedor.ringtonayam.SetRingtoneService.AUDIO_FOLDER"));
        // Type 4 is RingtoneManager.TYPE_ALARM, matching the alarm sound item; row 0 of the
        // default playlist is tone1.ogg in the Audio245021 folder.
        assertEquals(4, set.getIntExtra("com.veltedor.ringtonayam.SetRingtoneService.RINGTONE_TYPE", 0));
    }

    @Test
    public void storageRefusedBeforeIsExplainedAndARefusalSetsNothing() throws Exception {
        open();
        // Because the storage permission counts as refused before, the screen explains why it
        // needs storage before asking again.
        shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        contextMenu(0, R.string.audio_context_menu_notification_sound);
        android.support.v7.app.AlertDialog ask = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.file_save_permission_request), text(ask, android.R.id.message));
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Request code 2 is the notification sound's menu group, which the permission result must
        // carry back.
        assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
        screen.onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED});
        // A denial starts no SetRingtoneService.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void ringtonesAreRefusedWithoutStorageForAStreamAndWithoutAPhone() throws Exception {
        savePlaylist();
        // Storage is granted first, so each refusal below comes from the track's type or from
        // storage being gone, not from a missing permission.
        Host.grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open();
        contextMenu(0, R.string.audio_context_menu_ringtone);
        assertEquals("A live stream cannot be set as the ringtone.", toast());
        Host.storage(false);
        contextMenu(1, R.string.audio_context_menu_notification_sound);
        assertEquals("No external storage: the notification sound cannot be set.", toast());
        assertNull(shadowOf(app).getNextStartedService());

        // With no phone, the ringtone item is left out of a row's context menu altogether.
        shadowOf((TelephonyManager) app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        list().getChildAt(1).performLongClick();
        ListAdapter items = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            assertFalse(((MenuItem) items.getItem(i)).getTitle().equals(screen.getString(R.string.audio_context_menu_ringtone)));
        }
    }

    @Test
    public void refreshExpandsAgainWithTheSpinnerAndGoToCurrentTrackSaysThereIsNone() throws Exception {
        open();
        // Only the main looper runs here, so the EXPAND service is still queued and the spinner
        // can be seen while it waits.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(spinnerShown(screen.getWindow().getDecorView()));
        assertTrue(shadowOf(app).peekNextStartedService().getAction().endsWith("PlaylistManager.action.EXPAND"));
        // Running the expansion hides the spinner and leaves the same three tracks.
        settle();
        assertFalse(spinnerShown(screen.getWindow().getDecorView()));
        assertEquals(3, list().getAdapter().getItemCount());

        // Nothing has been played, so there is no current track to scroll to.
        menu(R.id.goto_current_track);
        assertEquals("No current track", toast());
    }

    @Test
    @Config(qualifiers = "w320dp-h330dp")
    public void goToCurrentTrackScrollsToThePlayingRow() throws Exception {
        open();
        LinearLayoutManager rows = (LinearLayoutManager) list().getLayoutManager();
        // Row 2 is scrolled into view first, so its view exists and can be clicked to start
        // playing.
        list().scrollToPosition(2);
        settle();
        rows.findViewByPosition(2).performClick();
        settle();
        list().scrollToPosition(0);
        settle();
        assertTrue(rows.findLastVisibleItemPosition() < 2);
        menu(R.id.goto_current_track);
        assertTrue(rows.findLastVisibleItemPosition() >= 2);
    }

    /**
     * Searches the view tree depth first for a spinner. A SeekBar is a ProgressBar too, so it is
     * skipped, and isShown() counts only bars whose ancestors are all visible.
     */
    private static boolean spinnerShown(View view) {
        if (view instanceof ProgressBar && !(view instanceof SeekBar)) {
            return view.isShown();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (spinnerShown(((ViewGroup) view).getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }
}
