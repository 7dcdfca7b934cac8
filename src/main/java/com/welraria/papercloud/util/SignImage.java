/*
 * One static map for the whole process, keyed by taskId and page joined with an underscore;
 * storing the same pair again replaces the entry, and a lookup with no entry returns null.
 */
package com.welraria.papercloud.util;

import android.graphics.Bitmap;

import java.util.HashMap;

/**
 * Cache of finished page images, by task id and page number.
 */
public class SignImage {

    public static class PageImage {
        private Bitmap signBitmap;

        public PageImage(Bitmap signBitmap) {
            this.signBitmap = signBitmap;
        }

        public Bitmap getSignBitmap() {
            return signBitmap;
        }
    }

    private static HashMap<String, PageImage> pageImageMap = new HashMap<>();

    public static PageImage getPageImageMap(String taskId, int page) {
        return pageImageMap.get(taskId + "_" + page);
    }

    public static void setPageImageMap(String taskId, int page, Bitmap bitmap) {
        pageImageMap.put(taskId + "_" + page, new PageImage(bitmap));
    }
}
