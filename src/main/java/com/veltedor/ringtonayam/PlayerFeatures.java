/*
 * Lets callers ask a player whether seeking works with its current source.
 */
package com.veltedor.ringtonayam;

/**
 * What a player can do with the source it holds.
 */
public interface PlayerFeatures {
    enum PlayerFeature { SEEK_TO }

    boolean supports(PlayerFeature feature);
}
