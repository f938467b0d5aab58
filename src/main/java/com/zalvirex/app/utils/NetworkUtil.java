/*
 * Reports whether an active network is connected. checkInternetConnectivity wraps
 * hasInternetConnectivity and shows a long toast when the answer is false.
 */
package com.zalvirex.app.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.zalvirex.app.R;

/**
 * Helpers for checking internet connectivity
 */
public class NetworkUtil {

    /**
     * Checks internet connectivity and toasts message if not internet connected
     */
    public static boolean checkInternetConnectivity(Context context) {
        boolean res = true;
        if (!hasInternetConnectivity(context)) {
            // Toast needs a thread with a Looper, so this check belongs on the UI thread.
            Toast.makeText(context, R.string.requires_internet_connection,
                    Toast.LENGTH_LONG).show();
            res = false;
        }
        return res;
    }

    /**
     * Check internet connectivity
     */
    public static boolean hasInternetConnectivity(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // getActiveNetworkInfo returns null when no network is active, for example in airplane
        // mode.
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // A network that exists but is still connecting reports isConnected as false, so this also
        // returns false then.
        return networkInfo != null && networkInfo.isConnected();
    }
}
