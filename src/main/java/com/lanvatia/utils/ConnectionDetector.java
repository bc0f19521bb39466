/*
 * Holds a context and answers whether the device's active network is connected or connecting.
 */
package com.lanvatia.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectionDetector {

    private Context mContext;

    public ConnectionDetector(Context context) {
        this.mContext = context;
    }

    /**
     * True when the active network is connected (or connecting); needs ACCESS_NETWORK_STATE.
     */
    public boolean isConnectingToInternet() {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without the connectivity service the answer is simply no.
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        // With no active network, info is null, so the answer is false.
        return info != null && info.isConnectedOrConnecting();
    }
}
