/*
 * Holds plain public int fields that start at zero, plus a song title that starts empty, filled in
 * by whoever parses the page.
 */
package com.mivorio.dev405493.app925706;

/**
 * A live stream server's stats, as its SHOUTcast-style /7.html page gives them.
 */
public class LoadResult {

    /**
     * empty() returns this same instance on every call, so it can be told apart by identity.
     */
    private static final LoadResult EMPTY = new LoadResult();

    /** Non-zero while the stream is online. */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** In kbit/s. */
    public int bitrate;
    String songTitle = "";

    /**
     * The one result that stands for no stats.
     */
    public static LoadResult empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
