/*
 * Exercises the Audio244981 screen, listed on the home screen as "Ringtones 2", through the same
 * user paths: start from the home row, play, seek, shuffle, repeat, share, track info, setting
 * tones and cache sync. setUp starts the app, fixes media, leaves write settings off, and
 * registers the AudioService and AudioCacheService instances as what binding to their START
 * intents yields, so the screen and the test share them. settle() repeatedly drains the main
 * looper, started services and the playlist manager's worker, because one answer can post work to
 * another. Assertions compare literal English strings taken from the default resources.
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
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio244981Test {
    /**
     * Common start of the playlist manager's broadcast actions; sent() matches the full action, so
     * callers append the suffix.
     */
    private static final String PM = "com.veltedor.ringtonayam.Audio244981.PlaylistManager.broadcast.";
    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService audio;
    private Audio244981 screen;
    private HttpServer server;
    private String stream;
    /**
     * Volatile because the test thread writes these fields and the HTTP server's dispatcher thread
     * reads or writes them.
     */
    private volatile int pageStatus = 200;
    private volatile int pageRequests;

    @Before
    public void setUp() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Host.startApp();
        Host.media(5000);
        // Write settings starts off, so setting any tone must first pass through the system
        // settings screen.
        Host.writeSettings(false);
        audio = Host.service(AudioService.class);
        // The screen binds with this START intent, and the bind hands back audio, the same
        // AudioService instance the assertions read.
        Host.bindable(new Intent("com.veltedor.ringtonayam.audio.action.START", null, app, AudioService.class), audio);
        Host.bindable(new Intent("com.veltedor.ringtonayam.AudioCache.action.START", null, app, AudioCacheService.class),
                Host.service(AudioCacheService.class));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            pageRequests++;
            byte[] body = "<html><body>12,1,30,100,9,128,Evening Show</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(pageStatus, body.length);
            // The exchange is closed after writing the body, which ends the response so the client
            // stops waiting.
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The stream URI is built from the chosen port; saveStreamPlaylist puts it at row 1.
        stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Lets the main thread, the started services and the playlist manager's worker run out. */
    private void settle() throws Exception {
        // Four rounds cover work that hops from the main thread to a service to the manager worker
        // and back; the final idle runs whatever the last worker round posted.
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Host.runStartedServices();
            shadowOf(Host.worker(Host.service(Audio244981_PlaylistManager.class))).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps "Ringtones 2" on the home screen and starts the screen with the intent it sends. */
    private ActivityController<Audio244981> start() {
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        ListView list = (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < list.getCount(); i++) {
            if ("Ringtones 2".equals(list.getItemAtPosition(i))) {
                // The row's child view is passed in, which assumes row i is laid out at child
                // index i.
                list.performItemClick(list.getChildAt(i), i, i);
            }
        }
        Intent started = shadowOf(home).getNextStartedActivity();
        shadowOf(home).getNextStartedActivityForResult(); // Robolectric lists every start there too.
        // The screen is built with the intent the home row sent, so it receives that intent's
        // extras.
        ActivityController<Audio244981> controller = Robolectric.buildActivity(Audio244981.class, started).setup();
        screen = controller.get();
        return controller;
    }

    /** Starts the screen from the home screen and lets the playlist manager answer. */
    private ActivityController<Audio244981> open() throws Exception {
        ActivityController<Audio244981> controller = start();
        settle();
        return controller;
    }

    private List<Intent> sent(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (intent.getAction().equals(action)) {
                found.add(intent);
            }
        }
        return found;
    }

    /** The saved playlist a later start loads: an asset tone, a live stream and a missing asset. */
    private void saveStreamPlaylist() throws Exception {
        // The arrays are read by index as uri, title, description and type, so index 1 is the
        // stream; saving under the name the screen loads makes the next open load these three
        // tracks instead of expanding.
        Playlist saved = new Playlist.PlaylistExpander("Audio244981/playlist_723677_591227_244981", "Tones")
                .addTracks(new String[] {"tone1.ogg", stream, "missing.ogg"},
                        new String[] {"Tone 1", "Radio", "Missing"}, new String[] {"One", "Live", "Gone"},
                        new String[] {"asset", "stream", "asset"}).build();
        new Playlist.PlaylistLoader(saved).save(app, "Audio244981_playlist.json");
    }

    private RecyclerView rows() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void tap(int id) throws Exception {
        screen.findViewById(id).performClick();
        settle();
    }

    private Menu menu() {
        // The toolbar carries appcompat's action_bar id; option() runs items through
        // performIdentifierAction on its menu.
        return ((Toolbar) screen.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
    }

    private void option(int id) throws Exception {
        menu().performIdentifierAction(id, 0);
        settle();
    }

    /** Long-presses a row and picks the context-menu entry with that label. */
    private void contextItem(int row, String label) throws Exception {
        // getChildAt uses the child index, which equals the adapter position only while the list
        // sits at its top.
        rows().getChildAt(row).performLongClick();
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = dialog.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (label.equals(items.getItem(i).toString())) {
                shadowOf(dialog).clickOnItem(i);
            }
        }
    }

    private String sharedText() {
        // Reads and removes the next started activity, so each share has to be consumed before the
        // next one is checked.
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    private String infoText(int id) {
        View view = ShadowDialog.getLatestDialog().findViewById(id);
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    @Test
    public void opensWithItsThreeTracksExpandedFirstThenLoadedFromTheSavedFile() throws Exception {
        // A full first run followed by teardown must report one not-loaded and one expanded answer
        // and leave the saved JSON behind.
        open().pause().stop().destroy();
        assertEquals(1, sent(PM + "PLAYLIST_NOT_LOADED").size());
        assertEquals(1, sent(PM + "PLAYLIST_EXPANDED").size());
        assertTrue(app.getFileStreamPath("Audio244981_playlist.json").exists());

        // Cleared so that the counts below belong to the second start only.
        shadowOf(app).clearBroadcastIntents();
        open();
        assertEquals(1, sent(PM + "PLAYLIST_LOADED").size());
        assertTrue(sent(PM + "PLAYLIST_EXPANDED").isEmpty());
        assertEquals(3, rows().getAdapter().getItemCount());
        String[] titles = {"Tone 1", "Tone 2", "Tone 3"};
        for (int i = 0; i < 3; i++) {
            assertEquals(titles[i], ((TextView) rows().getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        assertEquals("Ringtones 2", screen.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void aTappedRowPlaysAndTheControlsFollowTheService() throws Exception {
        open();
        rows().getChildAt(1).performClick();
        settle();
        assertTrue(audio.isPlaying());
        assertEquals("Tone 2", audio.getNowPlayingText());
        assertEquals("Tone 2", text(R.id.track_title));
        assertEquals("0:05", text(R.id.time_total));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertTrue(seekBar.isEnabled());
        assertEquals(5000, seekBar.getMax());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

        // Waiting 2100 ms lets the updater pass two seconds: the label reads 0:02 and the seek bar
        // is at least 2000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals("0:02", text(R.id.time_current));
        assertTrue(seekBar.getProgress() >= 2000);
        assertTrue(rows().getChildAt(1).isActivated());
    }

    @Test
    public void playPauseNextPreviousSeekAndStop() throws Exception {
        open();
        rows().getChildAt(0).performClick();
        settle();
        tap(R.id.pause);
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // Paused, the time label blinks.
        View time = screen.findViewById(R.id.time_current);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        int blink = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Two samples half a second apart must differ, so the label toggled within that span.
        assertTrue(blink != time.getVisibility());
        tap(R.id.play);
        assertTrue(audio.isPlaying());
        // Playing again ends the blink and leaves the label visible.
        assertEquals(View.VISIBLE, time.getVisibility());

        // Starting from Tone 1, next gives Tone 2, next gives Tone 3, which is checked on the
        // service, and previous goes back to Tone 2.
        tap(R.id.next);
        assertEquals("Tone 2", text(R.id.track_title));
        tap(R.id.next);
        assertEquals("Tone 3", audio.getNowPlayingText());
        tap(R.id.prev);
        assertEquals("Tone 2", text(R.id.track_title));

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // A 3000 ms seek reaches the service and shows as 0:03 after one idle of the main looper.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3000, audio.getPosition());
        assertEquals("0:03", text(R.id.time_current));

        option(R.id.stop);
        assertTrue(audio.isStopped());
        // Stop clears the title to "No track" and resets the time.
        assertEquals("No track", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void aPausedTimeStopsBlinkingWhileTheScreenIsAwayAndBlinksAgainOnReturn() throws Exception {
        ActivityController<Audio244981> controller = open();
        rows().getChildAt(0).performClick();
        settle();
        tap(R.id.pause);
        // Paused and then stopped, the label must stay VISIBLE across both half-second steps,
        // since nothing blinks while the screen is away.
        controller.pause().stop();
        View time = screen.findViewById(R.id.time_current);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, time.getVisibility());
        controller.restart().resume();
        settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        int blink = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(blink != time.getVisibility());
    }

    @Test
    public void nextBeforeThePlaylistArrivesSaysThereIsNone() {
        // No settle(), so the playlist has not arrived and Next shows a toast at once.
        start();
        screen.findViewById(R.id.next).performClick();
        assertEquals("No playlist", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shuffleAndRepeatFromTheIndicatorsAndTheMenuAreKept() throws Exception {
        open();
        tap(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // Each repeat tap moves through ONE_TRACK, ALL_TRACKS and OFF, and the service's repeat
        // mode follows every step.
        String[] toasts = {"Repeating the current track", "Repeating all tracks", "Repeat is off"};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        for (int i = 0; i < 3; i++) {
            tap(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], audio.getRepeatMode());
        }
        tap(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());

        option(R.id.shuffle_mode_on);
        option(R.id.repeat_mode_all);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());

        // Finishing and opening again builds a fresh screen, so the checked menu items and the
        // stored REPEAT_MODE show that the modes were kept.
        screen.finish();
        open();
        // Rebuilding the menu and idling makes the checked states reflect the modes the new screen
        // restored.
        screen.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu().findItem(R.id.repeat_mode_all).isChecked());
        assertEquals("ALL_TRACKS", app.getSharedPreferences("com.veltedor.ringtonayam.AudioActivity",
                Context.MODE_PRIVATE).getString("REPEAT_MODE", null));
    }

    @Test
    public void afterShuffleATapPlaysTheRowThatWasTapped() throws Exception {
        open();
        // Shuffle is random, so it is retried until row 0 is not Tone 1, which makes the shown row
        // differ from resource order.
        do {
            option(R.id.shuffle_mode_on);
        } while (((AudioItem) ((AudioListAdapter) rows().getAdapter()).getItem(0)).title.equals("Tone 1"));
        String shown = ((TextView) rows().getChildAt(0).findViewById(R.id.row_title)).getText().toString();
        rows().getChildAt(0).performClick();
        settle();
        assertEquals(shown, audio.getNowPlayingText());
        assertEquals(shown, text(R.id.track_title));
        // Refreshed in resource order, the list still marks the row that plays.
        option(R.id.shuffle_mode_off);
        option(R.id.refresh);
        for (int i = 0; i < 3; i++) {
            View row = rows().getChildAt(i);
            assertEquals(shown.equals(((TextView) row.findViewById(R.id.row_title)).getText().toString()),
                    row.isActivated());
        }
    }

    @Test
    public void shareFromTheMenuAndTheContextMenu() throws Exception {
        open();
        // With no track playing, the shared text names the app; after Tone 2 starts it names Tone
        // 2, and the context menu on row 2 shares Tone 3.
        option(R.id.share);
        assertEquals("Listening to Ringtonayam", sharedText());
        rows().getChildAt(1).performClick();
        settle();
        option(R.id.share);
        assertEquals("Listening to Tone 2", sharedText());
        contextItem(2, "Share");
        assertEquals("Listening to Tone 3", sharedText());
    }

    @Test
    public void trackInfoShowsTheTagsOfAnAsset() throws Exception {
        // Tags are set before opening; the dialog keeps the playlist title Tone 1 rather than the
        // tag Bells, while artist, album and year come from the tags.
        Host.assetTags("Bells", "The Ringers", "Chimes", "2011");
        open();
        contextItem(0, "Track info");
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        // The progress dialog and its message are checked before settle() lets the info task
        // finish.
        assertEquals("Getting track info…", shadowOf((ProgressDialog) progress).getMessage().toString());
        settle();

        assertEquals(Integer.valueOf(2), shadowOf(screen).getLastShownDialogId());
        assertEquals("Tone 1", infoText(R.id.title_text));
        assertEquals("The Ringers", infoText(R.id.artist_text));
        assertEquals("Chimes", infoText(R.id.album_text));
        assertEquals("2011", infoText(R.id.year_text));
        assertNull(infoText(R.id.shoutcast_text));
        assertEquals("A short 440 Hz tone", infoText(R.id.description_text));
    }

    @Test
    public void trackInfoOfALiveStreamShowsTheServerFiguresAndABadPageIsNotAskedAgain() throws Exception {
        // The playlist is saved before opening, so row 1 is the stream; the page body's figures
        // show as 12 listeners with 9 unique, a peak of 30, a maximum of 100 and 128 kbps, and its
        // last field appears under the title.
        saveStreamPlaylist();
        open();
        contextItem(1, "Track info");
        settle();
        assertEquals("Radio\n\nEvening Show", infoText(R.id.title_text));
        assertEquals("Stream is online\nListeners: 12 (9 unique)\nPeak listeners: 30\nMax listeners: 100\n"
                + "Bitrate: 128 kbps", infoText(R.id.shoutcast_text));
        assertNull(infoText(R.id.artist_text));
        assertEquals("Live", infoText(R.id.description_text));

        screen.finish();
        // The first open fetched the page once; on the new screen the failed fetch is the second
        // request, and asking again must not fetch, so the total stays 2.
        pageStatus = 404;
        open();
        contextItem(1, "Track info");
        settle();
        assertEquals("Radio", infoText(R.id.title_text));
        assertNull(infoText(R.id.shoutcast_text));
        contextItem(1, "Track info");
        settle();
        assertEquals(2, pageRequests);
        assertEquals(Integer.valueOf(2), shadowOf(screen).getLastShownDialogId());

        // An asset that cannot be opened shows what the list knows of it.
        contextItem(2, "Track info");
        settle();
        assertEquals("Missing", infoText(R.id.title_text));
        assertEquals("Gone", infoText(R.id.description_text));
    }

    /**
     * Clicks a button on the appcompat AlertDialog that is currently shown, then idles the main
     * looper so its handler runs.
     */
    private void confirm(int button) {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The user turns on "modify system settings" in the screen opened for it, and comes back. */
    private Intent allowWriteSettings() {
        // The settings screen was started for a result; write settings is granted before that
        // result is delivered back.
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        Host.writeSettings(true);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        return settings;
    }

    /** The user allows the permission the screen asked for. */
    private String allowStorage() {
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        // Grants every permission the screen asked for and reports a single grant with the
        // screen's own request code, which fits a one-permission request.
        Host.grant(request.requestedPermissions);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        return request.requestedPermissions[0];
    }

    private byte[] defaultSound(int type) throws Exception {
        // Reads the bytes behind the default sound's URI so they can be compared with the asset
        // tone.
        try (InputStream in = app.getContentResolver().openInputStream(RingtoneManager.getActualDefaultRingtoneUri(app, type))) {
            return ByteStreams.toByteArray(in);
        }
    }

    @Test
    public void ringtoneNotificationAndAlarmAfterTheWriteSettingsAndStorageSteps() throws Exception {
        // Storage is made available here; the refusal test leaves this out and gets the
        // no-external-storage toast.
        Host.storage(true);
        saveStreamPlaylist();
        open();
        contextItem(0, "Set as ringtone");
        assertEquals("Setting a tone changes a system setting. Open the setting to allow it?",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        confirm(Dialog.BUTTON_POSITIVE);
        Intent settings = allowWriteSettings();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:com.veltedor.ringtonayam", settings.getDataString());
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, allowStorage());
        settle();
        // SetRingtoneService does its work on its own worker, so idling that worker completes the
        // change before the bytes are read.
        shadowOf(Host.worker(Host.service(SetRingtoneService.class))).idle();

        byte[] tone = ByteStreams.toByteArray(app.getAssets().open("Audio244981/tone1.ogg"));
        assertArrayEquals(tone, defaultSound(RingtoneManager.TYPE_RINGTONE));
        contextItem(0, "Set as notification sound");
        contextItem(0, "Set as alarm sound");
        settle();
        shadowOf(Host.worker(Host.service(SetRingtoneService.class))).idle();
        assertArrayEquals(tone, defaultSound(RingtoneManager.TYPE_NOTIFICATION));
        assertArrayEquals(tone, defaultSound(RingtoneManager.TYPE_ALARM));

        // Row 1 is the stream, which is refused with a toast before any service is started.
        contextItem(1, "Set as alarm sound");
        assertEquals("A live stream cannot be set as the alarm sound.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void refusedSettingAndMissingStorageSetNothing() throws Exception {
        open();
        contextItem(0, "Set as alarm sound");
        // Declining the dialog must not open the settings screen.
        confirm(Dialog.BUTTON_NEGATIVE);
        assertNull(shadowOf(screen).peekNextStartedActivityForResult());

        contextItem(0, "Set as alarm sound");
        confirm(Dialog.BUTTON_POSITIVE);
        allowWriteSettings();
        allowStorage();
        // Without Host.storage(true), both grants still end in the no-external-storage toast and
        // no started service.
        assertEquals("No external storage: the alarm sound cannot be set.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void itsCacheIndexLoadsAndItsCacheStatusIsSyncedWhenTheScreenComesBack() throws Exception {
        ActivityController<Audio244981> controller = open();
        Intent loaded = sent("com.veltedor.ringtonayam.AudioCache.broadcast.LOADED").get(0);
        assertEquals("Audio244981_cache.dat", loaded.getStringExtra("com.veltedor.ringtonayam.extra.FILENAME"));

        AudioCacheService cache = Host.service(AudioCacheService.class);
        // Nothing is playing when the screen comes back, so the sync must clear tone1.ogg's
        // downloaded flag and reset tone2.ogg's stale PLAYING status to STOPPED.
        cache.setDownloaded("tone1.ogg", true);
        cache.setStatus("tone2.ogg", CacheItem.CacheStatus.PLAYING);
        controller.pause().stop().restart().resume();
        settle();
        assertFalse(cache.getItem("tone1.ogg").downloaded);
        assertEquals(CacheItem.CacheStatus.STOPPED, cache.getStatus("tone2.ogg"));
    }

    @Test
    public void refreshSpinsUntilTheManagerAnswersAndGoToCurrentTrackToasts() throws Exception {
        open();
        // No settle() here, so the expanded action view is seen before the manager answers;
        // settling collapses it.
        menu().performIdentifierAction(R.id.refresh, 0);
        assertTrue(menu().findItem(R.id.refresh).isActionViewExpanded());
        settle();
        assertFalse(menu().findItem(R.id.refresh).isActionViewExpanded());
        assertEquals(3, rows().getAdapter().getItemCount());

        option(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    /**
     * The 330dp height keeps row 2 off screen at the top, so the last visible position shows
     * whether going to the current track scrolled the list.
     */
    @Test
    @Config(qualifiers = "w320dp-h330dp")
    public void goToCurrentTrackScrollsToThePlayingRow() throws Exception {
        open();
        LinearLayoutManager layout = (LinearLayoutManager) rows().getLayoutManager();
        rows().scrollToPosition(2);
        settle();
        layout.findViewByPosition(2).performClick();
        settle();
        rows().scrollToPosition(0);
        settle();
        assertTrue(layout.findLastVisibleItemPosition() < 2);
        option(R.id.goto_current_track);
        assertTrue(layout.findLastVisibleItemPosition() >= 2);
    }
}
