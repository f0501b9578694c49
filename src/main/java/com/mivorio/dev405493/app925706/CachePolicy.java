/*
 * Answers two questions for the track cache through the application context: whether the app's
 * files folder can be written, and whether the current network allows automatic downloads.
 */
package com.mivorio.dev405493.app925706;

import android.content.Context;
import android.net.ConnectivityManager;

/**
 * When the track cache may keep and fetch files.
 */
final class CachePolicy {

    private CachePolicy() {
    }

    /** Whether the cache's folder can be written. */
    static boolean isStorageAvailable() {
        return MivorioApplication.getContext().getFilesDir().canWrite();
    }

    /** Whether queued downloads may start: on a network that is not metered. */
    static boolean isAutoDownloadAllowed() {
        ConnectivityManager manager = (ConnectivityManager) MivorioApplication.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without a connection this returns false before the metered check is made.
        return ConnectivityChecker.isConnected() && !manager.isActiveNetworkMetered();
    }
}
