/*
 * Shows one task's pages as drawable fragments in a swipeable pager, draws live pen strokes onto
 * them, and sends the user on to a sign or table screen once the recognised values pass their
 * range checks. On start, getData loads the task state on a worker thread, and getTemplateMetadata
 * rebuilds one DrawPaintFragment per page on the UI thread, each with a template image built by
 * pageSetImage. A Timer polls the task every five seconds and blocks the screen with a finish
 * dialog once the task is no longer open. The copy, delete and recognition actions each run
 * blocking TaskManager or StrokeManager calls on a new thread and post their UI updates back with
 * runOnUiThread. The eraser code, eraserData and deleteAllErrorStroke all mark strokes and add
 * their getSt() values to the static ZBPenManager.deleteStrokeMap under a "taskId_pageNumber" key.
 */
package com.welraria.papercloud.view.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.LogUtils;
import com.welraria.bitmap.ZBBitmapUtil;
import com.welraria.common.ZBClassUtil;
import com.welraria.common.ZBDensityUtil;
import com.welraria.common.ZBPrivateFileUtil;
import com.welraria.control.ZBClickLimitUtil;
import com.welraria.papercloud.MyApp;
import com.welraria.papercloud.R;
import com.welraria.papercloud.business.StrokeManager;
import com.welraria.papercloud.business.TaskManager;
import com.welraria.papercloud.model.DiscernModel;
import com.welraria.papercloud.model.ErasureModel;
import com.welraria.papercloud.model.StrokeModel;
import com.welraria.papercloud.model.TaskFileModel;
import com.welraria.papercloud.model.TemplateMetadataModel;
import com.welraria.papercloud.pen.ZBPenEventObject;
import com.welraria.papercloud.pen.ZBPenManager;
import com.welraria.papercloud.pen.ZBPenStateEnum;
import com.welraria.papercloud.util.PaintingViewPager;
import com.welraria.papercloud.view.adapter.FragmentAdapter;
import com.welraria.papercloud.view.dialog.DialogDiscern;
import com.welraria.papercloud.view.dialog.DialogFinish;
import com.welraria.papercloud.view.dialog.DialogHint;
import com.welraria.papercloud.view.dialog.DialogLoading;
import com.welraria.papercloud.view.fragment.DrawPaintFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.stream.Collectors;

/**
 * Activity that owns the pager, the eraser panel and the recognition dialogs; it receives pen
 * events through doPenEvent and clicks through onClick.
 */
public class PaintingActivity extends AActivityBase implements View.OnClickListener {


    /**
     * Fragment that the clear-all confirmation and deleteAllErrorStroke redraw; it is captured
     * before a dialog opens, so the redraw targets the page that was current when the action
     * started, even if eraserData has since switched pages.
     */
    private DrawPaintFragment drawPaintFragmentEraser;

    private FragmentAdapter fragmentAdapter;


    private LinearLayout ll_eraser;

    private LinearLayout ll_title;

    private RelativeLayout rl_view;

    private LinearLayout ll_back;

    private TextView tv_title;
    private TextView tv_name;

    private ImageView iv_attribute;

    private LinearLayout tool_bar;

    private PaintingViewPager viewpager;
    private RelativeLayout rl_all;
    private ImageView eraser_size1;
    private ImageView eraser_size2;
    private ImageView eraser_size3;
    private TextView eraser_clear_all;

    private RelativeLayout rl_eraser;
    private RelativeLayout rl_card_bg;
    private LinearLayout ll_close;
    private TextView tv_page;

    private LinearLayout ll_sign,ll_bottom;

    private TextView tv_error;
    private DialogLoading dialogLoading;
    private DialogHint hint;
    private DialogHint dialogHint;
    private DialogFinish dialogFinish;

    private  TextView tvCopy;

    private  TextView  tvDelete;


    /**
     * Holds the same DrawPaintFragment objects as drawPaintFragmentsList, typed as Fragment for
     * FragmentAdapter; getTemplateMetadata clears and refills both lists together, so index i in
     * one list is the same page as index i in the other.
     */
    private List<Fragment> fragments = new ArrayList<>();

    /**
     * Index 0 is page 1; currentPageNum() - 1 indexes this list, so it must be rebuilt before the
     * pager shows a changed page count.
     */
    public List<DrawPaintFragment> drawPaintFragmentsList = new ArrayList<>();
    public List<DrawPaintFragment> drawPaintFragmentsListNew = new ArrayList<>();

    /**
     * Template regions loaded by getTemplateMetadata; entries with getIsSign() == 1 are sign areas
     * passed to the next screen, and those with 0 are text fields that pageSetImage paints onto
     * the page image.
     */
    List<TemplateMetadataModel> metadataModelList = new ArrayList<>();

    /**
     * True while the eraser panel is open; the pager's pinch scaling is turned off for that time
     * and turned on again by every path that clears this flag.
     */
    private boolean isOpenEraser = false;

    /**
     * Task passed in the "task" intent extra; it supplies the task id, template id, template page
     * count and page size used throughout.
     */
    public TaskFileModel currentTask;
    /**
     * Latest task state from TaskManager.getTaskMessage, overwritten by the five-second poll and
     * after each copy or delete; getPages() lists the pages added beyond the template, and
     * getIsCheck() chooses between the table and sign screens.
     */
    private TaskFileModel taskMessage;
    /**
     * Subset of discernStrokeAllList whose changeValue falls outside [minValue, maxValue] and
     * whose isFiltration is 0, sorted by page, row and column; this is what DialogDiscern shows.
     */
    public List<DiscernModel> discernModelList = new ArrayList<>();
    /**
     * Recognition results kept across runs of onlineDiscern; later runs merge new results into it
     * by checkId and page number instead of replacing it, and its JSON form goes to the next
     * screen.
     */
    public List<DiscernModel> discernStrokeAllList = new ArrayList<>();
    public List<ErasureModel> listAdapter = new ArrayList<>();

    private LinearLayout llTab;

    public PaintingActivity() {
        super("");
    }

    /**
     * Pager positions are zero-based and page numbers one-based, so item 0 reports page 1; returns
     * 1 before the pager is bound.
     */
    public int currentPageNum() {
        if (viewpager == null) {
            return 1;
        }
        return viewpager.getCurrentItem() + 1;
    }
    /**
     * Takes a one-based page number: currentPageNum(4) shows item 3. Scaling is reset first so the
     * new page is not shown zoomed, and the jump is made without the scroll animation.
     */
    public void currentPageNum(int pageNum) {
        if (viewpager == null) {
            return ;
        }
        viewpager.resetScale();
        this.viewpager.setCurrentItem(pageNum-1,false);

    }

    /**
     * Dialog listing out-of-range recognised values; it is rebuilt by each onlineDiscern run and
     * can be shown again from the bottom error bar.
     */
    public DialogDiscern dialogDiscern;
    private LinearLayout llBottomError;

    /**
     * Five-second poll of the task state; onDestroy cancels the timer so no tick runs after the
     * activity is gone.
     */
    private TimerTask timerTask;
    private Timer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_painting);
        initView();
        // Sets the pen icon from the connection state at start; doPenEvent keeps it current after
        // that.
        if (ZBPenStateEnum.Connected == ZBPenManager.penState()) {
            iv_attribute.setImageResource(R.mipmap.pen_b_g);
        }else{
            iv_attribute.setImageResource(R.mipmap.pen_b);
        }
        // currentTask must be read before getData, because the worker thread that getData starts
        // uses its task id at once.
        currentTask = (TaskFileModel) getIntent().getSerializableExtra("task");
        getData();
        this.llBottomError.setVisibility(View.GONE);
        // Each tick fetches the task state off the UI thread, then decides on the UI thread
        // whether to block the screen. Example: getIsFinish() == 0 but getIsSign() == 1 makes the
        // condition true, so the finish dialog is shown.
        timerTask =new TimerTask() {
            @Override
            public void run() {
                taskMessage = TaskManager.getTaskMessage(currentTask.getTaskId());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A null state counts as closed, as does any non-zero finish or sign flag;
                        // while either stays set, every tick dismisses the previous finish dialog
                        // and shows a fresh one.
                        if (taskMessage == null || taskMessage.getIsFinish() != 0 || taskMessage.getIsSign() != 0) {
                            if(dialogFinish != null) {
                                dialogFinish.dismiss();
                                dialogFinish = null;
                            }
                            // Touches outside the dialog do not close it, so the user can only
                            // confirm, which finishes the activity, or press back.
                            dialogFinish = new DialogFinish(PaintingActivity.this, R.style.dialog_style);
                            dialogFinish.setCanceledOnTouchOutside(false);
                            dialogFinish.show();
                            dialogFinish.setClickListener(new DialogFinish.ClickListenerInterface() {
                                @Override
                                public void doConfirm() {
                                    finish();
                                }
                            });
                            dialogFinish.setOnKeyListener(new DialogInterface.OnKeyListener() {
                                @Override
                                public boolean onKey(DialogInterface dialog, int keyCode,
                                                     KeyEvent event) {
                                    // Acts only on the first back press (repeat count 0): it
                                    // closes the dialog, finishes the activity and refreshes the
                                    // home list. Returning false leaves the key event unconsumed.
                                    if (keyCode == KeyEvent.KEYCODE_BACK&& event.getRepeatCount() == 0) {
                                        dialogFinish.dismiss();
                                        finish();
                                        ((HomeActivity)getHomeActivity()).refreshList("");
                                    }
                                    return false;
                                }
                            });



                        }
                    }
                });

            }
        };
        // The first tick fires 5000 ms after creation and then every 5000 ms on the Timer's own
        // thread, which is why the tick body posts its UI work with runOnUiThread.
        timer = new Timer();
        timer.schedule(timerTask, 5000, 5000);

        // Copies the current page into a new task page after confirmation; tvCopy is assigned in
        // initView, so initView must run before this listener is set.
        tvCopy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogHint dialogHint = new DialogHint(PaintingActivity.this, R.style.dialog_style,"温馨提示","确定要新建一页吗？");
                dialogHint.show();
                dialogHint.setClickListener(new DialogHint.ClickListenerInterface() {
                    @Override
                    public void doConfirm() {
                        // copyTaskPage and getTaskMessage block, so they run on a new thread; the
                        // hint dialog is dismissed right after the thread starts, without waiting
                        // for it.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Reads the fragment of the visible page; its getShowPage() is the
                                // template page number that is copied, so a copy of an added page
                                // copies its original template page.
                                DrawPaintFragment   currentFragment= drawPaintFragmentsList.get(currentPageNum()-1);
                                if (TaskManager.copyTaskPage(currentTask.getTaskId(),currentFragment.getShowPage())) {
                                    // The state is fetched again after the copy so getPages()
                                    // includes the new page; getTemplateMetadata then rebuilds
                                    // every fragment from it.
                                    taskMessage =  TaskManager.getTaskMessage(currentTask.getTaskId());
                                    if (taskMessage != null) {
                                        if( taskMessage.getIsFinish() == 0 && taskMessage.getIsSign() == 0) {
                                            getTemplateMetadata();

                                        }
                                    }

                                    // getTemplateMetadata posts its rebuild from this same worker
                                    // thread before this runnable is posted, and the main thread
                                    // runs posts in order, so drawPaintFragmentsList already holds
                                    // the new page count when this runs.
                                    runOnUiThread (new Runnable() {
                                        public void run() {
                                            if (taskMessage != null) {
                                                if( taskMessage.getIsFinish() == 0 && taskMessage.getIsSign() == 0) {
                                                    LogUtils.e(""+currentTask.getStartPageAddress());
                                                    tv_name.setText(currentTask.getFileName());
                                                    if(taskMessage.getPages() != null) {
                                                        // The total is the template page count plus the
                                                        // added pages: 3 template pages and 2 added pages
                                                        // show as "1/5" on the first page.
                                                        tv_page.setText(currentPageNum() + "/" + (currentTask.getPageCount() + taskMessage.getPages().size()));
                                                    }else{
                                                        tv_page.setText(currentPageNum() + "/" + currentTask.getPageCount());

                                                    }
                                                    // Replaces the listener added when the pages were first shown.
                                                    viewpager.clearOnPageChangeListeners();
                                                    viewpager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                                                        @Override
                                                        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                                                        }

                                                        // When the eraser panel is open, each fragment's
                                                        // eraser layer is made visible on a page change, so
                                                        // the newly shown page can be erased without
                                                        // reopening the panel.
                                                        @Override
                                                        public void onPageSelected(int position) {
                                                            viewpager.resetScale();
                                                            for (DrawPaintFragment drawPaintFragment : drawPaintFragmentsList) {
                                                                if (rl_eraser.getVisibility() == View.VISIBLE) {
                                                                    if (drawPaintFragment.eraser_layout != null) {
                                                                        drawPaintFragment.eraser_layout.setVisibility(View.VISIBLE);
                                                                    }
                                                                }
                                                            }

                                                            if(taskMessage.getPages() != null) {
                                                                tv_page.setText(currentPageNum() + "/" + (currentTask.getPageCount() + taskMessage.getPages().size()));
                                                            }else{
                                                                tv_page.setText(currentPageNum() + "/" + currentTask.getPageCount());
                                                            }

                                                        }

                                                        @Override
                                                        public void onPageScrollStateChanged(int state) {

                                                        }
                                                    });
                                                    LogUtils.e(drawPaintFragmentsList.size());
                                                    viewpager.resetScale();
                                                    viewpager.setOffscreenPageLimit(10);
                                                    // Jumps to the last page, which is where the rebuild
                                                    // puts the new copy, since added pages follow the
                                                    // template pages in order.
                                                    currentPageNum(drawPaintFragmentsList.size());

                                                }else{
                                                    // If the task closed before the copy finished, the
                                                    // same blocking finish dialog as the timer's is
                                                    // shown instead of the page update.
                                                    if(dialogFinish != null) {
                                                        dialogFinish.dismiss();
                                                        dialogFinish = null;
                                                    }
                                                    dialogFinish = new DialogFinish(PaintingActivity.this, R.style.dialog_style);
                                                    dialogFinish.setCanceledOnTouchOutside(false);
                                                    dialogFinish.show();
                                                    dialogFinish.setClickListener(new DialogFinish.ClickListenerInterface() {
                                                        @Override
                                                        public void doConfirm() {
                                                            finish();
                                                        }
                                                    });
                                                    dialogFinish.setOnKeyListener(new DialogInterface.OnKeyListener() {
                                                        @Override
                                                        public boolean onKey(DialogInterface dialog, int keyCode,
                                                                             KeyEvent event) {
                                                            if (keyCode == KeyEvent.KEYCODE_BACK&& event.getRepeatCount() == 0) {
                                                                dialogFinish.dismiss();
                                                                finish();
                                                                ((HomeActivity)getHomeActivity()).refreshList("");

                                                            }
                                                            return false;
                                                        }
                                                    });
                                                }
                                            }
                                        }
                                    });
                                }
                            }
                        }).start();
                        dialogHint.dismiss();

                    }

                    @Override
                    public void doCancel() {
                        dialogHint.dismiss();

                    }
                });

            }
        });
        // Deletes the current page after confirmation; only pages added beyond the template can be
        // removed, and the server call runs on a worker thread.
        tvDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogHint hint = new DialogHint(PaintingActivity.this, R.style.dialog_style,"温馨提示","确定要删除此页吗？");
                hint.show();
                hint.setClickListener(new DialogHint.ClickListenerInterface() {
                    @Override
                    public void doConfirm() {
                        hint.dismiss();
                        // With no added pages, the fragment count equals the template page count
                        // and nothing can be deleted.
                        if(drawPaintFragmentsList.size() == currentTask.getPageCount()){
                            showToast("此页不可删除");
                            return;
                        }
                        // Template pages come first, so with 3 template pages only pages 4 and
                        // above pass this check.
                        if(currentPageNum() <= currentTask.getPageCount()){
                            showToast("此页不可删除");
                            return;
                        }
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                DrawPaintFragment   currentFragment= drawPaintFragmentsList.get(currentPageNum()-1);
                                // Only added pages carry a page id; template pages are built with
                                // an empty one, so this skips them even if the checks above let
                                // one through.
                                if(currentFragment.getPageId()!= null && !TextUtils.isEmpty(currentFragment.getPageId())) {
                                    if (TaskManager.deleteTaskPage(currentFragment.getPageId())) {
                                        // Fresh state after the delete; the following rebuild
                                        // drops the deleted page and renumbers the pages after it.
                                        taskMessage = TaskManager.getTaskMessage(currentTask.getTaskId());
                                        if (taskMessage != null) {
                                            if( taskMessage.getIsFinish() == 0 && taskMessage.getIsSign() == 0) {
                                                getTemplateMetadata();

                                            }
                                        }
                                        runOnUiThread (new Runnable() {
                                            public void run() {
                                                if (taskMessage != null) {
                                                    if( taskMessage.getIsFinish() == 0 && taskMessage.getIsSign() == 0) {
                                                        LogUtils.e(""+currentTask.getStartPageAddress());
                                                        tv_name.setText(currentTask.getFileName());
                                                        if(taskMessage.getPages() != null) {
                                                            tv_page.setText(currentPageNum() + "/" + (currentTask.getPageCount() + taskMessage.getPages().size()));
                                                        }else{
                                                            tv_page.setText(currentPageNum() + "/" + currentTask.getPageCount());

                                                        }
                                                        viewpager.clearOnPageChangeListeners();
                                                        viewpager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                                                            @Override
                                                            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                                                            }

                                                            @Override
                                                            public void onPageSelected(int position) {
                                                                viewpager.resetScale();
                                                                for (DrawPaintFragment drawPaintFragment : drawPaintFragmentsList) {
                                                                    if (rl_eraser.getVisibility() == View.VISIBLE) {
                                                                        if (drawPaintFragment.eraser_layout != null) {
                                                                            drawPaintFragment.eraser_layout.setVisibility(View.VISIBLE);
                                                                        }
                                                                    }
                                                                }

                                                                if(taskMessage.getPages() != null) {
                                                                    tv_page.setText(currentPageNum() + "/" + (currentTask.getPageCount() + taskMessage.getPages().size()));
                                                                }else{
                                                                    tv_page.setText(currentPageNum() + "/" + currentTask.getPageCount());
                                                                }

                                                            }

                                                            @Override
                                                            public void onPageScrollStateChanged(int state) {

                                                            }
                                                        });
                                                        LogUtils.e(drawPaintFragmentsList.size());
                                                        viewpager.resetScale();
                                                        viewpager.setOffscreenPageLimit(10);
                                                        // Moves to the page numbered getPage() - 1, one
                                                        // before the deleted fragment's number; deleting
                                                        // page 5 shows page 4.
                                                        currentPageNum(currentFragment.getPage()-1);

                                                    }else{
                                                        if(dialogFinish != null) {
                                                            dialogFinish.dismiss();
                                                            dialogFinish = null;
                                                        }
                                                        dialogFinish = new DialogFinish(PaintingActivity.this, R.style.dialog_style);
                                                        dialogFinish.setCanceledOnTouchOutside(false);
                                                        dialogFinish.show();
                                                        dialogFinish.setClickListener(new DialogFinish.ClickListenerInterface() {
                                                            @Override
                                                            public void doConfirm() {
                                                                finish();
                                                            }
                                                        });
                                                        dialogFinish.setOnKeyListener(new DialogInterface.OnKeyListener() {
                                                            @Override
                                                            public boolean onKey(DialogInterface dialog, int keyCode,
                                                                                 KeyEvent event) {
                                                                if (keyCode == KeyEvent.KEYCODE_BACK&& event.getRepeatCount() == 0) {
                                                                    dialogFinish.dismiss();
                                                                    finish();
                                                                    ((HomeActivity)getHomeActivity()).refreshList("");

                                                                }
                                                                return false;
                                                            }
                                                        });
                                                    }
                                                }
                                            }
                                        });
                                        // This toast is called from the worker thread, after the
                                        // UI update has only been queued.
                                        showToast("删除成功");
                                    }
                                }

                            }
                        }).start();

                    }

                    @Override
                    public void doCancel() {
                        hint.dismiss();

                    }
                });

            }
        });
    }

    /**
     * Loads the task state on a worker thread, builds the pages when the task is still open, then
     * sets up the UI. Open means both getIsFinish() and getIsSign() are 0.
     */
    private void getData() {
        new Thread (new Runnable() {
            public void run() {
                // Blocking call; its result is shared through the taskMessage field with the
                // timer, the copy and delete actions and onlineDiscern.
                taskMessage = TaskManager.getTaskMessage(currentTask.getTaskId());
                if (taskMessage != null) {
                    if( taskMessage.getIsFinish() == 0 && taskMessage.getIsSign() == 0) {
                        getTemplateMetadata();
                    }
                }
                runOnUiThread (new Runnable() {
                    public void run() {
                            if (taskMessage != null) {
                                // getIsCheck() == 1 shows llTab instead of ll_sign; both buttons
                                // lead to onlineDiscern, but only ll_sign first closes the eraser
                                // and checks that every page has strokes.
                                if(taskMessage.getIsCheck() == 1) {
                                    llTab.setVisibility(View.VISIBLE);
                                    ll_sign.setVisibility(View.GONE);
                                }else{
                                    llTab.setVisibility(View.GONE);
                                    ll_sign.setVisibility(View.VISIBLE);
                                }

                                if (taskMessage != null) {
                                    if( taskMessage.getIsFinish() == 0 && taskMessage.getIsSign() == 0) {
                                        LogUtils.e(""+currentTask.getStartPageAddress());
                                        tv_name.setText(currentTask.getFileName());
                                        if(taskMessage.getPages() != null) {
                                            tv_page.setText(currentPageNum() + "/" + (currentTask.getPageCount() + taskMessage.getPages().size()));
                                        }else{
                                            tv_page.setText(currentPageNum() + "/" + currentTask.getPageCount());

                                        }
                                        // First page-change listener; the copy and delete actions
                                        // clear it and add their own, which behave the same way.
                                        viewpager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                                            @Override
                                            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                                            }

                                            @Override
                                            public void onPageSelected(int position) {
                                                viewpager.resetScale();
                                                for (DrawPaintFragment drawPaintFragment : drawPaintFragmentsList) {
                                                    if (rl_eraser.getVisibility() == View.VISIBLE) {
                                                        if (drawPaintFragment.eraser_layout != null) {
                                                            drawPaintFragment.eraser_layout.setVisibility(View.VISIBLE);
                                                        }
                                                    }
                                                }

                                                if(taskMessage.getPages() != null) {
                                                    tv_page.setText(currentPageNum() + "/" + (currentTask.getPageCount() + taskMessage.getPages().size()));
                                                }else{
                                                    tv_page.setText(currentPageNum() + "/" + currentTask.getPageCount());
                                                }

                                            }

                                            @Override
                                            public void onPageScrollStateChanged(int state) {

                                            }
                                        });
                                    }else{
                                        // A closed task never gets pages built; the finish dialog
                                        // is shown over the empty pager instead.
                                        if(dialogFinish != null) {
                                            dialogFinish.dismiss();
                                            dialogFinish = null;
                                        }
                                        dialogFinish = new DialogFinish(PaintingActivity.this, R.style.dialog_style);
                                        dialogFinish.setCanceledOnTouchOutside(false);
                                        dialogFinish.show();
                                        dialogFinish.setClickListener(new DialogFinish.ClickListenerInterface() {
                                            @Override
                                            public void doConfirm() {
                                                finish();
                                            }
                                        });
                                        dialogFinish.setOnKeyListener(new DialogInterface.OnKeyListener() {
                                            @Override
                                            public boolean onKey(DialogInterface dialog, int keyCode,
                                                                 KeyEvent event) {
                                                if (keyCode == KeyEvent.KEYCODE_BACK&& event.getRepeatCount() == 0) {
                                                    dialogFinish.dismiss();
                                                    finish();
                                                    ((HomeActivity)getHomeActivity()).refreshList("");
                                                }
                                                return false;
                                            }
                                        });
                                    }
                                }
                            }

                    }
                });
            }
        }).start();

    }

    /**
     * Reacts to pen manager events after the base class has handled them: connection events update
     * the pen icon, and stroke events draw onto page fragments.
     */
    @Override
    public void doPenEvent(ZBPenEventObject msg) {
        super.doPenEvent(msg);
        switch (msg.getPenEventEnum()) {
            case onConnectSuccess:
                iv_attribute.setImageResource(R.mipmap.pen_b_g);
                break;

            case onConnectFailed:
            case onDisConnected:
                iv_attribute.setImageResource(R.mipmap.pen_b);
                break;

            case onPageStrokeChanged:
                // The first event parameter is a finished stroke; it is stored and drawn on the
                // page the pager currently shows, whatever page it was written on.
                StrokeModel pageStrokeModel = (StrokeModel) msg.getEventParams()[0];
                if (drawPaintFragmentsList != null) {
                    if(drawPaintFragmentsList.size() > 0) {
                        DrawPaintFragment drawPaintFragment = drawPaintFragmentsList.get(currentPageNum() - 1);
                        if (drawPaintFragment != null) {
                            drawPaintFragment.currentPageStrokes.add(pageStrokeModel);
                            drawPaintFragment.getZbCanvasFrame().drawStroke(pageStrokeModel);
                            // Clears the live point preview once the full stroke has been drawn.
                            drawPaintFragment.getZbCanvasFrame().drawPoint(null);
                        }
                    }
                }

                break;
            // A live point resets the zoom so the preview lines up with the unscaled page.
            case onPointWrite:
                this.viewpager.resetScale();
                StrokeModel pageStrokeModelOne = (StrokeModel) msg.getEventParams()[0];
                if (drawPaintFragmentsList != null) {
                    if(drawPaintFragmentsList.size() > 0) {
                        // Unlike a finished stroke, the preview is drawn on the fragment at getN()
                        // - 1 of the stroke, not on the visible page.
                        DrawPaintFragment drawPaintFragment = drawPaintFragmentsList.get(pageStrokeModelOne.getN() - 1);
                        if (drawPaintFragment != null && drawPaintFragment.getZbCanvasFrame() != null) {
                            drawPaintFragment.getZbCanvasFrame().drawPoint(pageStrokeModelOne);
                        }
                    }
                }



                // Writing with the pen closes the eraser: the panel is hidden, scaling comes back,
                // and each fragment's eraser layer is hidden and emptied.
                if(isOpenEraser) {

                    isOpenEraser = false;

                    viewpager.setCanScale(true);

                    rl_eraser.setVisibility(View.GONE);

                    for (DrawPaintFragment drawPaintFragment : drawPaintFragmentsList) {
                        if (drawPaintFragment.eraser_layout != null) {
                            drawPaintFragment.eraser_layout.setVisibility(View.GONE);
                            drawPaintFragment.eraser_layout.removeAllViews();

                        }
                    }
                }


                break;
            default:
                break;
        }
    }

    /**
     * Binds the views and routes most clicks to onClick; it must run before onCreate sets the copy
     * and delete listeners and before getData touches the views.
     */
    private void initView() {
        ll_back = findViewById(R.id.ll_back);
        tv_title = findViewById(R.id.tv_title);
        tv_error = findViewById(R.id.tv_error);
        tv_title.setOnClickListener(this);

        iv_attribute = findViewById(R.id.iv_attribute);
        iv_attribute.setOnClickListener(this);
        tool_bar = findViewById(R.id.tool_bar);
        tool_bar.setOnClickListener(this);
        tv_name = findViewById(R.id.tv_name);
        tv_name.setOnClickListener(this);

        ll_title = findViewById(R.id.ll_title);
        ll_title.setOnClickListener(this);

        viewpager = findViewById(R.id.viewpager);

        viewpager.setOnClickListener(this);

        rl_view = findViewById(R.id.rl_view);
        rl_view.setOnClickListener(this);

        eraser_size1 = findViewById(R.id.eraser_size1);
        eraser_size1.setOnClickListener(this);
        eraser_size2 = findViewById(R.id.eraser_size2);
        eraser_size2.setOnClickListener(this);

        eraser_size3 = findViewById(R.id.eraser_size3);
        eraser_size3.setOnClickListener(this);

        eraser_clear_all = findViewById(R.id.eraser_clear_all);
        eraser_clear_all.setOnClickListener(this);

        ll_close = findViewById(R.id.ll_close);
        ll_close.setOnClickListener(this);

        rl_card_bg = findViewById(R.id.rl_card_bg);
        rl_card_bg.setOnClickListener(this);
        rl_eraser = findViewById(R.id.rl_eraser);
        rl_eraser.setOnClickListener(this);

        tv_page = findViewById(R.id.tv_page);
        tv_page.setOnClickListener(this);


        ll_eraser = findViewById(R.id.ll_eraser);
        ll_eraser.setOnClickListener(this);
        ll_sign = findViewById(R.id.ll_sign);
        ll_sign.setOnClickListener(this);
        ll_bottom = findViewById(R.id.ll_bottom);
        ll_bottom.setOnClickListener(this);
        rl_all = findViewById(R.id.rl_all);
        rl_all.setOnClickListener(this);

        // This replaces the onClick routing set on iv_attribute just above, since a view holds
        // only one click listener. With no stored "penMac" value it opens pen binding, otherwise
        // pen details.
        iv_attribute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ZBClickLimitUtil.isFastClick()) {
                    String  penMac = ZBPrivateFileUtil.read(PaintingActivity.this, "penMac");
                    if(TextUtils.isEmpty(penMac)) {
                        startActivity(new Intent(PaintingActivity.this, PenBindActivity.class));
                    }else{
                        Intent intent = new Intent(PaintingActivity.this, PenDetailActivity.class);
                        startActivity(intent);
                    }

                }
            }
        });
        // mutate() gives this view its own drawable state, so the alpha of 50 out of 255 does not
        // change other views that use the same background resource.
        rl_card_bg.getBackground().mutate().setAlpha(50);
        tvCopy = findViewById(R.id.tv_copy);
        tvDelete = findViewById(R.id.tv_delete);
        // The copy and delete buttons start hidden; nothing in this activity makes them visible
        // again.
        tvCopy.setVisibility(View.GONE);
        tvDelete.setVisibility(View.GONE);
        llBottomError  = findViewById(R.id.ll_bottom_error);
        llBottomError.setOnClickListener(this);

        // Starts recognition directly, without the eraser close and the per-page stroke check done
        // by ll_sign.
        llTab = findViewById(R.id.ll_tab);

        llTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onlineDiscern();
            }
        });
    }

    /**
     * Every click goes through ZBClickLimitUtil.isFastClick(); when it returns false, the click is
     * dropped.
     */
    @Override
    public void onClick(View view) {
        if (ZBClickLimitUtil.isFastClick()) {
            switch (view.getId()) {


                // Before recognition, the eraser is closed so no half-finished erase stays active
                // while results are checked against the strokes.
                case R.id.ll_sign:
                    if (isOpenEraser) {
                        isOpenEraser = false;
                        viewpager.setCanScale(true);
                        rl_eraser.setVisibility(View.GONE);
                        for (DrawPaintFragment drawPaintFragment : drawPaintFragmentsList) {
                            if (drawPaintFragment.eraser_layout != null) {
                                drawPaintFragment.eraser_layout.setVisibility(View.GONE);
                                drawPaintFragment.eraser_layout.removeAllViews();
                            }
                        }
                    }

                    try {

                        // A page passes only if at least one stroke has getE() == 0. The exception
                        // carries the 1-based page number as its message, and the catch below
                        // shows it as a toast and stops. A page with a null stroke list is not
                        // checked.
                        for (int i = 0; i < drawPaintFragmentsList.size(); i++) {
                            if (drawPaintFragmentsList.get(i).currentPageStrokes != null
                                    && drawPaintFragmentsList.get(i).currentPageStrokes.stream().filter(it -> it.getE() == 0).collect(Collectors.toList()).size() == 0) {
                                throw new Exception( "第" +(i+1) + "页没有笔迹");
                            }
                        }

                        // While the pen manager's sync timer is running, recognition would miss
                        // strokes still being sent, so the user is asked to retry.
                        if (ZBPenManager.isTimerWorking) {
                            showToast("正在同步笔迹，请2秒后再试");
                            return;
                        }
                    }catch (Exception e) {
                        LogUtils.e(e.getMessage());
                        showToast(e.getMessage());
                        return;
                    }
                    onlineDiscern();

                    break;

                // Sizes of 5, 10 and 15 dp are converted to pixels for each fragment's eraser
                // layer, and only the chosen size button gets the highlighted background.
                case R.id.eraser_size1:
                    for (DrawPaintFragment drawPaintFragment : drawPaintFragmentsList) {
                        if (drawPaintFragment.eraser_layout != null) {
                            drawPaintFragment.eraser_layout.setSize(ZBDensityUtil.dip2px(MyApp.getInstance(), 5));

                        }
                    }

                    eraser_size1.setBackgroundResource(R.drawable.bg_eraser_);
                    eraser_size2.setBackgroundResource(R.drawable.bg_eraser);
                    eraser_size3.setBackgroundResource(R.drawable.bg_eraser);


                    break;
                case R.id.eraser_size2:
                    for (DrawPaintFragment drawPaintFragment : drawPaintFragmentsList) {
                        if (drawPaintFragment.eraser_layout != null) {
                            drawPaintFragment.eraser_layout.setSize(ZBDensityUtil.dip2px(MyApp.getInstance(), 10));

                        }
                    }

                    eraser_size1.setBackgroundResource(R.drawable.bg_eraser);
                    eraser_size2.setBackgroundResource(R.drawable.bg_eraser_);
                    eraser_size3.setBackgroundResource(R.drawable.bg_eraser);

                    break;
                case R.id.eraser_size3:
                    for (DrawPaintFragment drawPaintFragment : drawPaintFragmentsList) {
                        if (drawPaintFragment.eraser_layout != null) {
                            drawPaintFragment.eraser_layout.setSize(ZBDensityUtil.dip2px(MyApp.getInstance(), 15));

                        }
                    }

                    eraser_size1.setBackgroundResource(R.drawable.bg_eraser);
                    eraser_size2.setBackgroundResource(R.drawable.bg_eraser);
                    eraser_size3.setBackgroundResource(R.drawable.bg_eraser_);
                    break;
                // The target page is captured before the dialog opens; any older clear dialog is
                // dismissed so only one refers to this field.
                case R.id.eraser_clear_all:

                    drawPaintFragmentEraser = drawPaintFragmentsList.get(currentPageNum()-1);
                    if(dialogHint != null) {
                        dialogHint.dismiss();
                        dialogHint = null;
                    }

                    dialogHint = new DialogHint(this, R.style.dialog_style,"提示","确定要清空吗？");
                    dialogHint.show();
                    dialogHint.setClickListener(new DialogHint.ClickListenerInterface() {
                        @Override
                        public void doConfirm() {
                            List<Long> deleteData = new ArrayList<>();
                            // Only strokes with getE() == 0 are cleared; setting 1 removes them
                            // from the redraw filter below, and their getSt() values are queued
                            // for deletion.
                            List<StrokeModel> currentPageStrokesFilter= drawPaintFragmentEraser.currentPageStrokes.stream().filter(it -> it.getE() ==0).collect(Collectors.toList());
                            if (currentPageStrokesFilter != null && currentPageStrokesFilter.size() > 0) {
                                for (StrokeModel currentPageStroke : currentPageStrokesFilter) {
                                    currentPageStroke.setE(1);
                                    deleteData.add(currentPageStroke.getSt());
                                }
                                // deleteStrokeMap is a static map on ZBPenManager, and writes here
                                // lock on it. For task id 7 on page 2 the key is "7_2", and values
                                // are appended to any list already there.
                                synchronized (ZBPenManager.deleteStrokeMap) {
                                    if (!ZBPenManager.deleteStrokeMap.containsKey(currentTask.getTaskId() + "_" + currentPageNum())) {
                                        ZBPenManager.deleteStrokeMap.put(currentTask.getTaskId() + "_" + currentPageNum(), new ArrayList<>());
                                    }
                                    ZBPenManager.deleteStrokeMap.get(currentTask.getTaskId() + "_" + currentPageNum()).addAll(deleteData);
                                }
                            }
                            // Redraws the page from the strokes still at getE() == 0; after a full
                            // clear this is an empty list, which leaves the page blank.
                            drawPaintFragmentEraser.getZbCanvasFrame().drawStrokes(drawPaintFragmentEraser.currentPageStrokes.stream().filter(it -> it.getE() ==0).collect(Collectors.toList()));
                            dialogHint.cancel();

                        }

                        @Override
                        public void doCancel() {
                            dialogHint.cancel();

                        }
                    });


                    break;

                // Closes the eraser the same way as a pen point or the sign button: hide the
                // panel, restore scaling, and hide and empty every fragment's eraser layer.
                case R.id.ll_close:
                    isOpenEraser = false;
                    viewpager.setCanScale(true);
                    rl_eraser.setVisibility(View.GONE);
                    for (DrawPaintFragment drawPaintFragment : drawPaintFragmentsList) {
                        if (drawPaintFragment.eraser_layout != null) {
                            drawPaintFragment.eraser_layout.setVisibility(View.GONE);
                            drawPaintFragment.eraser_layout.removeAllViews();
                        }
                    }
                    break;
                // Toggles the eraser. Opening shows the eraser layer only on the current page;
                // onPageSelected shows it on other pages as the user moves to them.
                case R.id.ll_eraser:

                    if (!isOpenEraser) {
                        isOpenEraser = true;
                        viewpager.setCanScale(false);

                        // Assumes the pages have been built; the index comes from the pager
                        // position.
                        drawPaintFragmentEraser = drawPaintFragmentsList.get(currentPageNum()-1);
                        drawPaintFragmentEraser.eraser_layout.setVisibility(View.VISIBLE);

                        rl_eraser.setVisibility(View.VISIBLE);

                        llBottomError.setVisibility(View.GONE);

                    } else {
                        isOpenEraser = false;
                        viewpager.setCanScale(true);
                        rl_eraser.setVisibility(View.GONE);
                        for (DrawPaintFragment drawPaintFragment : drawPaintFragmentsList) {
                            if (drawPaintFragment.eraser_layout != null) {
                                drawPaintFragment.eraser_layout.setVisibility(View.GONE);
                                drawPaintFragment.eraser_layout.removeAllViews();
                            }
                        }

                    }
                    break;
                // Reopens the last recognition dialog; nothing happens if no recognition has run.
                case R.id.ll_bottom_error:

                    if (this.dialogDiscern !=null) {
                        this.dialogDiscern.show();
                    }

                    break;
            }
        }
    }


    /**
     * Erases the strokes inside one recognised cell and switches the pager to that cell's page.
     * The cell's x, y, width and height are multiplied by 80/3 to get stroke coordinates; a cell
     * with x = 3 and width = 6 covers stroke x from 80 to 240.
     */
    public void eraserData(DiscernModel discernModel) {
        drawPaintFragmentEraser = drawPaintFragmentsList.get(discernModel.getPageNum() - 1);
        viewpager.setCurrentItem(discernModel.getPageNum() - 1);
        List<Long> deleteData = new ArrayList<>();

        // A stroke is inside when its first point (getX1, getY1) falls within the scaled box,
        // bounds included; later points of the stroke are not tested.
        List<StrokeModel> currentPageStrokesFilter = drawPaintFragmentEraser.currentPageStrokes.stream().filter(it -> it.getE() == 0).filter(it -> it.getX1() >= (discernModel.getX()) * 80.0 / 3.0
                && it.getX1() <= (discernModel.getWidth() + discernModel.getX()) * 80.0 / 3.0
                && it.getY1() >= (discernModel.getY()) * 80.0 / 3.0
                && it.getY1() <= (discernModel.getHeight() + discernModel.getY()) * 80.0 / 3.0).collect(Collectors.toList());
        if (currentPageStrokesFilter != null && currentPageStrokesFilter.size() > 0) {
            for (StrokeModel currentPageStroke : currentPageStrokesFilter) {
                currentPageStroke.setE(1);
                deleteData.add(currentPageStroke.getSt());
            }
            // Queued under the cell's own page number, not the visible page, so cells on several
            // pages each go to their own "taskId_page" key.
            synchronized (ZBPenManager.deleteStrokeMap) {
                if (!ZBPenManager.deleteStrokeMap.containsKey(currentTask.getTaskId() + "_" + discernModel.getPageNum())) {
                    ZBPenManager.deleteStrokeMap.put(currentTask.getTaskId() + "_" + discernModel.getPageNum(), new ArrayList<>());
                }
                ZBPenManager.deleteStrokeMap.get(currentTask.getTaskId() + "_" + discernModel.getPageNum()).addAll(deleteData);
            }
        }
        // Redraws only this cell's page; pages of other cells are redrawn by their own calls.
        drawPaintFragmentEraser.getZbCanvasFrame().drawStrokes(drawPaintFragmentEraser.currentPageStrokes.stream().filter(it -> it.getE() ==0).collect(Collectors.toList()));

    }


    /**
     * 在线识别
     */
    private void onlineDiscern() {

        // Replaces any earlier loading dialog so only one is shown, and blocks outside touches
        // until the results return.
        if(dialogLoading != null) {
            dialogLoading.dismiss();
            dialogLoading = null;
        }
        dialogLoading = new DialogLoading(this, R.style.dialog_style);
        dialogLoading.show();
        dialogLoading.setCanceledOnTouchOutside(false);

        // Recognition runs on a worker thread, so getDiscernStroke and the merge below do not
        // block the UI.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Waits one second before fetching results; an interrupt is logged and the
                    // fetch goes ahead.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Fresh recognition results for the whole task; the merge below matches them to
                // earlier ones by checkId and page number together.
                List<DiscernModel> discernModelListTemp = StrokeManager.getDiscernStroke(currentTask.getTaskId());
                // First run: the fresh objects themselves are kept, and each gets its changeValue
                // set to its recognised value.
                if (discernStrokeAllList.size() == 0) {
                    discernStrokeAllList.addAll(discernModelListTemp);
                    for (DiscernModel discernModel : discernStrokeAllList) {
                        DiscernModel discernModelTemp  = discernModelListTemp.stream().filter(m -> m.getCheckId().equals(discernModel.getCheckId()) && m.getPageNum() == discernModel.getPageNum()).findAny().orElse(null);
                        discernModel.setChangeValue(discernModelTemp.getValue());

                    }
                }else{
                    // Later runs: addData starts as all fresh results, and every one that matches
                    // an existing entry is removed, so only new cells remain to be appended.
                    List<DiscernModel> addData = new ArrayList<>(discernModelListTemp);
                    for (DiscernModel discernModel : discernStrokeAllList) {
                        //remove指定重复指定
                        DiscernModel discernModelDelete = addData.stream().filter(m -> m.getCheckId().equals(discernModel.getCheckId()) && m.getPageNum() == discernModel.getPageNum()).findAny().orElse(null);
                        addData.remove(discernModelDelete);
                        // If a recognised value changed, the stored value and changeValue take the
                        // new one and both flags are reset to 0. If it is unchanged, the entry
                        // keeps any changeValue the user set. If it is now null, both values
                        // become null.
                        DiscernModel discernModelTemp = discernModelListTemp.stream().filter(m -> m.getCheckId().equals(discernModel.getCheckId()) && m.getPageNum() == discernModel.getPageNum()).findAny().orElse(null);
                        if (discernModelTemp.getValue() != null) {
                            if (discernModelTemp.getValue().equals(discernModel.getValue())) {

                            } else {
                                //表示修改过
                                discernModel.setValue(discernModelTemp.getValue());
                                discernModel.setChangeValue(discernModelTemp.getValue());
                                discernModel.setIsChange(0);
                                discernModel.setIsFiltration(0);

                                LogUtils.e("2",discernModelTemp.getValue(),discernModel.getValue(),discernModel.getMaxValue(),discernModel.getMinValue());

                            }
                        } else {
                            discernModel.setValue(null);
                            discernModel.setChangeValue(null);
                            discernModel.setIsChange(0);
                            discernModel.setIsFiltration(0);
                        }
                    }
                    LogUtils.e(" deleteData.size()", addData.size());
                    // New cells are appended and, as on the first run, start with changeValue
                    // equal to their recognised value.
                    discernStrokeAllList.addAll(addData);
                    for (DiscernModel discernModel : addData) {
                        DiscernModel discernModelTemp = discernModelListTemp.stream().filter(m -> m.getCheckId().equals(discernModel.getCheckId()) && m.getPageNum() == discernModel.getPageNum()).findAny().orElse(null);
                        discernModel.setChangeValue(discernModelTemp.getValue());
                    }
                }

                // Keeps entries whose changeValue lies outside the range and whose isFiltration is
                // 0. With min 10 and max 20, a changeValue of 25 is kept and 15 is not; a null
                // changeValue is never kept.
                discernModelList = discernStrokeAllList.stream().filter(it -> (it.getChangeValue() != null && (it.getChangeValue() > it.getMaxValue() || it.getChangeValue() < it.getMinValue())) && it.getIsFiltration() ==0).collect(Collectors.toList());
                LogUtils.e(""+discernModelList.size());
                // Sorting by page, then row, then column makes the dialog list follow reading
                // order across the pages.
                discernModelList = discernModelList.stream().sorted(Comparator.comparing(DiscernModel::getPageNum).thenComparing(DiscernModel::getRowNum).thenComparing(DiscernModel::getColumnNum)).collect(Collectors.toList());

                // UI results: stop the loading animation, then either show the errors or go on to
                // the next screen.
                runOnUiThread (new Runnable() {
                    public void run() {

                        if (dialogLoading != null) {
                            dialogLoading.dismiss();
                            dialogLoading.iv_image.clearAnimation();
                        }
                        // Any out-of-range value blocks moving on; the bottom bar shows the error
                        // count, and the dialog lists the items.
                        if (discernModelList.size() >0) {
                            LogUtils.e(""+discernModelList.size());
                            llBottomError.setVisibility(View.VISIBLE);

                            long countNull = discernStrokeAllList.stream().filter(it -> it.getValue() == null ).count();
                            // Counts the same condition as discernModelList but over the full
                            // list; the text is "发现" plus the count when it is above zero.
                            long countWrong = discernStrokeAllList.stream().filter(it -> it.getChangeValue() != null && (it.getChangeValue() > it.getMaxValue() || it.getChangeValue() < it.getMinValue()) && it.getIsFiltration() == 0).count();
                            String tvData = "发现";
                            if ( countWrong > 0)  {
                                tvData = "发现  " + countWrong+"项数值错误";
                            }
                            tv_error.setText(tvData);
                            // The dialog gets this activity twice, once as context and once more,
                            // plus the sorted error list; the list object is the one this field
                            // holds at this moment.
                            dialogDiscern = new DialogDiscern(PaintingActivity.this, R.style.dialog_style, PaintingActivity.this, discernModelList);
                            // When the dialog closes, the errors are recounted over the full list;
                            // the bar hides once the count is 0, so edits made in the dialog are
                            // reflected.
                            dialogDiscern.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override

                                public void onDismiss(DialogInterface dialog) {
                                    if (discernStrokeAllList != null) {
                                        LogUtils.e(""+discernModelList.size());
                                        llBottomError.setVisibility(View.VISIBLE);
                                        long countWrong = discernStrokeAllList.stream().filter(it -> it.getChangeValue() != null && (it.getChangeValue() > it.getMaxValue() || it.getChangeValue() < it.getMinValue()) && it.getIsFiltration() == 0 ).count();

                                        String tvData = "发现";
                                        if ( countWrong > 0)  {
                                            tvData = "发现  " + countWrong+"项数值错误";
                                        }
                                        if(countWrong ==0) {
                                            llBottomError.setVisibility(View.GONE);
                                        }
                                        tv_error.setText(tvData);
                                        LogUtils.e("onResume");

                                    }
                                }


                            });
                            if(PaintingActivity.this != null) {
                                dialogDiscern.show();
                            }
                        } else {
                            // With no errors, getIsCheck() == 1 goes to the table screen and any
                            // other value to the sign screen.
                            llBottomError.setVisibility(View.GONE);
                            if(taskMessage.getIsCheck() == 1) {
                                startTabActivity();
                            }else{
                                startSignActivity();
                            }
                        }
                    }
                });
            }
        }).start();

    }

    /**
     * Checks that a sign region exists and every page has strokes, then opens the table screen
     * with the first sign region, the task state and the recognition list as a JSON string.
     */
    private void startTabActivity() {
        if (metadataModelList == null || metadataModelList.size() == 0) {
            showToast("未设置签章区域");
            return;
        }

        // Only regions with getIsSign() == 1 count; if there are several, the first one in list
        // order is passed.
        List<TemplateMetadataModel>  templateMetadataModels =  metadataModelList.stream().filter(it -> it.getIsSign() == 1).collect(Collectors.toList());
        if (templateMetadataModels == null || templateMetadataModels.size() == 0) {
            showToast("未设置签章区域");
            return;
        }

        try {

            // Same per-page stroke rule as the sign button: each page needs at least one stroke
            // with getE() == 0, and the thrown message names the first page that fails.
            for (int i = 0; i < drawPaintFragmentsList.size(); i++) {
                if (  drawPaintFragmentsList.get(i).currentPageStrokes != null && drawPaintFragmentsList.get(i).currentPageStrokes.stream().filter(it -> it.getE() == 0).collect(Collectors.toList()).size() == 0) {
                    throw new Exception( "第" +(i+1) + "页没有笔迹");
                }
            }

            // Moving on during the pen sync would leave strokes unsent, so the user is asked to
            // retry.
            if (ZBPenManager.isTimerWorking) {
                showToast("正在同步笔迹，请2秒后再试");
                return;
            }
            Intent intent = new Intent(this, TableActivity.class);
            intent.putExtra("sign", templateMetadataModels.get(0));
            intent.putExtra("taskMessage", this.taskMessage);
            // The list is passed as JSON text instead of serialised objects; the receiving screen
            // parses it back.
            intent.putExtra("discernStrokeAllList", JSONObject.toJSON(discernStrokeAllList).toString());
            // Entries with getIsChange() == 1 are only logged here; they are not passed
            // separately.
            List<DiscernModel> datalist = discernStrokeAllList.stream().filter(it -> it.getIsChange() == 1).collect(Collectors.toList());
            if(templateMetadataModels != null) {
                for (DiscernModel discernModel : datalist) {
                    LogUtils.e("discernStrokeAllList已改变",discernModel.getIsChange(),discernModel.getValue(),discernModel.getChangeValue());

                }
            }
            startActivity(intent);
        }catch (Exception e) {
            LogUtils.e(e.getMessage());
            showToast(e.getMessage());

        }
    }

    /**
     * 识别修改方法
     *
     * @param discernModel
     */
    private void singleRecognizeData(DiscernModel discernModel) {
        // Applies one corrected value: the entry in the full list and the one in the error list,
        // each matched by checkId alone, get the value as changeValue and isChange reset to 0; the
        // dialog then gets the error list again.
        DiscernModel discernModelItem = discernStrokeAllList.stream().filter(it->it.getCheckId().equals(discernModel.getCheckId())).findAny().orElse(null);
        if (discernModelItem != null) {
            discernModelItem.setChangeValue(discernModel.getValue());
            discernModelItem.setIsChange(0 );
        }
        DiscernModel discernModelItemOne = discernModelList.stream().filter(it->it.getCheckId().equals(discernModel.getCheckId())).findAny().orElse(null);

        if (discernModelItemOne != null) {
            discernModelItemOne.setChangeValue(discernModel.getValue());
            discernModelItemOne.setIsChange(0);
        }
        LogUtils.e(""+discernModelList.size());
        dialogDiscern.setDiscernModelList(discernModelList);

    }

    /**
     * 重新识别方法
     */
    public void againDiscern() {

        // Asks before rerunning recognition; on confirm, the current result dialog is dismissed
        // and dropped so onlineDiscern builds a new one.
        if(hint != null) {
            hint.dismiss();
            hint = null;
        }
        hint = new DialogHint(PaintingActivity.this, R.style.dialog_style, "温馨提示", "已修正数据会被清除，确定要全部重新识别吗？");
        hint.show();
        hint.setClickListener(new DialogHint.ClickListenerInterface() {
            @Override
            public void doConfirm() {
                dialogDiscern.dismiss();
                dialogDiscern = null;
                hint.dismiss();

                onlineDiscern();

            }

            @Override
            public void doCancel() {
                hint.dismiss();

            }
        });

    }
    /**
     * Makes the same checks as startTabActivity. It passes the first sign region in a bundle and
     * the recognition list as JSON, and starts the sign screen with FLAG_ACTIVITY_NEW_TASK.
     */
    private void startSignActivity(){
        // Same two sign-region guards as startTabActivity; either one fails with the same toast.
        if (metadataModelList == null || metadataModelList.size() == 0) {
            showToast("未设置签章区域");
            return;
        }

        List<TemplateMetadataModel>  templateMetadataModels =  metadataModelList.stream().filter(it -> it.getIsSign() == 1).collect(Collectors.toList());
        if (templateMetadataModels == null || templateMetadataModels.size() == 0) {
            showToast("未设置签章区域");
            return;
        }
        // Same per-page stroke check and sync wait as startTabActivity, in the same order.
        try {

            for (int i = 0; i < drawPaintFragmentsList.size(); i++) {
                if (drawPaintFragmentsList.get(i).currentPageStrokes != null && drawPaintFragmentsList.get(i).currentPageStrokes.stream().filter(it -> it.getE() == 0).collect(Collectors.toList()).size() == 0) {
                    throw new Exception("第"+(i+1)+"页没有笔迹");
                }
            }

            if (ZBPenManager.isTimerWorking) {
                showToast("正在同步笔迹，请2秒后再试");
                return;
            }
            Intent intent = new Intent(this, SignActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("sign", templateMetadataModels.get(0));
            intent.putExtras(bundle);
            intent.putExtra("discernStrokeAllList", JSONObject.toJSON(discernStrokeAllList).toString());

            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);


            startActivity(intent);
        }catch (Exception e){
            LogUtils.e(e.getMessage());
            showToast(e.getMessage());

        }
    }


    /**
     * Dismisses the remaining dialogs and stops the loading animation before the window goes away,
     * then cancels the poll so no later tick posts UI work.
     */
    @Override
    protected void onDestroy() {
        if(dialogFinish != null) {
            dialogFinish.dismiss();
        }
        if(dialogLoading != null) {
            if (dialogLoading.iv_image != null) {
                dialogLoading.iv_image.clearAnimation();
            }
            dialogLoading.dismiss();
            dialogLoading = null;
        }
        if(dialogDiscern != null) {
            dialogDiscern.dismiss();
            dialogDiscern= null;
        }
        timer.cancel();


        super.onDestroy();
    }

    /**
     * Only passes through to the base implementation.
     */
    @Override
    public void finish() {
        super.finish();
    }

    /**
     * Must be called off the UI thread, since getTemplateMetadata blocks; it loads the template
     * regions, then rebuilds every page fragment and the pager adapter on the UI thread.
     */
    void getTemplateMetadata() {


        // Stored before the rebuild, so the pageSetImage callbacks see the new regions when they
        // draw field text.
        metadataModelList = TaskManager.getTemplateMetadata(currentTask.getTemplateId());
        runOnUiThread(new Runnable() {
            public void run() {
                // The page count grows only when the task has added pages: a 3-page template with
                // 2 added pages builds 5 fragments.
                int pageCount = currentTask.getPageCount();
                LogUtils.e(currentTask.getPageCount());
                if (taskMessage.getPages() != null && taskMessage.getPages().size() > 0) {
                    pageCount = currentTask.getPageCount() + taskMessage.getPages().size();
                }
                // All three lists are cleared together so they keep the same order and length as
                // the pages.
                drawPaintFragmentsList.clear();
                drawPaintFragmentsListNew.clear();
                fragments.clear();

                for (int i = 0; i < pageCount; i++) {
                    if(taskMessage.getPages() != null && taskMessage.getPages().size() > 0) {
                        if (i + 1 > currentTask.getPageCount()) {

                            // Added pages follow the template pages. With 3 template pages, i = 3
                            // is page 4, newPage = 1, and it uses getPages().get(0).
                            int newPage =  (i+1) - currentTask.getPageCount();
                            LogUtils.e(""+newPage);

                            DrawPaintFragment tDrawPaintFragment;
                            // An added page shows its original template page's image and fields,
                            // and keeps its own page id so it can be deleted later.
                            int showPage =   taskMessage.getPages().get(newPage-1).getOriginalPage();
                            String pageId = taskMessage.getPages().get(newPage-1).getPageId();
                            tDrawPaintFragment= new DrawPaintFragment(PaintingActivity.this, i+1, showPage,pageId);
                            fragments.add(tDrawPaintFragment);
                            drawPaintFragmentsList.add(tDrawPaintFragment);
                            drawPaintFragmentsListNew.add(tDrawPaintFragment);
                            pageSetImage(tDrawPaintFragment,taskMessage.getPages().get(newPage-1).getOriginalPage());
                        } else {
                            DrawPaintFragment tDrawPaintFragment;

                            // Template pages use their own number for both the position and the
                            // page shown, with an empty page id, which the delete action refuses.
                            tDrawPaintFragment= new DrawPaintFragment(PaintingActivity.this, i+1, i+1,"");
                            fragments.add(tDrawPaintFragment);
                            drawPaintFragmentsList.add(tDrawPaintFragment);
                            drawPaintFragmentsListNew.add(tDrawPaintFragment);
                            pageSetImage(tDrawPaintFragment,i+1);

                        }

                    }else{
                         DrawPaintFragment tDrawPaintFragment;

                        tDrawPaintFragment= new DrawPaintFragment(PaintingActivity.this, i+1, i+1,"");
                        fragments.add(tDrawPaintFragment);
                        drawPaintFragmentsList.add(tDrawPaintFragment);
                        drawPaintFragmentsListNew.add(tDrawPaintFragment);
                        pageSetImage(tDrawPaintFragment,i+1);
                    }
                }
                // A new adapter replaces the old one, so the pager drops the old fragments and
                // shows the rebuilt ones.
                fragmentAdapter = new FragmentAdapter(getSupportFragmentManager(), fragments
                );
                viewpager.setAdapter(fragmentAdapter);
                // Up to 10 pages on either side stay alive, so strokes and eraser layers of nearby
                // pages are not recreated when the user swipes.
                viewpager.setOffscreenPageLimit(10);

            }
        });

    }

    /**
      * 获取bitmap
     * */
    private void pageSetImage(DrawPaintFragment drawPaintFragment,int pageNum) {
        // The image address is built from the server URL, the template id and the page number; the
        // image is loaded and then combined with the region text.
        String url = MyApp.getServerUrl() + "/htPaperCloudFile/templateFile/imgs/"+currentTask.getTemplateId()+"/"+pageNum+"@height.png";
        ZBBitmapUtil.setBitmapToImageView(url, null, new ZBBitmapUtil.BitmapGetFinishInterface() {
            @Override
            public void onBitmapGetFinish(Bitmap bitmap) {
                // A new ARGB bitmap the size of the loaded image is drawn on, and the loaded image
                // is first copied onto it unscaled.
                Bitmap pageBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(pageBitmap);
                TextPaint textPaint = new TextPaint();
                textPaint.setTextSize(30f);
                canvas.drawBitmap(bitmap, null, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), null);
                if (metadataModelList != null && metadataModelList.size() > 0 ) {

                    // Picks the non-sign regions of the page this fragment shows, so added pages
                    // get the text of their original template page.
                    List<TemplateMetadataModel> templateMetadataModelList = metadataModelList.stream().filter(it -> it.getIsSign() == 0 && it.getPageNum() == drawPaintFragment.getShowPage()).collect(Collectors.toList());
                    if (templateMetadataModelList != null && templateMetadataModelList.size() > 0) {
                        // Scale from page units to image pixels: a 1200-pixel-wide image of a
                        // 600-unit-wide page gives dataX = 2.0, and region positions and widths
                        // are multiplied by it.
                        double dataX = bitmap.getWidth() / currentTask.getPageWidth();
                        double dataY = bitmap.getHeight() / currentTask.getPageHeight();
                        for (TemplateMetadataModel templateMetadataModel : templateMetadataModelList) {
                            // The "qualified" property always draws the fixed text "合格"; any other
                            // property draws the value that ZBClassUtil returns for that property
                            // name from currentTask.
                            if (templateMetadataModel.getMetadataProperty().equals("qualified")) {

                                StaticLayout staticLayout = new StaticLayout("合格", textPaint, (int) (templateMetadataModel.getWidth() * dataX), Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, false);
                                // Text wraps to the scaled region width, and its bottom edge meets
                                // the region's bottom. With y = 100, height = 20 and dataY = 2,
                                // the top is drawn at 240 minus the layout height.
                                canvas.translate((float) (templateMetadataModel.getX() * dataX), (float) ((templateMetadataModel.getY() + templateMetadataModel.getHeight()) * dataY) - staticLayout.getHeight());
                                LogUtils.a("上", staticLayout.getHeight());
                                staticLayout.draw(canvas);
                                // Undoes the translation above so the next region is placed from
                                // the bitmap's origin.
                                canvas.translate((float) -(templateMetadataModel.getX() * dataX), (float) -((templateMetadataModel.getY() + templateMetadataModel.getHeight()) * dataY - staticLayout.getHeight()));


                            } else {
                                // A null value skips the region and only logs the property name.
                                Object fieldValue = ZBClassUtil.getFieldValueByName(templateMetadataModel.getMetadataProperty(), currentTask);
                                if (fieldValue != null) {
                                    StaticLayout staticLayout = new StaticLayout(fieldValue.toString(), textPaint, (int) (templateMetadataModel.getWidth() * dataX), Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, false);
                                    canvas.translate((float) (templateMetadataModel.getX() * dataX), (float) ((templateMetadataModel.getY() + templateMetadataModel.getHeight()) * dataY) - staticLayout.getHeight());

                                    staticLayout.draw(canvas);
                                    canvas.translate((float) -(templateMetadataModel.getX() * dataX), (float) -((templateMetadataModel.getY() + templateMetadataModel.getHeight()) * dataY - staticLayout.getHeight()));

                                } else {
                                    LogUtils.e("没有字段值" + templateMetadataModel.getMetadataProperty());
                                }
                            }

                        }
                    }
                }


                // The fragment gets the composed image, not the one loaded from the server.
                drawPaintFragment.setBitmap(pageBitmap);

            }
        });

    }



    /**
     * Returns true only when the path exists, is a regular file and the delete succeeds; a missing
     * path and a failed delete both return false, each with its own log line.
     */
    public static boolean deleteSingleFile(String filePath) {
        File file = new File(filePath);
        // 如果文件路径所对应的文件存在，并且是一个文件，则直接删除
        if (file.exists() && file.isFile()) {
            if (file.delete()) {
                Log.e("--Method--", "Copy_Delete.deleteSingleFile: 删除单个文件" + filePath + "成功！");
                return true;
            } else {
                Log.e("删除单个文件", filePath + "失败！");
                return false;
            }
        } else {
            Log.e("删除单个文件失败：", filePath + "不存在！");
            return false;
        }
    }

    /**
     * Erases the strokes of every listed error cell after confirmation. The result dialog and the
     * error bar are closed first, and the visible page is captured for the final redraw.
     */
    public void deleteAllErrorStroke() {

        if (dialogDiscern !=null) {
            dialogDiscern.dismiss();
            dialogDiscern = null;
        }
        llBottomError.setVisibility(View.GONE);
        drawPaintFragmentEraser = drawPaintFragmentsList.get(currentPageNum()-1);
        if(dialogHint != null) {
            dialogHint.dismiss();
            dialogHint = null;
        }

        dialogHint = new DialogHint(this, R.style.dialog_style,"提示","确定要清空吗？");
        dialogHint.show();
        dialogHint.setClickListener(new DialogHint.ClickListenerInterface() {
            @Override
            public void doConfirm() {

                LogUtils.e(JSONObject.toJSONString(discernModelList.stream().filter(it->it.getIsFiltration() == 0).map(DiscernModel::getCheckId).collect(Collectors.toList())));
                // Each cell with isFiltration 0 is erased on its own page through eraserData. Its
                // changeValue becomes null, which takes it out of later error counts.
                for (DiscernModel discernModel : discernModelList.stream().filter(it->it.getIsFiltration() == 0).collect(Collectors.toList())) {
                    eraserData(discernModel);
                    discernModel.setIsChange(0);
                    discernModel.setChangeValue(null);
                }

                llBottomError.setVisibility(View.GONE);
                // eraserData has already redrawn each affected page, so this redraw covers only
                // the page that was visible when the action started.
                drawPaintFragmentEraser.getZbCanvasFrame().drawStrokes(drawPaintFragmentEraser.currentPageStrokes.stream().filter(it -> it.getE() ==0).collect(Collectors.toList()));
                dialogHint.cancel();

            }

            @Override
            public void doCancel() {
                dialogHint.cancel();

            }
        });



    }
}
