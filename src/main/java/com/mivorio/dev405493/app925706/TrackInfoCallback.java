/*
 * Lets a background lookup deliver a track's tags.
 */
package com.mivorio.dev405493.app925706;

/**
 * Receives the tags a lookup read from a track.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
