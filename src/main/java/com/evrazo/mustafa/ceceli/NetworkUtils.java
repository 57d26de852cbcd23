package com.evrazo.mustafa.ceceli;

import android.app.ActivityThread;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The state of the network, as the running application's ConnectivityManager reports it.
 */
final class NetworkUtils {

    private NetworkUtils() {
    }

    private static ConnectivityManager connectivityManager() {
        // Taken from the current application, so callers need not pass a Context.
        return (ConnectivityManager) ActivityThread.currentApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /** True while the active network is connected. */
    static boolean isAvailable() {
        final NetworkInfo info = connectivityManager().getActiveNetworkInfo();
        // There is no active network info when no default network exists.
        return info != null && info.isConnected();
    }

    /** True while the active network is connected and not metered. */
    static boolean canAutoDownload() {
        // Metered networks, such as most mobile data, never allow an automatic download.
        return isAvailable() && !connectivityManager().isActiveNetworkMetered();
    }
}
