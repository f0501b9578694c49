/*
 * Holds a track's tags, each empty rather than null when unknown.
 */
package com.mivorio.dev405493.app925706;

/**
 * The tags read from a track.
 */
public class TrackInfo {
    public String artist = "";
    public String album = "";
    public String year = "";
    public String genre = "";
}
