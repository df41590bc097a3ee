/*
 * An AudioService subclass that turns string intent actions into playback commands. Its playback
 * callbacks are empty and final. onStartCommand compares each incoming action with a fixed set of
 * strings and calls the matching inherited command. onPrepared marks the player as Playing, posts
 * a notification and starts playback. The get…Action methods return the same strings the
 * dispatcher compares against, so intents built from them come back here.
 */
package com.veltedor.ringtonayam;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {

    /**
     * Declared final, so no further subclass can give these callbacks behaviour.
     */
    @Override
    protected final void onAudioFocusLost() {
    }

    @Override
    protected final void onPlaybackComplete() {
    }

    @Override
    protected final void onPlaybackError() {
    }

    @Override
    protected final void onTrackTimeUpdate(String identifier, long time) {
    }

    @Override
    protected final void onSourceChanged(String identifier) {
    }

    @Override
    protected final void onServiceDestroyed() {
    }

    @Override
    final int getAudioType() {
        return 1;
    }

    @Override
    final int getSourceType() {
        return 2;
    }

    @Override
    final void updatePlayState() {
        // Focus is requested only when it is not already held and a helper exists. The state moves
        // to Focused only when the request succeeds, so a failed request is tried again on the
        // next call.
        if (audioFocus != AudioService.AudioFocus.Focused && audioFocusHelper != null && audioFocusHelper.requestFocus(AudioManager.STREAM_MUSIC)) {
            audioFocus = AudioService.AudioFocus.Focused;
        }
    }

    @Override
    public IBinder onBind(Intent intent) { return new ServiceBinder<>(this); }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // The state is set to Playing before the notification is built and before playback starts.
        setPlayerState(AudioService.PlayerState.Playing);
        updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayback();
    }

    @Override
    final void playIntent(Intent intent) {
        // When a track is already playing and the player can seek, it is moved back to position 0
        // before the base class handles the PLAY intent.
        if (playerState == AudioService.PlayerState.Playing && player != null && player.supports(PlayerFeatures.PlayerFeature.SEEK_TO)) {
            player.seekTo(0);
        }
        super.playIntent(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is ignored. START_NOT_STICKY means the system does not recreate the
        // service after killing it.
        if (intent == null)
            return Service.START_NOT_STICKY;
        String action = intent.getAction();

        // Each equals call is made on the literal, so a null action matches nothing and falls
        // through without throwing. Unknown actions are also ignored.
        if ("com.veltedor.ringtonayam.soundboard.action.PLAY".equals(action))
            playIntent(intent);
        else if ("com.veltedor.ringtonayam.soundboard.action.PAUSE".equals(action))
            pause(true);
        else if ("com.veltedor.ringtonayam.soundboard.action.SKIP".equals(action))
            skip(); //Skip forward
        else if ("com.veltedor.ringtonayam.soundboard.action.STOP".equals(action))
            stop(); //Stop playback
        else if ("com.veltedor.ringtonayam.soundboard.action.REWIND".equals(action))
            rewind(); //Skip backwards
        else if ("com.veltedor.ringtonayam.soundboard.action.URL".equals(action))
            playUrl(intent);
        else if ("com.veltedor.ringtonayam.soundboard.action.PAUSE_IF_PLAYING".equals(action))
            pauseIfPlaying();
        else if ("com.veltedor.ringtonayam.soundboard.action.PLAY_IF_PAUSED".equals(action))
            playIfPaused(intent);
        return Service.START_NOT_STICKY;
    }

    @Override
    public final String getPlayAction() {
        // This must stay identical to the PLAY string matched in onStartCommand.
        return "com.veltedor.ringtonayam.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.veltedor.ringtonayam.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.veltedor.ringtonayam.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return "com.veltedor.ringtonayam.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.veltedor.ringtonayam.soundboard.action.REWIND";
    }
}
