/*
 * Holds the mutable fields of one cache entry, with empty() for untracked URIs and copy() for a
 * field-by-field duplicate.
 */
package com.mivorio.dev405493.app925706;

/**
 * The cache's entry for one track URI: whether its file is downloaded, where, and what is
 * happening to it.
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /** Whether the file is stored in the cache. */
    public boolean pinned;
    public String filePath = "";
    public CacheState state = CacheState.NONE;
    /** The played position to resume at, in milliseconds. */
    public int progress;

    /**
     * An entry for a URI the cache does not track.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * Every field is a primitive, an enum or an immutable String, so the copy shares nothing
     * mutable with the original.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.pinned = pinned;
        item.filePath = filePath;
        item.state = state;
        item.progress = progress;
        return item;
    }
}
