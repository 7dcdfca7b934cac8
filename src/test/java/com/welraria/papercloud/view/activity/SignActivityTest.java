package com.welraria.papercloud.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welraria.common.ZBStrokePoint;
import com.welraria.papercloud.R;
import com.welraria.papercloud.business.StrokeManager;
import com.welraria.papercloud.business.TaskManager;
import com.welraria.papercloud.business.UserManager;
import com.welraria.papercloud.model.DiscernModel;
import com.welraria.papercloud.model.StrokeModel;
import com.welraria.papercloud.model.TemplateMetadataModel;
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

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.TimerTask;
import java.util.function.BooleanSupplier;

/** J11 (recognition, DialogDiscern) and J12 (SignActivity, TableActivity) through PaintingActivity. */
@RunWith(RobolectricTestRunner.class)
public class SignActivityTest {
    private StubServer server;
    private ActivityController<PaintingActivity> controller;

    @Before
    public void setUp() {
        server = StubServer.start(0);
        System.setProperty("papercloud.server", "http://127.0.0.1:" + server.getPort());
        ZBPenManager.deleteStrokeMap.clear();
    }

    @After
    public void tearDown() {
        ZBPenManager.isTimerWorking = false;
        if (controller != null) {
            controller.destroy();
        }
        server.stop();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static StrokeModel stroke(long st, int x, int y) {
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

    private static void upload(String taskId, int page, StrokeModel... strokes) {
        assertTrue(StrokeManager.uploadStroke(taskId, page, Arrays.asList(strokes)));
    }

    /** Opens PaintingActivity on the task and waits for its pages and their saved strokes. */
    private PaintingActivity open(String taskId, int pages, int strokes) throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PaintingActivity.class);
        intent.putExtra("task", TaskManager.getTaskMessage(taskId));
        controller = Robolectric.buildActivity(PaintingActivity.class, intent).setup();
        PaintingActivity pa = controller.get();
        await(() -> pa.drawPaintFragmentsList.size() == pages
                && pa.drawPaintFragmentsList.stream().allMatch(f -> f.getZbCanvasFrame() != null)
                && pa.drawPaintFragmentsList.stream().mapToInt(f -> f.currentPageStrokes.size()).sum() == strokes);
        return pa;
    }

    private static void tap(View view) throws InterruptedException {
        Thread.sleep(510); // ZBClickLimitUtil lets one click through per 500 ms
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static Intent started(Activity activity) throws InterruptedException {
        Intent[] next = new Intent[1];
        await(() -> next[0] != null || (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    private static void confirmLatestDialog() {
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_qveding).performClick();
    }

    private static DiscernModel cell(List<DiscernModel> list, String checkId, int page) {
        return list.stream().filter(d -> d.getCheckId().equals(checkId) && d.getPageNum() == page).findAny().get();
    }

    @Test
    public void errorErasedThenRecognisedAgainSignedAndFinished() throws Exception {
        assertTrue(UserManager.getCode("13800000001"));
        UserManager.userLogin("13800000001", server.lastCode("13800000001"));
        upload("t1", 1, stroke(1, 800, 1200), stroke(2, 900, 1200), stroke(3, 1000, 1200), stroke(4, 2000, 1200));
        upload("t1", 2, stroke(5, 800, 1200));
        PaintingActivity pa = open("t1", 2, 5);

        tap(pa.findViewById(R.id.ll_sign));
        await(() -> pa.dialogDiscern != null && pa.dialogDiscern.isShowing());
        assertEquals("发现  1项数值错误", text(pa.getWindow().getDecorView(), R.id.tv_error));
        LinearLayout rows = pa.dialogDiscern.findViewById(R.id.ll_list);
        assertEquals(1, rows.getChildCount());
        assertEquals("第1页 第1行 第1列", text(rows.getChildAt(0), R.id.tv_position));
        assertEquals("3", text(rows.getChildAt(0), R.id.tv_value));
        assertEquals("[1,2]", text(rows.getChildAt(0), R.id.tv_range));

        rows.getChildAt(0).findViewById(R.id.tv_erase).performClick();
        assertEquals("", text(rows.getChildAt(0), R.id.tv_value));
        List<Long> erased = ZBPenManager.deleteStrokeMap.get("t1_1");
        assertEquals(Arrays.asList(1L, 2L, 3L), erased);
        assertTrue(StrokeManager.deleteTaskStroke("t1", 1, erased)); // what the sync thread sends

        pa.dialogDiscern.findViewById(R.id.tv_again).performClick();
        confirmLatestDialog();
        Intent intent = started(pa);
        assertEquals(SignActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(2, ((TemplateMetadataModel) intent.getSerializableExtra("sign")).getPageNum());

        SignActivity sa = Robolectric.buildActivity(SignActivity.class, intent).setup().get();
        await(() -> ((ImageView) sa.findViewById(R.id.iv_sign)).getDrawable() != null);
        sa.findViewById(R.id.tv_confirm).performClick();
        await(sa::isFinishing);
        assertEquals(1, TaskManager.getTaskMessage("t1").getIsSign());

        Field field = PaintingActivity.class.getDeclaredField("timerTask");
        field.setAccessible(true);
        ((TimerTask) field.get(pa)).run();
        await(() -> ShadowDialog.getLatestDialog() instanceof DialogFinish);
        confirmLatestDialog();
        assertTrue(pa.isFinishing());
    }

    @Test
    public void checkTaskNeedsStrokesThenTableListsValuesAndGoesToSign() throws Exception {
        PaintingActivity pa = open("t4", 1, 0);
        pa.findViewById(R.id.ll_tab).performClick();
        await(() -> "第1页没有笔迹".equals(ShadowToast.getTextOfLatestToast()));

        StrokeModel[] strokes = {stroke(11, 800, 1200), stroke(12, 800, 1700), stroke(13, 900, 1700)};
        upload("t4", 1, strokes);
        for (StrokeModel s : strokes) {
            pa.doPenEvent(new ZBPenEventObject(ZBPenEventEnum.onPageStrokeChanged, new Object[]{s}));
        }
        pa.findViewById(R.id.ll_tab).performClick();
        Intent intent = started(pa);
        assertEquals(TableActivity.class.getName(), intent.getComponent().getClassName());

        TableActivity ta = Robolectric.buildActivity(TableActivity.class, intent).setup().get();
        LinearLayout rows = ta.findViewById(R.id.ll_table);
        assertEquals(2, rows.getChildCount());
        assertEquals("1", text(rows.getChildAt(0), R.id.tv_value));
        assertEquals("2", text(rows.getChildAt(1), R.id.tv_row));
        assertEquals("2", text(rows.getChildAt(1), R.id.tv_value));
        ta.findViewById(R.id.tv_next).performClick();
        Intent sign = shadowOf(ta).getNextStartedActivity();
        assertEquals(SignActivity.class.getName(), sign.getComponent().getClassName());
        assertEquals(intent.getStringExtra("discernStrokeAllList"), sign.getStringExtra("discernStrokeAllList"));
        assertEquals(1, ((TemplateMetadataModel) sign.getSerializableExtra("sign")).getPageNum());
        assertTrue(ta.isFinishing());
    }

    @Test
    public void syncRunningRefusesThenMissingSignRegionToasts() throws Exception {
        upload("t7", 1, stroke(21, 800, 1200));
        PaintingActivity pa = open("t7", 1, 1);
        ZBPenManager.isTimerWorking = true;
        tap(pa.findViewById(R.id.ll_sign));
        assertEquals("正在同步笔迹，请2秒后再试", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());

        ZBPenManager.isTimerWorking = false;
        tap(pa.findViewById(R.id.ll_sign));
        await(() -> "未设置签章区域".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(pa).getNextStartedActivity());
    }

    @Test
    public void ignoredRowsDontCountAndSecondRecognitionMerges() throws Exception {
        upload("t1", 1, stroke(31, 800, 1200), stroke(32, 900, 1200), stroke(33, 1000, 1200),
                stroke(34, 1700, 1200), stroke(35, 1800, 1200), stroke(36, 1900, 1200));
        upload("t1", 2, stroke(37, 800, 1200));
        PaintingActivity pa = open("t1", 2, 7);
        View bar = pa.findViewById(R.id.ll_bottom_error);
        tap(pa.findViewById(R.id.ll_sign));
        await(() -> pa.dialogDiscern != null && pa.dialogDiscern.isShowing());
        assertEquals("发现  2项数值错误", text(bar, R.id.tv_error));

        LinearLayout rows = pa.dialogDiscern.findViewById(R.id.ll_list);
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

        DiscernModel c1 = cell(pa.discernStrokeAllList, "c1", 1), c2 = cell(pa.discernStrokeAllList, "c2", 1);
        for (DiscernModel d : Arrays.asList(c1, c2)) { // corrected by hand
            d.setIsChange(1);
            d.setChangeValue(2.0);
        }
        StrokeModel more = stroke(38, 1100, 1200);
        upload("t1", 1, more);
        pa.doPenEvent(new ZBPenEventObject(ZBPenEventEnum.onPageStrokeChanged, new Object[]{more}));
        assertTrue(TaskManager.copyTaskPage("t1", 1));
        pa.againDiscern();
        confirmLatestDialog();
        await(() -> pa.dialogDiscern != null && pa.dialogDiscern.isShowing());

        assertEquals(4.0, c1.getValue(), 0);
        assertEquals(4.0, c1.getChangeValue(), 0);
        assertEquals(0, c1.getIsChange() + c1.getIsFiltration());
        assertEquals(2.0, c2.getChangeValue(), 0);
        assertEquals(2, c2.getIsChange() + c2.getIsFiltration());
        assertEquals(5, pa.discernStrokeAllList.size());
        assertEquals(3, pa.discernStrokeAllList.get(4).getPageNum());
        assertEquals(Arrays.asList(c1), pa.discernModelList);
        assertEquals("发现  1项数值错误", text(bar, R.id.tv_error));

        pa.dialogDiscern.findViewById(R.id.tv_delete_all).performClick();
        confirmLatestDialog();
        assertEquals(Arrays.asList(31L, 32L, 33L, 38L), ZBPenManager.deleteStrokeMap.get("t1_1"));
        assertNull(c1.getChangeValue());
    }

    @Test
    public void eraserDataTakesLiveStrokesInsideTheRegionBoundsIncluded() throws Exception {
        PaintingActivity pa = open("t4", 1, 0);
        DrawPaintFragment page = pa.drawPaintFragmentsList.get(0);
        int[][] points = {{80, 80}, {240, 240}, {79, 100}, {241, 100}, {100, 79}, {100, 241}, {100, 100}};
        for (int i = 0; i < points.length; i++) {
            page.currentPageStrokes.add(stroke(41 + i, points[i][0], points[i][1]));
        }
        page.currentPageStrokes.get(6).setE(1);
        DiscernModel region = new DiscernModel();
        region.setPageNum(1);
        region.setX(3);
        region.setY(3);
        region.setWidth(6);
        region.setHeight(6);
        pa.eraserData(region);
        assertEquals(Arrays.asList(41L, 42L), ZBPenManager.deleteStrokeMap.get("t4_1"));
        for (int i = 0; i < 6; i++) {
            assertEquals(i < 2 ? 1 : 0, page.currentPageStrokes.get(i).getE());
        }
    }
}
