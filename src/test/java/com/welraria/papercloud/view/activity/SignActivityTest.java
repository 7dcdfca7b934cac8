/*
 * Covers recognition errors, the table view and signing across PaintingActivity, TableActivity and
 * SignActivity, with a StubServer on a free port. Strokes are seeded with
 * StrokeManager.uploadStroke before a task opens. open waits until the page count, every canvas
 * frame and the total loaded stroke count all match. Every activity made through build is kept so
 * that tearDown can destroy it. tearDown also clears the static ZBPenManager.isTimerWorking, which
 * one test sets to make signing refuse. Prompts are answered by clicking their ll_qveding view.
 */
package com.welraria.papercloud.view.activity;

import static com.welraria.papercloud.view.activity.LoginActivityTest.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.welraria.papercloud.R;
import com.welraria.papercloud.business.StrokeManager;
import com.welraria.papercloud.business.TaskManager;
import com.welraria.papercloud.business.UserManager;
import com.welraria.papercloud.model.DiscernModel;
import com.welraria.papercloud.model.StrokeModel;
import com.welraria.papercloud.pen.ZBPenEventEnum;
import com.welraria.papercloud.pen.ZBPenEventObject;
import com.welraria.papercloud.pen.ZBPenManager;
import com.welraria.papercloud.server.StubServer;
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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimerTask;
import java.util.stream.Collectors;

/** Recognition, the table and signing through PaintingActivity against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SignActivityTest {
    private StubServer server;
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @Before
    public void setUp() {
        // Port 0 lets the server bind any free port.
        server = StubServer.start(0);
        System.setProperty("papercloud.server", "http://127.0.0.1:" + server.getPort());
        // The static delete map is checked by exact contents, so each test starts it empty.
        ZBPenManager.deleteStrokeMap.clear();
    }

    @After
    public void tearDown() {
        // Left true, this static flag would make sign taps in later tests refuse.
        ZBPenManager.isTimerWorking = false;
        controllers.forEach(ActivityController::destroy);
        server.stop();
    }

    /**
     * Sets only st and X1/Y1; unlike PaintingActivityTest.stroke, no points are added.
     */
    private static StrokeModel at(long st, int x, int y) {
        StrokeModel s = new StrokeModel();
        s.setSt(st);
        s.setX1(x);
        s.setY1(y);
        return s;
    }

    private static void upload(String taskId, int page, StrokeModel... s) {
        // Asserting the upload succeeded keeps a seeding failure from showing up later as a wrong
        // count.
        assertTrue(StrokeManager.uploadStroke(taskId, page, Arrays.asList(s)));
    }

    /**
     * Sends the task exactly as TaskManager.getTaskMessage returns it, then waits for the
     * fragments, their frames and the stroke total summed over all pages.
     */
    private PaintingActivity open(String taskId, int pages, int strokes) throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PaintingActivity.class);
        intent.putExtra("task", TaskManager.getTaskMessage(taskId));
        PaintingActivity pa = build(PaintingActivity.class, intent);
        waitFor(() -> pa.drawPaintFragmentsList.size() == pages
                && pa.drawPaintFragmentsList.stream().allMatch(f -> f.getZbCanvasFrame() != null)
                && pa.drawPaintFragmentsList.stream().mapToInt(f -> f.currentPageStrokes.size()).sum() == strokes);
        return pa;
    }

    private <T extends Activity> T build(Class<T> cls, Intent intent) {
        // Every controller is recorded so that tearDown can destroy each activity a test built.
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        controllers.add(controller);
        return controller.get();
    }

    private static void tap(View view) throws InterruptedException {
        Thread.sleep(510); // isFastClick lets one click in 500 ms through
        view.performClick();
        // Draining the looper runs the click's posted work before the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static Intent started(Activity activity, Class<?> cls) throws InterruptedException {
        Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so the array keeps the first one
        // read; a later poll cannot replace it with null.
        waitFor(() -> next[0] != null || (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(cls.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    private static void confirmLatestDialog() {
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_qveding).performClick();
    }

    @Test
    public void errorErasedThenRecognisedAgainSignedAndFinished() throws Exception {
        UserManager.getCode("13800000001");
        assertNotNull(UserManager.userLogin("13800000001", server.lastCode("13800000001")));
        // Page 1 gets strokes at x 800, 900 and 1000, plus one at 2000; page 2 gets one, 5 in all.
        // The first three are reported as one error with value 3.
        upload("t1", 1, at(1, 800, 1200), at(2, 900, 1200), at(3, 1000, 1200), at(4, 2000, 1200));
        upload("t1", 2, at(5, 800, 1200));
        PaintingActivity pa = open("t1", 2, 5);

        tap(pa.findViewById(R.id.ll_sign));
        waitFor(() -> pa.dialogDiscern != null && pa.dialogDiscern.isShowing());
        assertEquals("发现  1项数值错误", text(pa.findViewById(R.id.ll_bottom_error), R.id.tv_error));
        LinearLayout rows = pa.dialogDiscern.findViewById(R.id.ll_list);
        assertEquals(1, rows.getChildCount());
        assertEquals("第1页 第1行 第1列", text(rows.getChildAt(0), R.id.tv_position));
        assertEquals("3", text(rows.getChildAt(0), R.id.tv_value));

        // Erasing the row empties its value and queues st 1, 2 and 3 for page 1.
        rows.getChildAt(0).findViewById(R.id.tv_erase).performClick();
        assertEquals("", text(rows.getChildAt(0), R.id.tv_value));
        List<Long> erased = ZBPenManager.deleteStrokeMap.get("t1_1");
        assertEquals(Arrays.asList(1L, 2L, 3L), erased);
        assertTrue(StrokeManager.deleteTaskStroke("t1", 1, erased)); // what the sync thread sends

        // Recognising again, once confirmed, leads on to SignActivity.
        pa.dialogDiscern.findViewById(R.id.tv_again).performClick();
        confirmLatestDialog();
        Intent intent = started(pa, SignActivity.class);

        SignActivity sa = build(SignActivity.class, intent);
        // Confirming after the signature image has loaded finishes SignActivity and marks the task
        // as signed.
        waitFor(() -> ((ImageView) sa.findViewById(R.id.iv_sign)).getDrawable() != null);
        sa.findViewById(R.id.tv_confirm).performClick();
        waitFor(sa::isFinishing);
        assertEquals(1, TaskManager.getTaskMessage("t1").getIsSign());

        ((TimerTask) ReflectionHelpers.getField(pa, "timerTask")).run();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof DialogFinish);
        confirmLatestDialog();
        assertTrue(pa.isFinishing());
    }

    @Test
    public void checkTaskNeedsStrokesThenTableListsValuesAndGoesToSign() throws Exception {
        // t4 opens with no strokes, so the table button only shows a toast about page 1.
        PaintingActivity pa = open("t4", 1, 0);
        pa.findViewById(R.id.ll_tab).performClick();
        waitFor(() -> "第1页没有笔迹".equals(ShadowToast.getTextOfLatestToast()));

        // The three strokes are uploaded and also passed to the activity as onPageStrokeChanged
        // events. The table then opens with 2 rows, the second showing row 2 and value 2.
        StrokeModel[] strokes = {at(11, 800, 1200), at(12, 800, 1700), at(13, 900, 1700)};
        upload("t4", 1, strokes);
        for (StrokeModel s : strokes) {
            pa.doPenEvent(new ZBPenEventObject(ZBPenEventEnum.onPageStrokeChanged, new Object[]{s}));
        }
        pa.findViewById(R.id.ll_tab).performClick();
        Intent intent = started(pa, TableActivity.class);

        TableActivity ta = build(TableActivity.class, intent);
        LinearLayout rows = ta.findViewById(R.id.ll_table);
        assertEquals(2, rows.getChildCount());
        assertEquals("2", text(rows.getChildAt(1), R.id.tv_row));
        assertEquals("2", text(rows.getChildAt(1), R.id.tv_value));
        ta.findViewById(R.id.tv_next).performClick();
        Intent sign = started(ta, SignActivity.class);
        // The recognition list handed to TableActivity is passed on to SignActivity unchanged.
        assertEquals(intent.getStringExtra("discernStrokeAllList"), sign.getStringExtra("discernStrokeAllList"));
        assertTrue(ta.isFinishing());
    }

    @Test
    public void syncRunningRefusesThenMissingSignRegionToasts() throws Exception {
        upload("t7", 1, at(21, 800, 1200));
        PaintingActivity pa = open("t7", 1, 1);
        // While the flag is set, tapping sign only shows a toast and opens no dialog.
        ZBPenManager.isTimerWorking = true;
        tap(pa.findViewById(R.id.ll_sign));
        assertEquals("正在同步笔迹，请2秒后再试", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());

        ZBPenManager.isTimerWorking = false;
        // Once the flag is cleared, t7 gets past that check and stops at its missing sign region.
        tap(pa.findViewById(R.id.ll_sign));
        waitFor(() -> "未设置签章区域".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void ignoredRowsDontCountAndSecondRecognitionMerges() throws Exception {
        // Page 1 gets two groups of three strokes (x 800–1000 and 1700–1900); page 2 gets one.
        upload("t1", 1, at(31, 800, 1200), at(32, 900, 1200), at(33, 1000, 1200),
                at(34, 1700, 1200), at(35, 1800, 1200), at(36, 1900, 1200));
        upload("t1", 2, at(37, 800, 1200));
        PaintingActivity pa = open("t1", 2, 7); // c1 and c2 hold 3 strokes each (max 2)
        View bar = pa.findViewById(R.id.ll_bottom_error);
        tap(pa.findViewById(R.id.ll_sign));
        waitFor(() -> pa.dialogDiscern != null && pa.dialogDiscern.isShowing());
        assertEquals("发现  2项数值错误", text(bar, R.id.tv_error));

        LinearLayout rows = pa.dialogDiscern.findViewById(R.id.ll_list);
        // Ignoring the second error removes its row, and closing the dialog updates the bar to 1.
        // Reopening the dialog from the bar and ignoring the last error hides the bar.
        rows.getChildAt(1).findViewById(R.id.tv_ignore).performClick();
        assertEquals(1, rows.getChildCount());
        pa.dialogDiscern.findViewById(R.id.tv_close).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("发现  1项数值错误", text(bar, R.id.tv_error));
        tap(bar);
        rows.getChildAt(0).findViewById(R.id.tv_ignore).performClick();
        pa.dialogDiscern.findViewById(R.id.tv_close).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, bar.getVisibility());

        DiscernModel c1 = pa.discernStrokeAllList.get(0), c2 = pa.discernStrokeAllList.get(1);
        for (DiscernModel d : Arrays.asList(c1, c2)) { // corrected by hand
            d.setIsChange(1);
            d.setChangeValue(2.0);
        }
        // The new stroke at x 1100 joins c1's group, and page 1 is copied, so the second
        // recognition sees 4 strokes in c1 and an extra page 3.
        StrokeModel more = at(38, 1100, 1200);
        upload("t1", 1, more);
        pa.doPenEvent(new ZBPenEventObject(ZBPenEventEnum.onPageStrokeChanged, new Object[]{more}));
        assertTrue(TaskManager.copyTaskPage("t1", 1));
        // againDiscern asks for confirmation before it shows the merged result.
        pa.againDiscern();
        confirmLatestDialog();
        waitFor(() -> pa.dialogDiscern != null && pa.dialogDiscern.isShowing());

        // c1 changed: correction and ignore reset; c2 unchanged: kept
        assertEquals("c1 4.0 4.0 0 0", c1.getCheckId() + " " + c1.getValue() + " " + c1.getChangeValue() + " " + c1.getIsChange() + " " + c1.getIsFiltration());
        assertEquals("c2 3.0 2.0 1 1", c2.getCheckId() + " " + c2.getValue() + " " + c2.getChangeValue() + " " + c2.getIsChange() + " " + c2.getIsFiltration());
        assertEquals(5, pa.discernStrokeAllList.size());
        assertEquals(3, pa.discernStrokeAllList.get(4).getPageNum());
        // Only c1, whose value changed, is listed as an error again.
        assertEquals(Arrays.asList(c1), pa.discernModelList);

        // Delete-all, once confirmed, queues the st of every stroke in the listed error c1 (31,
        // 32, 33, 38) and clears its change value.
        pa.dialogDiscern.findViewById(R.id.tv_delete_all).performClick();
        confirmLatestDialog();
        assertEquals(Arrays.asList(31L, 32L, 33L, 38L), ZBPenManager.deleteStrokeMap.get("t1_1"));
        assertNull(c1.getChangeValue());
    }

    @Test
    public void eraserDataTakesLiveStrokesInsideTheRegionBoundsIncluded() throws Exception {
        PaintingActivity pa = open("t4", 1, 0);
        DrawPaintFragment page = pa.drawPaintFragmentsList.get(0);
        // Points on each bound (80 and 240) and one unit outside them (79 and 241) on either axis,
        // plus one inside at (100, 100).
        int[][] points = {{80, 80}, {240, 240}, {79, 100}, {241, 100}, {100, 79}, {100, 241}, {100, 100}};
        for (int i = 0; i < points.length; i++) {
            page.currentPageStrokes.add(at(41 + i, points[i][0], points[i][1]));
        }
        page.currentPageStrokes.get(6).setE(1);
        // covers stroke units 80..240 both ways
        pa.eraserData(JSON.parseObject("{pageNum:1,x:3,y:3,width:6,height:6}", DiscernModel.class));
        assertEquals(Arrays.asList(41L, 42L), ZBPenManager.deleteStrokeMap.get("t4_1"));
        assertEquals("1100001", page.currentPageStrokes.stream().map(s -> "" + s.getE()).collect(Collectors.joining()));
    }
}
