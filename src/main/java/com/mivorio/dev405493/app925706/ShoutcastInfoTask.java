/*
 * Fetches the stats page from the stream's host on the AsyncTask background thread and parses its
 * seven comma-separated fields into a LoadResult. onPostExecute then runs on the main thread and
 * either hands the result to the callback or reports the failure with the stream URI and an error
 * code, followed by onFailure.
 */
package com.mivorio.dev405493.app925706;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads a live stream's stats from its server's SHOUTcast-style /7.html page: "current
 * listeners,status,peak listeners,max listeners,unique listeners,bitrate,song title".
 */
public class ShoutcastInfoTask extends TrackInfoTask<String, LoadResult> {

    /** The page could not be read as stats. */
    static final int ERROR_UNPARSEABLE = -1;
    /** The server gave no answer. */
    static final int ERROR_NO_ANSWER = -3;

    private final ContentLoader.Callback callback;
    private final Runnable onFailure;
    /**
     * Set in doInBackground and read in onPostExecute, which AsyncTask runs after it on the main
     * thread.
     */
    private String uri;
    private int error;

    /**
     * @param onFailure run after callback.onError
     */
    public ShoutcastInfoTask(ContentLoader.Callback callback, Runnable onFailure) {
        this.callback = callback;
        this.onFailure = onFailure;
    }

    @Override
    protected LoadResult doInBackground(String... uris) {
        uri = uris[0];
        String page;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(uri), "/7.html").openConnection();
            // Each limit is 15 seconds, so a silent server fails within about 30 seconds at most.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // Servers answer this page only to browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, count);
                }
                page = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // Any I/O failure, including an HTTP error status raised by getInputStream, is
            // reported as no answer.
            error = ERROR_NO_ANSWER;
            return null;
        }
        // Tags are stripped, then the split is limited to seven parts so commas in the title
        // survive: "<body>12,1,30,100,25,128,A, B</body>" gives title "A, B".
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        try {
            LoadResult result = new LoadResult();
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.status = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
            result.songTitle = fields[6].trim();
            return result;
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            error = ERROR_UNPARSEABLE;
            return null;
        }
    }

    @Override
    protected void onPostExecute(LoadResult result) {
        if (result != null) {
            callback.onLoaded(result);
        } else {
            // The stream URI travels as the message, and onFailure runs only after the callback
            // has seen the error.
            callback.onError(uri, error);
            onFailure.run();
        }
    }
}
