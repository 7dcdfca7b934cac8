/*
 * Checks the history screen and the finished-task screen it opens, against the stub server and in
 * a tall window set by the w800dp-h2000dp qualifier so list rows are laid out and can be found by
 * position. The first test follows one finished file from its row into TaskFinishActivity, waits
 * until both page images are cached in SignImage, checks a rendered page and then the activity
 * stack kept by AActivityBase as the screens close. The second binds one adapter row to two
 * positions in turn and checks that the row ends showing the page bound last.
 */
package com.welraria.papercloud.view.activity;

import static com.welraria.papercloud.pen.PenTestSupport.joinNew;
import static com.welraria.papercloud.view.activity.LoginActivityTest.click;
import static com.welraria.papercloud.view.activity.LoginActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.welraria.papercloud.R;
import com.welraria.papercloud.server.StubServer;
import com.welraria.papercloud.util.SignImage;
import com.welraria.papercloud.view.adapter.TaskFinishAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h2000dp")
public class HistoryActivityTest {

    @Test
    public void finishedFileOpensItsPages() throws Exception {
        StubServer server = LoginActivityTest.startServer();
        ActivityController<HistoryActivity> hc = Robolectric.buildActivity(HistoryActivity.class).setup();
        HistoryActivity h = hc.get();
        assertEquals("历史记录", ((TextView) h.findViewById(R.id.tv_bar_title)).getText().toString());
        RecyclerView list = h.findViewById(R.id.rv_history);
        // The list is filled from a background result, so the test waits for its single row
        // instead of reading it right after setup.
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        TextView title = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tv_title);
        assertEquals("钢筋检查表一", title.getText().toString());

        click(list.findViewHolderForAdapterPosition(0).itemView);
        // The row click starts TaskFinishActivity with the task id and its page count as extras,
        // and that intent builds the next screen.
        Intent intent = shadowOf(h).getNextStartedActivity();
        assertEquals("t6", intent.getStringExtra("taskId"));
        assertEquals(2, intent.getIntExtra("pageCount", 0));
        ActivityController<TaskFinishActivity> fc = Robolectric.buildActivity(TaskFinishActivity.class, intent).setup();
        TaskFinishActivity f = fc.get();
        // Page images are fetched in the background and stored per task and page in SignImage, so
        // both must be present before their sizes and views are checked.
        waitFor(() -> SignImage.getPageImageMap("t6", 1) != null && SignImage.getPageImageMap("t6", 2) != null);
        assertEquals(420, SignImage.getPageImageMap("t6", 1).getSignBitmap().getWidth());
        RecyclerView pages = f.findViewById(R.id.rv_page);
        assertNotNull(((ImageView) pages.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.iv_bitmap)).getDrawable());

        // While the finished-task screen is open it is on top, and the history screen can still be
        // found beneath it.
        assertEquals(f, AActivityBase.getTopActivity());
        assertEquals(h, AActivityBase.findActivity(HistoryActivity.class));
        // Back finishes the screen; once it is destroyed, history is the top activity again.
        f.findViewById(R.id.ll_back).performClick();
        assertTrue(f.isFinishing());
        fc.destroy();
        assertEquals(h, AActivityBase.getTopActivity());
        hc.destroy();
        server.stop();
    }

    @Test
    public void aRowReboundWhileItsPageDownloadsKeepsTheNewPage() throws Exception {
        StubServer server = LoginActivityTest.startServer();
        // Page 2 of t9 is cached before binding while page 1 is not, so position 0 still has to
        // load its page when position 1 is bound.
        TaskFinishAdapter pages = new TaskFinishAdapter(Arrays.asList(1, 2), "t9");
        Bitmap page2 = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        SignImage.setPageImageMap("t9", 2, page2);
        // One holder serves both positions, as a recycled row would.
        BaseViewHolder row = pages.createViewHolder(new FrameLayout(RuntimeEnvironment.getApplication()), 0);
        // Binding position 0 and then position 1 on the same holder stands for a rebind while page
        // 1 is still loading; the image left must be page 2, not the late page 1.
        joinNew(() -> {
            pages.onBindViewHolder(row, 0);
            pages.onBindViewHolder(row, 1);
        });
        assertEquals(page2, ((BitmapDrawable) ((ImageView) row.getView(R.id.iv_bitmap)).getDrawable()).getBitmap());
        server.stop();
    }
}
