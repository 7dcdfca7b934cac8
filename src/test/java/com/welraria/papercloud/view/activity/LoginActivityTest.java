/*
 * Tests the login screen against a stub server and provides the waitFor, click and startServer
 * helpers that the other screen tests import. Requests finish off the main thread, so waitFor
 * polls while idling the main looper, and click resets the static click-limit time and moves the
 * clock on so a throttled view always reacts. One test follows the privacy link, sending a code, a
 * wrong code and the right one into the home screen; the other walks the input checks in order and
 * the consent dialog that holds back both login and code requests until agreed.
 */
package com.welraria.papercloud.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.welraria.control.ZBClickLimitUtil;
import com.welraria.papercloud.R;
import com.welraria.papercloud.business.UserManager;
import com.welraria.papercloud.server.StubServer;
import com.welraria.papercloud.view.dialog.DialogClause;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    static final String PHONE = "13800000001";
    StubServer server;
    LoginActivity a;
    EditText phone, code;
    CheckBox agree;

    /** Runs the main looper until the worker threads' result is there. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls up to 400 times with 20 ms sleeps, about 8 s, then fails the test.
        for (int i = 0; i < 400; i++, Thread.sleep(20)) {
            ShadowLooper.idleMainLooper();
            if (done.getAsBoolean()) {
                return;
            }
        }
        fail();
    }

    /** A click past the click limit. */
    static void click(View v) throws Exception {
        // Zeroing the static lastClickTime and moving the shadow clock on by a second puts the
        // click past the limit whatever was clicked before.
        Field last = ZBClickLimitUtil.class.getDeclaredField("lastClickTime");
        last.setAccessible(true);
        last.setLong(null, 0);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        v.performClick();
    }

    static StubServer startServer() {
        StubServer s = StubServer.start(0);
        // Points the app's requests at the server just started.
        System.setProperty("papercloud.server", "http://127.0.0.1:" + s.getPort());
        return s;
    }

    @Before
    public void setUp() {
        server = startServer();
        // a device opens the screen in touch mode, where only the layout gives a field the focus
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
        a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        phone = a.findViewById(R.id.et_phone);
        code = a.findViewById(R.id.et_code);
        agree = a.findViewById(R.id.ck_agree);
        // Copies the focus the layout gave into the shadow, so code asking the activity for its
        // focused view gets that field.
        shadowOf(a).setCurrentFocus(a.getWindow().getDecorView().findFocus());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Presses login and expects the given toast at once, for checks that fail before any request
     * is made.
     */
    private void login(String text) {
        a.findViewById(R.id.btn_login).performClick();
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void codeThenLoginOpensHome() throws Exception {
        // The privacy link starts WebActivity, which is built here from the started intent and
        // shows the policy title and URL.
        a.findViewById(R.id.tv_privacy).performClick();
        ActivityController<WebActivity> wc = Robolectric.buildActivity(WebActivity.class, shadowOf(a).getNextStartedActivity()).setup();
        WebActivity w = wc.get();
        assertEquals("隐私政策", ((TextView) w.findViewById(R.id.tv_bar_title)).getText().toString());
        assertEquals("https://privacy.example/htPolicy", shadowOf((WebView) w.findViewById(R.id.wv_web)).getLastLoadedUrl());
        wc.destroy();

        phone.setText(PHONE);
        agree.setChecked(true);
        TextView tvCode = a.findViewById(R.id.tv_code);
        // With the number typed and consent ticked, success is toasted from the background result;
        // the button's text then starts with the sent prefix and it stops being clickable.
        click(tvCode);
        waitFor(() -> "验证码发送成功".equals(ShadowToast.getTextOfLatestToast()));
        ShadowLooper.idleMainLooper();
        assertTrue(tvCode.getText().toString().startsWith("已发送("));
        assertFalse(tvCode.isClickable());

        String right = server.lastCode(PHONE);
        // Either fixed value differs from the issued code, so this login fails and the screen
        // stays open.
        code.setText(right.equals("000000") ? "111111" : "000000");
        a.findViewById(R.id.btn_login).performClick();
        waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(a.isFinishing());

        code.setText(right);
        a.findViewById(R.id.btn_login).performClick();
        // The right code finishes the login screen, starts home and sets the current user.
        waitFor(() -> a.isFinishing());
        assertEquals(HomeActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertEquals("zhangsan", UserManager.currentUserInfo.getLoginName());
    }

    @Test
    public void checksRunInOrderThenConsentGatesTheRequest() throws Exception {
        // Each press stops at the first failing check: empty phone, bad phone, empty code, then a
        // five-digit code.
        login("手机号不能为空");
        phone.setText("1380000000");
        login("请输入正确的手机号");
        phone.setText(PHONE);
        login("验证码不能为空");
        code.setText("12345");
        login("请输入正确的验证码");

        code.setText("123456");
        // With valid input but consent unticked, login shows the clause dialog instead of sending.
        a.findViewById(R.id.btn_login).performClick();
        DialogClause dialog = (DialogClause) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The agreement link passes its address as the url extra of the started activity.
        dialog.findViewById(R.id.tv_agreement).performClick();
        assertEquals("https://policy.example/htPolicy", shadowOf(a).getNextStartedActivity().getStringExtra("url"));
        // Cancel closes the dialog and leaves consent unticked.
        dialog.findViewById(R.id.ll_cancle).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(agree.isChecked());

        // Asking for a code is held back the same way: a new dialog appears and the server has no
        // code until confirm ticks consent and the request goes out.
        click(a.findViewById(R.id.tv_code));
        DialogClause second = (DialogClause) ShadowDialog.getLatestDialog();
        assertTrue(second != dialog && second.isShowing());
        assertNull(server.lastCode(PHONE));
        second.findViewById(R.id.ll_qveding).performClick();
        assertTrue(agree.isChecked());
        assertFalse(second.isShowing());
        waitFor(() -> server.lastCode(PHONE) != null);
    }
}
