/*
 * Reads the artist, album, year and genre tags of one bundled asset off the calling thread and
 * passes them to the callback given at construction, or passes null when reading fails.
 * doInBackground points a MediaMetadataRetriever at the asset's slice of its file, readTags
 * collects each tag through tag, and onPostExecute delivers the result.
 */
package com.mivorio.dev405493.app925706;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of an asset track.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {

    private final TrackInfoCallback callback;

    public AssetInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... assets) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first descriptor is used. Its start offset and length select the asset's
            // bytes within the file the descriptor refers to, so the retriever reads this track
            // alone.
            retriever.setDataSource(assets[0].getFileDescriptor(), assets[0].getStartOffset(), assets[0].getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // Any runtime failure while reading yields null rather than an exception.
            return null;
        } finally {
            try {
                retriever.release();
                assets[0].close();
            } catch (Exception e) {
                // Nothing is left to free.
            }
        }
    }

    /**
     * The retriever's artist, album, year and genre tags; a missing tag is "".
     */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        info.genre = tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
        return info;
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return (value != null) ? value : "";
    }

    /** A null info means the tags could not be read. */
    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
