package com.welraria.papercloud.pen.haitai;

import com.blankj.utilcode.util.ConvertUtils;
import com.welraria.papercloud.MyApp;

/**
 * The pen SDK licence: the assets file haitai.lic that the pen maker issues. None ships, so this returns null.
 */
public class MyLicense {
    public static byte[] getBytes() {
        try {
            return ConvertUtils.inputStream2Bytes(MyApp.getInstance().getAssets().open("haitai.lic"));
        } catch (Exception e) {
            return null;
        }
    }
}
