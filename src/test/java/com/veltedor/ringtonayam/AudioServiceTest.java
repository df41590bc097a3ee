/*
 * Drives AudioService and SoundboardService the way the app's screens do, with Robolectric
 * standing in for the device. Each test sends start intents through Host, which parcels them and
 * hands them to the one shared service instance. The test then idles the main looper so that
 * player callbacks and broadcasts run before it asserts. A receiver registered in setUp records
 * every broadcast, and helpers pick out the sequence of states or the latest broadcast of an
 * action. Host.media makes every source last LENGTH ms, so elapsing past that drives track
 * completion and the repeat logic. Every test starts from setUp's three-track playlist, with
 * autoplay off and start index 0.
 */
package com.veltedor.ringtonayam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Every source the fake player opens lasts this many ms (set through Host.media in setUp), so
     * elapsing LENGTH + 100 always passes a track's end.
     */
    private static final int LENGTH = 5000;
    private static final String P = "com.veltedor.ringtonayam.";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Filled in delivery order by the receiver from setUp; JUnit builds a new test instance per
     * test, so each test starts with an empty list.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        Host.media(LENGTH);
        IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
        for (String action : new String[] {"POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Keeps every matching broadcast; states() and last() scan this list rather than
                // waiting for a particular one.
                broadcasts.add(intent);
            }
        }, filter);
        // The three tracks of Audio244980 as its playlist manager expands them: two asset tones
        // and the one its M3U lists.
        Resources res = context.getResources();
        new Playlist.PlaylistExpander(context);
        playlist = new Playlist.PlaylistExpander("Audio244980/playlist_723677_591227_244980", "Tones")
                .addTracks(res.getStringArray(R.array.Audio244980_track_files),
                        res.getStringArray(R.array.Audio244980_track_titles),
                        res.getStringArray(R.array.Audio244980_track_descriptions),
                        res.getStringArray(R.array.Audio244980_track_types))
                .build();
        // Host keeps one instance per service class, so this is the same object that the test's
        // startService and bindService calls reach.
        service = start(AudioService.class);
    }

    /**
     * Gives the shared instance this test's playlist, resets startIndex to 0 and turns autoplay
     * off, so nothing plays until a test sends a play action; generic so SoundboardService gets
     * the same setup.
     */
    private <S extends AudioService> S start(Class<S> type) {
        S started = Host.service(type);
        started.setPlaylist(playlist);
        started.startIndex = 0;
        started.setAutoPlay(false);
        return started;
    }

    // Sends an intent the way the screens do, and lets the device run it.
    private void send(Service to, String action, Intent extras) throws Exception {
        // The intent names the class of the target service, so Host.runStartedServices delivers it
        // to that service's cached instance.
        Intent intent = new Intent(action, null, context, to.getClass());
        if (extras != null) {
            intent.putExtras(extras);
            // putExtras copies only the extras, so the data URI is copied separately; the
            // soundboard URL action depends on it.
            intent.setData(extras.getData());
        }
        // startService only records the intent: runStartedServices delivers it, and idling the
        // main looper then runs the work it posts, such as prepare completion and broadcasts.
        context.startService(intent);
        Host.runStartedServices();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void play(int track) throws Exception {
        // TRACK_INDEX picks the zero-based track, so play(1) starts the second track, "Tone 2";
        // PLAYER_TYPE 0 comes back on STATE_CHANGED.
        send(service, service.getPlayAction(), new Intent().putExtra(P + "extra.TRACK_INDEX", track)
                .putExtra(P + "extra.PLAYER_TYPE", 0));
    }

    private void elapse(int ms) {
        // idleFor advances the main looper's clock, so the fake player's position moves forward
        // and its completion fires once LENGTH is passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * One play from idle yields "[Preparing, Playing]": the states are kept in the order the
     * service broadcast them.
     */
    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(P + "broadcast.STATE_CHANGED")) {
                states.add(intent.getStringExtra(P + "extra.STATE"));
            }
        }
        return states;
    }

    /**
     * Each later match overwrites found, so the newest broadcast wins; null when the action was
     * never sent, which the stream test relies on.
     */
    private Intent last(String action) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(P + "broadcast." + action)) {
                found = intent;
            }
        }
        return found;
    }

    private String notificationTitle(Service of) {
        // Reads the title of the last notification passed to startForeground, which the service
        // builds from the track title and its state.
        return shadowOf(shadowOf(of).getLastForegroundNotification()).getContentTitle().toString();
    }

    @Test
    public void bindingAndPlayingTrackTwoOfTheScreensPlaylist() throws Exception {
        // Registers the service's own binder for any bindService to its class, so the connection
        // gets this instance rather than a new one.
        Host.bindable(service);
        final List<Object> bound = new ArrayList<>();
        Intent bind = new Intent(P + "audio.action.START", null, context, AudioService.class)
                .putExtra(P + "extra.PLAYER_TYPE", 0);
        context.bindService(bind, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // Unwraps the service that the ServiceBinder refers to, so the test can compare
                // identities.
                bound.add(((ServiceBinder) binder).serviceReference.get());
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // The connection callback is posted to the main looper and runs only once the looper is
        // idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(service, bound.get(0));

        assertEquals(3, playlist.size());
        play(1);
        assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
        assertEquals("[Preparing, Playing]", states().toString());
        assertEquals(0, last("STATE_CHANGED").getIntExtra(P + "extra.PLAYER_TYPE", -1));
        assertEquals("Tone 2", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
        // The notification title joins the track title with the state in brackets.
        assertEquals("Tone 2 (playing)", notificationTitle(service));
        assertEquals(1, playlist.getCurrentIndex());
        assertSame(playlist.getItem(1), service.getCurrentItem());
        // The playlist's playerState follows the service's state.
        assertEquals(AudioService.PlayerState.Playing, playlist.playerState);
        assertEquals(LENGTH, service.getDuration());
        assertTrue(service.hasTrack() && service.isPlaying() && !service.isStreaming());
    }

    @Test
    public void nextAndPrevious() throws Exception {
        play(0);
        // Skip with no extras moves from index 0 to 1 and keeps playing.
        send(service, service.getSkipAction(), null);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("Tone 2", service.getNowPlayingText());
        assertTrue(service.isPlaying());
        // Rewind is sent just after the skip, near the start of track 1, and goes back to index 0.
        send(service, service.getRewindAction(), null);
        assertEquals(0, playlist.getCurrentIndex());
        assertSame(playlist.getItem(0), service.getCurrentItem());
        assertTrue(service.isPlaying());
    }

    @Test
    public void trackEndFollowsTheRepeatMode() throws Exception {
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        play(1);
        // ONE_TRACK: after 5100 ms track 1 has ended and started again, so the index stays 1 and
        // the position is back under LENGTH.
        elapse(LENGTH + 100);
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        assertTrue(service.getPosition() < LENGTH);

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // Index 2 is the last of three tracks; ALL_TRACKS wraps its completion to index 0.
        play(2);
        elapse(LENGTH + 100);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        // OFF is set while the wrapped track 0 plays, so its end simply advances to index 1.
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        elapse(LENGTH + 100);
        assertEquals(1, playlist.getCurrentIndex());
        // With OFF, the end of the last track stops the service, clears the current item and
        // broadcasts an empty now-playing text.
        play(2);
        elapse(LENGTH + 100);
        assertTrue(service.isStopped());
        assertNull(service.getCurrentItem());
        assertEquals("", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
    }

    @Test
    public void pauseResumeStopAndSeek() throws Exception {
        play(0);
        // After 1000 ms of playing, pause holds the position at 1000, and the next second of
        // elapsed time does not move it.
        elapse(1000);
        send(service, service.getPauseAction(), null);
        assertTrue(service.isPaused());
        assertEquals("Paused", last("STATE_CHANGED").getStringExtra(P + "extra.STATE"));
        // Pausing takes the service out of the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
        elapse(1000);
        assertEquals(1000, service.getPosition());

        // The screens' play button sends the current index: the paused track resumes.
        play(0);
        assertTrue(service.isPlaying());
        assertEquals(1000, service.getPosition());

        // seekTo is called directly rather than through an intent; idling lets its
        // POSITION_CHANGED broadcast run.
        service.seekTo(3000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3000, service.getPosition());
        assertEquals(3000, last("POSITION_CHANGED").getIntExtra(P + "extra.SEEK_POSITION", -1));

        // After stop there is no track, so position and duration both report -1 and the playlist
        // mirrors Stopped.
        send(service, service.getStopAction(), null);
        assertTrue(service.isStopped());
        assertFalse(service.hasTrack());
        assertEquals(-1, service.getPosition());
        assertEquals(-1, service.getDuration());
        assertEquals(AudioService.PlayerState.Stopped, playlist.playerState);
    }

    @Test
    public void playerErrorIsBroadcast() throws Exception {
        play(0);
        // Fires the fake player's error listener; the service answers with an ERROR broadcast that
        // names the track title, and it stops.
        shadowOf(service.player).invokeErrorListener(1, -1004);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Unable to play Tone 1", last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertTrue(service.isStopped());
    }

    @Test
    public void remoteTracksPlayFromTheCacheOrTheirUrl() throws Exception {
        // The shadow player only records its data source, so these URLs are not opened by the
        // player.
        String url = "http://127.0.0.1:9/tone.ogg";
        String stream = "http://127.0.0.1:9/live";
        // Two remote tracks, one typed "download" and one "stream".
        playlist = new Playlist.PlaylistExpander("Remote/playlist", "Remote")
                .addTracks(new String[] {url, stream}, new String[] {"Download", "Live"},
                        new String[] {"", ""}, new String[] {"download", "stream"}).build();
        service.setPlaylist(playlist);
        // startApp points java.io.tmpdir at the app's cache folder; the saved value is restored in
        // finally for code that runs after.
        String tmpdir = System.getProperty("java.io.tmpdir");
        Host.startApp();
        try {
            play(0);
            // Nothing is cached yet, so the player is given the URL itself and the service reports
            // streaming.
            assertEquals(DataSource.toDataSource(url), shadowOf(service.player).getDataSource());
            assertTrue(service.isStreaming());
            // Creates an empty file at the path AudioCacheMap derives for the URL, while tmpdir
            // still points at the cache folder.
            File cached = new File(new AudioCacheMap().generateFilePath(url));
            cached.getParentFile().mkdirs();
            new FileOutputStream(cached).close();
            // Stop and then play again so that the service chooses the source afresh and finds the
            // cached file.
            send(service, service.getStopAction(), null);
            play(0);
            assertEquals(DataSource.toDataSource(cached.getPath()), shadowOf(service.player).getDataSource());
            assertFalse(service.isStreaming());
        } finally {
            System.setProperty("java.io.tmpdir", tmpdir);
        }
        // A live stream plays from its URL and cannot seek.
        play(1);
        assertEquals(DataSource.toDataSource(stream), shadowOf(service.player).getDataSource());
        assertTrue(service.isStreaming() && service.isPlaying());
        service.seekTo(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(last("POSITION_CHANGED"));
    }

    @Test
    public void soundboardActions() throws Exception {
        // Gets the same setup as the audio service: the shared playlist, index 0 and autoplay off.
        SoundboardService board = start(SoundboardService.class);
        // The soundboard's actions use their own prefix instead of the service's action getters.
        String action = "com.veltedor.ringtonayam.soundboard.action.";
        send(board, action + "PLAY", new Intent().putExtra(P + "extra.TRACK_INDEX", 0));
        elapse(2000);
        assertEquals(2000, board.getPosition());
        // PLAY while playing restarts the track from 0.
        send(board, action + "PLAY", new Intent().putExtra(P + "extra.TRACK_INDEX", 0));
        assertEquals(0, board.getPosition());
        assertTrue(board.isPlaying());
        // No PLAYER_TYPE extra is sent here, yet the soundboard reports type 1.
        assertEquals(1, last("STATE_CHANGED").getIntExtra(P + "extra.PLAYER_TYPE", -1));

        // PLAY_IF_PAUSED while playing and PAUSE_IF_PLAYING while paused both leave the state
        // unchanged.
        send(board, action + "PLAY_IF_PAUSED", new Intent());
        assertTrue(board.isPlaying());
        send(board, action + "PAUSE_IF_PLAYING", null);
        assertTrue(board.isPaused());
        send(board, action + "PAUSE_IF_PLAYING", null);
        assertTrue(board.isPaused());
        send(board, action + "PLAY_IF_PAUSED", new Intent());
        assertTrue(board.isPlaying());

        String url = "http://127.0.0.1:9/sound.ogg";
        // The URL travels as the intent's data, which send copies; it plays without a playlist
        // item, and the URL becomes the notification title.
        send(board, action + "URL", new Intent().setData(Uri.parse(url)));
        assertTrue(board.isPlaying());
        assertTrue(board.isStreaming());
        assertNull(board.getCurrentItem());
        assertEquals(DataSource.toDataSource(url), shadowOf(board.player).getDataSource());
        assertEquals(url + " (playing)", notificationTitle(board));
    }
}
