/*
 * Colours an Activity's status bar and, from API 23, picks dark or light status bar icons from the
 * colour's brightness.
 */
package com.welraria.control;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * 状态栏
 */
public class ZBBarHelper {

    /**
     * 设置状态栏颜色，浅色背景时状态栏文字用深色
     */
    public static void setStatusBar(Activity activity, int color) {
        Window window = activity.getWindow();
        // The bar colour only shows when the translucent flag is off and the window draws system
        // bar backgrounds.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);
        if (Build.VERSION.SDK_INT >= 23) {
            // Weighted brightness from 0 to 1: white gives 1 and sets the light-bar flag (dark
            // icons); pure red gives 0.299 and clears it.
            double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
            // Other visibility flags already set are kept; only the light-status-bar bit changes.
            int flags = window.getDecorView().getSystemUiVisibility();
            if (luminance > 0.5) {
                flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            } else {
                flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
            window.getDecorView().setSystemUiVisibility(flags);
        }
    }
}
