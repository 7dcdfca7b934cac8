/*
 * Checks how pen input is routed from HomeActivity to tasks, and how ZBPenManager's upload pass
 * treats its queues when the server refuses a batch or strokes arrive during a send. It reuses
 * PaintingActivityTest's reflective pen, upload and queue helpers and runs on an 800 × 2000 dp
 * screen. The first test goes from no component chosen, through refused forms, to opening a task
 * directly or through ChooseTaskActivity, then checks thumbnail binding in ChooseTaskAdapter. The
 * second test answers uploads with a JDK HttpServer whose reply the test sets before each pass.
 */
package com.welraria.papercloud.view.activity;

import static com.welraria.papercloud.view.activity.LoginActivityTest.waitFor;
import static com.welraria.papercloud.view.activity.PaintingActivityTest.pen;
import static com.welraria.papercloud.view.activity.PaintingActivityTest.stroke;
import static com.welraria.papercloud.view.activity.PaintingActivityTest.upload;
import static com.welraria.papercloud.view.activity.PaintingActivityTest.uploadMap;
import static com.welraria.papercloud.pen.PenTestSupport.joinNew;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.sun.net.httpserver.HttpServer;
import com.welraria.papercloud.R;
import com.welraria.papercloud.model.StrokeModel;
import com.welraria.papercloud.model.TaskFileModel;
import com.welraria.papercloud.pen.ZBPenManager;
import com.welraria.papercloud.server.StubServer;
import com.welraria.papercloud.view.adapter.ChooseTaskAdapter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h2000dp")
public class PenRoutingTest {
    /**
     * Started in a field initialiser, so each test gets its own server, which tearDown stops.
     */
    StubServer server = LoginActivityTest.startServer();
    ActivityController<HomeActivity> controller;

    @After
    public void tearDown() throws Exception {
        if (controller != null) {
            controller.destroy();
        }
        // These maps are static, so they are emptied to keep queued strokes out of the next test.
        uploadMap().clear();
        ZBPenManager.deleteStrokeMap.clear();
        server.stop();
    }

    /** A stroke whose serialisation stands for the pen queuing another while the batch is sent. */
    public static class WrittenWhileSent extends StrokeModel {
        private final List<StrokeModel> queue;
        private final StrokeModel next;

        WrittenWhileSent(List<StrokeModel> queue, StrokeModel next) {
            this.queue = queue;
            this.next = next;
        }

        /**
         * Each call adds next to the queue at most once, however many times P is read.
         */
        @Override
        public String getP() {
            if (!queue.contains(next)) {
                queue.add(next);
            }
            return super.getP();
        }
    }

    /**
     * Writes a one-point stroke at the address and checks the toast shown for its first point.
     */
    private void write(String address, String toast) throws Exception {
        pen(0, null, 0, 0);
        pen(1, address, 100, 100);
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        pen(2, null, 0, 0);
    }

    private Intent next(Class<?> c) {
        // Pops the next activity HomeActivity started and checks its class.
        Intent intent = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(c.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void writingFromHomeOpensTheTask() throws Exception {
        PaintingActivityTest.login(server);
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();
        // With no component chosen yet, writing is refused.
        write("0.0.1.1", "请先选择构件");

        RecyclerView components = home.findViewById(R.id.rv_component);
        waitFor(() -> components.getAdapter().getItemCount() == 2);
        // With the first component picked, an unknown form and form 4 are each refused with their
        // own toast.
        components.findViewHolderForAdapterPosition(0).itemView.performClick();
        write("0.0.9.1", "当前构件无填报任务");
        write("0.0.4.1", "请按顺序填报");

        pen(0, null, 0, 0);
        pen(1, "0.0.3.1", 100, 100);
        assertEquals("t4", ((TaskFileModel) next(PaintingActivity.class).getSerializableExtra("task")).getTaskId());

        pen(0, null, 0, 0);
        pen(1, "0.0.1.2", 100, 100);
        Intent choose = next(ChooseTaskActivity.class);
        assertEquals("0.0.1.2", choose.getStringExtra("currentPageAddress"));
        pen(1, "0.0.1.2", 110, 110);
        assertEquals(null, shadowOf(controller.get()).getNextStartedActivity());
        ActivityController<ChooseTaskActivity> cc = Robolectric.buildActivity(ChooseTaskActivity.class, choose).setup();
        ChooseTaskActivity c = cc.get();
        RecyclerView tasks = c.findViewById(R.id.rv_task);
        waitFor(() -> tasks.getAdapter().getItemCount() == 2 && tasks.findViewHolderForAdapterPosition(1) != null);
        // A task with canDo 1 but this createUsers list is not accepted as the selection.
        TaskFileModel other = new TaskFileModel();
        other.setCanDo(1);
        other.setCreateUsers(Arrays.asList("lisi"));
        c.selectTask(other);
        assertEquals(null, c.getSelectedTaskFileModel());
        // Clicking row 2's card and confirming opens t2 and finishes the chooser.
        tasks.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.card_view).performClick();
        c.findViewById(R.id.tv_confirm).performClick();
        assertEquals("t2", ((TaskFileModel) next(PaintingActivity.class).getSerializableExtra("task")).getTaskId());
        assertTrue(c.isFinishing());

        // a row rebound while a thumbnail loads keeps neither the old nor the late thumbnail
        String row = "{templateId:'%s',structureClassName:'',createUsers:[],isFinish:0}";
        // Both rows parse from the same JSON and differ only in templateId. Binding the T1 row
        // alone gives the thumbnail a drawable.
        ChooseTaskAdapter rows = new ChooseTaskAdapter(Arrays.asList(JSON.parseObject(String.format(row, "T1"), TaskFileModel.class),
                JSON.parseObject(String.format(row, "none"), TaskFileModel.class)), c);
        BaseViewHolder h = rows.createViewHolder(tasks, 0);
        ImageView thumb = h.getView(R.id.iv_url);
        // joinNew waits for the threads the binds start, so loading has ended before the asserts
        // run.
        joinNew(() -> rows.onBindViewHolder(h, 0));
        assertNotNull(thumb.getDrawable());
        // Binding 1, 0, 1 in quick succession: the row-0 load must not land after the last bind,
        // so the view ends empty.
        joinNew(() -> {
            rows.onBindViewHolder(h, 1);
            rows.onBindViewHolder(h, 0);
            rows.onBindViewHolder(h, 1);
        });
        assertNull(thumb.getDrawable());
        cc.destroy();
    }

    @Test
    public void uploadKeepsWhatTheServerRefusedOrWhatArrivedMeanwhile() throws Exception {
        // Two strokes are queued for t1_1, plus one queued deletion of st 7.
        List<StrokeModel> queue = new ArrayList<>(Arrays.asList(stroke(1, 10, 10), stroke(2, 20, 20)));
        uploadMap().put("t1_1", queue);
        ZBPenManager.deleteStrokeMap.put("t1_1", new ArrayList<>(Arrays.asList(7L)));
        StrokeModel late = stroke(3, 30, 30);
        // A one-element array lets the handler lambda see the reply the test sets later.
        String[] reply = {"{\"code\":1,\"msg\":\"服务器繁忙\"}"};
        HttpServer fake = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        fake.createContext("/", exchange -> {
            // On a success reply to /stroke/upload, the handler adds late to the queue once, while
            // the request is still being served.
            if (reply[0].contains("\"code\":0") && exchange.getRequestURI().getPath().equals("/stroke/upload") && !queue.contains(late)) {
                queue.add(late);
            }
            byte[] body = reply[0].getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        fake.start();
        System.setProperty("papercloud.server", "http://127.0.0.1:" + fake.getAddress().getPort());
        try {
            upload();
            // A code 1 reply keeps everything queued: 2 strokes plus 1 deletion make 3 across both
            // maps.
            assertEquals(3, uploadMap().get("t1_1").size() + ZBPenManager.deleteStrokeMap.get("t1_1").size());
            reply[0] = "{\"code\":0,\"msg\":\"\"}";
            // A code 0 reply removes the sent strokes and the deletion. late, added during the
            // request, stays.
            upload();
            assertEquals(Arrays.asList(late), uploadMap().get("t1_1"));
            assertEquals(0, ZBPenManager.deleteStrokeMap.get("t1_1").size());

            List<StrokeModel> rest = uploadMap().get("t1_1");
            StrokeModel meanwhile = stroke(4, 40, 40);
            // The WrittenWhileSent at the head adds meanwhile while the batch is serialised. After
            // the pass only meanwhile is left, so it was not counted as sent.
            rest.add(0, new WrittenWhileSent(rest, meanwhile));
            upload();
            assertEquals(Arrays.asList(meanwhile), uploadMap().get("t1_1"));
        } finally {
            fake.stop(0);
        }
    }
}
