package com.welraria.papercloud.view.activity;

import static com.welraria.papercloud.pen.PenTestSupport.PEN1;
import static com.welraria.papercloud.pen.PenTestSupport.PEN9;
import static com.welraria.papercloud.pen.PenTestSupport.joinNew;
import static com.welraria.papercloud.pen.PenTestSupport.penReady;
import static com.welraria.papercloud.pen.PenTestSupport.threads;
import static com.welraria.papercloud.pen.PenTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welraria.common.ZBPrivateFileUtil;
import com.welraria.papercloud.R;
import com.welraria.papercloud.pen.ZBPenManager;
import com.welraria.papercloud.pen.ZBPenStateEnum;
import com.welraria.papercloud.server.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Set;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PenBindActivityTest {
    private StubServer server;
    private ActivityController<PenBindActivity> controller;

    @Before
    public void setUp() {
        server = StubServer.start(0);
        System.setProperty("papercloud.server", "http://127.0.0.1:" + server.getPort());
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        ZBPenManager.disconnect();
        ShadowLooper.idleMainLooper();
        server.stop();
    }

    @Test
    public void scanListsOnlyAuthorisedPensAndATapPairsSavesAndCloses() throws Exception {
        penReady(PEN1 + "," + PEN9);
        PenBindActivity a = (controller = Robolectric.buildActivity(PenBindActivity.class).setup()).get();
        Button next = a.findViewById(R.id.link_next_but);
        RecyclerView list = a.findViewById(R.id.recycle_two_con);
        next.performClick();
        waitFor(() -> list.getChildCount() == 1);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("PEN-001", ((TextView) list.getChildAt(0).findViewById(R.id.tv_name)).getText().toString());

        list.getChildAt(0).performClick();
        assertEquals("正在配对，请稍后...", next.getText().toString());
        assertEquals("PenID:PEN-001", ((TextView) a.findViewById(R.id.tv_devicemac)).getText().toString());
        ShadowLooper.idleMainLooper();
        assertEquals(ZBPenStateEnum.Connected, ZBPenManager.penState());
        assertEquals(View.VISIBLE, a.findViewById(R.id.ll_success).getVisibility());
        assertEquals("智能笔信息", next.getText().toString());
        assertEquals("AA:BB:CC:00:00:01", ZBPrivateFileUtil.read(a, "penMac"));
        assertEquals("PEN-001", ZBPrivateFileUtil.read(a, "penName"));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue(a.isFinishing());
    }

    @Test
    public void noAuthorisedPenListsNoneAndNoNetworkIsToasted() throws Exception {
        penReady(PEN9);
        PenBindActivity a = (controller = Robolectric.buildActivity(PenBindActivity.class).setup()).get();
        Button next = a.findViewById(R.id.link_next_but);
        Set<Thread> before = threads();
        next.performClick();
        ShadowLooper.idleMainLooper();
        joinNew(before);
        assertEquals(0, ((RecyclerView) a.findViewById(R.id.recycle_two_con)).getAdapter().getItemCount());

        shadowOf((ConnectivityManager) a.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        next.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(a.getString(R.string.check_network), ShadowToast.getTextOfLatestToast());
    }
}
