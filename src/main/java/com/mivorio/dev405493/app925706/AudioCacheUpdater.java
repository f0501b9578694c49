/*
 * Records a finished download in a track cache file. On the SET_DOWNLOADED action it takes the map
 * that AudioCacheService holds for the file name; failing that it reads the file, and failing that
 * it starts an empty map. It then marks the key's entry as downloaded at the given path and writes
 * the file back. Requests are handled one at a time on the IntentService worker thread. Each one
 * ends with a local broadcast whose action ends in SAVED or ERROR.
 */
package com.mivorio.dev405493.app925706;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the one in use, in the foreground.
 */
public class AudioCacheUpdater extends IntentService {

    static final String ACTION_SET_DOWNLOADED = "com.mivorio.dev405493.app925706.AudioCacheUpdater.action.SET_DOWNLOADED";
    /**
     * The outcome word, SAVED or ERROR, is appended to this prefix to form the broadcast action.
     */
    private static final String BROADCAST = "com.mivorio.dev405493.app925706.AudioCacheUpdater.broadcast.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs once when the service is created, before any request is handled, so the service
        // stays in the foreground for every write it makes.
        startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(getString(R.string.status_saving_cache))
                .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.read(this, filename);
                } catch (FileNotFoundException e) {
                    // A missing file means nothing was cached under this name yet; the new map is
                    // filled and then written below, which creates the file.
                    map = new AudioCacheMap(null);
                }
            }
            map.setPath(key, intent.getStringExtra(AudioCacheService.EXTRA_PATH));
            map.setCached(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            // Path, cached flag and state are all set before this single write, so the file gets
            // the whole entry or, on failure, none of it.
            map.write(this, filename);
        } catch (IOException e) {
            // Any IOException from reading or writing ends here; the request's extras still go
            // back, now under the ERROR action.
            result = "ERROR";
        }
        // The request's extras go back, so the service finds the key, path and autoplay intent.
        Intent broadcast = new Intent(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
