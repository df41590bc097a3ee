/*
 * Chooses the player type; the context is ignored and STREAM always returned.
 */
package com.veltedor.ringtonayam;

import android.content.Context;

public class PodcastPreferences {

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
