package com.welraria.papercloud.view.activity;

import static com.welraria.papercloud.view.activity.LoginActivityTest.click;
import static com.welraria.papercloud.view.activity.LoginActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welraria.common.ZBPrivateFileUtil;
import com.welraria.papercloud.R;
import com.welraria.papercloud.business.UserManager;
import com.welraria.papercloud.pen.ZBPenEventEnum;
import com.welraria.papercloud.pen.ZBPenEventObject;
import com.welraria.papercloud.server.StubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h2000dp")
public class HomeActivityTest {
    StubServer server = LoginActivityTest.startServer();
    ActivityController<HomeActivity> controller;
    HomeActivity a;

    @After
    public void tearDown() {
        controller.destroy();
        server.stop();
    }

    private View row(int id, int position) {
        return ((RecyclerView) a.findViewById(id)).findViewHolderForAdapterPosition(position).itemView;
    }

    private String state(int position) {
        return ((TextView) row(R.id.rv_file, position).findViewById(R.id.tv_state)).getText().toString();
    }

    private int count(int id) {
        return ((RecyclerView) a.findViewById(id)).getAdapter().getItemCount();
    }

    private void start() {
        UserManager.getCode("13800000001");
        UserManager.userLogin("13800000001", server.lastCode("13800000001"));
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        a = controller.get();
    }

    @Test
    public void pickingAComponentListsItsFilesWithTheirStates() throws Exception {
        start();
        assertEquals(a.getString(R.string.pen_init_fail), ShadowToast.getTextOfLatestToast());
        waitFor(() -> count(R.id.rv_component) == 2);
        assertEquals("1", a.homePageFragment.getUuId());
        assertEquals(0, count(R.id.rv_file));

        row(R.id.rv_component, 0).performClick();
        assertEquals("A001", a.homePageFragment.getUuId());
        assertEquals(5, count(R.id.rv_file));
        waitFor(() -> row(R.id.rv_file, 0).findViewById(R.id.gv_image).getVisibility() == View.GONE);
        assertNotNull(((ImageView) row(R.id.rv_file, 0).findViewById(R.id.iv_url)).getDrawable());
        assertEquals("待填报", state(0));
        assertEquals(a.getColor(R.color.blue), ((TextView) row(R.id.rv_file, 0).findViewById(R.id.tv_state)).getCurrentTextColor());
        assertEquals("待他人填报", state(2));
        assertEquals("待填报", state(4));
        assertEquals(a.getColor(R.color.text_gray), ((TextView) row(R.id.rv_file, 4).findViewById(R.id.tv_state)).getCurrentTextColor());

        row(R.id.rv_component, 1).performClick();
        waitFor(() -> "已填报".equals(state(0)));
        assertEquals(View.GONE, row(R.id.rv_file, 0).findViewById(R.id.ll_state).getVisibility());

        Object before = ((RecyclerView) a.findViewById(R.id.rv_file)).getAdapter();
        a.refreshList("");
        waitFor(() -> ((RecyclerView) a.findViewById(R.id.rv_file)).getAdapter() != before);
        assertEquals("B001", a.homePageFragment.getUuId());
        assertEquals(2, count(R.id.rv_file));
        a.refreshList("1号");
        waitFor(() -> count(R.id.rv_component) == 1);
        assertEquals("1", a.homePageFragment.getUuId());
        assertEquals(0, count(R.id.rv_file));
    }

    @Test
    public void penAndHistoryButtonsAndPenState() throws Exception {
        start();
        ImageView pen = a.findViewById(R.id.iv_attribute);
        click(pen);
        assertEquals(PenBindActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        ZBPrivateFileUtil.save(a, "penMac", "AA:BB:CC:00:00:01");
        click(pen);
        assertEquals(PenDetailActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        click(a.findViewById(R.id.ll_history));
        assertEquals(HistoryActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        a.doZBPenEvent(new ZBPenEventObject(ZBPenEventEnum.onConnectSuccess, new String[]{"PEN-001"}));
        assertEquals(R.mipmap.pen_b_g, shadowOf(pen.getDrawable()).getCreatedFromResId());
        a.doZBPenEvent(new ZBPenEventObject(ZBPenEventEnum.onConnectFailed, new String[]{"PEN-001", "该智能笔已和其他设备连接"}));
        assertEquals(R.mipmap.pen_b, shadowOf(pen.getDrawable()).getCreatedFromResId());
        assertEquals("该智能笔已和其他设备连接", ShadowToast.getTextOfLatestToast());
        assertNull(AActivityBase.findActivity(PaintingActivity.class));
        assertEquals(a, AActivityBase.getTopActivity());
        assertEquals(a, AActivityBase.getHomeActivity());
    }
}
