/*
 * Drives the user, task, stroke and pen managers against a stub server started for each test and
 * stopped afterwards. The managers find the server through the papercloud.server system property,
 * which is read at call time, as the last test shows by repointing it mid-test. The logged-in user
 * lives in the static UserManager.currentUserInfo, so tearDown clears it to keep one test's login
 * out of the next. Refusals show up as toasts, read back after the main looper is idled.
 */
package com.welraria.papercloud.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.welraria.common.ZBStrokePoint;
import com.welraria.papercloud.model.DiscernModel;
import com.welraria.papercloud.model.StrokeModel;
import com.welraria.papercloud.model.TaskFileModel;
import com.welraria.papercloud.model.TaskModel;
import com.welraria.papercloud.server.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BusinessTest {
    private static final String PHONE = "13800000001";
    private StubServer server;

    @Before
    public void setUp() {
        // Starts on port 0 and reads the real port back with getPort to build the URL.
        server = StubServer.start(0);
        System.setProperty("papercloud.server", "http://127.0.0.1:" + server.getPort());
    }

    @After
    public void tearDown() {
        server.stop();
        // Without this the user signed in by one test would still be set in the next.
        UserManager.currentUserInfo = null;
    }

    private static String toast() {
        // Running the main looper's queued work first makes sure a toast posted from the manager
        // call has been shown.
        ShadowLooper.idleMainLooper();
        return ShadowToast.getTextOfLatestToast();
    }

    private void login() {
        // Asking for a code makes the stub record it, and lastCode hands it back so login uses the
        // code actually issued.
        assertTrue(UserManager.getCode(PHONE));
        assertNotNull(UserManager.userLogin(PHONE, server.lastCode(PHONE)));
    }

    /**
     * Builds a three-point stroke starting at (x, y) and stepping by (40, 10), e.g. 600,1100 then
     * 640,1110 then 680,1120; the st value is what deleteTaskStroke is later given to pick a
     * stroke.
     */
    private static StrokeModel stroke(long st, int x, int y) {
        StrokeModel s = new StrokeModel();
        s.setC("#000000");
        s.setT(8);
        s.setX1(x);
        s.setY1(y);
        s.setN(1);
        s.setSt(st);
        for (int i = 0; i < 3; i++) {
            ZBStrokePoint p = new ZBStrokePoint();
            p.setX(x + 40 * i);
            p.setY(y + 10 * i);
            s.getPoints().add(p);
        }
        return s;
    }

    /**
     * Finds the file with the given task id inside operation op of the first task, or null; it
     * needs at least one task and that operation index to exist.
     */
    private static TaskModel.OperationListDTO.FileListDTO file(List<TaskModel> tasks, int op, String taskId) {
        for (TaskModel.OperationListDTO.FileListDTO f : tasks.get(0).getOperationList().get(op).getFileList()) {
            if (f.getTaskId().equals(taskId)) {
                return f;
            }
        }
        return null;
    }

    @Test
    public void smsCodeLoginAndItsRefusals() {
        // An unknown number is refused with a toast and no success.
        assertFalse(UserManager.getCode("13900000000"));
        assertEquals("该手机号未注册", toast());

        assertTrue(UserManager.getCode(PHONE));
        String code = server.lastCode(PHONE);
        // Whichever of the two fixed values was not issued is sent, so this login is wrong in
        // every run and leaves no user set.
        assertNull(UserManager.userLogin(PHONE, code.equals("123456") ? "654321" : "123456"));
        assertEquals("验证码错误", toast());
        assertNull(UserManager.currentUserInfo);

        assertEquals("张三", UserManager.userLogin(PHONE, code).getUserName());
        assertEquals("zhangsan", UserManager.currentUserInfo.getLoginName());
        assertFalse(UserManager.currentUserInfo.getToken().isEmpty());
        // Sending the same code again after it succeeded is refused, so a code works for one login
        // only.
        assertNull(UserManager.userLogin(PHONE, code));
        assertEquals("验证码错误", toast());
    }

    @Test
    public void taskListCanDoFollowsOperationOrder() {
        // An empty filter lists both tasks, while "1号" narrows the list to A001.
        assertEquals(2, TaskManager.getTaskList("").size());
        List<TaskModel> tasks = TaskManager.getTaskList("1号");
        assertEquals(1, tasks.size());
        assertEquals("A001", tasks.get(0).getUuid());
        // File t2 in operation 0 can be done at once, but t5 in operation 1 starts blocked.
        assertEquals(1, file(tasks, 0, "t2").getCanDo());
        assertEquals(0, file(tasks, 1, "t5").getCanDo());

        // Signing needs a login; before it the call fails with a toast.
        assertFalse(TaskManager.signTask("t1", "[]"));
        assertEquals("请先登录", toast());
        login();
        for (String taskId : new String[]{"t1", "t2", "t3"}) {
            assertTrue(TaskManager.signTask(taskId, "[]"));
        }
        // Signing t1, t2 and t3 is not yet enough: t5 unlocks only after t4 in operation 0 is
        // signed as well, which also marks t4 finished.
        assertEquals(0, file(TaskManager.getTaskList("1号"), 1, "t5").getCanDo());
        assertTrue(TaskManager.signTask("t4", "[]"));
        tasks = TaskManager.getTaskList("1号");
        assertEquals(1, file(tasks, 0, "t4").getIsFinish());
        assertEquals(1, file(tasks, 1, "t5").getCanDo());
    }

    @Test
    public void currentTaskKeepsOnlyTasksHoldingThePage() {
        List<TaskFileModel> tasks = TaskManager.getCurrentTask("0.0.1.2", "A001");
        assertEquals(2, tasks.size());
        assertEquals("t1", tasks.get(0).getTaskId());
        assertEquals("t2", tasks.get(1).getTaskId());
        assertEquals("t4", TaskManager.getCurrentTask("0.0.3.1", "A001").get(0).getTaskId());
        assertEquals(0, TaskManager.getCurrentTask("0.0.1.3", "A001").size());
        assertEquals(0, TaskManager.getCurrentTask("0.0.1.1", "B001").size());
    }

    @Test
    public void taskMessagePagesAndMetadata() {
        // Task t1 reports two pages and a width of 210 but has no copied pages yet.
        TaskFileModel task = TaskManager.getTaskMessage("t1");
        assertEquals("1号管片", task.getStructureName());
        assertEquals(2, task.getPageCount());
        assertEquals(210, task.getPageWidth(), 0);
        assertEquals(0, task.getPages().size());

        // Copying page 2 adds one page that records 2 as its original; deleting by its page id
        // removes it, and a second delete of the same id fails.
        assertTrue(TaskManager.copyTaskPage("t1", 2));
        task = TaskManager.getTaskMessage("t1");
        assertEquals(1, task.getPages().size());
        assertEquals(2, task.getPages().get(0).getOriginalPage());
        String pageId = task.getPages().get(0).getPageId();
        assertTrue(TaskManager.deleteTaskPage(pageId));
        assertEquals(0, TaskManager.getTaskMessage("t1").getPages().size());
        assertFalse(TaskManager.deleteTaskPage(pageId));
        // An unknown task id gives null along with a toast.
        assertNull(TaskManager.getTaskMessage("nope"));
        assertEquals("任务不存在", toast());

        // Template T1 has three metadata entries, and the third is expected to carry an isSign of
        // 1.
        assertEquals(3, TaskManager.getTemplateMetadata("T1").size());
        assertEquals(1, TaskManager.getTemplateMetadata("T1").get(2).getIsSign());
    }

    @Test
    public void deletedStrokesAreMarkedAndNotRecognised() {
        // three strokes start in cell c1 (page 1), one outside every cell
        List<StrokeModel> strokes = new ArrayList<>(Arrays.asList(stroke(1, 600, 1100), stroke(2, 1333, 1333), stroke(3, 534, 1067), stroke(4, 3000, 3000)));
        assertTrue(StrokeManager.uploadStroke("t1", 1, strokes));
        List<DiscernModel> found = StrokeManager.getDiscernStroke("t1");
        assertEquals(3, found.size());
        assertEquals("c1", found.get(0).getCheckId());
        // The c1 value counts the strokes that start in it: 3 here, and 2 once one of them is
        // deleted.
        assertEquals(3.0, found.get(0).getValue(), 0);
        assertNull(found.get(1).getValue());
        assertEquals(2, found.get(2).getPageNum());

        // Deleting the stroke whose st is 2 marks it instead of removing it: the page still
        // returns all four strokes, the second with e = 1 and the first with e = 0 and its three
        // points kept.
        assertTrue(StrokeManager.deleteTaskStroke("t1", 1, Arrays.asList(2L)));
        List<StrokeModel> page = StrokeManager.getPageStroke("t1", 1);
        assertEquals(4, page.size());
        assertEquals(1, page.get(1).getE());
        assertEquals(0, page.get(0).getE());
        assertEquals(3, page.get(0).getPoints().size());
        // The marked stroke no longer counts towards c1.
        assertEquals(2.0, StrokeManager.getDiscernStroke("t1").get(0).getValue(), 0);
    }

    @Test
    public void pageImageIsSizedByPageAndScale() throws Exception {
        assertTrue(StrokeManager.uploadStroke("t1", 1, Arrays.asList(stroke(1, 600, 1100))));
        final Bitmap[] got = new Bitmap[1];
        // The bitmap arrives through a callback, so the loop polls up to 250 times 20 ms, about 5
        // s, idling the main looper each time so the callback can run.
        StrokeManager.getPageImage("t1", 1, 210, 297, 0.1f, b -> got[0] = b);
        for (int i = 0; i < 250 && got[0] == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        // A 210 by 297 page at scale 0.1 is expected as 560 by 792 pixels, i.e. both sides
        // multiplied by 8/3.
        assertEquals(560, got[0].getWidth());
        assertEquals(792, got[0].getHeight());
        assertEquals(Bitmap.Config.ARGB_8888, got[0].getConfig());
    }

    @Test
    public void unauthorisedPenNamesAreDropped() {
        // PEN-009 is dropped and PEN-002, which the stub accepts, is kept.
        assertEquals(Arrays.asList("PEN-002"), PenInfoManager.isPenAuthorized(Arrays.asList("PEN-009", "PEN-002")));
        // Port 1 makes the request fail, which gives null and a network-failure toast rather than
        // an empty list.
        System.setProperty("papercloud.server", "http://127.0.0.1:1");
        assertNull(PenInfoManager.isPenAuthorized(Arrays.asList("PEN-001")));
        assertEquals("网络请求失败", toast());
    }
}
