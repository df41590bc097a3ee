package com.veltedor.ringtonayam;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The device's part that Robolectric leaves to the caller. */
public final class Host {
    private Host() {
    }

    /** The tags a device would decode from the source's bytes. */
    public static void tags(DataSource source, String title, String artist, String album, String year) {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
    }

    /** Every source a MediaPlayer opens decodes to durationMs of audio. */
    public static void media(final int durationMs) {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(durationMs, 0));
    }

    /** bindService to the service's class connects to the service's binder. */
    public static void bindable(Service service) {
        shadowApp().setComponentNameAndServiceForBindService(
                new ComponentName(service, service.getClass()), service.onBind(null));
    }

    /** The intents startService recorded reach the running service. */
    public static void deliverStarted(Service service) {
        Intent intent;
        while ((intent = shadowApp().getNextStartedService()) != null) {
            service.onStartCommand(intent, 0, 1);
        }
    }

    private static ShadowApplication shadowApp() {
        return Shadows.shadowOf(RuntimeEnvironment.getApplication());
    }
}
