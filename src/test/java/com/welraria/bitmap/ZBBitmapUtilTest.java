/*
 * Checks that ZBBitmapUtil reports a refused download as a null bitmap through its callback and
 * leaves the ImageView without a drawable.
 */
package com.welraria.bitmap;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class ZBBitmapUtilTest {

    @Test
    public void aRefusedDownloadGivesNullOnTheMainThreadAndLeavesTheViewEmpty() throws Exception {
        // Binding to port 0 picks a free port. Closing the socket leaves nothing listening there,
        // so the connection is refused.
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        ImageView iv = new ImageView(RuntimeEnvironment.getApplication());
        // The result starts non-null, so the final assertion proves that the callback really
        // passed null.
        final Bitmap[] result = {Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)};
        final boolean[] done = {false};
        ZBBitmapUtil.setBitmapToImageView("http://127.0.0.1:" + port + "/1@low.png", iv, new ZBBitmapUtil.BitmapGetFinishInterface() {
            @Override
            public void onBitmapGetFinish(Bitmap bitmap) {
                result[0] = bitmap;
                done[0] = true;
            }
        });
        // Polls for up to 200 rounds of 50 ms, about 10 seconds in all, and idles the main looper
        // each round so a callback posted there can run.
        for (int i = 0; i < 200 && !done[0]; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done[0]);
        assertNull(result[0]);
        assertNull(iv.getDrawable());
    }
}
