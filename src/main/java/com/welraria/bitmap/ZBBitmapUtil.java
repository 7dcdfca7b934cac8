/*
 * Downloads an image over HTTP on a new thread and hands it back on the main thread.
 * setBitmapToImageView decodes the body only on a 200 reply and posts the result through a
 * main-looper Handler, so the ImageView and callback are touched only on the UI thread. Any
 * failure ends as a null bitmap. resizeBitmap scales to a size of at least one pixel.
 */
package com.welraria.bitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.blankj.utilcode.util.LogUtils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 网络图片工具
 */
public class ZBBitmapUtil {

    public interface BitmapGetFinishInterface {
        void onBitmapGetFinish(Bitmap bitmap);
    }

    /**
     * 在工作线程下载图片，主线程上设置到iv(不为null时)并回调cb，失败时回调null
     */
    public static void setBitmapToImageView(final String url, final ImageView iv, final BitmapGetFinishInterface cb) {
        // Bound to the main looper rather than the caller's, so this can be called from any
        // thread, even one without a looper.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    // Any other status leaves bitmap null, and the callback still runs with null.
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        InputStream in = connection.getInputStream();
                        bitmap = BitmapFactory.decodeStream(in);
                        in.close();
                    }
                } catch (Exception e) {
                    LogUtils.e("图片下载失败", url, e.getMessage());
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                final Bitmap result = bitmap;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (iv != null && result != null) {
                            iv.setImageBitmap(result);
                        }
                        if (cb != null) {
                            cb.onBitmapGetFinish(result);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * createScaledBitmap rejects a size of zero or less, so both sides are clamped to 1: w = 0, h
     * = 40 gives a 1x40 bitmap.
     */
    public static Bitmap resizeBitmap(Bitmap bitmap, int w, int h) {
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, w), Math.max(1, h), true);
    }
}
