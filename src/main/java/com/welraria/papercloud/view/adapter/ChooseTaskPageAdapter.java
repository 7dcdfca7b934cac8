/*
 * Binds the page numbers of one task to rows in a page picker. Each row stacks a template image
 * and a stroke image in two ImageViews and labels the page with its number. The checkbox mirrors
 * ChooseTaskPageActivity's chosen page, and tapping the image sets it. The template id and page
 * size are read from paintingActivity.currentTask on every bind, so that task must be set before
 * the list binds.
 */
package com.welraria.papercloud.view.adapter;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.blankj.utilcode.util.LogUtils;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.welraria.bitmap.ZBBitmapUtil;
import com.welraria.papercloud.MyApp;
import com.welraria.papercloud.R;
import com.welraria.papercloud.business.StrokeManager;
import com.welraria.papercloud.view.activity.ChooseTaskPageActivity;
import com.welraria.papercloud.view.activity.PaintingActivity;

import java.util.List;

public class ChooseTaskPageAdapter extends BaseQuickAdapter<Integer, BaseViewHolder> {

    ChooseTaskPageActivity chooseTaskPageActivity;
    String taskId;
    PaintingActivity paintingActivity;
    /**
     * Fixed at construction and used in every row's template URL, so all rows request the same
     * template page whatever their item is.
     */
    int showPage;

    public ChooseTaskPageAdapter(List<Integer> data, String taskId, PaintingActivity paintingActivity, int showPage, ChooseTaskPageActivity chooseTaskPageActivity) {
        super(R.layout.item_choose_task_page, data);
        this.taskId = taskId;
        this.paintingActivity = paintingActivity;
        this.showPage = showPage;
        this.chooseTaskPageActivity = chooseTaskPageActivity;
    }

    @Override
    protected void convert(BaseViewHolder helper, Integer item) {
        ImageView iv_image = helper.getView(R.id.iv_image);
        ImageView iv_stroke = helper.getView(R.id.iv_stroke);
        TextView tvNum = helper.getView(R.id.tv_num);
        CheckBox ckIsSelected = helper.getView(R.id.ck_is_selected);
        iv_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports this row's page number to the activity, which holds the chosen page.
                chooseTaskPageActivity.setChoosePage(item);
            }
        });
        if (chooseTaskPageActivity != null) {
            // intValue compares by value. Integer == would compare references, and those can
            // differ for equal values outside the small boxed cache.
            if (item.intValue() == chooseTaskPageActivity.getChoosePage()) {
                ckIsSelected.setChecked(true);
            } else {
                ckIsSelected.setChecked(false);
            }
        }
        String url = MyApp.getServerUrl() + "/htPaperCloudFile/templateFile/imgs/" + paintingActivity.currentTask.getTemplateId() + "/" + showPage + "@height.png";
        LogUtils.e(url);
        ZBBitmapUtil.setBitmapToImageView(url, null, new ZBBitmapUtil.BitmapGetFinishInterface() {
            @Override
            public void onBitmapGetFinish(Bitmap bitmap) {
                // A null result leaves the image already in the view.
                if (bitmap != null) {
                    iv_image.setImageBitmap(bitmap);
                }
            }
        });
        // Stroke image for page item, sized from the current task's page width and height. A row
        // bound to another page drops its strokes. A result is set only while the row still shows
        // its page, and a null result leaves the image in place.
        if (!item.equals(iv_stroke.getTag())) {
            iv_stroke.setImageDrawable(null);
            iv_stroke.setTag(item);
        }
        // taskId comes from the constructor and item is this row's page. Width and height are read
        // from currentTask at bind time.
        StrokeManager.getPageImage(taskId, item, paintingActivity.currentTask.getPageWidth(), paintingActivity.currentTask.getPageHeight(), 0.1f, new ZBBitmapUtil.BitmapGetFinishInterface() {
            @Override
            public void onBitmapGetFinish(Bitmap bitmap) {
                if (bitmap != null && item.equals(iv_stroke.getTag())) {
                    iv_stroke.setImageBitmap(bitmap);
                }
            }
        });
        // The label is built from the page number alone.
        tvNum.setText("第" + item + "页");
    }
}
