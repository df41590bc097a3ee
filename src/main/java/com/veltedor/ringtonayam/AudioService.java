/*
 * Plays one playlist track at a time through a lazily created AudioPlayer. A play intent runs
 * playIntent, then playTrack, then prepare, which resets the player, broadcasts Preparing and
 * prepares asynchronously. onPrepared then runs play, which broadcasts Playing, posts the
 * foreground notification, requests focus and starts the player. At a track's end onCompletion
 * picks the next index, and errors go through fail to stop. Every state change passes through
 * setPlayerState, which copies the state into the playlist for the list adapter and broadcasts it.
 * Play, skip and rewind do nothing for playlist tracks until setPlaylist has been called.
 */
package com.veltedor.ringtonayam;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a screen's playlist (bound by the screens, driven by the intents of the
 * get*Action methods) and reports what it does with broadcasts of category DEFAULT.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlayerState { Stopped, Preparing, Playing, Paused }

    enum AudioFocus { NoFocusNoDuck, NoFocusCanDuck, Focused }

    private static final String CHANNEL_ID = "playback";
    private static final int NOTIFICATION_ID = 1;

    // Offset added to the TRACK_INDEX of a play intent; every screen sets 0.
    public int startIndex;
    /**
     * Set by the focus listener and by updatePlayState; stop resets it to NoFocusNoDuck.
     */
    AudioFocus audioFocus = AudioFocus.NoFocusNoDuck;
    AudioFocusHelper audioFocusHelper;
    /**
     * Written only through setPlayerState, which keeps the playlist copy and the STATE_CHANGED
     * broadcast in step.
     */
    PlayerState playerState = PlayerState.Stopped;
    /**
     * Created on the first prepare and reused through reset afterwards. Only onDestroy releases it
     * and sets it to null.
     */
    AudioPlayer player;
    private Playlist playlist;
    /**
     * The playlist track loaded now. It is null after stop and after playUrl, so the next play
     * intent treats any playlist track as a change.
     */
    private AudioItem currentItem;
    /**
     * Text for the notification, the now-playing broadcasts and error messages; "" while stopped.
     */
    private String trackTitle = "";
    /**
     * True when the source string begins with "http", set in prepare.
     */
    private boolean streaming;
    // Whether the service may start or resume by itself after a hand-over; every screen passes
    // false, and the service never does.
    private boolean autoPlay;

    @Override
    public void onCreate() {
        super.onCreate();
        // GAIN only records Focused and does not restart playback. A duckable transient loss only
        // records NoFocusCanDuck and playback goes on. Any other change pauses without toggling
        // and calls the onAudioFocusLost hook.
        audioFocusHelper = new AudioFocusHelper(this, new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {
                if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                    audioFocus = AudioFocus.Focused;
                } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                    audioFocus = AudioFocus.NoFocusCanDuck;
                } else {
                    audioFocus = AudioFocus.NoFocusNoDuck;
                    pause(false);
                    onAudioFocusLost();
                }
            }
        });
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            // START_NOT_STICKY is returned on every path, so after being killed the system does
            // not restart the service just to hand it a null intent. Unknown actions fall through
            // and are ignored.
            return START_NOT_STICKY;
        }
        String action = intent.getAction();
        if (getPlayAction().equals(action)) {
            playIntent(intent);
        } else if (getPauseAction().equals(action)) {
            pause(true);
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getSkipAction().equals(action)) {
            skip();
        } else if (getRewindAction().equals(action)) {
            rewind();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The hook runs while the state is still intact. stop then resets the player, gives up
        // focus and broadcasts Stopped, all before release frees the player.
        onServiceDestroyed();
        stop();
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }

    public String getPlayAction() {
        return "com.veltedor.ringtonayam.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.veltedor.ringtonayam.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.veltedor.ringtonayam.audio.action.STOP";
    }

    public String getSkipAction() {
        return "com.veltedor.ringtonayam.audio.action.SKIP";
    }

    public String getRewindAction() {
        return "com.veltedor.ringtonayam.audio.action.REWIND";
    }

    // Hooks for subclasses.
    protected void onAudioFocusLost() {
    }

    protected void onPlaybackComplete() {
    }

    protected void onPlaybackError() {
    }

    protected void onTrackTimeUpdate(String identifier, long time) {
    }

    protected void onSourceChanged(String identifier) {
    }

    protected void onServiceDestroyed() {
    }

    // The PLAYER_TYPE sent with STATE_CHANGED.
    int getAudioType() {
        return 0;
    }

    // The kind of source a subclass plays; the base plays playlist tracks.
    int getSourceType() {
        return 0;
    }

    /**
     * Plays the track TRACK_INDEX (default: the playlist's current index). The track already
     * loaded keeps playing, or resumes when paused.
     */
    void playIntent(Intent intent) {
        // Example: current index 3, no TRACK_INDEX extra and startIndex 0 give index 3. If track 3
        // is already loaded, it resumes when paused and is left alone when playing or preparing.
        // Without a playlist, item stays null, so only a paused track can resume.
        AudioItem item = null;
        int index = -1;
        if (playlist != null) {
            index = intent.getIntExtra("com.veltedor.ringtonayam.extra.TRACK_INDEX",
                    playlist.getCurrentIndex()) + startIndex;
            item = playlist.getItem(index);
        }
        if (item != null && !item.isSameAs(currentItem)) {
            playTrack(index);
        } else if (playerState == PlayerState.Paused) {
            play();
        }
    }

    void playUrl(Intent intent) {
        currentItem = null;
        // Plays the intent's data URI directly and uses the URI itself as the title. It is neither
        // an asset nor live, so seeking stays possible.
        prepare(intent.getDataString(), intent.getDataString(), false, false);
    }

    void pauseIfPlaying() {
        pause(false);
    }

    void playIfPaused(Intent intent) {
        if (playerState == PlayerState.Paused) {
            // Runs only when paused, and then playIntent may start a different track instead of
            // resuming.
            playIntent(intent);
        }
    }

    /**
     * Pauses playback; with toggle, a paused track resumes instead.
     */
    void pause(boolean toggle) {
        // Only Playing is paused. During Preparing nothing happens, and onPrepared still starts
        // playback.
        if (playerState == PlayerState.Playing) {
            player.pause();
            // Taking the service out of the foreground removes the notification while paused; play
            // posts it again.
            stopForeground(true);
            setPlayerState(PlayerState.Paused);
        } else if (toggle && playerState == PlayerState.Paused) {
            play();
        }
    }

    void stop() {
        if (player != null) {
            // reset returns the player to idle but keeps the object for the next prepare.
            player.reset();
        }
        currentItem = null;
        trackTitle = "";
        stopForeground(true);
        audioFocusHelper.abandonFocus();
        audioFocus = AudioFocus.NoFocusNoDuck;
        setPlayerState(PlayerState.Stopped);
        // Sends the now-empty title so screens clear their now-playing text.
        broadcast(new Intent("com.veltedor.ringtonayam.broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra("com.veltedor.ringtonayam.extra.NOW_PLAYING_TEXT", trackTitle));
    }

    void skip() {
        if (playlist != null) {
            // The playlist moves its own current index; playTrack then prepares that index again
            // even when it is the same track.
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            playTrack(playlist.getCurrentIndex());
        }
    }

    void rewind() {
        if (playlist != null) {
            playlist.previous();
            playTrack(playlist.getCurrentIndex());
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        play();
    }

    /**
     * At a track's end the next one follows the playlist's order (shuffled or not) and its
     * repeat mode; at the end of the list with repeat off, playback stops.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        onPlaybackComplete();
        // Example with 5 tracks at index 4: OFF gives -1 and stops, ALL_TRACKS wraps to 0,
        // ONE_TRACK keeps 4 and replays it. At index 2 the next is 3 unless ONE_TRACK is set.
        int index = playlist == null ? -1 : playlist.getCurrentIndex();
        if (playlist != null && playlist.repeatMode != Playlist.RepeatMode.ONE_TRACK) {
            index = index + 1 < playlist.size() ? index + 1
                    : playlist.repeatMode == Playlist.RepeatMode.ALL_TRACKS ? 0 : -1;
        }
        if (playlist != null && playlist.isValidIndex(index)) {
            playTrack(index);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion
        // afterwards.
        return true;
    }

    void updatePlayState() {
        // Asks for focus only when not already Focused. A refused request leaves audioFocus
        // unchanged, and startPlayback starts the player anyway.
        if (audioFocus != AudioFocus.Focused && audioFocusHelper.requestFocus(AudioManager.STREAM_MUSIC)) {
            audioFocus = AudioFocus.Focused;
        }
    }

    void setPlayerState(PlayerState state) {
        playerState = state;
        if (playlist != null) {
            // The playlist copy is what AudioListAdapter reads to choose the playing icon.
            // PLAYER_TYPE comes from getAudioType, which is 0 in this class.
            playlist.playerState = state;
        }
        broadcast(new Intent("com.veltedor.ringtonayam.broadcast.STATE_CHANGED")
                .putExtra("com.veltedor.ringtonayam.extra.STATE", state.name())
                .putExtra("com.veltedor.ringtonayam.extra.PLAYER_TYPE", getAudioType()));
    }

    /**
     * Shows the text in the notification of the service, which runs in the foreground while
     * playing.
     */
    void updateNotification(String text) {
        // From Android O on, a notification needs its channel to exist. Creating a channel that
        // already exists does not duplicate it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, getString(R.string.app_name),
                            NotificationManager.IMPORTANCE_LOW));
        }
        // Each call reposts under the same NOTIFICATION_ID, which replaces the text of the one
        // notification.
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(text)
                .build());
    }

    String getTrackTitle() {
        return trackTitle;
    }

    void startPlayback() {
        updatePlayState();
        player.start();
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public PlayerState getPlayerState() {
        return playerState;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public boolean hasTrack() {
        return playerState == PlayerState.Playing || playerState == PlayerState.Paused;
    }

    public int getPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    public void seekTo(int ms) {
        // Works only while Playing or Paused and only on a player that is not live; otherwise the
        // call is ignored. The hook gets the track's uri, or the title when playUrl started the
        // source.
        if (hasTrack() && player.supports(PlayerFeatures.PlayerFeature.SEEK_TO)) {
            player.seekTo(ms);
            onTrackTimeUpdate(currentItem != null ? currentItem.uri : trackTitle, ms);
            broadcast(new Intent("com.veltedor.ringtonayam.broadcast.POSITION_CHANGED")
                    .putExtra("com.veltedor.ringtonayam.extra.SEEK_POSITION", ms));
        }
    }

    public String getNowPlayingText() {
        return trackTitle;
    }

    public boolean isPlaying() {
        return playerState == PlayerState.Playing;
    }

    public boolean isPaused() {
        return playerState == PlayerState.Paused;
    }

    public boolean isStopped() {
        return playerState == PlayerState.Stopped;
    }

    public boolean isStreaming() {
        return streaming;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    private void play() {
        // Playing is broadcast and the notification posted before focus is requested and the
        // player starts.
        setPlayerState(PlayerState.Playing);
        updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayback();
    }

    /**
     * An asset track plays from the playlist's folder, a downloaded one from the file the audio
     * cache keeps for its URL, any other from its path or URL.
     */
    private void playTrack(int index) {
        // Example: folder "tones" and asset uri "bell.mp3" give "tones/bell.mp3", opened from the
        // assets; a null or empty folder gives "bell.mp3". A DOWNLOAD track plays its generated
        // cache path when that file exists and its uri otherwise. FILE and STREAM tracks always
        // play their uri.
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        // The index and item change before prepare, so the broadcasts sent from prepare already
        // describe the new track.
        playlist.setCurrentIndex(index);
        currentItem = item;
        String folder = playlist.folder == null || playlist.folder.length() == 0 ? "" : playlist.folder + "/";
        String cached = item.isCacheable() ? new AudioCacheMap().generateFilePath(item.uri) : null;
        prepare(item.title, item.isAsset() ? folder + item.uri
                : cached != null && new File(cached).exists() ? cached : item.uri,
                item.isAsset(), item.source.isLive());
    }

    private void prepare(String title, String source, boolean asset, boolean live) {
        if (player == null) {
            player = new AudioPlayer();
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
        } else {
            // MediaPlayer accepts a new data source only when idle, which reset ensures for a used
            // player.
            player.reset();
        }
        player.live = live;
        trackTitle = title;
        streaming = source.startsWith("http");
        onSourceChanged(source);
        // Preparing and TRACK_CHANGED go out before the source opens, so a failed open shows up as
        // Preparing, then Stopped, then ERROR.
        setPlayerState(PlayerState.Preparing);
        broadcast(new Intent("com.veltedor.ringtonayam.broadcast.TRACK_CHANGED"));
        broadcast(new Intent("com.veltedor.ringtonayam.broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra("com.veltedor.ringtonayam.extra.NOW_PLAYING_TEXT", trackTitle));
        try {
            if (asset) {
                // openFd only works for assets stored uncompressed; otherwise it throws and the
                // track ends in fail.
                AssetFileDescriptor descriptor = getAssets().openFd(source);
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                        descriptor.getLength());
                // The player has its own hold on the descriptor once setDataSource returns, so
                // closing it here does not stop playback.
                descriptor.close();
            } else {
                player.setDataSource(source);
            }
            // Returns at once; onPrepared or onError follows later through the listeners set on
            // the player.
            player.prepareAsync();
        } catch (IOException e) {
            fail();
        }
    }

    // Stops and reports the track that could not be played.
    private void fail() {
        // The message is built before stop because stop clears trackTitle to "".
        String message = getString(R.string.audio_error_playing, trackTitle);
        onPlaybackError();
        stop();
        broadcast(new Intent("com.veltedor.ringtonayam.broadcast.ERROR")
                .putExtra("com.veltedor.ringtonayam.extra.ERROR_MESSAGE", message));
    }

    private void broadcast(Intent intent) {
        // Limited to this app's package and marked with category DEFAULT, which every receiving
        // filter must list.
        sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT).setPackage(getPackageName()));
    }
}
