/*
 * Maps a pen's page address to a 1-based page number inside a form that spans pageCount
 * consecutive addresses.
 */
package com.welraria.common;

import android.text.TextUtils;

/**
 * 表单页码工具
 */
public class ZBFormUtil {

    /**
     * 由点阵页地址算出表单内的页码(从1开始)，不属于该表单时返回-1。
     * 地址用点分隔(如 0.0.1.5)，除最后一段外都要和起始页地址相同。
     */
    public static int GetPageNum(String startPageAddress, int pageCount, String pageAddress) {
        if (TextUtils.isEmpty(startPageAddress) || TextUtils.isEmpty(pageAddress)) {
            return -1;
        }
        String[] start = startPageAddress.split("\\.");
        String[] address = pageAddress.split("\\.");
        if (start.length != address.length) {
            return -1;
        }
        try {
            for (int i = 0; i < start.length - 1; i++) {
                if (Integer.parseInt(start[i].trim()) != Integer.parseInt(address[i].trim())) {
                    return -1;
                }
            }
            int n = Integer.parseInt(address[address.length - 1].trim()) - Integer.parseInt(start[start.length - 1].trim()) + 1;
            return n >= 1 && n <= pageCount ? n : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
