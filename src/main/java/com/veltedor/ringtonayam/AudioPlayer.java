/*
 * MediaPlayer whose only supported feature is SEEK_TO, and only while live is false. AudioService
 * sets live for each track.
 */
package com.veltedor.ringtonayam;

import android.media.MediaPlayer;

/**
 * The service's MediaPlayer. A live stream has no position to seek to.
 */
class AudioPlayer extends MediaPlayer implements PlayerFeatures {
    boolean live;

    @Override
    public boolean supports(PlayerFeature feature) {
        return feature == PlayerFeature.SEEK_TO && !live;
    }
}
