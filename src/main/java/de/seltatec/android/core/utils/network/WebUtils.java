/*
 * Answers whether the device currently has a connected active network.
 */
package de.seltatec.android.core.utils.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class WebUtils {

    public static boolean isOnline(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
        // Having no system service or no active network both count as offline. An active network
        // that is not yet connected also gives false.
        return networkInfo != null && networkInfo.isConnected();
    }
}
