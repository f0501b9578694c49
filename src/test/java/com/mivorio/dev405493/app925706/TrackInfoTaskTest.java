/*
 * Checks the app's info tasks against a LocalMediaServer on loopback and Robolectric's metadata
 * shadow. Each test starts a task, waits with TestSupport.settle, then reads results, the one list
 * that all three callbacks and the failure runnable append to in arrival order. Stats come from
 * the server's live listener counts. Tags come from metadata registered for a data source before
 * the task runs. Errors arrive as the uri followed by a numeric code.
 */
package com.mivorio.dev405493.app925706;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {

    /**
     * Shared by every callback below, so assertions go by index: results.get(0) is whatever was
     * delivered first.
     */
    private final List<Object> results = new ArrayList<>();
    private LocalMediaServer server;

    private final ContentLoader.Callback statsCallback = new ContentLoader.Callback() {
        @Override
        public void onLoaded(LoadResult result) {
            results.add(result);
        }

        @Override
        public void onError(String uri, int code) {
            // Errors are flattened to "uri code" so a test can compare them with plain strings.
            results.add(uri + " " + code);
        }
    };

    private final Runnable failed = new Runnable() {
        @Override
        public void run() {
            results.add("failed");
        }
    };

    private final TrackInfoCallback tagsCallback = new TrackInfoCallback() {
        @Override
        public void onTrackInfo(TrackInfo trackInfo) {
            results.add(trackInfo);
        }
    };

    @Before
    public void setUp() throws Exception {
        // A new server per test, on a free port, so listener counts and the peak start at zero in
        // each test; the relative folder resolves against the working directory.
        server = new LocalMediaServer(new File("stubs/media"));
    }

    @After
    public void tearDown() {
        // Frees the port and clears the proxy properties the server may have set.
        server.stop();
    }

    @Test
    public void streamStatsMatchTheServersListeners() throws Exception {
        // The open stream keeps one listener connected while the task runs. The server counts a
        // listener before its first body write, so reading one byte proves the count is in place,
        // which is why every count below is 1.
        try (InputStream listener = new URL(server.url("/live")).openStream()) {
            listener.read();
            new ShoutcastInfoTask(statsCallback, failed).execute(server.url("/live"));
            // Settling inside the try keeps the listener connected until the task has its stats;
            // closing first could let the current count fall to 0.
            TestSupport.settle();
        }
        LoadResult stats = (LoadResult) results.get(0);
        assertEquals(1, stats.status);
        assertEquals(1, stats.currentListeners);
        assertEquals(1, stats.uniqueListeners);
        assertEquals(1, stats.peakListeners);
        // 32 is the server's fixed maximum; 128 is stream.wav's byte rate times 8 over 1000, so a
        // byte rate of 16000 gives 128.
        assertEquals(32, stats.maxListeners);
        assertEquals(128, stats.bitrate);
        assertEquals("stream", stats.getSongTitle());
    }

    @Test
    public void pageWithoutStatsAndNoAnswerAreErrors() throws Exception {
        // Port 0 lets the system pick a free port.
        HttpServer other = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A 200 page with no stats line; the -1 expected below is what the task reports for such a
        // page.
        other.createContext("/", exchange -> {
            byte[] page = "<html><body>Not a stream server</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        other.start();
        String otherUri = "http://127.0.0.1:" + other.getAddress().getPort() + "/live";
        new ShoutcastInfoTask(statsCallback, failed).execute(otherUri);
        TestSupport.settle();
        other.stop(0);
        // One call yields two entries: the -1 error first, then the failure runnable.
        assertEquals(List.of(otherUri + " -1", "failed"), results);

        // With the server stopped, nothing answers on its port and the code is -3; it lands at
        // index 2, after the two entries above.
        server.stop();
        new ShoutcastInfoTask(statsCallback, failed).execute(server.url("/live"));
        TestSupport.settle();
        assertEquals(server.url("/live") + " -3", results.get(2));
    }

    @Test
    public void tagsOfAssetAndUrl() throws Exception {
        // The descriptor, offset and length from Robolectric's asset manager form the DataSource
        // key, so the shadow gives this metadata when the task sets the same asset as its source.
        AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets().openFd("Audio491533/track1.wav");
        DataSource assetSource = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
        String url = server.url("/episode1.wav");
        DataSource urlSource = DataSource.toDataSource(url, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(urlSource, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Episodes");
        ShadowMediaMetadataRetriever.addMetadata(urlSource, MediaMetadataRetriever.METADATA_KEY_GENRE, "Speech");

        // Each task is settled before the next starts, so the asset's TrackInfo is at index 0 and
        // the URL's at index 1.
        new AssetInfoTask(tagsCallback).execute(asset);
        TestSupport.settle();
        new UrlInfoTask(tagsCallback).execute(url);
        TestSupport.settle();

        TrackInfo assetInfo = (TrackInfo) results.get(0);
        assertEquals("Tone Maker", assetInfo.artist);
        assertEquals("2026", assetInfo.year);
        // The album was never registered for the asset, and an empty string is expected for it
        // rather than null.
        assertEquals("", assetInfo.album);
        TrackInfo urlInfo = (TrackInfo) results.get(1);
        assertEquals("Episodes", urlInfo.album);
        assertEquals("Speech", urlInfo.genre);
    }

    @Test
    public void cancelledTaskDeliversNothing() throws Exception {
        ShoutcastInfoTask task = new ShoutcastInfoTask(statsCallback, failed);
        task.execute(server.url("/live"));
        // Cancelled before settle lets it run, so neither callback nor the failure runnable may
        // add anything.
        task.cancel(true);
        TestSupport.settle();
        assertTrue(results.isEmpty());
    }
}
