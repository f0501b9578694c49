/*
 * Reads a remote track's tags with MediaMetadataRetriever on the background thread, then passes
 * the TrackInfo, or null on failure, to the callback on the main thread.
 */
package com.mivorio.dev405493.app925706;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track at a URL.
 */
public class UrlInfoTask extends TrackInfoTask<String, TrackInfo> {

    private final TrackInfoCallback callback;

    public UrlInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The empty header map also decides how tests register the shadow's metadata, which
            // must use the same URI and map.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return AssetInfoTask.readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // Release runs on every path, and its own failure is swallowed so the result still
                // returns.
                retriever.release();
            } catch (Exception e) {
                // Nothing is left to free.
            }
        }
    }

    /** A null info means the tags could not be read. */
    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
