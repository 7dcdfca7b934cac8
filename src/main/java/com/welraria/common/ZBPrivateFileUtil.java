/*
 * Keeps one UTF-8 string per key in the app's private storage, using the key as the file name.
 */
package com.welraria.common;

import android.content.Context;

import com.blankj.utilcode.util.ConvertUtils;

import java.io.FileOutputStream;

/**
 * 私有文件读写：每个key一个应用私有文件
 */
public class ZBPrivateFileUtil {

    public static void save(Context context, String key, String value) {
        // MODE_PRIVATE replaces earlier content for the key; a null value leaves an empty file.
        try (FileOutputStream out = context.openFileOutput(key, Context.MODE_PRIVATE)) {
            out.write((value == null ? "" : value).getBytes("UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String read(Context context, String key) {
        try {
            // A key never saved, or any read error, gives "", the same as a saved empty value.
            return ConvertUtils.inputStream2String(context.openFileInput(key), "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }
}
