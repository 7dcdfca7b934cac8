package com.welraria.papercloud.pen.haitai;

import com.welraria.papercloud.MyApp;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * The pen SDK licence: the assets file haitai.lic that the pen maker issues. None ships, so this returns null.
 */
public class MyLicense {
    public static byte[] getBytes() {
        try {
            InputStream in = MyApp.getInstance().getAssets().open("haitai.lic");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }
}
