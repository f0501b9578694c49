/*
 * Declares the callback through which a track cache reports an entry's new state, keyed by file
 * name.
 */
package com.mivorio.dev405493.app925706;

/**
 * Something that follows the changes of a track cache.
 */
public interface CacheChangeListener {

    /**
     * Told when an entry's state changes.
     */
    interface StatusListener {
        void onStatusChanged(String fileName, CacheItem.CacheState state);
    }
}
