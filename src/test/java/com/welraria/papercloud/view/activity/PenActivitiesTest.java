/*
 * Tests PenBindActivity and PenDetailActivity under Robolectric with a StubServer on a free port.
 * The server address goes through the papercloud.server system property, and PEN-001 is saved as
 * penName. Pens are prepared with the PenTestSupport helpers: PEN1 is a pen the bind list shows
 * and PEN9 one it leaves out. idle, joinWorkers and joinNew let each test decide when background
 * and main-thread work has run. tearDown walks the controller through pause, stop and destroy,
 * then resets the pen support state.
 */
package com.welraria.papercloud.view.activity;

import static com.welraria.papercloud.pen.PenTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welraria.common.ZBPrivateFileUtil;
import com.welraria.papercloud.R;
import com.welraria.papercloud.pen.*;
import com.welraria.papercloud.server.StubServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PenActivitiesTest {
    private StubServer server;
    private ActivityController<? extends AActivityBase> controller;
    private AActivityBase a;

    @Before
    public void setUp() {
        // Port 0 lets the server bind any free port.
        server = StubServer.start(0);
        System.setProperty("papercloud.server", "http://127.0.0.1:" + server.getPort());
        ZBPrivateFileUtil.save(RuntimeEnvironment.getApplication(), "penName", "PEN-001");
    }

    @After
    public void tearDown() {
        // Each test sets controller before this runs, either through start or by building
        // PenDetailActivity directly.
        controller.pause().stop().destroy();
        reset();
        server.stop();
    }

    private AActivityBase start(Class<? extends AActivityBase> c) {
        // Keeps both the controller and the activity in the fields that tearDown and the view
        // helpers read.
        return a = (controller = Robolectric.buildActivity(c).setup()).get();
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private int shown(int id) {
        return a.findViewById(id).getVisibility();
    }

    private void closesAfterDelay() {
        // Advances the main looper 2 seconds; the activity must have finished by then.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue(a.isFinishing());
    }

    private RecyclerView scan() throws Exception {
        // Clicks the scan button and waits for the threads the click starts, then returns the list
        // those threads fill.
        joinNew(() -> a.findViewById(R.id.link_next_but).performClick());
        return a.findViewById(R.id.recycle_two_con);
    }

    @Test
    public void bindListsAuthorisedPensAndATapPairsAndCloses() throws Exception {
        penReady(PEN1 + "," + PEN9);
        start(PenBindActivity.class);
        RecyclerView list = a.findViewById(R.id.recycle_two_con);
        joinWorkers(() -> a.findViewById(R.id.link_next_but).performClick());
        assertEquals(0, list.getAdapter().getItemCount()); // the list changes on the UI thread only
        // The found pen appears only after the main looper is idled.
        idle();
        assertEquals(1, list.getChildCount());
        assertEquals("PEN-001", ((TextView) list.getChildAt(0).findViewById(R.id.tv_name)).getText().toString());
        // Tapping the row shows the pairing text and the pen id. After idling, the pen's MAC is
        // saved under penMac and the activity closes itself.
        list.getChildAt(0).performClick();
        assertEquals("正在配对，请稍后...", text(R.id.link_next_but));
        assertEquals("PenID:PEN-001", text(R.id.tv_devicemac));
        idle();
        assertEquals("AA:BB:CC:00:00:01", ZBPrivateFileUtil.read(a, "penMac"));
        closesAfterDelay();
    }

    @Test
    public void bindListsNoUnauthorisedPenAndNeedsNetwork() throws Exception {
        penReady(PEN9);
        start(PenBindActivity.class);
        assertEquals(0, scan().getAdapter().getItemCount());
        // With no active network, a second scan shows the check_network toast.
        shadowOf(a.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        scan();
        assertEquals(a.getString(R.string.check_network), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void detailAutoConnectsShowsBatteryAndCloses() throws Exception {
        penReady(PEN1);
        // Created but not started, so the pen name and loading view can be checked before start
        // and resume set off the auto-connect.
        a = (controller = Robolectric.buildActivity(PenDetailActivity.class).create()).get();
        assertEquals("PEN-001", text(R.id.tv_sid));
        assertEquals(View.VISIBLE, shown(R.id.ll_loading));
        controller.start().resume();
        idle();
        assertEquals(View.VISIBLE, shown(R.id.tv_true));
        // A battery event for the saved pen is shown as a percentage.
        a.doPenEvent(new ZBPenEventObject(ZBPenEventEnum.onBatteryChanged, new String[]{"PEN-001", "80"}));
        assertEquals("80%", text(R.id.tv_dian));
        closesAfterDelay();
    }

    @Test
    public void detailToastsAFailureRetriesAndRepairs() throws Exception {
        penReady(PEN9);
        start(PenDetailActivity.class);
        assertEquals(a.getString(R.string.fail_connect), ShadowToast.getTextOfLatestToast());
        // With PEN1 made available, tapping tv_line retries, and the connection then succeeds.
        System.setProperty("blepen.pens", PEN1);
        a.findViewById(R.id.tv_line).performClick();
        assertEquals(View.VISIBLE, shown(R.id.ll_loading));
        idle();
        assertEquals(View.VISIBLE, shown(R.id.tv_true));
        // but_detail opens PenBindActivity.
        a.findViewById(R.id.but_detail).performClick();
        assertEquals(PenBindActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }
}
