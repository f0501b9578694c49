/*
 * Lists the ways a track is played and maps the lower-case names used in track-type arrays to
 * constants.
 */
package com.mivorio.dev405493.app925706;

/**
 * How a track is played. The screens' track-type arrays name these constants in lower case.
 */
public enum TrackType {
    /** A file in the app's assets, under the playlist's folder. */
    ASSET,
    /** A file at a URL, which can be downloaded into the cache. */
    URL,
    /** A live stream at a URL. */
    LIVE_STREAM,
    /** A podcast feed at a URL; expanding the playlist replaces it with the feed's episodes. */
    PODCAST_FEED;

    public boolean isLiveStream() {
        return this == LIVE_STREAM;
    }

    /**
     * Returns the type named in a track-type array, such as "asset" or "live_stream".
     */
    static TrackType fromName(String name) {
        // Trims and upper-cases in Locale.US so " live_stream " gives LIVE_STREAM under every
        // device locale; an unknown name makes valueOf throw IllegalArgumentException.
        return valueOf(name.trim().toUpperCase(java.util.Locale.US));
    }
}
