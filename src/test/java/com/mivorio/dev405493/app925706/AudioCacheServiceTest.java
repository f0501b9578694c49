/*
 * Exercises AudioCacheService with Robolectric against a local media server. Services the code
 * starts are queued by the shadow application and run by runStartedServices, or started by hand
 * where a test needs control of timing, and each cache broadcast's suffix is recorded for the
 * asserts. The tests cover download, overwrite, rejection of a non-audio page, cancel, delete,
 * saving, reloading and merging cache maps, and a download recorded into the file that was
 * selected when it began.
 */
package com.mivorio.dev405493.app925706;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Cache broadcasts are this prefix plus a suffix such as DOWNLOADED.
     */
    private static final String BROADCAST = "com.mivorio.dev405493.app925706.AudioCache.broadcast.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    private LocalMediaServer server;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // Serves the files under stubs/media so downloads can be compared with their sources by
        // size.
        server = new LocalMediaServer(new File("stubs/media"));
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] { "DOWNLOADED", "DELETED", "ERROR", "SAVED", "LOADED" }) {
            filter.addAction(BROADCAST + name);
        }
        // Any category on a broadcast must appear in the filter, so DEFAULT is added for
        // broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps only the suffix, e.g. "DOWNLOADED".
                broadcasts.add(intent.getAction().substring(BROADCAST.length()));
            }
        }, filter);
        service = startCache();
    }

    @After
    public void tearDown() {
        // The broadcast manager outlives the test; a service left running would answer the next
        // test's broadcasts.
        controller.destroy();
        server.stop();
    }

    /**
     * Kept so tearDown and tests can destroy the running service.
     */
    private ServiceController<AudioCacheService> controller;

    private AudioCacheService startCache() {
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // Whatever services selecting the shared file starts are run before the service is handed
        // to the test.
        controller.get().selectFile(AudioCacheMap.SHARED_FILE);
        runStartedServices();
        return controller.get();
    }

    /** Runs the services the app started, as Android would, until none is left. */
    @SuppressWarnings("unchecked")
    private void runStartedServices() {
        Intent intent;
        // Each call removes one queued intent, so services started by other services are also run
        // before the loop ends.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            try {
                Class<?> serviceClass = Class.forName(intent.getComponent().getClassName());
                // Every queued service is assumed to be an IntentService; handleIntent runs its
                // work synchronously on the test thread.
                Robolectric.buildIntentService((Class<? extends IntentService>) serviceClass, intent).create().handleIntent();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            // Idling the main looper delivers broadcasts and posted callbacks before the next
            // service runs.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void downloadEndsInCache() throws Exception {
        String uri = server.url("/episode1.wav");
        assertTrue(service.downloadFile(uri));
        runStartedServices();

        CacheItem item = service.getItem(uri);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.pinned);
        // The cached file must match the source's size and be pinned.
        assertEquals(new File("stubs/media/episode1.wav").length(), new File(item.filePath).length());
        assertTrue(broadcasts.contains("DOWNLOADED"));
        // The player now plays the track from its file.
        assertEquals(item.filePath, AudioCacheMap.findCachedFile(uri));

        // Asked again, the file in the cache is kept and the service does not stay in the
        // foreground; asked to overwrite, it is downloaded again.
        Files.write(new File(item.filePath).toPath(), new byte[1]);
        assertTrue(service.downloadFile(uri));
        assertTrue(shadowOf(service).isForegroundStopped());
        // Still one byte: the existing file was kept.
        assertEquals(1, new File(item.filePath).length());
        // The second argument asks for an overwrite, after which the size is the source's again.
        assertTrue(service.download(uri, true, false, null));
        runStartedServices();
        assertEquals(new File("stubs/media/episode1.wav").length(), new File(item.filePath).length());
    }

    @Test
    public void aChangeMadeWhileSavingIsSavedNextTime() throws Exception {
        service.setStatus("http://example.com/before.wav", CacheItem.CacheState.DOWNLOADED);
        service.onStartCommand(new Intent(AudioCacheService.ACTION_SAVE_CACHE), 0, 1);
        Thread.sleep(5);
        // The saver writes the file; the change comes before its SAVED broadcast arrives.
        Robolectric.buildIntentService(AudioCacheSaver.class).create().get().onHandleIntent(shadowOf(app).getNextStartedService());
        service.setStatus("http://example.com/during.wav", CacheItem.CacheState.DOWNLOADED);
        shadowOf(Looper.getMainLooper()).idle();

        // Only if changed: this save must still write, because the change during the first save
        // counts as unsaved.
        service.onStartCommand(new Intent(AudioCacheService.ACTION_SAVE_CACHE)
                .putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true), 0, 2);
        runStartedServices();
        // Reading the file from disk shows the change reached storage.
        assertEquals(CacheItem.CacheState.DOWNLOADED,
                AudioCacheMap.read(app, AudioCacheMap.SHARED_FILE).getStatus("http://example.com/during.wav"));
    }

    @Test
    public void pageInsteadOfAudioIsRejected() {
        // The server root returns a page, not audio, so the download must fail with ERROR and
        // leave nothing cached.
        String uri = server.url("/");
        service.downloadFile(uri);
        runStartedServices();

        assertEquals(CacheItem.CacheState.ERROR, service.getItem(uri).state);
        assertFalse(service.isInCache(uri));
        assertTrue(broadcasts.contains("ERROR"));
    }

    @Test
    public void cancelStopsTheDownload() throws Exception {
        String uri = server.url("/live");
        service.downloadFile(uri);
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class).create();
        // The downloader is started as a plain service so its transfer runs on its own while the
        // test polls.
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
        // Polls up to 100 times 20 ms, about 2 seconds, for the download to begin.
        for (int i = 0; i < 100 && service.getItem(uri).state != CacheItem.CacheState.DOWNLOADING; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        service.cancelDownload(uri);
        // The cancel queues a second intent for the downloader, delivered as start 2.
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        downloader.destroy();
        // The transfer stops at its next read and removes what it wrote.
        File partial = new File(service.getCachePath(uri) + ".part");
        for (int i = 0; i < 100 && partial.exists(); i++) {
            Thread.sleep(20);
        }
        assertFalse(partial.exists());
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(uri).state);
        assertFalse(service.isInCache(uri));
        assertFalse(new File(service.getCachePath(uri)).exists());
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        String uri = server.url("/episode2.wav");
        service.downloadFile(uri);
        runStartedServices();
        File file = new File(service.getCachePath(uri));
        assertTrue(file.exists());

        // Deleting returns true and, once settled, leaves the item READY with no file and a
        // DELETED broadcast.
        assertTrue(service.deleteCachedFile(uri));
        TestSupport.settle();
        assertFalse(file.exists());
        assertFalse(service.isInCache(uri));
        assertEquals(CacheItem.CacheState.READY, service.getItem(uri).state);
        assertTrue(broadcasts.contains("DELETED"));
    }

    @Test
    public void savedMapLoadsBackAndMergesAnother() throws Exception {
        service.setItemFlag("http://example.com/a.wav", true);
        service.setStatus("http://example.com/a.wav", CacheItem.CacheState.DOWNLOADED);
        service.onStartCommand(new Intent(AudioCacheService.ACTION_SAVE_CACHE), 0, 1);
        runStartedServices();
        assertTrue(broadcasts.contains("SAVED"));

        // Another screen's cache file, saved by the saver too.
        AudioCacheMap other = new AudioCacheMap(null);
        other.setCached("http://example.com/b.wav", true);
        // Registers the second map under its file name so the saver can find it by EXTRA_FILENAME.
        AudioCacheService.registerCache("Audio491533_cache.dat", other);
        Intent save = new Intent(app, AudioCacheSaver.class).putExtra(AudioCacheService.EXTRA_FILENAME, "Audio491533_cache.dat");
        Robolectric.buildIntentService(AudioCacheSaver.class, save).create().handleIntent();

        // A new process: the maps are read back by the loader.
        controller.destroy();
        // Runs whatever the destroyed service started before the restart.
        runStartedServices();
        // Clearing both registrations makes the restarted service read its maps from the saved
        // files.
        AudioCacheService.registerCache(AudioCacheMap.SHARED_FILE, null);
        AudioCacheService.registerCache("Audio491533_cache.dat", null);
        AudioCacheService restarted = startCache();
        assertTrue(restarted.isInCache("http://example.com/a.wav"));
        // b is only in the other file, so it is absent until a merge.
        assertFalse(restarted.isInCache("http://example.com/b.wav"));

        restarted.startMerge("Audio491533_cache.dat");
        runStartedServices();
        TestSupport.settle();
        assertTrue(restarted.isInCache("http://example.com/a.wav"));
        assertTrue(restarted.isInCache("http://example.com/b.wav"));
        // The merged file is deleted once its entries are in the shared map.
        assertFalse(app.getFileStreamPath("Audio491533_cache.dat").exists());
    }

    @Test
    public void updaterRecordsDownloadOfAnotherCacheFile() throws Exception {
        String uri = server.url("/episode1.wav");
        // Selects the other cache file before the download so the request is tied to it.
        service.selectFile("Audio491533_cache.dat");
        runStartedServices();
        service.downloadFile(uri);
        // Captures the download intent before switching back to the shared file, so it runs
        // afterwards.
        Intent download = shadowOf(app).getNextStartedService();
        service.selectFile(AudioCacheMap.SHARED_FILE);
        runStartedServices();

        Robolectric.buildIntentService(FileDownloader.class, download).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        runStartedServices();

        // Read from disk: the result must be written to the file selected when the download began,
        // not the current one.
        AudioCacheMap recorded = AudioCacheMap.read(app, "Audio491533_cache.dat");
        assertTrue(recorded.isCached(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, recorded.getStatus(uri));
        assertNotNull(recorded.getPath(uri));
        assertTrue(new File(recorded.getPath(uri)).exists());
        assertTrue(broadcasts.contains("DOWNLOADED"));
    }
}
