/*
 * Reports whether an active network is connected, looking the service up on the application
 * context.
 */
package com.welraria.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络工具
 */
public class ZBNetUtil {

    public static boolean isNetWork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // No connectivity service counts as offline.
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        // Null when no network is active.
        return info != null && info.isConnected();
    }
}
