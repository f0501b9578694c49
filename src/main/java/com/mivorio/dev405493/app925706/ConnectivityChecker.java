/*
 * Reads the active network from the system ConnectivityManager through the application context and
 * reports whether it is connected.
 */
package com.mivorio.dev405493.app925706;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device can reach the network.
 */
final class ConnectivityChecker {

    private ConnectivityChecker() {
    }

    private static NetworkInfo activeNetwork() {
        ConnectivityManager manager = (ConnectivityManager) MivorioApplication.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager.getActiveNetworkInfo();
    }

    static boolean isConnected() {
        NetworkInfo network = activeNetwork();
        // A null active network, meaning there is no default network, counts as not connected.
        return network != null && network.isConnected();
    }
}
