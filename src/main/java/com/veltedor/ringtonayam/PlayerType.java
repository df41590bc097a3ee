/*
 * Player kinds; PodcastPreferences.getPlayerType always returns STREAM.
 */
package com.veltedor.ringtonayam;

public enum PlayerType {
    STREAM
}
