/*
 * Tests the home screen: the component list, the file list of the picked component with each
 * file's state label and colour, filtering through refreshList, pen auto-connect from a saved MAC
 * and name, and the buttons that open other screens. A stub server is started when each test
 * instance is created, and tearDown destroys the activity, disconnects the pen and stops the
 * server. The helpers look rows up by recycler id and adapter position, which needs the tall
 * window from the qualifier so the rows are laid out.
 */
package com.welraria.papercloud.view.activity;

import static com.welraria.papercloud.view.activity.LoginActivityTest.click;
import static com.welraria.papercloud.view.activity.LoginActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welraria.common.ZBPrivateFileUtil;
import com.welraria.papercloud.R;
import com.welraria.papercloud.pen.ZBPenEventEnum;
import com.welraria.papercloud.pen.ZBPenEventObject;
import com.welraria.papercloud.pen.ZBPenManager;
import com.welraria.papercloud.pen.ZBPenStateEnum;
import com.welraria.papercloud.pen.PenTestSupport;
import com.welraria.papercloud.server.StubServer;
import com.welraria.papercloud.view.adapter.TaskContentAdapter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h2000dp")
public class HomeActivityTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own server.
     */
    StubServer server = LoginActivityTest.startServer();
    ActivityController<HomeActivity> controller;
    HomeActivity a;

    @After
    public void tearDown() {
        // controller is set only by start, so every test must call start before tearDown runs.
        controller.destroy();
        // Disconnecting clears the static pen connection left by the auto-connect test.
        ZBPenManager.disconnect();
        server.stop();
    }

    private RecyclerView rv(int id) {
        return a.findViewById(id);
    }

    /**
     * The holder is null for a position that is not laid out, which makes this throw.
     */
    private View row(int id, int position) {
        return rv(id).findViewHolderForAdapterPosition(position).itemView;
    }

    private TextView state(int position) {
        return row(R.id.rv_file, position).findViewById(R.id.tv_state);
    }

    private int count(int id) {
        return rv(id).getAdapter().getItemCount();
    }

    private void start() {
        // Logs in before the screen is built, so setup runs with a signed-in user.
        PaintingActivityTest.login(server);
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        a = controller.get();
    }

    @Test
    public void pickingAComponentListsItsFilesWithTheirStates() throws Exception {
        start();
        // No pen was made ready here, so pen init fails during setup and leaves its toast.
        assertEquals(a.getString(R.string.pen_init_fail), ShadowToast.getTextOfLatestToast());
        waitFor(() -> count(R.id.rv_component) == 2);
        // Before any click the selected id is "1" and no files are listed.
        assertEquals("1", a.homePageFragment.getUuId());
        assertEquals(0, count(R.id.rv_file));

        // Clicking the first component selects A001 and lists its five files at once, while each
        // file's bitmap arrives later.
        row(R.id.rv_component, 0).performClick();
        assertEquals("A001", a.homePageFragment.getUuId());
        assertEquals(5, count(R.id.rv_file));
        TaskContentAdapter files = (TaskContentAdapter) rv(R.id.rv_file).getAdapter();
        waitFor(() -> files.getData().get(0).bitmap != null);
        assertEquals(View.GONE, row(R.id.rv_file, 0).findViewById(R.id.gv_image).getVisibility());
        // Rows 0 and 4 show the same label but differ in colour, blue against text_gray, and row 2
        // shows the label for a file waiting on someone else.
        assertEquals("待填报", state(0).getText().toString());
        assertEquals(a.getColor(R.color.blue), state(0).getCurrentTextColor());
        assertEquals("待他人填报", state(2).getText().toString());
        assertEquals("待填报", state(4).getText().toString());
        assertEquals(a.getColor(R.color.text_gray), state(4).getCurrentTextColor());

        row(R.id.rv_component, 1).performClick();
        // The second component's first file is filled, and its state area is hidden.
        waitFor(() -> "已填报".equals(state(0).getText().toString()));
        assertEquals(View.GONE, row(R.id.rv_file, 0).findViewById(R.id.ll_state).getVisibility());

        // refreshList replaces the adapter instead of updating it, so the old one is kept to
        // notice when the reload has landed.
        Object before = rv(R.id.rv_file).getAdapter();
        a.refreshList("");
        waitFor(() -> rv(R.id.rv_file).getAdapter() != before);
        // An empty filter keeps B001 selected with its two files; "1号" leaves one component and
        // resets the selection to "1" with no files.
        assertEquals("B001", a.homePageFragment.getUuId());
        assertEquals(2, count(R.id.rv_file));
        a.refreshList("1号");
        waitFor(() -> count(R.id.rv_component) == 1);
        assertEquals("1", a.homePageFragment.getUuId());
        assertEquals(0, count(R.id.rv_file));
    }

    @Test
    public void savedPenAutoConnectsAndButtonsOpenTheirScreens() throws Exception {
        PenTestSupport.penReady(PenTestSupport.PEN1);
        Context app = RuntimeEnvironment.getApplication();
        // A saved MAC and name make the screen auto-connect to the ready pen during setup.
        ZBPrivateFileUtil.save(app, "penMac", "AA:BB:CC:00:00:01");
        ZBPrivateFileUtil.save(app, "penName", "PEN-001");
        start();
        ImageView pen = a.findViewById(R.id.iv_attribute);
        // The pen icon switching to pen_b_g shows the connection, which is then confirmed through
        // penState.
        waitFor(() -> shadowOf(pen.getDrawable()).getCreatedFromResId() == R.mipmap.pen_b_g);
        assertEquals(ZBPenStateEnum.Connected, ZBPenManager.penState());
        click(pen);
        assertEquals(PenDetailActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // An empty saved MAC makes the pen button open binding instead of the pen details.
        ZBPrivateFileUtil.save(a, "penMac", "");
        click(pen);
        assertEquals(PenBindActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        click(a.findViewById(R.id.ll_history));
        assertEquals(HistoryActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // A failed-connection event puts the icon back to pen_b and shows the event's second value
        // as a toast.
        a.doZBPenEvent(new ZBPenEventObject(ZBPenEventEnum.onConnectFailed, new String[]{"PEN-001", "该智能笔已和其他设备连接"}));
        assertEquals(R.mipmap.pen_b, shadowOf(pen.getDrawable()).getCreatedFromResId());
        assertEquals("该智能笔已和其他设备连接", ShadowToast.getTextOfLatestToast());
        assertEquals(a, AActivityBase.getHomeActivity());
    }
}
