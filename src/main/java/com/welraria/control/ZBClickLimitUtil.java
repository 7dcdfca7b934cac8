/*
 * Lets a click through only when 500 ms have passed since the last one let through; the timestamp
 * is shared by every caller.
 */
package com.welraria.control;

/**
 * 防止快速重复点击
 */
public class ZBClickLimitUtil {
    private static final long MIN_CLICK_DELAY_TIME = 500;
    private static long lastClickTime = 0;

    /**
     * 距上次放行的点击不少于500毫秒时返回true(本次点击可以继续)
     */
    public static boolean isFastClick() {
        long curClickTime = System.currentTimeMillis();
        // Clicks at 1000, 1300 and 1500 ms: the first and third pass; the rejected 1300 leaves
        // lastClickTime at 1000.
        if (curClickTime - lastClickTime >= MIN_CLICK_DELAY_TIME) {
            lastClickTime = curClickTime;
            return true;
        }
        return false;
    }
}
