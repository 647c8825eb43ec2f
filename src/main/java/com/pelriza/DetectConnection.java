/*
 * Reports connectivity from the system ConnectivityManager. It answers false when there is no
 * active network, or when the active one is not connected.
 */
package com.pelriza;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class DetectConnection {
    /**
     * True when the device has a connected network.
     */
    public static boolean checkInternetConnection(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // A null result from getActiveNetworkInfo means no network at all.
        return networkInfo != null && networkInfo.isConnected();
    }
}
