/*
 * Records the Application as a static instance and initialises the utilcode library when the
 * process starts.
 */
package com.welraria.papercloud;

import android.app.Application;

import com.blankj.utilcode.util.Utils;

public class MyApp extends Application {

    private static MyApp instance;

    /**
     * Null until onCreate has run.
     */
    public static MyApp getInstance() {
        return instance;
    }

    /**
     * The server address: system property papercloud.server, or this machine's port 8010.
     */
    public static String getServerUrl() {
        return System.getProperty("papercloud.server", "http://127.0.0.1:8010");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Gives the utilcode helpers used elsewhere, such as LogUtils and ConvertUtils, the
        // application context.
        Utils.init(this);
    }
}
