/*
 * Drives PaintingActivity under Robolectric against a StubServer and logs in before each test. Pen
 * points are fed by calling ZBPenManager's private static onDraw through reflection. open picks a
 * TaskFileModel from TaskManager.getCurrentTask, launches the activity with it as the "task"
 * extra, and polls until every page fragment has a canvas bitmap. Canvas contents and
 * ZBPenManager's upload and delete queues are private and static, so the tests read them through
 * reflection. tearDown clears both queues so strokes from one test never reach the next. Strokes
 * are written as state 0 (pen down), then state 1 for each point, then state 2 to end the stroke.
 */
package com.welraria.papercloud.view.activity;

import static com.welraria.papercloud.view.activity.LoginActivityTest.click;
import static com.welraria.papercloud.view.activity.LoginActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tstudy.blepenlib.data.CoordinateInfo;
import com.welraria.common.ZBDensityUtil;
import com.welraria.common.ZBStrokePoint;
import com.welraria.control.ZBCanvasFrame;
import com.welraria.papercloud.R;
import com.welraria.papercloud.business.StrokeManager;
import com.welraria.papercloud.business.TaskManager;
import com.welraria.papercloud.business.UserManager;
import com.welraria.papercloud.model.StrokeModel;
import com.welraria.papercloud.model.TaskFileModel;
import com.welraria.papercloud.pen.ZBPenManager;
import com.welraria.papercloud.server.StubServer;
import com.welraria.papercloud.util.EraserLayout;
import com.welraria.papercloud.view.dialog.DialogFinish;
import com.welraria.papercloud.view.fragment.DrawPaintFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

@RunWith(RobolectricTestRunner.class)
public class PaintingActivityTest {
    /**
     * Started in a field initialiser, so each test gets its own server, which tearDown stops.
     */
    StubServer server = LoginActivityTest.startServer();
    /**
     * Stays null until open runs, so tearDown destroys it only when a test opened a task.
     */
    ActivityController<PaintingActivity> controller;
    PaintingActivity a;

    /** A pen point through ZBPenManager's private onDraw (the pen SDK stops at the missing licence). */
    static void pen(int state, String address, int x, int y) throws Exception {
        CoordinateInfo c = new CoordinateInfo();
        c.state = state;
        c.pageAddress = address;
        c.coordX = x;
        c.coordY = y;
        // Force is fixed; only state, address and coordinates vary between calls.
        c.coordForce = 100;
        // onDraw is static, so it is invoked with a null target.
        Method m = ZBPenManager.class.getDeclaredMethod("onDraw", CoordinateInfo.class);
        m.setAccessible(true);
        m.invoke(null, c);
    }

    /**
     * Runs one pass of ZBPenManager's private static uploadStroke on the test thread, so the
     * queues and the server can be checked as soon as it returns.
     */
    static void upload() throws Exception {
        Method m = ZBPenManager.class.getDeclaredMethod("uploadStroke");
        m.setAccessible(true);
        m.invoke(null);
    }

    /**
     * The cast is unchecked because reflection returns Object; the keys are taskId_page, as the
     * t1_2 and t1_3 lookups below show.
     */
    @SuppressWarnings("unchecked")
    static Map<String, List<StrokeModel>> uploadMap() throws Exception {
        Field f = ZBPenManager.class.getDeclaredField("uploadStrokeMap");
        f.setAccessible(true);
        return (Map<String, List<StrokeModel>>) f.get(null);
    }

    /** What a page's ZBCanvasFrame holds to draw (Robolectric draws no pixels). */
    static Object canvas(DrawPaintFragment f, String field) {
        try {
            Field c = ZBCanvasFrame.class.getDeclaredField(field);
            c.setAccessible(true);
            return c.get(f.getZbCanvasFrame());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Builds a one-point stroke whose single point equals X1/Y1; its st is the number later seen
     * in deleteStrokeMap when the stroke is erased.
     */
    static StrokeModel stroke(long st, int x, int y) {
        StrokeModel s = new StrokeModel();
        s.setSt(st);
        s.setX1(x);
        s.setY1(y);
        ZBStrokePoint p = new ZBStrokePoint();
        p.setX(x);
        p.setY(y);
        s.getPoints().add(p);
        return s;
    }

    static void login(StubServer server) {
        // getCode must run first so that the server has issued a code for this number for lastCode
        // to read back.
        UserManager.getCode("13800000001");
        UserManager.userLogin("13800000001", server.lastCode("13800000001"));
    }

    @Before
    public void setUp() {
        login(server);
    }

    @After
    public void tearDown() throws Exception {
        if (controller != null) {
            controller.destroy();
        }
        // These maps are static in ZBPenManager, so they are emptied here to keep one test's
        // queued strokes from reaching the next.
        uploadMap().clear();
        ZBPenManager.deleteStrokeMap.clear();
        server.stop();
    }

    private DrawPaintFragment page(int i) {
        // Tests number pages from 1, so page(1) is index 0 of the fragment list.
        return a.drawPaintFragmentsList.get(i - 1);
    }

    private void open(String taskId, int pages) throws Exception {
        // If several tasks share the id, the last match wins; if none match, a null extra is sent.
        TaskFileModel task = null;
        for (TaskFileModel t : TaskManager.getCurrentTask("0.0.1.1", "A001")) {
            if (t.getTaskId().equals(taskId)) {
                task = t;
            }
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PaintingActivity.class).putExtra("task", task);
        controller = Robolectric.buildActivity(PaintingActivity.class, intent).setup();
        a = controller.get();
        // The wait covers the fragment count and a bitmap on every canvas, because strokes can
        // only be checked once each page is drawn.
        waitFor(() -> a.drawPaintFragmentsList.size() == pages && a.drawPaintFragmentsList.stream()
                .allMatch(f -> f.getZbCanvasFrame() != null && canvas(f, "bitmap") != null));
    }

    private void confirmHint() {
        // Confirms the latest prompt; used after the copy, delete and clear-all buttons.
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_qveding).performClick();
    }

    @Test
    public void pagesShowStrokesAndFollowThePen() throws Exception {
        // Seeds one stroke on page 2 and copies page 1 before opening, which gives three pages,
        // with pages 1 and 3 both showing paper page 1.
        StrokeManager.uploadStroke("t1", 2, Arrays.asList(stroke(5, 100, 100)));
        TaskManager.copyTaskPage("t1", 1);
        open("t1", 3);
        waitFor(() -> page(2).currentPageStrokes.size() == 1);
        // getShowPage gives the paper page behind each fragment: 1, 2, and 1 again for the copy.
        assertEquals(Arrays.asList(1, 2, 1), Arrays.asList(page(1).getShowPage(), page(2).getShowPage(), page(3).getShowPage()));
        assertEquals("1/3", ((TextView) a.findViewById(R.id.tv_page)).getText().toString());
        assertEquals(420, ((Bitmap) canvas(page(3), "bitmap")).getWidth());
        assertEquals(1, ((List<?>) canvas(page(2), "strokes")).size());

        // the written page is shown; the live stroke is drawn on it, the finished one kept
        pen(0, null, 0, 0);
        pen(1, "0.0.1.2", 200, 200);
        assertEquals(2, a.currentPageNum());
        assertNotNull(canvas(page(2), "liveStroke"));
        // State 2 ends the stroke: the live stroke is cleared and the finished one joins the
        // seeded one, giving 2.
        pen(2, null, 0, 0);
        assertNull(canvas(page(2), "liveStroke"));
        assertEquals(2, ((List<?>) canvas(page(2), "strokes")).size());

        // paper page 1 is shown by pages 1 and 3: the user picks one
        pen(0, null, 0, 0);
        pen(1, "0.0.1.1", 300, 300);
        Intent choose = shadowOf(a).getNextStartedActivity();
        assertEquals(ChooseTaskPageActivity.class.getName(), choose.getComponent().getClassName());
        ActivityController<ChooseTaskPageActivity> cc = Robolectric.buildActivity(ChooseTaskPageActivity.class, choose).setup();
        ChooseTaskPageActivity c = cc.get();
        assertEquals(2, ((RecyclerView) c.findViewById(R.id.rv_page)).getAdapter().getItemCount());
        c.setChoosePage(3);
        c.findViewById(R.id.tv_confirm).performClick();
        assertEquals(3, a.currentPageNum());
        assertTrue(c.isFinishing());
        cc.destroy();
        pen(0, null, 0, 0);
        pen(1, "0.0.1.1", 300, 300);
        pen(2, null, 0, 0);
        assertEquals(1, page(3).currentPageStrokes.size());

        // a page of no form of this task: told once per stroke
        ShadowToast.reset();
        pen(0, null, 0, 0);
        // Two points of one stroke on an address outside the task's forms give a single toast.
        pen(1, "0.0.9.1", 300, 300);
        pen(1, "0.0.9.1", 310, 300);
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("不属于该填报任务单据", ShadowToast.getTextOfLatestToast());
        // points without a pen-down make no stroke
        pen(2, null, 0, 0);
        pen(1, "0.0.1.1", 300, 300);
        pen(2, null, 0, 0);

        // t1_2 holds the stroke written on page 2 and t1_3 the one on page 3.
        assertEquals(1, uploadMap().get("t1_2").size());
        assertEquals(1, uploadMap().get("t1_3").size());
        // One pass empties the t1_2 queue. The server then holds the seeded stroke plus the
        // written one for page 2.
        upload();
        assertEquals(0, uploadMap().get("t1_2").size());
        assertEquals(2, StrokeManager.getPageStroke("t1", 2).size());
        assertEquals(1, StrokeManager.getPageStroke("t1", 3).size());

        // The attribute icon opens PenBindActivity.
        click(a.findViewById(R.id.iv_attribute));
        assertEquals(PenBindActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    private void touch(EraserLayout eraser, int action, float x, float y) {
        // Sends a single-pointer event at (x, y) straight to the eraser view; downTime and
        // eventTime are 0 because only action and position are checked here.
        eraser.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    @Test
    public void eraserErasesTouchedStrokesAndClearsThePage() throws Exception {
        open("t1", 2);
        // The frame's pixel size converts touch positions into stroke units.
        int w = page(1).getZbCanvasFrame().getWidth();
        int h = page(1).getZbCanvasFrame().getHeight();
        assertTrue(w > 0 && h > 0);
        // the edge of a 15 dp eraser touched at the middle, in stroke units (210 x 297 -> 5600 x 7920)
        int edge = (int) Math.floor((w / 2.0 + ZBDensityUtil.dip2px(a, 15) / 2.0) * 5600.0 / w);
        StrokeManager.uploadStroke("t1", 1, Arrays.asList(stroke(11, edge, 3960), stroke(12, edge + 1, 3960)));
        // Rebuilding the activity makes it load the strokes just uploaded.
        controller.destroy();
        open("t1", 2);
        waitFor(() -> page(1).currentPageStrokes.size() == 2);
        EraserLayout eraser = page(1).eraser_layout;
        // The eraser stays hidden until the ll_eraser bar item is clicked.
        assertEquals(View.GONE, eraser.getVisibility());

        click(a.findViewById(R.id.ll_eraser));
        assertEquals(View.VISIBLE, eraser.getVisibility());
        waitFor(() -> eraser.getWidth() == w);
        // the 5 dp eraser the bar shows chosen ends one pixel short of the stroke
        touch(eraser, MotionEvent.ACTION_DOWN, (float) (w / 2.0 + (ZBDensityUtil.dip2px(a, 15) - ZBDensityUtil.dip2px(a, 5)) / 2.0 - 1), h / 2f);
        assertEquals(0, page(1).currentPageStrokes.get(0).getE());
        // eraser_size3 picks the 15 dp eraser. A move to the centre then reaches the stroke at
        // edge but not the one at edge + 1, so only st 11 is queued and removed from the canvas.
        click(a.findViewById(R.id.eraser_size3));
        touch(eraser, MotionEvent.ACTION_MOVE, w / 2f, h / 2f);
        assertEquals(1, page(1).currentPageStrokes.get(0).getE());
        assertEquals(0, page(1).currentPageStrokes.get(1).getE());
        assertEquals(Arrays.asList(11L), ZBPenManager.deleteStrokeMap.get("t1_1"));
        assertEquals(Arrays.asList(page(1).currentPageStrokes.get(1)), ((List<?>) canvas(page(1), "strokes")));

        // Clear-all, once confirmed, queues the remaining st 12 too and empties the canvas. After
        // the upload pass, every stored page-1 stroke has E equal to 1.
        click(a.findViewById(R.id.eraser_clear_all));
        confirmHint();
        assertEquals(Arrays.asList(11L, 12L), ZBPenManager.deleteStrokeMap.get("t1_1"));
        assertEquals(0, ((List<?>) canvas(page(1), "strokes")).size());
        upload();
        assertTrue(StrokeManager.getPageStroke("t1", 1).stream().allMatch(s -> s.getE() == 1));

        // writing leaves eraser mode
        pen(0, null, 0, 0);
        pen(1, "0.0.1.1", 300, 300);
        assertEquals(View.GONE, eraser.getVisibility());
    }

    @Test
    public void copyAndDeletePagesThenFinishedTaskEnds() throws Exception {
        open("t1", 2);
        // Deleting page 1 is refused with a toast even after confirming.
        a.findViewById(R.id.tv_delete).performClick();
        confirmHint();
        assertEquals("此页不可删除", ShadowToast.getTextOfLatestToast());

        // Copying, once confirmed, rebuilds the fragment list.
        a.findViewById(R.id.tv_copy).performClick();
        confirmHint();
        // the pager shows the rebuilt fragments
        waitFor(() -> a.drawPaintFragmentsList.size() == 3 && a.currentPageNum() == 3
                && a.drawPaintFragmentsList.stream().allMatch(f -> f.getZbCanvasFrame() != null));
        // The copy of paper page 1 is appended as page 3 and becomes current.
        assertEquals(1, page(3).getShowPage());
        assertEquals("3/3", ((TextView) a.findViewById(R.id.tv_page)).getText().toString());

        // Deleting the copy brings the list back to 2 pages and leaves the task with no page
        // records.
        a.findViewById(R.id.tv_delete).performClick();
        confirmHint();
        waitFor(() -> a.drawPaintFragmentsList.size() == 2);
        assertEquals(0, TaskManager.getTaskMessage("t1").getPages().size());

        // The task is signed on the server, then the private timerTask is run by hand. It shows
        // DialogFinish, and confirming that dialog finishes the activity.
        TaskManager.signTask("t1", "[]");
        Field f = PaintingActivity.class.getDeclaredField("timerTask");
        f.setAccessible(true);
        ((TimerTask) f.get(a)).run();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof DialogFinish);
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_qveding).performClick();
        assertTrue(a.isFinishing());
    }
}
